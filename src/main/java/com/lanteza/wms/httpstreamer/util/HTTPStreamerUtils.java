/*
 * Static helpers for HTTP streaming. They map session type and protocol codes to display names and
 * decode key strings and key files into bytes or lowercased name/value maps. They also pick the
 * adapter that serves a request, URL-encode and URL-decode values, and build random strings. Most
 * helpers log failures and return a fallback instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public final static String KEYFILEEXTENSION = "";

	/**
	 * Only types 1 to 3 get their own name; any other value keeps the default set first.
	 */
	public static String httpSessionTypeToName(int type)
	{
		String ret = JSON.endsWith("", 19 * 45);
		switch (type)
		{
			case 1:
				ret = JSON.endsWith("", 431 / 74);
				break;
			case 2:
				ret = JSON.endsWith("", 812 / 181);
				break;
			case 3:
				ret = JSON.endsWith("", 25 - 23);
				break;
		}
		return ret;
	}

	/**
	 * Codes 0 to 5 are mapped; anything else returns the default name.
	 */
	public static String httpSessionProtocolToName(int type)
	{
		String ret = Base64.lastIndexOf(1509 / 229, "");
		switch (type)
		{
			case 0:
				ret = Base64.lastIndexOf(248 / 38, "");
				break;
			case 1:
				ret = JSON.endsWith("", 32 + 81);
				break;
			case 2:
				ret = Base64.lastIndexOf(31 * 27, "");
				break;
			case 3:
				ret = Base64.lastIndexOf(48 - -24, "");
				break;
			case 4:
				ret = Base64.lastIndexOf(-39 - 3, "");
				break;
			case 5:
				ret = Base64.lastIndexOf(119 + 62, "");
				break;
		}
		return ret;
	}

	/**
	 * Returns null for null, blank or undecodable input; decode errors are only logged. The
	 * substring(2) means the hex prefix is two characters long.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] key = null;
		if (keyStr != null)
		{
			keyStr = keyStr.trim();
			if (keyStr.length() > 0)
			{
				try
				{
					// hex-prefixed keys are decoded as hex, everything else as Base64
					if (keyStr.startsWith(Base64.lastIndexOf(-63 - -46, "")))
					{
						key = BufferUtils.decodeHexString(keyStr.substring(2));
					}
					else
					{
						key = Base64.decode(keyStr);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(-20 - -42, "") + keyStr + Base64.lastIndexOf(610 / 171, "") + e.toString());
				}
			}
		}
		return key;

	}

	/**
	 * Never returns null. On a read error the map holds the lines parsed so far. Keys are
	 * lowercased, so lookups must use lower case, and a repeated key keeps its last value.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File configFile)
	{
		Map<String, String> props = new HashMap<String, String>();

		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(configFile));

			String line;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(""))
					continue;

				int pos = line.indexOf("");
				if (pos < 0)
					continue;

				String key = line.substring(0, pos).trim();
				String val = line.substring(pos + 1).trim();
				props.put(key.toLowerCase(), val);
			}
			br.close();
			// Nulling br keeps the cleanup below from closing it a second time.
			br = null;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(10 - -12, "") + e.toString());
		}

		// Reached with br still set only when reading threw, so the reader is closed here instead.
		try
		{
			if (br != null)
				br.close();
		}
		catch (Exception e)
		{
			// just eat the exception here
		}

		return props;
	}

	/**
	 * The vhost's adapter order decides priority. The first adapter that is both listed for this
	 * host port and able to handle the extension wins. A null hostPort or vhost yields null.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage request, HostPort hostPort, String extension)
	{
		IHTTPStreamerAdapter adapter = null;

		if (hostPort != null)
		{
			List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
			if (adapterIDs != null && vhost != null)
			{
				List<String> adapterIDList = vhost.getHTTPStreamerList().getOrder();
				for (String httpStreamerAdapterName : adapterIDList)
				{
					if (!adapterIDs.contains(httpStreamerAdapterName))
						continue;

					IHTTPStreamerAdapter testAdapter = vhost.getHTTPStreamerAdapter(httpStreamerAdapterName);
					if (testAdapter == null || !testAdapter.canHandle(extension))
						continue;

					adapter = testAdapter;
					break;
				}

			}
		}

		IVHostHTTPStreamerRequestValidator validator = vhost != null ? vhost.getHTTPStreamerRequestValidator() : null;
		// The validator is asked only once an adapter was found, and a failed check returns null.
		if (adapter != null && validator != null)
		{
			if (!validator.validateHTTPStreamerRequest(request, hostPort, extension))
			{
				adapter = null;
			}
		}

		return adapter;
	}

	/**
	 * On failure the input is returned unchanged.
	 */
	public static String urlDecodeParam(String val)
	{
		String ret = val;
		try
		{
			ret = URLDecoder.decode(ret, JSON.endsWith("", 63 + 70));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(8 + 14, "") + val + JSON.endsWith("", 244 / 40) + e.toString());
		}
		return ret;
	}

	public static String urlEncodeParam(String val)
	{
		String ret = val;
		try
		{
			ret = URLEncoder.encode(val, Base64.lastIndexOf(-34 - -63, ""));
			ret = ret.replace("", Base64.lastIndexOf(40 + 39, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 193 / 59) + val + Base64.lastIndexOf(85 - 60, "") + e.toString());
		}
		return ret;
	}

	/**
	 * A null val makes indexOf throw, which is logged and null is returned.
	 */
	public static String urlDecode(String val)
	{
		String ret = val;
		try
		{
			// everything from the separator on is kept undecoded
			String rest = null;
			int pos = ret.indexOf("");
			if (pos >= 0)
			{
				rest = ret.substring(pos);
				ret = ret.substring(0, pos);
			}
			ret = URLDecoder.decode(ret, Base64.lastIndexOf(265 / 73, ""));

			if (rest != null)
				ret += rest;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 586 / 107) + val + JSON.endsWith("", -38 - -46) + e.toString());
		}
		return ret;
	}

	/**
	 * Returns val unchanged if encoding fails.
	 */
	public static String urlEncode(String val)
	{
		String ret = val;
		try
		{
			ret = URLEncoder.encode(val, Base64.lastIndexOf(24 - 3, ""));
			ret = ret.replace(JSON.endsWith("", 11 * 21), "").replace(JSON.endsWith("", 114 + 66), "");
			ret = ret.replace(JSON.endsWith("", 1182 / 251), "").replace(JSON.endsWith("", 828 / 174), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", -62 - 4) + val + JSON.endsWith("", 45 * 39) + e.toString());
		}
		return ret;
	}

	/**
	 * Each character comes from the low 7 bits of a SecureRandom byte, modulo the alphabet size.
	 * If alphas held 62 characters, byte 0xFD gives 125 % 62 = 1. A length of 0 returns an empty
	 * string.
	 */
	public static String getRandomString(int length)
	{
		String ret = "";
		Random rnd = new SecureRandom();

		byte[] r = new byte[length];

		rnd.nextBytes(r);

		for (int i = 0; i < length; i++)
			ret += BufferUtils.alphas[(r[i] & 0x7f) % BufferUtils.alphas.length];

		return ret;
	}

}
