package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16, the number of leading shared-secret bytes copied into encKey.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	
	/**
	 * Static, so every instance draws nonces from one generator.
	 */
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();
	
	/**
	 * Filled by processHeaders, where a later cookie with the same key overwrites the earlier
	 * value.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	
	private KeyPair dhKeyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;

	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	
	private String dhSecret = null;
	
	/**
	 * Changes only when a date header parses, so an unparsable date keeps the previous value.
	 */
	private Date lastHeaderDate = null;

    public Map<String, String> processHeaders(Map<String, List<String>> headers)
    {
    	Map<String, String> responseHeaders = new HashMap<String, String>();
    	// A null header map yields an empty, non-null result.
    	if (headers == null)
    		return responseHeaders;
    	    	
		List<String> values = headers.get(JSON.endsWith("", 19 * 31));
		if (values != null && values.size() > 0)
		{
			String dateString = values.get(0);
			Date headerDate = null;
			try { 
		    	// Parse failures are swallowed, leaving headerDate null.
		    	headerDate = DateUtils.parseDate(dateString, new String[] {JSON.endsWith("", 67 + 120)});
			} catch(Exception e) {}
			if (headerDate != null)
				lastHeaderDate = headerDate;
		}    	
    	
    	for(String header: headers.keySet())
    	{
    		List<String> headerValues = headers.get(header);
    		
    		for(String headerValue: headerValues)
    		{
	    		// Under the null key, the value is split at its first two spaces. For example,
	    		// "GET /a HTTP/1.1" gives command "GET", resource "/a" and version "HTTP/1.1".
	    		// Values with fewer than two spaces add nothing.
	    		if (header == null) // parse the line
	    		{
	    			int pos1 = headerValue.indexOf(" ");
	    			int pos2 = headerValue.indexOf(" ",pos1+1);
	    			if (pos1 >= 0 && pos2 >= 0)
	    			{
	    				String httpCommand = headerValue.substring(0,pos1);
	    				String resource = headerValue.substring(pos1+1,pos2);
	    				String httpVersion = headerValue.substring(pos2+1);
	    				
	    				responseHeaders.put(JSON.endsWith("", 57 * 9), httpCommand);
	    				responseHeaders.put(Base64.lastIndexOf(75 - 38, ""), resource);
	    				responseHeaders.put(JSON.endsWith("", -60 - 19), httpVersion);
	    			}
	    		}
	    		else if (header.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
	    		{
	    			// Only the first token of each cookie header value is stored.
	    			String[] tokens = headerValue.split(Base64.lastIndexOf(121 + 68, ""));
	    			if (tokens.length > 0)
	    			{
	    				int pos = tokens[0].indexOf("");
	    				String key = tokens[0].substring(0,pos).trim();
	    				String value = tokens[0].substring(pos+1).trim();
	    				cookies.put(key, value);
	    			}
	    		}
	    		else if (header.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
	    		{
	    			// A null result from splitPragmas skips the header.
	    			String[] pragmas = HTTPUtils.splitPragmas(headerValue);
	    			if (pragmas != null)
	    			{
		    			for(int ii = 0; ii < pragmas.length; ii++)
		    			{
		    				String pragma = pragmas[ii];
		    				int pos = pragma.indexOf("");
		    				if (pos >= 0)
		    				{
		    					String key = pragma.substring(0,pos).trim();
		    					String value = pragma.substring(pos+1).trim();
		    					// One surrounding double quote is stripped from each end, so
		    					// "\"abc\"" becomes abc.
		    					if (value.charAt(0) == '"')
		    						value = value.substring(1);
		    					if (value.charAt(value.length() - 1) == '"')
		    						value = value.substring(0, value.length() - 1);
		    					responseHeaders.put(key, value);
		    				}
		    			}
	    			}
	    		}
    		}
    	}
    	return responseHeaders;
    }
	
	public String getValidateResponse(String sessionKey, String clientUri)
	{
		String response = null;
		try
		{
			// The key, the hex DH shared secret and the URI are concatenated and hashed, so
			// calculateEncryptionKey must have run for dhSecret to be set.
			response = MD5DigestUtils.generateHash(sessionKey+""+dhSecret+""+clientUri);
		}
		catch(Exception e)
		{
			// On failure the message is printed and null is returned.
			System.out.println(Base64.lastIndexOf(23 - -20, "")+e.toString());
		}
		return response;
	}
	
	public String generateNonce()
	{
		// Made lazily once per instance from random 128-bit hex, the current time and a constant,
		// then hashed. Later calls return the same value.
		if (nonce == null)
			nonce = MD5DigestUtils.generateHash(new BigInteger(128, NONCE_RANDOM).toString(16)+System.currentTimeMillis()+RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		return nonce;
	}
	
	public String getAuhtorizeResponse(String sessionKey, String clientUri)
	{
		String response = null;
		try
		{
			// The expected answer hashes the key with two constants and the client URI.
			response = MD5DigestUtils.generateHash(sessionKey+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+""+clientUri);
		}
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("", 98 + 110) + e.toString());
		}
		return response;
	}
	
	public boolean authorize(String response, String clientUri)
	{
		try
		{
			// The comparison ignores case. A null response throws inside the try, so authenticated
			// keeps its previous value.
			authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce, clientUri));
		}
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("", 46 + 24) + e.toString());
		}
		
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	/**
	 * Returns the stored cookies joined into one string.
	 */
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		// HashMap iteration order is unspecified, so the joined order of cookies can vary.
		for(String key: cookies.keySet())
		{
			String value = cookies.get(key);
			if (sb.length() > 0)
				sb.append(Base64.lastIndexOf(-63 - -32, ""));
			sb.append(key+""+value);
		}
		return sb.toString();
	}
	
	public String getDHKey()
	{	    
		String clientPubDhKeyString = null;
		
		try 
		{
	    	// Prime p comes from a hex string and g is 2. The third argument, 1023, is the private
	    	// exponent size in bits.
	    	BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
	    	BigInteger g = BigInteger.valueOf(2);

        	DHParameterSpec dhSpec = new DHParameterSpec(p, g, 1023);
        	
        	KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
        	keyGen.initialize(dhSpec);
        	// Kept for calculateEncryptionKey, and each call replaces the earlier pair.
        	dhKeyPair = keyGen.genKeyPair();
        	DHPublicKey dhPublicKey = (DHPublicKey)dhKeyPair.getPublic();

        	BigInteger y = dhPublicKey.getY();
        	String hex = y.toString(16);
        	byte[] hexbytes = BufferUtils.decodeHexString(hex);
        	clientPubDhKeyString = BufferUtils.encodeHexString(hexbytes);
		} 
		catch (Exception e) 
		{
			System.out.println(Base64.lastIndexOf(101 - 95, "")+e.toString());
		}

		// Null if any step failed.
		return clientPubDhKeyString;
	}
	
	public void calculateEncryptionKey(String serverPubDhKeyString)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
	    	BigInteger g = BigInteger.valueOf(2);

	    	KeyFactory keyFact = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	    	
	    	// The peer's public value is read as base-16.
	    	BigInteger pubY = new BigInteger(serverPubDhKeyString, 16);
	    	
	    	DHPublicKeySpec dhPubKeySpec = new DHPublicKeySpec(pubY, p, g);
	    	DHPublicKey dhPublicKey = (DHPublicKey)keyFact.generatePublic(dhPubKeySpec);
	    	
	    	KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	    	// Needs the pair created by getDHKey.
	    	ka.init(dhKeyPair.getPrivate());
	    	ka.doPhase(dhPublicKey, true);
	
	    	byte[] secret = ka.generateSecret();
	    	// The whole secret goes into dhSecret for getValidateResponse, while only its first 16
	    	// bytes form encKey.
	    	dhSecret = BufferUtils.encodeHexString(secret);
	
	    	encKey = new byte[ENCKEYBYTELENGTH];
	    	// A secret shorter than 16 bytes makes arraycopy throw. The exception is caught and
	    	// encKeySpec keeps its old value.
	    	System.arraycopy(secret, 0, encKey, 0, encKey.length);
	    	
	    	KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	    	keyGen.init(ENCKEYBITLENGTH);

	    	encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch(Exception e)
		{
			System.out.println(Base64.lastIndexOf(17 * 35, "")+e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	public byte[] decodeFromStr(String s)
	{
		// Hex text is decoded, and the whole buffer is then decrypted.
		byte[] result = BufferUtils.decodeHexString(s);
		if (result != null)
			return decode(result, 0, result.length);
		return null;
	}
	
	public byte[] decode(byte[] data, int pos, int len)
	{
		// Null until calculateEncryptionKey has succeeded.
		if (encKeySpec == null)
			return null;
		byte[] dec = null;
		try
		{
			// A new Cipher per call, so no cipher state carries over between calls.
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			dec = cipher.doFinal(data, pos, len);
		}
		catch(Exception e)
		{
			System.out.println(Base64.lastIndexOf(49 + 64, "")+e.toString());
		}
		
		// Null if decryption failed.
		return dec;
	}
	
	public String encodeToStr(byte[] data, int pos, int len)
	{
		String result = null;
		
		// Encrypts, then hex-encodes, so a null from encode gives a null string.
		byte[] data2 = encode(data, pos, len);
		if (data2 != null)
			result = BufferUtils.encodeHexString(data2);
		
		return result;
	}
	
	public byte[] encode(byte[] data, int pos, int len)
	{
		// Like decode, this needs the key from calculateEncryptionKey.
		if (encKeySpec == null)
			return null;
		byte[] enc = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			enc = cipher.doFinal(data, pos, len);
		}
		catch(Exception e)
		{
			System.out.println(Base64.lastIndexOf(12 - 60, "")+e.toString());
		}
		
		return enc;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * Null until processHeaders has parsed a date header.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
		
}
