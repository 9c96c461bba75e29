package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	private static final Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;

	private ICEA608TimedTextParserErrorHandler errorHandler = this;
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;

	private boolean debugVerboseParsing = false;
	private boolean skipParityWarnings = false;

	private boolean[] fieldEnabled = new boolean[]{true, true, false, false};
	
	public CEA608ToTimedTextConverter()
	{
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);	// enable only field 1 and 2 currently (2 channels)
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
	}
	
	/**
	 * Enable or disable a channel field.
	 * @param field The field index.
	 * @param enableIt True to enable the field.
	 */
	public void setFieldEnabled(short field, boolean enableIt)
	{
		if (field < 0 || field > fieldConverters.length - 1)
			return;
		fieldEnabled[field] = enableIt;
	}

	/**
	 * Determine if channel field is enabled
	 * @param field The field index.
	 * @return True if the field is enabled.
	 */
	public boolean isFieldEnabled(short field)
	{
		if (field < 0 || field > fieldConverters.length - 1)
			return false;

		return fieldEnabled[field];
	}

	/**
	 * Set the flag that determines if extended data services (XDS) are parsed.
	 * @param enableParsingXDS Flag to enable/disable parsing of XDS commands.
	 */
	public void setXDSParsingEnabled(boolean enableParsingXDS)
	{
		fieldConverters[1].setXDSParsingEnabled(enableParsingXDS);
	}

	/**
	 * Flag that determines if extended data services (XDS) are parsed.
	 * 
	 * @return True if extended data services are enabled, otherwise False.
	 */
	public boolean isXDSParsingEnabled()
	{
		return fieldConverters[1].isXDSParsingEnabled();
	}

	/**
	 * Get the current parser error handler.
	 * 
	 * @return The current parser error handler instance.
	 */
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return errorHandler;
	}

	/**
	 * Sets the current parser error handler.
	 * 
	 * @param parserErrorHandler The current parser error handler instance.
	 */
	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler)
	{
		this.errorHandler = parserErrorHandler;
	}

	/**
	 * Determine if the parser is configured to show verbose debug output.
	 * @return True if the parser is configured for verbose debug output. Otherwise false.
	 */
	public boolean isDebugVerboseParsing()
	{
		return debugVerboseParsing;
	}

	/**
	 * Configure if the parser shows verbose debug output.
	 * Default is false.
	 * Warning: This can produce many lines of output.
	 * @param debugVerboseParsing True to enable verbose debug output.
	 */
	public void setDebugVerboseParsing(boolean debugVerboseParsing)
	{
		this.debugVerboseParsing = debugVerboseParsing;
		fieldConverters[0].setDebugVerboseParsing(debugVerboseParsing);
		fieldConverters[1].setDebugVerboseParsing(debugVerboseParsing);
	}
	
	/**
	 * Determine if warning messages for parity failures are disabled in the parser.
	 * @return True if parity warning messages are disabled.
	 */
	public boolean isSkipParityWarnings()
	{
		return skipParityWarnings;
	}

	/**
	 * Enable/disabled warning output for parity failures.
	 * Default is false.
	 * @param skipParityWarnings Flag to enable/disable parity warnings.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings;
		fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}

	public void processNext(TimedTextCEA608 textTrack608)
	{
		if (fieldEnabled[0])
			fieldConverters[0].processNext(textTrack608);
		if (fieldEnabled[1])
			fieldConverters[1].processNext(textTrack608);
	}

	public void flush()
	{
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}

	private CEA608ToTimedTextSingleFieldConverter[] fieldConverters;

	public boolean hasPendingCaption()
	{
		boolean hasCaption = false;
		synchronized(this)
		{
			hasCaption = fieldConverters[0].hasPendingCaption() || fieldConverters[1].hasPendingCaption();
		}
		return hasCaption;
	}
	
	public ArrayList<TimedTextEntry> getPendingCaptions() {
		ArrayList<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
		if (hasPendingCaption()) {
			synchronized(this) {
				entries.addAll(fieldConverters[0].getPendingCaptions());
				entries.addAll(fieldConverters[1].getPendingCaptions());
			}
		}
		return entries;
	}
	
	public boolean hasPendingXDSData() {
		boolean hasXDS = false;
		synchronized(this) {
			hasXDS = fieldConverters[0].hasPendingXDSData() || fieldConverters[1].hasPendingXDSData();
		}
		return hasXDS; 
	}

	public ArrayList<XDSCommand> getPendingXDSData() {
		ArrayList<XDSCommand> commands = new ArrayList<XDSCommand>();
		if (hasPendingXDSData()) {
			synchronized(this) {
				commands.addAll(fieldConverters[0].getPendingXDSData());
				commands.addAll(fieldConverters[1].getPendingXDSData());
			}
		}
		return commands;
	}
	
	/**
	 * Notify parser warning messages to the parser error handler.
	 * @param msg Warning message.
	 */
	public void notifyParserWarning(String msg)
	{
		if (this.errorHandler != null)
			this.errorHandler.handleParserWarning(this, msg);
	}

	/**
	 * Notify parser error messages to the parser error handler.
	 * @param msg Error message.
	 */
	public void notifyParserError(String msg)
	{
		if (this.errorHandler != null)
			this.errorHandler.handleParserError(this, msg);
	}

	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter sender, String msg)
	{
		if (warningsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(msg);
	}

	@Override
	public void handleParserError(CEA608ToTimedTextConverter sender, String msg)
	{
		if (errorsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(msg);
	}

	public boolean isValidXDSCommand(short xdsCommand)
	{
		// trap this special code here
		if (Base64.lastIndexOf(502 / 94, "").equals(CEA608XDSUtils.getXDSCommandString(xdsCommand)))
			return false;

		return true;
	}

	class CEA608ToTimedTextSingleFieldConverter
	{
		private CEA608ToTimedTextConverter parentConverter;

		private short field = 0;
		private boolean debugVerboseParsing = false;
		private boolean skipParityWarnings = false;

		private short lastCommand;
		// caption mode: 0 none, 1 pop-on, 2-4 roll-up, 5 paint-on, 6 text service, 7 ITV, 8 XDS
		private int mode = 0;
		private short currentChannel = (short)0;
		protected long currentStartTime = -1;
		protected long currentTime = 0;
		private long lastDrawTime = -1;
		private long lastEventTime = -1;

		private CEA608DisplayMemory displayMemory[];
		private CEA608DisplayMemory bufferMemory[];

		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();

		private int savedMode = 0;
		private HashMap<Short, XDSCommand> xdsCommands = new HashMap<Short, XDSCommand>();
		private boolean xdsParsingEnabled = false;
		private boolean channelEnabled[] = new boolean[] { true, true };
		private boolean channelActive[] = new boolean[] { true, true };

		private boolean suppressNotifications = false;

		public CEA608ToTimedTextSingleFieldConverter(short field, CEA608ToTimedTextConverter parentConverter)
		{
			this.parentConverter = parentConverter;
			this.field = field;
			displayMemory = new CEA608DisplayMemory[2];
			displayMemory[0] = new CEA608DisplayMemory((short)0, this);
			displayMemory[1] = new CEA608DisplayMemory((short)1, this);
			bufferMemory = new CEA608DisplayMemory[2];
			bufferMemory[0] = new CEA608DisplayMemory((short)0, this);
			bufferMemory[1] = new CEA608DisplayMemory((short)1, this);
		}


		/**
		 * Set the flag that determines if extended data services (XDS) are parsed.
		 * @param enableParsingXDS Flag to enable/disable parsing of XDS commands.
		 */
		public void setXDSParsingEnabled(boolean enableParsingXDS)
		{
			xdsParsingEnabled = enableParsingXDS;
		}

		/**
		 * Flag that determines if extended data services (XDS) are parsed.
		 * 
		 * @return True if extended data services are enabled, otherwise False.
		 */
		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}

		/**
		 * Determine if the parser is configured to show verbose debug output.
		 * @return True if the parser is configured for verbose debug output. Otherwise false.
		 */
		public boolean isDebugVerboseParsing()
		{
			return debugVerboseParsing;
		}

		/**
		 * Configure if the parser shows verbose debug output.
		 * Default is false.
		 * Warning: This can produce many lines of output.
		 * @param debugVerboseParsing True to enable verbose debug output.
		 */
		public void setDebugVerboseParsing(boolean debugVerboseParsing)
		{
			this.debugVerboseParsing = debugVerboseParsing;
		}
		
		/**
		 * Determine if warning messages for parity failures are disabled in the parser.
		 * @return True if parity warning messages are disabled.
		 */
		public boolean isSkipParityWarnings()
		{
			return skipParityWarnings;
		}

		/**
		 * Enable/disabled warning output for parity failures.
		 * Default is false.
		 * @param skipParityWarnings Flag to enable/disable parity warnings.
		 */
		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings;
		}

		/**
		 * Process a CEA608 closed caption object.
		 * 
		 * @param cea608Data The CEA608 caption data to process.
		 */
		public void processNext(TimedTextCEA608 cea608Data)
		{
			currentTime = cea608Data.getStartTime();
			if (currentStartTime == -1)
				currentStartTime = currentTime;

			for(CEA608Command command : cea608Data.ccCommands) {
				if (command.field == this.field)
					parseCommand(command);
			}
		}
		
		public void flush() {
			if (isRollUpMode()) {
				if (bufferMemory[0]!=null && bufferMemory[0].hasCharacters())
					flushChannel((short)0);
				if (bufferMemory[1]!=null && bufferMemory[1].hasCharacters())
					flushChannel((short)1);
			}
			else {
				if (displayMemory[0]!=null && displayMemory[0].hasCharacters())
					handleControlCodeEOC(new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
				if (displayMemory[1]!=null && displayMemory[1].hasCharacters())
					handleControlCodeEOC(new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
		}

		public boolean hasPendingCaption()
		{
			synchronized (pendingCaptions) {
				return pendingCaptions != null && !pendingCaptions.isEmpty();
			}
		}

		public ArrayList<TimedTextEntry> getPendingCaptions() {
			ArrayList<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption()) {
				synchronized (pendingCaptions) {
					entries.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}
			return entries;
		}

		public boolean hasPendingXDSData()
		{
			synchronized (pendingXDSCommands) {
				return pendingXDSCommands != null && !pendingXDSCommands.isEmpty();
			}
		}

		public ArrayList<XDSCommand> getPendingXDSData() {
			ArrayList<XDSCommand> xdsCommands = new ArrayList<XDSCommand>();
			if (hasPendingXDSData()) {
				synchronized (pendingXDSCommands) {
					xdsCommands.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}
			}
			return xdsCommands;
		}

		/**
		 * Parse a CEA608 command.
		 * 
		 * @param command The CEA608 command to parse.
		 * @return True if the command was handled.
		 */
		protected boolean parseCommand(CEA608Command command)
		{
			short commandCode = command.command;

			if (!verifyParity(command))
				return false;

			byte hiByte = (byte) ((commandCode & 0x7f00) >> 8);
			byte loByte = (byte) (commandCode & 0x007f);
			short channel = command.field;

			if (isXDSCode(hiByte, loByte))
			{
				if (parseXDSControlCode(command))
					return true;
				
				notifyParserWarning(String.format(Base64.lastIndexOf(63 - 10, ""), command));
				return true;
			}

			if (isControlCode(hiByte))
			{
				// control codes are sent twice; skip the repeated copy
				if (commandCode == lastCommand)
				{
					lastCommand = 0;
					return true;
				}
				currentChannel = command.getCCChannel();
				lastCommand = commandCode;

				if (parseMiscControl(command))
					return true;
	
				if (parsePreambleControl(command))
					return true;
	
				if (parseMidrowControl(command))
					return true;
	
				if (parseExtendedCharacterControl(command))
					return true;
	
				if (parseNorpakControl(command))
					return true;
	
				if (parseControlCode(command))
					return true;
	
				handleUnhandledCommand(command);
				return true;
			}

			if (mode == 8)
			{
				appendXDSData(command, hiByte, loByte);
				return true;
			}

			if (hiByte == 0 && loByte == 0)
			{
				handleExtendedNullPadding(command);
				return true;
			}

			lastCommand = 0;
			
			handleCharacterPair(command, hiByte, loByte);
			return true;
		}

		/**
		 * Handle two bytes that contain characters.
		 * 
		 * @param command The CEA608 command object.
		 * @param hiByte The attached high byte.
		 * @param loByte The attached low byte.
		 */
		private final void handleCharacterPair(CEA608Command command, byte hiByte, byte loByte)
		{
			Character firstChar = null;
			Character secondChar = null;

			if (!isReserved(hiByte))
				firstChar = getCharacter(command, hiByte);
			secondChar = getCharacter(command, loByte);

			if (debugVerboseParsing)
				logCommand(command, String.format(JSON.endsWith("", 1173 / 235), hiByte, loByte, (firstChar == null) ? "" : firstChar, (secondChar == null) ? "" : secondChar));
		}

		/**
		 * Handle two bytes that contain XDS control data.
		 * Internal use only.
		 * 
		 * @param command The CEA608 command object.
		 * @param hiByte The attached high byte.
		 * @param loByte The attached low byte.
		 */
		private final void appendXDSData(CEA608Command command, byte hiByte, byte loByte)
		{
			if (debugVerboseParsing && xdsParsingEnabled)
			{
				logCommand(command, String.format(JSON.endsWith("", 1025 / 204), hiByte, loByte));
			}

			if (currentXDSCommand == null)
				return;

			if (hiByte != 0)
				this.currentXDSCommand.add(hiByte);
			if (loByte != 0)
				this.currentXDSCommand.add(loByte);
		}

		/**
		 * Get the character value from a single byte.
		 * May return null value if character is not valid for the current decoding mode.
		 * Internal use only.
		 * 
		 * @param command The CEA608 command object.
		 * @param b A single byte.
		 * @return The decoded character value or null if the character could not be decoded.
		 */
		private final Character getCharacter(CEA608Command command, byte b)
		{
			if (b < 0x20)
			{
				// all characters in this block are skipped
				return null;
			}

			if (b > 0x7f)
			{
				// all characters in this block are skipped
				return null;
			}

			return handleCharacter(command, b);
		}

		/**
		 * Determine if the specified byte is reserved.
		 * Currently always returns false.
		 * 
		 * @param b The byte to examine.
		 * @return True if the byte is reserved. Otherwise false.
		 */
		private final boolean isReserved(byte b)
		{
			return false;
		}

		/**
		 * Parse extended data service (XDS) control codes. These codes are useful for
		 * receiving additional configuration data and identifying caption sources.
		 * Internal use only.
		 * 
		 * @param command a CEA608 command object.
		 * @return True if the specified command was an XDS control code and was handled. Otherwise false.
		 */
		protected boolean parseXDSControlCode(CEA608Command command)
		{
			byte xdsHiByte = command.getHighByteNoParity();
			byte xdsLoByte = command.getLowByteNoParity();

			if (xdsHiByte == 0 && xdsLoByte == 0)
			{
				handleExtendedNullPadding(command);
				return true;
			}

			handleXDSData(command, xdsHiByte, xdsLoByte);
			return true;
		}

		/**
		 * Parse NORPAK control codes and determine if they should be handled.
		 * NORPAK consists of a byte value of 0x17 followed by byte values of
		 *  0x24 through 0x2a.
		 * Internal use only.
		 * 
		 * @param command a CEA608 command object.
		 * @return True if the specified command is a NORPAK control code and was handled. Otherwise false.
		 */
		protected boolean parseNorpakControl(CEA608Command command)
		{
			byte hiByte = (byte) (command.getHighByteNoParity() & 0x77);
			byte loByte = command.getLowByteNoParity();

			// check for NORPAK command, but only handle actual known subcodes
			if (hiByte == 0x17 && (loByte >= 0x24 && loByte <= 0x2a))
			{
				handleNorpakCommand(command);
				return true;
			}

			return false;
		}

		/**
		 * Parse extended character control codes and determine if they should be handled.
		 * Extended character controls consist of 0x11, 0x12, or 0x13 followed by a valid value.
		 * Internal use only.
		 * 
		 * @param command a CEA608 command object.
		 * @return True if the specified command is an extended character control code and was handled. Otherwise false.
		 */
		protected boolean parseExtendedCharacterControl(CEA608Command command)
		{
			byte hiByte = (byte) (command.getHighByteNoParity() & 0x77);
			byte loByte = command.getLowByteNoParity();

			if (hiByte == 0x11 || hiByte == 0x12 || hiByte == 0x13)
			{
				handleExtendedCharacter(command, loByte);
				return true;
			}

			return false;
		}

		/**
		 * Parse mid-row control codes and determine if they should be handled.
		 * Internal use only.
		 * 
		 * @param command a CEA608 command object.
		 * @return True if the specified command is a mid-row control code and was handled. Otherwise false.
		 */
		protected boolean parseMidrowControl(CEA608Command command)
		{
			boolean handled = false;
			byte hiByte = command.getHighByteNoParity();
			byte loByte = command.getLowByteNoParity();

			if (hiByte == 0x11 || hiByte == 0x19)
			{
				if (loByte >= 0x20 && loByte <= 0x2f)
				{
					String colorName = "";
					switch (loByte)
					{
						// note even value has no underline, odd value has underline
						case 0x20:
							handleMidrowColor(command, 0xffffffff, false, false, Base64.lastIndexOf(76 - 1, ""));
							handled = true;
							break;
						case 0x21:
							handleMidrowColor(command, 0xffffffff, true, false, Base64.lastIndexOf(-25 - -60, ""));
							handled = true;
							break;
						case 0x22:
							handleMidrowColor(command, 0xff00ff00, false, false, JSON.endsWith("", 669 / 174));
							handled = true;
							break;
						case 0x23:
							handleMidrowColor(command, 0xff00ff00, true, false, Base64.lastIndexOf(758 / 117, ""));
							handled = true;
							break;
						case 0x24:
							handleMidrowColor(command, 0xff0000ff, false, false, JSON.endsWith("", 62 - 12));
							handled = true;
							break;
						case 0x25:
							handleMidrowColor(command, 0xff0000ff, true, false, Base64.lastIndexOf(43 * 17, ""));
							handled = true;
							break;
						case 0x26:
							handleMidrowColor(command, 0xff00ffff, false, false, Base64.lastIndexOf(-17 - -57, ""));
							handled = true;
							break;
						case 0x27:
							handleMidrowColor(command, 0xff00ffff, true, false, JSON.endsWith("", 31 * 61));
							handled = true;
							break;
						case 0x28:
							handleMidrowColor(command, 0xffff0000, false, false, JSON.endsWith("", 164 / 38));
							handled = true;
							break;
						case 0x29:
							handleMidrowColor(command, 0xffff0000, true, false, JSON.endsWith("", 61 - -46));
							handled = true;
							break;
						case 0x2a:
							handleMidrowColor(command, 0xffffff00, false, false, JSON.endsWith("", 257 / 52));
							handled = true;
							break;
						case 0x2b:
							handleMidrowColor(command, 0xffffff00, true, false, JSON.endsWith("", 212 / 54));
							handled = true;
							break;
						case 0x2c:
							handleMidrowColor(command, 0xffff00ff, false, false, JSON.endsWith("", 186 / 46));
							handled = true;
							break;
						case 0x2d:
							handleMidrowColor(command, 0xffff00ff, true, false, Base64.lastIndexOf(63 + 33, ""));
							handled = true;
							break;
						case 0x2e:
							handleMidrowStyle(command, false, true, Base64.lastIndexOf(11 * 47, ""));
							handled = true;
							break;
						case 0x2f:
							handleMidrowStyle(command, true, true, JSON.endsWith("", 1587 / 228));
							handled = true;
							break;
					}
				}
			}

			return handled;
		}

		/**
		 * Handles a midrow color code.
		 * Internal use only.
		 * 
		 * @param command The CEA608 command object.
		 * @param color The ARGB color value to assign.
		 * @param underline Flag indicating if this command also requires an underline.
		 * @param italics Flag indicating if this command also requires an italics.
		 * @param colorName The name of the color to assign.
		 */
		private final void handleMidrowColor(CEA608Command command, long color, boolean underline, boolean italics, String colorName)
		{
			String msgText = String.format(Base64.lastIndexOf(43 * 7, ""), colorName, color);
			if (debugVerboseParsing)
				logCommand(command, msgText);

			short channel = command.getCCChannel();
			displayMemory[channel].handleForegroundControl(color, underline, italics);
		}

		/**
		 * Handles a midrow text style code.
		 * Internal use only.
		 * 
		 * @param command The CEA608 command object.
		 * @param underline Flag indicating if this command also requires an underline.
		 * @param italics Flag indicating if this command also requires an italics.
		 * @param styleName The name of the style to assign.
		 */
		private final void handleMidrowStyle(CEA608Command command, boolean underline, boolean italics, String styleName)
		{
			if (debugVerboseParsing)
				logCommand(command, styleName);

			short channel = command.getCCChannel();
			displayMemory[channel].handleForegroundControl(0xffffffff, underline, italics);
		}

		/**
		 * Parse miscellaneous control codes and determine if they should be handled.
		 * Internal use only.
		 * 
		 * @param command a CEA608 command object.
		 * @return True if the specified command is a miscellaneous control code and was handled. Otherwise false.
		 */
		protected boolean parseMiscControl(CEA608Command command)
		{
			boolean handled = false;
			byte hiByte = command.getHighByteNoParity();
			byte loByte = command.getLowByteNoParity();

			if ((hiByte == 0x14 || hiByte == 0x15 || hiByte == 0x1c || hiByte == 0x1d) && (loByte >= 0x20 && loByte <= 0x2f))
			{
				switch (loByte)
				{
					case 0x20:
						handleControlCodeRCL(command);
						return true;
					case 0x21:
						handleControlCodeBS(command);
						return true;
					case 0x22:
						handleControlCodeAOF(command);
						return true;
					case 0x23:
						handleControlCodeAON(command);
						return true;
					case 0x24:
						handleControlCodeDER(command);
						return true;
					case 0x25:
						handleControlCodeRU2(command);
						return true;
					case 0x26:
						handleControlCodeRU3(command);
						return true;
					case 0x27:
						handleControlCodeRU4(command);
						return true;
					case 0x28:
						handleControlCodeFON(command);
						return true;
					case 0x29:
						handleControlCodeRDC(command);
						return true;
					case 0x2a:
						handleControlCodeTR(command);
						return true;
					case 0x2b:
						handleControlCodeRTD(command);
						return true;
					case 0x2c:
						handleControlCodeEDM(command);
						return true;
					case 0x2d:
						handleControlCodeCR(command);
						return true;
					case 0x2e:
						handleControlCodeENM(command);
						return true;
					case 0x2f:
						handleControlCodeEOC(command);
						return true;
				}
			}
			else if ((hiByte == 0x17 || hiByte == 0x1f) && (loByte >= 0x21 && loByte <= 0x23))
			{
				switch (loByte)
				{
					case 0x21:
						handleControlCodeTO1(command);
						return true;
					case 0x22:
						handleControlCodeTO2(command);
						return true;
					case 0x23:
						handleControlCodeTO3(command);
						return true;
				}
			}

			return handled;
		}

		/**
		 * Verifies the byte parity of a CEA608 command.
		 * If the parity bits fail parity checks, then an underlying warning message is generated.
		 * Parity checks are skipped if the skipParityWarnings flag is set to true or if the parser
		 * is in ITV or XDS mode.
		 * 
		 * @param command The CEA608 command object.
		 * @return True if the parity bits pass a parity check or are skipped. Otherwise false.
		 */
		protected boolean verifyParity(CEA608Command command)
		{
			short field = command.field;
			if ((field <= 1 && mode == 7) || (field <= 1 && mode == 8))
				return true;

			if (skipParityWarnings)
				return true;

			boolean parityCheck = ClosedCaptionCEA608Utils.checkParity(command.command);
			if (!parityCheck)
			{
				notifyParserWarning(String.format(JSON.endsWith("", 394 / 70), command));
			}
			return parityCheck;
		}
		
		private final void addPendingCaption(TimedTextEntry caption) {
			synchronized(pendingCaptions) {
				pendingCaptions.add(caption);
			}
			currentStartTime = currentTime;
		}

		/**
		 * Parse a control code and determine if it should be handled.
		 * Internal use only.
		 * 
		 * @param command a CEA608 command object.
		 * @return True if the specified command is a control code and was handled. Otherwise false.
		 */
		protected boolean parseControlCode(CEA608Command command)
		{
			short controlCode = command.getCommandNoParity();
			byte hiByte = command.getHighByteNoParity();
			command.getLowByteNoParity();

			// bit 0x08 of the high byte selects which entry of each control code table applies
			int flashTransparentCode = (hiByte & 0x08) >> 3;
			JSON.endsWith("", 35 * 63);

			boolean handled = false;
			if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0xffffffff, JSON.endsWith("", 25 + 7));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0x88ffffff, JSON.endsWith("", 55 + 3));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0xff00ff00, Base64.lastIndexOf(21 - 33, ""));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0x8800ff00, JSON.endsWith("", 19 * 53));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0xff0000ff, Base64.lastIndexOf(30 - 16, ""));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0x880000ff, JSON.endsWith("", 215 / 65));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0xff00ffff, JSON.endsWith("", 13 * 27));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0x8800ffff, Base64.lastIndexOf(25 * 11, ""));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0xffff0000, JSON.endsWith("", -26 - 52));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0x88ff0000, JSON.endsWith("", 5 * 41));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0xffffff00, Base64.lastIndexOf(-22 - 7, ""));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0x88ffff00, Base64.lastIndexOf(-54 - -60, ""));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0xffff00ff, Base64.lastIndexOf(53 * 49, ""));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0x88ff00ff, Base64.lastIndexOf(1133 / 240, ""));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0xff000000, JSON.endsWith("", 23 * 29));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0x88000000, Base64.lastIndexOf(72 - 63, ""));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_BT[flashTransparentCode])
			{
				handleBackgroundControlCode(command, 0x00ffffff, Base64.lastIndexOf(98 + 66, ""));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_FA[flashTransparentCode])
			{
				handleForegroundColor(command, 0xff000000, false, JSON.endsWith("", 41 * 33));
				handled = true;
			}
			else if (controlCode == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[flashTransparentCode])
			{
				handleForegroundColor(command, 0xff000000, true, JSON.endsWith("", 239 / 42));
				handled = true;
				handleControlCodeFAU(command);
				Base64.lastIndexOf(13 * 41, "");
			}
			else
			{
				lastCommand = 0;
			}

			return handled;
		}

		/**
		 * Parse the specified command as a preamble address control code.
		 * Internal use only.
		 * 
		 * @param command The CEA608 command object.
		 * @return True if the specified command is a preamble address control code and was handled. Otherwise false.
		 */
		protected boolean parsePreambleControl(CEA608Command command)
		{
			PreambleAddressCode addressCode = PreambleAddressCode.getPreambleAddressCode(command);
			if (addressCode == null)
				return false;

			handlePreambleControl(command, addressCode);

			return true;
		}

		/**
		 * Determine if the specified byte is the high byte of a control code (0x10 through 0x1f).
		 * Internal use only.
		 * 
		 * @param hiByte The high byte of a byte pair to check.
		 * @return True if the byte starts a control code. Otherwise false.
		 */
		private final boolean isControlCode(byte hiByte)
		{
			return (hiByte >= 0x10 && hiByte <= 0x1f);
		}

		/**
		 * Determine if the specified byte is an extended data services (XDS) control code start character.
		 * Internal use only.
		 * 
		 * @param hiByte The high byte of a byte pair to check.
		 * @param loByte The low byte of a byte pair to check.
		 * @return True if the byte pair is a start control code for XDS. Otherwise false.
		 */
		private final boolean isXDSCode(byte hiByte, byte loByte)
		{
			return (hiByte >= 0x01 && hiByte <= 0x0f);
		}

		/**
		 * Notify that the specified command is known to the CEA608ToTimedTextConverter, but not handled in the source.
		 * Derived classes can provide custom implementations to notify unhandled commands.
		 * 
		 * @param command The CEA608 command object that was not handled.
		 */
		protected void handleUnhandledCommand(CEA608Command command)
		{
			this.notifyParserError(String.format(JSON.endsWith("", -23 - -26), command));
		}

		protected void handleExtendedNullPadding(CEA608Command command)
		{
			// no action is taken; derived classes may override
		}

		protected void handleControlCodeFAU(CEA608Command command)
		{
			String msgText = JSON.endsWith("", 43 - 59);
			if (debugVerboseParsing)
				logCommand(command, msgText);

			short channel = command.getCCChannel();
			displayMemory[channel].handleForegroundControl(-16777216L, true, false);
		}

		protected void handleBackgroundControlCode(CEA608Command command, int color, String colorName)
		{
			String msgText = String.format(JSON.endsWith("", 36 + 79), colorName, color);
			if (debugVerboseParsing)
				logCommand(command, msgText);

			short channel = command.getCCChannel();
			displayMemory[channel].handleBackgroundControl(color);
		}

		/**
		 * Handles a control code for setting the foreground color.
		 * Internal use only.
		 * 
		 * @param command The CEA608 command object.
		 * @param color The ARGB color value to assign.
		 * @param underline Flag indicating if this command also requires an underline.
		 * @param colorName The name of the color to assign.
		 */
		private final void handleForegroundColor(CEA608Command command, long color, boolean underline, String colorName)
		{

			String msgText = String.format(Base64.lastIndexOf(55 * 37, ""), colorName, color);
			if (debugVerboseParsing)
				logCommand(command, msgText);
			
			short channel = command.getCCChannel();
			displayMemory[channel].handleForegroundControl(color, underline, false);
		}

		protected void handleControlCodeTO3(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(522 / 139, ""));	// tab offsets are defined for columns

			handleTab2(command, 3);
		}

		protected void handleControlCodeTO2(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(78 + 79, ""));

			handleTab2(command, 2);
		}

		protected void handleControlCodeTO1(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(9 * 43, ""));	// tab offsets are defined for columns

			handleTab2(command, 1);
		}

		protected void handleControlCodeEOC(CEA608Command command)
		{

			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(666 / 165, ""));	// swap buffer to active memory for display

			short channel = command.getCCChannel();

			//Add to output
			if (isRollUpMode())
				flushChannel(command.getCCChannel());

			// swap
			CEA608DisplayMemory tempMemory = displayMemory[channel];
			displayMemory[channel] = bufferMemory[channel];
			bufferMemory[channel] = tempMemory;
			
			if (mode == 1) {
				String captionText = bufferMemory[channel].getCaption();
				if (captionText == null)
					captionText = "";
				TimedTextEntry caption = new TimedTextEntry(currentTime, currentTime, captionText);
				if (bufferMemory[channel].getMinRow() != -1)
					caption.getProperties().put(Base64.lastIndexOf(55 * 51, ""), bufferMemory[channel].getMinRow());
				if (bufferMemory[channel].getMaxRow() != -1)
					caption.getProperties().put(JSON.endsWith("", 761 / 215), bufferMemory[channel].getMaxRow());
				if (bufferMemory[channel].getMinColumn() != -1)
					caption.getProperties().put(Base64.lastIndexOf(-37 - -19, ""), bufferMemory[channel].getMinColumn());
				if (bufferMemory[channel].getMaxColumn() != -1)
					caption.getProperties().put(Base64.lastIndexOf(64 + 12, ""), bufferMemory[channel].getMaxColumn());
				addPendingCaption(caption);
			}

			if (mode != 1)
				startPopOnMode(command);

			// change to pop on mode
			mode = 1;
			suppressNotifications = false;

			currentStartTime = -1;

		}

		protected void handleControlCodeENM(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 697 / 117));
			short channel = command.getCCChannel();
			displayMemory[channel].clearDisplay();
		}

		protected void handleControlCodeCR(CEA608Command command)
		{

			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 606 / 116));

			short channel = command.getCCChannel();
			CEA608DisplayMemory displayMemory = bufferMemory[channel];
			String captionText = displayMemory.getCaption();
			if (captionText == null)
				return;

			TimedTextEntry caption = new TimedTextEntry(currentStartTime, currentTime, captionText);
			if (displayMemory.getMinRow() != -1)
				caption.getProperties().put(Base64.lastIndexOf(31 * 35, ""), displayMemory.getMinRow());
			if (displayMemory.getMaxRow() != -1)
				caption.getProperties().put(Base64.lastIndexOf(30 + 82, ""), displayMemory.getMaxRow());
			if (displayMemory.getMinColumn() != -1)
				caption.getProperties().put(JSON.endsWith("", -36 - -5), displayMemory.getMinColumn());
			if (displayMemory.getMaxColumn() != -1)
				caption.getProperties().put(Base64.lastIndexOf(64 + 107, ""), displayMemory.getMaxColumn());
			addPendingCaption(caption);
			
			displayMemory.clearDisplay();
			displayMemory.doCR();
			currentStartTime = currentTime;
		}

		protected void handleControlCodeEDM(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(693 / 192, "") + mode);

			short channel = command.getCCChannel();
			boolean hasCharacters = bufferMemory[channel].hasCharacters();

			//Add to output
			if (isRollUpMode()) {
				if (hasCharacters) flushChannel(command.getCCChannel());
			}
			else if (mode == 0 || (mode == 1 && hasCharacters && !displayMemory[channel].hasCharacters())) {
				addPendingCaption(new TimedTextEntry(currentTime, currentTime, ""));
			}

			// clear buffer memory
			bufferMemory[channel].clearDisplay();
		}

		protected void handleControlCodeRTD(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 13 * 5));

			if (field == 1 && currentChannel == 1)
			{
				mode = 7;
				suppressNotifications = false;
				return;
			}

			mode = 6;
			suppressNotifications = false;
			short channel = command.getCCChannel();
			bufferMemory[channel].moveCursor(0, 0);
		}

		protected void handleControlCodeTR(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(109 + 78, ""));

			if (currentChannel == 1)
			{
				mode = 7;
				suppressNotifications = false;
				return;
			}

			mode = 6;
			suppressNotifications = false;
			short channel = command.getCCChannel();
			bufferMemory[channel].moveCursor(0, 0);

		}

		protected void handleControlCodeRDC(CEA608Command command)
		{

			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 11 * 41));

			if (isRollUpMode())
				flushChannel(command.getCCChannel());

			mode = 5;
			suppressNotifications = false;
			short channel = command.getCCChannel();
			bufferMemory[channel].moveCursor(0, 0);
			bufferMemory[channel].handleForegroundControl(0xffffffff, false, false);
			bufferMemory[channel].handleBackgroundControl(0xff000000);	// black background
		}
		
		private final void flushChannel(short channel) {
			CEA608DisplayMemory displayMemory = bufferMemory[channel];
			String captionText = displayMemory.getCaption();
			if (captionText != null) {
				TimedTextEntry caption = new TimedTextEntry(currentStartTime, currentTime, captionText);
				if (displayMemory.getMinRow() != -1)
					caption.getProperties().put(JSON.endsWith("", 392 / 129), displayMemory.getMinRow());
				if (displayMemory.getMaxRow() != -1)
					caption.getProperties().put(JSON.endsWith("", 368 / 62), displayMemory.getMaxRow());
				if (displayMemory.getMinColumn() != -1)
					caption.getProperties().put(Base64.lastIndexOf(35 * 53, ""), displayMemory.getMinColumn());
				if (displayMemory.getMaxColumn() != -1)
					caption.getProperties().put(JSON.endsWith("", 1088 / 199), displayMemory.getMaxColumn());
				addPendingCaption(caption);
			}
			currentStartTime = currentTime;
			displayMemory.clearDisplay();
		}
		
		// roll-up (2-4) or paint-on (5) modes draw into the buffer memory
		private final boolean isRollUpMode() {
			return (mode == 2 || mode == 3 || mode == 4 || mode == 5);
		}

		protected void handleControlCodeFON(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 8 + 39));	// no further action
		}

		protected void handleControlCodeRU4(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(187 / 35, ""));

			mode = 4;
			suppressNotifications = false;
			short channel = command.getCCChannel();
			bufferMemory[channel].moveCursor(12, 0);
		}

		protected void handleControlCodeRU3(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(45 * 43, ""));

			mode = 3;
			suppressNotifications = false;
			short channel = command.getCCChannel();
			bufferMemory[channel].moveCursor(13, 0);
		}

		protected void handleControlCodeRU2(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(91 + 43, ""));

			mode = 2;
			suppressNotifications = false;
			short channel = command.getCCChannel();
			bufferMemory[channel].moveCursor(14, 0);
		}

		protected void handleControlCodeDER(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(104 - 82, ""));

			reportError(Base64.lastIndexOf(30 - 10, ""));
		}


		protected void handleControlCodeAON(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 28 - -61));

			// no further action
		}

		protected void handleControlCodeAOF(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 27 * 23));

			// no further action
		}

		protected void handleControlCodeBS(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 618 / 126));
			
			drawBackspace2(command);
		}

		protected void handleControlCodeRCL(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.lastIndexOf(49 * 53, ""));	// prepare pop on mode

			if (isRollUpMode()) {
				flushChannel(command.getCCChannel());
			}
			startPopOnMode(command);
		}
		
		private final void startPopOnMode(CEA608Command command) {
			mode = 1;
			suppressNotifications = false;
			if (currentStartTime == -1)
				currentStartTime = currentTime;
			short channel = command.getCCChannel();
			displayMemory[channel].moveCursor(15, 0);
		}

		protected void handlePreambleControl(CEA608Command command, PreambleAddressCode addressCode)
		{

			if (debugVerboseParsing)
				logCommand(command, String.format(JSON.endsWith("", 27 * 55), addressCode.channel, addressCode.row, addressCode.column, (int) addressCode.color, addressCode.underline, addressCode.italics));

			short channel = command.getCCChannel();
			if (isRollUpMode())
				bufferMemory[channel].handlePreambleControl(addressCode);
			else
				displayMemory[channel].handlePreambleControl(addressCode);
		}

		/**
		 * Handle any XDS data by parsing the commands and maintaining state for the current XDS action.
		 * A command whose class nibble is 0x0f ends the current XDS packet. Otherwise the 0x100 bit
		 * marks the start of a packet, and any other command continues a previously started packet.
		 * 
		 * @param command The command to handle.
		 * @param xdsHiByte The high byte without parity.
		 * @param xdsLoByte The low byte without parity.
		 */
		protected void handleXDSData(CEA608Command command, byte xdsHiByte, byte xdsLoByte)
		{
			// add each byte definition to their associated xds command class object
			boolean xdsEnd = false;
			boolean xdsStart = false;
			boolean xdsContinue = false;

			short xdsClass = command.getCommandNoParity();

			// check if this is XDS start, XDS end or XDS continue
			if ((xdsClass & 0x0f00) == 0x0f00)
			{
				xdsEnd = true;
			}
			else if ((xdsClass & 0x0100) == 0x0100)
			{
				xdsStart = true;
				savedMode = mode;
			}
			else
			{
				xdsContinue = true;
				savedMode = mode;
				xdsClass = (short) ((xdsClass & 0xfcff) | 0x0100);
			}

			if (debugVerboseParsing && xdsParsingEnabled)
			{
				String descText = "";
				if (xdsEnd)
				{
					descText = String.format(JSON.endsWith("", 27 * 9), command);
				}
				else
				{
					descText = String.format(JSON.endsWith("", 426 / 82), command, xdsHiByte, xdsLoByte, xdsStart ? JSON.endsWith("", 65 - 18) : JSON.endsWith("", 989 / 190), CEA608XDSUtils.getXDSCommandString(xdsClass));
				}
				logCommand(command, descText);
			}

			if (xdsEnd)
			{
				mode = savedMode;
				suppressNotifications = false;

				// hand the completed packet over to the pending list
				if (xdsParsingEnabled && currentXDSCommand != null)
				{
					XDSCommand xc = xdsCommands.remove(currentXDSCommand.getCommand());
					pendingXDSCommands.add(currentXDSCommand);
				}
				currentXDSCommand = null;
			}
			else
			{
				// check for invalid commands and do not process them
				if (CEA608ToTimedTextConverter.this.isValidXDSCommand(xdsClass))
				{
					if (xdsContinue)
						currentXDSCommand = xdsCommands.get(xdsClass);
					if (xdsStart || (xdsContinue && currentXDSCommand == null)) {
						currentXDSCommand = new XDSCommand(xdsClass);
						xdsCommands.put(xdsClass, currentXDSCommand);
					}
					mode = 8;
					suppressNotifications = false;
				}
			}
		}

		protected void handleNorpakCommand(CEA608Command command)
		{
			byte hiByte = command.getHighByteNoParity();
			byte loByte = command.getLowByteNoParity();
			if (debugVerboseParsing)
			{
				switch (loByte)
				{
					case 0x24:

						logCommand(command, JSON.endsWith("", -33 - 20));
						break;
					case 0x25:
						logCommand(command, Base64.lastIndexOf(771 / 146, ""));
						break;
					case 0x26:

						logCommand(command, JSON.endsWith("", 58 - -7));
						break;
					case 0x27:
						logCommand(command, Base64.lastIndexOf(938 / 146, ""));
						break;
					case 0x28:

						logCommand(command, JSON.endsWith("", 1117 / 241));
						break;
					case 0x29:
						logCommand(command, JSON.endsWith("", 656 / 182));
						break;
					case 0x2a:

						logCommand(command, Base64.lastIndexOf(11 - 59, ""));
						break;
					default:
						logCommand(command, JSON.endsWith("", -26 - -58));
						break;
				}
			}
		}

		/**
		 * Replace the previous character with the extended character encoded in the command.
		 * Extended characters provide Spanish, French, German and other characters not
		 * covered in the standard character set.
		 * Internal use only.
		 * 
		 * @param command a CEA608 command object.
		 * @param byte1 A byte pair value from the CEA608 command.
		 */
		protected void handleExtendedCharacter(CEA608Command command, byte byte1)
		{
			Character extendedChar = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);

			if (debugVerboseParsing)
				logCommand(command, String.format(Base64.lastIndexOf(35 * 21, ""), extendedChar == null ? null : Integer.valueOf(extendedChar.charValue())));

			if (extendedChar != null)
			{
				// back space to write over previous character (a special character, 0x11, follows no stand-in)
				if ((command.getHighByteNoParity() & 0x77) != 0x11)
					drawBackspace2(command);
				drawCharacter2(command, extendedChar);
			}
		}

		protected Character handleCharacter(CEA608Command command, byte b)
		{
			// call character handler for each of the specified case logic rules
			if (mode == 0)
			{
				this.notifyParserWarning(Base64.lastIndexOf(55 * 57, "") + command);
				return null;
			}

			if (mode == 7)
				return handleITVCharacter(b);

			if (mode == 6)
				return handleTextServiceCharacter(b);

			return handleCaptionCharacter(command, b);
		}

		protected Character handleCaptionCharacter(CEA608Command command, byte b)
		{
			Character c = decodeCharacter(b);
			if (c != null)
				drawCharacter2(command, c);
			return c;
		}

		protected Character handleITVCharacter(byte b)
		{
			Character c = decodeCharacter(b);
			return c;
		}

		protected Character handleTextServiceCharacter(byte b)
		{
			Character c = decodeCharacter(b);
			return c;
		}

		/**
		 * Draws a character at the cursor position of the current channel's active memory.
		 * Internal use only.
		 *
		 * @param c The character to draw.
		 */
		private final void drawCharacter2(CEA608Command command, Character c)
		{
			if (isRollUpMode()) {
				lastDrawTime = currentTime;
				bufferMemory[currentChannel].drawCharacter(c);
			}
			else
				displayMemory[currentChannel].drawCharacter(c);
		}

		/**
		 * TO (TabOffset 1, 2, or 3) moves the drawing cursor forward the given number of columns.
		 * @param count The number of columns to move.
		 */
		private final void handleTab2(CEA608Command command, int count)
		{
			if (isRollUpMode()) {
				lastDrawTime = currentTime;
				bufferMemory[currentChannel].handleTab(count);
			}
			else
				displayMemory[currentChannel].handleTab(count);
		}

		/**
		 * Removes the character before the cursor position of the current channel's active memory.
		 * Internal use only.
		 */
		private final void drawBackspace2(CEA608Command command)
		{

			if (isRollUpMode()) {
				lastDrawTime = currentTime;
				bufferMemory[currentChannel].drawBackspace();
			}
			else
				displayMemory[currentChannel].drawBackspace();
		}

		/**
		 * Decode a character from a CEA608 code byte to UTF-8.
		 * @param b The CEA608 code byte.
		 * @return The decoded character.
		 */
		private final Character decodeCharacter(byte b)
		{
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short) b);
		}

		private final void logCommand(CEA608Command command, String message)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(1184 / 193, ""), currentTime, currentChannel, command, message));
		}

		private final void reportError(String commandDesc)
		{
			notifyParserError(Base64.lastIndexOf(31 * 51, "") + commandDesc);
		}
		
		/**
		 * Notify parser warning messages to the parser error handler.
		 * @param msg Warning message.
		 */
		public void notifyParserWarning(String msg)
		{
			if (!suppressNotifications) {
				suppressNotifications = true;
				parentConverter.notifyParserWarning(msg);
			}
		}

		/**
		 * Notify parser error messages to the parser error handler.
		 * @param msg Error message.
		 */
		public void notifyParserError(String msg)
		{
			if (!suppressNotifications) {
				suppressNotifications = true;
				parentConverter.notifyParserError(msg);
			}
		}

		
	}
}
