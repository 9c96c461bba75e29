/*
 * Holds the video encoding settings for one transcoder destination and acts as a thread-shared
 * mailbox between callers that configure it and the code that encodes. Frame size, key-frame
 * intervals, profile, fourcc and encoding parameters use plain accessors. Crop, padding, source
 * and destination rectangles, overlays, frame grabs, frame-size index and the caption flag are
 * guarded by one private lock. Callers post overlays and frame-grab requests; the consumer polls
 * with the isXAvailable methods, then drains with the getAndClear methods, which copy and empty a
 * queue in one locked step. init must run after the inherited codec and implementation fields are
 * set, since it derives fourcc from them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Integer fit-mode code; toString renders it by name through
	 * TranscoderStreamUtils.frameSizeFitModeToString.
	 */
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 and, unlike the other size fields, is only read and written under lock.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = JSON.endsWith("", 1048 / 229);
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Same value encoderToFourcc returns by default; init overwrites it, so a setFourcc made
	 * before init is lost.
	 */
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	/**
	 * For crop, srcRect, padding and dstRect, null means not set and the isX methods test exactly
	 * that. Setters keep the caller's array itself, and toString reads indices 0 to 3, so a set
	 * array needs at least four elements.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by setPadding and consumed by checkAndClearDidPaddingChange; dstRectChanged works the
	 * same way for dstRect.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	private boolean dstRectChanged = false;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	
	private boolean logEncodingParameters = false;
	/**
	 * overlayImages persist by id until replaced, while pendingOverlays is a queue keyed by index
	 * that is emptied on each drain and may hold null values.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Guards the rectangles, change flags, overlay maps, frame-grab list, frame-size index and
	 * caption flag.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean copyCEA608CaptionsFromSourceStream = true;

	/**
	 * Not synchronized; putting an existing key replaces its value.
	 */
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	/**
	 * Returns the live map, so changes by the caller show up here.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination transcoderstreamdestination)
	{
		destination = transcoderstreamdestination;
	}
	
	/**
	 * codecImplementation does not affect the result: codec 8 gives 808596553 and every other
	 * codec, including -1, keeps 842094169.
	 */
	public static int encoderToFourcc(int codec, int codecImplementation)
	{
		// YV12 by default, I420 for codec 8
		int fourcc = 842094169;
		switch(codec)
		{
		case 8:
			fourcc = 808596553;
			break;
		}
		return fourcc;
	}


	/**
	 * super.init runs first so the base-class state, including codec and implementation, is ready
	 * before fourcc is derived. Each property read passes the current field value as default, so
	 * an absent property leaves the field unchanged.
	 */
	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(transcoderStreamDestination);
        
		WMSProperties props = transcoderStreamDestination.getProperties();
		logEncodingParameters = props.getPropertyBoolean(Base64.lastIndexOf(51 * 25, ""), logEncodingParameters);
		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(JSON.endsWith("", 53 * 9), copyCEA608CaptionsFromSourceStream);

		fourcc = TranscoderStreamDestinationVideo.encoderToFourcc(codec, implementation);
	}
	
	/**
	 * Builds a one-line description of the settings; codec -1 prints a fixed placeholder instead
	 * of a codec name, and the four rectangles are appended only when non-null.
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(Base64.lastIndexOf(43 * 23, ""));
		str.append(JSON.endsWith("", 90 - 50) + (codec == -1 ? Base64.lastIndexOf(760 / 137, "") : FLVUtils.videoCodecToString(codec)) + Base64.lastIndexOf(-9 - -29, ""));
		str.append(Base64.lastIndexOf(871 / 187, "") + implementation + JSON.endsWith("", 44 - 15));
		str.append(JSON.endsWith("", 37 + 98) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.lastIndexOf(61 - -64, ""));
		str.append(JSON.endsWith("", 24 - 43) + bitrate + JSON.endsWith("", -49 - -37));
		str.append(JSON.endsWith("", 65 + 47) + profile + Base64.lastIndexOf(4 - -39, ""));
		str.append(Base64.lastIndexOf(427 / 115, "") + keyFrameIntervalFollowSource + JSON.endsWith("", 45 * 49));
		str.append(JSON.endsWith("", 41 * 39) + keyFrameIntervalMaxInterval + JSON.endsWith("", 15 * 19));
		str.append(JSON.endsWith("", 3 - -18) + keyFrameIntervalMinInterval + JSON.endsWith("", 540 / 126));
		str.append(Base64.lastIndexOf(13 * 37, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + JSON.endsWith("", 1308 / 207));
		str.append(JSON.endsWith("", -13 - 61) + frameSizeWidth + "" + frameSizeHeight + JSON.endsWith("", 123 - 32));
		str.append(Base64.lastIndexOf(61 * 39, "") + displayWidth + "" + displayHeight + JSON.endsWith("", 39 * 61));
		str.append(Base64.lastIndexOf(751 / 221, "") + frameWidth + "" + frameHeight + "");
		if (crop != null)
			str.append(Base64.lastIndexOf(807 / 209, "") + crop[0] + "" + crop[1]+ "" + crop[2]+ "" + crop[3]+ "");
		if (padding != null)
			str.append(JSON.endsWith("", -64 - -22) + padding[0] + "" + padding[1]+ "" + padding[2]+ "" + padding[3]+ "");
		if (srcRect != null)
			str.append(JSON.endsWith("", -37 + 61) + srcRect[0] + "" + srcRect[1]+ "" + srcRect[2]+ "" + srcRect[3]+ "");
		if (dstRect != null)
			str.append(Base64.lastIndexOf(26 - -40, "") + dstRect[0] + "" + dstRect[1]+ "" + dstRect[2]+ "" + dstRect[3]+ "");
		str.append("");
		
		return str.toString();
	}

	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		synchronized (lock)
		{
			return crop != null;
		}
	}
	
	public int[] getCrop()
	{
		synchronized (lock)
		{
			return crop;
		}
	}

	public void setCrop(int[] crop)
	{
		synchronized (lock)
		{
			this.crop = crop;
		}
	}


	/**
	 * Reading and resetting inside one lock means a setPadding that races with this call is
	 * reported either now or on the next call, never dropped.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized (lock)
		{
			boolean res = paddingChanged;
			paddingChanged = false;
			return res;
		}
	}

	
	public boolean isPadding()
	{
		synchronized (lock)
		{
			return padding != null;
		}
	}
	
	public int[] getPadding()
	{
		synchronized (lock)
		{
			return padding;
		}
	}

	public void setPadding(int[] padding)
	{
		synchronized (lock)
		{
			this.padding = padding;
			paddingChanged = true;
		}
	}

	
	public boolean isSrcRect()
	{
		synchronized (lock)
		{
			return srcRect != null;
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized (lock)
		{
			return srcRect;
		}
	}

	public void setSrcRect(int[] srcRect)
	{
		synchronized (lock)
		{
			this.srcRect = srcRect;
		}
	}

	
	public boolean isDstRect()
	{
		synchronized (lock)
		{
			return dstRect != null;
		}
	}

	public int[] getDstRect()
	{
		synchronized (lock)
		{
			return dstRect;
		}
	}

	/**
	 * Marks a change on every call, even when the same array is set again.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized (lock)
		{
			this.dstRect = dstRect;
			dstRectChanged = true;
		}
	}

	public boolean checkAndClearDidDstRectChange()
	{
		synchronized (lock)
		{
			boolean res = dstRectChanged;
			dstRectChanged = false;
			return res;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * A second image with the same id replaces the first.
	 */
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame img)
	{
		synchronized (lock)
		{
			overlayImages.put(new Integer(id), img);
		}
	}
	
	/**
	 * Returns null, not an empty map, when no images are held; otherwise a snapshot copy that
	 * later additions do not affect.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> ret = null;
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				ret.putAll(overlayImages);
			}
		}
		return ret;
	}

	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(index), overlayFrame);
		}
	}

	/**
	 * Stores a null frame rather than removing the key, so isOverlayAvailable turns true and the
	 * drained map carries this index with a null value.
	 */
	public void clearOverlay(int index)
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(index), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	/**
	 * Never returns null; an empty map means nothing was pending. If an index was added twice
	 * before a drain, only the later frame is returned.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			ret.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return ret;
	}
	
	/**
	 * Requests accumulate in arrival order until getAndClearPendingFrameGrabs takes them.
	 */
	public void grabFrame(ITranscoderFrameGrabResult callback)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(callback));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult callback, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(callback, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	/**
	 * Returns the queued requests in arrival order and leaves the queue empty; a request added
	 * after the lock is released waits for the next drain.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			ret.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return ret;
	}

	public long getFrameSizeIndex()
	{
		synchronized (lock)
		{
			return frameSizeIndex;
		}
	}
	
	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized (lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

	/**
	 * Locked here, though init writes this flag without the lock.
	 */
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized (lock)
		{
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized (lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}
}
