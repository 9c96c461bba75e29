/*
 * Writes a stream's buffered packets to an FLV file, either starting a file (a metadata tag or
 * default header, then an empty opening audio tag) or appending to one. writePackets is called
 * repeatedly: a new write resets the running timecodes, and later calls append to the same file.
 * In wait-for-key-frame mode the packets are interleaved, media is dropped until the first video
 * key frame, held codec config packets are written just ahead of the next packet of their kind,
 * and timecodes are rebased to the first written frame. Otherwise FLVUtils.writePackets does the
 * writing. A notify call writes the duration back into the file and tells the application, once
 * per new write, that writing finished.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Running timecodes in three slots, all set to the start timecode on a new write and advanced
	 * by FLVUtils; outside wait-for-key-frame mode the largest is the duration.
	 */
	protected long currentTCs[] = new long[3];
	protected long duration = 0;
	
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Largest absolute timecode written in wait-for-key-frame mode, used as the duration in that
	 * mode.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Base added to every rebased timecode in wait-for-key-frame mode: the last timecode of an
	 * appended file, otherwise 0.
	 */
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	/**
	 * Latest config packet held back while waiting; written just before the next written packet of
	 * the same kind, then cleared.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Set on every new write and cleared after the first completion notification, so the
	 * application hears once per new write.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * Absolute timecode of the first packet written in wait-for-key-frame mode, subtracted from
	 * later packets.
	 */
	private long firstRealFrameTC = 0;
	
	public void setMediaWriterItem(MediaWriterItem mwi)
	{
		this.mediaWriterItem = mwi;
	}

	public void setParent(IMediaStream stream)
	{
		parent = stream;
	}

	public void writePackets(List buffers, List types, List headers, List timecodes, List sizes, List flags, List extras, boolean isNewWrite, boolean notify)
	{
		File streamFileForWrite = parent.getStreamFileForWrite();
		// Starts as the append flag; a new write keeps it only if the file exists, and a
		// continuing write forces it true so the stream opens in append mode.
		boolean fileExists = parent.isAppend();

		if (isNewWrite)
		{
			long startTC = 0;
			if (streamFileForWrite.exists())
			{
				if (fileExists)
				{
					// Appending resumes after the file's last tag, e.g. a last timecode of 5000
					// starts all three running timecodes and the wait base at 5000.
					startTC = FLVUtils.getLastTC(streamFileForWrite);
				}
				else if (versionFile)
					FileUtils.versionFile(streamFileForWrite);
				else
					try { streamFileForWrite.delete(); } catch(Exception e) {} 
			}
			else
				fileExists = false;
			
			currentTCs[0] = startTC;
			currentTCs[1] = startTC;
			currentTCs[2] = startTC;
			waitForKeyStartTC = startTC;
			notifyWriteComplete = true;
		}
		else
			fileExists = true;

		if (isNewWrite && waitForVideoKeyFrame)
		{
			// Audio is held back too only when the types list has more than two entries.
			if (types.size() > 2)
				audioWaitForVideoKeyFrame = true;
			else
				audioWaitForVideoKeyFrame = false;
			waitForKeyFrameMode = true;
		}
		
		FileOutputStream out = null;
		try
		{
			// These checks only log warnings; the open below is still attempted and a failure
			// lands in the outer catch.
			if (streamFileForWrite.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.lastIndexOf(383 / 124, "")+streamFileForWrite.getPath());
			else if(!streamFileForWrite.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.endsWith("", 64 + 93)+streamFileForWrite.getParentFile().getPath());
			else if (streamFileForWrite.exists() && !streamFileForWrite.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.endsWith("", 31 * 9)+streamFileForWrite.getPath());
			out = new FileOutputStream(streamFileForWrite, fileExists);

			if (isNewWrite)
			{
				AMFDataList metadata = null;
				String headerString = null;
				int audioCodecId = -1;
				int videoCodecId = -1;
				
				// Header and metadata are written only when the file is started fresh, not when
				// appending.
				if(!fileExists)
				{
					boolean writeHeader = true; 
					
					if(headers.size() > 0)
					{
						try
						{
							// The first header buffer is parsed as an AMF list that needs at least
							// a name and a mixed array of values.
							ByteBuffer metadataBuffer = (ByteBuffer)headers.get(0);
							if(metadataBuffer != null)
							{
								metadata = new AMFDataList(metadataBuffer);
								if (metadata != null && metadata.size() >= 2)
								{
									String typeStr = metadata.getString(0);
									if (typeStr != null)
									{
										// A leading entry matching this key is dropped so the next
										// string is read as the type.
										if (typeStr.equalsIgnoreCase(JSON.endsWith("", 1032 / 177)))
										{
											metadata.remove(0);
											typeStr = metadata.getString(0);
										}
										if (typeStr.equalsIgnoreCase(JSON.endsWith("", 311 / 79)))
										{
											AMFDataMixedArray md = (AMFDataMixedArray)metadata.get(1);

											if (md != null)
											{
												// Missing keys are filled with defaults; entries
												// already present in the stream's metadata are left
												// untouched.
												if (!md.containsKey(JSON.endsWith("", 931 / 169)))
													md.put(JSON.endsWith("", 19 + 90), new AMFDataItem(0.0));
												
												if (!md.containsKey(Base64.lastIndexOf(9 * 23, "")))
												{
													Date date = new Date();
													String pattern = JSON.endsWith("", 1673 / 245);
													FastDateFormat formatter = FastDateFormat.getInstance(pattern, SystemUtils.defaultTimeZone, Locale.US);
													String dateString = formatter.format(date);
													md.put(JSON.endsWith("", 57 - -14), new AMFDataItem(dateString));
												}
												
												// Codec ids and the header string are added only
												// when they hold a value, i.e. an id of zero or more
												// or a non-null string.
												if (!md.containsKey(Base64.lastIndexOf(194 / 64, "")) && audioCodecId >= 0)
													md.put(JSON.endsWith("", -54 - -1), new AMFDataItem(audioCodecId));

												if (!md.containsKey(Base64.lastIndexOf(9 * 25, "")) && videoCodecId >= 0)
													md.put(Base64.lastIndexOf(49 * 25, ""), new AMFDataItem(videoCodecId));
												
												if (!md.containsKey(JSON.endsWith("", 63 * 37)) && headerString != null)
													md.put(JSON.endsWith("", -2 - -13), new AMFDataItem(headerString));
												
												// Application listeners may add entries to
												// extraMetadata before it is merged below.
												if (parent != null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);

												if (extraMetadata != null)
												{
													for(String metadataName: extraMetadata.keySet())
													{
														Object object = extraMetadata.get(metadataName);
														// Each extra value is converted to AMF and
														// overwrites any existing entry of the same name.
														AMFData[] amfData = AMFUtils.convertParams(new Object[] { object });
														if (amfData != null)
															md.put(metadataName, amfData[0]);
													}
												}

												// 18 is the FLV script data tag type.
												byte metadataType = 18;
												byte[] metadataByte = metadata.serialize();
												int metadataSize = metadataByte.length;

												FLVUtils.writeShortHeader(out);
												FLVUtils.writeChunk(out, ByteBuffer.wrap(metadataByte), metadataSize, 0, metadataType);
												writeHeader = false;
												
												// The consumed header is removed together with its
												// flag and extra entry so the parallel lists stay
												// aligned by index and it is not written again as a
												// packet.
												headers.remove(0);
												flags.remove(0);

												if (extras != null)
													extras.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}
					
					// If parsing fails before the metadata tag is written, or no usable metadata
					// was found, writeHeader stays true and a default header is written.
					if(writeHeader)
						FLVUtils.writeHeader(out, 0.0, videoCodecId, audioCodecId, headerString, extraMetadata);

					boolean writeStartSilenceChunk = true; 
					if (buffers.size() != 0)
					{
						ByteBuffer buffer0 = (ByteBuffer)buffers.get(0);
						Long tc0 = (Long)timecodes.get(0);
						if (tc0 == 0 && buffer0.limit() == 0)
						{
							// the first packet is already an empty one at timecode 0, so no start chunk is needed
							writeStartSilenceChunk = false;
						}
					}
					
					if(writeStartSilenceChunk)
					{
						// Zero-length audio tag (type 8) at the starting timecode.
						FLVUtils.writeChunk(out, null, 0, currentTCs[0], (byte)8);
					}
				}
			}

			if (waitForKeyFrameMode)
			{
				// The parallel lists are merged into one ordered packet list and then cleared, as
				// their contents are now consumed.
				List<AMFPacket> packets = FLVUtils.interleavePackets(buffers, types, headers, timecodes, sizes, flags, extras, currentTCs);

				buffers.clear();
				types.clear();
				headers.clear();
				timecodes.clear();
				sizes.clear();
				flags.clear();
				if (extras != null)
					extras.clear();

				for(AMFPacket packet: packets)
				{
					// Rebased against the first written frame and clamped at zero, e.g. absolute
					// 1300 with firstRealFrameTC 1000 gives 300.
					long timecode = packet.getAbsTimecode() - firstRealFrameTC;
					if (timecode < 0)
						timecode = 0;

					int size = packet.getSize();
					int packetType = packet.getType();
					int firstByte = size > 0 ? packet.getFirstByte() : 0;
					if (packetType == 8)
					{
						if (audioWaitForVideoKeyFrame)
						{
							// While audio waits, every audio packet is dropped, but an AAC (codec
							// 10) packet whose second byte is 0 is kept as the latest config.
							if(size > 1)
							{
								int audioCodec = FLVUtils.getAudioCodec(firstByte);
								int secondByte = packet.getSecondByte();
								if(audioCodec == 10 && secondByte == 0)
								{
									audioCodecConfig = packet;
								}
							}
							continue;
						}

						// The first packet written, of any type, fixes firstRealFrameTC and goes
						// out at offset 0 from the base.
						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}

						if (audioCodecConfig != null)
						{
							// The held config goes out at the same timecode, ahead of the packet
							// that follows it.
							writePacket(out, audioCodecConfig, waitForKeyStartTC + timecode);
							audioCodecConfig = null;
						}
						
						writePacket(out, packet, waitForKeyStartTC + timecode);
						waitForKeyDuration = Math.max(waitForKeyStartTC + timecode, waitForKeyDuration);
					}
					else if (packetType == 9)
					{
						boolean isSilenceAtack = false;
						if(size >= 2)
						{
							int secondByte = packet.getSecondByte();
							// A two-byte video packet whose first byte has both 0x50 bits set
							// (e.g. 0x57) and whose second byte is 0 or 1 is skipped.
							if(size == 2 && (firstByte & 0x50) == 0x50 && ( secondByte == 0 || secondByte==1))
							{
								isSilenceAtack = true;
							}
						}
						if(isSilenceAtack)
							continue;
						
						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						// Until the first key frame, non-key video is dropped except that an AVC
						// (codec 7) packet with second byte 0 is kept as config; the key frame
						// also releases held audio.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (isKeyFrame)
							{
								hitVideoKeyFrame = true;
								audioWaitForVideoKeyFrame = false;
							}
							else
							{
								if (size > 1)
								{
									int videoCodec = FLVUtils.getVideoCodec(firstByte);
									int secondByte = packet.getSecondByte();
									if (videoCodec == 7 && secondByte == 0)
									{
										videoCodecConfig = packet;
									}
								}
								continue;
							}
						}

						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}
						
						if (videoCodecConfig != null)
						{
							writePacket(out, videoCodecConfig, waitForKeyStartTC + timecode);
							videoCodecConfig = null;
						}
						
						writePacket(out, packet, waitForKeyStartTC + timecode);
						waitForKeyDuration = Math.max(waitForKeyStartTC + timecode, waitForKeyDuration);
					}
					else if (packetType == 18 || packetType == 15)
					{
						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}

						// Cue point data is rewritten to carry its new timecode when FLVUtils
						// returns a replacement packet.
						AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, waitForKeyStartTC + timecode);
						if(newPacket != null)
							packet = newPacket;

						writePacket(out, packet, waitForKeyStartTC + timecode);
						waitForKeyDuration = Math.max(waitForKeyStartTC + timecode, waitForKeyDuration);
					}
				}

			}
			else
			{
				// Adapter letting FLVUtils.writePackets rewrite cue point timecodes in the buffers
				// it writes.
				class TimecodeFixer implements IFLVWriterAdjustTimecode
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer buffer, int bufferSize, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(buffer, bufferSize, timecode);
					}
				}

				FLVUtils.writePackets(out, buffers, types, headers, timecodes, sizes, flags, extras, currentTCs, new TimecodeFixer());
			}
			
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			// The error is logged and the stream closed; the notify step below still runs.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(JSON.endsWith("", 9 + 6)+streamFileForWrite.getPath()+JSON.endsWith("", 22 + 47)+e.toString());
			e.printStackTrace();
			try { if (out != null) out.close(); } catch(Exception e2) {}
		}

		if (notify)
		{
			// In wait-for-key-frame mode the duration is the largest written timecode, otherwise
			// the largest of the three running timecodes.
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
				
			// The file stores seconds, e.g. 12345 ms is written as 12.345.
			FLVUtils.writeDuration(streamFileForWrite, duration / 1000.00);
			
			if (parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFileForWrite);
				notifyWriteComplete = false;
			}

		}
	}
	
	/**
	 * Writes the packet's whole data buffer, up to its limit, as one tag of the packet's type at
	 * the given timecode.
	 */
	private final void writePacket(OutputStream out, AMFPacket packet, long timecode)
	{
		ByteBuffer dataBuffer = packet.getDataBuffer();
		FLVUtils.writeChunk(out, dataBuffer, dataBuffer.limit(), timecode, (byte)packet.getType());
	}

	public Map getExtraMetadata() {
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata) {
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}
	
	/**
	 * Adds an entry to the map merged into the metadata of the next freshly started file.
	 */
	public void putMetaData(String name, AMFData data)
	{
		this.extraMetadata.put(name, data);
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Duration in milliseconds as computed by the last notify call.
	 */
	public long getDuration()
	{
		return duration;
	}
}
