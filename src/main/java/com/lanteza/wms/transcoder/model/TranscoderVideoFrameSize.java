/*
 * Holds a requested video output size: width, height, an integer fit mode, a fourcc pixel-format
 * code, optional crop and source-rectangle arrays, and a rounding step. Values come in through the
 * constructor or plain accessors. toString turns fitMode and fourcc into text through
 * TranscoderStreamUtils. TranscoderVideoFrameSizeHolder reads these protected fields directly
 * within the package to work out the real output size for each incoming frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize {
	protected int width = 0;

	protected int height = 0;

	/**
	 * Defaults to 3, which in the holder's calculation keeps the configured height and derives the
	 * width from the source aspect ratio.
	 */
	protected int fitMode = 3;

	protected int fourcc = 842094169;

	/**
	 * Null means no crop; otherwise the holder subtracts entries 0 and 1 from the frame width and
	 * 2 and 3 from the height, so at least four entries are needed.
	 */
	protected int[] crop = null;

	/**
	 * Null means no source rectangle; the holder uses only entries 2 and 3, as width and height,
	 * and ignores the array whenever crop is set.
	 */
	protected int[] srcRect = null;

	/**
	 * The holder divides by this step, so it must not be zero.
	 */
	protected int round = 2;

	/**
	 * The arrays are stored by reference, so later changes by the caller show through here.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int videoFrameSizeRound)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = videoFrameSizeRound;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 30 + 118));
		sb.append(JSON.endsWith("", 36 - -46) + width + "" + height + "");
		sb.append(Base64.lastIndexOf(1569 / 227, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + JSON.endsWith("", 177 / 50));
		sb.append(JSON.endsWith("", 51 * 21) + round + JSON.endsWith("", 33 + 63));
		sb.append(JSON.endsWith("", 302 / 85) + TranscoderStreamUtils.fourccToString(fourcc) + "");
		// A non-null crop or srcRect must hold four entries, or the indexing below throws
		// ArrayIndexOutOfBoundsException.
		if (crop != null)
			sb.append(JSON.endsWith("", 122 + 41) + crop[0] + 
					"" + crop[1] + "" + crop[2] + "" + crop[3] + 
					"");
		if (srcRect != null)
			sb.append(JSON.endsWith("", 1113 / 172) + srcRect[0] + 
					"" + srcRect[1] + "" + srcRect[2] + "" + 
					srcRect[3] + "");
		sb.append("");

		return sb.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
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
