package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake. A client handshake (C1) with a zero version is answered with its echo; a
 * client with a version signs C1 with a digest, which the server finds and answers with a signed
 * S2. The server's own S1 is signed the same way. The *_wowz1 handshakes are the ones this server
 * sends to tell another one that it speaks the WOWZ framing (first 64 bytes compared).
 */
public class RequestConnectHandshake
{
	/**
	 * C1, S1 and S2 are 1536 bytes each.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	/**
	 * Length of an HMAC-SHA256 digest.
	 */
	private static final int DIGEST_SIZE = 32;

	/** Answers an encrypted handshake (type 6) and sets the client's encryption; none by default. */
	public static ISecureHandshakeProvider rtmpTransportSecureHandshakeProvider = null;

	public interface ISecureHandshakeProvider
	{
		public byte[] generateServerHandshake(Client client, byte[] clientHandshake, int offset, int digestOffset);
	}

	private static final byte[] keyTail = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D };
	/**
	 * Only the first 30 bytes (the text) key the client digest check.
	 */
	private static final byte[] playerKey = concat("Genuine Adobe Flash Player 001".getBytes(), keyTail);
	/**
	 * The first 36 bytes (the text) sign this server's own handshakes; all 68 bytes derive the S2
	 * key.
	 */
	private static final byte[] serverKey = concat("Genuine Adobe Flash Media Server 001".getBytes(), keyTail);

	/**
	 * Fixed seeds give the same bytes on every run; the _wowz1 handshakes differ from the plain
	 * ones.
	 */
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(1, false);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createHandshake(2, false);
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(3, true);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createHandshake(4, true);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len, int skipOffset)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			// A negative skipOffset hashes the whole range.
			if (skipOffset < 0)
				mac.update(data, offset, len);
			else
			{
				// everything but the digest itself
				mac.update(data, offset, skipOffset);
				mac.update(data, offset + skipOffset + DIGEST_SIZE, len - skipOffset - DIGEST_SIZE);
			}
			return mac.doFinal();
		}
		catch (Exception e)
		{
			// Any failure of the JCE MAC comes out as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	private static int digestOffset(byte[] b, int offset, int scheme)
	{
		// Scheme 0 sums the 4 bytes at 8, scheme 1 those at 772. The digest lies sum % 728 past
		// those 4 bytes; e.g. bytes 1,2,3,4 at 8 give 10 + 8 + 4 = 22. At most 727 + 776 + 32 =
		// 1535, inside the handshake.
		int base = scheme == 0 ? 8 : 772;
		int sum = (b[offset + base] & 0xff) + (b[offset + base + 1] & 0xff) + (b[offset + base + 2] & 0xff) + (b[offset + base + 3] & 0xff);
		return (sum % 728) + base + 4;
	}

	/**
	 * Client handshakes carry a zero version (answered by an echo); server handshakes are signed.
	 */
	private static byte[] createHandshake(int seed, boolean server)
	{
		byte[] b = new byte[HANDSHAKE_SIZE];
		new Random(seed).nextBytes(b);
		// The first 8 bytes, time and version, start as zero.
		for (int i = 0; i < 8; i++)
			b[i] = 0;
		if (server)
		{
			// A non-zero version in bytes 4..7 marks a signed handshake; its digest goes at the
			// scheme 0 offset.
			b[4] = 3;
			b[5] = 5;
			b[6] = 1;
			b[7] = 1;
			int digestOffset = digestOffset(b, 0, 0);
			System.arraycopy(hmac(serverKey, 36, b, 0, HANDSHAKE_SIZE, digestOffset), 0, b, digestOffset, DIGEST_SIZE);
		}
		return b;
	}

	/**
	 * @return the offset of the client's digest in its handshake (relative to offset), or -1
	 */
	public static int getClientHandshakeLocation(byte[] b, int offset)
	{
		// Tries scheme 0, then scheme 1; the first match wins.
		for (int scheme = 0; scheme < 2; scheme++)
		{
			int digestOffset = digestOffset(b, offset, scheme);
			byte[] digest = hmac(playerKey, 30, b, offset, HANDSHAKE_SIZE, digestOffset);
			boolean match = true;
			for (int i = 0; i < DIGEST_SIZE && match; i++)
				match = digest[i] == b[offset + digestOffset + i];
			if (match)
				return digestOffset;
		}
		WMSLoggerFactory.getLogger(RequestConnectHandshake.class).debug("RequestConnectHandshake.getClientHandshakeLocation: no client digest");
		return -1;
	}

	/**
	 * S2 for a client that signed its handshake: random bytes signed with a key made from the client's
	 * digest; the echo of C1 if the digest was not found.
	 */
	public static byte[] generateServerHandshake(byte[] b, int offset, int digestOffset, boolean isEncrypted)
	{
		byte[] response = new byte[HANDSHAKE_SIZE];
		// With no digest found, S2 is the echo of C1.
		if (digestOffset < 0)
		{
			System.arraycopy(b, offset, response, 0, HANDSHAKE_SIZE);
			return response;
		}
		new Random().nextBytes(response);
		// The key is the HMAC of the client's 32-byte digest under the full server key. The last
		// 32 bytes of S2 sign its first 1504.
		byte[] key = hmac(serverKey, serverKey.length, b, offset + digestOffset, DIGEST_SIZE, -1);
		byte[] signature = hmac(key, key.length, response, 0, HANDSHAKE_SIZE - DIGEST_SIZE, -1);
		System.arraycopy(signature, 0, response, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return response;
	}

	/**
	 * S1 of an encrypted handshake, made by the secure handshake provider.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] b, int offset, int digestOffset, boolean isEncrypted)
	{
		// The provider must be set first; it is null by default.
		return rtmpTransportSecureHandshakeProvider.generateServerHandshake(client, b, offset, digestOffset);
	}

	public static byte getServerHandshakeType(byte clientType)
	{
		// Type 6 is answered with 6; every other type with 3.
		return clientType == 6 ? (byte)6 : (byte)3;
	}

	/**
	 * C2 of this server as a client: the echo of the server's S1.
	 */
	public static byte[] generateClientHandshake(byte[] b, int offset)
	{
		// A new array of 1536 bytes; b needs that many bytes from offset.
		byte[] response = new byte[HANDSHAKE_SIZE];
		System.arraycopy(b, offset, response, 0, HANDSHAKE_SIZE);
		return response;
	}

	public static byte[] generateWOWZClientHandshake(byte[] b, int offset)
	{
		return generateClientHandshake(b, offset);
	}
}
