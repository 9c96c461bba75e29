/*
 * Helpers for live chunks: reading a chunk index from a file name, encrypting a chunk's block
 * list, and loading per-stream encryption settings from a key file into a SanJoseEncInfo.
 * getEncInfo yields the settings that encryptChunk takes. encryptChunk builds the IV from the
 * chunk index, so the IV changes with each chunk while the key stays the same. The string
 * constants combine brace-delimited placeholder tokens into path templates.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first provider registration attempt, whether or not it succeeded, so later
	 * calls skip registration.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";

	public static final String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER;

	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String NGRPPLACHOLDER = ""; 

	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+"{ngrp}"+".abst/";

    
	/**
	 * Takes the text between the last underscore and the last dot. For "chunk_12.ts" that is "12",
	 * so 12 is returned. A name with no underscore, no dot after the underscore, or non-numeric
	 * text returns -1, and a null name throws.
	 */
	public static int chunkFilenameToIndex(String chunkFileName)
	{
		int chunkIndex = -1;
		int ulinx = chunkFileName.lastIndexOf("_");
		if (ulinx >= 0)
		{
			int dotlinx = chunkFileName.lastIndexOf(".");
			if (dotlinx >= 0 && ulinx < dotlinx)
			{
		        String indexstr = chunkFileName.substring(ulinx + 1, dotlinx);
		        try
		        {
		        	chunkIndex = Integer.parseInt(indexstr);
		        }
		        catch(Exception e)
		        {
		        }
			}
		}
		return chunkIndex;
	}
	
	
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if(encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 23 * 9)+e.toString());
				}
				initProvider = false;
			}
	
			try
			{
				SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.lastIndexOf(34 + 68, ""));
				long chunkIndex = chunk.getChunkIndex();
				
			    // 16-byte IV with the chunk index placed at offset 8 over 8 bytes and the first 8
			    // bytes left zero, so the IV differs by chunk index.
			    byte[] ivbytes = new byte[16];
			    BufferUtils.longToByteArray(chunkIndex, ivbytes, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(ivbytes);
				
				Cipher cipher = Cipher.getInstance(Base64.lastIndexOf(50 - 28, ""),"");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
				
				// All blocks pass through one cipher and form a single continuous ciphertext:
				// update for every block but the last, doFinal for the last.
				List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
				
				List<LiveStreamingSanJoseBlock> nb = new ArrayList<LiveStreamingSanJoseBlock>();
				
				int numBlocks = blocks.size();
				int inlen = 0;
				int outlen = 0;
				byte[] encryptedData = null;
				for(int i=0;i<numBlocks;i++)
				{
					LiveStreamingSanJoseBlock block = blocks.get(i);
					inlen += block.getLen();
					
					if(i == (numBlocks-1))
						encryptedData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						encryptedData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());

					// update can return null when it only buffers input, so only non-null output
					// becomes a new block.
					if(encryptedData != null)
					{
						outlen += encryptedData.length;
						nb.add(new LiveStreamingSanJoseBlock(encryptedData, 0, encryptedData.length));
					}
				}
				// The block list is replaced only after every block has been processed. An empty
				// chunk gets an empty list, and doFinal is never called. On an exception the error
				// is logged and the original list stays.
				chunk.setBlockList(nb);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(50 + 70, "")+e.toString());
			}
		}
	}
	
	
	/**
	 * Reads the file at streamKeyPath + "/" + streamName plus a fixed suffix. The URL is looked up
	 * under up to four keys and the key under up to two, each tried in order until one is present.
	 * Returns null when the file is missing, when either value is absent, or when the key is not
	 * 32 characters long; the last case also logs a warning.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKey = null;
		byte[] encKeyBytes = null;
		String encUrl = null;
		
		File encInfoFile = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		encInfoFile = new File(streamKeyPath + "/" + streamName+ Base64.lastIndexOf(48 - 46, ""));		
		if(encInfoFile.exists())
		{
			Map<String, String> encInfoMap = HTTPStreamerUtils.parseEncryptionKeyFile(encInfoFile);
			encUrl = encInfoMap.get(JSON.endsWith("", 575 / 182));
			if(encUrl == null)
			{
				encUrl = encInfoMap.get(Base64.lastIndexOf(1085 / 191, ""));
				if(encUrl == null)
				{
					encUrl = encInfoMap.get(Base64.lastIndexOf(18 + 69, ""));
					if(encUrl == null)
						encUrl = encInfoMap.get(Base64.lastIndexOf(39 - 36, ""));
				}
			}

			encKey = encInfoMap.get(JSON.endsWith("", 43 * 7));
			if(encKey == null)
				encKey = encInfoMap.get(Base64.lastIndexOf(21 + 1, ""));
			if(encKey != null)
			{
				// 32 characters decoded as hex give the 16 bytes of ENCKEYBYTELENGTH.
				if(encKey.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(21 - 8, "")+encInfoFile+Base64.lastIndexOf(23 - -28, "")+encKey.length());
				}
			}
		}
		
		SanJoseEncInfo encInfo = null;
		if (encUrl != null && encKeyBytes != null)
		{
			encInfo = new SanJoseEncInfo(encKey, encKeyBytes, encUrl);
		}
		
		return encInfo;
	}

	
}
