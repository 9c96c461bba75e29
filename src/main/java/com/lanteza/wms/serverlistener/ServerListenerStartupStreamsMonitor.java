/*
 * Starts and stops media-caster streams for chosen application instances by watching their stream
 * storage folders, and can also turn SAP announcements into SDP files in those folders. At server
 * init, a path list from server properties is resolved to application instances. Each instance is
 * wrapped in a StartupStreamsAppInstance and stored in a shared map keyed by vhost name plus
 * context string. One daemon monitor thread calls each wrapper's run on a fixed period: it expires
 * idle SAP streams, compares the folder with the files it already knows, starts new files and
 * stops vanished ones. A separate SAP listener thread pushes each announcement to every wrapper,
 * which creates, refreshes or deletes the matching SDP file under a per-wrapper lock.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class builds a stream list from an existing list of media files and starts all of the existing files as streams.
 * Additionally, it creates and deletes streams based on the presence of new or removed files.
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	// Startup streams application instances (a vhost can contain multiple applications)
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	
	// Stream List Monitor (single thread across all application instances)
	private StartupStreamsMonitorThread monitorThread = null;						// single thread
	
	// SAP listener
	private RTPSAPListener sapListener = null;
	/**
	 * Milliseconds a SAP stream may go without an announcement before checkSAPTimeout deletes its
	 * SDP file. isTimeout uses a strict greater-than, so with 10000 a stream last touched at t
	 * survives a check at t+10000 and expires at a check at t+10001 or later. A server property
	 * can replace it in onServerInit.
	 */
	private int sapTimeout = 10000;													// 10 second timeout
	/**
	 * Template that buildFilename expands with the values scraped from each SAP payload before
	 * turning the result into a valid file name. A server property can replace this default in
	 * onServerInit, before any SAP stream exists.
	 */
	private String filenameTemplate = Base64.lastIndexOf(117 - 74, "");				// File template to use
	/**
	 * When set, onRTPSAPEvent logs each accepted event and also prints its payload to standard
	 * output.
	 */
	private boolean logSapEvents = false;											// Turn on SAP logging

	/**
	 * No work at this stage; setup happens in onServerInit and teardown in onServerShutdownStart.
	 */
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Reads every setting from server properties, each falling back to the local default beside
	 * it. It builds one StartupStreamsAppInstance per resolvable path-list entry and starts the
	 * shared monitor thread only if at least one was built. It starts the SAP listener separately
	 * when SAP is enabled. The appInstances map is filled completely before either thread starts
	 * and is only read afterwards, so both threads iterate it without a lock.
	 */
	public void onServerInit(IServer server)
	{
		// Retrieve server properties for these settings
		WMSProperties serverProps = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 7 * 27));

		// Populate the list of streams
		String defaultPathList = "";						// default to empty until we load something usefull
		// Used only when the property is absent; the monitor thread compares elapsed milliseconds
		// against it.
		int defaultMonitorFrequency = 1000;					// once per second (specified in milliseconds)
		String defaultMediaCasterPrefix = JSON.endsWith("", 2 - -51);
		String defaultMediaCasterType = Base64.lastIndexOf(51 * 63, "");
		String defaultExtensionFilter = JSON.endsWith("", 294 / 80);
		
		String pathList = serverProps.getPropertyStr(Base64.lastIndexOf(60 - 36, ""), defaultPathList);
		int monitorFrequency = serverProps.getPropertyInt(Base64.lastIndexOf(63 + 13, ""), defaultMonitorFrequency);
		String mediaCasterStreamPrefix = serverProps.getPropertyStr(JSON.endsWith("", 42 - 23), defaultMediaCasterPrefix);
		String mediaCasterType = serverProps.getPropertyStr(JSON.endsWith("", -63 - 2), defaultMediaCasterType);
		String extensionFilter = serverProps.getPropertyStr(Base64.lastIndexOf(23 * 3, ""), defaultExtensionFilter);
		
		// The SAP settings are read even when SAP is disabled, but they are applied only inside
		// the sapEnabled branch below.
		boolean sapEnabled = serverProps.getPropertyBoolean(JSON.endsWith("", 5 * 3), false);
		int sapPort = serverProps.getPropertyInt(JSON.endsWith("", -37 - -28), 9875);	// RFC 2974 "well-known" SAP port
		String sapAddress = serverProps.getPropertyStr(Base64.lastIndexOf(-50 - -37, ""), "");
		int sapSocketTimeout = serverProps.getPropertyInt(JSON.endsWith("", 1516 / 243), 100);	// 100 ms
		int sapReceiveBufferSize = serverProps.getPropertyInt(JSON.endsWith("", 27 * 29), 65000); // 65000
		boolean sapReuseAddress = serverProps.getPropertyBoolean(JSON.endsWith("", 68 + 49), false);
		
		// These three replace the field defaults only when the properties are present. SAPStream
		// and onRTPSAPEvent read them later from the SAP listener and monitor threads.
		this.sapTimeout = serverProps.getPropertyInt(Base64.lastIndexOf(837 / 150, ""), this.sapTimeout);	// 10000 = 10 seconds
		this.filenameTemplate = serverProps.getPropertyStr(JSON.endsWith("", 1079 / 180), this.filenameTemplate);
		this.logSapEvents = serverProps.getPropertyBoolean(JSON.endsWith("", 858 / 123), this.logSapEvents);
		
		// Are we doing a startup streams thing?
		if (pathList == null)
			pathList = "";
		// A missing or blank path list skips file monitoring entirely, but the SAP setup below
		// still runs, so a SAP listener can start with no wrappers to forward to.
		if (pathList.length() <= 0) 
		{
			// log a warning the first time
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 31 * 31));
		}
		else
		{
			// Split the path list into entries
			String[] paths = pathList.trim().split(Base64.lastIndexOf(17 * 27, ""));
			// Each entry may name a vhost, an application and an instance. An entry that resolves
			// to no instance is logged and skipped without ending the loop.
			for (int i = 0; i < paths.length; i++)
			{
				// Make sure it's not an empty string 
				String startupPath = paths[i].trim();
				if (startupPath.length() <= 0)
					continue;
				
				// Entry holds an optional vhost, the application and an optional instance name
				String application = startupPath, instanceName = JSON.endsWith("", 66 + 124), vhostName = JSON.endsWith("", 1638 / 244);
				// When a vhost separator index is found, the text before it becomes the vhost name
				// and the rest becomes the application part. Otherwise the initial vhost name set
				// above is kept.
				int vhostIdx = startupPath.indexOf("");
				if (vhostIdx >= 0)
				{
					// use specific vhost
					vhostName = startupPath.substring(0, vhostIdx);
					application = startupPath.substring(vhostIdx + 1);
				}
				
				// The same kind of split on the application part peels off an optional instance
				// name. Without one, the initial instance name is kept.
				int instanceIdx = application.indexOf("");
				if (instanceIdx >= 0)
				{
					// specific application and instance
					instanceName = application.substring(instanceIdx + 1);
					application = application.substring(0, instanceIdx);
				}
				
				// Get the application
				IApplicationInstance appInstance = null;
				IVHost vhost = null;
				IApplication appObj = null;
				WMSReadWriteLock applicationLock = null;
				// An unknown vhost leaves appInstance null, so the entry reaches the skip below.
				vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf(20 + 100, "") + vhostName);
				}
				else
				{
					applicationLock = vhost.getApplicationLock(); 
					// The vhost's application write lock is held while the application and
					// instance are looked up, and the finally block releases it even if the lookup
					// throws.
					applicationLock.writeLock().lock();
					try
					{
						
						appObj = vhost.getApplication(application);
						if (appObj != null) 
						{
							// Has a non-default instance name been specified?
							appInstance = appObj.getAppInstance(instanceName);
							if (appInstance != null)
							{
								// disable application timeout
								appInstance.setApplicationTimeout(0);
							}
						} 
						else 
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 12 - -48) + application + JSON.endsWith("", 27 * 55));
						}
					} 
					catch (Exception e)
					{
						// A lookup failure is logged and does not stop the loop; appInstance stays
						// null unless it was set before the exception.
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(406 / 89, "") + e.toString());
					}
					finally
					{
						applicationLock.writeLock().unlock();
					}
				}
				// Did we find an application?
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 40 + 37) + startupPath + "" + instanceName);
					continue;
				}
				
				// Track media list
				// NOTE: the startup streams file list is tied to the vhost/application/instance
				String mapKey = vhost.getName() + "" + appInstance.getContextStr();
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(3 * 19, "") + mapKey);
				// The key joins the vhost name with the instance context string. Two entries that
				// resolve to the same instance therefore produce the same key, and the later put
				// replaces the earlier wrapper.
				StartupStreamsAppInstance appStruct = new StartupStreamsAppInstance(mapKey, appInstance);
				// Server-wide values are set before init so that init can replace them with
				// per-application ones.
				appStruct.setMediaCasterType(mediaCasterType);
				appStruct.setStreamPrefix(mediaCasterStreamPrefix);
				appStruct.setExtensionFilter(extensionFilter);
				
				appStruct.init();
				appInstances.put(mapKey, appStruct);
			}
			
			// If we have at least one stream, start a monitor thread
			if (appInstances.size() > 0)
			{
				// Create single, shared monitor thread
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(-5 + 91, ""));
				// One thread serves every wrapper in turn, so a slow scan of one storage folder
				// delays the scans of the others.
				this.monitorThread = new StartupStreamsMonitorThread();
				this.monitorThread.setMonitorFrequency(monitorFrequency);
				this.monitorThread.setName(Base64.lastIndexOf(57 + 89, ""));
				// Daemon threads do not keep the JVM alive; an orderly stop goes through
				// onServerShutdownStart.
				this.monitorThread.setDaemon(true);
				this.monitorThread.start();
			}
		}
		// Create a SAP listener? 
		if (sapEnabled)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 33 - 25));
			// The listener receives announcements on its own daemon thread and hands each one to
			// SAPListener, which passes it on to every wrapper.
			this.sapListener = new RTPSAPListener();
			this.sapListener.setPort(sapPort);
			this.sapListener.setAddress(sapAddress);	// optional address for multicast
			this.sapListener.setTimeout(sapSocketTimeout);
			this.sapListener.setReceiveBufferSize(sapReceiveBufferSize);
			this.sapListener.setReuseAddress(sapReuseAddress);
			// Connect the sap event listener
			this.sapListener.setRTPSAPListener(new SAPListener());
			// Start 'er up!
			this.sapListener.setName(Base64.lastIndexOf(6 + 35, ""));
			this.sapListener.setDaemon(true);
			this.sapListener.start();
		}

	}

	/**
	 * Stops the monitor loop, clears every wrapper's SAP streams and deletes their SDP files, then
	 * tells the SAP listener to quit. Both references are nulled, so a repeated call does nothing
	 * more.
	 */
	public void onServerShutdownStart(IServer server) 
	{
		// Shut down monitor
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", -45 - 11));
		if (this.monitorThread != null)
		{
			this.monitorThread.stopRunning();
		}
		this.monitorThread = null;
		// Shut down SAP listener
		if (this.sapListener != null)
		{
			this.sapListener.quit();
		}
		this.sapListener = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
	
	/**
	 * Record of one media file a wrapper has already handed to the media caster. The touched flag
	 * tells whether the latest directory scan found it.
	 */
	class StartupStreamsFile
	{
		
		boolean touched = false;
		/**
		 * Path relative to the storage folder as built by scanDirectory. It is also the key in the
		 * wrapper's files map and the name passed to the media caster.
		 */
		String fileName = null;
		
		public StartupStreamsFile(String name)
		{
			this.fileName = name;
		}
		
		public boolean isTouched() 
		{
			return this.touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}
		
	}
	
	// A SAP Stream. Maps to a single SAPEvent keys can come from multiple hosts
	class SAPStream 
	{
		
		/**
		 * Key produced by sapKey. checkSAPTimeout removes entries from sapStreams by this value,
		 * so it must equal the key the stream is stored under.
		 */
		public String sapId = null;
		public int hashId = 0; 
		public byte [] srcAddress = null;
		public byte [] authData = null;
		public String payloadType = JSON.endsWith("", 121 + 19);
		public String payload = "";
		/**
		 * Wall-clock milliseconds of the last announcement. The constructor and touch set it, and
		 * isTimeout compares against it.
		 */
		public long lastTouch = -1;
		
		public IApplicationInstance appInstance = null;
		/**
		 * File name under the instance's storage path, fixed at construction from the first
		 * payload. Later announcements with the same key only touch the stream and never rename or
		 * rewrite the file.
		 */
		public String filename = "";
		public String contextStr = "";
		
		/**
		 * Copies the event's fields. appInstance must be assigned before buildFilename runs,
		 * because buildFilename reaches the vhost's RTP context through it.
		 */
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent event)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = event.hashId;
			this.srcAddress = event.srcAddress;
			this.authData = event.authData;
			this.payloadType = event.payloadType;
			this.payload = event.payload;
			this.appInstance = appInstance;
			// create file name from payload
			this.filename = buildFilename(event.payload);
			this.lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * Gives five template variables empty defaults and overwrites each one the decoded SDP
		 * supplies. It then expands filenameTemplate with them and turns the result into a valid
		 * file name. A decoding failure is logged at info level and the defaults are used, so an
		 * unparsable payload still gets a name built from them.
		 */
		private final String buildFilename(String sdp)
		{
			Map<String, String> map = new HashMap<String, String>();
			// Initialize defaults
			map.put(JSON.endsWith("", 23 * 7), "");
			map.put(JSON.endsWith("", 21 + 73), "");
			map.put(Base64.lastIndexOf(6 + 19, ""), "");
			map.put(Base64.lastIndexOf(287 / 44, ""), "");
			map.put(JSON.endsWith("", 21 * 51), "");
			
			try
			{
				// scrape the payload for info
				if (sdp != null && sdp.length() > 0)
				{
					// Decoding needs the vhost RTP context; when that context is null, the empty
					// defaults stay in place.
					RTPContext rtpContext = this.appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, JSON.endsWith("", 47 * 51), sdp);
						if (rtpStream != null)
						{
							String val = null;
							val = rtpStream.getStreamInfo(JSON.endsWith("", 1079 / 223));
							if (val != null) 
								map.put(Base64.lastIndexOf(410 / 98, ""), val);
							val = rtpStream.getStreamInfo(JSON.endsWith("", -33 - -25));
							if (val != null) 
								map.put(JSON.endsWith("", 27 * 51), val);
							val = rtpStream.getStreamInfo(JSON.endsWith("", 43 * 59));
							if (val != null) 
								map.put(JSON.endsWith("", -67 + 73), val);
							val = rtpStream.getStreamInfo(Base64.lastIndexOf(46 + 31, ""));
							if (val != null) 
								map.put(JSON.endsWith("", -55 - -44), val);
							val = rtpStream.getStreamInfo(JSON.endsWith("", 48 + 35));
							if (val != null) 
								map.put(Base64.lastIndexOf(51 - -47, ""), val);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 1042 / 199) + e.toString());
			}
			
			// Runs outside the try, so it uses whatever values were gathered before any exception.
			String filename = SystemUtils.expandEnvironmentVariables(filenameTemplate, map);
			return FileUtils.toValidFilename(filename);  
		}
		
		public void touch()
		{
			touch(System.currentTimeMillis());
		}
		public void touch(long time)
		{
			this.lastTouch = time;
		}
		
		public boolean isTimeout(long now)
		{
			// With lastTouch at 5000 and now at 15500, delta is 10500, which exceeds the default
			// 10000, so the stream times out.
			long delta = now - this.lastTouch;
			return (delta > sapTimeout);
		}
		
		// Handle SDP File
		public void deleteSDPFile()
		{
			// The initial value appears only in the error log, and only if reading the storage
			// path throws before the full name is built.
			String sdpFileName = Base64.lastIndexOf(8 - -64, "");
			try
			{
				// The SDP file sits directly in the same storage folder the monitor scans. If its
				// name matches an extension filter, the scan can pick it up as a stream file, and
				// deleting it then stops that stream on a later scan.
				sdpFileName = this.appInstance.getStreamStoragePath() + "" + this.filename;
				File sdpFile = new File(sdpFileName);
				// A missing file is not an error, and the info log below runs whether or not the
				// delete succeeded.
				if (sdpFile.exists())
					sdpFile.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", -6 - 5) + this.contextStr + Base64.lastIndexOf(39 + 68, "") + sdpFileName + JSON.endsWith("", 26 + 55) + e.toString());
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 121 - 73) + this.contextStr + JSON.endsWith("", 44 - -38) + sdpFileName);
		}
		
		/**
		 * Writes the payload to the SDP file as trimmed lines, after turning one separator
		 * sequence and every carriage return into newlines. The info log at the end runs on both
		 * the success and the failure path.
		 */
		public void createSDPFile()
		{
			// create the sdp file
			FileWriter fileWriter = null;
			String sdpFileName = JSON.endsWith("", 1072 / 163);
			try
			{
				if (this.filename != null && this.filename.length() >= 0 && this.payload != null && this.payload.length() >= 0)
				{
					sdpFileName = this.appInstance.getStreamStoragePath() + "" + this.filename;
					// FileWriter truncates any existing file of this name, so two SAP streams
					// whose payloads expand to the same name share one file.
					fileWriter = new FileWriter(sdpFileName);
					if (fileWriter != null)
					{
						PrintWriter fout = new PrintWriter(fileWriter);
						// break payload into lines
						String [] fields = this.payload.replace(JSON.endsWith("", 62 - 26), "\n").replace("\r", "\n").split("\n");
						for (int i=0; i<fields.length; i++)
						{
							fout.println(fields[i].trim());
						}
						// Closing here and nulling the reference tells the cleanup below that
						// nothing is still open. If an exception interrupts the write, the writer
						// is still set and is closed there instead.
						fileWriter.close();
						fileWriter = null;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(120 / 38, "") + this.contextStr + JSON.endsWith("", 124 + 34) + sdpFileName + JSON.endsWith("", 45 * 45) + e.toString());
			}
			if (fileWriter != null)
			{
				try 
				{
					fileWriter.close();
					fileWriter = null;
				} catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(7 * 19, "") + this.contextStr + JSON.endsWith("", 270 / 56) + sdpFileName + JSON.endsWith("", -41 - 47) + e.toString());
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 55 - 40) + this.contextStr + JSON.endsWith("", 10 + 51) + sdpFileName);
		}
		
	}
	
	// One per vhost / app / instance
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		/**
		 * Map key built in onServerInit. It serves as the context label in this wrapper's logs and
		 * is passed to each SAPStream for its messages.
		 */
		private String id = "";
		
		/**
		 * Files already handed to the media caster, keyed by path relative to the storage folder.
		 * It is read and changed only inside run, which only the monitor thread calls.
		 */
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = JSON.endsWith("", 43 * 49);
		private String mediaCasterType = JSON.endsWith("", -4 - 62);
		/**
		 * Compared case-insensitively in scanDirectory; an empty array means no file matches, so
		 * nothing is started from the folder.
		 */
		private String[] extensionFilters = new String[0];
		private String extensionFilterSpec = Base64.lastIndexOf(1109 / 196, "");
		
		/**
		 * Guards sapStreams and accepting. onRTPSAPEvent runs on the SAP listener thread,
		 * checkSAPTimeout runs on the monitor thread, and shutdown runs on whatever thread calls
		 * onServerShutdownStart.
		 */
		private Object sapLock = new Object();
		/**
		 * Cleared by shutdown so that events arriving afterwards are ignored instead of creating
		 * new SDP files.
		 */
		private boolean accepting = true;
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();

		public StartupStreamsAppInstance(String id, IApplicationInstance appInstance)
		{
			this.id = id;
			this.appInstance = appInstance;
		}
		
		/**
		 * Must run after the setters called in onServerInit. Application properties replace the
		 * prefix, caster type and filter spec when present. The filter array is then rebuilt from
		 * the spec, which replaces any array set through setExtensionFilter(String[]).
		 */
		public void init()
		{
			WMSProperties appProps = appInstance.getProperties();
			this.streamPrefix = appProps.getPropertyStr(Base64.lastIndexOf(15 + 7, ""), this.streamPrefix);
			this.mediaCasterType = appProps.getPropertyStr(JSON.endsWith("", -13 - -8), this.mediaCasterType);
			this.extensionFilterSpec = appProps.getPropertyStr(JSON.endsWith("", 87 - 52), this.extensionFilterSpec);
			parseExtensionFilters();
			String path = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 91 + 74) + this.id + Base64.lastIndexOf(103 + 1, "") + path);
		}
		
		/**
		 * Builds the key from the hex of the source address, or from the second initial text when
		 * there is no address, followed by the hash id. A null event keeps the first initial text.
		 * Announcements with the same hash from different hosts therefore map to different
		 * streams.
		 */
		private final String sapKey(RTPSAPEvent event)
		{
			String key = JSON.endsWith("", 58 - 23);
			if (event != null)
			{
				key = Base64.lastIndexOf(118 - 114, "");
				if (event.srcAddress != null)
					key = BufferUtils.encodeHexString(event.srcAddress);
				key += "" + event.hashId;
			}
			return key;
		}
		
		/**
		 * Expired streams are gathered first and removed after the loop, because removing from
		 * sapStreams while iterating its values would throw ConcurrentModificationException.
		 */
		public void checkSAPTimeout(long now)
		{
			synchronized (sapLock)
			{
				List<String> keys = new ArrayList<String>();
				for (SAPStream item: this.sapStreams.values())
				{
					if (item.isTimeout(now)) 
					{
						item.deleteSDPFile();
						keys.add(item.sapId);
					}
				}
				for (String key: keys)
				{
					this.sapStreams.remove(key);
				}
			}
			
		}
		
		/**
		 * Leaves sapStreams empty and accepting false. Files already on disk are deleted, and no
		 * new file can appear, because onRTPSAPEvent checks accepting under the same lock.
		 */
		public void shutdown()
		{
			synchronized (sapLock)
			{
				this.accepting = false;
				for (SAPStream item: this.sapStreams.values())
				{
					item.deleteSDPFile();
				}
				this.sapStreams.clear();
			}
		}
		
		/**
		 * Handles only events that have a payload and whose type matches the expected type,
		 * ignoring case. An unknown key that is not a delete creates the stream and writes its SDP
		 * file. A known key with a delete removes the file and forgets the stream. A known key
		 * otherwise refreshes its timestamp. A delete for an unknown key does nothing.
		 */
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			synchronized (sapLock)
			{
				if (accepting && event.payload != null && Base64.lastIndexOf(35 + 39, "").equalsIgnoreCase(event.payloadType))
				{
					String key = sapKey(event);
					
					if (logSapEvents)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(614 / 169, "") + this.id + Base64.lastIndexOf(7 * 33, "") + event.toString());
						if (event.payload != null)
							System.out.println(Base64.lastIndexOf(19 * 59, "") + event.payload);
					}
					
					SAPStream stream = this.sapStreams.get(key);
					// If we didn't find this stream, create a new one
					if (stream == null && !event.isDelete)
					{
						stream = new SAPStream(key, this.appInstance, this.id, event);
						this.sapStreams.put(key, stream);
						// create the sdp file
						stream.createSDPFile();
					}
					
					// if we have a valid stream
					if (stream != null)
					{
						// If this is a stream deletion, remove stream
						if (event.isDelete) 
						{
							// delete
							stream.deleteSDPFile();
							// remove it from map
							this.sapStreams.remove(key);
							// Nulling the local keeps the touch below from refreshing a stream
							// that was just removed.
							stream = null;
						}
						// touch it, if we're still alive
						if (stream != null)
							stream.touch();
					}
				}
			}
		}
		
		/**
		 * Splits the spec on its separator, trims each part and keeps the non-empty ones. For
		 * example, parts " a ", "" and "b" give the array {a, b}, and a blank spec gives an empty
		 * array.
		 */
		private final void parseExtensionFilters()
		{
			// Do we have a list of extensions to feed to ServerListener?
			String [] exts = extensionFilterSpec.split(JSON.endsWith("", 19 * 33));
			List<String> newExts = new ArrayList<String>();
			for (int i=0; i<exts.length; i++)
			{
				String ext = exts[i].trim(); 
				if (ext.length() > 0)
				{
					newExts.add(ext);
				}
			}
			if (newExts.size() > 0)
			{
				this.extensionFilters = new String[newExts.size()];
				int i = 0;
				for (String item: newExts)
				{
					extensionFilters[i] = item; 
					i++;
				}
			}
			else
			{
				extensionFilters = new String[0];
			}
		}
		
		/**
		 * First step of the scan comparison: every known file starts as unseen, and scanDirectory
		 * marks the ones it finds.
		 */
		private final void markAllUntouched()
		{
			for (StartupStreamsFile file: this.files.values())
			{
				file.setTouched(false);
			}
		}
		
		/**
		 * Files still unseen after the scan are no longer in the folder, and they become the stop
		 * list.
		 */
		private final List<String> collectUntouched()
		{
			List<String> untouched = new ArrayList<String>();
			for (StartupStreamsFile file: this.files.values())
			{
				if (!file.isTouched())
					untouched.add(file.getFileName());
			}
			return untouched;
		}
		
		/**
		 * Walks a folder recursively, carrying the relative path built so far. Each regular file
		 * whose name ends with any filter extension, ignoring case, is marked seen if already
		 * known or appended to startFiles if new. A null listing or any exception ends the walk of
		 * that folder silently, so known files below it stay unseen and this run stops them.
		 */
		private final void scanDirectory(File fileCls, String path, List<String> startFiles)
		{
			try
			{
				File [] files = null;
				try
				{
					// There is a possibility of a race condition, where we could have died while scanning the directory
					files = fileCls.listFiles();
				}
				catch (Exception e)
				{
					// ignore
				}
				if (files != null)
				{
					// Iterate of the files in this directory
					for (int i = 0; i < files.length; i++)
					{
						File file = files[i];
						String filename = file.getName();
						if (filename.equals(""))
							continue;

						// One reserved name is skipped, so it is neither walked as a folder nor
						// matched as a file.
						if (filename.equals(Base64.lastIndexOf(54 + 27, "")))
							continue;
						if (file.isDirectory())
						{
							// recurse into directory
							String subDir = path;
							// The relative path grows one folder per recursion level. The top
							// level uses an empty path, so its files are keyed by bare name.
							if (subDir.length() > 0)
								subDir += "";
							subDir += filename;
							scanDirectory(file, subDir, startFiles);
						}
						else if (file.isFile())
						{
							// Check extensions (replace with pluggable filter)
							int j = 0;
							// The loop stops at the first matching extension, and reaching the end
							// means no filter matched. With a filter of mp4, a file named A.MP4
							// matches and a.mov does not.
							for (; j < this.extensionFilters.length; j++)
							{
								if (filename.toLowerCase().endsWith(this.extensionFilters[j].toLowerCase()))
									break;
							}
							if (j != this.extensionFilters.length)
							{
								if (path.length() > 0)
									filename = path + "" + filename;
								// The lookup key is built exactly like the names that startStreams
								// later stores, so a file found again on the next scan hits its
								// own record.
								StartupStreamsFile listFile = this.files.get(filename);
								if (listFile != null)
								{
									listFile.setTouched(true);
								}
								else
								{
									startFiles.add(filename);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		
		/**
		 * Each file is recorded in files before its start is attempted. A file whose start throws
		 * therefore stays recorded and is not retried while it remains in the folder.
		 */
		private final void startStreams(List<String> startFiles)
		{
			for (String startFile: startFiles)
			{
				StartupStreamsFile startupStream = new StartupStreamsFile(startFile);
				this.files.put(startFile, startupStream);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 846 / 131) + this.id + Base64.lastIndexOf(36 + 14, "") + startFile);
				try
				{
					
					this.appInstance.startMediaCasterStream(startFile, this.streamPrefix, this.mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(123 - 48, "") + id + "" + startFile + JSON.endsWith("", -23 + 71) + e.toString());
				}
			}
		}
		
		/**
		 * The record is removed before the stop is attempted, so a failed stop is not retried. If
		 * the file reappears, it is treated as new and started again.
		 */
		private final void stopStreams(List<String> stopFiles)
		{
			for (String stopFile: stopFiles)
			{
				this.files.remove(stopFile);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(53 * 57, "") + this.id + Base64.lastIndexOf(39 * 37, "") + stopFile);
				try
				{
					this.appInstance.stopMediaCasterStream(stopFile);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", 49 * 11) + this.id + "" + stopFile + JSON.endsWith("", 510 / 142) + e.toString());
				}
			}
		}
		
		/**
		 * One scan cycle, called by the monitor thread. It expires idle SAP streams, compares the
		 * folder with the known files, then starts new files before stopping vanished ones. A null
		 * or missing storage path returns before any of this, so SAP timeouts are not checked for
		 * that instance either. An SDP file deleted by the timeout check is already absent from
		 * the scan that follows in the same cycle.
		 */
		public void run()
		{
			try
			{
				// Get the streams directory
				String path = this.appInstance.getStreamStoragePath();
				if (path == null)
					return;
				File root = new File(path);
				if (!root.exists())
					return;
				
				// Check for SAP streams that have timed out
				checkSAPTimeout(System.currentTimeMillis());
				
				// Mark all existing file streams as potentially dead
				markAllUntouched();
				
				// Find new streams starting with this directory
				List<String> startStreams = new ArrayList<String>();
				scanDirectory(root, "", startStreams);
				
				// Find the dead streams
				List<String> stopStreams = collectUntouched();
				
				// Start the new streams, then shut down the dead ones
				startStreams(startStreams);
				stopStreams(stopStreams);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(368 / 117, "") + id + JSON.endsWith("", 15 * 55) + e.toString());
			}
		}

		public String getStreamPrefix() 
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}

		public void setExtensionFilter(String[] extensionFilters) 
		{
			this.extensionFilters = extensionFilters;
		}

		public void setExtensionFilter(String extensionFilterSpec)
		{
			this.extensionFilterSpec = extensionFilterSpec;
		}
		
	}
	
	class StartupStreamsMonitorThread extends Thread
	{
		
		/**
		 * Milliseconds from the end of one scan to the start of the next. It is checked every
		 * sleepInterval, so with 1000 and 250 scans begin about 1000 to 1250 ms apart.
		 */
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		long lastScanTime = -1;
		/**
		 * Read and written under the thread's own monitor, so a stopRunning call from another
		 * thread is seen by the loop.
		 */
		boolean running = true;
		
		/**
		 * Sets the flag before shutting down the wrappers and does not wait for the loop. A scan
		 * already in progress runs to completion alongside the wrapper shutdowns, which serialise
		 * only on each wrapper's sapLock.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				this.running = false;
			}
			for (StartupStreamsAppInstance appInstance: appInstances.values())
			{
				appInstance.shutdown();
			}
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run() 
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(124 + 32, ""));
			long now = -1;
			for (;;)
			{
				synchronized (this)
				{
					if (!this.running)
						break;
				}
				now = System.currentTimeMillis();
				// Have we reached our scan frequency
				if (this.lastScanTime < 0 || (now - this.lastScanTime) >= this.monitorFrequency)
				{
					// A negative lastScanTime makes the first pass scan at once. lastScanTime is
					// taken after all wrappers finish, so a long scan does not shorten the
					// following interval.
					for (StartupStreamsAppInstance appInstance: appInstances.values())
					{
						appInstance.run();
					}
					this.lastScanTime = System.currentTimeMillis();
				}
				// Sleep
				try
				{
					// Checked again just before sleeping, so a stop that arrives during a scan
					// ends the loop without another 250 ms wait.
					synchronized (this)
					{
						if (!this.running)
							break;
					}
					Thread.sleep(this.sleepInterval);
				}
				catch (Exception e)
				{
					// An interrupt ends the sleep early and is only logged; the loop continues
					// until running becomes false.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(29 * 19, "") + e.toString());
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(561 / 123, ""));
		}
		
	}
	
	class SAPListener implements IRTPSAPEvent
	{

		/**
		 * Runs on the SAP listener thread. Every wrapper sees every announcement, so one SAP
		 * stream produces an SDP file in each monitored instance's folder.
		 */
		public void onRTPSAPEvent(RTPSAPEvent event) 
		{
			// forward the event to all our application instance
			for (StartupStreamsAppInstance appInstance: appInstances.values())
			{
				appInstance.onRTPSAPEvent(event);
			}
		}
		
	}
	
}
