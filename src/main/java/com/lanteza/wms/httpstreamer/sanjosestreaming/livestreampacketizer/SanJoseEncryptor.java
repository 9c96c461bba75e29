/*
 * Encrypts chunk bytes with the key from SanJoseEncInfo and an IV derived from the chunk index.
 * init must run for each chunk before encryptChunk. encryptChunk then passes pieces through
 * update, and the call with complete set to true finishes through doFinal. Every failure is only
 * logged, and encryptChunk returns null when it fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor {
	/**
	 * Static, so the provider is registered at most once per class load; the flag is cleared even
	 * when registration throws, so it is not retried.
	 */
	public static boolean initProvider = true;

	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public SanJoseEncryptor() {
	}
	public void init(SanJoseEncInfo baseEncInfo, int chunkIndex) {
		if(initProvider) {
			try {
				SystemUtils.addBouncyCastleSecurityProvider();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(53 * 15, "") + e.toString());
			}
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(baseEncInfo.getEncKeyBytes(), Base64.lastIndexOf(55 - -62, ""));

		// the chunk index fills the low 8 bytes of the 16-byte IV
		byte[] ivBytes = new byte[16];
    	// The upper 8 bytes stay zero, so each chunk index under the same key gets its own IV.
    	BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
        IvParameterSpec specIV = new IvParameterSpec(ivBytes);
        
        try {
			// If getInstance or init throws, the error is only logged and the cipher is not usable
			// for the chunk.
			cipher = Cipher.getInstance(Base64.lastIndexOf(5 * 9, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, specIV);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(48 - -13, "") + e.toString());
		}
	}	
	
	/**
	 * After close, or without init, encryptChunk hits a null cipher, and the caught exception
	 * makes it return null.
	 */
	public void close() {
		keySpec = null;
		cipher = null;		
	}
	
	/**
	 * With complete false, this returns the bytes update produces so far, which may be fewer than
	 * len. With complete true, doFinal flushes the rest, and the cipher is then finished for this
	 * chunk.
	 */
	public byte[] encryptChunk(byte[] buffer, int offset, int len, boolean complete) {
		byte[] outBuffer = null;
		try {
			if(complete)
				outBuffer = cipher.doFinal(buffer, offset, len);
			else
				outBuffer = cipher.update(buffer, offset, len);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 13 + 51) + e.toString());
		}
		return outBuffer;
	}
}
