package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// MD5 hashes and the digest authentication responses built on them (RFC 2069, RFC 2617)
public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			// The text is hashed as UTF-8; the result is null only if the platform lacks MD5.
			return MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	public static String generateHash(String str)
	{
		byte[] hash = generateHashBytes(str);
		return hash == null ? null : BufferUtils.encodeHexString(hash);
	}

	// the RTSP response: MD5(HA1:nonce:HA2)
	public static String generateAuth(String method, String uri, String user, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		// HA1 is MD5(user:realm:password) and HA2 is MD5(method:uri), each as the BufferUtils hex
		// string before joining.
		return generateHash(generateHash(user + ":" + realm + ":" + password) + ":" + nonce + ":" + generateHash(method + ":" + uri));
	}

	// the HTTP response: MD5(HA1:nonce:nc:cnonce:qop:HA2) when a qop is given, else as generateAuth
	public static String generateAuthHTTP(String method, String uri, String user, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		// An empty qop counts as none; nc and cnonce go in exactly as given.
		if (qop == null || qop.length() == 0)
			return generateAuth(method, uri, user, password, realm, nonce, qop, nc, cnonce);
		return generateHash(generateHash(user + ":" + realm + ":" + password) + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + generateHash(method + ":" + uri));
	}
}
