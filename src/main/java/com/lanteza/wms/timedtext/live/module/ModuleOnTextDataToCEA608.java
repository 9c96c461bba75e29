/*
 * Turns caption text into CEA-608 closed-caption commands and inserts them into a stream's H.264
 * video as SEI messages. Each stream gets its own handler, which is stored in the stream's
 * properties and registered both as a data callback and as an SEI listener. Text arrives from data
 * callbacks or from addClosedCaptionText and is queued under a lock. On each H.264 video packet
 * the handler turns the queued text into command sets and sends a limited number of commands per
 * frame. Once every set has been sent and maxDisplayTime has passed, it sends erase commands.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase
{
	private IApplicationInstance appInstance = null;
	/**
	 * Milliseconds a caption stays on screen after the last command set has been sent; zero or
	 * less turns off the automatic erase.
	 */
	private int maxDisplayTime = 10000;
	/**
	 * Upper limit on caption commands packed into one SEI payload; buildSeiPayload stores the
	 * count in the low five bits of one byte, so values above 31 do not fit.
	 */
	private int commandsPerFrame = 31;
	private int channel = 0;
	private int color = 0;
	private String characterSet = JSON.endsWith("", 519 / 102);
	private boolean logText = false;
	private boolean transcodeEnabled = false;
	private boolean removeExistingCaptions = false;

	/**
	 * Reads each setting from the application properties and keeps the field default when a
	 * property is absent; this runs before onStreamCreate copies the values into each handler.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties props = appInstance.getProperties();
    	maxDisplayTime = props.getPropertyInt(Base64.lastIndexOf(666 / 120, ""), maxDisplayTime);
		commandsPerFrame = props.getPropertyInt(JSON.endsWith("", 113 - 8), commandsPerFrame);
		channel = props.getPropertyInt(Base64.lastIndexOf(-37 - 20, ""), channel);
		color = props.getPropertyInt(Base64.lastIndexOf(722 / 162, ""), color);
		characterSet = props.getPropertyStr(JSON.endsWith("", 13 * 41), characterSet);
		logText = props.getPropertyBoolean(JSON.endsWith("", 613 / 114), logText);
		transcodeEnabled = props.getPropertyBoolean(JSON.endsWith("", 105 + 105), transcodeEnabled);
		removeExistingCaptions = props.getPropertyBoolean(Base64.lastIndexOf(50 - -49, ""), removeExistingCaptions);

    	getLogger().info(Base64.lastIndexOf(222 / 51, "")+appInstance.getContextStr()+Base64.lastIndexOf(45 * 17, "")+logText);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
    	getLogger().info(Base64.lastIndexOf(51 * 37, "")+appInstance.getContextStr()+"");
	}

	/**
	 * Settings are copied into the handler when the stream is created, so later changes to the
	 * module fields do not reach handlers that already exist.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		ClosedCaptionStreamHandler captionHandler = new ClosedCaptionStreamHandler();
		captionHandler.setMaxDisplayTime(maxDisplayTime);
		captionHandler.setCommandsPerFrame(commandsPerFrame);
		captionHandler.setChannel(channel);
		captionHandler.setColor(color);
		captionHandler.setCharacterSet(characterSet);
		
		// Stores the handler under a property key so that addClosedCaptionText can find it again
		// for this stream.
		stream.getProperties().setProperty(Base64.lastIndexOf(55 * 43, ""), captionHandler);
		
		stream.registerCallback(JSON.endsWith("", 18 - 63), captionHandler);
		stream.addVideoH264SEIListener(captionHandler);
	}

	/**
	 * Queues text for a stream from outside the data path. It logs a warning if the stream has no
	 * handler and ignores any stored object that is not a handler.
	 */
	public void addClosedCaptionText(IMediaStream stream, String text)
	{
		Object captionHandlerobject = stream.getProperties().getProperty(Base64.lastIndexOf(843 / 191, ""));
		if (captionHandlerobject == null)
		{
			getLogger().warn(JSON.endsWith("", 18 - -11) + stream.getContextStr() + Base64.lastIndexOf(417 / 90, ""));
		}
		else if (captionHandlerobject instanceof ClosedCaptionStreamHandler)
		{
			ClosedCaptionStreamHandler captionHandler = (ClosedCaptionStreamHandler) captionHandlerobject;
			captionHandler.addClosedCaptionText(text);
		}
	}
	
	/**
	 * Holds the encoded commands for one caption; cpos is the index of the next command to send,
	 * and the set counts as empty once cpos reaches the array length.
	 */
	class CCCommandSet
	{
		public short ccCommands[] = null;
		public int cpos = 0;
		
		public boolean isEmpty()
		{
			if (cpos >= ccCommands.length)
				return true;
			return false;
		}
	}

	class CCTextBlock
	{
		public String text = null;
		
		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}
	
	/**
	 * Per-stream state machine: data callbacks fill pendingTextBlocks, and the video thread turns
	 * those blocks into commandSets and drains them frame by frame.
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
    {
    	private List<CCTextBlock> pendingTextBlocks = new ArrayList<CCTextBlock>();
    	private List<CCCommandSet> commandSets = new ArrayList<CCCommandSet>();
    	private int nalUnitLength = -1;
    	/**
    	 * Guards pendingTextBlocks and commandSets, because text can be added from threads other
    	 * than the one that delivers video packets.
    	 */
    	private Object lock = new Object();
    	/**
    	 * Time at which the command queue last became empty, or -1 when no erase timer is running.
    	 */
    	private long emptyQueueTime = -1;
    	private int maxDisplayTime = 10000;
    	private int commandsPerFrame = 31;
    	/**
    	 * SEI payload type 4, which H.264 assigns to registered ITU-T T.35 user data.
    	 */
    	private int payloadType = 4;
    	private int channel = 0;
    	private int maxCharsPerLine = 32;
    	private int color = 0;
    	private String characterSet = JSON.endsWith("", 13 * 61);
    	/**
    	 * Makes sure the skipped-transcode message is logged once per handler rather than once per
    	 * callback.
    	 */
    	private boolean transcodeLogPending = true;
   	
		/**
		 * Transcoder output is skipped unless transcoding is enabled. Otherwise the text from the
		 * parameters is queued; when no text is found (null), nothing is queued.
		 */
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			if (stream.isTranscodeResult() && !transcodeEnabled)
			{
				if (transcodeLogPending)
				{
					getLogger().info(Base64.lastIndexOf(31 * 19, "") + stream.getContextStr() + Base64.lastIndexOf(1029 / 150, ""));
					transcodeLogPending = false;
				}
				return;
			}
			
			CCTextBlock ccTextBlock = null;
			
			String text = getMessageText(params);
			if (text != null)
				ccTextBlock = new CCTextBlock(text); 
			
			if (ccTextBlock != null)
			{
				if (logText)
					getLogger().info(Base64.lastIndexOf(278 / 42, "")+stream.getContextStr()+Base64.lastIndexOf(-25 - -4, "")+ccTextBlock.text);
				synchronized(lock)
				{
					pendingTextBlocks.add(ccTextBlock);
				}
			}
		}

		/**
		 * Runs once per video packet. It first drains pending text into command sets, then sends
		 * up to commandsPerFrame commands from the oldest set, then checks whether an erase is
		 * due.
		 */
		@Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages h264SEIMessages)
		{
			CEACaptionConversionContext captionContext = getCaptionContext(stream);

			// only H.264 video carries the caption SEI messages
			if (FLVUtils.getVideoCodec(videoPacket) != 7)
			{
				synchronized(lock)
				{
					pendingTextBlocks.clear();
				}
				return;
			}

			// Existing CEA-608 captions are removed before new ones are added, so the packet
			// carries only this module's captions.
			if (removeExistingCaptions)
			{
				CEA608SEIMessageUtils.removeCEA608Captions(h264SEIMessages);
			}

			List<CCTextBlock> tempList = null;
			
			// The pending blocks are copied and cleared while the lock is held, and are encoded
			// after it is released, so callers are not blocked during encoding.
			synchronized(lock)
			{
				if (pendingTextBlocks.size() > 0)
				{
					tempList = new ArrayList<CCTextBlock>();
					tempList.addAll(pendingTextBlocks);
					pendingTextBlocks.clear();
				}
			}
			
			if (tempList != null)
			{
				for(CCTextBlock ccTextBlock :tempList)
				{
					List<String> lines = splitHtmlLines(ccTextBlock.text);
					
					CCCommandSet commandSet = buildCommandSet(captionContext,lines,characterSet,channel);
					if (commandSet != null)
					{
						synchronized(lock)
						{
							commandSets.add(commandSet);
						}
					}
					else
						break;
				}
			}
			
			// Only the head of the queue is worked on, so captions go out in arrival order and do
			// not interleave.
			CCCommandSet commandSet = null;
			synchronized(lock)
			{
				if (commandSets.size() > 0)
				{
					commandSet = commandSets.get(0);
				}
			}
	    	long time = System.currentTimeMillis();

			if (commandSet != null)
			{
				int frameType = getFrameType(stream, videoPacket);
				// Frames of type 3 carry no commands; the set stays at the head of the queue and
				// waits for the next frame.
				if (frameType != 3)
				{
	    			emptyQueueTime = -1;

					// Example: with 70 commands and a limit of 31, successive frames send 31, 31
					// and 8.
					int numCommands = commandSet.ccCommands.length - commandSet.cpos;
					if (numCommands > commandsPerFrame)
						numCommands = commandsPerFrame;
					
					
					byte[] sei = buildSeiPayload(commandSet.ccCommands,commandSet.cpos,numCommands);
					if (sei != null)
					{
						// cpos advances only after a payload has been built, so no commands are
						// skipped.
						commandSet.cpos += numCommands;
						h264SEIMessages.setModified(true);
						h264SEIMessages.addMessage(new H264SEIMessage(payloadType, sei, 0, sei.length));
					}
				}
				
				// When a set is used up it is removed; when the queue becomes empty, the current
				// time starts the erase timer.
				if (commandSet.isEmpty())
				{
					synchronized(lock)
					{
						commandSets.remove(commandSet);
						if (commandSets.size() <= 0)
						{
							emptyQueueTime = time;
						}
					}
				}
			}
			

			// clear the displayed caption once it has been shown long enough
			if (maxDisplayTime > 0 && emptyQueueTime >= 0 && (time - emptyQueueTime) >= maxDisplayTime)
			{
    			emptyQueueTime = -1;
				
				// Example: with maxDisplayTime 10000 and a queue emptied at t=1000, the first
				// packet at or after t=11000 sends these two erase commands once.
				short[] commandBytes = new short[2];
				commandBytes[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
				commandBytes[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
				
				byte[] commands = buildSeiPayload(commandBytes,0,commandBytes.length);
				if (commands != null)
				{
					h264SEIMessages.setModified(true);
					h264SEIMessages.addMessage(new H264SEIMessage(payloadType, commands, 0, commands.length));
				}
			}

		}

		/**
		 * Follows the stream to its client and then its virtual host to get the shared conversion
		 * context; it returns null if any link in that chain is null.
		 */
		private final CEACaptionConversionContext getCaptionContext(IMediaStream stream)
		{
			if (stream == null)
				return null;
			
			IClient client = stream.getClient();
			if (client == null)
				return null;
			
			IVHost vhost = client.getVHost();
			if (vhost == null)
				return null;

			return vhost.getCEACaptionConversionContext();
		}
		
		public void addClosedCaptionText(String text)
		{
			CCTextBlock ccTextBlock = new CCTextBlock(text);
			getLogger().info(Base64.lastIndexOf(59 * 29, "")+ccTextBlock.text);
			synchronized(lock)
			{
				pendingTextBlocks.add(ccTextBlock);
			}
		}

		/**
		 * Builds the SEI payload: the start code, a three-byte header, one three-byte triple per
		 * command and a closing 0xFF. Example: 31 commands give the start code plus 3 + 93 + 1 =
		 * 97 bytes.
		 */
		private final byte[] buildSeiPayload(short[] ccCommands, int cpos, int numCommands)
		{
			int i = 0;
			byte[] data = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + (numCommands*3) + 1];
			
			// startcode
			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, data, i, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			i = i + ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

			data[i++] = 0x03;
			// The top two bits are set and the command count sits in the low five bits; for
			// example, 31 gives 0xDF.
			data[i++] = (byte)(0xC0 | numCommands);
			data[i++] = (byte)0xFF;

			for (int n = 0; n < numCommands; n++)
			{
				// Each triple starts with 0xFC, followed by the command's high and low bytes, each
				// passed through calcParity.
				data[i++] = (byte)0xFC;
				data[i++] = ClosedCaptionCEA608Utils.calcParity((byte)(ccCommands[cpos + n] >> 8 & 0xFF));
				data[i++] = ClosedCaptionCEA608Utils.calcParity((byte)(ccCommands[cpos + n] & 0xFF));
			}
			data[i++] = (byte)0xFF;

			return data;
			
		}
		
		/**
		 * Starts from the FLV frame type. For type 2, it reads the H.264 NAL data after the
		 * five-byte video tag header to find a more exact frame type.
		 */
		private final int getFrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			int frameType = FLVUtils.getVideoFrameType(videoPacket);
			
			if (frameType == 2)
			{
				if (videoPacket.getSize() > 5)
				{
					byte videodata[] = videoPacket.getData();
					int idx = 5;
						
					if (nalUnitLength < 0)
					{
						// The NAL length size is looked up once, from the config at the first such
						// packet, and is then reused for the life of the handler.
						nalUnitLength = getNalUnitLength(stream,videoPacket.getAbsTimecode());
					}

					frameType = H264Utils.extractFrameType(videodata, idx, videodata.length-idx, nalUnitLength);
				}
			}

			return frameType;
		}
		
		/**
		 * Falls back to a 4-byte NAL length when there is no codec config packet, when it is five
		 * bytes or shorter, or when the AVCC record starting after its header cannot be decoded.
		 */
		private final int getNalUnitLength(IMediaStream stream, long timecode) 
		{
			int nalUnitLength = 4;

			AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(timecode);
			
			if (videoConfigPacket != null)
			{
				byte[] configData = videoConfigPacket.getData();
				int configSize = videoConfigPacket.getSize();
				
				if (configData != null && configSize > 5)
				{
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(configData, 5);
					if (configInfo != null)
						nalUnitLength = configInfo.nalUnitLen;
				}
			}
			
			return nalUnitLength;
		}
		
		/**
		 * The text is read only from the second parameter, and only when that parameter's type is
		 * 3 or 8; in every other case the result is null.
		 */
		private final String getMessageText(AMFDataList params)
		{
	    	String value = null;
			
			if (params.size() >= 2)
			{
				int tpeIndex = 1;
				if (params.getType(tpeIndex) == 3 ||
						params.getType(tpeIndex) == 8)
				{
					value = params.getObject(tpeIndex).getString(JSON.endsWith("", 677 / 152));
				}
			}
			return value;
		}

	    /**
	     * Splits text at HTML line breaks, removes the remaining markup, and wraps each piece to
	     * at most maxCharsPerLine characters.
	     */
	    private final List<String> splitHtmlLines(String text)
	    {
	    	List<String> lines = new ArrayList<String>();
	    	
			for (String brStr : TimedTextConversionUtils.breakOnHtmlBreaks(text))
			{
				brStr = TimedTextConversionUtils.removeHtml(brStr);
				
				List<String> wrapLines = wrapText(brStr, maxCharsPerLine);
				lines.addAll(wrapLines);
			}
			return lines;
	    }

	    /**
	     * Trims the text, then repeatedly cuts it at the last whitespace at or before maxSize, or
	     * makes a hard cut at maxSize if there is none. Example with maxSize 8: "hello world foo"
	     * gives "hello", "world", "foo". Empty text gives a single empty line.
	     */
	    private final List<String> wrapText(String text, int maxSize)
		{
			List<String> wrapLines = new ArrayList<String>();
			boolean bDone = false;
			
			text = text.trim();
			while(!bDone)
			{
				boolean bFound = false;
				String tmpStr = text;
				if (tmpStr.length() > maxSize)
				{
					for (int i = maxSize; i>= 0; i--)
					{
						char c = text.charAt(i);
						if (Character.isWhitespace(c))
						{
							bFound = true;
							tmpStr = text.substring(0,i);
							text = text.substring(i+1);
							break;
						}
					}
				
					if (!bFound)
					{
						tmpStr = text.substring(0,maxSize);
						text = text.substring(maxSize);
					}
				}
				else
					text = ""; // no more
				
				wrapLines.add(tmpStr.trim());
			
				text = text.trim();
				if (text.length() > 0)
					bDone = false;
				else
					bDone = true;
			}
			
			return wrapLines;
		}

		
		private final byte[] encodeChar(CEACaptionConversionContext captionContext, String line, int pos, String characterSet, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(captionContext, line,pos,characterSet,channel);
		}
		
		/**
		 * Uses the same pairing rules as buildCommandSet, so the array it sizes matches the bytes
		 * that are later packed into it.
		 */
		private final int countCommandBytes(CEACaptionConversionContext captionContext, List<String> lines, String characterSet, int channel)
		{
			int byteCount = 0;
			for(String line : lines)
			{
				int newByteCount = 0;
				for(int c = 0; c < line.length(); c++)
				{
					byte[] encodedChar = encodeChar(captionContext, line, c, characterSet, channel);
					for(int n=0;n<encodedChar.length;n++)
					{
						// A byte below 32 must start a new two-byte command, so when it would fall
						// on an odd position, one padding byte is counted first. Example: one
						// character byte followed by a two-byte control character counts as 4.
						if ((encodedChar[n] & 0xFF) < 32 && (newByteCount % 2) > 0)
							newByteCount++;
						newByteCount++;
					}
				}

				// Each line is padded to an even number of bytes so that it fills whole commands.
				if ((newByteCount % 2) > 0)
					newByteCount++;
					
				byteCount += newByteCount;
			}
			return byteCount;
		}
		
		
		/**
		 * Packs each line's encoded bytes two per command, high byte first. Each line is preceded
		 * by a row preamble and a control code, and the whole set is framed by three leading and
		 * two trailing control commands.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext captionContext, List<String> lines, String characterSet, int channel)
		{
			int charCount = 0;
			int cpos;
			
			CCCommandSet commandSet = new CCCommandSet();
			
			int byteCount = countCommandBytes(captionContext,lines,characterSet,channel);
			
			// Example: two lines of 2 bytes each give byteCount 4, so the array holds 3 + 4 + 2 +
			// 2 = 11 commands.
			commandSet.ccCommands = new short[3 + (2 * lines.size()) + (byteCount/2) + 2];
			
			cpos = 0;
			commandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
			commandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];
			commandSet.ccCommands[cpos++] = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]);

			// Lines are placed against the bottom rows; for example, two lines use rows 13 and 14
			// from the COL0 tables.
			int row = 15 - lines.size();
			if (row < 0)
				row = 0;
			
			for(int l = 0; l < Math.min(lines.size(),15); l++)
			{
				int ccbase0 = (((ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][row+l] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][row+l]) & 0xFFFF));
				commandSet.ccCommands[cpos++] = (short)ccbase0; 
				commandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];
				
				String line = lines.get(l);
				
				charCount = 0;
				for(int c = 0; c < line.length(); c++)
				{
					byte[] encodedChar = encodeChar(captionContext,line, c, characterSet, channel);
					
					for(int n=0;n<encodedChar.length;n++)
					{
						// When a control byte would land in the low half of a command, 0x80 fills
						// that low half and the control byte starts the next command.
						if ((encodedChar[n] & 0xFF) < 32 && (charCount % 2) > 0)
						{
							commandSet.ccCommands[cpos] |= 0x80;
							charCount++;
							cpos++;
						}
						
						if ((charCount % 2) > 0)
						{
							commandSet.ccCommands[cpos] |= (short)encodedChar[n];
							charCount++;
							cpos++;
						}
						else
						{
							// On an even count the byte is shifted into the high half, and the
							// next byte is ORed into the low half.
							commandSet.ccCommands[cpos] = (short)encodedChar[n];
							charCount++;
							commandSet.ccCommands[cpos] <<= 8;
						}						
					}
				}
				
				// A line with an odd number of bytes gets 0x80 in its unfilled low half, and the
				// command is then closed.
				if ((charCount % 2) > 0)
				{
					commandSet.ccCommands[cpos] |= 0x80;
					cpos++;
				}
				
			}
			commandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];			
			commandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];

			return commandSet;
		}

		public int getMaxDisplayTime() {
			return maxDisplayTime;
		}

		public void setMaxDisplayTime(int maxDisplayTime) {
			this.maxDisplayTime = maxDisplayTime;
		}

		public int getCommandsPerFrame() {
			return commandsPerFrame;
		}

		public void setCommandsPerFrame(int commandsPerFrame) {
			this.commandsPerFrame = commandsPerFrame;
		}

		public int getChannel() {
			return channel;
		}

		public void setChannel(int channel) {
			this.channel = channel;
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public String getCharacterSet() {
			return characterSet;
		}

		public void setCharacterSet(String characterSet) {
			this.characterSet = characterSet;
		}
		
    }

}
