/*
 * Tests that checkReferrer allows access when either the referer URL's host or the client address
 * is on the list, and denies all access when the list is null.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecurityUtilsTest
{
	@Test
	public void allowsARefererHostOrAddressOnTheList()
	{
		String[] allowed = {"www.example.com", "127.0.0.1"};
		assertTrue(SecurityUtils.checkReferrer("http://www.example.com/player.swf", "10.1.1.1", allowed));
		assertTrue("by address", SecurityUtils.checkReferrer("http://other.org/p.swf", "127.0.0.1", allowed));
		// This host begins with an allowed host but is a different host, so it is refused.
		assertFalse("whole host only", SecurityUtils.checkReferrer("http://www.example.com.evil.org/p.swf", "10.1.1.1", allowed));
		assertFalse(SecurityUtils.checkReferrer("http://other.org/p.swf", "10.1.1.1", allowed));
		assertFalse("no list, no access", SecurityUtils.checkReferrer("http://www.example.com/", "127.0.0.1", null));
	}
}
