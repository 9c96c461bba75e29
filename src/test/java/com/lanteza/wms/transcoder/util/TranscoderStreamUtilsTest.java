/*
 * Parses an empty Overlay element and loads it onto a source video passed in two argument
 * positions, with an empty set last. With no alignment given, exactly one overlay must become
 * pending, read and cleared by one call.
 */
package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class TranscoderStreamUtilsTest
{
	@Test
	public void overlayWithoutAlignmentReachesTheSourceVideo() throws Exception
	{
		Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream("<Overlay/>".getBytes("UTF-8"))).getDocumentElement();
		TranscoderStreamSourceVideo sourceVideo = new TranscoderStreamSourceVideo();

		TranscoderStreamUtils.loadConfigOverlay(node, sourceVideo, sourceVideo, new HashSet<Integer>());
		assertEquals(1, sourceVideo.getAndClearPendingOverlays().size());
	}
}
