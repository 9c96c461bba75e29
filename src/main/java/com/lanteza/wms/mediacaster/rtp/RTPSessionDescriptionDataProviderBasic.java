/*
 * Provides the session description text for an RTP media caster, from one of four kinds of source
 * picked by markers in the resolved stream name. A unicast URI's host, port and query give a
 * description generated in place. An RTSP source uses a worker that is polled until it delivers
 * data. An HTTP source is downloaded up to MAXSDPFILESIZE, and any other name is read as a file
 * under the stream storage path. getSessionDescriptionData records the HTTP URL with a CRC32, or
 * the file's path, modified time and length; doIdle later compares these and forces a media-caster
 * reset on change, with HTTP rechecks run on the virtual host thread pool by SDPHTTPCheck. All of
 * this shared state is guarded by lock, and sessionStop closes the worker and clears it.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	
	/**
	 * Byte cap for the HTTP download of a description; the file branch applies its own 2 MB limit
	 * instead.
	 */
	public static final long MAXSDPFILESIZE = 25600;

	/**
	 * Current RTSP worker. A new one replaces it on each RTSP request, and it is closed after a
	 * failed connect or by sessionStop. It is read and replaced only under lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	
	/**
	 * Guards the worker and every HTTP and file tracking field, because SDPHTTPCheck writes them
	 * from a pool thread while doIdle and the session callbacks run elsewhere.
	 */
	private Object lock = new Object();

	/**
	 * Milliseconds to wait for the RTSP worker to produce description data. Defaults to 8000 and
	 * can be overridden by a caster property and by the RTSP provider context.
	 */
	private int sessionTimeout = 8000;
	/**
	 * Milliseconds handed to the worker's connect call.
	 */
	private int connectionTimeout = 8000;
	/**
	 * Minimum milliseconds between file-change checks in doIdle; zero turns file checking off.
	 */
	private int idleTimeout = 0;
	/**
	 * Minimum milliseconds between HTTP recheck tasks; zero turns rechecking off.
	 */
	private int httpCheckInterval = 0;
	
	// HTTP check
	private long lastHttpCheckTime = -1;
	/**
	 * Set only after a successful HTTP download; while it is non-null, doIdle handles HTTP
	 * changes.
	 */
	private String httpSourceUrl = null;
	/**
	 * CRC32 of the originally downloaded bytes, handed to each SDPHTTPCheck for comparison.
	 */
	private Checksum httpChecksum = null;
	/**
	 * Stops doIdle from queuing a second recheck while one is still running.
	 */
	private boolean httpCheckInProgress = false;
	/**
	 * Set by SDPHTTPCheck when the checksum differs; doIdle reacts by requesting a restart.
	 */
	private boolean httpContentChanged = false;

	// File check
	private String filePath = null;
	/**
	 * Time of the last file check. Together with the two fields below it is written after a
	 * successful read and compared in doIdle.
	 */
	private long fileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;

	/**
	 * Caster whose properties supply the timeouts and the stream and RTSP context settings.
	 */
	private MediaCaster mediaCaster = null;

	/**
	 * Each property read uses the current value as its default. Where two keys are read in turn, a
	 * value under the second key therefore overrides the first.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		sessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.endsWith("", 16 - -29), sessionTimeout);
		connectionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(17 - 35, ""), connectionTimeout);
		
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(-2 - -25, ""), idleTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(JSON.endsWith("", 25 - -53), idleTimeout);
		
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(45 * 59, ""), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(3 * 21, ""), httpCheckInterval);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.endsWith("", 25 * 21)+sessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.endsWith("", -4 - -22)+connectionTimeout);
	}
	
	/**
	 * Builds the returned data even when nothing is found, in which case the description is null.
	 * singlePort is set only in the unicast branch, and portsNegotiated only in the RTSP branch.
	 * Without init, mediaCaster is null and both contexts keep their default settings.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpSrc, int instance, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster streamCaster)
	{
		RTPSessionDescriptionData rtpSessionDescriptionData = new RTPSessionDescriptionData();
		RTPStreamContext rtpStreamContext = new RTPStreamContext();		
		RTPSessionDescriptionDataProviderBasicRTSPContext rtspProviderContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		
		String sessionDescription = null;
		boolean bSinglePort = false;
		boolean bPortsNegotiated = false;
		
		byte bytes[] = null;
		
		if (mediaCaster != null) {
			rtpStreamContext.loadSettings(mediaCaster.getProperties());
			rtspProviderContext.loadSettings(mediaCaster.getProperties());
		}

		rtpSessionDescriptionData.setRTPStreamContext(rtpStreamContext);
		rtpSessionDescriptionData.setRTPProviderContext(rtspProviderContext);
		
		// try to resolve aliases
		String internalSdpSource = ((ApplicationInstance)appInstance).internalResolveStreamAlias(sdpSrc, streamCaster);
		boolean isJSON = false;
		JSON json = null;
		if (internalSdpSource != null && internalSdpSource.length() > 0 && internalSdpSource.trim().startsWith("")) {
			// The resolved name may be a JSON document. If RTPStreamContext.getURI finds a URI in
			// it, that URI becomes the source and the JSON settings are applied later in the
			// unicast branch; otherwise the original string is kept. A parse exception nulls the
			// source, so no branch runs.
			try {
				String orgInternalStreamSdpSource = internalSdpSource;
				json = new JSON(internalSdpSource);
				internalSdpSource = RTPStreamContext.getURI(json);
				if (internalSdpSource != null) {
					isJSON = true;
				}
				else {
					internalSdpSource = orgInternalStreamSdpSource;
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(1018 / 178, "")+e.toString()+" "+internalSdpSource);
				internalSdpSource = null;
			}
		}
		
		// Context values win over the caster-level timeouts. The results are written back into the
		// fields, so they also become the defaults for later calls.
		sessionTimeout = rtspProviderContext.rtspSessionTimeout.get(this.sessionTimeout);
		connectionTimeout = rtspProviderContext.rtspConnectionTimeout.get(this.connectionTimeout);
		
		if (internalSdpSource != null)
		{
			// Unicast branch: the description is generated locally rather than fetched.
			if (internalSdpSource.indexOf(Base64.lastIndexOf(-9 - -52, "")) >= 0)
			{
				bSinglePort = true;
				
				if (instance == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 47 + 116)+appInstance.getContextStr()+JSON.endsWith("", -12 - -4)+internalSdpSource);

				String unicastDestinationToDepacketize = internalSdpSource;
				
				String host = null;
				int port = -1;
				String path = null;

				try {
					// A malformed URI is logged and leaves host null, which leads to the warning
					// below. getPort gives -1 when no port is present, and that value is written
					// into the description as is.
					URI destUri = new URI(unicastDestinationToDepacketize);
					if (destUri != null)
					{
						host = destUri.getHost();
						port = destUri.getPort();
						path = destUri.getQuery();
					}
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.endsWith("", 5 * 9) + e.toString());
				}
				
				if (host != null)
				{								
					// Build the session description from the URI's host and port
					
					String sdp = "";

					// Random seeded with the current time supplies the session id, which is
					// written twice into the same line.
					int sessId = new Random(System.currentTimeMillis()).nextInt();

					sdp += Base64.lastIndexOf(939 / 186, "");

					sdp += JSON.endsWith("", 49 - -13) + sessId + " " + sessId + Base64.lastIndexOf(63 * 47, "");

					sdp += JSON.endsWith("", 17 + 58);

					sdp += JSON.endsWith("", 13 * 21);

					sdp += Base64.lastIndexOf(-28 - -2, "");

					sdp += Base64.lastIndexOf(426 / 120, "") + host + "\n";

					sdp += Base64.lastIndexOf(37 + 109, "") + port + JSON.endsWith("", 1216 / 186);

					sdp += JSON.endsWith("", 53 - 51);

					sdp += Base64.lastIndexOf(-56 - -14, "");
					
					String audioPid = null;
					String audioLanguage = null;
					String videoPid = null;
					String programPid = null;
					int aBitrate = -1;
					int vBitrate = -1;

					// add pid and bitrate parameters if any

					if (path != null)
					{
						// The query is split into items, and empty items are skipped.
						String pathItems[] = path.split(JSON.endsWith("", 56 + 97));
						
						int i=0;
						while(i<pathItems.length)
						{
							String pathItem = pathItems[i].trim();
		
							if (pathItem.length() > 0) {
		
								String pathItemName = pathItem;
								String pathItemValue = null;
		
								int eqSign = pathItem.indexOf("");
		
								if (eqSign >= 0) {
									pathItemName = pathItem.substring(0, eqSign).trim();
									pathItemValue = pathItem.substring(eqSign + 1).trim();
								}
		
								// Names are compared case-insensitively and unknown names are
								// ignored. A later item with the same name overwrites an earlier
								// one.
								if (pathItemName.equalsIgnoreCase(Base64.lastIndexOf(30 - 15, "")))
								{
									audioPid = pathItemValue;
								}
								else if (pathItemName.equalsIgnoreCase(JSON.endsWith("", 3 * 27)))
								{
									videoPid = pathItemValue;
								}
								else if (pathItemName.equalsIgnoreCase(Base64.lastIndexOf(5 * 5, "")))
								{
									programPid = pathItemValue;
								}
								else if (pathItemName.equalsIgnoreCase(JSON.endsWith("", 1166 / 212)))
								{
									audioLanguage = pathItemValue;
								}
								else if (pathItemName.equalsIgnoreCase(JSON.endsWith("", 103 + 112)))
								{
									try {
										// A non-numeric bitrate leaves -1. It is then never used,
										// because only positive bitrates are set or written.
										aBitrate = Integer.parseInt(pathItemValue);
									}
									catch(Exception e) {
									}
								}
								else if (pathItemName.equalsIgnoreCase(JSON.endsWith("", 701 / 192)))
								{
									try {
										vBitrate = Integer.parseInt(pathItemValue);
									}
									catch(Exception e) {
									}
								}
		
							}
							i++;
						}
						
					}
					
					// setup server params for MPEG-TS using the URI query or JSON settings
					RTPDePacketizerMPEGTSContext mpegtsContext = rtpSessionDescriptionData.getRTPStreamContext().getDePacketizerMPEGTSContext();
					
					// For a JSON source, its settings are loaded into the MPEG-TS, stream and RTSP
					// contexts. Any filter set there (not -1 or null) replaces the query value,
					// and bitrates fall back to the query values. Timeouts are re-read because the
					// JSON may have changed the RTSP context.
					if (isJSON) {
						mpegtsContext.loadSettings(json);
						rtpStreamContext.loadSettings(json);
						rtspProviderContext.loadSettings(json);
						
						if (mpegtsContext.audioPIDFilter.get(-1) != -1)
							audioPid = mpegtsContext.audioPIDFilter.get(-1).toString();
						if (mpegtsContext.videoPIDFilter.get(-1) != -1)
							videoPid = mpegtsContext.videoPIDFilter.get(-1).toString();
						if (mpegtsContext.programIDFilter.get(-1) != -1)
							programPid = mpegtsContext.programIDFilter.get(-1).toString();
						if (mpegtsContext.audioLanguageFilter.get(null) != null)
							audioLanguage = mpegtsContext.audioLanguageFilter.get(null);
						aBitrate = mpegtsContext.audioBitrate.get(aBitrate);
						vBitrate = mpegtsContext.videoBitrate.get(vBitrate);
						
						sessionTimeout = rtspProviderContext.rtspSessionTimeout.get(this.sessionTimeout);
						connectionTimeout = rtspProviderContext.rtspConnectionTimeout.get(this.connectionTimeout);
						
					}
					else {

						// Without JSON, the query values are pushed into the depacketizer filters;
						// bitrates are set only when positive.
						if (audioPid != null) {
							mpegtsContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPid));
						}
						
						if (videoPid != null) {
							mpegtsContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPid));
						}
						
						if (programPid != null) {
							mpegtsContext.programIDFilter.set(MediaCasterStreamContext.getInt(programPid));
						}
		
						if (audioLanguage != null) {
							mpegtsContext.audioLanguageFilter.set(audioLanguage);
						}
						
						if (aBitrate > 0) {
							mpegtsContext.audioBitrate.set(aBitrate);
						}
						
						if (vBitrate > 0) {
							mpegtsContext.videoBitrate.set(vBitrate);
						}
					}
					
					// The same values are appended to the generated text, so the description and
					// the depacketizer settings agree.
					if (audioPid != null)
						sdp += JSON.endsWith("", 50 + 45) + audioPid + "\n";

					if (videoPid != null)
						sdp += JSON.endsWith("", 78 - 46) + videoPid + "\n";

					if (programPid != null)
						sdp += JSON.endsWith("", 34 - 37) + programPid + "\n";
	
					if (audioLanguage != null)
						sdp += Base64.lastIndexOf(7 * 7, "") + audioLanguage + "\n";

					if (aBitrate > 0)
						sdp += Base64.lastIndexOf(7 - 37, "") + aBitrate + "\n";

					if (vBitrate > 0)
						sdp += Base64.lastIndexOf(64 + 81, "") + vBitrate + "\n";

					sessionDescription = sdp;
					
				}
				else {
					// Only instance 0 logs this, so extra instances of the same stream stay quiet.
					if (instance == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 45 * 53) + unicastDestinationToDepacketize);					
				}
			}
			else if (internalSdpSource.indexOf(JSON.endsWith("", 302 / 53)) >= 0)
			{
				// RTSP branch: the worker negotiates the ports and supplies the description.
				bPortsNegotiated = true;
				
				String rtspSdpSource = internalSdpSource;
				
				boolean bResult = false;
				
				// The old worker is closed and the new one connected while lock is held.
				// sessionStart, sessionStop and doIdle therefore never see a half-replaced worker,
				// but they block for up to connectionTimeout.
				synchronized(lock) {
					
					if (rtspWorker != null) {
						rtspWorker.close();
					}
					
					rtspWorker = null;
					
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, rtpSessionDescriptionData.getRTPProviderContext());
					
					bResult = rtspWorker.doConnect(rtspSdpSource, connectionTimeout);
				}
				
				if (bResult) {
					
					// Polls every 250 ms until the worker has data, sessionTimeout passes, or the
					// sleep is interrupted. With the default 8000 ms that is roughly 32 polls
					// before giving up with a null description.
					long startTime = System.currentTimeMillis();

					while(true) {

						String worker_sdpData = null;
						synchronized(lock) {
							worker_sdpData = rtspWorker.getSDPData();
						}
						
						if (worker_sdpData != null) {
							sessionDescription = worker_sdpData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 964 / 184) + appInstance.getContextStr() + Base64.lastIndexOf(21 * 3, ""));
							break;
						}
						
						if (System.currentTimeMillis() - startTime > sessionTimeout) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf(88 - 24, ""));
							break;
						}
						
						try {
							Thread.sleep(250);
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(-30 - -51, "")+e.toString());
							break;
						}						
					}
				}
				else {
					if (instance == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 61 * 25) + rtspSdpSource);

					// After a failed connect the worker is closed and dropped, so doIdle and
					// sessionStart do not use it.
					synchronized(lock) {
						if (rtspWorker != null) {
							rtspWorker.close();
						}
						rtspWorker = null;
					}
				}
			}
			else if (internalSdpSource.indexOf(JSON.endsWith("", 20 + 48)) >= 0)
			{
				String httpSdpSource = internalSdpSource;
				if (instance == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 202 / 46) + appInstance.getContextStr() + JSON.endsWith("", -17 - 16) + internalSdpSource);
				
				// The downloaded bytes are turned into text after the branches, together with the
				// file branch's bytes.
				bytes = HTTPUtils.HTTPRequestToByteArray(httpSdpSource, Base64.lastIndexOf(9 * 3, ""), null, null, null, MAXSDPFILESIZE);	// limit to small file size
				
				// The URL is cleared first, so a failed download leaves nothing for doIdle to
				// recheck. On success, the CRC32 of the bytes and the current time seed later
				// rechecks.
				synchronized(lock) {
					httpSourceUrl = null;
					if (bytes != null)
					{
						httpSourceUrl = internalSdpSource;
						httpChecksum = new CRC32();
						httpChecksum.update(bytes, 0, bytes.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				if (bytes != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.endsWith("", 11 * 35) + bytes.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf(103 + 85, ""));					
				}
			}
			else
			{
				// This local filePath shadows the field. The field is set only after a successful
				// read.
				String filePath = appInstance.getStreamStoragePath() + "" + internalSdpSource;
				if (instance == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 675 / 203)+appInstance.getContextStr()+Base64.lastIndexOf(7 + 78, "")+filePath.replace("", ""));
				
				File ifile = new File(filePath);
				if (ifile.exists())
				{
					int fileSize = (int)ifile.length();
					// Files over 2*1024*1024 = 2,097,152 bytes are refused with a warning.
					if (fileSize <= 2*1024*1024)
					{
						BufferedInputStream bis = null;
						try
						{
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);
							byte buffer[] = new byte[4096];
							int nRead = 0;
							bis = new BufferedInputStream(new FileInputStream(ifile));
							// Reads in 4096-byte chunks until read returns 0 or -1.
							while(true)
							{
								nRead = bis.read(buffer, 0, buffer.length);
								if (nRead <= 0)
									break;
								dos.write(buffer, 0, nRead);
							}
							bytes = bos.toByteArray();
							
							// Modified time and length are taken after the read, so doIdle
							// compares against the file as it was loaded.
							synchronized(lock) {
								this.filePath = filePath;
								this.fileLastModified = ifile.lastModified();
								this.fileLength = ifile.length();
								this.fileCheckTime = System.currentTimeMillis();
							}
							
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(27 * 21, "")+filePath+JSON.endsWith("", -33 - 1)+e.toString());				
						}
						
						try
						{
							// Runs after both the success and the failure path; a close error is
							// only logged.
							if (bis != null) bis.close();
							bis = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.endsWith("", 28 - 13)+filePath+Base64.lastIndexOf(9 - 57, "")+ e.toString());
						}						
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf(-28 - -8, "")+filePath+Base64.lastIndexOf(21 * 43, "")+fileSize);
					}
				}
				else
				{
					if (instance == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.endsWith("", 127 - 53)+filePath.replace("", ""));					
				}
			}
		}
		
		// Decodes with the platform default charset. The unicast and RTSP branches set the
		// description directly and leave bytes null.
		if (bytes != null) {
			try {
				sessionDescription = new String(bytes);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(-45 - -33, "") + internalSdpSource + Base64.lastIndexOf(287 / 74, "") + e.toString());
			}
		}
		
		// Passed through filterSessionDescriptionData so subclasses can rewrite it; null when no
		// source yielded data.
		rtpSessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sessionDescription));
		rtpSessionDescriptionData.setPortsNegotiated(bPortsNegotiated);
		rtpSessionDescriptionData.setSinglePort(bSinglePort);
		
		return rtpSessionDescriptionData;
	}
	
	/**
	 * Meant to be called repeatedly. Under lock it checks for file and HTTP changes and lets the
	 * RTSP worker run its own idle work. On a change it calls forceReset after the lock is
	 * released and returns true.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean restart = false;
		long nowTime = System.currentTimeMillis();
		
		synchronized(lock) {
			
			// check for SDP file changes
			if (filePath != null && idleTimeout > 0 && nowTime - fileCheckTime > idleTimeout)
			{
				try
				{
					File file =  new File(filePath);
					if (file.exists())
					{
						long checkLastModified = file.lastModified();
						long checkFileLength = file.length();
						
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.endsWith("", 852 / 169) + file.getAbsolutePath() + Base64.lastIndexOf(53 * 11, "") + fileLastModified + "" + checkLastModified + Base64.lastIndexOf(113 + 36, "") + fileLength + "" + checkFileLength);
						
						// if changed then reset the stream
						if (fileLastModified != checkLastModified || fileLength != checkFileLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 5 - -7) + file.getAbsolutePath() + Base64.lastIndexOf(33 + 24, "") + fileLastModified + "" + checkLastModified + JSON.endsWith("", 60 - 20) + fileLength + "" + checkFileLength);
							filePath = null;
							restart = true;
						}
					}
					else
					{
						// if deleted then reset the stream
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 22 + 48) + file.getAbsolutePath() + JSON.endsWith("", -58 - -60));
						filePath = null;
						restart = true;
					}
				}
				catch(Exception e) {}
				fileCheckTime = nowTime;
			}
			
			// check for HTTP file changes
			if (httpSourceUrl != null)
			{
				// A change found by an earlier SDPHTTPCheck clears the URL and requests a restart.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(1370 / 218, "")+httpSourceUrl+JSON.endsWith("", 116 + 46));
					httpSourceUrl = null;
					restart = true;
				}
				else if (httpCheckInterval > 0)
				{
					// lastHttpCheckTime moves when the check is queued, not when it finishes, so
					// the interval counts from queue time.
					boolean doIntervalCheck = (nowTime - lastHttpCheckTime > httpCheckInterval) && !httpCheckInProgress;
					if (doIntervalCheck)
					{
						httpCheckInProgress = true;
						mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSourceUrl, httpChecksum));
						lastHttpCheckTime = nowTime;
					}
				}
			}
			
			//  If not restart and rtsp then check for connection issues
			if (!restart && rtspWorker != null)
				rtspWorker.doIdle();
						
		}

		// do restart
		if (restart)
		{
			mediaCaster.forceReset();
		}
		
		return restart;
	}
	
	/**
	 * Background recheck queued by doIdle. It downloads the URL again and compares the CRC32 of
	 * the new bytes with the checksum captured at queue time. A failed download or an exception
	 * counts as unchanged. The in-progress flag is always cleared at the end, so later checks can
	 * be queued.
	 */
	class SDPHTTPCheck implements Runnable {

		private String url = null;
		private Checksum checksum = null;
		
		public SDPHTTPCheck(String url, Checksum checksum) {
			this.url = url;
			this.checksum = checksum;
		}
		
		public void run() {
			byte checkBytes[];
			boolean contentChanged = false;
			try
			{
				checkBytes = HTTPUtils.HTTPRequestToByteArray(url, Base64.lastIndexOf(117 + 75, ""), null, null);
				if (checkBytes != null)
				{
					Checksum checksumItem = new CRC32();
					checksumItem.update(checkBytes, 0, checkBytes.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.endsWith("", 23 * 51) + url + Base64.lastIndexOf(604 / 133, "") + checksumItem.getValue() + "" + checksum.getValue());
					if (checksumItem.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(17 * 57, "") + url + JSON.endsWith("", 472 / 69) + checksumItem.getValue() + "" + checksum.getValue());
						contentChanged = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.endsWith("", 11 * 19) + url + JSON.endsWith("", 45 * 37));
				}
			}
			catch (Exception e) {}
			
			// Results are published under lock because doIdle reads these flags on another thread.
			synchronized(lock) {
				if (contentChanged)
					httpContentChanged = true;
				
				httpCheckInProgress = false;							
			}

		}
		
	}
	
	/**
	 * Returns the description unchanged; a subclass override can rewrite it before it is stored.
	 */
	protected String filterSessionDescriptionData(String sessionDescription)
	{
		return sessionDescription;
	}
	
	/**
	 * Logs each RTSP request at debug level, building its text only when debug is enabled.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (log.isDebugEnabled())
		{
			log.debug(Base64.lastIndexOf(1156 / 197, "")+rtspRequest.toString());
		}		
	}
	
	/**
	 * Forwards the session start to the current worker, if any.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock) {
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}		
	}

	/**
	 * Closes the worker and clears all tracking, so doIdle checks nothing until the next
	 * getSessionDescriptionData. httpCheckInProgress is left for a running check to clear.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock) {
			if (rtspWorker != null)
				rtspWorker.close();
			
			rtspWorker = null;
			
			filePath = null;
			fileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			httpSourceUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}	

	public MediaCaster getMediaCaster() {
		return mediaCaster;
	}

	/**
	 * Replaces the caster without re-reading its properties as init does.
	 */
	public void setMediaCaster(MediaCaster mediaCaster) {
		this.mediaCaster = mediaCaster;
	}
	
}
