/*
 * Streams DVR repeater items from a DVR-backed live stream packetizer out to a client connection.
 * init reads the packetizer and repeater names and the DVR properties. Each play call fetches a
 * batch of repeater items: the initial items when the packetizer id changes, otherwise the items
 * from nextSequence on. It serializes each item and writes it through packetOutput, which frames a
 * header slice plus a data slice either as a WOWZ session message or as RTMP-style chunks no
 * larger than the client's send chunk size. State kept across play calls includes nextSequence,
 * lastPacketizerId, the one-shot warning flags and the reusable workBuffer, and close releases the
 * repeater stream locks that the first play may take.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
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

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;

	private boolean debugLogging = false;
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence number requested by the next incremental fetch; it stays -1 until a batch is sent
	 * and is reset to -1 whenever the packetizer id changes.
	 */
	private long nextSequence = -1L;
	/**
	 * Scratch space for chunk headers, grown by checkWorkBuffer to at least the client's send
	 * chunk size and never shrunk.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * -1 means no packetizer has been seen yet; comparing this value with the current id chooses
	 * between initial items and incremental items.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * One-shot warning flags: each is cleared when its problem is seen and set again once the
	 * store plays with a usable secret, so each outage is reported once.
	 */
	private boolean packetizerMissingWarn = true;
	private boolean encryptionWarnPending = true;
	/**
	 * Idle time in ms after which a heartbeat item is added to the queue; zero or less turns
	 * heartbeats off.
	 */
	private int heartBeatIntervalMs = 4000;
	/**
	 * Wall-clock time of the last non-empty batch; -1 until then, so no heartbeat is sent before
	 * the first real batch.
	 */
	private long lastSendTime = -1L;

	@Override
	public void init(IMediaStream mediaStream, MediaStreamMap mediaSteamMap)
	{
		super.init(mediaStream, mediaSteamMap);
		
		this.mediaStream = mediaStream;
		packetizerName = this.mediaStream.getLiveStreamPacketizer();
		repeaterName = this.mediaStream.getLiveStreamRepeater();
		appInstance = mediaSteamMap.getAppInstance();

		WMSProperties dvrProperties = appInstance.getDvrProperties();
		heartBeatIntervalMs = dvrProperties.getPropertyInt(JSON.endsWith("", 42 + 83), heartBeatIntervalMs);
		debugLogging = dvrProperties.getPropertyBoolean(Base64.lastIndexOf(79 + 87, ""), debugLogging);

		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 325 / 56), JSON.endsWith("", -66 - 11), getContextStr(), packetizerName, repeaterName, hasLivePacketizer));
	}
	
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		
		super.close();
	}
	
	/**
	 * Replaces workBuffer only when it is absent or shorter than reqSize, so a larger earlier
	 * buffer is kept; for example, a 4096-byte buffer survives a later request for 128.
	 */
	protected void checkWorkBuffer(int reqSize)
	{
		boolean allocBuffer = false;
		if (workBuffer == null)
			allocBuffer = true;
		else if (workBuffer.length < reqSize)
			allocBuffer = true;

		if (allocBuffer)
			workBuffer = new byte[reqSize];
	}
	
	/**
	 * Sends nothing and reports zero bytes; output happens in the overload that takes no stream
	 * argument.
	 */
	public int play(IMediaStream mediaStream,OutputStream outputStream,AMFObj audioAMF, AMFObj audioMultiTrackAMF, AMFObj videoAMF, long timeCodeOffset[])
	{

		return 0;
	}

	/**
	 * Called repeatedly to push whatever repeater items are ready; any exception is logged and the
	 * count gathered so far is returned.
	 */
	public int play(OutputStream outputStream,AMFObj audioAMF, AMFObj audioMultiTrackAMF, AMFObj videoAMF, long timeCodeOffset[])
	{
		int bytesSent = 0;

		// Only the first call takes the repeater stream locks, and only when a packetizer exists
		// under the repeater name; the caster name is mapped from the stream name.
		if (firstPlay)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 113 + 22), Base64.lastIndexOf(15 - -63, ""), this.getContextStr(), hasLivePacketizer));

			if (hasLivePacketizer)
			{
				String streamName = mediaStream.getName();
				String casterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String mediaCasterId = JSON.endsWith("", 51 * 5);
				streamLock.lockRepeaterStreams(casterName, appInstance, packetizerName, repeaterName, mediaCasterId);
			}

			firstPlay = false;
		}

		// The chunk size is read on every call, so a change in the client's send chunk size
		// resizes the work buffer before any output.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			MediaStreamMap mediaStreamMap = mediaStream.getStreams();
			ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
			// A missing packetizer only clears the warning flag; nothing is logged or sent.
			if (liveStreamPacketizer == null)
			{
				if (packetizerMissingWarn)
				{
					packetizerMissingWarn = false;
				}
			}
			else if (liveStreamPacketizer instanceof DvrStreamManagerBase)
			{
				// Only packetizers deriving from DvrStreamManagerBase are served; other kinds fall
				// through without output.
				IDvrStreamManager dvrStreamManager = (IDvrStreamManager)liveStreamPacketizer;
				IDvrStreamStore dvrStreamStore = dvrStreamManager.getDefaultStreamingStore();

				if (dvrStreamStore != null && dvrStreamStore.canPlay())
				{
					String encryptionRepeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					// An encrypted store with no repeater shared secret sends nothing, and the
					// error is logged once until a playable state re-arms the flag.
					if (StringUtils.isEmpty(encryptionRepeaterSharedSecret) && dvrStreamStore.hasEncryption())
					{
						if (encryptionWarnPending)
						{
							String streamLabel = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 13 * 19), Base64.lastIndexOf(1118 / 182, ""), streamLabel, Base64.lastIndexOf(46 - -20, "")));
							
							encryptionWarnPending = false;
						}
					}
					else
					{
						// Reaching a playable state re-arms both warnings, so a later outage is
						// logged again.
						packetizerMissingWarn = true;
						encryptionWarnPending = true;

						List<DvrRepeaterHolder> repeaterQueue = new ArrayList<DvrRepeaterHolder>();

						int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
						// A changed id, including the first call when lastPacketizerId is -1,
						// restarts from the initial items behind a leading message whose text
						// depends on whether a positive id was seen before; an unchanged id
						// fetches the items from nextSequence on.
						if ((lastPacketizerId != packetizerId))
						{
							if (debugLogging)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 341 / 102), Base64.lastIndexOf(-24 - 48, ""), mediaStream.getContextStr(), lastPacketizerId, packetizerId)); 

							// initial connection or a new packetizer instance: start over from the initial items
							nextSequence = -1L;
							repeaterQueue.add(DvrRepeaterHolder.createRepeaterMessage((lastPacketizerId > 0) ? JSON.endsWith("", 653 / 150) : JSON.endsWith("", 21 + 84)));
							
							dvrStreamManager.getInitialRepeaterItems(repeaterQueue);
						}
						else
						{
							dvrStreamManager.getRepeaterItemsDvr(repeaterQueue, nextSequence);
						}
						this.lastPacketizerId = packetizerId;
						// A heartbeat is added only when the fetch came back empty, something was
						// sent before, the idle time exceeds the interval and the manager is
						// active; the refetch then picks it up. With the 4000 ms default and a
						// last send 4500 ms ago, an empty queue gets one heartbeat.
						if (heartBeatIntervalMs > 0)
						{
							int rqSize = repeaterQueue.size();
							if ((rqSize == 0) && (lastSendTime > 0L) && ((System.currentTimeMillis() - lastSendTime) > heartBeatIntervalMs) && dvrStreamManager.isActive())
							{
								dvrStreamManager.addRepeaterHeartBeatItem();
								dvrStreamManager.getRepeaterItemsDvr(repeaterQueue, nextSequence);
							}
						}

						int rqSize = repeaterQueue.size();
						if (rqSize > 0)
						{
							bytesSent += sendRepeaterItems(repeaterQueue, encryptionRepeaterSharedSecret, outputStream, audioAMF, audioMultiTrackAMF, videoAMF, timeCodeOffset);
							// The next fetch starts one past the last item's sequence, so a batch
							// ending at 41 sets nextSequence to 42; lastSendTime moves only for
							// non-empty batches, heartbeats included.
							nextSequence = repeaterQueue.get(rqSize-1).getSequence() + 1L;
							lastSendTime = System.currentTimeMillis();
						}
					}
				}
				else
				{
					// A store that is absent or cannot play is warned about once per outage.
					if (packetizerMissingWarn)
					{
						String streamLabel = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 1114 / 228), JSON.endsWith("", 414 / 65), streamLabel, dvrStreamStore));
						packetizerMissingWarn = false;
					}
				}

			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(90 - 85, "") + err.toString());
			err.printStackTrace();
		}
			
		return bytesSent;
	}

	public boolean play(IMediaStream mediaStream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each item with the shared secret and writes it through packetOutput on the
	 * multi-track AMF channel, using the work buffer and the current chunk size. Items that
	 * serialize to null are skipped, and an exception ends the rest of the batch after it is
	 * logged.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> rQueue, String encryptionRepeaterSharedSecret, OutputStream outputStream,AMFObj audioAMF,AMFObj audioMultiTrackAMF, AMFObj videoAMF, long timeCodeOffset[])
	{
		int bytesSent = 0;

		try
		{
			for(DvrRepeaterHolder repeaterHolder : rQueue)
			{
				DvrRepeaterHolderSerialized serializedData = repeaterHolder.serialize(encryptionRepeaterSharedSecret);
				if (serializedData == null)
					continue;

				this.packetOutput(outputStream, serializedData.getHeader(), serializedData.getHoffset(), serializedData.getHlen(), serializedData.getData(), serializedData.getDoffset(), serializedData.getDlen(), serializedData.getTimecode(), serializedData.getType(), audioMultiTrackAMF, workBuffer, sendChunkSize);
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 1110 / 179) + err.toString());
		}

		return bytesSent;
	}

	/**
	 * Writes one message made of a header slice and a data slice, hlen plus dlen bytes in total,
	 * using WOWZ framing when the stream reports protocol 4 and chunked framing otherwise. The
	 * AMFObj holds per-channel state (the last absolute timecode, size, type and source), which
	 * decides between absolute and delta timecodes. The data array must hold at least 12 bytes for
	 * headers.
	 */
	public int packetOutput(OutputStream outputStream, byte[] packetHeader, int packetHeaderOffset, int hlen, byte[] packetData, int packetDataOffset, int dlen, long timecode, int type, AMFObj amf, byte[] data, int chunkSize)
	{
		int bytesSent = 0;

		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);

			int cid = amf.getId();
			int src = 1;
			int size = hlen + dlen;
			
			boolean isTimecodeAbs = amf.isNew();
			IFasterByteArrayWriteReference byteWriter = null;
			// When the stream supports write references, every write goes through byteWriter with
			// a true flag; header bytes from data are first copied into fresh arrays, because data
			// is rewritten for later headers.
			if (outputStream instanceof IFasterByteArrayWriteReference)
				byteWriter = (IFasterByteArrayWriteReference)outputStream;

			// A timecode is sent absolute for a new channel or when it moves backwards, and as a
			// delta otherwise: a previous absolute of 1000 and a timecode of 1040 give a delta of
			// 40, while 900 after 1000 is sent absolute as 900.
			if (!isTimecodeAbs)
				isTimecodeAbs = timecode < amf.getAbsTimecode();
			
			long timecodeDelta = (isTimecodeAbs ? timecode : timecode - amf.getAbsTimecode());
			// The absolute timecode is stored before framing, so the next call measures its delta
			// from this message.
			amf.setAbsTimecodeLong(timecode);
			amf.setNew(false);

			// timecode cut to 24 bits; the all-ones value is sent as zero
			long timecode24 = timecodeDelta & 0xffffffL;
			if (timecode24 == 0xffffffL)
				timecode24 = 0L;
			
			// The WOWZ path passes the fields to WOWZHeader and writes the header and data slices
			// whole, without chunking, between sendStart and sendStop.
			if (protocol == 4) // WOWZ
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream);

				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecodeDelta;
				wowzHeader.isTimecodeAbs = isTimecodeAbs;
				wowzHeader.size = size;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				amf.setSize(size);
				amf.setType(type);
				amf.setTimecode((isTimecodeAbs ? 0 : timecodeDelta));
				amf.setLastSentAbsTimecode(isTimecodeAbs);
				amf.setSrc(src);

				bytesSent += wowzSession.sendStart(outputStream);
				bytesSent += wowzSession.writeHeader(outputStream, wowzHeader);

				if (size > 0)
				{
					if (byteWriter != null)
					{
						if (hlen > 0)
							byteWriter.write(packetHeader,packetHeaderOffset, hlen,true);
						if (dlen > 0)
							byteWriter.write(packetData,packetDataOffset, dlen,true);
					}
					else
					{
						if (hlen > 0)
							outputStream.write(packetHeader,packetHeaderOffset, hlen);
						if (dlen > 0)
							outputStream.write(packetData,packetDataOffset, dlen);
					}
					bytesSent += size;
				}
				bytesSent += wowzSession.sendStop(outputStream);
			}
			else
			{
				// Builds the header in data: byte 0 is the channel id, bytes 1 to 3 the timecode,
				// bytes 4 to 6 the size big-endian and byte 7 the type. For example, a size of 300
				// gives bytes 4 to 6 as 0x00 0x01 0x2C.
				int length = 0;
				boolean isExtendedTimecodeUsed = false;
				data[0] = (byte) (0xff & cid);
				if (timecode24 >= 0xffffffL)
				{
					isExtendedTimecodeUsed = true;
					data[1] = (byte) 0xff;
					data[2] = (byte) 0xff;
					data[3] = (byte) 0xff;
					length += 4;
				}
				else
				{
					data[1] = (byte) (0xff & (timecode24 >> 16));
					data[2] = (byte) (0xff & (timecode24 >> 8));
					data[3] = (byte) (0xff & (timecode24));
					length += 4;
				}
				data[4] = (byte) (0xff & (size >> 16));
				data[5] = (byte) (0xff & (size >> 8));
				data[6] = (byte) (0xff & (size));
				data[7] = (byte) type;
				length += 4;

				amf.setSize(size);
				amf.setType(type);
				amf.setTimecode((isTimecodeAbs ? 0 : timecodeDelta));

				// The 4-byte little-endian source field at bytes 8 to 11 is added only for an
				// absolute timecode or a changed channel source, which makes the header 12 bytes
				// instead of 8.
				if ((isTimecodeAbs || amf.getSrc() != src))
				{
					data[8] = (byte) (0xff & (src));
					data[9] = (byte) (0xff & (src >> 8));
					data[10] = (byte) (0xff & (src >> 16));
					data[11] = (byte) (0xff & (src >> 24));
					length += 4;

					amf.setSrc(src);
				}

				amf.setLastSentAbsTimecode(isTimecodeAbs);

				// Channel ids of 64 and up are written in 2- or 3-byte form: the first byte is
				// 0x40 plus 0 or 1, followed by the id minus 64 in one byte, or in two
				// little-endian bytes when it is above 255. cid 70 gives a second byte of 6, and
				// the rest of the header is copied without data[0].
				if (cid >= 64)
				{
					int csid = cid - 64;
					int csidlen = 2;
					if (csid > 255)
						csidlen = 3;
					
					byte[] csidbuf = new byte[csidlen];
					if (length < 12)
						csidbuf[0] = (byte) (0x40 + (csidlen - 2));
					csidbuf[1] = (byte) (0xff & csid);
					if (csidlen == 3)
						csidbuf[2] = (byte) (0xff & (csid >> 8));
					if (byteWriter != null)
					{
						byteWriter.write(csidbuf, 0, csidlen, true);
						byte [] byteBuf = new byte[length - 1];
						System.arraycopy(data, 1, byteBuf, 0, length - 1);
						byteWriter.write(byteBuf, 0, byteBuf.length, true);
					}
					else
					{
						outputStream.write(csidbuf, 0, csidlen);
						outputStream.write(data, 1, length - 1);
					}
					bytesSent += (length + csidlen - 1);
				}
				else
				{
					// With no source field the header is 8 bytes, and the 0x40 bits mark that
					// shorter form; the 12-byte form leaves the top bits zero.
					if (length < 12)
						data[0] |= 0x40;
					
					if (byteWriter != null)
					{
						byte [] byteBuf = new byte[length];
						System.arraycopy(data, 0, byteBuf, 0, length);
						byteWriter.write(byteBuf, 0, byteBuf.length, true);
					}
					else
					{
						outputStream.write(data, 0, length);
					}
					bytesSent += length;
				}

				// When the extended form is in use, the full 32-bit delta follows the header
				// big-endian.
				if (isExtendedTimecodeUsed)
				{
					data[0] = (byte) (0xff & (timecodeDelta >> 24));
					data[1] = (byte) (0xff & (timecodeDelta >> 16));
					data[2] = (byte) (0xff & (timecodeDelta >> 8));
					data[3] = (byte) (0xff & (timecodeDelta));
					if (byteWriter != null)
					{
						byte [] byteBuf = new byte[4];
						System.arraycopy(data, 0, byteBuf, 0, 4);
						byteWriter.write(byteBuf, 0, byteBuf.length, true);
					}
					else
					{
						outputStream.write(data, 0, 4);
					}
					
					bytesSent = 4;
				}

				// Sends the payload in chunks of at most chunkSize, header bytes before data
				// bytes, and every chunk after the first starts with a continuation header whose
				// top bits are 0xc0. With hlen 10, dlen 300 and chunkSize 128, the chunks are 128,
				// 128 and 54 bytes, and the first holds all 10 header bytes plus 118 data bytes.
				int payloadPos = 0;
				if (size > 0)
				{
					int dataPos = 0;
					int payloadLen = hlen + dlen;
					do
					{
						if (payloadPos + dataPos > 0)
						{
							if (cid >= 64)
							{
								int csid = cid - 64;
								int csidlen = 2;
								if (csid > 255)
									csidlen = 3;
								data[0] = (byte) (0xc0 + (csidlen - 2));
								data[1] = (byte) (0xff & csid);
								if (csidlen == 3)
									data[2] = (byte) (0xff & (csid >> 8));
								if (byteWriter != null)
								{
									byte [] byteBuf = new byte[csidlen];
									System.arraycopy(data,0, byteBuf, 0, csidlen);
									byteWriter.write(byteBuf, 0, byteBuf.length, true);
								}
								else
								{
									outputStream.write(data, 0, csidlen);
								}
								bytesSent += csidlen;
							}
							else
							{
								data[0] = (byte) (0xc0 | (0xff & cid));
								if (byteWriter != null)
								{
									byte[] byteBuf = new byte[1];
									System.arraycopy(data, 0, byteBuf, 0, 1);
									byteWriter.write(byteBuf, 0, byteBuf.length, true);                                    
								}
								else
								{
									outputStream.write(data, 0, 1);
								}
								bytesSent++;
							}

							if (isExtendedTimecodeUsed)
							{
								data[0] = (byte) (0xff & (timecodeDelta >> 24));
								data[1] = (byte) (0xff & (timecodeDelta >> 16));
								data[2] = (byte) (0xff & (timecodeDelta >> 8));
								data[3] = (byte) (0xff & (timecodeDelta));
								if (byteWriter != null)
								{
									byte [] byteBuf = new byte[4];
									System.arraycopy(data, 0, byteBuf, 0, 4);
									byteWriter.write(byteBuf, 0, byteBuf.length, true);   
								}
								else
								{
									outputStream.write(data, 0, 4);
								}
								bytesSent = 4;
							}
						}
						int chunkLen = chunkSize;
						if (chunkLen > (payloadLen - (payloadPos + dataPos)))
							chunkLen = (payloadLen - (payloadPos + dataPos));
						if (chunkLen > 0)
						{
							// A chunk that uses up the header slice fills the rest of its space
							// from the data slice, so chunk boundaries do not follow the slice
							// boundary.
							if (payloadPos < hlen)
							{
								int len = chunkLen;
								if (len > hlen - payloadPos)
									len = hlen - payloadPos;

								if (byteWriter != null)
									byteWriter.write(packetHeader, packetHeaderOffset + payloadPos, len, true);
								else
									outputStream.write(packetHeader, packetHeaderOffset + payloadPos, len);

								payloadPos += len;
								bytesSent += len;
								chunkLen -= len;
							}
							
							if (chunkLen > 0)
							{
								if (dataPos < dlen)
								{
									int len = chunkLen;
									if (len > dlen - dataPos)
										len = dlen - dataPos;

									if (byteWriter != null)
										byteWriter.write(packetData, packetDataOffset + dataPos, len, true);
									else
										outputStream.write(packetData, packetDataOffset + dataPos, len);
									
									dataPos += len;
									bytesSent += len;
									chunkLen -= len;
								}
							}
						}
					} while (payloadPos + dataPos < payloadLen);
				}
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 43 + 71) + err.toString());
			err.printStackTrace();
		}

		return bytesSent;
	}
	
	/**
	 * Builds a log label from the application name, instance name and stream name, falling back to
	 * a fixed string when no app instance is set.
	 */
	public String getContextStr()
	{
		String ctxStr = (appInstance != null) ? appInstance.getApplication().getName() + "" + appInstance.getName() + "" : Base64.lastIndexOf(29 * 23, "");
		if (mediaStream != null)
			ctxStr += mediaStream.getName();
		
		return ctxStr;
	}
}
