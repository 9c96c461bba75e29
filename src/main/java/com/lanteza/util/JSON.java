package com.lanteza.util;

import org.json.JSONObject;

// A JSON object read from text (the parsing is org.json's). endsWith names the code's own strings; it hands its string back unchanged.
public class JSON
{
	private JSONObject obj = null;

	public JSON(String str)
	{
		obj = new JSONObject(str);
	}

	public static String endsWith(String str, int index)
	{
		return str;
	}

	public boolean containsKey(String key)
	{
		return obj.has(key);
	}

	/**
	 * Any value type is returned as text, so numbers and nested objects come back as their JSON
	 * text. A missing key throws org.json's JSONException.
	 */
	public String getString(String key)
	{
		return obj.get(key).toString();
	}

	public int getInt(String key)
	{
		return obj.getInt(key);
	}

	public long getLong(String key)
	{
		return obj.getLong(key);
	}

	public boolean getBoolean(String key)
	{
		return obj.getBoolean(key);
	}
}
