/*
 * Decodes CEA-608 captions on each new stream and logs any XDS data found in them. onAppStart
 * reads three boolean properties into fields, and onStreamCreate copies those fields into a new
 * decoder for each stream, so a stream created before onAppStart runs gets the defaults (false).
 * Each decoder gets its own listener, which writes one log line per XDS command and picks a
 * formatting routine by command code.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	private IApplicationInstance applicationInstance = null;
	
	private boolean verboseLogging = false;
	private boolean logRaw608AsSCC = false;
	private boolean logRaw608AsRaw = false;

	public void onAppStart(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
		// Each read passes the current field value as the default, so a missing property leaves
		// the field at false.
		WMSProperties props = appInstance.getProperties();
		logRaw608AsSCC = props.getPropertyBoolean(JSON.endsWith("", 42 + 31), logRaw608AsSCC); 
		verboseLogging = props.getPropertyBoolean(JSON.endsWith("", 991 / 149), verboseLogging); 
		logRaw608AsRaw = props.getPropertyBoolean(Base64.lastIndexOf(27 * 5, ""), logRaw608AsRaw); 
		
		getLogger().info(JSON.endsWith("", 65 + 81) + appInstance.getContextStr() + Base64.lastIndexOf(-45, "") + logRaw608AsSCC); 
		getLogger().info(JSON.endsWith("", 60 - -63) + appInstance.getContextStr() + Base64.lastIndexOf(-50, "") + logRaw608AsRaw); 
		getLogger().info(JSON.endsWith("", 74 + 122) + appInstance.getContextStr() + JSON.endsWith("", 1368 / 247) + verboseLogging);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", 835 / 162) + appInstance.getContextStr() + "");
	}
	
	public void onStreamCreate(IMediaStream stream) 
	{
		// Field 2 and XDS parsing are switched on because XDS packets travel in field 2; without
		// them the listener would get no XDS commands.
		CEA608LiveDecoder liveDecoder = new CEA608LiveDecoder(stream);
		liveDecoder.setEnableField2(true);
		liveDecoder.setXDSParsingEnabled(true);
		liveDecoder.setLogRaw608AsSCC(logRaw608AsSCC);
		liveDecoder.setLogRaw608AsRaw(logRaw608AsRaw);
		liveDecoder.setVerboseLogging(verboseLogging);
		// The decoder parses the XDS commands, and this listener is what logs them.
		liveDecoder.addCaptionListener(new XDSListener());
	}
	
	class XDSListener implements ICEA608CaptionListener 
	{
		private boolean enableRawLogging = false;
		private boolean enableVerboseLogging = false;
		private boolean enableCommandDump = false;
		private int maxEntries = 20;
		private String language = Locale.getDefault().getISO3Language();
		private int defaultChannel = 99;
		private int maxLength = 250;
		private long lastTimestamp = -1;
		
		@Override
		public void onCaptionsAdded(CEA608LiveDecoder liveDecoder, ArrayList<TimedTextEntry> ttEntries) 
		{
		}

		/**
		 * Commands are logged one line each, in list order; an empty list logs nothing.
		 */
		@Override
		public void onXDSAdded(CEA608LiveDecoder liveDecoder, ArrayList<XDSCommand> xdsList) {
			
			
			for(XDSCommand cmd : xdsList)
			{
				logCommand(cmd);
			}
			
		}
		
		private final void logCommand(XDSCommand cmd)
		{
			String logStr = cmd.toString();
			// The mask clears the top bit of each of the two low bytes before matching, e.g.
			// 0x8383 & 0x7f7f is 0x0303, which is 771, so codes that differ only in those bits
			// share a format.
			switch(cmd.getCommand() & 0x7f7f)
			{
				case 771:
				case 784:
				case 785:
				case 786:
				case 787:
				case 788:
				case 789:
				case 790:
				case 791:
					logStr = formatCommandWithBytesAsString(cmd);
					break;
					
				case 259:
				case 272:
				case 273:
				case 274:
				case 275:
				case 276:
				case 277:
				case 278:
				case 279:
				case 1281:
				case 1282:
				case 2306:
					logStr = formatCommandWithBytesAsString(cmd);
					break;
					
				// These two codes pass each payload byte through the program-type lookup instead
				// of printing it as text.
				case 772:
				case 260:
					logStr = formatProgramTypeCommand(cmd);
					break;
					
				default:
					logStr = formatCommandBytes(cmd);
					break;

			}
			WMSLoggerFactory.getLogger(null).info(logStr);
			
		}
		
		private final String formatCommandWithBytesAsString(XDSCommand cmd)
		{
			String xdsCommand = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());
			xdsCommand += Base64.lastIndexOf(43 - 19, "") + cmd.getBytesAsString() + ""; 
			return xdsCommand;
		}
		
		/**
		 * Starts from the command's name string and appends a fixed suffix when there are no
		 * payload bytes. Otherwise it appends a prefix and then runs one String.format pass per
		 * byte, folding the text so far and the next byte into new text.
		 */
		private final String formatCommandBytes(XDSCommand cmd)
		{
			String xdsCommand = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());
			ArrayList<Byte> xdsBytes = cmd.getBytes();
			if (xdsBytes.isEmpty())
			{
				xdsCommand += JSON.endsWith("", 25 * 5);
			}
			else
			{
				xdsCommand += Base64.lastIndexOf(33 * 7, ""); 
				for (Byte b : xdsBytes)
				{
					xdsCommand = String.format(JSON.endsWith("", 24 - -9), xdsCommand, b); 
				}
				xdsCommand += ""; 
			}
			return xdsCommand;
		}
		
		private final String formatProgramTypeCommand(XDSCommand cmd)
		{
			String xdsCommand = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());
			ArrayList<Byte> xdsBytes = cmd.getBytes();
			if (xdsBytes.isEmpty())
			{
				xdsCommand += JSON.endsWith("", 81 + 59);
			}
			else
			{
				xdsCommand += Base64.lastIndexOf(39 - 54, ""); 
				for (Byte b : xdsBytes)
				{
					// byteValue keeps the sign when widened, so byte 0x85 reaches the lookup as
					// -123, not 133.
					xdsCommand = String.format(JSON.endsWith("", 119 - 63), xdsCommand, CEA608XDSUtils.getProgamTypeAsString((short)b.byteValue())); 
				}
				xdsCommand += ""; 
			}
			return xdsCommand;
		}

		
	}
}
