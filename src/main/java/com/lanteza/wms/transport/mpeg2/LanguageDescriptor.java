/*
 * Decodes a language descriptor's data into 4-byte entries keyed by their three-letter code, kept
 * in arrival order.
 */
package com.lanteza.wms.transport.mpeg2;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

// ISO 639 language descriptor (tag 10): a language code and audio type per entry
public class LanguageDescriptor extends Descriptor
{
	public Map<String, LanguageCode> codes = new LinkedHashMap<String, LanguageCode>();

	public class LanguageCode
	{
		public String code = null;
		public int audioType = 0;
	}

	public LanguageDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}

	public void decodeDescriptorData(ByteBuffer buffer)
	{
		codes = new LinkedHashMap<String, LanguageCode>();
		// Each entry is 3 code bytes and 1 audio type byte, and a trailing run of fewer than 4
		// bytes is ignored. A repeated code replaces the earlier entry but keeps that entry's
		// place in the map.
		while (buffer.remaining() >= 4)
		{
			byte[] code = new byte[3];
			buffer.get(code);
			LanguageCode languageCode = new LanguageCode();
			// ISO-8859-1 maps each byte to one char, so the code always has 3 chars.
			languageCode.code = new String(code, Charset.forName("ISO-8859-1"));
			languageCode.audioType = buffer.get() & 0xff;
			codes.put(languageCode.code, languageCode);
		}
	}
}
