/*
 * Declares the Java side of a native transcoder library: constants shared with the native code and
 * native methods for session instances, licensing, VOD transcoding, and video and audio decoders
 * and encoders. A static initializer, run when the class loads, reads a list of native libraries
 * from a file under the bootstrap native library path, loads each with System.load, and then calls
 * nativeInitialize on a throwaway instance. Every native method returns a long; most take a
 * wmsLiveTranscoderId as first argument, and most encoder methods also take an encoder reference,
 * so callers must hold those handles and pass them on each call.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{

	// audio constants
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024L;
	/**
	 * MP3, G.711, Speex and AC-3 share a 2048 sample buffer size, twice the AAC value above.
	 */
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048L;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048L;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048L;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048L;

	public static final long CODEC_IMPL_DEFAULT							= 0;
	
	// decoderbuffer result
	public static final long DECODERESULT_FRAMEDONE						= 1;
	/**
	 * These decode result values are distinct powers of two from 1 to 64, so several can be
	 * combined in one long and tested with bitwise AND.
	 */
	public static final long DECODERESULT_FRAMEREADY					= 2;
	public static final long DECODERESULT_FRAMEVALID					= 4;
	public static final long DECODERESULT_FRAMESKIP						= 8;
	public static final long DECODERESULT_FRAMEERROR					= 16;
	public static final long DECODERESULT_SEQHEADER						= 32;
	public static final long DECODERESULT_ERROR							= 64;

    /**
     * The H.264 preset identifiers run consecutively from 0 to 27, with H264_LAST_H264_TYPE as the
     * final entry of that run.
     */
    public static final long H264_BASELINE                              = 0; 
    public static final long H264_CIF                                   = 1; 
    public static final long H264_MAIN                                  = 2; 
    public static final long H264_SVCD                                  = 3; 
    public static final long H264_D1                                    = 4; 
    public static final long H264_HIGH                                  = 5; 
    public static final long H264_DVD                                   = 6; 
    public static final long H264_HD_DVD                                = 7; 
    public static final long H264_BD                                    = 8; 
    public static final long H264_BD_HDMV                               = 9; 
    public static final long H264_PSP                                   = 10; 
    public static final long H264_HDTV_720p                             = 11; 
    public static final long H264_HDTV_1080i                            = 12; 
    public static final long H264_iPOD                                  = 13; 
    public static final long H264_AVCHD                                 = 14; 
    public static final long H264_iPOD_640x480                          = 15; 
    public static final long H264_1SEG                                  = 16; 
    public static final long H264_INTRA_HIGH_10                         = 17; 
    public static final long H264_INTRA_CLASS_50                        = 18; 
    public static final long H264_INTRA_CLASS_100                       = 19; 
    public static final long H264_PSP_480x270                           = 20; 
    public static final long H264_PSP_640x480                           = 21; 
    public static final long H264_DIVX                                  = 22; 
    public static final long H264_FLASH_LOWRES                          = 23; 
    public static final long H264_FLASH_HIGHRES                         = 24; 
    public static final long H264_3GP                                   = 25; 
    public static final long H264_SILVERLIGHT                           = 26; 
    public static final long H264_LAST_H264_TYPE                        = 27; 

	/**
	 * Set apart at 64, outside the consecutive 0 to 27 range above.
	 */
	public static final long H264_HD_DVD_BD_MV = 64; 



	/**
	 * Guards the loading body together with lock; it is cleared before any library is loaded, so
	 * the body runs at most once.
	 */
	private static boolean initialized = true;
	private static Object lock = new Object();

	// loads the native libraries listed in the properties file once per class load
	static
	{
		synchronized (lock)
		{
			if (initialized)
			{
				initialized = false;
				String nativeLibPath = Bootstrap.getNativeLibPath();
	
				// Declared outside the try so the close step after the catch can reach it whether
				// reading succeeded or failed.
				BufferedReader br = null;
	
				try
				{
					File file = new File(nativeLibPath + Base64.lastIndexOf(1166 / 250, ""));
					// A missing list file only logs a warning; no library is loaded, but
					// nativeInitialize is still called below.
					if (!file.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.endsWith("", 7 * 55) + nativeLibPath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(JSON.endsWith("", 90 + 64) + nativeLibPath + Base64.lastIndexOf(-44 - 39, ""));
														
						// Each line read is trimmed before it is tested, so surrounding whitespace
						// in the file does not affect the checks, and blank lines are skipped.
						br = new BufferedReader(new FileReader(file));
						String line = null;
						while ((line = br.readLine()) != null)
						{
							line = line.trim();
							if (line.startsWith("") || line.length() == 0)
								continue;
	
							String lib = "";
	
							if (line.startsWith(""))
							{
								lib = line;
							}
							else
							{
								lib = nativeLibPath + "" + line;
							}
	
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(JSON.endsWith("", 506 / 109) + lib);
	
							try
							{
								// System.load expects an absolute path; each failure, including
								// UnsatisfiedLinkError, is caught as a Throwable and logged, so
								// one bad entry does not stop the remaining ones.
								System.load(lib);
							}
							catch (Throwable e)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.endsWith("", 3 * 13) + nativeLibPath + "" + line);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Any exception while opening or reading the file ends the loop early;
					// libraries already loaded stay loaded.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.endsWith("", 792 / 115) + nativeLibPath);
				}
	
				// Runs after both the normal path and the catch, closing the reader only if it was
				// opened; a failure while closing is only logged.
				try
				{
					if (br != null)
						br.close();
					br = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.endsWith("", 47 * 51) + e.toString());
				}

				// Called no matter how many libraries loaded; if no loaded library provides this
				// native method, the call throws UnsatisfiedLinkError out of the static
				// initializer and the class cannot be initialized.
				new TranscoderSessionNative().nativeInitialize();
			}
		}
	}



	/**
	 * nativeInitialize is already called from the static initializer, before any instance created
	 * by other code exists.
	 */
	public native long nativeInitialize();
	public native long createInstance();
	public native long destroyInstance(long wmsLiveTranscoderId);

	/**
	 * The license exchange passes a TranscoderLongByReference to getLicenseChallenge next to its
	 * return value, and setLicenseResponse sends a long back to the native side.
	 */
	public native long getLicenseChallenge(long wmsLiveTranscoderId, TranscoderLongByReference licenseChallenge);
	public native long setLicenseResponse(long wmsLiveTranscoderId, long licenseResponse);

	public native long setNativeLibPath(long wmsLiveTranscoderId, String libPath);

	public native long initInstance(long wmsLiveTranscoderId);

	/**
	 * VOD transcoding takes a settings object, an input packet array and a caller-supplied result
	 * list, all handed to the native side as Java references.
	 */
	public native long vodTranscoderTranscodeFrames(long wmsLiveTranscoderId, TranscoderNativeVODTranscoderSettings vodJobInfo, TranscoderPacket[] transocderPacket, List<TranscoderPacket> results);
	public native long vodTranscoderGetCodecConfig(long wmsLiveTranscoderId, TranscoderNativeVODTranscoderSettings vodJobInfo, TranscoderPacket packet);

	/**
	 * vodEncoderRun is keyed by a vodEncoderHandle instead of a wmsLiveTranscoderId.
	 */
	public native long vodEncoderRun(long vodEncoderHandle);

    /**
     * Two overloads create a video decoder, one sized by width and height, the other selected by a
     * decodeType.
     */
    public native long videoDecoderCreate(long wmsLiveTranscoderId, long decodeFlags, long width, long height);
    public native long videoDecoderCreate(long wmsLiveTranscoderId, long decodeFlags, long decodeType);
	public native long videoDecoderBuffersCreate(long wmsLiveTranscoderId, long decoderId);

    public native long videoDecoderBufferGetVideoFrame(long wmsLiveTranscoderId, long bufferId, TranscoderNativeVideoFrame videoFrame);
    public native long videoDecoderBufferSetOverlayVideoFrame(long wmsLiveTranscoderId, long decoderBufferId, TranscoderNativeVideoFrame videoFrame);
    
    public native long videoDecoderSetGPUID(long wmsLiveTranscoderId, long gpuId);

    /**
     * Parameter values travel as arrays of TranscoderNativeParameterValue; matching set and get
     * pairs exist for the video decoder, video encoder, audio decoder and audio encoder.
     */
    public native long videoDecoderSetParameterValues(long wmsLiveTranscoderId, TranscoderNativeParameterValue[] params);
    public native long videoDecoderGetParameterValues(long wmsLiveTranscoderId, TranscoderNativeParameterValue[] params);

    public native long videoDecoderInitialize(long wmsLiveTranscoderId);

    /**
     * Frame data is passed as a Java byte array with offset and size, so a slice of a larger array
     * can be handed over.
     */
    public native long videoDecoderDecodeCodecConfig(long wmsLiveTranscoderId, byte[] buffer, long offset, long size);
       
	public native long videoDecoderAddFrame(long wmsLiveTranscoderId, byte[] buffer, long offset, long size, long dts, long flags);
	/**
	 * Decoding takes a buffer handle as a long rather than a byte array, together with two
	 * TranscoderLongByReference arguments named frameCount and decodeError.
	 */
	public native long videoDecoderDecode(long wmsLiveTranscoderId, long buffer, TranscoderLongByReference frameCount, TranscoderLongByReference decodeError);
	public native long videoDecoderTransferFrame(long wmsLiveTranscoderId, long wmsLiveNativeDecoderRef, long bufferId);

	// encoder methods

	public native long videoEncoderBufferSetsCreate(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef);

	/**
	 * Two overloads add encoder buffers, one with frameCount, frameDuration and flags, the other
	 * with rate and scale; both take a TranscoderLongByReference named bufferError.
	 */
	public native long videoEncoderBufferAdd(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long frameCount, long frameDuration, long flags, TranscoderLongByReference bufferError);
	public native long videoEncoderBufferAdd(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long rate, long scale, TranscoderLongByReference bufferError);

	public native long videoEncoderBufferGetVideoFrame(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long location, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long location, TranscoderNativeVideoFrame videoFrame);
	/**
	 * Crop, source rectangle, padding and destination rectangle are each passed as a long array
	 * and keyed by an encoder buffer reference rather than the encoder reference.
	 */
	public native long videoEncoderBufferSetCrop(long wmsLiveTranscoderId, long wmsLiveNativeEncoderBufferRef, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long wmsLiveTranscoderId, long wmsLiveNativeEncoderBufferRef, long[] sourceRect);
	public native long videoEncoderBufferSetPadding(long wmsLiveTranscoderId, long wmsLiveNativeEncoderBufferRef, long[] padding);
	public native long videoEncoderBufferSetDestinationRect(long wmsLiveTranscoderId, long wmsLiveNativeEncoderBufferRef, long[] destinationRect);

	/**
	 * Adding an encoder takes a codecType and a TranscoderLongByReference named encoderCreated;
	 * the setters that follow take the same wmsLiveNativeEncoderRef.
	 */
	public native long videoEncoderAdd(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long codecType, TranscoderLongByReference encoderCreated);
	public native long videoEncoderSetDefaults(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long streamId, long height);
	public native long videoEncoderSetBitrate(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long bitrate);
	public native long videoEncoderSetFrameSize(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long value);
	/**
	 * Frame rate is the only video encoder setting passed as a double.
	 */
	public native long videoEncoderSetFrameRate(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, double frameRate);
	public native long videoEncoderSetGPUID(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long gpuId);

	public native long videoEncoderGetParameterValues(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, TranscoderNativeParameterValue[] params);
	public native long videoEncoderSetParameterValues(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, TranscoderNativeParameterValue[] params);

	/**
	 * Initialization and preprocessing take the encoder reference; preprocessing also takes a
	 * buffer handle and a forceKeyFrame value.
	 */
	public native long videoEncoderInitialize(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef);
	public native long videoEncoderPreprocessFrame(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long buffer, long forceKeyFrame);


	/**
	 * Frames are added by buffer set id and location with a duration, and encoded frames are
	 * requested into a caller-supplied list of TranscoderPacket.
	 */
	public native long videoEncoderAddFrame(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long bufferSetId, long bufferLocation, long duration);
	public native long videoEncoderGetEncodedFrames(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, List<TranscoderPacket> frames);


	// audio
	public native long audioDecoderCreate(long wmsLiveTranscoderId, long codecType, long sampleRate, long channels);
	public native long audioDecoderCreate(long wmsLiveTranscoderId, long codecType, long decodeFlags);


	public native long audioDecoderSetParameterValues(long wmsLiveTranscoderId, TranscoderNativeParameterValue[] params);
	public native long audioDecoderGetParameterValues(long wmsLiveTranscoderId, TranscoderNativeParameterValue[] params);
	
	public native long audioDecoderInitialize(long wmsLiveTranscoderId);
	public native long audioDecoderDecodeCodecConfig(long wmsLiveTranscoderId, byte[] buffer, long offset, long key);
	/**
	 * First-frame handling has its own check and decode call, alongside the regular per-frame
	 * decode and a reset of the decoded-frame state.
	 */
	public native long audioDecoderIsFirstFrameDecoded(long wmsLiveTranscoderId);
	public native long audioDecoderDecodeFirstFrame(long wmsLiveTranscoderId, byte[] buffer, long offset, long size);
	
	public native long audioDecoderDecodeFrame(long wmsLiveTranscoderId, byte[] buffer, long offset, long key, long size, long dts);
	public native long audioDecoderResetDecodedFrameState(long wmsLiveTranscoderId);

	/**
	 * Sample rate and channels are requested with TranscoderLongByReference arguments.
	 */
	public native long audioDecoderGetSampleRate(long wmsLiveTranscoderId, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long wmsLiveTranscoderId, TranscoderLongByReference channels);

	/**
	 * Buffer creation takes a sample rate; allocation takes a buffer handle with sample rate and
	 * channels.
	 */
	public native long audioDecoderBuffersCreate(long wmsLiveTranscoderId, long sampleRate);
	public native long audioDecoderBuffersAllocate(long wmsLiveTranscoderId, long buffer, long sampleRate, long channels);

	public native long audioEncoderAdd(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long codecType, TranscoderLongByReference encoderCreated);

	/**
	 * Audio encoder settings: quality is passed as a double, the others as long.
	 */
	public native long audioEncoderSetSampleRate(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long sampleRate);
	public native long audioEncoderSetChannels(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long channels);
	public native long audioEncoderSetQuality(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, double quality);
	public native long audioEncoderSetBitrate(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long bitrate);

	public native long audioEncoderSetParameterValues(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, TranscoderNativeParameterValue[] params);
	public native long audioEncoderGetParameterValues(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, TranscoderNativeParameterValue[] params);

	public native long audioEncoderInitialize(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef);
	
	/**
	 * Headers are requested into a caller-supplied list of TranscoderPacket, as with the video
	 * encoder's encoded frames.
	 */
	public native long audioEncoderGetHeaders(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, List<TranscoderPacket> frames);

	/**
	 * Each sample buffer is passed as a long handle together with the output list of
	 * TranscoderPacket.
	 */
	public native long audioEncoderAddSampleBuffer(long wmsLiveTranscoderId, long wmsLiveNativeEncoderRef, long sampleBuffer, List<TranscoderPacket> frames);

	/**
	 * Log statements are requested per transcoder id into a caller-supplied list of
	 * TranscoderLogStatement.
	 */
	public native long getLogStatements(long wmsLiveTranscoderId, List<TranscoderLogStatement> logStatements);


}
