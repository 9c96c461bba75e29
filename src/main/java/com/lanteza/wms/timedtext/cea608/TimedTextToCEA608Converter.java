package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;

	protected int channel = 0;
	protected int charsPerLine = 31;
	protected int color = 0;
	protected String characterSet = com.lanteza.util.JSON.endsWith("", 325/102);
	protected ITimedTextContext timedTextReaderContext;

	public void init(ITimedTextContext timedTextReaderContext)
	{
		this.timedTextReaderContext = timedTextReaderContext;
		try
		{
			if (timedTextReaderContext != null && timedTextReaderContext.getAppInstance() != null)
			{
				WMSProperties props = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				this.color = props.getPropertyInt(com.lanteza.util.JSON.endsWith("", 47*33), this.color);
				this.charsPerLine =  props.getPropertyInt(com.lanteza.util.JSON.endsWith("", 707/115), this.charsPerLine);
				this.characterSet = props.getPropertyStr(com.lanteza.util.Base64.lastIndexOf(516/113, ""), this.characterSet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(com.lanteza.util.JSON.endsWith("", 694/157), com.lanteza.util.Base64.lastIndexOf(43*11, ""), e.getMessage()), e);
		}
	}

	/**
	 * Get the channel index
	 * @return int
	 */
	public int getChannel()
	{
		return channel;
	}

	/**
	 * Set the channel index
	 * @param channel int
	 */
	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	/**
	 * Get the number characters per line. Default is 31.
	 *
	 * @return int
	 */
	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	/**
	 * Set the number characters per line. Default is 31.
	 * @param charsPerLine int
	 */
	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	/**
	 * Get the color defaults
	 * @return int
	 */
	public int getColor()
	{
		return color;
	}

	/**
	 * Set the color defaults
	 * @param color int
	 */
	public void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * Get the character set to use when converting unicode text.
	 * @return String
	 */
	public String getCharacterSet()
	{
		return characterSet;
	}

	/**
	 * Set the character set to use when converting unicode text.
	 * @param characterSet String
	 */
	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation rep, String lang, List<TimedTextEntry> clist)
	{
		List<TimedTextCEA608> cea608Clist = new ArrayList<TimedTextCEA608>();

		if (clist == null || clist.isEmpty())
			return cea608Clist;

		// Keeping track of the end time of the last caption. This is used
		// to determine if we should insert a clear caption at the end
		// of the previous caption to ensure that the previous
		// caption was cleared properly.
		long lastCapEndTime = -1;

		for (TimedTextEntry c : clist)
		{
			// if there was a gap in the captions, clear the last
			// caption after the actual caption ended
			if (lastCapEndTime != -1 && lastCapEndTime < c.getStartTime())
				cea608Clist.add(createClearCaption(lastCapEndTime));

			cea608Clist.add(convertEntry(getCaptionContext(timedTextReaderContext), c));
			lastCapEndTime = c.getEndTime();
		}

		cea608Clist.add(createClearCaption(lastCapEndTime));

		return cea608Clist;
	}

	private final CEACaptionConversionContext getCaptionContext(ITimedTextContext timedTextReaderContext)
	{
		if (timedTextReaderContext == null)
			return null;
		IApplicationInstance appInstance = timedTextReaderContext.getAppInstance();
		if (appInstance == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;
		return vhost.getCEACaptionConversionContext();
	}

	private final TimedTextCEA608 convertEntry(CEACaptionConversionContext ccContext, TimedTextEntry c)
	{
		long startTime = c.getStartTime();
		long endTime = c.getEndTime();

		// Get the text from the caption entry. Check and handle
		// for multiple lines first. For each line, remove html.
		List<String> lineList = breakIntoLines(c.getText());

		CEA608Command[] pop = buildCommands(ccContext, lineList, characterSet, channel, (short)0);
		if (ArrayUtils.isEmpty(pop))
			return null;

		TimedTextCEA608 cc608Data = new TimedTextCEA608(startTime, endTime, pop);
		return cc608Data;
	}

	/**
	 * Split the text on html breaks, strip html and wrap to charsPerLine.
	 * @param text String
	 * @return List
	 */
	private final List<String> breakIntoLines(String text)
	{
		List<String> lineList = new ArrayList<String>();

		List<String> buffIntoHtmlSegments = TimedTextConversionUtils.breakOnHtmlBreaks(text);

		for (String bufftext : buffIntoHtmlSegments)
		{
			String filteredBuffLineText = TimedTextConversionUtils.removeHtml(bufftext);
			lineList.addAll(TimedTextConversionUtils.breakTextIntoLines(filteredBuffLineText, charsPerLine));
		}

		return lineList;
	}

	/**
	 * Generate a CEA608 caption to clear the current caption at time
	 * @param time long
	 * @return TimedTextCEA608
	 */
	private final TimedTextCEA608 createClearCaption(long time)
	{
		CEA608Command[] commands = new CEA608Command[2];
		commands[0] = new CEA608Command((short)0,ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short)0,ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		TimedTextCEA608 timedTextCEA608 = new TimedTextCEA608(time, time, commands);
		return timedTextCEA608;
	}

	/**
	 *
	 * @param lineList List
	 * @param characterSetIx String
	 * @param channelIx int
	 * @return CEA608Command[]
	 */
	private final CEA608Command [] buildCommands(CEACaptionConversionContext ccContext, List<String> lineList, String characterSetIx, int channelIx, short delay)
	{
		int textCommands = countCommandBytes(ccContext, lineList, characterSetIx,channelIx);
		int cmdIndex = 0;
		// Formula for creating hex command
		// number_of_screen_lines * 2 + 3 (the 2 comes from the tab offset and the row command, the 3 is for the start command, resume caption command and the first row command)
		// Then we add the number of text bytes / 2
		// finally we add 2 for the erase displayed memory and end of caption commands
		CEA608Command[] rvCommands = new CEA608Command[3 + (lineList.size() * 2) + (textCommands/2) + 2];


		// Start writing to the CC display
		rvCommands[cmdIndex++] = new CEA608Command(delay,ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channelIx]);

		// Resume captions
		rvCommands[cmdIndex++] = new CEA608Command(delay,ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channelIx]);

		// Start at row 0, 0. ROW0 and COL0 are specifically set for this.
		// We do it in the loop below but put it here to show the starting point.
		rvCommands[cmdIndex++] = new CEA608Command(delay,(short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channelIx][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));

		// Move the last line down if there is space.
		int startRowLine = 15 - lineList.size();
		if (startRowLine < 0)
			startRowLine = 0;

		for (int lidx = 0; lidx < Math.min(lineList.size(),15); lidx++)
		{
			rvCommands[cmdIndex++] = new CEA608Command(delay, (short)(0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channelIx][startRowLine+lidx] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][startRowLine+lidx])));
			rvCommands[cmdIndex++] = new CEA608Command(delay, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
			String buffer = lineList.get(lidx);
			int evenCol = 0;
			for (int i = 0; i < buffer.length(); i++)
			{
				byte[] charBytes = charToCea608Bytes(ccContext, buffer, i, characterSetIx, channelIx);
				for(int j=0;j<charBytes.length;j++)
				{
					// If not a printable char, then we need to pad a blank space so
					// the cc hex string will line up properly.
					if ((charBytes[j] & 0xFF) < 32 && (evenCol % 2) > 0 )
					{
						// We need to space the next char so we'll pad the prefix extra space,
						rvCommands[cmdIndex].command |= 0x0080;

						evenCol ++;
						cmdIndex ++;
					}

					if ((evenCol % 2) <= 0) // even
					{
						// If we happen to be at an even index, then
						// we know this is at the top location in the
						// hex command. Add it here.
						rvCommands[cmdIndex] = new CEA608Command((short)0, (short)charBytes[j]);
						evenCol ++;

						rvCommands[cmdIndex].command = (short)(rvCommands[cmdIndex].command << 8);
					}
					else
					{
						rvCommands[cmdIndex].command |= (short)charBytes[j];
						evenCol ++;
						cmdIndex ++;
					}
				}
			}

			// Pad an odd number of bytes so the line ends on a full command
			if ((evenCol % 2) > 0)
			{
				// We need to space the next char so we'll pad the prefix extra space,
				rvCommands[cmdIndex].command |= 0x0080;
				cmdIndex ++;
			}
		}

		// Erase displayed memory
		rvCommands[cmdIndex++] = new CEA608Command((short)delay, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channelIx]);

		// End of caption
		rvCommands[cmdIndex++] = new CEA608Command((short)delay, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channelIx]);

		return rvCommands;
	}

	private final byte[] charToCea608Bytes(CEACaptionConversionContext ccContext, String buffer, int i, String characterSetIx, int channelIx)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(ccContext, buffer, i, characterSetIx, channelIx);
	}


	private final int countCommandBytes(CEACaptionConversionContext ccContext, List<String> lineList, String characterSetIx, int channelIx)
	{
		int countCommandBytes = 0;

		for (String buffer : lineList)
		{
			int textCommands = 0;
			for (int i = 0; i < buffer.length(); i++)
			{
				byte[] charBytes = charToCea608Bytes(ccContext, buffer, i, characterSetIx, channelIx);
				for(byte charByte : charBytes)
				{
					if ((charByte & 0xFF) < 32 && (textCommands % 2) > 0 )
						textCommands ++;
					textCommands ++;
				}
			}

			// In the case it ends on a non even number, pad it to make it even
			if ((textCommands % 2) > 0)
				textCommands ++;

			countCommandBytes += textCommands;
		}

		return countCommandBytes;
	}
}
