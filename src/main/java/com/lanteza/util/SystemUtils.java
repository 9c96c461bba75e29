/*
 * Constants read once at class load (the default and GMT time zones, the default locale, and
 * operating system flags from os.name), substitution of ${name} placeholders, and registration of
 * the Bouncy Castle security provider found by reflection.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	public static final Locale defaultLocale = Locale.getDefault();

	/**
	 * Lower cased in an English locale so the prefix tests do not depend on the default locale; a
	 * missing property leaves all three flags false.
	 */
	private static final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	public static final boolean IS_OS_WINDOWS = osName.startsWith("windows");
	public static final boolean IS_OS_LINUX = osName.startsWith("linux");
	public static final boolean IS_OS_MAC_OSX = osName.startsWith("mac os x");

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// replaces each ${name} by its value from the map, else the system properties, else the environment
	public static String expandEnvironmentVariables(String str, Map<String, String> values)
	{
		if (str == null)
			return null;
		StringBuilder ret = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			// Stops when there is no further ${ or it has no closing brace; the rest is copied as
			// it stands.
			if (end < 0)
				break;
			String name = str.substring(start + 2, end);
			String value = values == null ? null : values.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			// An unresolved name keeps its ${name} text, so ${NOPE}/x comes back unchanged.
			ret.append(str, pos, start).append(value == null ? str.substring(start, end + 1) : value);
			pos = end + 1;
		}
		return ret.append(str.substring(pos)).toString();
	}

	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		// Loaded by name, so the library is needed only at run time; this throws if it is absent.
		Provider provider = (Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance();
		// A provider with the same name already registered is left in place.
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
	}
}
