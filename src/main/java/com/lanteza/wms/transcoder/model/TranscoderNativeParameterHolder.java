/*
 * Adds a setting's name, group, description and native type to the value fields. toParamValue
 * parses a configured string by this holder's dataType into a new value that carries the same
 * settingIndex and dataArrLength. The two string methods print this holder's own type and value.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Arrays;

// the description of one native codec setting; turns a configured string into its value
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = "";
	public String groupName = "";
	public String description = "";
	public String nativeType = "";

	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.settingIndex = settingIndex;
		value.dataArrLength = dataArrLength;
		if (valueStr == null)
			return value;
		// An array setting splits on commas: for example, dataArrLength 3 with "1, 2, 3" gives
		// three parts. A scalar keeps the whole string as one part, commas included.
		String[] parts = dataArrLength > 0 ? valueStr.split(",") : new String[] {valueStr};
		// As with a null string, too many parts returns the value with dataType 0 and no data.
		if (parts.length > Math.max(dataArrLength, 1))
			return value;
		try
		{
			switch (dataType)
			{
				case 1:
				case 4:
					value.longValues = new long[parts.length];
					for (int i = 0; i < parts.length; i++)
					{
						String part = parts[i].trim();
						// A boolean part becomes 1 for "true" in any case or for "1", and 0 for
						// anything else, so booleans never throw here.
						value.longValues[i] = dataType == 4 ? (Boolean.parseBoolean(part) || part.equals("1") ? 1 : 0) : Long.parseLong(part);
					}
					break;
				case 2:
					value.doubleValues = new double[parts.length];
					for (int i = 0; i < parts.length; i++)
						value.doubleValues[i] = Double.parseDouble(parts[i].trim());
					break;
				case 3:
					value.stringValue = valueStr;
					break;
				default:
					return value;
			}
			value.dataType = dataType;
		}
		catch (NumberFormatException e)
		{
			// dataType 0 marks the failed parse; an array filled up to the bad part stays set.
			value.dataType = 0;
		}
		return value;
	}

	public String dataTypeToString()
	{
		switch (dataType)
		{
			case 1:
				return "integer";
			case 2:
				return "double";
			case 3:
				return "string";
			case 4:
				return "boolean";
		}
		return "unknown";
	}

	public String valueToString()
	{
		if (longValues != null)
			return longValues.length == 1 ? Long.toString(longValues[0]) : Arrays.toString(longValues);
		if (doubleValues != null)
			return doubleValues.length == 1 ? Double.toString(doubleValues[0]) : Arrays.toString(doubleValues);
		return String.valueOf(stringValue);
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}
}
