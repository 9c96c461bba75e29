/*
 * Covers both ends of the thumbnail HTTP provider. One test drives a frame grab by hand: a
 * GrabResult, an inner class of the provider, is queued on a TranscoderStreamSourceVideo with the
 * wanted size. The grab is then taken off the pending list, filled by a TranscoderFrameGrabRunner
 * from a native frame, and read back as a PNG image. The other test calls onHTTPRequest with proxy
 * request and response objects and checks which response code was set.
 */
package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.transcoder.model.TranscoderFrameGrabHolder;
import com.lanteza.wms.transcoder.model.TranscoderFrameGrabRunner;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class HTTPTranscoderThumbnailTest
{
	@Test
	public void grabbedFrameBecomesTheThumbnailImage() throws Exception
	{
		HTTPTranscoderThumbnail provider = new HTTPTranscoderThumbnail();
		HTTPTranscoderThumbnail.GrabResult grabResult = provider.new GrabResult();
		// The runner encodes the image in this format, and ImageIO reads it back below.
		grabResult.imageFormat = "png";

		// the provider asks the source video for a frame; the scaler hands the grabbed frame to a runner
		TranscoderStreamSourceVideo sourceVideo = new TranscoderStreamSourceVideo();
		sourceVideo.grabFrame(grabResult, 2, 1);
		// Taking the pending grabs also clears them, so the second call finds none and each grab
		// runs once.
		List<TranscoderFrameGrabHolder> grabs = sourceVideo.getAndClearPendingFrameGrabs();
		assertEquals(1, grabs.size());
		assertEquals(0, sourceVideo.getAndClearPendingFrameGrabs().size());

		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		// Uses the grab's requested size of 2 by 1.
		frame.setWidth(grabs.get(0).width);
		frame.setHeight(grabs.get(0).height);
		// BGRA: one red and one blue pixel
		frame.setBytes(new byte[] {0, 0, (byte)255, (byte)255, (byte)255, 0, 0, (byte)255});
		new TranscoderFrameGrabRunner(grabs.get(0), frame).run();

		byte[] png = grabResult.getBytes();
		assertNotNull(png);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(2, image.getWidth());
		assertEquals(1, image.getHeight());
		// Masking off the alpha byte leaves 0xff0000 for red and 0x0000ff for blue.
		assertEquals(0xff0000, image.getRGB(0, 0) & 0xffffff);
		assertEquals(0x0000ff, image.getRGB(1, 0) & 0xffffff);
	}

	@Test
	public void requestWithoutStreamGets404() throws Exception
	{
		final int[] responseCode = new int[] {200};
		// Every request method returns null, so the provider gets no stream details from the
		// request.
		IHTTPRequest req = (IHTTPRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IHTTPRequest.class}, (proxy, method, args) -> null);
		// Records the code passed to setResponseCode. It starts at 200, so if no code were set the
		// 404 check would fail.
		IHTTPResponse resp = (IHTTPResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IHTTPResponse.class}, (proxy, method, args) -> {
			if (method.getName().equals("setResponseCode"))
				responseCode[0] = (Integer)args[0];
			return null;
		});
		new HTTPTranscoderThumbnail().onHTTPRequest(null, req, resp);
		assertEquals(404, responseCode[0]);
	}
}
