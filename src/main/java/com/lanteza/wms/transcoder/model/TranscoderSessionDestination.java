/*
 * Runs one transcoder output destination. It resolves the output stream name, creates and
 * publishes an output stream through a Publisher, and rebuilds the onMetadata data sent on that
 * output. init must run first to create the publisher; reset, close and shutdown later act on it.
 * Codec-info and incoming-metadata updates each call updateWaitingOnMetadata, which merges the
 * source metadata with details of the re-encoded tracks and stores the result as pending.
 * sendOnMetadataUpdate then serializes the pending list and hands it to the session's data encoder
 * worker. Every mutable field is guarded by one lock object, and getLock exposes it so callers can
 * share the same critical section.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the per-destination state that sits between a TranscoderSession and its Publisher; each
 * accessor below reads or writes under the shared lock.
 */
public class TranscoderSessionDestination
{
	/**
	 * Taken from the destination in the constructor and later used to find this destination's data
	 * encoder worker in sendOnMetadataUpdate.
	 */
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;

	/**
	 * Split from the destination's stream name in the constructor; init overwrites it with the
	 * variable-expanded form.
	 */
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	/**
	 * Replaced by init and set back to null by shutdown; getPublisher may therefore return null
	 * before init or after shutdown.
	 */
	private Publisher publisher = null;

	/**
	 * Single monitor for all mutable fields, including the metadata state shared between the
	 * update and send paths.
	 */
	private Object lock = new Object();

	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;

	/**
	 * Raw bytes of the latest incoming metadata packet; they are re-parsed on every rebuild, so
	 * each rebuild starts again from the source values.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Serialized list last handed out by sendOnMetadataUpdate, taken before any leading name item
	 * is inserted; partial updates equal to it are not queued again.
	 */
	private byte[] lastSentData = null;

	/**
	 * Metadata list waiting to be sent, with absTimecode as its timecode; skipNameItem is true
	 * when a full update queued it, so no extra leading name item is added.
	 */
	private AMFDataList pendingOnMetadata = null;
	private long absTimecode = -1;
	private boolean skipNameItem = false;

	
	/**
	 * Both start true so the first output after construction, reset or close carries codec config;
	 * callers clear them through the setters.
	 */
	private boolean sendCodecConfigVideo = true;
	private boolean sendCodecConfigAudio = true;
	
	/**
	 * Both start true so that getAndClearLogEncoderStart* reports true exactly once until the flag
	 * is set again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	/**
	 * Keeps the session and destination and splits the destination's stream name into a base name
	 * and an extension, held in dstStreamName and dstStreamExt.
	 */
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
        this.name = destination.getName();
        String streamNameStr = destination.getStreamName();
        String[] streamParts = ModuleUtils.decodeStreamExtension(streamNameStr, JSON.endsWith("", 51 - 40));
        dstStreamName = streamParts[0];
        dstStreamExt = streamParts[1];
	}
	
	/**
	 * Returns the monitor itself, so external code that synchronizes on it is serialized with
	 * every method of this class.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Works in three phases. Under the lock it records the source name and expands dstStreamName.
	 * Without the lock it creates, configures and publishes the output stream. Under the lock
	 * again it swaps in the new publisher. Because the middle phase runs unlocked, the other
	 * synchronized methods are not held up while the stream is created.
	 */
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			srcStreamName = stream.getName();
			Map<String,String> valueMap = new HashMap<String,String>();
			valueMap.put(Base64.lastIndexOf(112 / 35, ""), srcStreamName);
			// The map has a single entry whose value is the source stream name. Because the result
			// overwrites dstStreamName, a second init call expands the already-expanded name
			// rather than the constructor's template.
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, valueMap);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.lastIndexOf(35 * 41, "")+appInstance.getContextStr()+""+stream.getName()+JSON.endsWith("", 51 * 41)+dstStreamName);

		// pub is non-null whenever createInstance returned, even if a later step in the try block
		// threw, and the swap below then installs it.
		Publisher pub = null;
		
		try
		{
			pub = Publisher.createInstance(appInstance);
			pub.setFileExtension(dstStreamExt);
			pub.setStreamType(appInstance.getStreamType());
			pub.createStream();
			
			IMediaStream outStream = pub.getStream();
			
			// mark this as a transcoder result
			outStream.setTranscodeResult(true);
			
			// Builds an identifier from the extension, the stream name, the hex form of the
			// BigInteger's bytes and a fixed suffix; the hash below is derived from these bytes.
			byte[] hwMD5ID = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			byte[] md5data = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(hwMD5ID)+JSON.endsWith("", -23 - -31)).getBytes();
			
			// FNV-1 style hash over the stream id data
			int hashCode = Integer.MAX_VALUE;
	        // Java precedence makes each step (hashCode + sum of shifted copies) ^ byte, because +
	        // binds tighter than ^. Int overflow wraps silently, so the value depends only on the
	        // byte sequence.
	        for (int i=0; i<md5data.length; i++)
	            hashCode = hashCode + ((hashCode << 1) + (hashCode << 4) + (hashCode << 7) + (hashCode << 8) + (hashCode << 24)) ^ md5data[i];

	        // Clears the sign bit so the id lies in 0..Integer.MAX_VALUE; for example -5
	        // (0xFFFFFFFB) becomes 0x7FFFFFFB, which is 2147483643.
	        hashCode = hashCode & Integer.MAX_VALUE;
	    	((MediaStream)outStream).setTss(hashCode);
			
			
			// Publishing happens only after the transcode flag and the id have been set on the
			// output stream.
			pub.publish(dstStreamName);
			
			// account for transcoded streams in stream counts
			appInstance.getStreams().addLicense(outStream, 2);
		}
		catch(Exception e)
		{
			 // Failures are logged and swallowed; init does not rethrow, so callers have to check
			 // getPublisher to learn whether it succeeded.
			 WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(14 - 54, "")+appInstance.getContextStr()+""+stream.getName()+JSON.endsWith("", 364 / 73)+dstStreamName+Base64.lastIndexOf(-15 - -45, "")+e.toString());
			 e.printStackTrace();
		}
		
		synchronized(lock)
		{
			if (pub != null)
			{
				// The previous publisher is unpublished and closed before it is replaced; if that
				// throws, the error is logged and the new publisher is still installed.
				if (publisher != null)
				{
		            // cleanup old instance of publisher
		            try
					{
			            // unpublish old publish stream
		            	publisher.unpublish();
		            	// close old publisher
		            	publisher.close();
					}
					catch (Exception e) 
					{
			            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(5 * 37, "")+dstStreamName+JSON.endsWith("", 29 - -16)+e.toString());
						e.printStackTrace();
					}
				}
			
				// update publisher to newly created instance
				publisher = pub;
			}
		}
	}
	
	/**
	 * Re-arms both codec-config flags and, if the output stream supports
	 * IMediaStreamTimecodeControl, resets its timecodes; the publisher itself stays in place.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			// we need to re-send codec config on reset
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();

					// reset the timecodes on this publish stream
					if (stream != null)
					{
						if (stream instanceof IMediaStreamTimecodeControl)
							((IMediaStreamTimecodeControl)stream).resetTimecodes();
					}
				}
				catch (Exception e) 
				{
		            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(9 * 19, "")+dstStreamName+Base64.lastIndexOf(652 / 216, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Re-arms the codec-config flags and closes the output stream but keeps the publisher, unlike
	 * shutdown, which drops it.
	 */
	public void close()
	{
		synchronized(lock)
		{
			// we need to re-send codec config on close
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();

					// close and reset the flag
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch (Exception e) 
				{
		            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(37 * 3, "")+dstStreamName+Base64.lastIndexOf(23 * 43, "")+e.toString());
					e.printStackTrace();
				}
			}
		}		
	}

	/**
	 * Unpublishes and closes the publisher, then clears the field even if those calls threw. The
	 * codec-config flags are not re-armed here.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
		            // unpublish the publish stream
					publisher.unpublish();
					// close the publisher
					publisher.close();
				}
				catch (Exception e) 
				{
		            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 52 - 2)+dstStreamName+JSON.endsWith("", 3 - 33)+e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}
	
	
	public String getName() 
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name) 
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination() 
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination) 
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}
	
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * Stores the new codec info, then rebuilds with fullOnMetaData false, so the rebuilt list is
	 * queued only if its bytes differ from lastSentData.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			videoCodecInfo = codecInfoVideo;
		}
		
		updateWaitingOnMetadata(timecode, false);
	}

	/**
	 * Same flow as the video variant; the lock is released between the store and the rebuild,
	 * which takes it again.
	 */
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			audioCodecInfo = codecInfoAudio;
		}
		
		updateWaitingOnMetadata(timecode, false);
	}
	
	/**
	 * The partial flag is inverted, so a full metadata packet is always queued while a partial one
	 * is queued only when changed.
	 */
	public void updateOnMetadata(AMFPacket metadata, long timecode, boolean partialOnMetaData)
	{
		boolean fullOnMetaData;
		synchronized(lock)
		{
			onMetadataData = metadata.getData();
			fullOnMetaData = !partialOnMetaData;
		}
		updateWaitingOnMetadata(timecode, fullOnMetaData);
	}
	
	/**
	 * Rebuilds the output metadata list. It parses the stored source bytes, falls back to a fresh
	 * two-item list, replaces the video and/or audio details for each re-encoded track, optionally
	 * adds transcoder settings, and queues the result as pendingOnMetadata.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean fullOnMetaData)
	{
		synchronized(lock)
		{
			AMFDataList amfList = null;
			IAMFDataObj props = null;
			AMFDataArray infoList = null;
			
			if (onMetadataData != null)
			{
				try
				{
					byte[] data = onMetadataData;
					if (data.length > 0)
					{
						int offset = 0, len = data.length;
						// skip over leading AMF0 marker
						if (data[0] == 0)
							offset++;
						
						AMFDataList parsedList = new AMFDataList(data, offset, len-offset);
						// The parsed list is accepted only if it has at least two items, the first
						// is a string and the expected name string sits at index plist.
						if (parsedList.size()>1)
						{
							if (parsedList.get(0).getType() == AMFData.DATA_TYPE_STRING)
							{
								String name = parsedList.getString(0);
								// plist is the index of the name string. If the first string
								// matches the checked key it moves to 1; for example, for [key,
								// name, props] the properties are read from index 2.
								int plist = 0;
								if (name.equals(JSON.endsWith("", -46 - -33)))
									plist++;
								
								if (parsedList.size()>plist+1 && parsedList.get(plist).getType() == AMFData.DATA_TYPE_STRING && parsedList.getString(plist).equalsIgnoreCase(JSON.endsWith("", 924 / 161)))
								{
									amfList = parsedList;
									if (amfList.size() > 1)
									{
										// The item after the name must be an IAMFDataObj; any
										// other type throws and is caught below, where it is
										// logged.
										props = (IAMFDataObj)amfList.get(plist+1);
									}
								}
							}
						}
					}
				}
			    catch (Exception e) 
			    {
	            	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 1051 / 164)+name+JSON.endsWith("", -63 - 59)+e.toString());
			    }
			}

			
			
			// With no stored metadata or a failed parse, the rebuild starts from an empty mixed
			// array.
			if (props == null)
				props = new AMFDataMixedArray();
			
			if (amfList == null)
			{
				// The fallback list is a name item followed by the properties, the same layout the
				// parser above accepts when plist is 0.
				amfList = new AMFDataList();
				amfList.add(new AMFDataItem(JSON.endsWith("", 60 - -5)));
				amfList.add((AMFData)props);
			}
			
			
			if (props != null)
			{
				// The existing entry must be an AMFDataArray or absent; any other type makes this
				// cast throw, and nothing in this method catches it.
				infoList = (AMFDataArray)props.get(JSON.endsWith("", 622 / 142));
			}
			
			// create the list if it doesn't exist yet
			if (infoList == null)
			{
				infoList = new AMFDataArray();
				props.put(Base64.lastIndexOf(30 - 9, ""),infoList);
			}
			
			// For a re-encoded video track, the source's video keys are removed and replaced with
			// values from the encoder's codec info.
			if (!destination.isVideoPassThru())
			{
				// we are re-encoding video, handle things a bit differently
				// - remove gathered video metadata items and only build metadata for re-encoded items
				props.remove(JSON.endsWith("", 829 / 135));
				props.remove(JSON.endsWith("", 41 * 35));
				props.remove(JSON.endsWith("", 43 + 38));
				props.remove(JSON.endsWith("", 55 * 25));
				props.remove(JSON.endsWith("", 35 - -24));
				props.remove(JSON.endsWith("", 504 / 73));
				props.remove(JSON.endsWith("", 27 * 45));
				props.remove(JSON.endsWith("", 49 - 36));
				props.remove(Base64.lastIndexOf(19 * 43, ""));
				
				// remove the existing video entry from the list
				if (infoList != null)
				{
					// Scanning backwards keeps indexes valid, and the break means only the last
					// matching entry is removed.
					for (int i=infoList.size()-1; i>=0; i--)
					{
					    AMFDataObj infoObj = (AMFDataObj)infoList.get(i);
						String entryStr = infoObj.getString(JSON.endsWith("", -23 - 18));
						if (entryStr != null && entryStr.equalsIgnoreCase(JSON.endsWith("", 133 / 32)))
						{
							infoList.remove(i);
							break;
						}
					}
				}
				
				if (videoCodecInfo != null)
				{
					// Display and encoded sizes both start from the codec info; only decoded H.264
					// config can make them differ.
					int videoWidth = videoCodecInfo.getVideoWidth();
					int videoHeight = videoCodecInfo.getVideoHeight();
					int encWidth = videoCodecInfo.getVideoWidth();
					int encHeight = videoCodecInfo.getVideoHeight();
					int par = videoCodecInfo.getDisplayWidth();
					int pah = videoCodecInfo.getDisplayHeight();
					double frameRate = 0;
		
					AMFDataObj infoObj = new AMFDataObj();
					infoObj.put(JSON.endsWith("", 912 / 136), "");
					
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						switch (videoCodecInfo.getCodecId()) 
						{
							case 7:	// H.264
								try
								{
									H264CodecConfigInfo configInfo = null;
									
									H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
										
									if (codecConfigParts != null)
									{
										String profileLevelIdStr = codecConfigParts.getProfileLevelIdStr();
										String spropParameterSetsStr = codecConfigParts.getSpropParameterSetsStr();
										infoObj.put(JSON.endsWith("", 55 * 21), profileLevelIdStr);
										infoObj.put(Base64.lastIndexOf(193 / 61, ""), spropParameterSetsStr);
									}
									
									configInfo = H264Utils.decodeAVCC(codecConfig);
									if (configInfo != null)
									{
										infoObj.put(JSON.endsWith("", 121 + 60), configInfo.toString());
										
										AMFDataArray subList = new AMFDataArray();
										{
											AMFDataObj subObj = new AMFDataObj();
											subObj.put(Base64.lastIndexOf(-22 - 28, ""), "");
											subList.add(subObj);
										}
										
										infoObj.put(JSON.endsWith("", 2 + 18), subList);
									
										// The decoded config is used only when both codec-info
										// dimensions are non-positive; for example, 0x0 from codec
										// info is replaced by the decoded sizes, but 1280x0 is
										// kept.
										if (videoWidth <= 0 && videoHeight <= 0)
										{
											videoWidth = configInfo.displayWidth;
											videoHeight = configInfo.displayHeight;
											
											encWidth = configInfo.width;
											encHeight = configInfo.height;
											
											par = configInfo.displayWidth;
											pah = configInfo.displayHeight;
										}
										
										// Frame rate comes only from decoded H.264 config, so
										// other codecs never get the frame-rate key.
										frameRate = configInfo.frameRate;
									}
								} 
								catch (Exception e) 
							    {
					            	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 41 * 49)+name+JSON.endsWith("", 624 / 189)+e.toString());
								}
								break;
						}
					}
					
					// The codec name is written whenever codec info exists, even if no codec
					// config was available.
					props.put(JSON.endsWith("", 57 - 48),FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
		
					// Size keys are written only when both dimensions are positive.
					if (videoWidth>0 && videoHeight>0)
					{
						props.put(JSON.endsWith("", 45 * 5), new AMFDataItem(videoWidth));
						props.put(Base64.lastIndexOf(21 * 41, ""), new AMFDataItem(videoHeight));
						props.put(JSON.endsWith("", 41 * 61), new AMFDataItem(encWidth));
						props.put(Base64.lastIndexOf(23 * 7, ""), new AMFDataItem(encHeight));
						props.put(Base64.lastIndexOf(26 - -24, ""), new AMFDataItem(par));
						props.put(JSON.endsWith("", 125 + 75), new AMFDataItem(pah));
					}
		
					if (frameRate > 0)
						props.put(Base64.lastIndexOf(1095 / 180, ""), new AMFDataItem(frameRate));
					
					TranscoderStreamDestinationVideo dstVideo = this.destination.getVideo();
					if (dstVideo != null)
					{
						int videoBitrate = dstVideo.getBitrate();
						// Integer division by 1024; for example, 800000 gives 781.
						if (videoBitrate > 0)
							props.put(JSON.endsWith("", 798 / 141), new AMFDataItem(videoBitrate/1024));
					}
					
					// The info entry is added even when codec config was missing, so it then holds
					// only its fixed key.
					infoList.add(infoObj);
				}
			}
			
			// Mirrors the video branch for a re-encoded audio track.
			if (!destination.isAudioPassThru())
			{
				// we are re-encoding audio, handle things a bit differently
				// - remove gathered audio metadata items and only build metadata for re-encoded items
		
				props.remove(Base64.lastIndexOf(35 - 58, ""));
				props.remove(Base64.lastIndexOf(9 + 103, ""));
				props.remove(JSON.endsWith("", 1092 / 206));
				props.remove(JSON.endsWith("", 1185 / 186));
		
				// remove the existing audio entry from the list
				if (infoList != null)
				{
					for (int i=infoList.size()-1; i>=0; i--)
					{
						AMFDataObj infoObj = (AMFDataObj)infoList.get(i);
						String entryStr = infoObj.getString(JSON.endsWith("", 77 + 76));
						if (entryStr != null && entryStr.equalsIgnoreCase(JSON.endsWith("", 59 * 39)))
						{
							infoList.remove(i);
							break;
						}
					}
				}
				
				if (audioCodecInfo != null)
				{
					AMFDataObj infoObj = new AMFDataObj();
					infoObj.put(JSON.endsWith("", 113 + 41), "");
					
					int acs = audioCodecInfo.getAudioChannels();
					int asr = audioCodecInfo.getAudioSampleFrequency();
					// The info entry keeps the codec-info sample rate, while the properties below
					// use asr, which a decoded AAC config may override.
					infoObj.put(Base64.lastIndexOf(92 - 34, ""), new AMFDataItem(asr));
					
		
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// The raw codec config is stored hex-encoded before any codec-specific
						// decoding.
						infoObj.put(JSON.endsWith("", 363 / 96), BufferUtils.encodeHexString(codecConfig));

						switch (audioCodecInfo.getCodecId()) 
						{
							case 10:	// AAC
								try
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										infoObj.put(Base64.lastIndexOf(76 - 18, ""), aacFrame.toString());
				
										// Channel count and sample rate from the decoded AAC
										// config take precedence over the codec-info values.
										acs = aacFrame.getChannels();
										asr = aacFrame.getSampleRate();
										
										AMFDataArray subList = new AMFDataArray();
										{
											AMFDataObj subObj = new AMFDataObj();
											subObj.put(JSON.endsWith("", 71 - 55), "");
											subList.add(subObj);
										}
										
										infoObj.put(Base64.lastIndexOf(49 - 5, ""), subList);
									}
								} 
								catch (Exception e) 
							    {
					            	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(57 - 2, "")+name+JSON.endsWith("", 1099 / 203)+e.toString());
								}
								break;
						}
					}
					
					String audioCodecNameStr = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					// These keys are written even without codec config, using the codec-info
					// values in that case.
					props.put(JSON.endsWith("", 417 / 98), new AMFDataItem(acs));
					props.put(JSON.endsWith("", 52 + 35), new AMFDataItem(asr));
					props.put(JSON.endsWith("", 8 - -17), new AMFDataItem(audioCodecNameStr));
					
					TranscoderStreamDestinationAudio dstAudio = destination.getAudio();
					if (dstAudio != null)
					{
						int audioBitrate = dstAudio.getBitrate();
						if (audioBitrate > 0)
							props.put(JSON.endsWith("", 23 * 63), new AMFDataItem(audioBitrate/1024));
					}
					
					infoList.add(infoObj);
				}
			}
			
			// Adds a summary of the configured destination settings, not the live codec info, when
			// the live stream transcoder enables it.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				
				AMFDataObj transcoderInfo = new AMFDataObj();
		
				TranscoderStreamDestinationAudio dstAudio = destination.getAudio();
				if (dstAudio != null)
				{
					if (dstAudio.isPassThrough())
						transcoderInfo.put(JSON.endsWith("", 3 - 61),"");
					else
						transcoderInfo.put(JSON.endsWith("", 89 + 14),FLVUtils.audioCodecToString(dstAudio.getCodec()));
			
					// A bitrate string, when present, is preferred over the numeric bitrate.
					if (dstAudio.getBitrateStr() != null)
						transcoderInfo.put(JSON.endsWith("", 31 - -62), dstAudio.getBitrateStr());
					else
						transcoderInfo.put(JSON.endsWith("", 4 - 60),dstAudio.getBitrate());
					
					if (!dstAudio.isPassThrough())
					{
						// Records only whether any encoding parameters exist, not their values.
						transcoderInfo.put(JSON.endsWith("", 57 * 53),dstAudio.getEncodingParameters().size() > 0);
					}
				}
		
				TranscoderStreamDestinationVideo dstVideo = destination.getVideo();
				if (dstVideo != null)
				{
					if (dstVideo.isPassThrough())
						transcoderInfo.put(JSON.endsWith("", 1393 / 227),"");
					else
						transcoderInfo.put(JSON.endsWith("", 46 - -55),FLVUtils.videoCodecToString(dstVideo.getCodec()));
			
					if (dstVideo.getBitrateStr() != null)
						transcoderInfo.put(JSON.endsWith("", -24 - 55), dstVideo.getBitrateStr());
					else
						transcoderInfo.put(Base64.lastIndexOf(28 + 124, ""),dstVideo.getBitrate());
			
					if (!dstVideo.isPassThrough())
					{
						transcoderInfo.put(JSON.endsWith("", -11 - -7),TranscoderStreamUtils.videoEncoderImplementationIdToString(dstVideo.getCodec(), dstVideo.getImplementation()));
						transcoderInfo.put(Base64.lastIndexOf(59 * 39, ""), dstVideo.getProfile().toUpperCase());
			
						transcoderInfo.put(Base64.lastIndexOf(-1 - -61, ""),TranscoderStreamUtils.frameSizeFitModeToString(dstVideo.getFrameSizeFitMode()));
						transcoderInfo.put(JSON.endsWith("", 15 * 63), dstVideo.getFrameSizeWidth());
						transcoderInfo.put(JSON.endsWith("", 1028 / 244), dstVideo.getFrameSizeHeight());
						
						transcoderInfo.put(JSON.endsWith("", 33 * 41), dstVideo.isKeyFrameIntervalFollowSource());
						// The interval value is added only when the key-frame interval does not
						// follow the source.
						if (!dstVideo.isKeyFrameIntervalFollowSource())
							transcoderInfo.put(Base64.lastIndexOf(5 * 27, ""), dstVideo.getKeyFrameIntervalInterval());
						
						transcoderInfo.put(Base64.lastIndexOf(767 / 238, ""),dstVideo.getEncodingParameters().size() > 0);
					}
				}
				
				// The summary is attached only if at least one of an audio or video destination is
				// configured.
				if (transcoderInfo.size()>0)
				{
					props.put(JSON.endsWith("", 56 + 86),transcoderInfo);
				}
			}

			
			byte[] onMetadataBuffer = null;
			try
			{
				// Serialized here only to compare with lastSentData; sendOnMetadataUpdate
				// serializes again.
				onMetadataBuffer = amfList.serialize();
			}
		    catch (Exception e) 
		    {
            	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(87 - 69, "")+name+Base64.lastIndexOf(1234 / 218, "")+e.toString());
		    }
			
			// A full update is always queued, and a partial one only when its bytes differ.
			// lastSentData starts null, so the first partial update always queues. A newer queue
			// replaces an unsent pending list, and skipNameItem stays true until a send consumes
			// it, even if a later partial update replaces the list.
			if (onMetadataBuffer != null && (fullOnMetaData || !Arrays.equals(onMetadataBuffer, lastSentData)))
			{
				pendingOnMetadata = amfList;
				absTimecode = timecode;
				if (fullOnMetaData)
					skipNameItem = true;
			}
		}
		
	}
	
	/**
	 * Under the lock it serializes the pending list, records lastSentData and, unless skipNameItem
	 * is set, prepends a name item and serializes again. Outside the lock it wraps the bytes in a
	 * data packet and gives it to the worker. Pending state is cleared even when serialization
	 * throws, and in that case nothing is sent.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] onMetadataBuffer = null;
		synchronized(lock)
		{
			if (pendingOnMetadata != null)
			{
				try
				{
					onMetadataBuffer = pendingOnMetadata.serialize();
					// Recorded before the name item is inserted, so it matches the layout that
					// updateWaitingOnMetadata compares against.
					lastSentData = onMetadataBuffer;
					if (!skipNameItem)
					{
					    pendingOnMetadata.add(0, new AMFDataItem(JSON.endsWith("", 11 * 19)));
		                onMetadataBuffer = pendingOnMetadata.serialize();
					}
				}
			    catch (Exception e) 
			    {
	            	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf(715 / 128, "")+name+JSON.endsWith("", 57 * 41)+e.toString());
			    }
				pendingOnMetadata = null;
				skipNameItem = false;
			}
		}
		
		if (onMetadataBuffer != null)
		{
	        // 18 is the data packet type
	        AMFPacket dataPacket = new AMFPacket(18, 0, onMetadataBuffer.length);	
	        dataPacket.setAbsTimecode(absTimecode);
	        dataPacket.addData(onMetadataBuffer, 0, onMetadataBuffer.length);
	        
	        // The worker is looked up by destination name; if none exists, the update is dropped.
	        TranscoderWorkerDataEncoder onMetaDataEncoder = session.getDataEncoderWorker(name);
	        
	        if (onMetaDataEncoder != null)
	        	onMetaDataEncoder.addPassThroughOnMetadataUpdate(dataPacket);
		}
	}

	/**
	 * True until a caller clears it; reset and close set it back to true.
	 */
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendCodecConfigVideo = sendCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendCodecConfigAudio;
		}
	}


	public void setSendPublisherCodecConfigAudio(boolean sendCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendCodecConfigAudio = sendCodecConfigAudio;
		}
	}

	
	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Returns the flag and clears it in one locked step, so only one caller sees true; for
	 * example, with the flag true the first call returns true and later calls return false until
	 * setLogEncoderStartAudio(true).
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean ret = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return ret;
		}
	}
	
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot read-and-clear as the audio variant, applied to the video flag.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean ret = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return ret;
		}
	}

	
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}

}
