/*
 * Builds a PlayReady key info from a fixed key id, content key, license URL, DS_ID and one custom
 * attribute. It checks the generated checksum and PlayReady Object header, and that DVR
 * serialization and clone give back an equal object. headerXML checks the header's length fields
 * and returns its XML for text checks.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PlayReadyKeyInfoTest
{
	private static final byte[] KEYID = BufferUtils.decodeHexString("00112233445566778899aabbccddeeff");
	private static final byte[] CONTENTKEY = BufferUtils.decodeHexString("0f0e0d0c0b0a09080706050403020100");

	private static PlayReadyKeyInfo keyInfo()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(KEYID);
		keyInfo.setContentKey(CONTENTKEY);
		keyInfo.setLicenseURL("http://127.0.0.1:8080/license");
		keyInfo.setWRMDSID("dsid-1");
		keyInfo.addWRMCustomAttribute("CID", "content-1");
		return keyInfo;
	}

	private static String headerXML(byte[] pro)
	{
		// The PlayReady Object is little-endian: total length, record count 1, record type 1 (a
		// rights management header), record length, then the XML in UTF-16LE. That makes 4 + 2 + 2
		// + 2 = 10 header bytes.
		assertEquals(pro.length, BufferUtils.byteArrayToInt(pro, 0, 4, true));
		assertEquals(1, BufferUtils.byteArrayToInt(pro, 4, 2, true));
		assertEquals(1, BufferUtils.byteArrayToInt(pro, 6, 2, true));
		assertEquals(pro.length - 10, BufferUtils.byteArrayToInt(pro, 8, 2, true));
		return new String(pro, 10, pro.length - 10, StandardCharsets.UTF_16LE);
	}

	@Test
	public void protectionHeaderCarriesKeyIdInGuidOrderAndItsChecksum() throws Exception
	{
		PlayReadyKeyInfo keyInfo = keyInfo();
		keyInfo.generateChecksum();

		// GUID order reverses the first three groups of the key id: 00112233 becomes 33221100,
		// 4455 becomes 5544 and 6677 becomes 7766. The last 8 bytes stay as they are.
		byte[] guid = BufferUtils.decodeHexString("3322110055447766" + "8899aabbccddeeff");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CONTENTKEY, "AES"));
		// The expected checksum is the first 8 bytes of the GUID-order key id encrypted with
		// AES-ECB under the content key.
		byte[] checksum = Arrays.copyOf(cipher.doFinal(guid), 8);
		assertArrayEquals(checksum, keyInfo.getChecksum());

		String xml = headerXML(keyInfo.getProtectionHeaderBytes());
		assertTrue(xml, xml.contains("<KID>" + Base64.encodeBytes(guid, Base64.DONT_BREAK_LINES) + "</KID>"));
		assertTrue(xml, xml.contains("<CHECKSUM>" + Base64.encodeBytes(checksum, Base64.DONT_BREAK_LINES) + "</CHECKSUM>"));
		assertTrue(xml, xml.contains("<LA_URL>http://127.0.0.1:8080/license</LA_URL>"));
		assertTrue(xml, xml.contains("<DS_ID>dsid-1</DS_ID>"));
		assertTrue(xml, xml.contains("<CUSTOMATTRIBUTES><CID>content-1</CID></CUSTOMATTRIBUTES>"));
		// The string form keeps the key id's own byte order, unlike the KID element.
		assertEquals("00112233-4455-6677-8899-aabbccddeeff", keyInfo.getKeyIdAsString());

		// the header the HLS and DASH streamers use leaves the DS_ID out; AES-CBC keys need the 4.3 header
		keyInfo.setAlgorithmId(2);
		xml = headerXML(keyInfo.getProtectionHeaderBytes(1, 1, 0));
		assertFalse(xml, xml.contains("DS_ID"));
		assertTrue(xml, xml.contains("version=\"4.3.0.0\"") && xml.contains("ALGID=\"AESCBC\""));
	}

	@Test
	public void dvrRebuildsRecordedPlayReadyKeyInfo() throws Exception
	{
		PlayReadyKeyInfo keyInfo = keyInfo();
		keyInfo.generateChecksum();

		byte[] recorded = keyInfo.serialize();
		assertEquals(keyInfo.getSerializeSize(), recorded.length);
		assertEquals(2, recorded[1]);
		// The factory picks the concrete type from the recorded bytes. It gives back a
		// PlayReadyKeyInfo here, and a CupertinoEncInfo that holds one below.
		IDvrEncryptionInfo rebuilt = DvrEncryptionInfoFactory.deserialize(recorded);
		assertEquals(keyInfo, rebuilt);
		assertArrayEquals(keyInfo.getProtectionHeaderBytes(), ((PlayReadyKeyInfo)rebuilt).getProtectionHeaderBytes());

		// as part of the HLS encryption info of a chunk
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.setPlayReadyKeyInfo(keyInfo);
		CupertinoEncInfo rebuiltEncInfo = (CupertinoEncInfo)DvrEncryptionInfoFactory.deserialize(encInfo.serialize());
		assertEquals(keyInfo, rebuiltEncInfo.getPlayReadyKeyInfo());

		PlayReadyKeyInfo copy = (PlayReadyKeyInfo)keyInfo.clone();
		assertNotSame(keyInfo, copy);
		assertEquals(keyInfo, copy);
	}
}
