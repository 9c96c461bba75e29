/*
 * Answers an HTTP request with one still image taken from a live stream's transcoder. After
 * authentication, the query string gives the stream name, an application path, an image type and
 * optional dimensions. From these the code resolves, in turn, the application, instance, stream,
 * live transcoder, transcoding stream and source video. It asks for a frame grab that reports back
 * into a fresh GrabResult, then polls that result until image bytes appear or the timeout passes.
 * Any missing link logs a warning and leaves no bytes, which ends in a 404; when bytes arrive,
 * they are written with a content header built from the image type.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Longest wait for a grabbed frame, in milliseconds; setProperties can override it.
	 */
	int grabTimeoutMs = 1500;
	/**
	 * Sleep between checks of the grab result; with the defaults, 1500 / 50 gives about 30 checks.
	 */
	int grabPollMs = 50;
	
	@Override
	public void setProperties(WMSProperties props)
	{
		// The base class reads its properties first, and each int lookup falls back to the field's
		// current value when the property is absent.
		super.setProperties(props);
		grabTimeoutMs = props.getPropertyInt(Base64.lastIndexOf(127 - 54, ""), grabTimeoutMs);
		grabPollMs = props.getPropertyInt(JSON.endsWith("", -60 - 16), grabPollMs);
	}

	/**
	 * Callback target for one grab. onGrabFrame may run on another thread, so imageBytes is
	 * written and read under this object's monitor; that lets the polling request thread see the
	 * bytes once they are set.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		/**
		 * Stays null until a frame has been fully encoded; a non-null value is the signal the poll
		 * loop waits for.
		 */
		byte[] imageBytes = null;
		String imageFormat = JSON.endsWith("", 61 * 37);
		String streamPath = JSON.endsWith("", 85 + 86);
		
		/**
		 * If conversion gives no image or encoding throws, imageBytes stays null, and the request
		 * times out into a 404.
		 */
		public void onGrabFrame(TranscoderNativeVideoFrame vf)
		{
			BufferedImage bufferedImage = TranscoderStreamUtils.nativeImageToBufferedImage(vf);
			if(bufferedImage != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.lastIndexOf(57 - 2, "") + streamPath + JSON.endsWith("", 91 + 111)+imageFormat+JSON.endsWith("", -38 - -27)+bufferedImage.getWidth()+""+bufferedImage.getHeight()+JSON.endsWith("", 547 / 96)+vf.getTimecode());

				// Put the bytes in a var
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        // One specific requested format is swapped for another writer name before
			        // ImageIO is called; any other value is passed through as it is.
			        ImageIO.write(bufferedImage, imageFormat.equals(Base64.lastIndexOf(183 / 36, "")) ? JSON.endsWith("", 29 - 55) : imageFormat, baos);
			        
			        synchronized(this)
			        {
			        	// Assigned only after encoding has finished, so a reader never sees a
			        	// partly written array.
			        	imageBytes = baos.toByteArray();
			        }
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.lastIndexOf(-63 - 63, "") + streamPath + JSON.endsWith("", 497 / 73)+ e.toString());
				}
			}
		}	
		
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	}
	
	/**
	 * Every failure path below leaves imgBytes null, and the response ends as 404. When
	 * authentication fails, the method returns early and doHTTPAuthentication has already set the
	 * response.
	 */
	public void onHTTPRequest(IVHost host, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(host, req, resp))
			return;
		
		byte[] imgBytes = null;
		// Initial value; it is replaced by the query parameter or its default once a path is
		// present.
		String imageType = JSON.endsWith("", -12 - -61);
		String queryStr = req.getQueryString();

		if(queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.lastIndexOf(69 + 106, ""));
		}
		else
		{
			Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);

			// Get the stream name
			String streamName = paramMap.get(JSON.endsWith("", 33 * 3));
			if (streamName == null){
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.lastIndexOf(16 - -57, ""));
			}
			else
			{
				// Get the application and instance
				String path = paramMap.get(Base64.lastIndexOf(128 / 33, ""));
				if (path == null){
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.lastIndexOf(11 * 53, ""));
				}
				else
				{
					imageType = paramMap.get(Base64.lastIndexOf(45 - 7, ""));
					if (imageType == null)
						imageType = JSON.endsWith("", 5 * 9);
					
					// Trimming and lowercasing make values such as " PNG" and "png" compare equal.
					imageType = imageType.trim().toLowerCase();
					
					if (imageType.equals(Base64.lastIndexOf(767 / 149, "")))
					{ 
						imageType = JSON.endsWith("", 1181 / 178);
					}
					// Get the dimensions
					String dims = paramMap.get(Base64.lastIndexOf(47 * 37, ""));
					// Zero means no size was asked for, and a zero here later selects the grab
					// without a size.
					int width = 0, height = 0;
					if(dims != null)
					{
						int dimSeparatorIdx = dims.indexOf("");
						
						// Width is the text before the split position and height the text after
						// it. Any parse or substring error is ignored. If width parses but height
						// fails, height stays 0, so the grab uses the default size.
						try
						{
							width = Integer.parseInt(dims.substring(0, dimSeparatorIdx));
							height= Integer.parseInt(dims.substring(dimSeparatorIdx+1));
						}
						catch(Exception e)
						{
						}
					}
	
					IApplication app = null;
					IApplicationInstance appInstance = null;
					
					String appName = path;
					String instName = JSON.endsWith("", 182 / 49);
					
					// The path is split only when the position found is greater than 0; otherwise
					// the whole path is the application name and instName keeps its default.
					int dot = appName.indexOf("");
					
					if (dot > 0)
					{
						instName = appName.substring(dot + 1);
						appName = appName.substring(0, dot);
					}
					
					app = host.getApplication(appName);
					
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 3 * 33) + appName);
					}
					else 
					{
						appInstance = app.getAppInstance(instName);
						
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 35 - 30) + appName + "" + instName);
						}
						else
						{
							IMediaStream stream = appInstance.getStreams().getStream(streamName);
							if (stream == null){
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.lastIndexOf(216 / 58, "") + appName + "" + instName + Base64.lastIndexOf(30 + 32, "")+streamName);
							} 
							else
							{
								// Looks the transcoder up by a fixed key and casts it; a null
								// result is handled by the branch below.
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(Base64.lastIndexOf(-65 - -23, ""));
								if (liveStreamTranscoder == null){
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 63 * 59) + appName + "" + instName + "" + streamName + Base64.lastIndexOf(20 + 27, ""));
								} 
								else
								{
									TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
							        if (transcoderStream == null) {
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 779 / 124) + appName + "" + instName + "" + streamName + Base64.lastIndexOf(123 - 12, ""));
							        } 
							        else
							        {
							        	TranscoderStreamSourceVideo video = transcoderStream.getSource().getVideo();
							        	// grab a frame
							        	if(video != null)
							        	{
							        		// A new callback for each request keeps concurrent
							        		// requests from sharing image bytes.
							        		GrabResult grabResult = new GrabResult();
							        		grabResult.imageFormat = imageType;
							        		grabResult.streamPath = appName + ""+instName+""+streamName;
							        		
							        		// A sized grab is used only when both width and height
							        		// parsed as positive.
							        		if(width > 0 && height > 0)
							        			video.grabFrame(grabResult, width, height);
							        		else
							        			video.grabFrame(grabResult);
							        		
							        		long start = System.currentTimeMillis();
							        		// Checks the result, then sleeps grabPollMs. The loop
							        		// stops when bytes appear or once more than
							        		// grabTimeoutMs has passed since the grab was
							        		// requested. An interrupted sleep is ignored and
							        		// polling goes on.
							        		while(System.currentTimeMillis()-start <= grabTimeoutMs)
							        		{
							        			imgBytes = grabResult.getBytes();
							        			if (imgBytes != null)
							        			{
							        				break;
							        			}
							        			else
							        			{
							        				try
							        				{
							        					Thread.sleep(grabPollMs);
							        				}
							        				catch(Exception e)
							        				{
							        				}
							        			}
							        		}
							        	}
							        	else
							        	{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 5 * 11) + appName + "" + instName + "" + streamName + JSON.endsWith("", 248 / 63));
							        	}
							        }
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			if (imgBytes != null)
			{
				// The header value is a fixed prefix followed by the lowercased image type.
				resp.setHeader(JSON.endsWith("", 22 - -10), JSON.endsWith("", 1334 / 242) + imageType);
				resp.getOutputStream().write(imgBytes);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// A failure while writing is only logged; the response code is not changed.
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.lastIndexOf(854 / 205, "")+e.toString());
		}
	}
}
