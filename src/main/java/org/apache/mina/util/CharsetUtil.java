package org.apache.mina.util;

import java.nio.charset.Charset;

// The server's addition to MINA: the charset the server writes its protocol text in.
public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		// The JVM's default charset, so the bytes written depend on the platform's settings.
		return Charset.defaultCharset();
	}
}
