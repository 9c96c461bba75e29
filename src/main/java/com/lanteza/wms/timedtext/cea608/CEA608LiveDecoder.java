/*
 * Listens for H.264 SEI messages on a stream and extracts CEA-608 byte pairs for a
 * CEA608ToTimedTextConverter. Caption SEI messages from each packet are queued in a map sorted by
 * presentation time, and the queue is drained up to the packet's own timecode. Each drained
 * message is parsed into CEA608Command objects and passed to the converter. If no caption data has
 * arrived for idleTimeToFlushDecoder timecode units, the converter is flushed, and finished
 * captions or XDS data go to listeners. Listeners sit in a synchronized set that is copied before
 * each notification, so callbacks run outside the lock.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveDecoder implements IMediaStreamH264SEINotify
{
	private static final Class loggerClass = CEA608LiveDecoder.class;

	private boolean logRaw608AsSCC = false;
	private boolean logRaw608 = false;
	/**
	 * A value of zero or less removes the cap on logged warnings.
	 */
	private int maximumWarnMessages = 20;
	private int warnMessageCount = 0;
	/**
	 * Gap, in timecode units since the last caption message, after which the converter is flushed.
	 */
	private int idleTimeToFlushDecoder = 250;
	
	private long lastCaptionTimecode = -1L;
	private Set<ICEA608CaptionListener> captionListeners = new HashSet<ICEA608CaptionListener>();

	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();

	private IMediaStream stream = null;
	
	/**
	 * Pending caption messages keyed by presentation time; the sorted order lets draining stop at
	 * the first key past the current packet.
	 */
	private SortedMap<Long, H264SEIMessages> seiMessagesByTimecode = new TreeMap<Long, H264SEIMessages>();
	
	public CEA608LiveDecoder(IMediaStream stream)
	{
		this.stream = stream;
		this.stream.addVideoH264SEIListener(this);
	}
	
	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized (captionListeners)
		{
			captionListeners.add(listener);
		}
	}

	public void removeCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized (captionListeners)
		{
			captionListeners.remove(listener);
		}
	}

	public void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions)
	{
		ArrayList<ICEA608CaptionListener> captionListeners;
		
		synchronized (this.captionListeners)
		{
			// Copying under the lock lets listeners add or remove listeners during callbacks
			// without affecting this loop.
			captionListeners = new ArrayList<>(this.captionListeners);
		}
		
		for(ICEA608CaptionListener listener : captionListeners)
			listener.onCaptionsAdded(this, captions);
	}

	public void notifyXDSAdded(ArrayList<XDSCommand> packets)
	{
		ArrayList<ICEA608CaptionListener> captionListeners;
		
		synchronized (this.captionListeners)
		{
			captionListeners = new ArrayList<>(this.captionListeners);
		}
		
		for(ICEA608CaptionListener listener : captionListeners)
			listener.onXDSAdded(this, packets);
	}
	
	public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages messages)
	{
        int videoCodecId = FLVUtils.getVideoCodec(videoPacket);
        // 7 is the FLV codec id of H.264
        if (videoCodecId != 7)
            return;

        try
		{
        	long pts = videoPacket.getAbsTimecode();
        	
        	long messagePTS = pts;

			byte[] videoData = videoPacket.getData();
			// The three bytes at offset 2 of the FLV video body hold the composition time offset.
			// It is added to get the presentation time; e.g. timecode 1000 with offset 66 queues
			// messages at 1066.
			if (videoData.length >= 5)
			{
				int bufferCount = (int) BufferUtils.byteArrayToLong(videoData, 2, 3);
				messagePTS = messagePTS + bufferCount;
			}
        	
			if (messages.getMessageCount() > 0)
			{
				for (int i = 0; i < messages.getMessageCount(); i++)
				{
					H264SEIMessage message = messages.getMessage(i);
					
					if (CEA608SEIMessageUtils.isCEA608Caption(message))
					{
						// The idle check compares decode timecodes, so this stores the packet
						// timecode rather than the presentation time.
						lastCaptionTimecode = pts;
						addSEIMessage(messagePTS, message);
					}
				}
			}

			// process any pending caption data before pts
			processSEIMessagesUpTo(pts);
			
			pts = videoPacket.getAbsTimecode();
			 
			// E.g. with the default 250 and the last caption at 1000, the first packet at 1250 or
			// later flushes.
			if (lastCaptionTimecode + idleTimeToFlushDecoder <= pts)
				parser.flush();
			
			// Messages queued with a presentation time later than this packet are decoded, and
			// reach listeners, only on a later packet.
			if (parser.hasPendingCaption())
				notifyCaptionsAdded(parser.getPendingCaptions());
			
			if (parser.hasPendingXDSData())
				notifyXDSAdded(parser.getPendingXDSData());
		}
		catch (Exception e)
		{
			// A failure is logged and only this packet is skipped; later packets are still
			// handled.
			getLogger().error(JSON.endsWith("", -58 - 7) + e.toString(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Messages sharing a presentation time are grouped in arrival order.
	 */
	private final void addSEIMessage(long pts, H264SEIMessage message)
	{
		H264SEIMessages messages = seiMessagesByTimecode.get(pts);
		if (messages == null)
		{
			messages = new H264SEIMessages();
			seiMessagesByTimecode.put(pts, messages);
		}
		
		messages.addMessage(message);
	}

	/**
	 * Keys are collected first because removing map entries while iterating its key set would
	 * throw ConcurrentModificationException. E.g. with keys 1066 and 1100 and pts 1080, only 1066
	 * is decoded and removed.
	 */
	private final void processSEIMessagesUpTo(long pts)
	{
		if (seiMessagesByTimecode.isEmpty())
			return;
		
		Set<Long> keys = seiMessagesByTimecode.keySet();
		
		ArrayList<Long> timecodesToProcess = new ArrayList<>();
		for (long key : keys)
		{
			if (key > pts)
				break;
			
			timecodesToProcess.add(key);
		}
		
		for (long key : timecodesToProcess)
		{
			if (key > pts)
				break;
			
			H264SEIMessages messages = seiMessagesByTimecode.remove(key);
			if (messages.isEmpty())
				continue;
			
			int messageCount = messages.getMessageCount();
			for (int i = 0; i < messageCount; i++)
			{
				H264SEIMessage message = messages.getMessage(i);
				decodeSEIMessage(key, message);
			}
		}
	}
	
	private final WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(loggerClass);
	}
	
	/**
	 * Follows the ATSC caption user data layout. It skips the seven header bytes, reads the type
	 * code and a flags byte whose low five bits give cc_count, skips one byte, then reads cc_count
	 * three-byte entries.
	 */
	private final void decodeSEIMessage(long time, H264SEIMessage seiMessage)
	{
		boolean isValidCommands = true;

		try
		{
			byte[] seiBuffer = seiMessage.getPayloadBuffer();
			int seiBufferSize = seiBuffer.length;
			int seiBufferOffset = seiMessage.getPayloadOffset();
			
			if (logRaw608)
				getLogger().info(String.format(Base64.lastIndexOf(-62 - -55, ""), this.stream.getContextStr(), DebugUtils.formatBytesInSingleRow(seiBuffer, seiBufferOffset, seiBufferSize)));

			// Needs room for the header, type code, flags and skipped byte, ten bytes past the
			// offset, or the message is dropped.
			if (seiBufferOffset + 10 > seiBufferSize)
				return;

			seiBufferOffset += 7;
			@SuppressWarnings("unused")
			byte userDataType = seiBuffer[seiBufferOffset++];
			byte ccDataInfo = seiBuffer[seiBufferOffset++];

			boolean ccDataFlag = (ccDataInfo & 0x40) > 0; // process_cc_data_flag
			@SuppressWarnings("unused")
			boolean ccAdditionalDataFlag = (ccDataInfo & 0x20) > 0; // additional_data_flag
			int ccCount = ccDataInfo & 0x1f; // cc_count

			if (!ccDataFlag)
				return;

			seiBufferOffset += 1;
			// All entries must fit before any is read; e.g. cc_count 2 needs six more bytes.
			if (seiBufferOffset + ccCount * 3 > seiBufferSize)
				return;

			ArrayList<CEA608Command> commandsList = new ArrayList<>();

			for (int i = 0; i < ccCount; i++)
			{
				byte ccInfo = seiBuffer[seiBufferOffset++]; // CCInfo

				boolean ccValid = (ccInfo & 0x04) > 0;
				// cc_type becomes the command's field, so 0 is field 1 and 1 is field 2 in the
				// converter.
				short ccType = (short) (ccInfo & 0x03); // cc_type;

				if (!ccValid)
				{
					// every entry is three bytes, skip the unused data bytes
					seiBufferOffset += 2;
					continue;
				}

				// The pair is combined big-endian with parity bits kept; the 0x00FF mask stops
				// sign extension of the second byte, so 0x94 and 0x20 give 0x9420.
				short byte1 = (short) (((short) (seiBuffer[seiBufferOffset++]) << 8) & 0xFF00);
				short byte2 = (short) (((short) (seiBuffer[seiBufferOffset++])) & 0x00FF);
				short cctmp = (short) (byte1 | byte2);

				commandsList.add(new CEA608Command(ccType, cctmp));
			}

			if (isValidCommands)
			{
				if (!commandsList.isEmpty())
				{
					// Start and end are both the presentation time; the converter derives caption
					// durations.
					TimedTextCEA608 ttc608 = new TimedTextCEA608(time, time, commandsList.toArray(new CEA608Command[commandsList.size()]));
					if (logRaw608AsSCC)
					{
						if (ttc608.hasParseableCommands())
							getLogger().info(String.format(JSON.endsWith("", -11 - -17), this.stream.getContextStr(), ttc608.getSCCRepresentation()));
					}

					parser.processNext(ttc608);
				}
			}
			else if (maximumWarnMessages <= 0 || warnMessageCount < maximumWarnMessages)
			{
				// Could not parse command
				getLogger().warn(String.format(Base64.lastIndexOf(39 * 11, ""), Base64.lastIndexOf(37 * 29, ""), this.stream.getContextStr(), DebugUtils.formatBytes(seiBuffer, seiMessage.getPayloadOffset(), seiMessage.getPayloadLen(), false)));
				warnMessageCount++;
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(29 * 21, "") + e.toString(), e);
			e.printStackTrace();
		}
	}

	public int getIdleTimeToFlushDecoder()
	{
		return idleTimeToFlushDecoder;
	}

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	public boolean isLogRaw608AsSCC()
	{
		return logRaw608AsSCC;
	}

	public void setLogRaw608AsSCC(boolean logRaw608AsSCC)
	{
		this.logRaw608AsSCC = logRaw608AsSCC;
	}

	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}

	public int getMaximumWarnMessages()
	{
		return this.maximumWarnMessages;
	}

	public boolean isLogRaw608()
	{
		return logRaw608;
	}

	public void setLogRaw608AsRaw(boolean logRaw608)
	{
		this.logRaw608 = logRaw608;
	}
	
	/**
	 * Field 1 is index 0 in the converter and field 2 is index 1.
	 */
	public void setEnableField1(boolean enabled)
	{
		if (parser == null)
			return;
		
		parser.setFieldEnabled((short) 0, enabled);
	}
	
	public boolean isField1Enabled()
	{
		if (parser == null)
			return false;
		
		return parser.isFieldEnabled((short) 0);
	}
	
	public void setEnableField2(boolean enabled)
	{
		if (parser == null)
			return;
		
		parser.setFieldEnabled((short) 1, enabled);
	}
	
	public boolean isField2Enabled()
	{
		if (parser == null)
			return false;
		
		return parser.isFieldEnabled((short) 1);
	}
	
	public void setVerboseLogging(boolean verbose)
	{
		if (parser == null)
			return;
		
		parser.setDebugVerboseParsing(verbose);
	}
	
	public boolean isVerboseLogging()
	{
		if (parser == null)
			return false;
		
		return parser.isDebugVerboseParsing();
	}

	public void setXDSParsingEnabled(boolean xdsParsingEnabled)
	{
		if (parser == null)
			return;
		
		parser.setXDSParsingEnabled(xdsParsingEnabled);
	}

	public boolean isXDSParsingEnabled()
	{
		if (parser == null)
			return false;
		
		return parser.isXDSParsingEnabled();
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
}
