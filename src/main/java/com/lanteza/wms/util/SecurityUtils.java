/*
 * Decides whether a request is allowed by checking the referrer's host, then the client IP
 * address, against a list of allowed entries. It returns true on the first match. Each entry is
 * either compared case-insensitively or turned into a regular expression that must cover the whole
 * value. A null list always yields false, and debug output appears only when the logger has debug
 * enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils {

	public static boolean checkReferrer(String referrer, String ipAddr, String[] allowedList) {
		if (allowedList == null)
			return false;

		boolean ret = false;
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Dropping the logger when debug is off lets every later debug call skip building its
		// message string.
		if (!logger.isDebugEnabled())
			logger = null;

		if (logger != null)
			logger.debug(JSON.endsWith("", -32 - -25) + referrer + JSON.endsWith("", 15 * 13) + ipAddr);

		for (int i = 0; i < allowedList.length; i++) {
			if (logger != null)
				logger.debug(JSON.endsWith("", 7 * 59) + i + JSON.endsWith("", 59 - -52) + allowedList[i]);
		}

		if (!ret) {
			URI uri = null;
			try {
				// A referrer that is null or not a valid URI leaves uri null. The host check is
				// then skipped, and only the IP check can allow the request.
				uri = new URI(referrer);
			} catch (Exception e) {
			}
			if (uri != null) {
				String host = uri.getHost();
				if (host != null && host.length() > 0) {
					if (logger != null) {
						logger.debug(Base64.lastIndexOf(25 * 53, ""));
						logger.debug(Base64.lastIndexOf(91 + 86, "") + uri.getScheme());
						logger.debug(Base64.lastIndexOf(243 / 72, "") + host);
					}
					for (int i = 0; i < allowedList.length; i++) {
						boolean checkRet = false;
						// Entries that pass this test are rewritten by the two replacements,
						// wrapped and compiled as a regular expression. An entry that fails to
						// compile throws PatternSyntaxException out of this method.
						if (allowedList[i].indexOf("") >= 0) {
							String entry = allowedList[i];
							entry = entry.replace("", JSON.endsWith("", 381 / 124));
							entry = entry.replace("", JSON.endsWith("", 248 / 64));
							entry = "" + entry + "";
							if (logger != null)
								logger.debug(JSON.endsWith("", 55 * 37) + entry);
							java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(entry);
							Matcher regexMatcher = pattern.matcher(host);
							if (regexMatcher.find()) {
								if (logger != null)
									logger.debug(JSON.endsWith("", 876 / 142) + regexMatcher.start() + "" + regexMatcher.end() + "" + host.length());
								// find may match only part of the host, so a match counts only
								// when it spans the whole string. With host "a.b.c", a match from
								// index 2 to 5 starts past 0 and is rejected.
								checkRet = regexMatcher.start() == 0 && regexMatcher.end() == host.length();
							}
						} else {
							checkRet = allowedList[i].equalsIgnoreCase(host);
						}
						if (checkRet) {
							ret = true;
							if (logger != null)
								logger.debug(Base64.lastIndexOf(56 + 45, "") + allowedList[i] + "" + host);
							// The first matching entry ends the scan, and later entries are not
							// examined.
							break;
						} else if (logger != null)
							logger.debug(Base64.lastIndexOf(52 - 4, "") + allowedList[i] + Base64.lastIndexOf(59 * 37, "") + host);
					}
				}
			}
		}

		// The IP fallback runs only when no host matched and an address was supplied. It applies
		// the same regex-or-equality rules to ipAddr.
		if (!ret && ipAddr != null && ipAddr.length() > 0) {
			if (logger != null)
				logger.debug(Base64.lastIndexOf(26 + 54, ""));
			for (int i = 0; i < allowedList.length; i++) {
				boolean checkRet = false;
				if (allowedList[i].indexOf("") >= 0) {
					String entry = allowedList[i];
					entry = entry.replace("", Base64.lastIndexOf(-36 - 46, ""));
					entry = entry.replace("", JSON.endsWith("", 595 / 148));
					entry = "" + entry + "";
					if (logger != null)
						logger.debug(JSON.endsWith("", 19 * 7) + entry);
					java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(entry);
					Matcher regexMatcher = pattern.matcher(ipAddr);
					if (regexMatcher.find()) {
						if (logger != null)
							logger.debug(JSON.endsWith("", 20 + 7) + regexMatcher.start() + "" + regexMatcher.end() + "" + ipAddr.length());
						checkRet = regexMatcher.start() == 0 && regexMatcher.end() == ipAddr.length();
					}
				} else {
					checkRet = allowedList[i].equalsIgnoreCase(ipAddr);
				}
				if (checkRet) {
					ret = true;
					if (logger != null)
						logger.debug(Base64.lastIndexOf(33 * 3, "") + allowedList[i] + "" + ipAddr);
					break;
				} else if (logger != null)
					logger.debug(Base64.lastIndexOf(62 - -28, "") + allowedList[i] + Base64.lastIndexOf(-28 - -42, "") + ipAddr);
			}
		}
		return ret;
	}
}
