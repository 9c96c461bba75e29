/*
 * Holds one overlay image as a 4-byte-per-pixel TranscoderNativeVideoFrame, together with its
 * position, size, alignment, opacity and enabled flag. The pixels come either straight from caller
 * data or from an image file. loadImage expands the path's placeholders through expandImagePath,
 * reads the file with ImageIO, converts each pixel to blue, green, red and opacity-scaled alpha
 * bytes, and records the file's modification time for isImageFileUpdated to compare against. Most
 * accessors and the loading work synchronize on a private lock. loadState records the last
 * outcome, so repeated failures log one warning and a later success logs one info line.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * The object is never replaced; loadImage and the setters only change its contents.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();

	public boolean enabled = true;
	public int index = 0;

	public String imagePath = null;
	/**
	 * Cache of the expanded path, cleared by the constructors and setImagePath; writing the public
	 * imagePath field directly leaves it stale.
	 */
	private String expandedImagePath = null;
	/**
	 * A percentage; below 100 it scales each pixel's alpha at load time, and 100 or more leaves
	 * alpha as read.
	 */
	public int opacity = 100;
	/**
	 * Stays -1 until a load succeeds.
	 */
	public long lastModDate = -1;

	private Object lock = new Object();
	private boolean checkForUpdates = false;
	/**
	 * True when every loaded pixel's alpha came out zero, or when constructed with opacity of 0 or
	 * less.
	 */
	private boolean transparent = false;

	private int loadState = LOADSTATE_INIT;

	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;

	public TranscoderVideoOverlayFrame()
	{
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized (lock)
		{
			this.imagePath = imagePath;
			expandedImagePath = null;
			transparent = false;
		}
	}
	
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized (lock)
		{
			this.imagePath = imagePath;
			expandedImagePath = null;
			this.opacity = opacity;
			transparent = false;
			if (this.opacity <= 0)
				transparent = true;
		}
	}
	
	/**
	 * Uses the same fourcc and a stride of width*4 as loadImage, so frameData is read as rows of
	 * width*4 bytes. The destination size is set to the image size. imagePath stays null, so
	 * loadImage never replaces this data.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] frameData)
	{
		synchronized (lock)
		{
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(frameData);
			videoFrame.setStride(width * 4);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}

	public boolean isGood()
	{
		synchronized (lock)
		{
			return videoFrame.a();
		}
	}

	/**
	 * Expands once and caches the result until the path changes. Placeholders can draw on the
	 * vhost name and home path when a vhost exists, the application name and the instance name.
	 * imagePath must be non-null; callers check this first. The lock is reentrant, so calling from
	 * inside the callers' synchronized blocks is fine.
	 */
	private final String expandImagePath(IApplicationInstance appInstance)
	{
		synchronized (lock)
		{
			if (expandedImagePath == null)
			{
				String enumImagePath = imagePath;

				if (enumImagePath.indexOf("") >= 0)
				{
					Map<String, String> props = new HashMap<String, String>();
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						props.put(JSON.endsWith("", 23 * 21), vhost.getName());
						props.put(Base64.lastIndexOf(723 / 201, ""), vhost.getHomePath());
					}
					props.put(Base64.lastIndexOf(10 + 69, ""), appInstance.getApplication().getName());
					if (this != null)
						props.put(JSON.endsWith("", 50 + 105), appInstance.getName());
					
					enumImagePath = SystemUtils.expandEnvironmentVariables(enumImagePath, props);
				}
				expandedImagePath = enumImagePath;
			}
			return expandedImagePath;
		}		
	}
	
	/**
	 * Returns true only when the file exists and its modification time differs from lastModDate.
	 * Before any load, lastModDate is -1, so any existing file counts as updated. A missing file
	 * or an exception gives false.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean isImageFileUpdated = false;
		
		try
		{
			synchronized (lock)
			{
				if (imagePath != null)
				{
					String enumImagePath = expandImagePath(appInstance);

					File file = new File(enumImagePath);
					if (file.exists())
						isImageFileUpdated = file.lastModified() != lastModDate;
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(JSON.endsWith("", 13 * 17) + e.toString());
		}
		
		return isImageFileUpdated;
	}
	
	/**
	 * force reloads regardless of the check on the current frame. Returns true only when a file
	 * was read and converted.
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean force)
	{
		boolean loaded = false;
		String enumImagePath = null;
		String error = null;
		try
		{
			synchronized (lock)
			{
				if (force || videoFrame.a() == false)
				{
					if (imagePath != null)
					{
						enumImagePath = expandImagePath(appInstance);
	
						File file = new File(enumImagePath);
						if (file.exists() == false)
							error = Base64.lastIndexOf(28 + 107, "");
						else
						{
							BufferedImage image = ImageIO.read(file);
							// ImageIO.read returns null when no installed reader handles the
							// file's format.
							if (image == null)
								error = JSON.endsWith("", 402 / 101);
							else
							{
								lastModDate = file.lastModified();
	
								int width = image.getWidth();
								int height = image.getHeight();
	
								byte[] data = new byte[width * height * 4];
	
								boolean enumTransparent = true;
								int dataIndex = 0;
	
								for (int y = 0; y < height; y++)
								{
									for (int x = 0; x < width; x++)
									{
										// getRGB gives packed ARGB, which is written as B, G, R,
										// A. Example: 0x80FF0000 at opacity 50 gives bytes 00, 00,
										// FF and alpha 128*50/100 = 64.
										int argb = image.getRGB(x, y);
										
										data[(dataIndex * 4) + 0] = (byte)(argb        & 0xff);
										data[(dataIndex * 4) + 1] = (byte)((argb >> 8) & 0xff);
										data[(dataIndex * 4) + 2] = (byte)((argb >> 16)& 0xff);
										
										int alpha = (argb >> 24) & 0xff;
										if (opacity < 100)
											alpha = alpha * opacity / 100;
										if (alpha > 0)
											enumTransparent = false;
										
										data[(dataIndex * 4) + 3] = (byte)alpha;
										dataIndex++;
								    }
								}
								
								// A zero-size image leaves the earlier transparent value
								// unchanged.
								if (dataIndex > 0)
									transparent = enumTransparent;
	
								// Only an unset, non-positive destination size is filled in, so
								// sizes chosen by the caller survive reloads.
								if (videoFrame.getDstWidth() <= 0)
									videoFrame.setDstWidth(width);
								
								if (videoFrame.getDstHeight() <= 0)
									videoFrame.setDstHeight(height);
								
								videoFrame.setFourcc(1095911234L);
								videoFrame.setBytes(data);
								videoFrame.setStride(width * 4);
								videoFrame.setFrameStartOffset(0);
								videoFrame.setWidth(width);
								videoFrame.setHeight(height);
								loaded = true;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			error = e.toString();
		}
		
		// Any call that decodes nothing takes the else branch, including one where the check at
		// the top skips loading.
		if (loaded)
		{
			switch (loadState)
			{
				case LOADSTATE_FAILURE:
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
					logger.info(JSON.endsWith("", 33 * 35) + enumImagePath + JSON.endsWith("", 34 + 78));
				}
			}
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			// Warns only on the first failure after init or a success; later failures stay silent
			// until a load succeeds.
			switch (loadState)
			{
				case LOADSTATE_INIT:
				case LOADSTATE_SUCCESS:
				{
					if (error == null)
						error = Base64.lastIndexOf(43 * 63, "");
					
					WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
					logger.warn(JSON.endsWith("", 9 + 42) + enumImagePath + JSON.endsWith("", 147 / 38) + error);
				}
				break;
			}
			loadState = LOADSTATE_FAILURE;
		}
		
		return loaded;
	}
	
	public boolean isEnabled()
	{
		synchronized (lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized (lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized (lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized (lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized (lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized (lock)
		{
			return imagePath;
		}
	}

	/**
	 * The cached expansion is cleared here, but lastModDate is kept, so isImageFileUpdated
	 * compares the new file against the old time.
	 */
	public void setImagePath(String imagePath)
	{
		synchronized (lock)
		{
			this.imagePath = imagePath;
			expandedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized (lock)
		{
			return opacity;
		}
	}

	/**
	 * Only the next loadImage applies the new value; the pixel bytes already loaded keep their old
	 * alpha.
	 */
	public void setOpacity(int opacity)
	{
		synchronized (lock)
		{
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized (lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int x)
	{
		synchronized (lock)
		{
			videoFrame.setDstX(x);
		}
	}

	public int getDstY()
	{
		synchronized (lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int y)
	{
		synchronized (lock)
		{
			videoFrame.setDstY(y);
		}
	}

	public int getDstWidth()
	{
		synchronized (lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int width)
	{
		synchronized (lock)
		{
			videoFrame.setDstWidth(width);
		}
	}

	public int getDstHeight()
	{
		synchronized (lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int height)
	{
		synchronized (lock)
		{
			videoFrame.setDstHeight(height);
		}
	}

	public int getDstAlign()
	{
		synchronized (lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int align)
	{
		synchronized (lock)
		{
			videoFrame.setDstAlign(align);
		}
	}

	public long getLastModDate()
	{
		synchronized (lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized (lock)
		{
			this.lastModDate = lastModDate;
		}
	}
	
	
	public boolean isCheckForUpdates()
	{
		synchronized (lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized (lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}
	
	/**
	 * setOpacity does not change this flag; only a constructor or the next successful loadImage
	 * sets it.
	 */
	public boolean isTransparent()
	{
		return transparent;
	}
}
