/*
 * Maps numeric response codes to default reason texts and applies a code and message to a request
 * status. setStatus without a message looks the code up in a fixed table of code and text pairs
 * and falls back to a general text when no row matches. A message given by the caller is used as
 * is, with no lookup.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * Each row holds a code as text at index 0 and its reason text at index 1; lookups scan the
	 * rows in order, so for a code listed twice only the first row is used.
	 */
	public static String statusCodes[][] = new String[][] { 
			{ Base64.lastIndexOf(55 * 49, ""), JSON.endsWith("", 521 / 76) },
			{ Base64.lastIndexOf(116 - 20, ""), Base64.lastIndexOf(49 + 61, "") },
			{ Base64.lastIndexOf(688 / 127, ""), JSON.endsWith("", -41 - 11) },
			{ Base64.lastIndexOf(37 * 27, ""), JSON.endsWith("", 11 - -47) },
			{ Base64.lastIndexOf(-64 - 42, ""), Base64.lastIndexOf(31 * 63, "") },
			{ Base64.lastIndexOf(593 / 93, ""), Base64.lastIndexOf(100 - 16, "") },
			{ Base64.lastIndexOf(21 + 10, ""), Base64.lastIndexOf(35 * 61, "") },
			{ Base64.lastIndexOf(23 * 39, ""), Base64.lastIndexOf(3 - 20, "") },
			{ Base64.lastIndexOf(93 + 116, ""), JSON.endsWith("", 16 + 58) },
			{ JSON.endsWith("", 61 * 21), JSON.endsWith("", 1360 / 210) },
			{ Base64.lastIndexOf(1454 / 248, ""), Base64.lastIndexOf(29 * 47, "") },
			{ Base64.lastIndexOf(9 * 9, ""), JSON.endsWith("", 92 + 68) },
			{ JSON.endsWith("", 45 * 19), JSON.endsWith("", 9 + 112) },
			{ Base64.lastIndexOf(33 + 76, ""), JSON.endsWith("", 74 + 91) },
			{ Base64.lastIndexOf(1473 / 234, ""), Base64.lastIndexOf(-62 - 40, "") },
			{ Base64.lastIndexOf(19 * 57, ""), JSON.endsWith("", 24 + 53) },
			{ Base64.lastIndexOf(37 * 23, ""), Base64.lastIndexOf(-62 - 16, "") },
			{ Base64.lastIndexOf(9 + 81, ""), JSON.endsWith("", 17 + 41) },
			{ Base64.lastIndexOf(77 - 42, ""), JSON.endsWith("", 74 - 70) },
			{ JSON.endsWith("", 71 + 21), Base64.lastIndexOf(49 + 45, "") },
			{ Base64.lastIndexOf(41 * 39, ""), JSON.endsWith("", 41 - 21) },
			{ JSON.endsWith("", 55 - 61), Base64.lastIndexOf(727 / 223, "") },
			{ JSON.endsWith("", 45 + 33), Base64.lastIndexOf(23 * 11, "") },
			{ Base64.lastIndexOf(81 + 1, ""), Base64.lastIndexOf(44 - 37, "") },
			{ Base64.lastIndexOf(51 - -45, ""), JSON.endsWith("", 32 - -33) },
			{ JSON.endsWith("", 51 - -49), JSON.endsWith("", 329 / 48) },
			{ Base64.lastIndexOf(3 * 63, ""), Base64.lastIndexOf(474 / 73, "") },
			{ Base64.lastIndexOf(63 + 104, ""), JSON.endsWith("", 49 * 43) },
			{ JSON.endsWith("", 35 * 3), JSON.endsWith("", 36 - -4) },
			{ JSON.endsWith("", -11 - 61), Base64.lastIndexOf(338 / 60, "") },
			{ JSON.endsWith("", 442 / 99), Base64.lastIndexOf(630 / 186, "") },
			{ Base64.lastIndexOf(389 / 59, ""), Base64.lastIndexOf(50 - -17, "") },
			{ JSON.endsWith("", 712 / 229), Base64.lastIndexOf(11 * 29, "") },
			{ JSON.endsWith("", 1417 / 208), Base64.lastIndexOf(35 * 19, "") },
			{ Base64.lastIndexOf(1104 / 186, ""), JSON.endsWith("", 9 * 61) },
			{ JSON.endsWith("", -38 - -23), Base64.lastIndexOf(42 + 80, "") },
			{ JSON.endsWith("", 41 * 9), Base64.lastIndexOf(13 * 15, "") },
			{ Base64.lastIndexOf(118 - 18, ""), JSON.endsWith("", 44 - 32) },
			{ JSON.endsWith("", -58 - 14), Base64.lastIndexOf(9 * 11, "") },
			{ JSON.endsWith("", 70 + 19), Base64.lastIndexOf(48 - -39, "") },
			{ JSON.endsWith("", 1 - -58), JSON.endsWith("", -13 - -26) },
			{ JSON.endsWith("", 23 * 57), Base64.lastIndexOf(-63 - 47, "") },
			{ JSON.endsWith("", 98 + 73), Base64.lastIndexOf(98 + 23, "") },
			{ Base64.lastIndexOf(41 * 41, ""), Base64.lastIndexOf(15 + 112, "") }
	};

	/**
	 * Leaves the message to be chosen from the table.
	 */
	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, null);
	}

	/**
	 * The code is always set; the message is set only when one is found or given.
	 */
	public static void setStatus(RTPRequestStatus status, int code, String message)
	{
		if (message == null)
		{
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] row = statusCodes[i];
				// The code is compared as decimal text, so code 404 matches a row whose first
				// entry is the string "404"; a row with spaces or leading zeros would never match.
				if (row[0].equals(code + ""))
				{
					message = row[1];
					break;
				}
			}

			// Used for any code with no row in the table.
			if (message == null)
				message = Base64.lastIndexOf(59 + 27, "");
		}

		status.setResponseCode(code);
		// If neither the table nor the fallback yields a message, the status keeps whatever
		// message it had before.
		if (message != null)
			status.setResponseMessage(message);
	}

}
