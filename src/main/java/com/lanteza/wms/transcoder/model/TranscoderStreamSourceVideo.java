/*
 * Holds the source video settings and the requests that workers pick up per decoded frame:
 * overlays to draw, frame grabs to answer, and per-frame info keyed by timecode. Overlay, grab and
 * frame info state share one private lock. Other threads queue requests, and a worker takes each
 * batch with a getAndClear method that copies and empties it in one step. init reads decoder
 * settings from the given properties, passing the current values as defaults.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// the video of the source stream: decoder settings, overlays put on the decoded frame, frame grabs, per-frame info
public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Upper bound on stored frame infos. trimFrameInfo removes the smallest timecodes beyond it.
	 */
	public static final int MAXFRAMEINFOS = 256;

	private Object lock = new Object();
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean deinterlace = false;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int GPUID = -1;
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Pending overlay changes by index. A null value records a clear, so a pending clear counts as
	 * an available overlay and reaches the worker the same way an update does.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private TreeMap<Long, TranscoderVideoFrameInfo> frameInfos = new TreeMap<Long, TranscoderVideoFrameInfo>();

	public void init(WMSProperties properties)
	{
		logDecodingParameters = properties.getPropertyBoolean("logDecodingParameters", logDecodingParameters);
		GPUID = properties.getPropertyInt("decoderGPUID", GPUID);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public int getGPUID()
	{
		return GPUID;
	}

	public void addOverlayImage(int id, TranscoderVideoOverlayFrame img)
	{
		synchronized (lock)
		{
			overlayImages.put(id, img);
		}
	}

	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			// A later call for the same index replaces an earlier one the worker has not collected
			// yet, so only the newest change per index is handed over.
			pendingOverlays.put(index, overlayFrame);
		}
	}

	public void clearOverlay(int index)
	{
		synchronized (lock)
		{
			// Puts null rather than removing the entry, so the clear itself is handed over as a
			// change for that index.
			pendingOverlays.put(index, null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			// Copy and clear happen in one lock hold, so an overlay queued concurrently lands in
			// either this batch or the next one.
			ret.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return ret;
	}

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

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			// Uses the same one-step copy and clear as the overlays, so a grab requested
			// concurrently is kept for the next batch and not dropped.
			ret.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return ret;
	}

	public void putFrameInfo(long timecode, TranscoderVideoFrameInfo frameInfo)
	{
		synchronized (lock)
		{
			// A second info for the same timecode replaces the first.
			frameInfos.put(timecode, frameInfo);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long timecode)
	{
		synchronized (lock)
		{
			return frameInfos.get(timecode);
		}
	}

	// keeps the info of the newest frames only
	public void trimFrameInfo()
	{
		synchronized (lock)
		{
			// pollFirstEntry removes the smallest timecode each time. Example: with 258 entries,
			// the two smallest timecodes are removed, leaving 256.
			while (frameInfos.size() > MAXFRAMEINFOS)
				frameInfos.pollFirstEntry();
		}
	}

	@Override
	public String toString()
	{
		return "{deinterlace:" + deinterlace + " encodingParameters:" + encodingParameters + "}";
	}
}
