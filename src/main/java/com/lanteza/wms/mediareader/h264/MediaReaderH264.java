/*
 * Reads an MP4-style H.264 media file and streams its samples. open() parses the moov index into a
 * QTMediaContainer and builds an H264Cursor over the chosen video, audio and data tracks.
 * readMetadata() turns track and codec facts into one serialized AMF metadata list. After seek(),
 * callers run one of the writePackets variants in a loop; each walks the shared cursor under lock,
 * turns sample times into absolute or relative timecodes and sends a codec-config packet when the
 * sample description changes. Sample bytes come from read-ahead requests that a second cursor
 * fills on the I/O scheduler, so getReadAheadPacket stands between each cursor step and its
 * payload.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Besides the reader contract, the class is its own data-to-AMF converter: dataDataToAMFHandler
 * starts as this instance and is switched to the caption cursor when read-ahead starts with a
 * caption provider.
 */
@SuppressWarnings({ "deprecation", "rawtypes", "unchecked", "unused" })
public class MediaReaderH264 implements  IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	private static final Object captionsDelegateHint = Base64.lastIndexOf(53 + 29, "");
	public static final String H264_DATATYPE_3GPP = "";
	private static final Class<MediaReaderH264> logClass = MediaReaderH264.class;
	
	// Set by setMediaReaderItem; init reads the file extension from it, so it must be set before
	// init is called.
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	// Monitor for all cursor movement. init replaces it with the stream object, so the reader and
	// any code that locks the stream share one lock.
	protected Object lock = new Object();
	protected String mediaReaderType = JSON.endsWith("", 42 - -7);
	protected String mediaReaderExt = JSON.endsWith("", 55 + 12);
	protected String basePath = "";
	protected String mediaName = "";
	// Replaced in init by the extension from the media reader item.
	protected String mediaExtension = Base64.lastIndexOf(13 * 11, "");
	protected QTMediaContainer container = null;
	// Playback cursor shared by seek, the position getters and every write loop; readMetadata
	// moves it while scanning and then restores its position.
	protected H264Cursor cursor = null;
	// Cursor mode passed to H264Cursor when open builds the playback cursor; debugPackets builds
	// its own cursor with mode 1.
	protected int cursorType = 2;
	// Second cursor, built on the first read-ahead, that runs ahead of the playback cursor to
	// collect sample file locations for I/O requests.
	protected H264Cursor cursorReadAhead = null;
	// currReadAhead is the request now serving packets; nextReadAhead is started early once a
	// served packet lies past its request's trigger point.
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	// When true, requests that no longer match are kept in readAheadCache and reused, instead of
	// new requests being allocated.
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	// Byte budget for one read-ahead request; the sample that crosses it is still included, so a
	// request can hold somewhat more.
	protected int readAheadSize = 65536;
	// Byte position inside a request after which its packets report isAfterTrigger and the next
	// request starts; the default is half of readAheadSize, 32768.
	protected int readAheadTrigger = readAheadSize / 2;
	// Buffer size given to the index parser and, with bufferSeekIO, to the scheduled index reader
	// along with half of it as the second size.
	protected int indexBufferSize = 65536;
	protected boolean useDisplaySize = true;
	// Two separate readers on the same file: metaFileStream serves index parsing and DRM lookups,
	// videoFileStream serves sample payload reads and read-ahead I/O.
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	// List of ByteBuffers with the serialized metadata; null until readMetadata runs and again
	// after close.
	protected List metaData = null;
	// Duration in milliseconds set by readMetadata; -1 makes getDuration parse the file on its
	// own.
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	// Scratch buffer for chunk headers and tag prefix bytes; checkWorkBuffer only ever grows it to
	// the chunk size in use.
	protected byte[] chunkWorkBuffer = null;
	// Per-sample header values shared by the write loops: [0] message type, [1] payload size
	// written by directOutput, [2] timecode, [3] first payload byte from getFirstByte.
	protected int[] chunkHeaderValues = null;

	// startPlayback sets all three; doSendEnhanceSeek is read and cleared by
	// writeGeneratedKeyFrame.
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	// Limits open to one warning per reader, whether the failure is in opening the file or parsing
	// it.
	protected boolean errorReported = false;

	// audioType is the byte written first in each audio payload, and audioExtraSize is the number
	// of prefix bytes. 175 is 0xAF, the same first byte the sequence header in sendAudioTrakData
	// uses, with 2 prefix bytes; readMetadata may switch both for other audio sample types.
	protected int audioType = 175;
	protected int audioExtraSize = 2;

	protected String randomAccessReaderClass = Base64.lastIndexOf(12 + 32, "");
	protected String randomAccessReadOptimizerClass = JSON.endsWith("", 28 - -34);

	protected IApplicationInstance appInstance = null;

	// With videoCodec 7, video samples still go out without payload when the stream does not
	// receive video. The AMF packet writer only adds audio config packets when audioCodec is 10.
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	// Track selectors within each media kind. trackIndexData -1 means no data track was requested;
	// readMetadata records that and then sets it to 0.
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = -1;
	protected String trackDataCharSet = JSON.endsWith("", 17 + 112);
	// Sample number of the data sample already merged into metadata, which every write loop skips;
	// -1 when there is none.
	protected long onMetadataSample = -1;
	// When true, open parses the index through a separate scheduled reader wrapper and closes it
	// after parsing.
	protected boolean bufferSeekIO = false;

	// Converter from raw data-track samples to AMF bytes, handed to each newly created read-ahead
	// request.
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();

	// timed text
	protected boolean captionsEnabled = true;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = JSON.endsWith("", 3 - 5);
	// Set by initTimedTextDelegates to the first AMF-capable provider and its language. A non-null
	// provider makes open and read-ahead build caption cursors.
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguageQueryParameter = Base64.lastIndexOf(44 - 21, "");
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(-16 - -36, "");
	
	protected boolean onSeekUseVideoTimecode = true;
	protected boolean calculateDatarate = false;
	// Time of the last logged output error; the output methods log at most one error every 3000
	// ms.
	protected long reportDirectOutputError = -1;
	static long sharedValue = -1;

	// Reads overrides from properties, each keeping the current value as its default.
	// readAheadTrigger is reset to half the new readAheadSize before its own key is read, so a
	// size of 131072 with no trigger key gives 65536. bufferSeekIO is read under two keys, and the
	// second key wins when both are present.
	public void setProperties(WMSProperties properties)
	{
		readAheadSize = properties.getPropertyInt(Base64.lastIndexOf(593/189, ""), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(JSON.endsWith("", 35 * 49), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(Base64.lastIndexOf(60 + 71, ""), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(JSON.endsWith("", 490/81), cacheReadAhead);
		randomAccessReaderClass = properties.getPropertyStr(JSON.endsWith("", 13 * 11), randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties.getPropertyStr(JSON.endsWith("", 25 * 51), randomAccessReadOptimizerClass);
		useDisplaySize = properties.getPropertyBoolean(JSON.endsWith("", 43 * 39), useDisplaySize);
		bufferSeekIO = properties.getPropertyBoolean(Base64.lastIndexOf(222/55, ""), bufferSeekIO);
		bufferSeekIO = properties.getPropertyBoolean(Base64.lastIndexOf(547/86, ""), bufferSeekIO);
		onSeekUseVideoTimecode = properties.getPropertyBoolean(Base64.lastIndexOf(61 * 25, ""), onSeekUseVideoTimecode);
		calculateDatarate = properties.getPropertyBoolean(Base64.lastIndexOf(39 * 43, ""), calculateDatarate);
		
		// Logs the resolved buffer sizes and reader class names only when debug logging is on.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 81 + 102) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(9 * 13, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 19 * 27) + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(27 * 61, "") + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(37 * 15, "") + randomAccessReadOptimizerClass);
		}
	}

	// Allocates the five-slot header array shared by all write loops.
	public MediaReaderH264()
	{
		super();
		chunkHeaderValues = new int[5];
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	// Stores the context, creates the two file readers and resolves caption settings; nothing is
	// opened yet, that is left to open. setMediaReaderItem must come first, because the extension
	// is read from the item.
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;

		// Without a stream, the private lock object stays the monitor.
		if (stream != null)
			lock = stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();

		// Two reader instances let index parsing and payload reads seek independently of each
		// other.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,basePath, mediaName, mediaExtension, stream);
		
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,basePath, mediaName, mediaExtension, stream);
		
		WMSProperties props2 = appInstance.getTimedTextProperties();
		WMSProperties props1 = appInstance.getProperties();
		// Each caption setting reads application properties, then timed-text properties, with the
		// previous result as default, so the last key present in this order wins.
		captionsEnabled = props1.getPropertyBoolean(Base64.lastIndexOf(461/78, ""), captionsEnabled);
		captionsEnabled = props2.getPropertyBoolean(JSON.endsWith("", 35 - -53), captionsEnabled);
		captionsEnabled = props1.getPropertyBoolean(Base64.lastIndexOf(11 * 43, ""), captionsEnabled);
		captionsEnabled = props2.getPropertyBoolean(JSON.endsWith("", 15 * 25), captionsEnabled);
		captionsDelegateClass = props1.getPropertyStr(JSON.endsWith("", 51 - -51), captionsDelegateClass);
		captionsDelegateClass = props2.getPropertyStr(JSON.endsWith("", 41 - 31), captionsDelegateClass);
		captionLanguageQueryParameter = props1.getPropertyStr(JSON.endsWith("", -2 - 38), captionLanguageQueryParameter);
		captionLanguageQueryParameter = props2.getPropertyStr(JSON.endsWith("", -51 - -21), captionLanguageQueryParameter);
		captionFilenameQueryParameter = props1.getPropertyStr(JSON.endsWith("", 1043/197), captionFilenameQueryParameter);
		captionFilenameQueryParameter = props2.getPropertyStr(Base64.lastIndexOf(-72 + 82, ""), captionFilenameQueryParameter);

		appInstance.notifyMediaReaderInit(this, this.stream);

	}

	// Log prefix: the application context when there is one, followed by the extension and the
	// media name.
	public String getContextStr()
	{
		String contextStr = "";
		if (appInstance != null)
			contextStr += appInstance.getContextStr();
		contextStr += "" + mediaExtension + "" + mediaName;
		return contextStr;
	}
	
	// Parses the stream's query string into a caption request and creates the caption delegate;
	// with captions off, nothing changes. Without a stream the query string is null and is passed
	// to splitQueryStr as is.
	protected void initTimedTextOnOpen() {

		if (captionsEnabled)
		{
			String queryStr = null;
			if (stream != null) {
				queryStr = stream.getQueryStr();
			}

			// try to load timed text provider
			Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
			captionRequest = parseCaptionRequest(queryParams);
			
			initTimedTextDelegates(captionRequest);
		}
		
	}
	
	// Creates the timed-text delegate once, indexes its timed text, and keeps the first provider,
	// in the map's iteration order, that implements the AMF provider interface. captionProvider
	// stays null when no delegate can be made or no language matches.
	protected void initTimedTextDelegates(TimedTextRequest timedTextRequest) {
		
		if (!captionsEnabled || captionsDelegate != null)
			return;

		captionsDelegate = VODTimedTextDelegateFactory.createInstance(this,
				new TimedTextMediaReaderContext(this, randomAccessReaderClass,appInstance, basePath, mediaName, mediaExtension, stream, timedTextRequest), 
				captionsDelegateClass);
		
		if (captionsDelegate == null) {
			// A missing delegate only logs a warning; playback goes on without captions.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 57-42), captionsDelegateHint, captionsDelegateClass));
			return;
		}

		
		captionsDelegate.indexTimedText();
		Map<String, IVODTimedTextProvider> providers = captionsDelegate.determineCaptionLanguages(timedTextRequest,	ITimedTextProviderAMF.class);
		if (providers == null || providers.isEmpty())
			return;
		
		
		// use the first AMF provider found
		for (String lang: providers.keySet()) {
			
			IVODTimedTextProvider provider = providers.get(lang);
			if (provider instanceof ITimedTextProviderAMF) {
				captionProvider = (ITimedTextProviderAMF) provider;
				captionLanguage = lang;
				break;
			}
			
		}
		
	}

	// Opens both readers, parses the index and builds the playback cursor, all under lock. On any
	// failure container stays null, so isOpen returns false and the seek, position and write
	// methods return early.
	public void open(String basePath, String mediaName)
	{
		synchronized (lock)
		{
			// Reopening first closes the current state, so cursors and metadata are rebuilt from
			// scratch.
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();
			}
			catch (Exception e)
			{
				// A missing file is logged as a warning with context; other errors are logged with
				// status 404; either way only once per reader.
				if (!errorReported)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(Base64.lastIndexOf(-62 - -63, ""), appInstance != null ? appInstance.getContextStr() : "", basePath, this.mediaName));
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf(41 * 21, "") + e.toString(), null, JSON.endsWith("", -41 + 44), "", 404, this.mediaName);
					errorReported = true;
				}
			}

			// When opening failed, parsing is skipped and container stays null.
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();

					QTParseContext parseContext = new QTParseContext();
					parseContext.setClientId(stream.getClientId());
					parseContext.setIndexBufferSize(indexBufferSize);
					parseContext.setParseAudioTrack(openAudioTrack);
					parseContext.setParseVideoTrack(openVideoTrack);
					parseContext.setIndexFilePtr(metaFileStream);
					
					IRandomAccessReader metaFileOptStream = metaFileStream;
			        IRandomAccessReader randomAccessReadOptimizer = null;
					// With bufferSeekIO a third reader is opened and wrapped in a scheduled reader
					// for parsing; if either step throws, parsing falls back to metaFileStream.
					if (bufferSeekIO)
					{
						metaFileOptStream = null;
						try
						{
							randomAccessReadOptimizer = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass,basePath, this.mediaName, mediaExtension, stream);
							randomAccessReadOptimizer.open();
						}
						catch (Exception e)
						{
							randomAccessReadOptimizer = null;
						}

						try
						{
							if (randomAccessReadOptimizer != null)
							{
								metaFileOptStream = new ScheduledRandomAccessReaderWrapper(stream,randomAccessReadOptimizer, indexBufferSize, indexBufferSize / 2);
								metaFileOptStream.open();
							}
						}
						catch(Exception e)
						{
							metaFileOptStream = null;
						}
						
						if (metaFileOptStream == null)
							metaFileOptStream = metaFileStream;
					}
					container = QTUtils.parseQTMediaContainer(metaFileOptStream, metaFileOptStream.length(), parseContext);
					
					// The temporary index readers are closed right after parsing; errors while
					// closing are ignored.
					if (bufferSeekIO)
					{
						try
						{
							if (metaFileOptStream != null)
							{
								metaFileOptStream.close();
								metaFileOptStream = null;
							}
						}
						catch (Exception e)
						{
						}

						try
						{
							if (randomAccessReadOptimizer != null)
							{
								randomAccessReadOptimizer.close();
								randomAccessReadOptimizer = null;
							}
						}
						catch (Exception e)
						{
						}

					}

					if (container != null)
					{
						// Listeners hear about the open before the cursor and metadata exist, and
						// about extracted metadata only after the caption cursor swap.
						appInstance.notifyMediaReaderOpen(this, stream);

						// Track indexes must be set before open. The cursor is built from the
						// chosen tracks, and its sample counts are cached for the write loops.
						QTAtomtrak videoAtomtrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioAtomtrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataAtomtrak = container.getMoovAtom().getDataTrack(trackIndexData);
						
						cursor = new H264Cursor(videoAtomtrak, audioAtomtrak, dataAtomtrak, cursorType);
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
						// readMetadata also runs caption setup, which sets captionProvider; the
						// cursor swap below relies on it running first.
						readMetadata();
						
						// swap out the cursor for the Cursor that wraps the Timed Text API
						if (captionProvider != null) {
							
							// The caption cursor gets no data track, since captions come from the
							// provider; sample counts are read again from the new cursor.
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoAtomtrak, audioAtomtrak, cursorType);
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
							
						}
						
						appInstance.notifyMediaReaderExtractMetaData(this, stream);

						// When the parsed index keeps no reference to the index reader, that
						// reader is closed and set to null; DRM lookups later pass that null on.
						if (parseContext.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}

					// A null container after parsing without an exception is logged once with
					// status 500.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.endsWith("", 125 + 57), null, JSON.endsWith("", 59 * 45), "", 500, this.mediaName);
						errorReported = true;
					}
				}
				catch (Exception e)
				{
					// Any parse error leaves the reader closed, with container null.
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf(113 - 103, "") + e.toString(), null, JSON.endsWith("", 55 * 33), "", 404, this.mediaName);
					errorReported = true;
					container = null;
				}
			}
		}
	}

	// Open means a container was parsed; the readers alone do not count.
	public boolean isOpen()
	{
		return (container != null);
	}

	// Clears the container first so isOpen turns false, closes readers and cursor, then resets
	// cached counts and metadata. An exception stops the remaining closes in the try block and is
	// logged. Listeners are told after the reset.
	public void close()
	{
		container = null;
		try
		{
			if (videoFileStream != null)
			{
				videoFileStream.close();
			}
			if (metaFileStream != null)
			{
				metaFileStream.close();
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(124 + 22, "") + getContextStr() + JSON.endsWith("", 48 - 46) + e.toString());
		}

		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;

		appInstance.notifyMediaReaderClose(this, stream);
	}

	// Builds the metadata list from the parsed container: values from an onMetaData sample in the
	// data track, a per-track array, audio, video and codec fields and the duration, serialized as
	// one AMF list. It also runs caption setup, may cut the default data track out of playback,
	// and picks the audio prefix settings from the audio sample types.
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

		// Caption setup runs first so captionProvider is known while the track list is built.
		initTimedTextOnOpen();
		
		boolean hasDataTrackFlag = false;
		long dataTrackId = -1;
		// remember whether a data track was selected explicitly
		if (trackIndexData != -1)
		{
			// dataTrackId names the requested data track, so only that track keeps its text type
			// in the list below.
			hasDataTrackFlag = true;
			dataTrackId = getTrackDataTrackId(trackIndexData);
		}
		else
			trackIndexData = 0;
		
		metaData = new ArrayList();
		AMFDataMixedArray mdArray = new AMFDataMixedArray();

		QTAtommoov moov = this.container.getMoovAtom();

		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
		// Video and audio sample tables are null when the file lacks that track, which turns off
		// the matching metadata blocks.
		QTAtomstbl videoStbl = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();

		// Only a data track whose types pass hasTextDataType is scanned, and only its first ten
		// samples; the cursor position is saved and restored so playback still starts where it
		// was.
		if (cursor != null && cursor.getDataSampleCount() > 0 && hasTextDataType(moov, trackIndexData))
		{
			// look for an onMetaData sample at the start of the data track
			IMediaReaderStreamPosition pos = this.getStreamPosition();
			for (int i = 0; i < 10; i++)
			{
				int cType = this.cursor.getCurrentType();
				// A sample with a time above zero ends the scan, since only time-zero samples are
				// taken as initial metadata.
				if (this.cursor.getTimeMillis() > 0)
					break;
				if (cType == 0x12 || cType == 0x0F)
				{
					try
					{
						long fileLoc = this.cursor.getFileLoc();
						long dataSize = this.cursor.getSize();
						if (dataSize > 0)
						{
							// The sample is read straight from videoFileStream under its monitor,
							// keeping the seek and the read paired against other users of that
							// reader.
							byte[] dataBytes = new byte[(int) dataSize];
							int seekLen = 0;
							synchronized (videoFileStream)
							{
								videoFileStream.seek(fileLoc);
								seekLen = videoFileStream.read(dataBytes, 0, (int) dataSize);
							}
							// A short read skips the sample.
							if (seekLen == dataSize)
							{
								AMFDataList parsedChunk = new AMFDataList(dataBytes);
								// The first item must be a string (AMF type 2); when it equals a
								// fixed name it is dropped, and the next string must then match
								// the metadata name, ignoring case.
								if (parsedChunk.size() > 1 && parsedChunk.get(0).getType() == 2)
								{
									if (parsedChunk.getString(0).equals(Base64.lastIndexOf(1285/197, "")))
									{
										parsedChunk.remove(0);
									}

									if (parsedChunk.size() > 1 && parsedChunk.get(0).getType() == 2 && parsedChunk.getString(0).equalsIgnoreCase(Base64.lastIndexOf(1128/195, "")))
									{
										int dType = parsedChunk.get(1).getType();
										// Only object (3) and mixed-array (8) bodies are merged,
										// key by key; keys put later in this method replace file
										// keys of the same name.
										if (dType == 3 || dType == 8)
										{
											if (dType == 3)
											{
												AMFDataObj onMetaDataAMF = (AMFDataObj) parsedChunk.get(1);
												for (String key : (List<String>) (List) onMetaDataAMF.getKeys())
												{
													mdArray.put(key, onMetaDataAMF.get(key));
												}
											}
											else if (dType == 8)
											{
												AMFDataMixedArray onMetaDataMixedAMF = (AMFDataMixedArray) parsedChunk.get(1);
												for (String key : (List<String>) (List) onMetaDataMixedAMF.getKeys())
												{
													mdArray.put(key, onMetaDataMixedAMF.get(key));
												}
											}
											// Recording the sample makes the write loops skip it,
											// so its data is not sent a second time.
											onMetadataSample = this.cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
					}
				}

				if (onMetadataSample >= 0)
					break;

				this.cursor.moveNextSample();
				if (this.cursor.isAtEnd())
					break;
			}
			this.setStreamPosition(pos);
		}


		// One entry per track with language, timescale, duration and its sample data types; a
		// track that ends up with no listed types is left out.
		boolean hasCaptionTrakFlag = false;
		AMFDataArray tracksArray = new AMFDataArray();
		int ntrax = moov.getTrakCount();
		int trackIndex = 0;
		for (int i = 0; i < ntrax; i++)
		{
			QTAtomtrak trak = moov.getTrak(i);
			if (trak != null)
			{
				String lang = trak.getLanguageStr();
				// An empty language string is replaced by a fixed default.
				if (lang.length() <= 0)
					lang = JSON.endsWith("", 79 + 58);

				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(JSON.endsWith("", -21 - 8), new AMFDataItem(lang));
				trackObj.put(Base64.lastIndexOf(27 * 37, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
				trackObj.put(Base64.lastIndexOf(-14 - -31, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));

				AMFDataArray dataTypes = new AMFDataArray();
				boolean hasTrakDataTypes = false;
				List<String> trakDataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
				
				for (String trakDataType : trakDataTypes)
				{
					// trackIndex ends as the index of the last track that listed a type; the
					// virtual caption track below takes the next index.
					trackIndex = trak.getTrackIndex();
					boolean unuseDataType = false;					
					AMFDataObj dataTypeObj = new AMFDataObj();
					
					// One fixed data type is treated as timed text: it is listed only when a
					// caption provider exists or a data track was requested, otherwise it is
					// dropped from the list.
					if (trakDataType.equals(JSON.endsWith("", 942 / 210)))
					{
						if (hasDataTrackFlag || captionProvider != null) {
							
							if (captionProvider != null) {
								
								TimedTextLanguageRenditionAMF rendition = null;	
								// With a provider, a track whose language is empty or equals
								// captionLanguage gets its rendition tagged with this track index
								// and the full text style; other languages are marked unused.
								if (StringUtils.isEmpty(lang) || lang.equals(captionLanguage)) {
									rendition = captionProvider.getLanguageRenditionAMF(lang);
									if (rendition != null)
										rendition.setTrackIndex(trackIndex);
									dataTypeObj = tx3gSampleToAMF(trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), trakDataType);
									hasCaptionTrakFlag = true;
								} 
								else {
									unuseDataType = true;
								}
								
							} else { 
							
								// Without a provider, only the requested data track keeps its text
								// type.
								if (dataTrackId == trak.getTrackId())
								{
									dataTypeObj = tx3gSampleToAMF(trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), trakDataType);
									hasCaptionTrakFlag = true;
								}
								else
								{
									unuseDataType = true;
								}
								
							}

						}
						else
						{
							continue;
						}
					}
					// Unused entries keep their slot in the list but carry a fixed placeholder
					// type instead of the real one.
					if (unuseDataType)
					{
						dataTypeObj.put(JSON.endsWith("", 1228 / 188), new AMFDataItem(Base64.lastIndexOf(1120/164, "")));
					}
					else
					{
						dataTypeObj.put(JSON.endsWith("", 420 / 130), new AMFDataItem(trakDataType));
					}
					dataTypes.add(dataTypeObj);

					hasTrakDataTypes = true;
				}

				if (hasTrakDataTypes)
				{
					trackObj.put(JSON.endsWith("", 642/ 190), dataTypes);
					tracksArray.add(trackObj);
				}
			}

		}

		// no caption track in metadata, yet, but we have a captionProvider
		if (captionProvider != null && hasCaptionTrakFlag == false) {
			
			// add virtual trak info to the metadata
			TimedTextLanguageRenditionAMF rendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
			// The provider's language gets a virtual track with timescale 1000 and duration 1000
			// times the rendition duration, placed after the last real track index.
			if (rendition != null) {
				rendition.setTrackIndex(trackIndex+1);
				
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(JSON.endsWith("", 44 - -8), new AMFDataItem(captionLanguage));
				trackObj.put(JSON.endsWith("", 41 * 43), new AMFDataItem(1000));
				trackObj.put(Base64.lastIndexOf(-18 - -39, ""), new AMFDataItem(1000L * rendition.getDuration()));
				
				AMFDataArray trakDataTypes = new AMFDataArray();
				AMFDataObj dataTypeObj = new AMFDataObj();
				dataTypeObj.put(JSON.endsWith("", 51 * 5), new AMFDataItem(Base64.lastIndexOf(43 + 112, "")));
				
				trakDataTypes.add(dataTypeObj);
				
				trackObj.put(Base64.lastIndexOf(99 + 74, ""), trakDataTypes);
				tracksArray.add(trackObj);
				
			}
			
		}
		
		// trackIndexData is 0 here when none was requested, so this tests the first data track for
		// a caption type.
		if (captionProvider == null && !hasDataTrackFlag && hasCaptionDataType(moov, trackIndexData))
		{
			// no data track was requested: stop sending the caption samples of the default data track
			this.cursor.setDataAtEnd();
			this.cursor.dCursor = null;
			this.cursor.dataTrackAtom = null;
		}

		mdArray.put(JSON.endsWith("", 1016/252), tracksArray);

		if (audioStbl != null)
		{
			mdArray.put(Base64.lastIndexOf(11 * 11, ""), new AMFDataItem(audioStbl.getAudioChannels()));
			mdArray.put(Base64.lastIndexOf(6 - 2, ""), new AMFDataItem(audioTrak.getMdiaAtom().getTimescale()));
			// Bitrate is total track bytes times 8 over seconds times 1024: 1,280,000 bytes over
			// 10 s give 10,240,000 / 10,240 = 1000.
			if (calculateDatarate)
			{
				long audioTimeScale = audioTrak.getMdiaAtom().getTimescale();
				double audioDuration = ((double)audioTrak.getMdiaAtom().getDuration()) / (double)audioTimeScale;
				if (audioDuration >= 0.0)
				{
					double bitRate = (double)(cursor.audioGetTotalTrackSize() * 8) / (audioDuration * 1024.0);
					mdArray.put(JSON.endsWith("", 1171/177), new AMFDataItem((int)Math.round(bitRate)));
				}
			}
		}
		
		if (videoStbl != null)
		{
			long videoTimeScale = videoTrak.getMdiaAtom().getTimescale();
			double fpsVal = 0;
			// Frame rate is the timescale divided by the time-to-sample value at (0, 1), e.g.
			// 90000 / 3000 = 30.0; without that table it stays 0.
			if (videoStbl.getTimeToSample() != null)
				fpsVal = ((double) videoTimeScale /  (long) videoStbl.getTimeToSample().get(0, 1));
			mdArray.put(JSON.endsWith("", 55 * 37), new AMFDataItem(fpsVal));
			if (calculateDatarate)
			{
				double videoDuration = ((double)videoTrak.getMdiaAtom().getDuration()) / (double)videoTimeScale;
				if (videoDuration >= 0.0)
				{
					double bitRate = (double)(cursor.videoGetTotalTrackSize() * 8) / (videoDuration * 1024.0);
					mdArray.put(JSON.endsWith("", 225/39), new AMFDataItem((int)Math.round(bitRate)));
				}
			}
		}
		// A constant 2.0 is always added to the array.
		mdArray.put(JSON.endsWith("", 4 - 17), new AMFDataItem(2.0));

		if (videoStbl != null)
		{
			AVCCData avccData = videoStbl.getAVCCData();
			if (avccData != null)
			{
				mdArray.put(Base64.lastIndexOf(-32 - 47, ""), new AMFDataItem(avccData.getAvcLevel()));
				mdArray.put(Base64.lastIndexOf(16 + 81, ""), new AMFDataItem(avccData.getAvcProfile()));
			}
		}
		
		// The first sample data type of each track is stored under a fixed key of its own.
		if (audioStbl != null)
			mdArray.put(JSON.endsWith("", 859/249), new AMFDataItem((String) audioStbl.getDataTypes().get(0)));
		if (videoStbl != null)
			mdArray.put(JSON.endsWith("", -16 - -53), new AMFDataItem((String) videoStbl.getDataTypes().get(0)));
		if (videoStbl != null)
		{
			// useDisplaySize decides whether the main width and height keys carry display or frame
			// size; both pairs are always written under their own keys as well.
			if (useDisplaySize)
			{
				mdArray.put(Base64.lastIndexOf(83 + 78, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
				mdArray.put(Base64.lastIndexOf(-64 - -18, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
			}
			else
			{
				mdArray.put(Base64.lastIndexOf(396/80, ""), new AMFDataItem(videoStbl.getFrameWidth()));
				mdArray.put(JSON.endsWith("", 108 - 54), new AMFDataItem(videoStbl.getFrameHeight()));
			}
			mdArray.put(JSON.endsWith("", 11 * 59), new AMFDataItem(videoStbl.getFrameWidth()));
			mdArray.put(JSON.endsWith("", 106 + 42), new AMFDataItem(videoStbl.getFrameHeight()));
			mdArray.put(JSON.endsWith("", 342/68), new AMFDataItem(videoStbl.getDisplayWidth()));
			mdArray.put(JSON.endsWith("", 292/49), new AMFDataItem(videoStbl.getDisplayHeight()));
			
			double frameRate = videoStbl.getFrameRate();
			// The sample table's frame rate is added only when it is positive.
			if(frameRate > 0){
				mdArray.put(JSON.endsWith("", 18 - -35), new AMFDataItem(frameRate));
			}
		}
		// Moov atom offset plus 8, the position just past that atom's 8-byte header.
		mdArray.put(JSON.endsWith("", 15 * 23), new AMFDataItem(container.getMoovAtom().getOffset() + 8));

		// Duration is the longer of the audio and video track durations; 120000 units at timescale
		// 1000 give 120.0 s, stored as 120000 ms in duration.
		double audioDuration = 0;
		if (audioTrak != null)
		{
			long audioTimeScale = audioTrak.getMdiaAtom().getTimescale();
			long audioDurationLong = audioTrak.getMdiaAtom().getDuration();
			audioDuration = ((double) audioDurationLong) / (double) audioTimeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 112 - 2) + audioDuration + "" + audioTimeScale + "" + audioDurationLong);
		}

		double videoDuration = 0;
		if (videoTrak != null)
		{
			long videoTimeScale = videoTrak.getMdiaAtom().getTimescale();
			long videoDurationLong = videoTrak.getMdiaAtom().getDuration();
			videoDuration = ((double) videoDurationLong) / (double) videoTimeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(35 + 11, "") + videoDuration + "" + videoTimeScale + "" + videoDurationLong);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 57 + 54) + Math.max(audioDuration, videoDuration));
		double maxDuration = Math.max(audioDuration, videoDuration);

		this.duration = Math.round(maxDuration * 1000.0);

		mdArray.put(Base64.lastIndexOf(320/50, ""), new AMFDataItem(maxDuration));

		// The list is serialized once and wrapped, so getMetadata returns the same buffer on every
		// call until close.
		AMFDataList onMetaDataList = new AMFDataList();
		onMetaDataList.add(new AMFDataItem(JSON.endsWith("", 474/155)));
		onMetaDataList.add(mdArray);

		byte[] buff = onMetaDataList.serialize();
		metaData.add(ByteBuffer.wrap(buff));

		// Audio prefix settings depend on the sample types and on whether config data exists for
		// sample description 0; when no branch matches, the defaults stay.
		if (audioStbl != null)
		{
			List dataTypes = audioStbl.getDataTypes();
			byte[] esdsBytes = getAudioCodecConfig(0);

			if (dataTypes.contains(JSON.endsWith("", 3 + 50)) || (dataTypes.contains(Base64.lastIndexOf(6 + 41, "")) && esdsBytes == null))
			{
				// Each branch here sets a one-byte prefix, so directOutput writes only the type
				// byte before these audio payloads.
				audioType = 47;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (dataTypes.contains(Base64.lastIndexOf(23 * 31, "")) && esdsBytes == null)
			{
				audioType = 178;
				audioExtraSize = 1;
				audioCodec = 11;
			}
			else if ((dataTypes.contains(JSON.endsWith("", 345/52)) || dataTypes.contains(Base64.lastIndexOf(63 * 15, ""))) && esdsBytes == null)
			{
				audioType = 31;
				audioExtraSize = 1;
				audioCodec = 1;
			}
		}
	}

	// True when any data type of the data track at that index, lowercased, contains either of two
	// fixed substrings; false when the track or its sample table is missing.
	private final boolean hasTextDataType(QTAtommoov moov, int dataTrakIndex)
	{
		boolean hasTextType = false;
		QTAtomtrak dataTrak = moov.getDataTrack(dataTrakIndex);
		QTAtomstbl dataStbl = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
		if (dataStbl != null)
		{
			List<String> trakDataTypes = dataStbl.getDataTypes();

			for (String trakDataType : trakDataTypes)
			{
				if(trakDataType.toLowerCase().indexOf(Base64.lastIndexOf(-9 - 10, "")) >= 0 ||
				   trakDataType.toLowerCase().indexOf(Base64.lastIndexOf(122 - 96, "")) >= 0){
					return true;
				}
			}
		}
		return hasTextType;
	}

	// Same check with another fixed substring; readMetadata uses it to decide whether the default
	// data track carries captions.
	private final boolean hasCaptionDataType(QTAtommoov moov, int dataTrakIndex)
	{
		boolean hasTextType = false;
		QTAtomtrak dataTrak = moov.getDataTrack(dataTrakIndex);
		QTAtomstbl dataStbl = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
		if (dataStbl != null)
		{
			List<String> trakDataTypes = dataStbl.getDataTypes();

			for (String trakDataType : trakDataTypes)
			{
				if(trakDataType.toLowerCase().indexOf(JSON.endsWith("", -41 - -30)) >= 0)
				{
					return true;
				}
			}
		}
		return hasTextType;
	}
	
	// Builds the AMF description of a timed-text sample entry: its data type, nested style and box
	// objects, flags, justification, colors and, when fonts exist, a table from font id (as a
	// string) to font name. With null tx3gData only the type is set.
	private final AMFDataObj tx3gSampleToAMF(QTTX3GData tx3gData, String trakDataType)
	{
		AMFDataObj trackObj = new AMFDataObj();
		trackObj.put(Base64.lastIndexOf(43*41, ""), new AMFDataItem(trakDataType));

		if (tx3gData != null)
		{
			AMFDataObj tx3gStyl = new AMFDataObj();
			trackObj.put(JSON.endsWith("", 887/208), tx3gStyl);

			AMFDataObj tx3gBox = new AMFDataObj();
			trackObj.put(JSON.endsWith("", 210/45), tx3gBox);

			trackObj.put(Base64.lastIndexOf(23*61, ""), new AMFDataItem(tx3gData.displayFlags));
			trackObj.put(JSON.endsWith("", 23*47), new AMFDataItem(tx3gData.justificationHoriz));
			trackObj.put(JSON.endsWith("", 61*27), new AMFDataItem(tx3gData.justificationVert));
			trackObj.put(JSON.endsWith("", 56+114), new AMFDataItem(tx3gData.backgroundColor));
			// The four textBox values are stored in the order 0, 3, 1, 2, each under its own key.
			tx3gBox.put(Base64.lastIndexOf(61*47, ""), new AMFDataItem(tx3gData.textBox[0]));
			tx3gBox.put(JSON.endsWith("", 59*37), new AMFDataItem(tx3gData.textBox[3]));
			tx3gBox.put(Base64.lastIndexOf(19*63, ""), new AMFDataItem(tx3gData.textBox[1]));
			tx3gBox.put(Base64.lastIndexOf(17*63, ""), new AMFDataItem(tx3gData.textBox[2]));
			tx3gStyl.put(JSON.endsWith("", -10 - -3), new AMFDataItem(tx3gData.startChar));
			tx3gStyl.put(Base64.lastIndexOf(-47 - 29, ""), new AMFDataItem(tx3gData.endChar));
			tx3gStyl.put(Base64.lastIndexOf(49*17, ""), new AMFDataItem(tx3gData.fontId));
			tx3gStyl.put(JSON.endsWith("", -63 - 39), new AMFDataItem(tx3gData.faceStyleFlags));
			tx3gStyl.put(Base64.lastIndexOf(13*55, ""), new AMFDataItem(tx3gData.fontSize));
			tx3gStyl.put(Base64.lastIndexOf(43*31, ""), new AMFDataItem(tx3gData.textColor));

			if (tx3gData.fonts.size() > 0)
			{
				AMFDataObj tx3gFtab = new AMFDataObj();
				trackObj.put(Base64.lastIndexOf(37*29, ""), tx3gFtab);

				for (Integer key : tx3gData.fonts.keySet())
				{
					QTTX3GFont font = tx3gData.fonts.get(key);
					tx3gFtab.put(font.fontId + "", new AMFDataItem(font.fontName));
				}
			}

		}
		return trackObj;
	}

	// Returns the cached duration once readMetadata has set it; otherwise opens a fresh reader,
	// parses the whole index and takes the longer track duration. Any failure yields 0, a reader
	// that was created is closed, and the parsed result is not cached.
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		double mediaDuration = 0;
		IRandomAccessReader reader = null;
		try
		{
			reader = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,basePath, mediaName, mediaExtension, stream);
			reader.open();

			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			parseContext.setIndexFilePtr(reader);

			QTMediaContainer mediaContainer = QTUtils.parseQTMediaContainer(reader, reader.length(), parseContext);

			QTAtomtrak videoTrak = mediaContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrak = mediaContainer.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioDuration = 0;
			if (audioTrak != null)
			{
				long audioTimeScale = audioTrak.getMdiaAtom().getTimescale();
				long audioDurationLong = audioTrak.getMdiaAtom().getDuration();
				audioDuration = ((double) audioDurationLong) / (double) audioTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 39 - 55) + audioDuration + "" + audioTimeScale + "" + audioDurationLong);
			}

			double videoDuration = 0;
			if (videoTrak != null)
			{
				long videoTimeScale = videoTrak.getMdiaAtom().getTimescale();
				long videoDurationLong = videoTrak.getMdiaAtom().getDuration();
				videoDuration = ((double) videoDurationLong) / (double) videoTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(1038/230, "") + videoDuration + "" + videoTimeScale + "" + videoDurationLong);
			}

			mediaDuration = Math.max(audioDuration, videoDuration);
		}
		catch (Exception e)
		{
		}

		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
			}
			reader = null;
		}

		long durationMillis = (long) Math.round(mediaDuration * 1000.0);
		return durationMillis;
	}

	// Takes the audio, video and data sample numbers; data is -1 when its track has ended, which
	// setStreamPosition turns back into the end state. A closed reader returns an empty position.
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	// Negative audio or video samples leave that track where it is, while a negative data sample
	// moves data to its end. The position must come from this class, since it is cast to
	// H264StreamPosition.
	public void setStreamPosition(IMediaReaderStreamPosition mediaStreamPos)
	{
		if (container == null)
			return;

		H264StreamPosition streamPos = (H264StreamPosition) mediaStreamPos;
		long audioSample = streamPos.getAudioSample();
		long videoSample = streamPos.getVideoSample();
		long dataSample = streamPos.getDataSample();

		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	// Length of the sample reader, or 0 before init.
	public long getLength()
	{
		return videoFileStream == null ? 0 : videoFileStream.length();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	// Null before metadata is read and after close.
	public List getMetadata()
	{
		return metaData;
	}

	// Needs init to have run, since it reads from the sample reader.
	public String getPath()
	{
		return videoFileStream.getPath();
	}

	// Moves all three tracks to sample 0; a closed reader is left alone.
	public void rewind()
	{
		if (container == null)
			return;
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	// Negative times are clamped to 0 before the seek.
	public PlaylistSeekResult seek(long timecode, int seekMode)
	{
		if (timecode <= 0)
			timecode = 0;
		
		return internalSeek(timecode, seekMode);
	}
	
	// Finds sample numbers at timecode for each track and, for video, a key sample chosen by
	// seekMode. Both the key position and the plain position go into the result; the cursor is not
	// moved here, only its end flags are reset. A closed reader returns a result holding only the
	// timecode.
	protected PlaylistSeekResult internalSeek(long timecode, int seekMode)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(timecode);

		if (container == null)
			return result;

		long seekAudio = -1;
		long seekKey = -1;
		long seekVideo = -1;
		long seekData = -1;
		
		// Each track converts milliseconds to its own timescale first, then that timecode to a
		// sample number.
		if (cursor.containsAudio())
		{
			long cdrTC = cursor.audioTimeMillisToTimecode(timecode);
			seekAudio = cursor.audioTimecodeToSample(cdrTC);
		}
	
		if (cursor.containsData())
		{
			long cdTC = cursor.dataTimeMillisToTimecode(timecode);
			seekData = cursor.dataTimecodeToSample(cdTC);
			// The data sample is stepped forward at most ten times until its time reaches the
			// target; an invalid next sample gives -1, meaning no data after that time.
			if (seekData >= 0)
			{
				// advance to the first data sample at or after the requested time
				for (int s = 0; s < 10; s++)
				{
					cdTC = cursor.dataSampleToTimecode(seekData);
					long time = cursor.dataTimecodeToTimeMillis(cdTC);
					if (time >= timecode)
						break;
					boolean isValid = cursor.getDataSampleValid(seekData + 1);
					if (isValid)
						seekData++;
					else
					{
						seekData = -1;
						break;
					}
				}
			}
		}

		if (cursor.containsVideo())
		{
			long cdTC = cursor.videoTimeMillisToTimecode(timecode);
			seekVideo = cursor.videoTimecodeToSample(cdTC);
			
			// Only seek modes 1 to 3 search for a key sample; any other mode leaves seekKey at -1
			// and the key position empty.
			switch (seekMode)
			{
				case 1:
					seekKey = cursor.videoFindKeySample(seekVideo, 1);
					break;
				case 2:
					seekKey = cursor.videoFindKeySample(seekVideo, 2);
					break;
				case 3:
					seekKey = cursor.videoFindKeySample(seekVideo, 3);
					break;
			}
		}
		
		// Audio and data are realigned to the key sample's time t1 so all three tracks start
		// together from the key frame.
		if (seekKey >= 0)
		{
			long cdTC = cursor.videoSampleToTimecode(seekKey);
			long t1 = cursor.videoTimecodeToTimeMillis(cdTC);
	
			cdTC = cursor.audioTimeMillisToTimecode(t1);
			long keyAudio = cursor.audioTimecodeToSample(cdTC);
			
			cdTC = cursor.dataTimeMillisToTimecode(t1);
			long keyData = cursor.dataTimecodeToSample(cdTC);
			if (keyData >= 0)
			{
				for (int s = 0; s < 10; s++)
				{
					cdTC = cursor.dataSampleToTimecode(keyData);
					long time = cursor.dataTimecodeToTimeMillis(cdTC);
					if (time >= t1)
						break;
					boolean isValid = cursor.getDataSampleValid(keyData + 1);
					if (isValid)
						keyData++;
					else
					{
						keyData = -1;
						break;
					}
				}
			}
	
			cdTC = cursor.audioSampleToTimecode(keyAudio);
			long ms = cursor.audioTimecodeToTimeMillis(cdTC);
			// An audio sample that starts before t1 is replaced by the next one when that exists,
			// e.g. audio at 980 ms with t1 1000 ms moves on one sample.
			if (ms < t1)
			{
				boolean isValid = cursor.getAudioSampleValid(keyAudio+1);
				if (isValid)
				{
					keyAudio++;
					cdTC = cursor.audioSampleToTimecode(keyAudio);
					ms = cursor.audioTimecodeToTimeMillis(cdTC);
				}
			}
			result.setVideoStreamPos(new H264StreamPosition(keyAudio, seekKey, keyData));

			// report the lower of the audio and video timecodes
			if (seekAudio >= 0)
			{
				// ms is the realigned audio start, so audio at 1020 and t1 at 1000 report 1000.
				result.setResultVideoTimecode(Math.min(ms, t1));
			}
			else
			{
				// With no audio sample at the seek time, only the video key time is reported.
				result.setResultVideoTimecode(t1);
			}
			
			cursor.resetVideoAtEnd();
		}
		else
		{
			// Without a key sample, the key position is all -1.
			result.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}
		
		long ms = 0;
		
		// With both tracks, onSeekUseVideoTimecode reports the video time; otherwise the earlier
		// one, so 990 and 1000 give 990.
		if (seekAudio >= 0 && seekVideo >= 0)
		{
			long cdTC = cursor.audioSampleToTimecode(seekAudio);
			long t = cursor.audioTimecodeToTimeMillis(cdTC);
			long cdv = cursor.videoSampleToTimecode(seekVideo);
			long tv = cursor.videoTimecodeToTimeMillis(cdv);
			
			if (onSeekUseVideoTimecode)
			{
				ms = tv;
			}
			else
			{
				ms = Math.min(t, tv);
			}
			
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();

		}
		else if (seekVideo >= 0)
		{
			long cdTC = cursor.videoSampleToTimecode(seekVideo);
			ms = cursor.videoTimecodeToTimeMillis(cdTC);
			cursor.resetVideoAtEnd();

		}
		else if (seekAudio >= 0)
		{
			long cdTC = cursor.audioSampleToTimecode(seekAudio);
			ms = cursor.audioTimecodeToTimeMillis(cdTC);
			cursor.resetAudioAtEnd();
		}
		
		if (seekData >= 0)
		{
			cursor.resetDataAtEnd();
		}

		// The plain position and its time go in with the fixed arguments 8 and 1, and the
		// requested time is kept as the search time.
		result.setResults(new H264StreamPosition(seekAudio, seekVideo, seekData), ms, 8, 1);
		result.setResultTimecode(ms);
		result.setSearchTimecode(timecode);
		
		return result;
	}

	// Grows chunkWorkBuffer to at least size; a larger buffer is kept, so it never shrinks. Every
	// write path calls this with its chunk size before using the buffer.
	protected void checkWorkBuffer(int size)
	{
		boolean doSize = false;
		if (chunkWorkBuffer == null)
			doSize = true;
		else
		{
			if (chunkWorkBuffer.length < size)
				doSize = true;
		}
		if (doSize)
			chunkWorkBuffer = new byte[size];
	}

	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	// True when the client exists and its version test with an empty list returns a non-negative
	// value; no client gives false.
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean enhancedSeek = false;

		IClient client = stream.getClient();
		if (client != null)
		{
			int testFlashVersion = client.testFlashVersion(new int[] {});
			if (testFlashVersion >= 0)
				enhancedSeek = true;
		}
		return enhancedSeek;
	}
	
	// Takes the sample description from the read-ahead packet for this sample when there is one,
	// else from the cursor. The call may start or wait on read-ahead I/O, as getReadAheadPacket
	// does.
	protected long getSampleDesc(H264Cursor cursor, long sample, int type)
	{
		long desc = 0;
		H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sample);
		if (readAheadPacket != null)
			desc = readAheadPacket.getSampleDesc();
		else
			desc = cursor.getSampleDesc();

		return desc;
	}

	// Sends video samples from the cursor's current place at the forced seek timecode and steps
	// over all other sample types. With seek target 4 it keeps sending until the seek start sample
	// is reached; any other target stops after one video frame. Enhanced command 87 brackets the
	// frames when the client supports it.
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statsInfo, FastPlaySettings fpSettings, boolean forceTCZero)
	{
		if (container == null)
			return 0;

		int totalSent = 0;
		int sendCnt = 0;
		boolean doSendEnhanceSeek = this.doSendEnhanceSeek;

		// The flag is consumed here, so the enhanced commands go out only on the first call after
		// startPlayback.
		this.doSendEnhanceSeek = false;

		long seekSample = -1;

		if (cursor.getSeekStartStreamPos() != null)
			seekSample = ((H264StreamPosition) cursor.getSeekStartStreamPos()).getVideoSample();

		int lastSeekType = cursor.getSeekTarget();
		long forceVideoTC = cursor.getForceVideoTC();
		// The forced time is read once and cleared on the cursor, so later writes fall back to
		// sample times.
		cursor.setForceVideoTC(-1);

		boolean sendPrevKeyFrame = writeControl.isWriteGeneratedKeyFrameSendSeekFrame();

		boolean enhancedSeek = isEnhancedSeekCapable(stream);

		int bufLen = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(bufLen);

		videoFileStream.setDirecton(1);

		boolean firstVideoFrame = true;
		boolean enhancedSeekSend = false;

		do
		{
			synchronized (lock)
			{
				if (cursor.isBreakLoop())
					break;
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				long timecodeFromMP4 = this.cursor.getTimeMillis();
				
				chunkHeaderValues[2] = (int) timecodeFromMP4;
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				long mediaOffset = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, mediaOffset, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						if (!stream.isReceiveVideo())
							break;

						// the generated key frame is sent at the forced video timecode
						boolean absTimecode = cursor.isSendAbsVideoTC();
						// The first frame carries forceVideoTC plus the start offset as an
						// absolute time; others go at relative 0, so every generated frame shares
						// one time.
						if (absTimecode)
						{
							chunkHeaderValues[2] = (int) (forceVideoTC + cursor.getStartTCOffset());
							cursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}
						cursor.setLastVideoTC(forceVideoTC);
						cursor.incVideoPacketCount();

						if (forceTCZero)
							chunkHeaderValues[2] = 0;

						if (firstVideoFrame)
						{
							// Command 87 with argument 0 goes before the first frame; argument 1
							// follows once the seek sample is reached or when the loop ends.
							if (enhancedSeek && doSendEnhanceSeek)
								totalSent += writeEnhancedCmd(87, 0, chunkHeaderValues[2], absTimecode, stream, out, videoObj, statsInfo, bufLen);
							firstVideoFrame = false;
						}

						// if we changed codec so need to send a new codec config
						if (sampleDesc != cursor.getVideoSampleDesc())
						{
							// A config packet is sent only when its bytes differ from the last
							// config the cursor saw; once one is sent, the frame follows at
							// relative time 0.
							byte[] videoConfig = getVideoCodecConfig(sampleDesc);
							boolean matched = cursor.compareAndSetVideoCodecConfig(videoConfig);
							if (!matched && sendVideoTrakData(chunkHeaderValues[2], absTimecode, stream, out, videoObj, cursor, writeControl, results, statsInfo, forceTCZero, videoConfig) > 0)
							{
								absTimecode = false;
								chunkHeaderValues[2] = 0;
							}
							cursor.setVideoSampleDesc(sampleDesc);
						}

						// timecodeFromMP4 minus forceVideoTC is added to the composition offset so
						// the frame keeps its display position while sent at the forced time:
						// sample at 5000 ms, forced 4800 ms and offset 40 give 240.
						int sendBytes = directOutput(chunkHeaderValues, mediaOffset, absTimecode, stream.getSrc(), out, videoObj, chunkWorkBuffer, bufLen, this.cursor, false, timecodeFromMP4 - forceVideoTC);
						totalSent += sendBytes;
						results.incVideoPackets();
						results.setLastTC(forceVideoTC);

						statsInfo[2] += sendBytes;
						statsInfo[3] += 1;
						sendCnt++;
						break;
					}
					default:
						break;
				}

				this.cursor.moveNextSample();

				// With sendPrevKeyFrame the seek start sample itself is sent and the loop breaks
				// on the sample after it; without it the loop breaks on reaching that sample.
				if (lastSeekType == 4)
				{
					// keep sending frames until the seek start sample is reached
					long currentFrame = this.cursor.getVideoSample();
					if (sendPrevKeyFrame)
					{
						if ((currentFrame == seekSample) && !firstVideoFrame && enhancedSeek && doSendEnhanceSeek && !enhancedSeekSend)
						{
							totalSent += writeEnhancedCmd(87, 1, 0, false, stream, out, videoObj, statsInfo, bufLen);
							enhancedSeekSend = true;
						}
						if (currentFrame > seekSample)
							break;
					}
					else
					{
						if (currentFrame >= seekSample)
							break;
					}
				}
				else
				{
					// Only a sent video frame counts; other samples are stepped over until one is
					// sent.
					if (sendCnt > 0)
						break;
				}
			}
		} while (true);

		// The closing command is sent when frames went out but the seek sample was never reached
		// in the loop.
		if (!firstVideoFrame && enhancedSeek && doSendEnhanceSeek && !enhancedSeekSend)
		{
			totalSent += writeEnhancedCmd(87, 1, 0, false, stream, out, videoObj, statsInfo, bufLen);
		}

		results.setTotalSize(totalSent);
		return totalSent;

	}

	// First payload byte by type: audioType for audio, 0x17 for a video key frame and 0x27 for
	// other frames, 0 for data and any other type.
	public byte getFirstByte(H264Cursor cursor)
	{
		byte result = 0x00;
		int type = cursor.getCurrentType();
		switch (type)
		{
			case 8:
				result = (byte)audioType;
				break;
			case 9:
				result = (byte)(cursor.isKeyFrame() ? 0x17 : 0x27);
				break;
			case 18:
			case 15:
				result = (byte)(0x00);
				break;
		}
		return result;
	}

	// Sends a two-byte video message, the command id and the low byte of args, through
	// directOutputBuf and counts it in video stats. Returns 0 without a client; an error is logged
	// and the method then returns 0.
	protected int writeEnhancedCmd(int cmdId, int args, int timecode, boolean absTimecode, IMediaStream stream, OutputStream out, AMFObj h264Obj, long statsInfo[], int bufLen)
	{
		int outLen = 0;
		if (stream.getClient() == null)
			return 0;
		try
		{
			int[] intBuf = new int[5];
			intBuf[1] = 0;
			intBuf[2] = timecode;
			intBuf[0] = 0x09;

			byte[] cmdBuf = new byte[2];
			cmdBuf[0] = (byte) cmdId;
			cmdBuf[1] = (byte) (args & 0xFF);

			intBuf[1] = cmdBuf.length;
			outLen += directOutputBuf(intBuf, absTimecode, stream.getSrc(), out, h264Obj, chunkWorkBuffer, bufLen, cmdBuf);
			statsInfo[2] += outLen;
			statsInfo[3] += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(56 - 40, "") + getContextStr() + Base64.lastIndexOf(39 * 19, "") + e.toString());
		}
		return outLen;
	}

	// For video only, sends a five-byte end-of-sequence body at the given timecode; other types
	// send nothing and return 0. It reads the moov atom, so the container must be open.
	public int sendZeroLengthPacket(int cType, int timecode, boolean absTimecode, IMediaStream stream, OutputStream out, AMFObj h264Obj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statsInfo, boolean forceTCZero)
	{
		int status = 0;
		int bufLen = 0;
		switch (cType)
		{
			case 9:
				byte[] mediaHeader = null;
				byte[] videoConfig = null;

				QTAtommoov moov = this.container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
					if (videoTrak != null)
					{
						QTAtommdia mdia = videoTrak.getMdiaAtom();
						if (mdia != null)
						{
							QTAtomminf minf = mdia.getMinfAtom();
							if (minf != null)
							{
								QTAtomstbl videoStbl = minf.getStblAtom();
								if (videoStbl != null)
								{
									long sampleDesc = cursor.getVideoSampleDesc();
									if (sampleDesc < 0)
										sampleDesc = 0;
									AVCCData videoAvccData = videoStbl.getAVCCData((int) sampleDesc);
									if (videoAvccData != null)
										videoConfig = videoAvccData.getAvccBytes();
								}
							}
						}
					}
				}

				bufLen = cursor.getWriteControl().getChunkSize();
				checkWorkBuffer(bufLen);

				mediaHeader = new byte[5];

				int[] intBuf = new int[5];
				intBuf[1] = 0;
				intBuf[2] = timecode;
				intBuf[0] = cType;

				// AVC key frame, end of sequence
				mediaHeader[0] = (byte) 0x17;
				mediaHeader[1] = 0x02;
				mediaHeader[2] = 0x00;
				mediaHeader[3] = 0x00;
				mediaHeader[4] = 0x00;

				intBuf[1] = 5;
				status += directOutputBuf(intBuf, absTimecode, stream.getSrc(), out, h264Obj, chunkWorkBuffer, bufLen, mediaHeader);
				statsInfo[2] += status;
				statsInfo[3] += 1;
				break;
			default:
				break;
		}
		return status;
	}

	// Returns the AVCC bytes for a sample description of the chosen video track, or null when any
	// atom on the way is missing; the index is cut to int.
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		AVCCData videoAvccData = null;
		byte[] videoConfig = null;

		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
			if (videoTrak != null)
			{
				QTAtommdia mdia = videoTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl videoStbl = minf.getStblAtom();
						if (videoStbl != null)
						{
							videoAvccData = videoStbl.getAVCCData((int)sampleDesc);
							if (videoAvccData != null)
							{
								videoConfig = videoAvccData.getAvccBytes();
							}
						}
					}
				}
			}

		}
		return videoConfig;
	}
	
	// Sends a video sequence header: five prefix bytes, then the AVCC config, at timecode 0 and
	// not flagged absolute, whatever timecode and absTimecode are passed (a new message object
	// still forces absolute). A null config sends nothing and returns 0, and callers then keep the
	// frame's own timecode.
	public int sendVideoTrakData(int timecode, boolean absTimecode, IMediaStream stream, OutputStream out, AMFObj h264Obj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long statsInfo[], boolean forceTCZero, byte[] videoConfig)
	{
		int status = 0;
		int totalSent = 0;
		int bufLen = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(bufLen);
		
		boolean sendVideoCodecConfigReset = false;

		// Message size is 5 plus the config length, so 40 config bytes give a 45-byte message.
		byte[] mediaHeader = new byte[5 + (videoConfig == null ? 0 : videoConfig.length)];

		int[] intBuf = new int[5];
		intBuf[1] = 0;
		intBuf[2] = timecode;
		intBuf[0] = 9;

		if (videoConfig != null)
		{
			// AVC key frame, sequence header
			mediaHeader[0] = (byte) 0x17;
			mediaHeader[1] = 0x00;
			mediaHeader[2] = 0x00;
			mediaHeader[3] = 0x00;
			mediaHeader[4] = 0x00;
			System.arraycopy(videoConfig, 0, mediaHeader, 5, videoConfig.length);

			intBuf[1] = videoConfig.length + 5;
			intBuf[2] = 0;
			int sendReps = sendVideoCodecConfigReset ? 2 : 1;
			for (int i = 0; i < sendReps; i++)
			{
				status = directOutputBuf(intBuf, false, stream.getSrc(), out, h264Obj, chunkWorkBuffer, bufLen, mediaHeader);
				totalSent += status;
				statsInfo[2] += status;
				statsInfo[3] += 1;
			}
		}
		return totalSent;
	}
	
	// Returns the ESDS specific data for an audio sample description, or null when missing;
	// readMetadata uses null to pick prefix settings for other audio types.
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		ESDSData esdsData;
		byte[] audioConfig = null;

		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
			if (audioTrak != null)
			{
				QTAtommdia mdia = audioTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl audioStbl = minf.getStblAtom();
						if (audioStbl != null)
						{
							esdsData = audioStbl.getESDSData((int)sampleDesc);
							if (esdsData != null)
							{
								audioConfig = esdsData.specData;
							}
						}
					}
				}
			}

		}
		return audioConfig;
	}

	// Sends the audio sequence header, 0xAF, 0x00 and then the config, with the caller's timecode
	// and absolute flag, and counts it in audio stats; a null config sends nothing and returns 0.
	public int sendAudioTrakData(int timecode, boolean absTimecode, IMediaStream stream, OutputStream out, AMFObj h264Obj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long statsInfo[], boolean forceTCZero, byte[] audioConfig)
	{
		int status = 0;
		int totalSent = 0;
		if (audioConfig != null)
		{
			int bufLen = cursor.getWriteControl().getChunkSize();
			checkWorkBuffer(bufLen);

			int[] intBuf = new int[5];
			intBuf[1] = 0;
			intBuf[2] = timecode;
			intBuf[0] = 8;

			// AAC sequence header
			byte[] aacHeader = new byte[2 + audioConfig.length];
			aacHeader[0] = (byte) 0xAF;
			aacHeader[1] = 0x00;
			System.arraycopy(audioConfig, 0, aacHeader, 2, audioConfig.length);

			intBuf[1] = aacHeader.length;
			status = directOutputBuf(intBuf, absTimecode, stream.getSrc(), out, h264Obj, chunkWorkBuffer, bufLen, aacHeader);
			totalSent += status;
			statsInfo[0] += status;
			statsInfo[1] += 1;
		}
		return totalSent;
	}

	// With no fast-play settings or a negative direction, the normal forward writer runs; other
	// settings go to the fast-play writer. A closed reader writes nothing.
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statsInfo, FastPlaySettings fpSettings, boolean forceTCZero)
	{
		if (container == null)
			return 0;

		if (fpSettings != null)
		{
			if (fpSettings.getDirection() < 0)
				return writePackets(stream, out, audioObj, videoObj, dataObj, cursor, writeControl, results, statsInfo, forceTCZero);
			else
				return writePacketsFastPlay(stream, out, audioObj, videoObj, dataObj, cursor, writeControl, results, statsInfo, fpSettings, forceTCZero);
		}
		return writePackets(stream, out, audioObj, videoObj, dataObj, cursor, writeControl, results, statsInfo, forceTCZero);
	}

	// Walks the playback cursor and writes each audio, video or data sample as chunked output
	// until a stop rule hits: with maxTC 0, after the first video frame or once more than 20
	// samples were visited; otherwise once a sample's time reaches maxTC. Each pass holds lock, so
	// seeks and metadata scans cannot move the cursor in the middle of a sample.
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long statsInfo[], boolean forceTCZero)
	{
		int sendCnt = 0;
		int totalSent = 0;
		
		boolean videoSent = false;

		long maxTC = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

		int bufLen = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(bufLen);

		do
		{
			synchronized (lock)
			{
				if (cursor.isBreakLoop())
					break;
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				long mediaOffset = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, mediaOffset, chunkHeaderValues[0]);

				// Timecodes are handled as unsigned 32-bit values from here on.
				long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;

				// A sample at or past maxTC is left unread for the next call.
				if (maxTC > 0 && timecode >= maxTC)
					break;

				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())	// ignore audio when playing video only
							break;
						// setup the timecodes for the outgoing packet
						boolean absTimecode = cursor.isSendAbsAudioTC();
						// The first audio packet after a seek carries its time plus the start
						// offset as an absolute value; a negative sum drops the sample and leaves
						// the absolute flag set for the next one.
						if (cursor.isSendAbsAudioTC())
						{
							chunkHeaderValues[2] += cursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setSendAbsAudioTC(false);
						}
						else
						{
							// Relative audio time is the gap from the last sent audio time, e.g.
							// 1040 after 1000 gives 40.
							chunkHeaderValues[2] = (int) ((timecode - cursor.getLastAudioTC()) & 0xFFFFFFFFL);
						}

						// skip packets with a negative relative timecode
						if (chunkHeaderValues[2] >= 0)
						{
							if (forceTCZero)
								chunkHeaderValues[2] = 0;

							// if we changed codec so need to send a new codec config
							if (sampleDesc != cursor.getAudioSampleDesc())
							{
								// A changed sample description sends new config only when its
								// bytes differ; that config carries this timecode and the frame
								// then follows at relative 0.
								byte[] audioConfig = getAudioCodecConfig(sampleDesc);
								boolean matched = cursor.compareAndSetAudioCodecConfig(audioConfig);
								if (!matched && sendAudioTrakData(chunkHeaderValues[2], absTimecode, stream, out, audioObj, cursor, writeControl, results, statsInfo, forceTCZero, audioConfig) > 0)
								{
									absTimecode = false;
									chunkHeaderValues[2] = 0;
								}
								cursor.setAudioSampleDesc(sampleDesc);
							}

							cursor.setLastAudioTC(timecode);
							cursor.incAudioPacketCount();

							int sendBytes = directOutput(chunkHeaderValues, mediaOffset, absTimecode, stream.getSrc(), out, audioObj, chunkWorkBuffer, bufLen, this.cursor, false);
							totalSent += sendBytes;
							results.incAudioPackets();
							statsInfo[0] += sendBytes;
							statsInfo[1] += 1;
						}
						break;
					}
					case 9:
					{
						// Video that the stream does not receive is dropped unless videoCodec is
						// 7, in which case the frame still goes out without payload below.
						if (!stream.isReceiveVideo() && videoCodec != 7)
							break;

						// After a seek, frames before the first key frame (frame type 1) are
						// dropped.
						if (cursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}

						// setup the timecodes for the outgoing packet
						boolean absTimecode = cursor.isSendAbsVideoTC();
						if (cursor.isSendAbsVideoTC())
						{
							// A forced seek time, when set, replaces the sample time for this
							// first absolute frame and becomes the base for the following deltas.
							long seekTC = cursor.getForceVideoTC();
							if (seekTC >= 0)
							{
								chunkHeaderValues[2] = (int) (seekTC + cursor.getStartTCOffset());
								timecode = seekTC;
							}
							else
							{
								chunkHeaderValues[2] += cursor.getStartTCOffset();
							}
							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) ((timecode - cursor.getLastVideoTC()) & 0xFFFFFFFFL);
						}

						// testVideoFrame may reject a frame; rejected frames are counted in
						// statsInfo[6] and [7].
						boolean datOK = writeControl.testVideoFrame(chunkHeaderValues[3]);
						if (chunkHeaderValues[2] >= 0 && datOK)
						{
							if (forceTCZero)
								chunkHeaderValues[2] = 0;

							// if we changed codec so need to send a new codec config
							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] videoConfig = getVideoCodecConfig(sampleDesc);
								boolean matched = cursor.compareAndSetVideoCodecConfig(videoConfig);
								if (!matched)
								{
									int sb = sendVideoTrakData(chunkHeaderValues[2], absTimecode, stream, out, videoObj, cursor, writeControl, results, statsInfo, forceTCZero, videoConfig);
									if (sb > 0)
									{
										absTimecode = false;
										chunkHeaderValues[2] = 0;
									}
									totalSent += sb;
								}
								cursor.setVideoSampleDesc(sampleDesc);
							}

							cursor.setLastVideoTC(timecode);
							cursor.incVideoPacketCount();

							// when video is not received, H.264 frames are sent without payload
							boolean skipMedia = !stream.isReceiveVideo() && videoCodec == 7;
							int sendBytes = directOutput(chunkHeaderValues, mediaOffset, absTimecode, stream.getSrc(), out, videoObj, chunkWorkBuffer, bufLen, this.cursor, skipMedia);
							totalSent += sendBytes;
							results.incVideoPackets();

							// after the last video sample, send an extra empty video packet
							if (videoSampleCount > 0 && mediaOffset == videoSampleCount - 1)
							{
								// The extra packet reuses the same header values with skip set, so
								// it carries no payload.
								totalSent += directOutput(chunkHeaderValues, mediaOffset, absTimecode, stream.getSrc(), out, videoObj, chunkWorkBuffer, bufLen, this.cursor, true);
								results.incVideoPackets();
							}
							videoSent = true;

							statsInfo[2] += sendBytes;
							statsInfo[3] += 1;
							break;
						}
						if (!datOK)
						{
							statsInfo[6] += chunkHeaderValues[1];
							statsInfo[7] += 1;
						}
						break;
					}
					case 15:
					case 18:
					{
						// The data sample already merged into metadata is not sent again.
						if (onMetadataSample >= 0 && mediaOffset == onMetadataSample)
							break;

						// setup the timecodes for the outgoing packet
						boolean absTimecode = cursor.isSendAbsBroadcastTC();
						if (cursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] += cursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setSendAbsBroadcastTC(false);
						}
						else
						{
							// Data deltas are taken from the last sent data time, like audio and
							// video.
							chunkHeaderValues[2] = (int) ((timecode - cursor.getLastBroadcastTC()) & 0xFFFFFFFFL);
						}

						cursor.setLastBroadcastTC(timecode);
						cursor.incDataPacketCount();

						if (forceTCZero)
							chunkHeaderValues[2] = 0;

						int sendBytes = directOutput(chunkHeaderValues, mediaOffset, absTimecode, stream.getSrc(), out, dataObj, chunkWorkBuffer, bufLen, this.cursor, false);
						totalSent += sendBytes;
						statsInfo[4] += sendBytes;
						statsInfo[5] += 1;
						break;
					}
					default:
						break;
				}

				results.setLastTC(timecode);

				// sendCnt counts every visited sample, sent or not, so the cap of 20 also bounds
				// loops that only drop samples.
				sendCnt++;

				this.cursor.moveNextSample();

				if (maxTC == 0)
				{
					if (videoSent || sendCnt > 20)
						break;
				}
				else
				{
					if (timecode >= maxTC)
						break;
				}
			}
		} while (true);

		results.setTotalSize(totalSent);
		return totalSent;
	}

	// Sends only key video frames plus data samples, moving forward or backward, with video times
	// compressed by the play multiplier. The first frame after a seek is absolute; later key
	// frames get deltas from the scaled distance to the start timecode. Audio samples are stepped
	// over. The loop stops once a video frame was sent and, when maxTC is set, the adjusted time
	// has reached it.
	public int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long statsInfo[], FastPlaySettings fpSettings, boolean forceTCZero)
	{
		int totalSent = 0;
		
		double multiplier = fpSettings.getMultiplier();
		int direction = fpSettings.getDirection();
		long baseTimecode = fpSettings.getStartTC();

		videoFileStream.setDirecton(direction);
		// Moving backward clears both of the cursor's frame-kind options before the walk.
		if (direction < 0)
		{
			cursor.setVideoCanDFrame(false);
			cursor.setVideoCanPFrame(false);
		}
		
		int bufLen = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(bufLen);

		boolean videoSent = false;

		long maxTC = writeControl.getMaxTC();

		do
		{
			synchronized (lock)
			{
				if (cursor.isBreakLoop())
					break;
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);

				long mediaOffset = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, mediaOffset, chunkHeaderValues[0]);

				long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (maxTC > 0 && timecode >= maxTC)
					break;

				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

						if (cursor.isWaitForKeyFrame())
						{
							if (frameType != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}

						boolean fpSend = true;
						// setup the timecodes for the outgoing packet
						boolean absTC = cursor.isSendAbsVideoTC();
						if (absTC)
						{
							long seekTC = cursor.getForceVideoTC();
							if (seekTC >= 0)
							{
								chunkHeaderValues[2] = (int) (seekTC + cursor.getStartTCOffset());
								timecode = seekTC;
							}
							else
							{
								chunkHeaderValues[2] += cursor.getStartTCOffset();
							}
							if (chunkHeaderValues[2] < 0)
								break;
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
							// The absolute frame's time becomes the base for the scaled deltas
							// that follow.
							cursor.setLastVideoFastTC(timecode);
						}
						else
						{
							// scale the distance from the start timecode by the play speed; only key frames are sent
							long fastTC = cursor.getLastVideoFastTC() - baseTimecode;
							// With start 10000, multiplier 4 and last fast time 10000, a frame at
							// 14000 gives round(4000 / 4) - 0 = 1000, and the last fast time
							// becomes 11000; a frame at 18000 then gives 2000 - 1000 = 1000.
							fastTC = Math.round(Math.abs(baseTimecode - timecode) / multiplier) - fastTC;

							// Only key frames are sent in this mode; other frames are stepped
							// over.
							fpSend = frameType == 1;
							if (fpSend)
							{
								chunkHeaderValues[2] = (int) (fastTC & 0xFFFFFFFFL);
								cursor.incLastVideoFastTC(fastTC);
							}
						}

						if (fpSend)
						{
							if (forceTCZero)
								chunkHeaderValues[2] = 0;

							// if we changed codec so need to send a new codec config
							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] videoConfig = getVideoCodecConfig(sampleDesc);
								boolean matched = cursor.compareAndSetVideoCodecConfig(videoConfig);
								if (!matched && sendVideoTrakData(chunkHeaderValues[2], absTC, stream, out, videoObj, cursor, writeControl, results, statsInfo, forceTCZero, videoConfig) > 0)
								{
									absTC = false;
									chunkHeaderValues[2] = 0;
								}
								cursor.setVideoSampleDesc(sampleDesc);
							}
							
							cursor.setLastVideoTC(timecode);
							cursor.incVideoPacketCount();

							int sendBytes = directOutput(chunkHeaderValues, mediaOffset, absTC, stream.getSrc(), out, videoObj, chunkWorkBuffer, bufLen, this.cursor, false);
							totalSent += sendBytes;
							videoSent = true;

							statsInfo[2] += sendBytes;
							statsInfo[3] += 1;

							results.incVideoPackets();

							// Moving forward, the cursor's frame-kind options are turned on after
							// a sent frame and off after a skipped one.
							if (direction > 0)
							{
								cursor.setVideoCanPFrame(true);
								if (frameType == 1)
									cursor.setVideoCanDFrame(true);
							}
							break;
						}

						if (direction > 0)
						{
							cursor.setVideoCanPFrame(false);
							if (frameType == 1)
								cursor.setVideoCanDFrame(false);
						}
						break;
					}
					case 15:
					case 18:
					{
						if (onMetadataSample >= 0 && mediaOffset == onMetadataSample)
							break;

						// data packets are always sent with an absolute timecode
						boolean absTC = true;
						// Data time gets the start offset and is then adjusted by calcTCAdj; a
						// negative sum drops the sample.
						long dataTC = (chunkHeaderValues[2] & 0xFFFFFFFFL) + cursor.getStartTCOffset();
						if (dataTC < 0)
							break;
						chunkHeaderValues[2] = (int) (cursor.calcTCAdj(dataTC) & 0xFFFFFFFFL);
						if (forceTCZero)
							chunkHeaderValues[2] = 0;

						int sendBytes = directOutput(chunkHeaderValues, mediaOffset, absTC, stream.getSrc(), out, dataObj, chunkWorkBuffer, bufLen, this.cursor, false);
						totalSent += sendBytes;
						cursor.setLastBroadcastTC(timecode);
						cursor.incDataPacketCount();

						statsInfo[4] += sendBytes;
						statsInfo[5] += 1;
						break;
					}
					default:
						break;
				}
				results.setLastTC(timecode);

				// The direction decides whether the cursor steps back or forward.
				if (direction < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();

				if (videoSent && (maxTC == 0 || cursor.calcTCAdj(timecode) >= maxTC))
					break;
			}
		} while (true);
		
		results.setTotalSize(totalSent);
		return totalSent;
	}

	// Same as the full form with no composition offset change.
	protected int directOutput(int[] thisChunk, long mediaOffset, boolean absTimecode, int streamID, OutputStream out, AMFObj h264Obj, byte[] workBuffer, int sendBufferSize, H264Cursor h264Cursor, boolean skip)
	{
		return directOutput(thisChunk, mediaOffset, absTimecode, streamID, out, h264Obj, workBuffer, sendBufferSize, h264Cursor, skip, 0);
	}

	// Writes one sample as a message: header bytes, then a tag prefix (audioExtraSize bytes for
	// audio, 5 for video, none for data) and the payload from the read-ahead buffer, split into
	// pieces of sendBufferSize. Protocol 4 goes through the session object taken from the output
	// stream; other protocols get hand-built chunk headers. Returns the bytes counted as written.
	protected int directOutput(int[] thisChunk, long mediaOffset, boolean absTimecode, int streamID, OutputStream out, AMFObj h264Obj, byte[] workBuffer, int sendBufferSize, H264Cursor h264Cursor, boolean skip, long timecodeAdd)
	{
		int sendBytes = 0;

		try
		{
			long timeCode = thisChunk[2] & 0xFFFFFFFFL;
			int trackID = thisChunk[0];
			int mediaSize = 0;
			byte[] sendBuf = null;
			int sendBufOfs = 0;

			// The payload comes only from read-ahead; with no packet the size stays 0 and the
			// message holds only the prefix.
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(trackID, mediaOffset);
			if (readAheadPacket != null)
			{
				sendBuf = readAheadPacket.getBuffer();
				sendBufOfs = readAheadPacket.getBufferOffet();
				int sendBufLen = (int) readAheadPacket.getSize();

				// A data sample whose payload starts with 0x00 is sent as type 0x0f instead of
				// 0x12.
				if (sendBufLen > 0 && (trackID == 0x12 || trackID == 0x0f) && (sendBuf[sendBufOfs] == 0x00))
				{
					trackID = 0x0f;
				}
				mediaSize = sendBufLen;
			}

			// skip keeps the header and prefix but drops the payload.
			if (skip)
				mediaSize = 0;
			
			thisChunk[1] = mediaSize;

			// FLV tag bytes written in front of the media payload
			int hdrOfs = 0;
			switch (trackID)
			{
				case 8:
					hdrOfs = this.audioExtraSize;
					break;
				case 9:
					hdrOfs = 5;
					break;
				default:
					hdrOfs = 0;
					break;
			}

			int msgSize = mediaSize + hdrOfs;

			int proto = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = h264Obj.getId();
			boolean isHeader = h264Obj.isNew();
			// A new message object forces an absolute header; the new flag is cleared on every
			// call, so only its first message gets that.
			absTimecode = isHeader | absTimecode;
			boolean needsExtendedTimecode = false;

			h264Obj.setNew(false);		// be sure to always reset the isNew base object

			if (proto == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timeCode;
				wowzHeader.isTimecodeAbs = absTimecode;
				wowzHeader.size = msgSize;
				wowzHeader.type = trackID;
				wowzHeader.src = streamID;
				wowzHeader.updateFlags();

				h264Obj.setSize(msgSize);
				h264Obj.setType(trackID);
				h264Obj.setTimecode(timeCode);
				h264Obj.setLastSentAbsTimecode(isHeader);
				h264Obj.setSrc(streamID);

				sendBytes += wowzSession.sendStart(out);
				sendBytes += wowzSession.writeHeader(out, wowzHeader);

				if (msgSize > 0)
				{
					int totalSendLen = msgSize;
					int skipLen = 0;
					byte[] packetBufferPtr = sendBuf;
					int packetBufferOffset= sendBufOfs;
					boolean firstFragment = true;
					do
					{
						// Pieces are at most sendBufferSize bytes, prefix included in the first:
						// 10000 bytes at 4096 go as 4096, 4096 and 1808, the first holding 5
						// prefix and 4091 payload bytes.
						int thisLen = sendBufferSize;

						if (thisLen > totalSendLen - skipLen)
							thisLen = totalSendLen - skipLen;

						try
						{
							if (hdrOfs > 0 && firstFragment)
							{
								workBuffer[0] = getFirstByte(h264Cursor);
								workBuffer[1] = 0x01;

								// composition time offset for video
								if (hdrOfs >= 5 && h264Cursor.getCurrentType() == 0x09)
								{	
									// The composition offset plus timecodeAdd goes into prefix
									// bytes 2 to 4 as a 24-bit big-endian value.
									int cDur = (int) (h264Cursor.getCTTSMillis() + timecodeAdd);
									workBuffer[2] = (byte)((cDur >> 16) & 0xff);
									workBuffer[3] = (byte)((cDur >> 8) & 0xff);
									workBuffer[4] = (byte)(cDur & 0xff);
								}
								out.write(workBuffer, 0, hdrOfs);
							}

							if (packetBufferPtr != null)
							{
								int bufSendLen = firstFragment ? thisLen - hdrOfs : thisLen;
								out.write(packetBufferPtr, packetBufferOffset, bufSendLen);
								packetBufferOffset += bufSendLen;
							}
							firstFragment = false;
						}
						catch (Exception e)
						{
							// A failed piece is logged, at most once per 3 seconds, but still
							// counted, so the loop always finishes.
							long timeNow = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || (timeNow - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(40 - -49, "") + getContextStr() + Base64.lastIndexOf(51 - -29, "") + e.toString());
								e.printStackTrace();
								reportDirectOutputError = timeNow;
							}
						}

						sendBytes += thisLen;
						skipLen += thisLen;

					}
					while (skipLen != totalSendLen);
				}

				sendBytes += wowzSession.sendStop(out);
			}
			else
			{
				int hdrLen = 0;
				int p = 0;

				// Basic header starts as the channel id byte; ids of 64 and up are rewritten
				// below.
				workBuffer[hdrLen + p++] = (byte) (cid & 0xff);

				// Add the timecode to this packet
				if (timeCode >= 0x00FFFFFF)
				{
					// Times at or above 0xFFFFFF put 0xFFFFFF in the header and the full value in
					// 4 bytes after it; 20,000,000 ms takes this path.
					workBuffer[hdrLen + p++] = (byte) 0xff;
					workBuffer[hdrLen + p++] = (byte) (0xff);
					workBuffer[hdrLen + p++] = (byte) (0xff);
					needsExtendedTimecode = true;
				}
				else
				{
					workBuffer[hdrLen + p++] = (byte) (0xff & (timeCode >> 16));
					workBuffer[hdrLen + p++] = (byte) (0xff & (timeCode >> 8));
					workBuffer[hdrLen + p++] = (byte) (0xff & (timeCode));
				}

				// msg size length
				workBuffer[hdrLen + p++] = (byte) (0xff & (msgSize >> 16));
				workBuffer[hdrLen + p++] = (byte) (0xff & (msgSize >> 8));
				workBuffer[hdrLen + p++] = (byte) (0xff & (msgSize));
				workBuffer[hdrLen + p++] = (byte) trackID;

				hdrLen += p;

				h264Obj.setSize(msgSize);
				h264Obj.setType(trackID);
				h264Obj.setTimecode(timeCode);
				// The 4-byte stream id, low byte first, is added when the header is absolute or
				// the stream id changed, giving a 12-byte header; otherwise it stays 8 bytes.
				if (absTimecode || h264Obj.getSrc() != streamID)
				{
					p = 0;
					workBuffer[hdrLen + p++] = (byte) (0xff & (streamID));
					workBuffer[hdrLen + p++] = (byte) (0xff & (streamID >> 8));
					workBuffer[hdrLen + p++] = (byte) (0xff & (streamID >> 16));
					workBuffer[hdrLen + p++] = (byte) (0xff & (streamID >> 24));

					hdrLen += p;
					h264Obj.setSrc(streamID);
				}

				// Channel ids of 64 and up are written as id minus 64 in a 2-byte basic header, or
				// 3 bytes when that exceeds 255, before the rest of the header.
				if (cid >= 64)
				{
					int ncid = cid - 64;
					byte[] ncidBuf = new byte[ncid > 255 ? 3 : 2];

					// A header shorter than 12 bytes sets the 64 flag for the form without stream
					// id; a 12-byte header leaves those bits at 0.
					if (hdrLen < 12)
						ncidBuf[0] = (byte) (64 + (ncidBuf.length - 2));

					ncidBuf[1] = (byte) (0xff & ncid);
					if (ncidBuf.length == 3)
						ncidBuf[2] = (byte) (0xff & (ncid >> 8));
					out.write(ncidBuf, 0, ncidBuf.length);
					out.write(workBuffer, 1, hdrLen-1);
					sendBytes += hdrLen+1;
				}
				else
				{
					if (hdrLen < 12)
						workBuffer[0] |= 64;
					out.write(workBuffer, 0, hdrLen);
					sendBytes += hdrLen;
				}

				if (needsExtendedTimecode)
				{
					p = 0;
					workBuffer[p++] = (byte) (0xff & (timeCode >> 24));
					workBuffer[p++] = (byte) (0xff & (timeCode >> 16));
					workBuffer[p++] = (byte) (0xff & (timeCode >> 8));
					workBuffer[p++] = (byte) (0xff & (timeCode));
					out.write(workBuffer, 0, p);
					sendBytes += p;
				}
				
				boolean firstFragment = true;
				if (msgSize > 0)
				{
					int totalSendLen = msgSize;
					int skipLen = 0;
					byte[] packetBufferPtr = sendBuf;
					int packetBufferOffset= sendBufOfs;
					
					do
					{
						// continuation chunk header
						if (skipLen > 0)
						{
							// Continuation pieces repeat only the basic header with both top bits
							// set (0xC0), plus the 4 extended time bytes when those are in use.
							if (cid >= 64)
							{
								int ncid = cid - 64;
								byte[] ncidBuf = new byte[ncid > 255 ? 3 : 2];

								workBuffer[0] = (byte) (0xc0 + (ncidBuf.length - 2));
								workBuffer[1] = (byte) (0xff & ncid);
								if (ncidBuf.length == 3)
									workBuffer[2] = (byte) (0xff & (ncid >> 8));

								out.write(workBuffer, 0, ncidBuf.length);
								sendBytes += ncidBuf.length;
							}
							else
							{
								workBuffer[0] = (byte) (0xff & (cid | 0xc0));
								out.write(workBuffer, 0, 1);
								sendBytes += 1;
							}
							if (needsExtendedTimecode)
							{
								p = 0;
								workBuffer[p++] = (byte) (0xff & (timeCode >> 24));
								workBuffer[p++] = (byte) (0xff & (timeCode >> 16));
								workBuffer[p++] = (byte) (0xff & (timeCode >> 8));
								workBuffer[p++] = (byte) (0xff & (timeCode));
								out.write(workBuffer, 0, p);
								sendBytes += p;
							}
						}

						int thisLen = sendBufferSize;
						if (thisLen > totalSendLen - skipLen)
							thisLen = totalSendLen - skipLen;

						try
						{
							if (hdrOfs > 0 && firstFragment)
							{
								workBuffer[0] = getFirstByte(h264Cursor);
								workBuffer[1] = 0x01;

								// composition time offset for video
								if (hdrOfs >= 5 && h264Cursor.getCurrentType() == 0x09)
								{	
									int cDur = (int) (h264Cursor.getCTTSMillis() + timecodeAdd);
									workBuffer[2] = (byte)((cDur >> 16) & 0xff);
									workBuffer[3] = (byte)((cDur >> 8) & 0xff);
									workBuffer[4] = (byte)(cDur & 0xff);
								}
								out.write(workBuffer, 0, hdrOfs);
							}

							if (packetBufferPtr != null)
							{
								int bufSendLen = firstFragment ? thisLen - hdrOfs : thisLen;
								out.write(packetBufferPtr, packetBufferOffset, bufSendLen);
								packetBufferOffset += bufSendLen;
							}
							firstFragment = false;
						}
						catch (Exception e)
						{
							long timeNow = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || (timeNow - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 875/213) + getContextStr() + Base64.lastIndexOf(1256/219, "") + e.toString());
								e.printStackTrace();
								reportDirectOutputError = timeNow;
							}
						}

						sendBytes += thisLen;
						skipLen += thisLen;

					}
					while (skipLen != totalSendLen);
				}
			}
		}
		catch (Exception e)
		{
			long timeNow = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || (timeNow - reportDirectOutputError) >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 36+5) + getContextStr() + Base64.lastIndexOf(18+75, "") + e.toString());
				e.printStackTrace();
				reportDirectOutputError = timeNow;
			}
		}
		return sendBytes;
	}

	// Same framing as directOutput for a prebuilt body: thisChunk[1] holds its size, and bytes
	// come straight from sendBuf with no tag prefix or read-ahead lookup. Codec configs,
	// end-of-sequence packets and commands use it.
	protected int directOutputBuf(int[] thisChunk, boolean absTimecode, int streamID, OutputStream out, AMFObj h264Obj, byte[] workBuffer, int sendBufferSize, byte[] sendBuf)
	{
		int sendBytes = 0;

		try
		{
			long timeCode = thisChunk[2] & 0xFFFFFFFFL;
			int mediaSize = thisChunk[1];
			int trackID = thisChunk[0];

			int proto = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = h264Obj.getId();
			boolean isHeader = h264Obj.isNew();
			absTimecode = isHeader | absTimecode;
			boolean needsExtendedTimecode = false;

			h264Obj.setNew(false);		// be sure to always reset the isNew base object

			if (proto == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timeCode;
				wowzHeader.isTimecodeAbs = absTimecode;
				wowzHeader.size = mediaSize;
				wowzHeader.type = trackID;
				wowzHeader.src = streamID;
				wowzHeader.updateFlags();

				h264Obj.setSize(mediaSize);
				h264Obj.setType(trackID);
				h264Obj.setTimecode(timeCode);
				h264Obj.setLastSentAbsTimecode(isHeader);
				h264Obj.setSrc(streamID);

				sendBytes += wowzSession.sendStart(out);
				sendBytes += wowzSession.writeHeader(out, wowzHeader);
				
				if (mediaSize > 0)
				{
					out.write(sendBuf, 0, mediaSize);
					sendBytes += mediaSize;
				}

				sendBytes += wowzSession.sendStop(out);
			}
			else
			{
				int hdrLen = 0;
				int p = 0;

				workBuffer[hdrLen + p++] = (byte) (cid & 0xff);

				// Add the timecode to this packet
				if (timeCode >= 0x00FFFFFF)
				{
					workBuffer[hdrLen + p++] = (byte) 0xff;
					workBuffer[hdrLen + p++] = (byte) (0xff);
					workBuffer[hdrLen + p++] = (byte) (0xff);
					needsExtendedTimecode = true;
				}
				else
				{
					workBuffer[hdrLen + p++] = (byte) (0xff & (timeCode >> 16));
					workBuffer[hdrLen + p++] = (byte) (0xff & (timeCode >> 8));
					workBuffer[hdrLen + p++] = (byte) (0xff & (timeCode));
				}

				// msg size length
				workBuffer[hdrLen + p++] = (byte) (0xff & (mediaSize >> 16));
				workBuffer[hdrLen + p++] = (byte) (0xff & (mediaSize >> 8));
				workBuffer[hdrLen + p++] = (byte) (0xff & (mediaSize));
				workBuffer[hdrLen + p++] = (byte) trackID;

				hdrLen += p;

				h264Obj.setSize(mediaSize);
				h264Obj.setType(trackID);
				h264Obj.setTimecode(timeCode);
				if (absTimecode || h264Obj.getSrc() != streamID)
				{
					p = 0;
					workBuffer[hdrLen + p++] = (byte) (0xff & (streamID));
					workBuffer[hdrLen + p++] = (byte) (0xff & (streamID >> 8));
					workBuffer[hdrLen + p++] = (byte) (0xff & (streamID >> 16));
					workBuffer[hdrLen + p++] = (byte) (0xff & (streamID >> 24));

					hdrLen += p;
					h264Obj.setSrc(streamID);
				}

				if (cid >= 64)
				{
					int ncid = cid - 64;
					byte[] ncidBuf = new byte[ncid > 255 ? 3 : 2];

					if (hdrLen < 12)
						ncidBuf[0] = (byte) (64 + (ncidBuf.length - 2));

					ncidBuf[1] = (byte) (0xff & ncid);
					if (ncidBuf.length == 3)
						ncidBuf[2] = (byte) (0xff & (ncid >> 8));
					out.write(ncidBuf, 0, ncidBuf.length);
					out.write(workBuffer, 1, hdrLen-1);
					sendBytes += hdrLen+1;
				}
				else
				{
					if (hdrLen < 12)
						workBuffer[0] |= 64;
					out.write(workBuffer, 0, hdrLen);
					sendBytes += hdrLen;
				}

				if (needsExtendedTimecode)
				{
					p = 0;
					workBuffer[p++] = (byte) (0xff & (timeCode >> 24));
					workBuffer[p++] = (byte) (0xff & (timeCode >> 16));
					workBuffer[p++] = (byte) (0xff & (timeCode >> 8));
					workBuffer[p++] = (byte) (0xff & (timeCode));
					out.write(workBuffer, 0, p);
					sendBytes += p;
				}
				if (mediaSize > 0)
				{
					int totalSendLen = mediaSize;
					int skipLen = 0;

					do
					{
						// continuation chunk header
						if (skipLen > 0)
						{
							if (cid >= 64)
							{
								int ncid = cid - 64;
								byte[] ncidBuf = new byte[ncid > 255 ? 3 : 2];

								workBuffer[0] = (byte) (0xc0 + (ncidBuf.length - 2));
								workBuffer[1] = (byte) (0xff & ncid);
								if (ncidBuf.length == 3)
									workBuffer[2] = (byte) (0xff & (ncid >> 8));

								out.write(workBuffer, 0, ncidBuf.length);
								sendBytes += ncidBuf.length;
							}
							else
							{
								workBuffer[0] = (byte) (0xff & (cid | 0xc0));
								out.write(workBuffer, 0, 1);
								sendBytes += 1;
							}
							if (needsExtendedTimecode)
							{
								p = 0;
								workBuffer[p++] = (byte) (0xff & (timeCode >> 24));
								workBuffer[p++] = (byte) (0xff & (timeCode >> 16));
								workBuffer[p++] = (byte) (0xff & (timeCode >> 8));
								workBuffer[p++] = (byte) (0xff & (timeCode));
								out.write(workBuffer, 0, p);
								sendBytes += p;
							}
						}

						int thisLen = sendBufferSize;
						if (thisLen > totalSendLen - skipLen)
							thisLen = totalSendLen - skipLen;
						try
						{
							// Each piece is copied from sendBuf at the running offset skipLen.
							out.write(sendBuf, skipLen, thisLen);
						}
						catch (Exception e)
						{
							long timeNow = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || (timeNow - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(49 * 5, "") + getContextStr() + Base64.lastIndexOf(21 * 31, "") + e.toString());
								reportDirectOutputError = timeNow;
							}
						}
						sendBytes += thisLen;
						skipLen += thisLen;

					}
					while (skipLen != totalSendLen);
				}
			}
		}
		catch (Exception e)
		{
			long timeNow = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || (timeNow - reportDirectOutputError) >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", -15 - -24) + getContextStr() + Base64.lastIndexOf(-23 - -56, "") + e.toString());
				e.printStackTrace();
				reportDirectOutputError = timeNow;
			}
		}
		return sendBytes;
	}

	// Walks every sample with a separate mode-1 cursor, logs each whose size is 0 or less or at
	// least minSize, then logs the count; the playback cursor is not moved. The container must be
	// open.
	public void debugPackets(int minSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

		QTAtomtrak videoAtomtrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioAtomtrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataAtomtrak = container.getMoovAtom().getDataTrack(trackIndexData);

		H264Cursor cursor = new H264Cursor(videoAtomtrak, audioAtomtrak, dataAtomtrak, 1);
		int count = 0;
		do
		{
			int size = (int) cursor.getSize();
			cursor.getTimeMillis();
			if (size <= 0 || size >= minSize)
			{
				logger.info(Base64.lastIndexOf(1053/244, "") + size + "" + minSize);
			}
			cursor.moveNextSample();
			if (cursor.isAtEnd())
				break;
			count++;
		} while (true);
		logger.info(JSON.endsWith("", 3*5) + count);

	}

	// Builds the next read-ahead request: places the read-ahead cursor where the previous request
	// ended, or at the playback cursor when there is none, collects type, sample number, file
	// offset, size and description until more than readAheadSize bytes are gathered or the tracks
	// end, and submits it to the I/O scheduler. Returns null when the cursor is already at the
	// end.
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest currReadAheadRequest)
	{
		H264ReadAheadRequest readAheadRequest = null;

		QTAtomtrak videoAtomtrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioAtomtrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataAtomtrak = container.getMoovAtom().getDataTrack(trackIndexData);

		if (this.cursorReadAhead == null)
		{
			// The read-ahead cursor is built once; with captions it also becomes the data-to-AMF
			// converter for requests created after this.
			if (captionProvider == null) {
				this.cursorReadAhead = new H264Cursor(videoAtomtrak, audioAtomtrak, dataAtomtrak);
			} else {
				this.cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoAtomtrak, audioAtomtrak);
				this.dataDataToAMFHandler = (IQTDataDataToAMF) cursorReadAhead;
			}
		}

		if (currReadAheadRequest != null)
		{
			this.cursorReadAhead.setCurrentPosition(currReadAheadRequest.getCursorPosition());
		}
		else
		{
			this.cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		}

		if (!this.cursorReadAhead.isAtEnd())
		{
			// A cached request is cleared and reused; only new requests get the data track and
			// converter set.
			if (readAheadCache.size() > 0)
			{
				readAheadRequest = readAheadCache.remove(0);
				readAheadRequest.clear();
			}
			else
			{
				readAheadRequest = new H264ReadAheadRequest();
				readAheadRequest.setDataTrack(dataAtomtrak);
				readAheadRequest.setDataDataToAMFHandler(this.dataDataToAMFHandler);
			}
			readAheadRequest.setFileStream(videoFileStream);
			readAheadRequest.setReadAheadTrigger(readAheadTrigger);

			long thisReadAheadLength = 0;
			do
			{
				long size = this.cursorReadAhead.getSize();
				int type = this.cursorReadAhead.getCurrentType();
				long mediaOffset = this.cursorReadAhead.getSample();
				long sampleDesc = this.cursorReadAhead.getSampleDesc();

				readAheadRequest.addPacket(type, mediaOffset, this.cursorReadAhead.getFileLoc(), size, sampleDesc);

				// The sample that pushes the total past readAheadSize is kept: with 65536 and
				// sizes 30000, 30000 and 10000, all three go in, 70000 bytes.
				thisReadAheadLength += size;
				this.cursorReadAhead.moveNextSample();

				if (thisReadAheadLength > readAheadSize)
					break;

			}
			while (!this.cursorReadAhead.isAtEnd());

			if (readAheadRequest != null)
			{
				// The end position is saved so the next request continues from here.
				readAheadRequest.setCursorPosition(this.cursorReadAhead.getCurrentPosition());

				// Without a stream the request is built but not submitted.
				if (this.stream != null)
					this.stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest);
			}
		}

		return readAheadRequest;
	}

	// Finds the buffered packet for a type and sample: first in the current request, then in the
	// pending next one, then in a fresh request built at the playback cursor. Each lookup first
	// waits for that request's I/O to complete. A request with no match is dropped, or cached when
	// cacheReadAhead is set.
	protected H264ReadAheadPacket getReadAheadPacket(int trackid, long mediaOffset)
	{
		H264ReadAheadPacket readAheadPacket = null;

		synchronized (readAheadLock)
		{
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				readAheadPacket = currReadAhead.getReadAheadPacket(trackid, mediaOffset);
				if (readAheadPacket == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}

			if (readAheadPacket == null)
			{
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					readAheadPacket = currReadAhead.getReadAheadPacket(trackid, mediaOffset);
					if (readAheadPacket == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
				if (readAheadPacket == null)
				{
					currReadAhead = tiggerNextReadAhead(null);

					if (currReadAhead != null)
					{
						currReadAhead.waitForComplete();
						readAheadPacket = currReadAhead.getReadAheadPacket(trackid, mediaOffset);
						if (readAheadPacket == null)
						{
							if (cacheReadAhead)
								readAheadCache.add(currReadAhead);
							currReadAhead = null;
						}
					}
				}
			}

			// start the next read ahead once the trigger point is passed
			if (readAheadPacket != null)
			{
				// Once a served packet lies past its request's trigger point and nothing is
				// pending, the next request starts from where the current one ended, so its I/O
				// overlaps playback.
				if (nextReadAhead == null)
				{
					if (readAheadPacket.isAfterTrigger)
					{
						nextReadAhead = tiggerNextReadAhead(currReadAhead);
					}
				}
			}
		}
		return readAheadPacket;
	}

	// Same walk and stop rules as the byte writer, but each sample becomes an AMFPacket with its
	// absolute time, appended to amfList. Config packets are added when the config bytes change,
	// for audio only with audioCodec 10. Returns the summed packet sizes.
	public int writePackets(List<AMFPacket> amfList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statsInfo, FastPlaySettings fpSettings)
	{
		int sendCnt = 0;
		int totalSent = 0;

		boolean videoSent = false;

		long maxTC = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

		do
		{
			synchronized (lock)
			{
				if (cursor.isBreakLoop())
					break;
				// A reader closed between calls ends the loop.
				if (this.cursor == null)
					break;
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				
				long mediaOffset = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, mediaOffset, chunkHeaderValues[0]);

				long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (maxTC > 0 && timecode >= maxTC)
					break;

				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())	// ignore audio when playing video only
							break;

						cursor.setLastAudioTC(timecode);
						cursor.incAudioPacketCount();

						if (audioCodec == 10 && sampleDesc != cursor.getAudioSampleDesc())
						{
							byte[] audioConfig = getAudioCodecConfig(sampleDesc);
							boolean matched = cursor.compareAndSetAudioCodecConfig(audioConfig);
							if ( !matched)
							{
								AMFPacket packet = makeAudioConfigPacket(chunkHeaderValues[2], audioConfig);
								if (packet != null)
								{
									packet.setAbsTimecode(timecode);
									amfList.add(packet);
									sendCnt++;
									totalSent += packet.getSize();
									statsInfo[0] += packet.getSize();
									statsInfo[1] += 1;
									cursor.setAudioSampleDesc(sampleDesc);
								}
							}
						}

						AMFPacket packet = getFramePacket(chunkHeaderValues, mediaOffset);
						if (packet != null)
						{
							packet.setAbsTimecode(timecode);
							amfList.add(packet);
							sendCnt++;
							totalSent += packet.getSize();
							results.incAudioPackets();

							// Only a video packet as the most recent item stops the loop early;
							// audio and data packets reset that.
							videoSent = false;
							statsInfo[0] += packet.getSize();
							statsInfo[1] += 1;
						}
						break;
					}
					case 9:
					{
						if (!stream.isReceiveVideo())
							break;

						if (cursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) == 1)
								cursor.setWaitForKeyFrame(false);
							else
								break;
						}

						boolean datOK = writeControl.testVideoFrame(chunkHeaderValues[3]);
						if (datOK)
						{

							// if we changed codec so need to send a new codec config
							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] videoConfig = getVideoCodecConfig(sampleDesc);
								boolean matched = cursor.compareAndSetVideoCodecConfig(videoConfig);
								if ( !matched)
								{
									AMFPacket packet = makeVideoConfigPacket(chunkHeaderValues[2], videoConfig);
									if (packet != null)
									{
										packet.setAbsTimecode(timecode);
										amfList.add(packet);
										sendCnt++;
										totalSent += packet.getSize();
										results.incVideoPackets();
										statsInfo[2] += packet.getSize();
										statsInfo[3] += 1;
										// The description is recorded only when a packet was made,
										// so a null config is looked up again on the next sample.
										cursor.setVideoSampleDesc(sampleDesc);
									}
								}
							}

							cursor.setLastVideoTC(timecode);
							cursor.incVideoPacketCount();

							AMFPacket packet = getFramePacket(chunkHeaderValues, mediaOffset);
							if (packet != null)
							{
								packet.setAbsTimecode(timecode);
								amfList.add(packet);
								sendCnt++;
								totalSent += packet.getSize();
								results.incVideoPackets();

								statsInfo[2] += packet.getSize();
								statsInfo[3] += 1;

								videoSent = true;
							}
							break;
						}
						if (!datOK)
						{
							statsInfo[6] += chunkHeaderValues[1];
							statsInfo[7] += 1;
						}
						break;
					}
					case 18:
					case 15:
					{
						if (onMetadataSample >= 0 && mediaOffset == onMetadataSample)
							break;
						cursor.incDataPacketCount();

						AMFPacket packet = getFramePacket(chunkHeaderValues, mediaOffset);
						if (packet != null)
						{
							packet.setAbsTimecode(timecode);
							amfList.add(packet);
							sendCnt++;
							totalSent += packet.getSize();
							results.incDataPackets();
							videoSent = false;
							statsInfo[4] += packet.getSize();
							statsInfo[5] += 1;
						}
						break;
					}
					default:
						break;
				}

				results.setLastTC(timecode);

				this.cursor.moveNextSample();

				if (maxTC == 0)
				{
					if (videoSent || sendCnt > 20)
						break;
				}
				else
				{
					if (timecode >= maxTC)
						break;
				}
			}
		} while (true);

		results.setTotalSize(totalSent);

		return totalSent;
	}

	// Builds a video config packet: 0x17, 0x00 and three zero bytes, then the AVCC bytes from
	// offset 5; a null config gives null. Callers set the time with setAbsTimecode.
	private final AMFPacket makeVideoConfigPacket(int timecode, byte[] videoConfig)
	{
		AMFPacket videoPacket = null;
		if (videoConfig != null)
		{
			videoPacket = new AMFPacket(9, 0, 5 + videoConfig.length);
			byte[] mediaHeader = videoPacket.getData();

			mediaHeader[0] = (byte) 0x17;
			mediaHeader[1] = 0x00;
			mediaHeader[2] = 0x00;
			mediaHeader[3] = 0x00;
			mediaHeader[4] = 0x00;

			videoPacket.addDataEx(videoConfig, 0, 5, videoConfig.length);
		}
		return videoPacket;
	}

	// Builds an audio config packet: 0xAF, 0x00, then the config bytes from offset 2; a null
	// config gives null.
	private final AMFPacket makeAudioConfigPacket(int timecode, byte[] audioConfig)
	{
		AMFPacket packet = null;
		if (audioConfig != null)
		{
			packet = new AMFPacket(8, 0, 2 + audioConfig.length);
			byte[] aacHeader = packet.getData();
			aacHeader[0] = (byte) 0xAF;
			aacHeader[1] = 0x00;

			packet.addDataEx(audioConfig, 0, 2, audioConfig.length);
		}
		return packet;
	}
	
	// Builds one sample as an AMFPacket with the same tag prefix as directOutput: 5 bytes for
	// video, audioExtraSize for audio, none for data. Returns null when read-ahead has no payload
	// for the sample, or on error after logging it.
	protected AMFPacket getFramePacket(int[] thisChunk, long mediaOffset)
	{
		AMFPacket packet = null;

		try
		{
			int trackID = thisChunk[0];
			int mediaLen = 0;

			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(trackID, mediaOffset);
			if (readAheadPacket != null)
			{
				mediaLen = (int) readAheadPacket.getSize();
			}
			
			if (mediaLen > 0)
			{
				// FLV tag bytes in front of the payload
				int extra = 5;
				if (trackID == 8)
				{
					extra = audioExtraSize;
				}
				else if (trackID == 0x12 || trackID == 0x0f)
				{
					extra = 0;
				}
				packet = new AMFPacket(thisChunk[0], 0, mediaLen + extra);
				byte[] buf = packet.getData();
				// With no prefix, the payload copied in at offset 0 overwrites this byte.
				buf[0] = (byte) chunkHeaderValues[3];
				if (extra > 1)
					buf[1] = 0x01;

				if (extra == 5)
				{
					// Video prefix bytes 2 to 4 hold the playback cursor's composition offset,
					// 24-bit big-endian.
					int t = cursor.getCTTSMillis();
					buf[2] = (byte) ((t >> 16) & 0xff);
					buf[3] = (byte) ((t >> 8) & 0xff);
					buf[4] = (byte) (t & 0xff);
				}

				byte[] sendBuf = null;
				int sendBufOfs = 0;
				if (readAheadPacket != null)
				{
					sendBuf = readAheadPacket.getBuffer();
					sendBufOfs = readAheadPacket.boffset;
				}
				packet.addDataEx(sendBuf, sendBufOfs, extra, mediaLen);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 59*45) + getContextStr() + Base64.lastIndexOf(57*39, "") + e.toString());
			e.printStackTrace();
		}
		return packet;
	}

	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	// Track counts are 0 while no container is open.
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getVideoTrackCount();
		}
		return trackCount;
	}

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getAudioTrackCount();
		}
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getDataTrackCount();
		}
		return trackCount;
	}

	// Empty string while no container is open.
	public String getTrackLanguageAudio(int trackIndex)
	{
		String lang = "";
		if (container != null)
		{
			lang = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		}
		return lang;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String lang = "";
		if (container != null)
		{
			lang = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		}
		return lang;
	}

	// Looks up the track by index among tracks of that media kind and returns its header track id,
	// or -1 when closed or missing.
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	// Null when closed or not found; the same holds for the audio and video forms below.
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		return trak;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		return trak;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		return trak;
	}

	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	// Width and height come from the track header, or -1 when closed or missing.
	public long getTrackVideoWidth(int trackIndex)
	{
		long trackWidth = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackWidth = trak.getTkhdAtom().getTrackWidth();
		}
		return trackWidth;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long trackHeight = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackHeight = trak.getTkhdAtom().getTrackHeight();
		}
		return trackHeight;
	}

	// Charset used by dataDataToAMF to decode text samples.
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	// Turns a text data sample into a serialized AMF list: a fixed name and an object with fixed
	// fields, the track index, the language and, when present, the text. Only tracks whose data
	// track type is 2 are converted; others give null.
	public byte[] dataDataToAMF(long timecode, QTAtomtrak dataTrackAtom, byte[] dataBuf, int dataBufOfs, int dataBufLen)
	{
		byte[] serializedBytes = null;

		AMFDataList amfDataList = null;
		QTAtomstbl dataStbl = dataTrackAtom == null ? null : dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		if (dataStbl != null && dataStbl.getDataTrackType() == 2)
		{
			amfDataList = new AMFDataList();
			AMFDataObj onTextDataAMF = new AMFDataObj();
			amfDataList.add(new AMFDataItem(Base64.lastIndexOf(7-9, "")));
			amfDataList.add(onTextDataAMF);

			String lang = dataTrackAtom.getLanguageStr();
			onTextDataAMF.put(Base64.lastIndexOf(409/111, ""), new AMFDataItem(""));
			onTextDataAMF.put(Base64.lastIndexOf(619/103, ""), new AMFDataItem(dataTrackAtom.getTrackIndex()));
			onTextDataAMF.put(Base64.lastIndexOf(7 - -12, ""), new AMFDataItem(lang));
			int p = 0;
			// The sample starts with a two-byte length; the text is added only when that length is
			// positive and fits the remaining bytes, so 7 bytes with length 5 fit. An unsupported
			// charset leaves the text empty.
			if (dataBufLen >= 2)
			{
				// text sample: 16 bit length followed by the text
				int txtSize = BufferUtils.byteArrayToInt(dataBuf, dataBufOfs, 2);
				p += 2;
				if (txtSize > 0 && txtSize <= dataBufLen-p)
				{
					String txtStr = "";
					try
					{
						txtStr = new String(dataBuf, dataBufOfs+p, txtSize, trackDataCharSet);
					}
					catch (Exception e)
					{
					}
					onTextDataAMF.put(Base64.lastIndexOf(9-28, ""), new AMFDataItem(txtStr));
				}

			}
		}

		if (amfDataList != null)
			serializedBytes = amfDataList.serialize(0);

		return serializedBytes;
	}

	// Must be set before open to affect the playback cursor.
	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	// Reads DRM sample info for an audio track through metaFileStream, which is null after open
	// when the index kept no reference to it. The container must be open.
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo sampleInfo = null;

		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrak = moov.getAudioTrack(trackIndex);
			if (audioTrak != null)
			{
				sampleInfo = audioTrak.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		return sampleInfo;
	}


	// Video form of the DRM lookup, with the same reader and container needs.
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo sampleInfo = null;

		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrak = moov.getVideoTrack(trackIndex);
			if (videoTrak != null)
			{
				sampleInfo = videoTrak.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}

		return sampleInfo;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo mediaInfo = null;
		if (this.container.getMoovAtom() != null)
		{
			mediaInfo = this.container.getMoovAtom().getPlayReadyInfo();
		}
		return mediaInfo;
	}
	
	// Builds the caption request from the query map: the language, lowercased, with its parsed ids
	// when parsing succeeds, and the filename when present. A failed language parse leaves the
	// request without language data.
	private final TimedTextRequest parseCaptionRequest(Map<String, String> queryParameters) {
		
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		String language = queryParameters.get(captionLanguageQueryParameter);
		
		if (StringUtils.isNotEmpty(language)) {

			language = language.toLowerCase();

			try {

				List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(language);
				
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(language);
				timedTextRequest.setLanguageIDs(languageIDs);
			
			} catch (Exception e) { } 
		
		}
		
		String filename = queryParameters.get(captionFilenameQueryParameter);

		if (StringUtils.isNotEmpty(filename)) {
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filename);
		}
		
		return timedTextRequest;
	}

	public MediaReaderEncInfo getEncInfo() {
		return encInfo;
	}
	
}
