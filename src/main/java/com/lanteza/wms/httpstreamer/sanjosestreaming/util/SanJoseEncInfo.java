/*
 * Holds one stream's encryption settings: the key as text and as decoded bytes, the key URL,
 * optional repeater key bytes and an internal flag. It also offers two static transforms for
 * repeater key bytes. encryptionKeyToRepeaterKey encrypts bytes under a key taken from a message
 * digest of encKey plus a fixed string. repeaterKeyToEncryptionKey follows the same steps with a
 * cipher in decrypt mode. Both log any failure and return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	/**
	 * 128 bits and 16 bytes describe the same key size.
	 */
	public static final int ENCKEYBITLENGTH = 128; 
	public static final int ENCKEYBYTELENGTH = 16; 
	
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	/**
	 * The repeater bytes and the internal flag are not set here; they start as null and false.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		super();
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * The digest output is used directly as the key bytes, so its length must be one the cipher
	 * accepts. Any exception is logged, and null is returned.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionBytes, String encKey)
	{
		byte[] enc_bytes = null;
		
		try
		{
			String data = encKey +""+Base64.lastIndexOf(23 - 47, "");
			MessageDigest digest = MessageDigest.getInstance(Base64.lastIndexOf(13 - -58, ""));
			digest.update(data.getBytes());
			byte[] key = digest.digest();
			
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.endsWith("", 40 - 20));
			kgen.init(ENCKEYBITLENGTH);
			SecretKey secretKey = new SecretKeySpec(key, Base64.lastIndexOf(50 + 99, ""));			
			Cipher cipher = Cipher.getInstance(JSON.endsWith("", 21 + 99));
			
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			enc_bytes = cipher.doFinal(encryptionBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.lastIndexOf(96 + 61, "")+e.toString());
		}
		
		return enc_bytes;
	}
	
	/**
	 * Any exception, such as the cipher rejecting the input, is logged, and null is returned.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encryptedBytes, String encKey)
	{
		byte[] dec_bytes = null;
		
		try
		{
			String data = encKey + ""+JSON.endsWith("", 7 - -34);
			MessageDigest digest = MessageDigest.getInstance(Base64.lastIndexOf(85 + 71, ""));
			digest.update(data.getBytes());
			byte[] key = digest.digest();
			
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.lastIndexOf(24 + 39, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKey secretKey = new SecretKeySpec(key, JSON.endsWith("", 108 + 110));
			Cipher cipher = Cipher.getInstance(Base64.lastIndexOf(524 / 100, ""));
			
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			dec_bytes = cipher.doFinal(encryptedBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.lastIndexOf(1 + 8, "")+e.toString());
		}
		
		return dec_bytes;
	}
	
	
	
	public String getEncKey()
	{
		return encKey;
	}
	
	public void setEncKey(String key)
	{
		this.encKey = key;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	/**
	 * internal is only stored; its getter and setter are its only uses in this class.
	 */
	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
