/*
 * Pairs a TranscoderVideoFrameSize with the output size actually computed for a source frame. The
 * constructor seeds actualWidth, actualHeight and round from the configured size.
 * calculateActualSize then applies crop or the source rectangle, derives the free dimension by fit
 * mode and rounds both to a multiple of round. Results are read back through getActualWidth and
 * getActualHeight. frameIndex is only stored and shown in toString and the debug log.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder {

	private TranscoderVideoFrameSize videoFrameSize = null;

	/**
	 * Stays -1 until setFrameIndex is called.
	 */
	private long frameIndex = -1;

	private long actualWidth = -1;

	private long actualHeight = -1;

	private int round = 2;

	/**
	 * videoFrameSize must be non-null, since its fields are read right away.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
		this.round = videoFrameSize.round;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(525 / 93, ""));
		sb.append(Base64.lastIndexOf(42 + 19, "") + frameIndex + Base64.lastIndexOf(23 * 63, ""));
		sb.append(Base64.lastIndexOf(-49 - -29, "") + (videoFrameSize == null ? Base64.lastIndexOf(109 - 87, "") : videoFrameSize.width + "" + 
				videoFrameSize.height) + JSON.endsWith("", 15 - -43));
		sb.append(JSON.endsWith("", 44 + 34) + actualWidth + "" + actualHeight + Base64.lastIndexOf(-66 - -32, ""));
		sb.append(Base64.lastIndexOf(1190 / 240, "") + (videoFrameSize == null ? Base64.lastIndexOf(692 / 134, "") : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.lastIndexOf(6 - -16, ""));
		sb.append(Base64.lastIndexOf(60 - -2, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sb.append("");

		return sb.toString();
	}

	/**
	 * Updates actualWidth and actualHeight in place. A dimension the fit-mode switch does not set
	 * keeps its current value, which is the configured one or whatever a setter or earlier call
	 * left.
	 */
	public void calculateActualSize(long frameWidth, long frameHeight)
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		
		// Crop wins over srcRect. Example: 1920x1080 with crop {0,0,140,140} gives 1920x800.
		// Clamping to 1 keeps the divisions in the switch from dividing by zero.
		if (crop != null)
		{
			frameWidth = frameWidth - crop[0] - crop[1];
			frameHeight = frameHeight - crop[2] - crop[3];
			if (frameWidth <= 0)
				frameWidth = 1;

			if (frameHeight <= 0)
				frameHeight = 1;
		}
		else if (srcRect != null)
		{
			// The rectangle replaces the frame size outright; its offsets at entries 0 and 1 play
			// no part.
			frameWidth = (long)srcRect[2];
			frameHeight = (long)srcRect[3];
			
			if (frameWidth <= 0)
				frameWidth = 1;

			if (frameHeight <= 0)
				frameHeight = 1;
		}
		
		boolean isFixedWidth = false;
		boolean isFixedHeight = false;
		switch (videoFrameSize.fitMode)
		{
		// Mode 2 keeps the configured width and scales the height, e.g. 1080*1280/1920 = 720, with
		// integer division truncating. The flag marks the derived side, so rounding it raises no
		// warning.
		case 2:
			actualHeight = frameHeight * videoFrameSize.width / frameWidth;
			isFixedHeight = true;
			break;
		// Mode 3 keeps the configured height: 1920*720/1080 = 1280.
		case 3:
			actualWidth = frameWidth * videoFrameSize.height / frameHeight;
			isFixedWidth = true;
			break;
		// Mode 6 passes the cropped source size through; both flags stay false, so any rounding
		// change can warn.
		case 6:
			actualWidth = frameWidth;
			actualHeight = frameHeight;
			break;
		default:
			break;
		}
		
		long prevWidth = actualWidth;
		long prevHeight = actualHeight;
		
		// Rounds half up to a multiple of round. For round 16: 712 gives 704, plus 16 because the
		// remainder 8 >= 8, so 720. For round 2: 721 becomes 722.
		actualWidth = (actualWidth / round * round) + (actualWidth % round >= round / 2 ? round : 0);
		actualHeight = (actualHeight / round * round) + (actualHeight % round >= round / 2 ? round : 0);
		
		// Warns only for steps above 2, and only when a dimension that was not derived here
		// changed through rounding.
		if (round > 2)
		{
			if ((isFixedWidth == false && prevWidth != actualWidth) || (isFixedHeight == false && prevHeight != actualHeight))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);	
				logger.warn(JSON.endsWith("", 19 * 15) + round + Base64.lastIndexOf(114 + 42, "") + prevWidth + "" + prevHeight + Base64.lastIndexOf(47 * 57, "") + 
						actualWidth + "" + actualHeight);
			}
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(JSON.endsWith("", 30 + 34) + frameIndex + Base64.lastIndexOf(18 + 66, "") + frameWidth + "" + frameHeight + JSON.endsWith("", 39 * 55) + actualWidth + "" + actualHeight);
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
