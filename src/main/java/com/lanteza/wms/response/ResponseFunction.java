package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One RTMP message to send: a command (invoke), data, shared object message or bytes that are
 * already chunked. write() chunks it on the chunk stream of its AMFObj.
 */
public class ResponseFunction
{
	/** Stops ResponseFunctions.output after this function: what follows waits for the next response. */
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	/**
	 * Chunk stream id used to look up the AMFObj when none was passed to the constructor.
	 */
	private int retAMFNumber = 3;
	private int objectEncoding = 0;

	private int type = 20;
	/**
	 * Message stream id; a change from the chunk stream's last one forces a full header.
	 */
	private int src = 0;
	private long timecode = 0;
	private AMFDataList body = null;
	private byte[] messageData = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this(client, null);
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
		if (client != null)
			this.objectEncoding = client.getObjectEncoding();
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream.getClient(), amfObj);
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this(netConnection, null);
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		this.netConnection = netConnection;
		this.amfObj = amfObj;
		if (netConnection != null)
			this.objectEncoding = netConnection.getObjectEncoding();
	}

	private final void createMessage(int type, String name)
	{
		this.type = type;
		body = new AMFDataList();
		body.add(name);
	}

	/**
	 * A command (invoke): name, transaction id and a null command object. addBody adds the arguments.
	 */
	public void createDefaultMessage(String name, double id)
	{
		// AMF3 connections get type 17, whose body getBodyBytes starts with a 0 byte; all others
		// get type 20.
		createMessage(objectEncoding == 3 ? 17 : 20, name);
		body.add(id);
		body.add(new AMFDataItem());
	}

	/**
	 * The connect command: name and transaction id, the command object follows with addBody.
	 */
	public void createConnectMessage(String name, double id)
	{
		createMessage(20, name);
		body.add(id);
	}

	/**
	 * A data message (type 18) with the handler name; addBody adds its values.
	 */
	public void createPlayStatusMessage(String name)
	{
		createMessage(18, name);
	}

	public void createSeekMessage(String name)
	{
		createMessage(18, name);
	}

	/**
	 * A shared object message with its events already serialized (type 19, or 16 for AMF3).
	 */
	public void createSOMessage(byte[] data, int packetObjectEncoding)
	{
		type = packetObjectEncoding == 3 ? 16 : 19;
		messageData = data;
	}

	/**
	 * A data message of a published stream passed on as it came.
	 */
	public void createBroadcastMessage(ByteBuffer dataBuffer)
	{
		type = 18;
		messageData = new byte[dataBuffer.remaining()];
		// Copies the remaining bytes through a duplicate, so the caller's buffer position does not
		// move.
		dataBuffer.duplicate().get(messageData);
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	/**
	 * Bytes that are already whole chunks (header and body): written as they are.
	 */
	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * An explicit AMFObj wins, then the client's, then the NetConnection's; with neither, a new
	 * AMFObj is built on every call, so nothing about the last message is remembered.
	 */
	private final AMFObj getAMFObj()
	{
		if (amfObj != null)
			return amfObj;
		if (client != null)
			return client.getResponseAMFObj(retAMFNumber);
		if (netConnection != null)
			return netConnection.getResponseAMFObj(retAMFNumber);
		return new AMFObj(retAMFNumber, objectEncoding);
	}

	private final byte[] getBodyBytes()
	{
		if (messageData != null)
			return messageData;
		// A message with no body serializes to zero bytes and is still sent as one chunk with its
		// header.
		if (body == null)
			return new byte[0];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);
		// AMF3 commands and data start with one byte 0, then come AMF0 values that switch to AMF3
		if (type == 17 || type == 15)
			bytes.write(0);
		body.serialize(new DataOutputStream(bytes), context, null);
		return bytes.toByteArray();
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message in chunks of chunkSize bytes.
	 * @param absTimecode true: a full header with the absolute timecode, false: the timecode is
	 *        the delta to the chunk stream's last message (a full header all the same on a new
	 *        chunk stream or a new src)
	 * @return the number of bytes written
	 */
	public int write(OutputStream out, boolean absTimecode, int chunkSize)
	{
		try
		{
			// Raw bytes go out untouched: no header is added and the AMFObj's state is not
			// updated.
			if (rawBytes != null)
			{
				byte[] bytes = rawBytes.toByteArray();
				out.write(bytes);
				return bytes.length;
			}

			byte[] data = getBodyBytes();
			AMFObj obj = getAMFObj();
			int cid = obj.getId();
			// Format 0 carries the stream id and an absolute timecode; format 1 leaves out the
			// stream id and its timecode is a delta.
			boolean fullHeader = absTimecode || obj.isNew() || obj.getSrc() != src;
			// The chunk stream's state is set before writing so the next message compares against
			// this one, even if this write fails.
			obj.setNew(false);
			obj.setSize(data.length);
			obj.setType(type);
			obj.setTimecode(timecode);
			obj.setSrc(src);

			// A stream reporting protocol 4 gets the message through its WOWZ session instead of
			// as RTMP chunks.
			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = timecode;
				header.isTimecodeAbs = fullHeader;
				header.size = data.length;
				header.type = type;
				header.src = src;
				header.updateFlags();
				int count = wowzSession.sendStart(out);
				count += wowzSession.writeData(out, header, data, 0, data.length);
				count += wowzSession.sendStop(out);
				return count;
			}

			ByteArrayOutputStream chunks = new ByteArrayOutputStream();
			// Timecodes of 0xffffff or more put 0xffffff in the 3 byte field and the full value in
			// 4 extra bytes after the header.
			boolean extended = timecode >= 0xffffffL;
			writeBasicHeader(chunks, fullHeader ? 0 : 1, cid);
			long tc = extended ? 0xffffffL : timecode;
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these shifts give the
			// big endian bytes.
			chunks.write((int)(tc >> 16));
			chunks.write((int)(tc >> 8));
			chunks.write((int)tc);
			// Body length in 3 bytes, big endian.
			chunks.write(data.length >> 16);
			chunks.write(data.length >> 8);
			chunks.write(data.length);
			chunks.write(type);
			if (fullHeader)
			{
				// message stream id, little endian
				chunks.write(src);
				chunks.write(src >> 8);
				chunks.write(src >> 16);
				chunks.write(src >> 24);
			}
			if (extended)
				writeExtendedTimecode(chunks);
			int pos = 0;
			// Runs at least once, so an empty body still writes its header. Example: 300 bytes at
			// chunkSize 128 give chunks of 128, 128 and 44, with a format 3 header before the
			// second and third.
			while (true)
			{
				int len = Math.min(chunkSize, data.length - pos);
				chunks.write(data, pos, len);
				pos += len;
				if (pos >= data.length)
					break;
				writeBasicHeader(chunks, 3, cid);
				// Continuation chunks repeat the extended timecode too.
				if (extended)
					writeExtendedTimecode(chunks);
			}
			// The whole message is built in memory and handed to out in one write.
			byte[] bytes = chunks.toByteArray();
			out.write(bytes);
			return bytes.length;
		}
		catch (Exception e)
		{
			// Errors are logged and reported as 0 bytes written.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return 0;
	}

	private final void writeExtendedTimecode(ByteArrayOutputStream chunks)
	{
		chunks.write((int)(timecode >> 24));
		chunks.write((int)(timecode >> 16));
		chunks.write((int)(timecode >> 8));
		chunks.write((int)timecode);
	}

	/**
	 * Chunk stream ids below 64 fit in the first byte; 64 to 319 use a second byte of cid - 64;
	 * larger ids use two more bytes of cid - 64, low byte first. Example: cid 400 writes
	 * format<<6|1, 0x50, 0x01.
	 */
	private static void writeBasicHeader(ByteArrayOutputStream chunks, int format, int cid)
	{
		if (cid < 64)
			chunks.write((format << 6) | cid);
		else if (cid < 320)
		{
			chunks.write(format << 6);
			chunks.write(cid - 64);
		}
		else
		{
			chunks.write((format << 6) | 1);
			chunks.write((cid - 64) & 0xff);
			chunks.write((cid - 64) >> 8);
		}
	}
}
