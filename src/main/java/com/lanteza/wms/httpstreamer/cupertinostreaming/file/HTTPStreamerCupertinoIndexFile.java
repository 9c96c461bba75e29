/*
 * Serves a VOD file as indexed chunks by delegating indexing and chunk filling to a media reader
 * that implements IMediaReaderCupertino, and resolves encryption for the whole index and for each
 * item. The expected call order is init (stream and encryption properties), then open (creates the
 * reader), then indexFile (the reader indexes, then each item gets its encryption info), then
 * fillChunk for each chunk, then close. readerLock guards vodReader across these calls, and each
 * call is skipped when no reader was opened. Separate ID3 header and footer frame sets serve full
 * and audio-only chunks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase {

	private IMediaReaderCupertino vodReader = null;
	private Object readerLock = new Object();
	private String encUrlPrefix = null;
	private String encKeyPrefix = null;
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames headerAudioFrames = new ID3Frames();
	private ID3Frames footerAudioFrames = new ID3Frames();
	private boolean modEncryptionEnabled = false;
	private String requestPath = null;

	
	public HTTPStreamerCupertinoIndexFile() {
		super();
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, long startTimecode, boolean isOtherChunkVideoOnly)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, audioOnly);
		
		ICupertinoEncryptor encryptor = null;
		
		// Audio-only chunks use the audio ID3 frame sets; all other chunks use the regular ones.
		ID3Frames headerFrames = audioOnly?this.headerAudioFrames:this.headerFrames;
		ID3Frames footerFrames = audioOnly?this.footerAudioFrames:this.footerFrames;
		
		CupertinoEncInfo itemEncInfo = item.getEncInfo();
		// Items without encryption info get no encryptor, and their chunk is written in plain
		// form.
		if(itemEncInfo!=null)
		{
			if(modEncryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, itemEncInfo, chunk.getChunkIndex(), 3);
			encryptor = CupertinoEncryptorFactory.createEncryptor(itemEncInfo);
			// The encryptor is initialised with the chunk index, so each chunk gets its own setup.
			encryptor.init(itemEncInfo,chunk.getChunkIndex());
		}

		synchronized(readerLock) {
			if(vodReader!=null)
				vodReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this,item, chunk, audioOnly, startTimecode, headerFrames, footerFrames, encryptor, isOtherChunkVideoOnly);
		}
		
		// Chunk encryptors encrypt the filled chunk as a whole after the reader finishes. A
		// sample-level encryptor is simply handed to the reader.
		if(encryptor!=null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk,encryptor);
		
		// Each encryptor lives for only one fillChunk call.
		if(encryptor!=null)
			encryptor.close();
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, audioOnly);
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String requestPath, String streamExt, String streamName, long startOffset, long endOffset, TimedTextRequest ttRequest,
			String vodTranscodeName)
	{
		super.init(appContext, httpSession, requestPath, streamExt, streamName, startOffset, endOffset, ttRequest, vodTranscodeName);
		MediaStreamMap streams = appInstance.getStreams();
		
		// A disconnected stream object gives the reader the stream name and application context
		// that open() later reads through stream.getStreams().
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName,null,streamExt,null,0.0,-1.0,1);
		stream.setHTTPStreamerSession(httpSession);
		
		this.requestPath = requestPath;
		
		WMSProperties props = appContext.getProperties();
		WMSProperties instProps = appInstance.getProperties();

		encUrlPrefix = props.getPropertyStr(JSON.endsWith("", 50 + 97),encUrlPrefix);
		// Each setting is read first from the application context properties and then from the
		// instance properties, using the first value as the default, so instance values win.
		encUrlPrefix = instProps.getPropertyStr(JSON.endsWith("", 278 / 88),encUrlPrefix);

		encKeyPrefix = props.getPropertyStr(JSON.endsWith("", 41 * 43),encKeyPrefix);
		encKeyPrefix = instProps.getPropertyStr(JSON.endsWith("", 59 * 27),encKeyPrefix);

		modEncryptionEnabled = props.getPropertyBoolean(JSON.endsWith("", 57 * 17),modEncryptionEnabled);
		modEncryptionEnabled = instProps.getPropertyBoolean(JSON.endsWith("", 44 - -49),modEncryptionEnabled);
		
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(readerLock) {
			if(vodReader!=null)
				vodReader.indexFile(this);
		}
		
		// Used only in the log lines below.
		String streamNameAlt = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		
		TranscoderVODSession transcodeSession = httpSession.getTranscoderVODSession();
		// Source bitrates are passed to a transcoding session only when they are positive.
		if(transcodeSession!=null)
		{
			if(audioBitrate>0)
				transcodeSession.setSourceAudioInfo(codecInfoAudio,audioBitrate);
			if(videoBitrate>0)
				transcodeSession.setSourceVideoInfo(codecInfoVideo,videoBitrate);
		}
		
		// Encryption comes from one of three sources in order: module callbacks if enabled,
		// otherwise an internal key plus key URL if a URL prefix is set, otherwise the utility
		// lookup for the stream.
		if(this.modEncryptionEnabled)
		{
			CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession , this, cupertinoEncInfo, -1L, 1);
			// Only valid info is adopted. Otherwise encInfo keeps its earlier value.
			if(cupertinoEncInfo.isValid())
			{
				cupertinoEncInfo.setEncMethodIfNotSet();
				this.encInfo = cupertinoEncInfo;
			}
		}	
		else if (encUrlPrefix != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// With no stored key for the stream, no encryption info is set on this path.
			if (encKey != null)
			{
				if(httpSession!=null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
				
				String encURL = encUrlPrefix;
				if(!encURL.endsWith(""))
					encURL += "";
				
				// The key URL is built from the prefix, the application and instance names, the
				// URL-encoded request path and fixed suffix strings.
				encURL += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(requestPath) + JSON.endsWith("", 36 - -13) + JSON.endsWith("", 986 / 221) + JSON.endsWith("", 299 / 84);

				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encURL);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}
		
		if(encInfo!=null)
		{
			// Info with a key and a URL is logged with its URL. Info with neither is logged only
			// for methods 100 and 101.
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 8 - -5) + streamNameAlt + Base64.lastIndexOf(30 + 42, "") + encInfo.getEncKey().substring(28) + JSON.endsWith("", 35 * 9) + encInfo.getEncUrl());
			}
			else if(encInfo.getEncMethod()==100 || encInfo.getEncMethod()==101)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(126 + 76, "") + streamNameAlt + Base64.lastIndexOf(1392 / 233, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			}
		}

		// Every item gets the current info, so without module encryption all items share encInfo,
		// which may be null. With it, each item runs the callback with eventID 1, 2, 3 and so on,
		// and a valid result that differs becomes the new current info. For example, if the
		// callback gives key A for items 1 and 2 and invalid info for item 3, all three items get
		// A.
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		long eventID = 0;
		CupertinoEncInfo prevEncInfo = encInfo;
		while(iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iter.next();
			CupertinoEncInfo itemEncInfo = null;

			if(this.modEncryptionEnabled)
			{
				// A clone keeps the callback's edits off the shared index-level info.
				if(encInfo==null)
					itemEncInfo = new CupertinoEncInfo();
				else
					itemEncInfo = encInfo.clone();
				
				eventID++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession , this, itemEncInfo, eventID, 2);
				
				if(itemEncInfo.isValid() && !itemEncInfo.equals(prevEncInfo))
				{
					itemEncInfo.setEncMethodIfNotSet();
					prevEncInfo = itemEncInfo;
				}
			}
			item.setEncInfo(prevEncInfo);
		}
	}

	@Override
	public void close()
	{
		// Errors while closing the reader are logged, not thrown, and vodReader is cleared under
		// the lock.
		super.close();
		try
		{
			synchronized(readerLock) {
				if(vodReader!=null)
					vodReader.close();
				vodReader = null;
			}
		} catch (Exception e) {
       		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf(43 * 19, "") + e.toString());
		}
   }
	
	@Override
	public void open()
	{
		super.open();
		
		// A reader left from an earlier open is closed before a new one is made.
		synchronized(readerLock) {
			if(vodReader!=null)
				close();
			vodReader = null;
		}
		try
		{
			// The reader type is chosen by the stream extension plus a fixed suffix.
			String fileExt = streamExt+JSON.endsWith("", 60 + 114);
			IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(),fileExt);
			if(mediaReader!=null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String mediaFolderPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, fileExt, mediaFolderPath, streamName);
				mediaReader.open(mediaFolderPath, streamName);
				// Readers that do not implement IMediaReaderCupertino are closed and logged, which
				// leaves vodReader null so that later index and fill calls do nothing.
				if(mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized(readerLock) {
						vodReader = (IMediaReaderCupertino)mediaReader;
					}
				}
				else
				{
					mediaReader.close();
		       		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf(18 + 50, "")+streamExt+""+streamName);
				}
			}
		} catch (Exception e) {
       		// Open failures are logged and leave vodReader null.
       		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.lastIndexOf(761 / 201, "") + e.toString());
		}
	}

	@Override
	public int getID3Bitrate(boolean isAudioMode) {
		int bitrate = 0;
		
		ID3Frames headerFrames = isAudioMode?this.headerAudioFrames:this.headerFrames;
		ID3Frames footerFrames = isAudioMode?this.footerAudioFrames:this.footerFrames;
		
		// Converts ID3 bytes per chunk into bits per second, with chunkDurationTarget in
		// milliseconds. For example, a 500-byte header over 10000 ms gives 500*8*1000/10000 = 400.
		// A zero or negative target gives 0 and avoids dividing by zero.
		if(chunkDurationTarget>0)
		{
			bitrate += (headerFrames.getSize()*8L)*1000L/chunkDurationTarget;
			bitrate += (footerFrames.getSize()*8L)*1000L/chunkDurationTarget;
		}
		return bitrate;
	}
	
	@Override
	public ID3Frames getID3FramesHeader() {
		return headerFrames;
	}

	@Override
	public ID3Frames getID3FramesFooter() {
		return footerFrames;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio() {
		return headerAudioFrames;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio() {
		return footerAudioFrames;
	}
}
