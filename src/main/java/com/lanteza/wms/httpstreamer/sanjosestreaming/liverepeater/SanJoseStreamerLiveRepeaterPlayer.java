/*
 * Serves a live stream from a repeater packetizer: every play call asks the packetizer for
 * repeater items newer than the last sequence sent, serializes them and writes each as a framed
 * message onto the client output stream. State carried between calls is the last sequence sent,
 * the id of the packetizer last seen and a work buffer reused for headers. On the first play it
 * locks the repeater streams when the application holds a packetizer named after the repeater, and
 * close releases that lock. packetOutput frames a message either through a WOWZ session (protocol
 * 4) or as chunked headers with per-chunk continuation bytes, and keeps the timecode, size, type
 * and source in the AMFObj state passed as outputState so the next message can be sent relative to
 * this one.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> logClass = SanJoseStreamerLiveRepeaterPlayer.class;

	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * -1 asks the packetizer for items from its start; reset to -1 whenever the packetizer id
	 * changes.
	 */
	private long lastSequence = -1;
	/**
	 * Reused scratch space for message and chunk headers; the header code writes up to 12 bytes
	 * into it.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * -1 before the first packetizer is seen, which is why only ids above 0 count as a previous
	 * packetizer.
	 */
	private int lastPacketizerId = -1;
	private boolean packetizerAvailable = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		this.stream = stream;
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		appInstance = streamMap.getAppInstance();
		// Decided once in init from the repeater name; it only controls whether the first play
		// takes the stream lock.
		hasPacketizer = appInstance.containsLiveStreamPacketizer(this.repeaterName);
	}

	@Override
	public void close()
	{
		// Releases the lock taken in the first play before the base class closes the player.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Grows the buffer only when it is missing or too small; a larger existing buffer is kept, so
	 * it never shrinks.
	 */
	protected void checkWorkBuffer(int workBufferSize)
	{
		boolean allocate = false;
		if (workBuffer == null)
		{
			allocate = true;
		}
		else if (workBuffer.length < workBufferSize)
		{
			allocate = true;
		}
		if (allocate)
			workBuffer = new byte[workBufferSize];
	}

	/**
	 * This overload does no work and always reports zero bytes; the overload without the stream
	 * argument does the sending.
	 */
	public int play(IMediaStream stream, OutputStream outs, AMFObj stateObj, AMFObj timeoutObj, AMFObj responseHeaders, long sendTimoutTime[])
	{
		return 0;
	}
	
	/**
	 * Sends everything the packetizer holds after lastSequence and returns the bytes written; if
	 * the packetizer is missing or of another type nothing is sent and 0 is returned.
	 */
	public int play(OutputStream outs, AMFObj stateObj, AMFObj timeoutObj, AMFObj responseHeaders, long sendTimoutTime[])
	{
		int numBytesSent = 0;

		// The lock is taken only on the first call, and only when init found a matching
		// packetizer.
		if (firstPlay)
		{
			if (hasPacketizer)
			{
				String streamName = stream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String clientId = Base64.lastIndexOf(5 - 7,"");
				streamLock.lockRepeaterStreams(mediaCasterName, appInstance, this.packetizerName, repeaterName, clientId);
			}
			
			firstPlay = false;
		}
		
		Client client = (Client) stream.getClient();
		// The work buffer is sized to the client's chunk size on each call, so a chunk size change
		// is picked up at once.
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			if (liveStreamPacketizer == null)
			{
				if (packetizerAvailable)
				{
					packetizerAvailable = false;
				}
			}
			else
			{
				if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					packetizerAvailable = true;

					List<SanJoseRepeaterHolder> pList = new ArrayList<SanJoseRepeaterHolder>();
					int newPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
					// A new packetizer id restarts the sequence and queues a control message ahead
					// of the items; its name differs between the first packetizer
					// (lastPacketizerId -1) and a replacement (id above 0).
					if (lastPacketizerId != newPacketizerId)
					{
						lastSequence = -1;
						String msgName = Base64.lastIndexOf(15 * 31,"");
						if (lastPacketizerId > 0)
						{
							msgName = JSON.endsWith("", 15 * 3);
						}
						pList.add(SanJoseRepeaterHolder.createRepeaterMessage(msgName));
					}
					lastPacketizerId = newPacketizerId;
					
					((LiveStreamPacketizerSanJose) liveStreamPacketizer).getRepeaterItemsSanJose(pList, lastSequence);
					// The holders filled in above are sent in list order, behind any queued
					// control message.
					int sz = pList.size();
					if(sz > 0)
					{
						numBytesSent += sendRepeaterHolders(pList, outs, stateObj, timeoutObj, responseHeaders, sendTimoutTime);
						SanJoseRepeaterHolder pItem = pList.get(sz-1);
						// The next request starts one past the last holder sent; with a last
						// sequence of 41, the following call asks for items from 42 on.
						lastSequence = pItem.getSequence() + 1;
					}
				}
			}

		}
		catch (Exception e)
		{
			// Errors are logged and the call returns the bytes already counted, so lastSequence is
			// not advanced past a failed lookup.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 47 * 9) + e.toString());
		}

		return numBytesSent;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes and writes each holder in turn; holders that serialize to null are skipped, and
	 * an exception stops the rest of the list but keeps the bytes already counted.
	 */
	private final int sendRepeaterHolders(List<SanJoseRepeaterHolder> pList, OutputStream outs, AMFObj stateObj, AMFObj timeoutObj, AMFObj responseHeaders, long sendTimoutTime[])
	{
		int numBytesSent = 0;
		
		try
		{
			for (SanJoseRepeaterHolder pItem : pList)
			{
				SanJoseRepeaterHolderSerialized sItem = pItem.serialize();
				if (sItem == null)
					continue;
				
				numBytesSent += packetOutput(outs, sItem.getHeader(), sItem.getHoffset(), sItem.getHlen(), sItem.getData(), sItem.getDoffset(), sItem.getDlen(), sItem.getTimecode(), sItem.getType(), timeoutObj, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(-47 - -61,"") + e.toString());
		}
		
		return numBytesSent;
	}

	/**
	 * Writes one message made of a header slice and a data slice, split into chunks of at most
	 * sendChunkSize bytes, and returns the bytes written; exceptions are logged and the partial
	 * count is returned.
	 */
	public int packetOutput(OutputStream outs, byte[] hbuf, int hoffset, int hlen, byte[] dbuf, int doffset, int dlen, long timecode, int type, AMFObj outputState, byte workBuffer[],
			int sendChunkSize)
	{
		int numBytesWritten = 0;
		try
		{
			final int protocol = IFasterByteArrayOutputStream.getProtocol(outs);

			final int channelId = outputState.getId();
			// Every message goes out on message stream 1.
			final int msgStreamId = 1;
			int msgSize = hlen + dlen;

			// The timecode is sent in absolute form for the first message on this state or when
			// time goes backwards; otherwise only the difference from the previous message is
			// sent.
			boolean isAbsTimecode = outputState.isNew();
			IFasterByteArrayWriteReference bawr = null;
			if (outs instanceof IFasterByteArrayWriteReference)
			{
				bawr = (IFasterByteArrayWriteReference) outs;
			}

			if (!isAbsTimecode)
				isAbsTimecode = (timecode < outputState.getAbsTimecode());

			long curTimecode = 0;
			// Example: previous absolute 1000 and timecode 1040 give a delta of 40; timecode 900
			// would be sent as absolute 900.
			if (isAbsTimecode)
				curTimecode = timecode;
			else
				curTimecode = timecode - outputState.getAbsTimecode();

			// Stored before writing, so the next call measures its delta from this message even if
			// the write below fails.
			outputState.setAbsTimecodeLong(timecode);

			outputState.setNew(false);

			boolean hitMaxTimecode = false;
			// Only the low 24 bits fit the header field; a value with all 24 bits set is written
			// as 0.
			long curTimecodeInt = (curTimecode & 0xFFFFFF);
			if (curTimecodeInt == 0xFFFFFF)
			{
				curTimecodeInt = 0;
			}

			// Protocol 4 hands framing to the WOWZ session: start marker, header, raw header and
			// data bytes, stop marker.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outs);
				WOWZHeader wowzHdr = new WOWZHeader();
				wowzHdr.cid = channelId;
				wowzHdr.timecode = curTimecode;
				wowzHdr.isTimecodeAbs = isAbsTimecode;
				wowzHdr.size = msgSize;
				wowzHdr.type = type;
				wowzHdr.src = msgStreamId;
				wowzHdr.updateFlags();

				// Records what was sent so the following message can be compared with it.
				outputState.setSize(msgSize);
				outputState.setType(type);
				outputState.setTimecode(isAbsTimecode ? 0 : curTimecode);
				outputState.setLastSentAbsTimecode(isAbsTimecode);
				outputState.setSrc(msgStreamId);

				numBytesWritten += wowzSession.sendStart(outs);
				numBytesWritten += wowzSession.writeHeader(outs, wowzHdr);
				if (msgSize > 0)
				{
					if (bawr != null)
					{
						if (hlen > 0)
							bawr.write(hbuf, hoffset, hlen, true);
						if (dlen > 0)
							bawr.write(dbuf, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							outs.write(hbuf, hoffset, hlen);
						if (dlen > 0)
							outs.write(dbuf, doffset, dlen);
					}
					numBytesWritten += msgSize;

				}
				numBytesWritten += wowzSession.sendStop(outs);
			}
			else
			{
				// Builds the header in workBuffer: byte 0 channel id, bytes 1-3 timecode and 4-6
				// message size, both big-endian 24-bit, byte 7 type, eight bytes in all.
				int bytesWritten = 0;
				workBuffer[0] = (byte) (0xFF & channelId);
				if (curTimecodeInt >= 0xFFFFFF)
				{
					workBuffer[1] = (byte) 0xFF;
					workBuffer[2] = (byte) 0xFF;
					workBuffer[3] = (byte) 0xFF;
					hitMaxTimecode = true;
				}
				else
				{
					workBuffer[1] = (byte) (0xFF & (curTimecodeInt >> 16));
					workBuffer[2] = (byte) (0xFF & (curTimecodeInt >> 8));
					workBuffer[3] = (byte) (0xFF & curTimecodeInt);
				}
				workBuffer[4] = (byte) (0xFF & (msgSize >> 16));
				workBuffer[5] = (byte) (0xFF & (msgSize >> 8));
				workBuffer[6] = (byte) (0xFF & msgSize);
				workBuffer[7] = (byte) (type);
				bytesWritten += 8;

				outputState.setSize(msgSize);
				outputState.setType(type);
				outputState.setTimecode(isAbsTimecode ? 0 : curTimecode);

				// The four-byte little-endian stream id is added for absolute timecodes or a
				// changed source, making the header 12 bytes.
				if (isAbsTimecode || outputState.getSrc() != msgStreamId) // default is 1
				{
					workBuffer[8] = (byte) (0xFF & msgStreamId);
					workBuffer[9] = (byte) (0xFF & (msgStreamId >> 8));
					workBuffer[10] = (byte) (0xFF & (msgStreamId >> 16));
					workBuffer[11] = (byte) (0xFF & (msgStreamId >> 24));
					bytesWritten += 4;
					outputState.setSrc(msgStreamId);
				}

				outputState.setLastSentAbsTimecode(isAbsTimecode);

				// Channel ids from 64 on need a multi-byte id: 2 bytes for id-64 up to 255, else 3
				// with low byte first; channel 70 gives 2 bytes with second byte 6.
				if (channelId >= 64)
				{
					int cIdLen = 2;
					int tmpCid = channelId - 64;
					if (tmpCid > 0xFF)
						cIdLen = 3;
					byte[] cIdBuf = new byte[cIdLen];
					// With a 12-byte header the first id byte stays 0; with 8 bytes it is 64 plus
					// 0 or 1 for the id length.
					if (bytesWritten < 12)
						cIdBuf[0] = (byte) (64 + (cIdLen - 2));
					cIdBuf[1] = (byte) (0xFF & tmpCid);
					if (cIdLen == 3)
						cIdBuf[2] = (byte) (0xFF & (tmpCid >> 8));
					if (bawr != null)
					{
						bawr.write(cIdBuf, 0, cIdLen, true);

						// The stream gets its own copy of the bytes from offset 1 on, because the
						// one-byte channel id in workBuffer is replaced by cIdBuf.
						byte wBuf[] = new byte[bytesWritten - 1];
						System.arraycopy(workBuffer, 1, wBuf, 0, bytesWritten - 1);

						bawr.write(wBuf, 0, wBuf.length, true);
					}
					else
					{
						outs.write(cIdBuf, 0, cIdLen);
						outs.write(workBuffer, 1, bytesWritten - 1);
					}
					// The one-byte channel id in bytesWritten is swapped for cIdLen bytes, so 8
					// header bytes with a 2-byte id count as 9.
					numBytesWritten += bytesWritten + cIdLen - 1;
				}
				else
				{
					// 0x40 marks the shorter 8-byte header; the 12-byte form keeps the top two
					// bits clear.
					if (bytesWritten < 12)
						workBuffer[0] = (byte) (workBuffer[0] | 0x40);

					if (bawr != null)
					{
						byte wBuf[] = new byte[bytesWritten];
						System.arraycopy(workBuffer, 0, wBuf, 0, bytesWritten);

						bawr.write(wBuf, 0, wBuf.length, true);
					}
					else
					{
						outs.write(workBuffer, 0, bytesWritten);
					}
					numBytesWritten += bytesWritten;
				}

				// When set, the full 32-bit timecode follows the header, big-endian.
				if (hitMaxTimecode)
				{
					workBuffer[0] = (byte) (0xFF & (curTimecode >> 24));
					workBuffer[1] = (byte) (0xFF & (curTimecode >> 16));
					workBuffer[2] = (byte) (0xFF & (curTimecode >> 8));
					workBuffer[3] = (byte) (0xFF & (curTimecode));

					if (bawr != null)
					{
						byte wBuf[] = new byte[4];
						System.arraycopy(workBuffer, 0, wBuf, 0, 4);

						bawr.write(wBuf, 0, wBuf.length, true);
					}
					else
					{
						outs.write(workBuffer, 0, 4);
					}
					numBytesWritten = 4;
				}

				// Sends the body in chunks; each chunk after the first starts with a continuation
				// id.
				if (msgSize > 0)
				{
					int totalMsgSize = hlen + dlen;
					int hOffset = 0;
					int dOffset = 0;
					int nWrite = 0;
					do
					{
						// No continuation id before the first chunk, which follows the full header
						// written above.
						if ((hOffset + dOffset) > 0)
						{
							if (channelId >= 64)
							{
								int cIdLen = 2;
								int tmpCid = channelId - 64;
								if (tmpCid > 0xFF)
									cIdLen = 3;
								workBuffer[0] = (byte) (192 + (cIdLen - 2));
								workBuffer[1] = (byte) (0xFF & tmpCid);
								if (cIdLen == 3)
									workBuffer[2] = (byte) (0xFF & (tmpCid >> 8));

								if (bawr != null)
								{
									byte wBuf[] = new byte[cIdLen];
									System.arraycopy(workBuffer, 0, wBuf, 0, cIdLen);

									bawr.write(wBuf, 0, wBuf.length, true);
								}
								else
								{
									outs.write(workBuffer, 0, cIdLen);
								}
								numBytesWritten += cIdLen;
							}
							else
							{
								// Continuation bytes carry the top two bits set with the channel
								// id below; wide ids use 192 plus the length flag and then the id
								// bytes.
								workBuffer[0] = (byte) ((0xFF & channelId) | 0xC0);

								if (bawr != null)
								{
									byte wBuf[] = new byte[1];
									System.arraycopy(workBuffer, 0, wBuf, 0, 1);

									bawr.write(wBuf, 0, wBuf.length, true);
								}
								else
								{
									outs.write(workBuffer, 0, 1);
								}
								numBytesWritten += 1;
							}

							if (hitMaxTimecode)
							{
								workBuffer[0] = (byte) (0xFF & (curTimecode >> 24));
								workBuffer[1] = (byte) (0xFF & (curTimecode >> 16));
								workBuffer[2] = (byte) (0xFF & (curTimecode >> 8));
								workBuffer[3] = (byte) (0xFF & (curTimecode));

								if (bawr != null)
								{
									byte wBuf[] = new byte[4];
									System.arraycopy(workBuffer, 0, wBuf, 0, 4);

									bawr.write(wBuf, 0, wBuf.length, true);
								}
								else
								{
									outs.write(workBuffer, 0, 4);
								}
								numBytesWritten = 4;
							}
						}

						// each chunk carries at most sendChunkSize bytes of header and data
						int chunkSize = sendChunkSize;
						if (chunkSize > (totalMsgSize - (hOffset + dOffset)))
							chunkSize = (totalMsgSize - (hOffset + dOffset));
						if (chunkSize > 0)
						{
							// Header bytes go out before data bytes, and one chunk may carry the
							// end of the header and the start of the data.
							if (hOffset < hlen)
							{
								nWrite = chunkSize;
								if (nWrite > (hlen - hOffset))
									nWrite = (hlen - hOffset);
								if (bawr != null)
								{
									bawr.write(hbuf, hoffset + hOffset, nWrite, true);
								}
								else
								{
									outs.write(hbuf, hoffset + hOffset, nWrite);
								}
								hOffset += nWrite;
								numBytesWritten += nWrite;
								chunkSize -= nWrite;
							}
							if (chunkSize > 0 && dOffset < dlen)
							{
								nWrite = chunkSize;
								if (nWrite > (dlen - dOffset))
									nWrite = (dlen - dOffset);
								if (bawr != null)
								{
									bawr.write(dbuf, doffset + dOffset, nWrite, true);
								}
								else
								{
									outs.write(dbuf, doffset + dOffset, nWrite);
								}
								dOffset += nWrite;
								numBytesWritten += nWrite;
								chunkSize -= nWrite;
							}
						}
					}
					while ((hOffset + dOffset) < totalMsgSize);
				}
			}

		}
		catch (Exception e)
		{
			// The trace is printed as well as logged; the bytes counted up to the failure are
			// still returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(-28 - 54,"") + e.toString());
			e.printStackTrace();
		}

		return numBytesWritten;
	}
}
