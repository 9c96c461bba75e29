/*
 * Moves video frames from the decoder's buffers into the encoders' buffers. Each loop takes a free
 * encoder slot and a decoded frame from the shared session video state. It pushes pending source
 * and per-destination overlays, destination rectangles and padding to the native session. It then
 * asks the native session to transfer the frame, and hands pending frame grabs to the virtual
 * host's thread pool. Last, it advances the decoder and encoder counters and gives the frame to
 * each non-passthrough encoder worker. Queue and counter updates happen under the session video
 * lock, while the native work happens outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;

	/**
	 * Fetched from the session in init, so the session's decoder and encoder workers must already
	 * exist when init is called.
	 */
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

	public TranscoderWorkerVideoScaler()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);

		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();

		this.streamSourceVideo = streamSourceVideo;

		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();

	}

	/**
	 * Both entry points update sessionVideo under its lock and then call runIfNeeded, so either a
	 * new input frame or a freed encoder frame can restart the scaler.
	 */
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long frameIndex)
	{
		synchronized (lock)
		{
			sessionVideo.markEncoderFrameDone(frameIndex);
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return sessionVideo.isScalerWorkWaiting();
		}
	}

	@SuppressWarnings("unchecked")
	public void run()
	{
		int frames = 0;

		while (true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long encoderNextFrame = -1;
				// pick the next frame to scale
				synchronized (lock)
				{
					// As in the other workers, one call handles at most maxCycleCount plus one
					// frames before returning.
					if (!active || frames > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					// make sure we have somewhere to put the output
					encoderNextFrame = sessionVideo.getEncoderNextFrame();
					// The output slot is checked before a decoded frame is popped, so no input
					// frame is taken off the queue when there is nowhere to put it.
					if (encoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					// make sure we have a frame to use as input
					decodedFrame = sessionVideo.popScalerDecodedFrame();
					if (decodedFrame == null)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					frames++;
				}
				
				// The callbacks receive frameCount, not the loop-local frames; frameCount rises by
				// one per frame once the after-scale callback has run.
				sessionVideo.notifyOnBeforeScaleFrame(streamSourceVideo, frameCount);

				// get overlays for the source frame
				if (streamSourceVideo.isOverlayAvailable())
				{
					// Each pending map is consumed once: a null value clears that buffer's
					// overlay, an enabled frame may be set, or null is passed when it is
					// transparent, and a disabled entry leaves the buffer unchanged.
					Map<Integer, TranscoderVideoOverlayFrame> overlays = streamSourceVideo.getAndClearPendingOverlays();
					Iterator<Integer> it = overlays.keySet().iterator();
					while (it.hasNext())
					{
						int bufferId = it.next();
						TranscoderVideoOverlayFrame overlayFrame = overlays.get(bufferId);

						if (overlayFrame == null)
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, bufferId, null);
						else if (overlayFrame.isEnabled())
						{
							TranscoderNativeVideoFrame vbFrame = overlayFrame.getVideoFrame();
							if (vbFrame.a())
							{
								boolean isTransparent = overlayFrame.isTransparent();
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, bufferId, isTransparent ? null : vbFrame);
							}
						}
					}
				}

				// get overlays for the encoder buffers
				for (TranscoderStreamDestination destination : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();

					long frameSizeIndex = destinationVideo.getFrameSizeIndex();
					// Destinations without a frame size index have no encoder buffer to configure
					// and are skipped.
					if (frameSizeIndex < 0)
						continue;

					// The rectangle and padding are sent only when their change flags were set,
					// widened from int to a long[4] for the native call; null is passed through to
					// the native call when no rectangle or padding is set.
					if (destinationVideo.checkAndClearDidDstRectChange())
					{
						int dstRect[] = destinationVideo.getDstRect();
						long[] nativeDstRect = null;
						if (dstRect != null)
						{
							nativeDstRect = new long[4];
							for (int i = 0; i < 4; i++)
								nativeDstRect[i] = dstRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, nativeDstRect);
					}
					
					if (destinationVideo.checkAndClearDidPaddingChange())
					{
						int padding[] = destinationVideo.getPadding();
						long[] nativePadding = null;
						if (padding != null)
						{
							nativePadding = new long[4];
							for (int i = 0; i < 4; i++)
								nativePadding[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, nativePadding);
					}

					if (destinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlays = destinationVideo.getAndClearPendingOverlays();
						Iterator<Integer> it = overlays.keySet().iterator();
						while (it.hasNext())
						{
							int bufferId = it.next();
							TranscoderVideoOverlayFrame overlayFrame = overlays.get(bufferId);

							if (overlayFrame == null)
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, bufferId, null);
							else if (overlayFrame.isEnabled())
							{
								TranscoderNativeVideoFrame vbFrame = overlayFrame.getVideoFrame();
								if (vbFrame.a())
								{
									boolean isTransparent = overlayFrame.isTransparent();
									nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, bufferId, isTransparent ? null : vbFrame);
								}
							}
						}
					}
				}

				try
				{
					// Modulo turns running frame indices into ring buffer slots: decoder index 10
					// with 4 decoder frames gives slot 2. A failed transfer is logged on its own,
					// so frame grabs and the encoder handoff still run.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("",33*61) + e.toString());
				}

				// get frame grabs
				if (streamSourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> frameGrabs = streamSourceVideo.getAndClearPendingFrameGrabs();
					for (TranscoderFrameGrabHolder frameGrab : frameGrabs)
					{
						// Each grab gets a frame sized to its requested width and height, filled
						// from the same decoder slot. It is passed to the thread pool only if
						// bytes came back, so the grab work does not run on this loop.
						TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
						frame.setWidth(frameGrab.width);
						frame.setHeight(frameGrab.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), frame);

						if (frame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, frame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}
				
				sessionVideo.notifyOnAfterScaleFrame(streamSourceVideo, frameCount);
				frameCount++;

				synchronized (lock)
				{
					// Counter updates and the encoder handoff are done under the session video
					// lock, so they are seen together by code that holds that lock.
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();

					int frameCounterValue = 0;
					for (TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
					{
						// Passthrough encoders are skipped. Each remaining encoder receives the
						// same decodedFrame object stamped with encoderNextFrame, and the count is
						// recorded against that slot: three encoders with one passthrough record
						// 2, and none are recorded when all are passthrough.
						if (videoEncoderWorker.isPassThrough())
							continue;

						frameCounterValue++;
						decodedFrame.encoderNextFrame = encoderNextFrame;
						videoEncoderWorker.preprocessEncoderFrame(decodedFrame);
						videoEncoderWorker.addEncoderFrame(decodedFrame);
					}
					if (frameCounterValue > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, frameCounterValue);
				}
			}
			catch (Exception e)
			{
				// Any other failure is logged and the loop continues with the next frame.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(-66-43,"") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
