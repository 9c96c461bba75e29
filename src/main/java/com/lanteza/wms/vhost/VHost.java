/*
 * Runs one virtual host: it reads the host's configuration from files under its home path or from
 * a configuration URL, starts its watchdog, thread pools, IO scheduler and idle workers in init,
 * and stops them again in shutdown. Applications are created on demand by getApplication when an
 * application folder exists, and the watchdog unloads them once they have no instances; clients
 * live in an id map and are killed when their last touch is too old. Both maps are guarded by one
 * reentrant read/write lock, which outside code can also reach through getApplicationLock. The
 * inner notifier and validator classes feed application connection and license events into
 * vhost-level counters and combine the server's checks with this host's own limits. The
 * constructor, setServer and init must run before validation or shutdown, because both use what
 * those calls set up.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	/**
	 * Client id to client. Reads take the read side of applicationLock and inserts or removes take
	 * the write side; reparentClient changes another vhost's map under that vhost's own lock.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	/**
	 * Application name to Application. The only put is in getApplication and the only remove is in
	 * unloadApplication, both under the write side of applicationLock.
	 */
	private Map applications = new HashMap();
	private ClientID clientIdCounter = new ClientID(100);
	/**
	 * Seeded with 100. These generators are advanced only inside synchronized blocks in
	 * getNextNetConnectionId and getNextMediaCasterId, so concurrent callers get distinct ids.
	 */
	private NetConnectionID netConnectionIdGenerator = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdGenerator = new MediaCasterID(100);
	/**
	 * Milliseconds. checkClientTimeout compares it with the gap between now and a client's last
	 * touch, so the default 90000 expires a client idle for more than 90 seconds.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 524288 bytes is 512 KiB; it is exposed through getMaximumPendingReadBytes and
	 * setMaximumPendingReadBytes.
	 */
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;
	/**
	 * init passes the idle worker count, poll frequency and minimum wait time to idleWorkers
	 * before starting them, so changing these three values after init has no effect on running
	 * workers.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;

	/**
	 * When a pool size is zero or less, init builds no pool of that kind and the matching getter
	 * falls back to the server-wide pool. fileIOPoolSize sizes the IO scheduler in init.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;

	/**
	 * Created and started in init. shutdown calls halt on it without a null check, so init must
	 * run before shutdown.
	 */
	private VHostWatchdog watchdogThread = null;
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();

	private AuthenticationList authenticationList = new AuthenticationList();
	/**
	 * HostPort to a small info map that holds the acceptor and its handler under two keys. Adds,
	 * removes and copies synchronize on this map.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	/**
	 * Besides configuration values, loadWinMediaModule stores a reflected class and its instance
	 * here, and invokeWinMediaMethod reads them back.
	 */
	protected WMSProperties properties = new WMSProperties();

	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per IO type, indexed 0 to 7. The constructor fills them in the same loop as
	 * connectionCounters, bounded by this array's length, so the two arrays must keep the same
	 * length.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	
	/**
	 * Twenty counters. Slot i is built with license type i and shares the licenseValidator, and
	 * getApplication attaches one LicenseNotifier per slot to each new application.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier, so every connection
	 * type must fall in 0 to 7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private IServer server = null;

	private ElapsedTimer runningTimer = new ElapsedTimer();
	/**
	 * Zero means no vhost-wide cap. ConnectionValidator rejects only when this is positive and the
	 * current count has reached it.
	 */
	private int connectionLimit = 0;

	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();

	/**
	 * Guards clients and applications. Several methods call getApplication, which takes the read
	 * lock and then the write lock, while already holding the write lock, so the lock must let its
	 * write holder re-enter both sides.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

	private boolean removeApplications = true;

	private IdleWorkersUtil idleWorkers = null;

	/**
	 * Tracks the IO sessions of this host. killClient and killRTSPSession find their targets by
	 * scanning it.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this); 
	private String byteArrayOutputStreamBaseClassPath = "";	
	/**
	 * Resolved from byteArrayOutputStreamBaseClassPath by the setter. It stays null when the
	 * lookup fails, and getOutputStream then returns null.
	 */
	private Class byteArrayOutputStreamClass = null;

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

	private boolean shuttingDown = false;

	/**
	 * Taken from the Server singleton in the constructor. getClient draws new ids from it and
	 * removeClient hands ids back.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	
	private Properties dynamicLogProperties = null;
	
	private UDPTransportManager udpTransportManager = new UDPTransportManager(); 
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Adapter name to adapter. Every access synchronizes on this map.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();  
	
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Entries are appended under the list's monitor. startStartupStreams and stopStartupStreams
	 * walk the list without locking it.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true; 
	/**
	 * Both request validators default to this object's own validate methods, and their setters let
	 * other code replace them.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	/**
	 * Maximum length in characters, applied separately to the path and to the query string of a
	 * request.
	 */
	private int httpStreamerMaxPathLen = 2048;
	private int rtspMaxPathLen = 2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	private DvrStoreList dvrStoreList = new DvrStoreList();  
	
	/**
	 * Server.getInstance() must already be available, because the client id generator is taken
	 * from it here.
	 */
	public VHost(String name)
	{
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();

		// The setter resolves the class right away; if resolution fails it only logs, so the host
		// still starts and getOutputStream returns null.
		this.setByteArrayOutputStreamBaseClassPath(Base64.lastIndexOf(127 + 113, ""));
		
		// connectionCounters is filled in this loop too, which relies on it being exactly as long
		// as ioPerformanceCounters.
		for(int i=0; i<ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// The counter's index is its license type, and LicenseNotifier later looks counters up by
		// that type.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(this.licenseValidator);
		}
        
		// load WinMedia module & add to vhost properties
		loadWinMediaModule();
	}
	
	/**
	 * Loads a class by name through reflection, creates it with its no-argument constructor, and
	 * calls a one-argument method taking IVHost with this host. Only after that call succeeds are
	 * the instance and the class stored in properties. Any exception is swallowed, so when the
	 * class cannot be loaded the properties stay unchanged and later invokeWinMediaMethod calls do
	 * nothing.
	 */
	private final void loadWinMediaModule()
    {
    	try
    	{
			Class c = Class.forName(JSON.endsWith("", 33 * 19));
			if (c != null)
			{
				Object o = c.newInstance();
				if (o != null)
				{
					Method method = c.getMethod(JSON.endsWith("", 1405 / 220), new Class[]{IVHost.class});
					if (method != null)
					{
						method.invoke(o, new Object[]{this});
						
						properties.put(JSON.endsWith("", 37 * 63), o);
						properties.put(JSON.endsWith("", -19 - 62), c);
					}
				}
			}
		}
    	catch (Exception e)
		{
		}
    }
    
    /**
     * Reads a class and an instance back from properties and calls the named no-argument method on
     * the instance. A missing entry or any reflection failure makes the call a silent no-op.
     */
    private final void invokeWinMediaMethod(String methodName)
    {
    	try
    	{
    		Class c = (Class)properties.get(Base64.lastIndexOf(105 + 42, ""));
			if (c != null)
			{
				Object o = properties.get(Base64.lastIndexOf(31 - 44, ""));
				if (o != null)
				{
					Method method = c.getMethod(methodName, new Class[]{});
					if (method != null)
					{
						method.invoke(o, new Object[]{});
					}
				}
			}
		}
    	catch (Exception e)
		{
		}
    }
    
    public void initWinMedia()
    {
    	// init calls this as its last step, after the other subsystems are started.
    	invokeWinMediaMethod(Base64.lastIndexOf(558 / 122, ""));
    }

    public void startWinMedia()
    {
    	invokeWinMediaMethod(JSON.endsWith("", 31 - 20));
    }

    public void stopWinMedia()
    {
    	invokeWinMediaMethod(Base64.lastIndexOf(23 * 3, ""));
    }

	@NoMBean
	public void setServer(IServer server)
	{
		// ConnectionValidator and LicenseValidator cast this to Server, so it must be set before
		// any connection or license is validated.
		this.server = server;
	}
	
	@NoMBean
	public void init(String homePath)
	{
		this.homePath = normalizeHomePath(homePath);
		loadConfigFiles();

		initLogging();

		this.watchdogThread = new VHostWatchdog(this, 500);
		watchdogThread.setName(JSON.endsWith("", 39 * 57));
		// A daemon thread does not keep the JVM alive after the non-daemon threads end.
		watchdogThread.setDaemon(true);
		watchdogThread.start();

		ioScheduler.init(fileIOPoolSize);

		// When the size is zero or less the field stays null, and getTransportThreadPool returns
		// the server's pool instead.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, Base64.lastIndexOf(54 - 37, "") + name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, JSON.endsWith("", 45 * 57) + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();

		udpTransportManager.init(this);
		
		rtpContext.init();
		httpStreamerContext.init();
		
		initWinMedia();
	}

	/**
	 * Returns false as soon as the server is configured from a URL. Otherwise it compares File
	 * objects, and File.equals compares the path strings without resolving them, so two spellings
	 * of the same folder count as different.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;
		
		String serverHome = Bootstrap.getServerHome(1);
		return new File(homePath).equals(new File(serverHome));
	}
	
	/**
	 * Sets up logging only when this host's home differs from the server home. A logging file
	 * under the home path wins; otherwise the config URL is asked, with the vhost name added as a
	 * parameter; otherwise nothing is done.
	 */
	private final void initLogging()
	{
		if (!isHomePathAppPath())
		{
			String loggingFile = homePath + File.separatorChar + JSON.endsWith("", -20 - -26) + File.separatorChar + JSON.endsWith("", 21 * 21);
			if (new File(loggingFile).exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(loggingFile), this);
			}
			else if (Bootstrap.getConfigURL() != null)
			{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.lastIndexOf(37 * 39, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 46 - 6) + URLUtils.encodeValue(Base64.lastIndexOf(59 * 43, ""))), this);
			}
		}
	}	

	/**
	 * Stops the RTP, HTTP streamer and VOD transcoder contexts and the idle workers first. Then,
	 * under the write lock, it kills every client and unloads every application with events, and
	 * finally stops the watchdog, both pools and the IO scheduler. Afterwards getIOScheduler
	 * returns null.
	 */
	public void shutdown()
	{
		List list = new ArrayList();	

		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		transcoderVODContext.shutdown();

		idleWorkers.halt();

		applicationLock.writeLock().lock();
		try
		{
			// Client ids are copied into a separate list because killClient removes entries from
			// clients, which would break an iterator over the live key set.
			list.addAll(clients.keySet());
			Iterator iter = list.iterator();

			while (iter.hasNext())
			{
				killClient(((Integer) iter.next()).intValue());
			}
			list.clear();

			Iterator i = applications.keySet().iterator();

			// Application names are copied for the same reason: unloadApplication removes them
			// from applications.
			while (i.hasNext())
				list.add(new String((String) i.next()));

			i = list.iterator();
			while (i.hasNext())
			{
				String applicationName = (String) i.next();
				IApplication app = getApplication(applicationName);
				VHostUtils.clearLoggingContext();
				if (app != null)
					unloadApplication(app, true);
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			// Any exception ends the loop early, so the remaining clients or applications are
			// skipped, but the finally block still releases the write lock.
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(55 * 5, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		watchdogThread.halt();

		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}

		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		if (ioScheduler != null)
		{
			ioScheduler.terminate();
		}
		ioScheduler = null;
	}

	/**
	 * Looks the application up directly in the map rather than through getApplication, so an
	 * application that is not loaded is not created just to be shut down. Each instance is shut
	 * down by name before the application itself is unloaded without an event.
	 */
	public void shutdownApplication(String appName)
	{
		applicationLock.writeLock().lock();
		try
		{
			Application application = (Application) applications.get(appName);
			if (application != null)
			{
				for (String instanceName : application.getAppInstanceNames())
					application.shutdownAppInstance(instanceName);
				unloadApplication(application, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 106 + 68) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}

	/**
	 * Null names are replaced with default names. The result is true only when both lookups return
	 * non-null, and getApplication may load the application on demand if its folder exists.
	 */
	public boolean startApplicationInstance(String appName, String appInstanceName)
	{
		boolean status = false;
		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = JSON.endsWith("", 122 + 110);
			if (appInstanceName == null)
				appInstanceName = JSON.endsWith("", 4 + 57);
			IApplication application = getApplication(appName);
			if (application != null)
			{
				IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					status = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 19 * 47) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return status;
	}

	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}

	/**
	 * Same lookup as startApplicationInstance, and it also touches the instance it finds.
	 */
	public boolean touchApplicationInstance(String appName, String appInstanceName)
	{
		boolean status = false;
		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = JSON.endsWith("", 236 / 37);
			if (appInstanceName == null)
				appInstanceName = JSON.endsWith("", -17 - 40);
			IApplication application = getApplication(appName);
			if (application != null)
			{
				IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					status = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 341 / 49) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return status;
	}

	/**
	 * Lists directories under the home path and then appends the folder names the config URL
	 * reports. Names from the two sources are not checked against each other, so the same name can
	 * appear twice.
	 */
	public List getApplicationFolderNames()
	{
		List list = new ArrayList();
		String applicationDir = getHomePath() + Base64.lastIndexOf(678 / 202, "");
		File applicationFolder = new File(applicationDir);
		if (applicationFolder.exists())
		{
			File[] files = applicationFolder.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				if (!file.getName().startsWith(""))
				{
					if (file.exists() && file.isDirectory())
						list.add(file.getName());
				}
			}
		}

		if (Bootstrap.getConfigURL() != null)
		{
			String url = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.endsWith("", 53 * 37) + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(16 - 7, "") + URLUtils.encodeValue(Base64.lastIndexOf(496 / 96, "")));
			List urlApps = VHostUtils.getApplicationFolders(url);
			list.addAll(urlApps);
		}

		return list;
	}

	/**
	 * The returned list is a copy taken under the read lock, so callers may change it and it does
	 * not follow later loads or unloads.
	 */
	public List getApplicationNames()
	{
		List list = new ArrayList();

		applicationLock.readLock().lock();
		try
		{
			list.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(3 * 45, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Adds the application's IO figures into the vhost counter before shutting it down, so those
	 * totals outlive it. It removes the map entry under the write lock and notifies listeners
	 * after releasing its own hold on the lock, though callers may still hold it.
	 */
	private final void unloadApplication(IApplication app, boolean sendEvent)
	{
		((Application) app).addIOPerformance(ioPerformanceCounter);

		app.shutdown(sendEvent);
		applicationLock.writeLock().lock();
		try
		{
			String appName = app.getName();
			applications.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 9 * 61) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		notifyApplicationDestroy(app);
	}

	private final String normalizeHomePath(String path)
	{
		return path;
	}

	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
	}

	/**
	 * Each block follows the same pattern: it builds a path of home, folder and file name; a local
	 * file is preferred; otherwise the config URL is asked, with the vhost name and a type
	 * parameter appended; otherwise an error naming the expected file is logged.
	 */
	private final void loadConfigFiles()
	{
		String configurl = Bootstrap.getConfigURL();
		String fileName;

		fileName = homePath + File.separatorChar + JSON.endsWith("", 19 - 60) + File.separatorChar + JSON.endsWith("", 47 - -54);
		if (new File(fileName).exists())
		{
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configurl, Base64.lastIndexOf(632 / 196, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 61 * 59) + URLUtils.encodeValue(Base64.lastIndexOf(-4 - -41, ""))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 3 * 63) + fileName);
		}

		fileName = homePath + File.separatorChar + Base64.lastIndexOf(119 - 40, "") + File.separatorChar + JSON.endsWith("", 45 * 33);
		if (new File(fileName).exists())
		{
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configurl, JSON.endsWith("", 44 + 29) + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(-66 - 43, "") + URLUtils.encodeValue(Base64.lastIndexOf(23 * 15, ""))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 1131 / 169) + fileName);
		}

		fileName = homePath + File.separatorChar + JSON.endsWith("", 366 / 106) + File.separatorChar + JSON.endsWith("", 3 * 17);
		if (new File(fileName).exists())
		{
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configurl, Base64.lastIndexOf(-59 - 44, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", -81 + 97) + URLUtils.encodeValue(Base64.lastIndexOf(405 / 83, ""))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 108 - 13) + fileName);
		}

		fileName = homePath + File.separatorChar + Base64.lastIndexOf(57 * 37, "") + File.separatorChar + Base64.lastIndexOf(21 * 43, "");
		if (new File(fileName).exists())
		{
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configurl, JSON.endsWith("", 28 - -41) + URLUtils.encodeValue(getName()) + JSON.endsWith("", 993 / 188) + URLUtils.encodeValue(JSON.endsWith("", 5 * 35))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(2 + 87, "") + fileName);
		}

		fileName = homePath + File.separatorChar + JSON.endsWith("", -60 - -50) + File.separatorChar + Base64.lastIndexOf(63 * 39, "");
		if (new File(fileName).exists())
		{
			VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configurl, Base64.lastIndexOf(63 * 5, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 379 / 99) + URLUtils.encodeValue(Base64.lastIndexOf(27 * 53, ""))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(45 + 101, "") + fileName);
		}
		
		fileName = homePath + File.separatorChar + JSON.endsWith("", 118 - 99) + File.separatorChar + JSON.endsWith("", 687 / 171);
		if (new File(fileName).exists())
		{
			HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configurl, Base64.lastIndexOf(41 - 32, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 1558 / 230) + URLUtils.encodeValue(JSON.endsWith("", 1036 / 169))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 17 + 43) + fileName);
		}
		
		fileName = homePath + File.separatorChar + Base64.lastIndexOf(658 / 147, "") + File.separatorChar + JSON.endsWith("", 411 / 63);
		if (new File(fileName).exists())
		{
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configurl, JSON.endsWith("", 754 / 241) + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(59 * 41, "") + URLUtils.encodeValue(Base64.lastIndexOf(37 * 53, ""))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(928 / 142, "") + fileName);
		}
		
		// The live stream transcoder block and the DVR block that follows it have no final else,
		// so when neither a local file nor a config URL exists they skip silently without logging.
		fileName = homePath + File.separatorChar + Base64.lastIndexOf(695 / 124, "") + File.separatorChar + JSON.endsWith("", -32 - -58);
		if (new File(fileName).exists())
		{
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configurl, JSON.endsWith("", 23 * 53) + URLUtils.encodeValue(getName()) + JSON.endsWith("", 47 + 125) + URLUtils.encodeValue(JSON.endsWith("", 33 + 44))));
		}

		fileName = homePath + File.separatorChar + Base64.lastIndexOf(71 + 75, "") + File.separatorChar + Base64.lastIndexOf(23 * 7, "");
		if (new File(fileName).exists())
		{
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configurl, JSON.endsWith("", 110 - 30) + URLUtils.encodeValue(getName()) + JSON.endsWith("", 43 * 27) + URLUtils.encodeValue(Base64.lastIndexOf(104 + 102, ""))));
		}
		
		// The vhost settings file is loaded with this object, so the values it sets through the
		// setters are in place before init builds the pools and idle workers.
		fileName = homePath + File.separatorChar + JSON.endsWith("", 668 / 209) + File.separatorChar + JSON.endsWith("", 716 / 109);
		if (new File(fileName).exists())
		{
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configurl, Base64.lastIndexOf(113 + 28, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(31 * 15, "") + URLUtils.encodeValue(JSON.endsWith("", 94 + 88))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(62 - -39, "") + fileName);
		}

		fileName = homePath + File.separatorChar + JSON.endsWith("", -35 - 1) + File.separatorChar + Base64.lastIndexOf(410 / 114, "");
		if (new File(fileName).exists())
		{
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configurl, Base64.lastIndexOf(43 * 53, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(51 * 43, "") + URLUtils.encodeValue(Base64.lastIndexOf(607 / 92, ""))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 124 + 33) + fileName);
		}

		// RTP settings go into the RTP context, which init starts only after this method returns.
		fileName = homePath + File.separatorChar + JSON.endsWith("", 35 + 19) + File.separatorChar + Base64.lastIndexOf(-9 - 62, "");
		if (new File(fileName).exists())
		{
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configurl, JSON.endsWith("", 32 - 22) + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(759 / 110, "") + URLUtils.encodeValue(JSON.endsWith("", 44 - 9))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(63 - -54, "") + fileName);
		}

		fileName = homePath + File.separatorChar + JSON.endsWith("", 11 * 35) + File.separatorChar + Base64.lastIndexOf(45 * 39, "");
		if (new File(fileName).exists())
		{
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configurl, Base64.lastIndexOf(127 - 98, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 27 + 60) + URLUtils.encodeValue(JSON.endsWith("", 10 + 31))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 697 / 166) + fileName);
		}

		// Fills startupStreams through addStartupStream; the streams themselves start only when
		// startStartupStreams is called.
		fileName = homePath + File.separatorChar + JSON.endsWith("", 51 * 45) + File.separatorChar + JSON.endsWith("", 1134 / 246);
		if (new File(fileName).exists())
		{
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configurl, Base64.lastIndexOf(36 - 14, "") + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(45 + 19, "") + URLUtils.encodeValue(JSON.endsWith("", 29 * 49))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(772 / 126, "") + fileName);
		}
		
		fileName = homePath + File.separatorChar + Base64.lastIndexOf(31 * 13, "") + File.separatorChar + Base64.lastIndexOf(84 - 22, "");
		if (new File(fileName).exists())
		{
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configurl != null)
		{
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configurl, Base64.lastIndexOf(28 - -51, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 39 * 63) + URLUtils.encodeValue(Base64.lastIndexOf(44 - 5, ""))));
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 57 * 49) + fileName);
		}
		
		// Runs last, so every adapter put into httpStreamerAdapters while the files above were
		// read is initialised.
		initHTTPStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	/**
	 * The lock is the generator itself, so ids for net connections and media casters are handed
	 * out independently of each other.
	 */
	public int getNextNetConnectionId()
	{
		synchronized (netConnectionIdGenerator)
		{
			return netConnectionIdGenerator.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized (mediaCasterIdGenerator)
		{
			return mediaCasterIdGenerator.incMediaCasterID();
		}
	}

	/**
	 * An id of -1 with create set draws a new id from the shared generator outside the lock, then
	 * builds and registers the Client under the write lock. An id of -1 without create returns
	 * null. Any other id is looked up under the read lock and gives null when the client is not
	 * registered.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient client = null;

		if (clientId == -1)
		{
			if (create)
			{
				int newClientId = clientIdGenerator.getNextId();

				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, newClientId);
					clients.put(new Integer(newClientId), client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 30 - 24) + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			applicationLock.readLock().lock();
			client = (IClient) clients.get(new Integer(clientId));
			applicationLock.readLock().unlock();
		}
		return client;
	}

	/**
	 * Removes the client from its old vhost's map under that vhost's lock, then reparents it and
	 * adds it here under this lock. The two locks are never held together, so two vhosts moving
	 * clients toward each other cannot deadlock, although for a moment the client is in neither
	 * map.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldVHost = (VHost) client.getVHost();
		oldVHost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try
		{
			oldVHost.clients.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(39 * 25, "") + e.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}

		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			clients.put(new Integer(clientId), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 45 * 37) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

	}

	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Takes a snapshot of names under the read lock, then runs each application's watchdog without
	 * the lock and unloads, under the write lock, any application whose instance count is zero. An
	 * application unloaded after the snapshot is loaded again by getApplication if its folder
	 * still exists.
	 */
	private final void cleanupApplications()
	{
		applicationLock.readLock().lock();
		List appNames = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();

		Iterator<String> appNamesIter = appNames.iterator();
		while (appNamesIter.hasNext())
		{
			String appName = (String) appNamesIter.next();
			Application app = (Application) getApplication(appName);
			if (app != null)
			{
				VHostUtils.clearLoggingContext();
				app.doWatchdog();

				WMSReadWriteLock appLock = getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					if (app.getInstanceCount() == 0)
					{
						unloadApplication(app, false);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", -5 - -61) + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		appNames.clear();
	}

	@NoMBean
	public void doWatchdog()
	{
		// Kept as a local false so the trace logging below stays off; setting it to true logs each
		// watchdog stage.
		boolean debugWatchdog = false;

		// Each stage has its own try block, so an exception in one stage is logged and the later
		// stages still run on this tick.
		try
		{
			if (debugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 26 + 79));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(19 * 59, "") + e.toString());
		}

		try
		{
			if (debugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(40 - 1, ""));
			cleanupApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(103 + 26, "") + e.toString());
		}

		try
		{
			if (debugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 98 - 35));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-53 - -19, "") + e.toString());
		}

		try
		{
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-27 - 40, "") + e.toString());
		}
		
		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 958 / 193) + e.toString());
		}
		
		try
		{
			getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(987 / 243, "") + e.toString());
		}

		try
		{
			getTranscoderVODContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 5 - 53) + e.toString());
		}
	}

	/**
	 * The application list is copied under the read lock and updated outside it, so slow updates
	 * do not block loads or unloads.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean debugWatchdog = false;

		applicationLock.readLock().lock();
		List appList = new ArrayList(applications.values());
		applicationLock.readLock().unlock();
		
		Application app;
		if (debugWatchdog)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", -57 - -37) + appList.size());
		
		Iterator iter = appList.iterator();
		while (iter.hasNext())
		{
			app = (Application) iter.next();
			if (debugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 109 / 34) + app.getName());
			app.updateIOPerformance();
		}
	}

	/**
	 * Works in two passes. The first pass collects clients that are not waiting for IO and whose
	 * last touch is more than clientTimeout ago; a touch of 0 means the client was never touched,
	 * so it is stamped now instead of expired. The second pass kills the collected clients one by
	 * one. With clientTimeout 90000 and a touch at 1000000, a check at 1091000 gives 91000 and
	 * kills the client, while 1090000 gives exactly 90000 and does not.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		long now = System.currentTimeMillis();
		List removeList = null;
		List<Integer> clientList = new ArrayList<Integer>();

		applicationLock.readLock().lock();
		clientList.addAll(clients.keySet());
		applicationLock.readLock().unlock();

		Iterator<Integer> iter = clientList.iterator();
		while (iter.hasNext())
		{
			Integer key = iter.next();

			// The lock is taken for each lookup only, so killClient later runs without holding it.
			applicationLock.readLock().lock();
			IClient client = (IClient) clients.get(key);
			applicationLock.readLock().unlock();

			if (client != null)
			{
				long touch = ((Client) client).getTouch();
				if (!((Client) client).isWaitingForIO() && (touch > 0 && now - touch > clientTimeout))
				{
					if (removeList == null)
					{
						removeList = new ArrayList();
					}
					removeList.add(key);
				}
				else if (touch == 0)
				{
					((Client) client).touch();
				}
			}
		}

		if (removeList != null)
		{
			iter = removeList.iterator();
			while (iter.hasNext())
			{
				Integer key = iter.next();
				int clientID = key.intValue();

				applicationLock.readLock().lock();
				Client client = (Client) clients.get(key);
				applicationLock.readLock().unlock();

				// Sets the client's thread context so the log line below carries that client's
				// details; a failure here only loses that context.
				try
				{
					if (client != null)
						client.setThreadContext();
				}
				catch (Exception e)
				{
				}

				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 32 + 23) + clientID + Base64.lastIndexOf(195 / 31, ""), Base64.lastIndexOf(253 / 52, ""), "", 401, clientID + "");
				killClient(clientID);

				// Clears the context that setThreadContext put on a worker thread, so the next
				// client handled by this thread does not inherit it.
				try
				{
					if (Thread.currentThread() instanceof VHostWorkerThread)
					{
						((VHostWorkerThread) Thread.currentThread()).clear();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Closes only the first session whose session info carries a matching RTSP session id.
	 * Sessions without that attribute are skipped, and the session is not removed from the session
	 * map here.
	 */
	public void killRTSPSession(String rtspSessionIdToKill)
	{
		IoSession session = null;

		try
		{
			List sessionList = sessionMap.getSessions();
			Iterator i = sessionList.iterator();

			while (i.hasNext())
			{
				IoSession curSession = (IoSession) i.next();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) curSession.getAttribute(JSON.endsWith("", 27 * 13));
				if (sessionInfo == null)
					continue;

				String rtspSessionId = sessionInfo.getRTSPSessionId();
				if (rtspSessionId != null && rtspSessionId.equals(rtspSessionIdToKill))
				{
					session = curSession;
					break;
				}
			}

			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 231 / 75) + rtspSessionIdToKill);

			if (session != null)
			{
				session.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 22 + 34) + e.toString());
		}
	}

	/**
	 * Collects every session of the client into a separate list before closing any, so nothing is
	 * removed while the session list is being scanned. Close and removeSession errors are
	 * swallowed for each session, so one bad session does not stop the rest or the final
	 * removeClient.
	 */
	public void killClient(int clientIdToKill)
	{
		Iterator i = sessionMap.getSessions().iterator();
		List sessionList = new ArrayList();

		while (i.hasNext())
		{
			IoSession curSession = (IoSession) i.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) curSession.getAttribute(JSON.endsWith("", 435 / 79));
			if (sessionInfo == null || sessionInfo.getClientId() != clientIdToKill)
			{
				continue;
			}
			sessionList.add(curSession);
		}

		Iterator i2 = sessionList.iterator();
		while (i2.hasNext())
		{
			IoSession curSession = (IoSession) i2.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(69 + 55, "") + clientIdToKill + "");
			try
			{
				curSession.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				removeSession(curSession);
			}
			catch (Exception e)
			{
			}
		}
		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 51 - 52) + clientIdToKill + "" + sessionList.size() + "");
		try
		{
			removeClient(clientIdToKill);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The client's id goes back to the generator even when no client was registered under it. The
	 * client is shut down after the write lock is released, so its shutdown code does not run
	 * while this thread holds the lock.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		applicationLock.writeLock().lock();
		try
		{
			client = (IClient) clients.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 61 - 59) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		clientIdGenerator.releaseId(clientId);
		if (client != null)
			((Client) client).shutdownClientInternal();
	}

	public int getClientCount()
	{
		int result = 0;

		applicationLock.readLock().lock();
		result = clients.size();
		applicationLock.readLock().unlock();

		return result;
	}

	/**
	 * An empty name gives false without locking, and unlike getApplication this never loads an
	 * application. A null name throws.
	 */
	public boolean isApplicationLoaded(String name)
	{
		if (name.length() == 0)
			return false;

		boolean result = false;
		applicationLock.readLock().lock();
		try
		{
			result = applications.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(900 / 197, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Checks twice. First a read-locked lookup; on a miss it checks again under the write lock,
	 * because another thread may have created the application between the two locks. A new
	 * Application is built only when applicationExists confirms a folder, and it is wired to this
	 * host's counters before listeners hear of it. An empty name returns null, a null name throws,
	 * and an exception inside is logged and the value found so far is returned.
	 */
	@NoMBean
	public IApplication getApplication(String name)
	{
		IApplication app = null;

		if (name.length() == 0)
			return null;

		applicationLock.readLock().lock();
		try
		{
			app = (IApplication) applications.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(1047 / 173, ""));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (app == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				app = (IApplication) applications.get(name);
				if (app == null)
				{
					if (applicationExists(name))
					{
						app = new Application(name, this);
						applications.put(name, app);

						WMSLoggerFactory.initContextLogging(app);

						ConnectionNotifier nl = new ConnectionNotifier(this);
						// Add a connection listener that feeds the vhost counters
						app.getConnectionCounter().addConnectionListener(nl);
						// Add a license listener for each license type
						for (int i = 0; i < licenseCounters.length; i++)
						{
							// A fresh notifier for each license type, so the application's counter
							// i reports into this host's counter i.
							LicenseNotifier ll = new LicenseNotifier(this);
							((Application) app).getLicenseCounter(i).addLicenseListener(ll);
						}
						
						// Listeners are called while this thread still holds the write lock.
						notifyApplicationCreate(app);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(-6 - 14, ""));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		return app;
	}

	/**
	 * A local directory wins; only when none exists is the config URL asked, with the vhost name,
	 * a type parameter and the application name appended.
	 */
	public boolean applicationExists(String name)
	{
		String applicationPath = getHomePath() + Base64.lastIndexOf(9 + 6, "") + name;

		File applicationFolder = new File(applicationPath);
		boolean exists = applicationFolder.exists() && applicationFolder.isDirectory();

		if (exists == false && (Bootstrap.getConfigURL() != null))
		{
			String url = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.endsWith("", -22 - -61) + URLUtils.encodeValue(getName()) + Base64.lastIndexOf(42 + 44, "") + URLUtils.encodeValue(JSON.endsWith("", 585 / 146)) + Base64.lastIndexOf(911 / 183, "") + URLUtils.encodeValue(name));
			exists = VHostUtils.doesApplicationExist(url);
		}

		return exists;
	}

	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int maximumPoolSize)
	{
		this.coreTransportPoolSize = maximumPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int maximumPoolSize)
	{
		this.coreHandlerPoolSize = maximumPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server's pool when init built none here, because coreTransportPoolSize
		// was zero or less, or after shutdown set the field to null.
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	/**
	 * closeHostPort later reads the acceptor back from the info map under the same key. Listeners
	 * are notified while the acceptors monitor is held.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		synchronized (acceptors)
		{
			Map info = new HashMap();
			info.put(Base64.lastIndexOf(962 / 227, ""), acceptor);
			info.put(JSON.endsWith("", 52 - -30), handler);
			acceptors.put(hostPort, info);
			notifyAcceptorCreate(hostPort, info);
		}
	}

	/**
	 * remove returns null for an unknown host port, and listeners then receive a null info map.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostport)
	{
		synchronized (acceptors)
		{
			notifyAcceptorDestroy(hostport, (Map) acceptors.remove(hostport));
		}
	}

	@NoMBean
	public Map getAcceptors()
	{
		synchronized (acceptors)
		{
			// A shallow copy, so callers can iterate it while acceptors are added or removed.
			return new HashMap(acceptors);
		}
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}

	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int connType, IClient client)
	{
		sessionMap.notifySessionOpen(session, connType, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	/**
	 * @return the fileIOPoolSize
	 */
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	/**
	 * @param fileIOPoolSize the fileIOPoolSize to set
	 */
	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * The listeners are copied under the set's monitor and called outside it, so a listener may
	 * add or remove listeners during the callback without a concurrent modification error or
	 * holding that monitor.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		Iterator iter = null;
		ArrayList<IApplicationNotify> listenerList;
		synchronized (applicationListeners)
		{
			listenerList = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		iter = listenerList.iterator();
		while (iter.hasNext())
		{
			((IApplicationNotify) iter.next()).onApplicationCreate(app);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		Iterator iter = null;
		ArrayList<IApplicationNotify> listenerList;
		synchronized (applicationListeners)
		{
			listenerList = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		iter = listenerList.iterator();
		while (iter.hasNext())
		{
			((IApplicationNotify) iter.next()).onApplicationDestroy(app);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptorInfo)
	{
		Iterator iter = null;
		ArrayList<IAcceptorNotify> listenerList;
		synchronized (acceptorListeners)
		{
			listenerList = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		iter = listenerList.iterator();
		while (iter.hasNext())
		{
			((IAcceptorNotify) iter.next()).onAcceptorCreate(hostPort, acceptorInfo);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorInfo)
	{
		Iterator iter = null;
		ArrayList<IAcceptorNotify> listenerList;
		synchronized (acceptorListeners)
		{
			listenerList = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		iter = listenerList.iterator();
		while (iter.hasNext())
		{
			((IAcceptorNotify) iter.next()).onAcceptorDestroy(hostPort, acceptorInfo);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Each loaded application adds its figures into the single vhost counter, and that same
	 * instance is returned.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List appList = null;
		applicationLock.readLock().lock();
		try
		{
			appList = new ArrayList<Application>(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 1168 / 221) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (appList != null)
		{
			Iterator iter = appList.iterator();
			while (iter.hasNext())
			{
				Application app = (Application) iter.next();
				app.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	/**
	 * index must be between 0 and 7, the length of ioPerformanceCounters, or the array access
	 * throws.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int index)
	{
		List appList = null;
		applicationLock.readLock().lock();
		try
		{
			appList = new ArrayList<Application>(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 9 - -55) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (appList != null)
		{
			Iterator iter = appList.iterator();
			while (iter.hasNext())
			{
				Application app = (Application) iter.next();
				app.addIOPerformance(index, ioPerformanceCounters[index]);
			}
		}

		return ioPerformanceCounters[index];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		// type must be between 0 and 7; the same applies to getConnectionCounter(int).
		return ioPerformanceCounters[type];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	@NoMBean
 	public ILicenseValidator getLicenseValidator()
 	{
 		return licenseValidator;
 	}
	
	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Converts elapsed milliseconds to seconds as a Double, for example 12345 ms becomes
		// 12.345.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 39 + 16), new Double(runningTimer.getTime() / 1000.0));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	/**
	 * @return the netConnectionHostPortConfig
	 */
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return this.byteArrayOutputStreamBaseClassPath;
	}
	
	/**
	 * The cached class is cleared before the new lookup, so a failed lookup leaves null rather
	 * than the class of the previous path.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String baseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = baseClassPath;

		byteArrayOutputStreamClass = null;
		try
		{
			this.byteArrayOutputStreamClass = Class.forName(baseClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 44 + 100) + baseClassPath + JSON.endsWith("", 13 * 13) + e.toString());
		}
	}
	
	/**
	 * Builds a new instance for each call through the no-argument constructor. The result is null
	 * when no class is loaded or instantiation fails, so callers must check for null.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream os = null;
		try
		{
			if (byteArrayOutputStreamClass != null)
			{
				os = (IFasterByteArrayOutputStream) byteArrayOutputStreamClass.newInstance();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(659 / 200, "") + e.toString());
		}
		return os;
	}

	/*
	 * sessionMap passthroughs 
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}
	
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Both this method and suspendAllHostPorts pass through closeHostPort and differ only in the
	 * suspend flag, which changes the log wording; both mark every host port suspended and keep it
	 * in acceptors.
	 */
	public void unbindAllHostPorts()
	{
		Set<HostPort> portList = this.getAcceptors().keySet();
		for(HostPort hostPort : portList)
		    this.closeHostPort(hostPort, false);

	}
	
	public void suspendAllHostPorts()
	{
		Set<HostPort> portList = this.getAcceptors().keySet();
		for(HostPort hostPort : portList)
			this.closeHostPort(hostPort, true);
	}

	/**
	 * True only when every registered host port is suspended, and also true when no acceptors are
	 * registered.
	 */
	public boolean isSuspended()
	{
		boolean suspended = true;
		Set<HostPort> portList = this.getAcceptors().keySet();
		for(HostPort hostPort : portList)
		{
			if (!hostPort.isSuspended())
				suspended = false;
		}

		return suspended;
	}
	
	/**
	 * hostPort must be registered in acceptors, because the info map is used without a null check.
	 * Only SocketAcceptor addresses are unbound; for other acceptor types the addresses are only
	 * logged. Unbind errors are logged for each address so the rest are still tried.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		Map info = (Map) acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor) info.get(Base64.lastIndexOf(119 + 50, ""));

		Set serviceAddrs = acceptor.getManagedServiceAddresses();
		Iterator i = serviceAddrs.iterator();
		while (i.hasNext())
		{
			SocketAddress address = (SocketAddress) i.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(47 * 29, "") + (suspend ? Base64.lastIndexOf(53 * 19, "") : Base64.lastIndexOf(80 - 46, "")) + "" + getName() + Base64.lastIndexOf(47 - -43, "") + address);

			try
			{
				if (acceptor instanceof SocketAcceptor)
				{
					SocketAcceptor sa = (SocketAcceptor) acceptor;
					sa.unbind(address);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 105 + 37) + (suspend ? Base64.lastIndexOf(19 + 48, "") : Base64.lastIndexOf(38 + 19, "")) + "" + getName() + Base64.lastIndexOf(-11 - 31, "") + address + JSON.endsWith("", 26 + 8) + e.toString());
			}
		}

		// HTTP providers are told of the unbind after the sockets are released, and null entries
		// in the list are skipped.
		List httpList = hostPort.getHttpProviders();
		if (httpList != null)
		{
			Iterator iter2 = httpList.iterator();
			while (iter2.hasNext())
			{
				IHTTPProvider providerItem = (IHTTPProvider) iter2.next();
				if (providerItem == null)
					continue;

				providerItem.onUnbind(this, hostPort);
			}
		}
		hostPort.setSuspended(true);
	}
	
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName)
	{
		IHTTPStreamerAdapter adapter;
		synchronized(httpStreamerAdapters)
		{
			adapter = httpStreamerAdapters.get(adapterName);
		}
		return adapter;
	}
	
	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterName, adapter);
		}
	}

	/**
	 * Copies the adapters under the map's monitor and calls init outside it, so a slow or
	 * reentrant init does not hold the map.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> adapterList = new ArrayList<IHTTPStreamerAdapter>();
		synchronized(httpStreamerAdapters)
		{
			adapterList.addAll(httpStreamerAdapters.values());
		}
		
		for(IHTTPStreamerAdapter adapter : adapterList)
		{
			adapter.init();
		}
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> adapterList = new ArrayList<String>();
		synchronized(httpStreamerAdapters)
		{
			adapterList.addAll(httpStreamerAdapters.keySet());
		}

		return adapterList;
	}
	
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}
	
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	public void addStartupStream(StartupStream ss)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(ss);
		}
	}

	public boolean isStartStarupStreams()
	{
		return this.startStartupStreams;
	}
	
	public void setStartStarupStreams(boolean start)
	{
		this.startStartupStreams = start;
	}
	
	/**
	 * For each entry it splits the configured name into application and instance names, resolves
	 * both under the write lock (getApplication may load the application), and skips the entry
	 * with a warning when either is missing. It then works out the list of stream names to start
	 * and starts each through the instance's media caster stream manager.
	 */
	public void startStartupStreams()
	{
		for(StartupStream ss : startupStreams)
		{
			String appName = ss.getApplicationName();
			String appInstanceName = Base64.lastIndexOf(1 + 10, "");
			String mediaCasterType = ss.getMediaCasterType();
			String streamName = ss.getStreamName();

			int namePos = appName.indexOf("");
			// When the separator is found, the text after it becomes the instance name and the
			// text before it the application name; otherwise the default instance name is kept.
			if (namePos >= 0)
			{
				appInstanceName = appName.substring(namePos+1);
				appName = appName.substring(0, namePos);
			}

			IApplication appInstance = null;
			IApplicationInstance appinst = null;
			WMSReadWriteLock appLock = this.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				appInstance = this.getApplication(appName);
				if (appInstance != null)
				{
					appinst = appInstance.getAppInstance(appInstanceName);
					if (appinst == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 21 - -33) + appName + "" + appInstanceName);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(81 + 109, "") + appName + JSON.endsWith("", 33 * 59));
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(49 * 35, "") + ex.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			if (appInstance == null || appinst == null)
				continue;
	
			IApplicationInstance appInstanceObj = appinst;

			MediaStreamMap streams = appInstanceObj.getStreams();
			boolean hasStreamName = true;
			
			String streamExt = JSON.endsWith("", 266 / 78);
			String defaultContentName = "";
			
			if (streamName != null)
			{
				// The alias is resolved before the extension is decoded, so an alias can point to
				// a name with a different extension.
				streamName = ((ApplicationInstance)appInstanceObj).internalResolvePlayAlias(streamName);
			}
			
			List<String> streamNameList = new ArrayList<String>();
	
			if (streamName != null)
			{
				String[] sext = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = sext[0];
				String streamNameExt = sext[1];
				
				// A decorated name is kept whole; otherwise the text after the separator becomes
				// the default content name and is cut off the stream name.
				boolean useDecoratedStreamName = (streamName.indexOf(JSON.endsWith("", 27 * 35)) >= 0);
				int ncpi = streamName.indexOf("");
				if (!useDecoratedStreamName && ncpi >= 0)
				{
					defaultContentName = streamName.substring(ncpi + 1);
					streamName = streamName.substring(0, ncpi);
				}
				
				// a media list: every variant rendition becomes a stream of one name group
				if (appInstanceObj.getMediaReaderContentType(streamNameExt) == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.lastIndexOf(476 / 120, "") + appInstanceObj.getContextStr() + Base64.lastIndexOf(23 - 56, "") + streamNameExt.toUpperCase() + JSON.endsWith("", 1025 / 193));
						MediaList hlsMediaList = MediaListUtils.parseMediaList(appInstanceObj, streamName, streamNameExt, null);
						if (hlsMediaList == null)
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(49 * 55, "") + appInstanceObj.getContextStr() + JSON.endsWith("", 583 / 122));
						}
						else
						{
							// Only the first segment's renditions are used. Those whose getType()
							// returns 9 and that are not flagged audio-only are added once each,
							// both to the names to start and to the group registered on the stream
							// map.
							MediaListSegment segment0 = hlsMediaList.getFirstSegment();
							if (segment0 == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(55 - 2, "") + appInstanceObj.getContextStr() + Base64.lastIndexOf(122 + 2, ""));
							}
							else
							{
								List<MediaListRendition> renditions = segment0.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(76 + 97, "") + appInstanceObj.getContextStr() + Base64.lastIndexOf(37 * 27, ""));
								}
								else
								{
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(streamName);
									group.setMediaList(hlsMediaList);
									
									for (MediaListRendition rendition : renditions)
									{
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String hlsRenditionStreamName = rendition.getName();
											if (!streamNameList.contains(hlsRenditionStreamName))
											{
												streamNameList.add(hlsRenditionStreamName);
												
												group.add(hlsRenditionStreamName);
											}
										}
									}
								
									streams.addNameGroup(group);
								}
							}
						}
					}
					catch(Exception e)
					{
						// If parsing fails the exception is logged and the name list stays empty,
						// so nothing is started for this entry.
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 44 - 43) + appInstanceObj.getContextStr() + Base64.lastIndexOf(1 - 49, "") + e.toString());
					}
				}
				else
				{
					// Streams that are not media lists are started under their extension prefix
					// followed by the stream name.
					streamNameList.add(streamNameExt + "" + streamName);
				}
			}
			else
			{
				hasStreamName = false;
			}
	
			if (hasStreamName)
			{
				MediaCasterStreamManager mediaCasterManager = appinst.getMediaCasterStreams().getStreamManager();
				
				// An unknown media caster type skips the entry before any stream is started.
				if (this.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 379 / 65) + appInstanceObj.getContextStr() + Base64.lastIndexOf(-5 - -35, "") + mediaCasterType);
					continue;
				}
				
				try
				{
					for(String streamNameF : streamNameList)
					{
						// A false result is logged as a warning and the loop goes on to the next
						// name.
						if (mediaCasterManager.startStream(streamNameF, mediaCasterType))
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(27 * 11, "") + appInstanceObj.getContextStr() + Base64.lastIndexOf(951 / 204, "") + streamNameF);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(1 + 87, "") + appInstanceObj.getContextStr() + Base64.lastIndexOf(713 / 189, "") + streamNameF);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(361 / 69, "") + appInstanceObj.getContextStr() + "" + streamName + Base64.lastIndexOf(15 * 55, "") + e.toString());
				}
				
			}
		}
	}

	/**
	 * Mirrors startStartupStreams, but resolves the application and instance through
	 * isApplicationLoaded and isAppInstanceLoaded, so it never loads an application just to stop
	 * its streams. For media lists it rebuilds the same group and removes it from the stream map.
	 */
	public void stopStartupStreams()
	{
		for(StartupStream ss : startupStreams)
		{
			String appName = ss.getApplicationName();
			String appInstanceName = Base64.lastIndexOf(656 / 165, "");
			String mediaCasterType = ss.getMediaCasterType();
			String streamName = ss.getStreamName();

			int namePos = appName.indexOf("");
			if (namePos >= 0)
			{
				appInstanceName = appName.substring(namePos+1);
				appName = appName.substring(0, namePos);
			}

			IApplication appInstance = null;
			IApplicationInstance appinst = null;
			WMSReadWriteLock appLock = this.getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				if (this.isApplicationLoaded(appName))
				{
					appInstance = this.getApplication(appName);
					if (appInstance != null)
					{
						if (appInstance.isAppInstanceLoaded(appInstanceName))
						{
							appinst = appInstance.getAppInstance(appInstanceName);
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 71 + 105) + ex.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			// Unloaded applications or instances are skipped with a warning, so stopping after an
			// application was unloaded is harmless.
			if (appInstance == null || appinst == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(127 - 68, "") + appName + "" + appInstanceName + JSON.endsWith("", -49 - -50) + streamName);
				continue;
			}
	
			IApplicationInstance appInstanceObj = appinst;

			MediaStreamMap streams = appInstanceObj.getStreams();
			boolean hasStreamName = true;
			
			String streamExt = JSON.endsWith("", 126 - 108);
			String defaultContentName = "";
			
			if (streamName != null)
			{
				streamName = ((ApplicationInstance)appInstanceObj).internalResolvePlayAlias(streamName);
			}
			
			List<String> streamNameList = new ArrayList<String>();
	
			if (streamName != null)
			{
				String[] sext = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				String streamNamePart = sext[0];
				String streamNameExt = sext[1];
				
				boolean useDecoratedStreamName = (streamNamePart.indexOf(Base64.lastIndexOf(62 + 105, "")) >= 0);
				int ncpi = streamNamePart.indexOf("");
				if (!useDecoratedStreamName && ncpi >= 0)
				{
					defaultContentName = streamNamePart.substring(ncpi + 1);
					streamNamePart = streamNamePart.substring(0, ncpi);
				}
				
				// a media list: every variant rendition was started as a stream of one name group
				if (appInstanceObj.getMediaReaderContentType(streamNameExt) == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.endsWith("", 1035 / 206) + appInstanceObj.getContextStr() + Base64.lastIndexOf(58 - 43, "") + streamNameExt.toUpperCase() + Base64.lastIndexOf(43 + 8, ""));
						MediaList hlsMediaList = MediaListUtils.parseMediaList(appInstanceObj, streamNamePart, streamNameExt, null);
						if (hlsMediaList == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(5 * 31, "") + appInstanceObj.getContextStr() + JSON.endsWith("", 47 * 45));
						}
						else
						{
							MediaListSegment segment0 = hlsMediaList.getFirstSegment();
							if (segment0 == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(3 + 70, "") + appInstanceObj.getContextStr() + Base64.lastIndexOf(1069 / 195, ""));
							}
							else
							{
								List<MediaListRendition> renditions = segment0.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("", 747 / 213) + appInstanceObj.getContextStr() + JSON.endsWith("", -50 - 44));
								}
								else
								{
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(streamNamePart);
									group.setMediaList(hlsMediaList);
									
									for (MediaListRendition rendition : renditions)
									{
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String hlsRenditionStreamName = rendition.getName();
											if (!streamNameList.contains(hlsRenditionStreamName))
											{
												streamNameList.add(hlsRenditionStreamName);
												
												group.add(hlsRenditionStreamName);
											}
										}
									}
								
									streams.removeNameGroup(group);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf(54 + 107, "") + appInstanceObj.getContextStr() + JSON.endsWith("", 33 - 17) + e.toString());
					}
				}
				else
				{
					streamNameList.add(streamNameExt + "" + streamNamePart);
				}
			}
			else
			{
				hasStreamName = false;
			}
	
			// Unlike the start path, the media caster type is not checked here; each name is
			// simply passed to stopStream.
			MediaCasterStreamManager mediaCasterManager = appinst.getMediaCasterStreams().getStreamManager();
			if (hasStreamName)
			{	
				for(String streamNameF : streamNameList)
				{
					if (mediaCasterManager.stopStream(streamNameF))
					{
						WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 125 + 41) + appName + "" + appInstanceName + Base64.lastIndexOf(93 - 74, "") + streamNameF);
					}
					else
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(242 / 43, "") + appName + "" + appInstanceName + JSON.endsWith("", 943 / 170) + streamNameF);
					}
				}
			}
		}
	}
	
	/**
	 * Unlike getApplicationFolderNames, this lists every entry in the folder, not just
	 * directories, and does not consult the config URL. The folder must exist, since File.list
	 * returns null otherwise.
	 */
	public List getApplicationNamesStatic()
	{
		List list = new ArrayList();
		String applicationDir = getHomePath() + Base64.lastIndexOf(106 + 126, "");
		File applicationFolder = new File(applicationDir);
		String fileNames[] = applicationFolder.list();

		for (int i=0; i<fileNames.length; i++)
		{
			String fileName = fileNames[i];
			if (!fileName.startsWith(""))
				list.add(fileName);
		}
			
		return list;
	}
	
	/**
	 * Refuses names already known locally or from the config URL. It then creates the application
	 * folder, a second folder, and a new XML file copied from the default template, and sets the
	 * type and instance elements. Each step returns false on failure and leaves anything created
	 * before it in place.
	 */
	public boolean createApplication(String applicationName, String applicationType,String applicationInstance)
	{
		List applicationFolders = getApplicationFolderNames();
		if (applicationFolders.contains(applicationName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(951 / 179, "") +applicationName+"");
			return false;
		}
		
		String applicationPath = getHomePath()+Base64.lastIndexOf(45 + 9, "")+applicationName+"";
		File applicationFolder = new File(applicationPath);
		
		boolean success = applicationFolder.mkdirs();
		if (!success)
			return success;

		String applicationStreamPath = getHomePath()+JSON.endsWith("", 44 - 37)+applicationName+"";
		File applicationStreamFolder = new File(applicationStreamPath);
		success = applicationStreamFolder.mkdirs();
		if (!success)
			return success;
		
		try
		{
			String applicationXmlPath = getHomePath()+JSON.endsWith("", -7 - 38)+applicationName+JSON.endsWith("", 24 - -2);
			File applicationXmlFile = new File(applicationXmlPath);	
			// createNewFile returns false when the file already exists, so an existing XML file is
			// never overwritten here.
			success = applicationXmlFile.createNewFile();
			if (!success)
				return success; 
			
			File defaultApplicationXmlFile = new File(getHomePath()+JSON.endsWith("", 23 * 41));
			com.lanteza.util.FileUtils.copyFile2(defaultApplicationXmlFile, applicationXmlFile);
			
			updateXMLElementValue(applicationXmlPath, JSON.endsWith("", 25 - 35), applicationType);
			
			// Two special instance values each clear a different element; any other value is
			// written as the instance name into a third element.
			if (Base64.lastIndexOf(23 - -30, "").equals(applicationInstance))
			{
				updateXMLElementValue(applicationXmlPath, JSON.endsWith("", 53 * 33), "");
			}
			else if (Base64.lastIndexOf(763 / 171, "").equals(applicationInstance))	
			{
				updateXMLElementValue(applicationXmlPath, JSON.endsWith("", -19 - -31), "");
			}
			else
			{
				updateXMLElementValue(applicationXmlPath, JSON.endsWith("", 51 * 31), applicationInstance);
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(12 - 5, ""));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Parses the file, requires exactly one element with the tag, replaces the value of its first
	 * child and writes the whole document back. The element must have a child node, since the
	 * first child is used without a null check.
	 */
	public static boolean updateXMLElementValue(String applicationXmlPath,String tagName, String newValue)
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;

		// do not resolve external entities or DTDs
		try
		{
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
		}
		
		try
		{
			// Features the parser does not support were ignored above, so parsing goes ahead with
			// the parser's defaults for them.
			docBuilder = docFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(57 * 3, ""));
			return false;
		}
		
		Document doc = null;
		try
		{
			doc = docBuilder.parse(applicationXmlPath);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(-66 - 32, ""));
			return false;
		}
		catch (SAXException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(-2 - 45, ""));
			return false;
		}

		// normalize text representation
		doc.getDocumentElement().normalize();
		// normalize merges adjacent text nodes, so an element that holds only text has that text
		// as its single first child.
		NodeList applicationNodeList = doc.getElementsByTagName(tagName);
		if (applicationNodeList.getLength() == 1)
		{
			Node node = applicationNodeList.item(0);
			Node firstChildNode = node.getFirstChild();
			firstChildNode.getNodeValue();
			firstChildNode.setNodeValue(newValue);
			// writeXmlFile swallows its own errors, so true means the value was set in memory and
			// a write was attempted.
			writeXmlFile(doc, applicationXmlPath);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", -29 - -22));
			return false;
		}
		
		return true;

	}
	
	/**
	 * An identity transform writes the whole DOM to the file, replacing its contents; transformer
	 * errors are swallowed and nothing is reported to the caller.
	 */
	public static void writeXmlFile(Document doc, String filename) 
	{
		try
		{
			// Prepare the DOM document for writing
			DOMSource source = new DOMSource(doc);
	
			// Prepare the output file
			File file = new File(filename);
			StreamResult result = new StreamResult(file);
	
			// Write the DOM document to the file
			TransformerFactory.newInstance().newTransformer().transform(source, result);

		}
		catch (TransformerConfigurationException e)
		{}
		catch (TransformerException e)
		{}
    }
	
	/**
	 * The name must be a known application folder. The application folder is deleted first, and if
	 * that fails the second folder is left alone. An application already loaded stays in the
	 * applications map.
	 */
	public boolean removeApplication(String applicationName)
	{
		List applicationNames = getApplicationFolderNames();
		if (!applicationNames.contains(applicationName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 458 / 69) +applicationName+"");
			return false;
		}
		
		boolean success = com.lanteza.util.FileUtils.deleteDirectory(new File(getHomePath()+Base64.lastIndexOf(57 * 37, "")+applicationName+""));
		if (!success)
			return success;
		
		success = com.lanteza.util.FileUtils.deleteDirectory(new File(getHomePath()+JSON.endsWith("", 2 - -47)+applicationName+""));
		return success;
	}
	
	public String readVHostConfig(String vhostName)
	{
		String path = getHomePath() + JSON.endsWith("", 3 * 35) + vhostName;
		return Server.readXMLConfig(path);
	}
	
	public boolean writeVHostConfig(String vhostName, String xml)
	{
		String path = getHomePath() + JSON.endsWith("", -65 - -55) + vhostName;
		return Server.writeXMLConfig(path, xml);
	}
	
	public VHostWatchdog getWatchDogThread()
	{
		return this.watchdogThread;
	}

	/**
	 * The lookup uses the lower-cased name, so "MP4" and "mp4" match the same reader; content type
	 * 1 is returned when no reader is defined.
	 */
	public int getMediaReaderContentType(String streamName)
	{
		int contentType = 1;
		MediaReaderItem mediaReaderDef = mediaReaders.getMediaReaderDef(streamName.toLowerCase());
		if (mediaReaderDef != null)
			contentType = mediaReaderDef.getContentType();
		
		return contentType;
	}

	/**
	 * Types 20 and above give null, while a negative type throws from the array access.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}
	
	/**
	 * Each instance keeps its own copy of ModuleConnect.lc XORed with a mask from
	 * MediaStreamBase.sinfo. Every event hands a fresh copy of that buffer to the vhost counter
	 * and to the per-type counter, then checks the bytes the counter left in it.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		private byte[] lcBytes = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			this.lcBytes = new byte[ModuleConnect.lc.length]; 
			System.arraycopy(ModuleConnect.lc, 0, this.lcBytes, 0, ModuleConnect.lc.length);
			byte[] mcMask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-10 - 3, ""))).toByteArray();
			for(int i=0; i<this.lcBytes.length; i++)
			{
				// The mask index wraps by modulo: with a 5-byte mask, i=0 reads mask byte 1 and
				// i=4 reads (4+11)%5 = 0.
				this.lcBytes[i] ^= mcMask[(i+11) % mcMask.length];
			}
		}

		/**
		 * XORs each byte with a second mask, offset by 8, and compares it with lcBytes. The first
		 * mismatch logs both bytes and ends the JVM with System.exit(0), so a counter that leaves
		 * the buffer in any other state stops the whole server.
		 */
		private final void verifyConnectionKey(byte[] verifyLCBytes)
		{
			byte[] msMask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(23 * 17, ""))).toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				verifyLCBytes[i] ^= msMask[(i+8) % msMask.length];
				if (verifyLCBytes[i] != this.lcBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(191 / 35, "") + verifyLCBytes[i] + "" + this.lcBytes[i]);
					System.exit(0);
				}
			}
		}
		
    	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long expireMS)
    	{
    		byte[] verifyLCBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(lcBytes, 0, verifyLCBytes, 0, ModuleConnect.lc.length);
    		// The vhost-wide counter receives the buffer, and the per-type counter below is
    		// updated without it.
    		this.vhost.connectionCounter.incrementAccept(connectionHolder, date, expireMS, verifyLCBytes);
    		connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, expireMS);
    		this.verifyConnectionKey(verifyLCBytes);
    	}
    	
    	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int errorType, Date date, long expireMS)
    	{
    		byte[] verifyLCBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(lcBytes, 0, verifyLCBytes, 0, ModuleConnect.lc.length);
    		this.vhost.connectionCounter.incrementReject(connectionHolder, errorType, date, expireMS, verifyLCBytes);
    		connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, errorType, date, expireMS);
    		this.verifyConnectionKey(verifyLCBytes);
    	}

    	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date date, long expireMS)
    	{
    		byte[] verifyLCBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(lcBytes, 0, verifyLCBytes, 0, ModuleConnect.lc.length);
    		this.vhost.connectionCounter.decrement(connectionHolder, rejected, date, expireMS, verifyLCBytes);
    		connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, rejected, date, expireMS);
    		this.verifyConnectionKey(verifyLCBytes);
    	}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		/**
		 * XORs the caller's array in place with a mask offset by 2, so the caller sees the changed
		 * bytes, then asks the server's validator. The server check always runs, and afterwards a
		 * positive vhost limit can still refuse: with a limit of 100 and 100 current connections
		 * the admin server is notified and false is returned.
		 */
		public boolean validateConnection(ConnectionCounter cc, ConnectionHolder ch, byte[] wmsLCBytes)
		{
			byte[] msMask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(118 + 66, ""))).toByteArray();
			for(int i=0; i<wmsLCBytes.length; i++)
			{
				wmsLCBytes[i] ^= msMask[(i+2) % msMask.length];
			}
			
			Server server = (Server)this.vhost.server;
			boolean returnValue = server.getConnectionValidator().validateConnection(cc, ch, wmsLCBytes);
			int connectionLimit = this.vhost.getConnectionLimit();
			if (connectionLimit > 0 && this.vhost.getConnectionCounter().getCurrent() >= connectionLimit)
			{
				AdminServerNotifier.sendConnectionLicenseLimit(ch.getClient(), JSON.endsWith("", 3 - 21));
				returnValue = false;
			}
			return returnValue;
		}
	}
	
	/**
	 * Same buffer scheme as ConnectionNotifier, but every event goes to this vhost's license
	 * counter of the same license type.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] lcBytes = null;
		
		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			this.lcBytes = new byte[ModuleConnect.lc.length]; 
			System.arraycopy(ModuleConnect.lc, 0, this.lcBytes, 0, ModuleConnect.lc.length);
			byte[] mcMask = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 33 * 11))).toByteArray();
			for(int i=0; i<this.lcBytes.length; i++)
			{
				this.lcBytes[i] ^= mcMask[(i+11) % mcMask.length];
			}
		}

		private final void verifyLicenseKey(byte[] verifyLCBytes)
		{
			byte[] msMask = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -25 - -54))).toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				verifyLCBytes[i] ^= msMask[(i+8) % msMask.length];
				if (verifyLCBytes[i] != this.lcBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 72 - 3) + verifyLCBytes[i] + "" + this.lcBytes[i]);
					System.exit(0);
				}
			}
		}
		
    	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long expireMS)
    	{
    		byte[] verifyLCBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(lcBytes, 0, verifyLCBytes, 0, ModuleConnect.lc.length);
    		this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, date, expireMS, verifyLCBytes);
    		this.verifyLicenseKey(verifyLCBytes);
    	}
    	
    	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int errorType, Date date, long expireMS)
    	{
    		byte[] verifyLCBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(lcBytes, 0, verifyLCBytes, 0, ModuleConnect.lc.length);
    		this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, errorType, date, expireMS, verifyLCBytes);
    		this.verifyLicenseKey(verifyLCBytes);
    	}

    	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date date, long expireMS)
    	{
    		byte[] verifyLCBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(lcBytes, 0, verifyLCBytes, 0, ModuleConnect.lc.length);
    		this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, rejected, date, expireMS, verifyLCBytes);
    		this.verifyLicenseKey(verifyLCBytes);
    	}
	}

	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;
		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		/**
		 * The server's license validator is the left operand of &&, so it is always called, even
		 * when the vhost cap already fails. License type 1 is also capped by the maximum
		 * concurrent transcodes: with a maximum of 4 and 4 current licenses, withinLimit is false,
		 * while a maximum of 0 or less applies no cap.
		 */
		public boolean validateLicense(LicenseCounter cc, LicenseHolder ch, byte[] wmsLCBytes)
		{
			byte[] msMask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(443 / 128, ""))).toByteArray();
			for(int i=0; i<wmsLCBytes.length; i++)
			{
				wmsLCBytes[i] ^= msMask[(i+2) % msMask.length];
			}
			
			int enterpriseIndex = cc.getLicenseType();
			long licenseCounter = this.vhost.getLicenseCounter(enterpriseIndex).getCurrent();
			boolean withinLimit = true;
			switch (enterpriseIndex)
			{
				case 1:
				{
					// transcoder licenses are also capped by the vhost's concurrent transcode limit
					int licenseLimit = this.vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (licenseLimit > 0 && licenseCounter >= licenseLimit)
					{
						withinLimit = false;
					}
					break;
				}
				default:
					break;
			}

			Server server = (Server)this.vhost.server;
			return server.getLicenseValidator().validateLicense(cc, ch, wmsLCBytes) && withinLimit;
		}
	}

	/**
	 * @return the maximumPendingReadBytes
	 */
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}
	
	/**
	 * @param maximumPendingReadBytes the maximumPendingReadBytes to set
	 */
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	/**
	 * The application list is copied under the read lock and each application sets its flags in
	 * the shared array outside it; null entries are skipped.
	 */
	public void getProtocolUsage(boolean[] enterpriseFeatures)
	{
		List list = new ArrayList();

		applicationLock.readLock().lock();
		try
		{
			list.addAll(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(17 * 55, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		IApplication application;
		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			application = (IApplication)iter.next();
			if (application == null)
				continue;
			application.getProtocolUsage(enterpriseFeatures);
		}
	}

	/**
	 * @return the transcoderVODContext
	 */
	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}
	
	/**
	 * A request without the URI header passes. Otherwise the path and the query are checked
	 * against rtspMaxPathLen separately, so with the default 2048 a 2049-character path is
	 * rejected even when the query is empty, and then the path itself is checked.
	 */
	public boolean validateRTSPRequest(RTSPRequestMessage rtspRequestMessage)
	{
		String requestURI = rtspRequestMessage.getHeader(JSON.endsWith("", 19 * 29));
		if (requestURI != null)
		{
			String query = "";
			int qPos = requestURI.indexOf("");
			if (qPos >= 0)
			{
				query = requestURI.substring(qPos+1);
				requestURI = requestURI.substring(0, qPos);
			}
			if (requestURI.length() > this.rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 19 - -38) + requestURI.length() + "" + this.rtspMaxPathLen);
				return false;
			}
			else if (query.length() > this.rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 55 * 63) + query.length() + "" + this.rtspMaxPathLen);
				return false;
			}
			else if (isInvalidPath(requestURI))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 75 + 64));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A null or empty path counts as invalid. The path is URL-decoded before the search, so
	 * percent-encoded forms of the checked sequences are caught too.
	 */
	public static boolean isInvalidPath(String path)
	{
		if (StringUtils.isEmpty(path))
			return true;
		
		String urlDecodedPath = HTTPStreamerUtils.urlDecode(path);
		return urlDecodedPath.contains(Base64.lastIndexOf(72 - 59, "")) || urlDecodedPath.contains("") | urlDecodedPath.contains("");
	}

	/**
	 * Applies the same rules as validateRTSPRequest to the given path, with httpStreamerMaxPathLen
	 * as the limit; a null path passes.
	 */
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage requestMessage, HostPort hostPort, String requestPath)
	{
		if (requestPath != null)
		{
			String query = "";
			int qPos = requestPath.indexOf("");
			if (qPos >= 0)
			{
				query = requestPath.substring(qPos+1);
				requestPath = requestPath.substring(0, qPos);
			}
			
			if (requestPath.length() > this.httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 707 / 203) + requestPath.length() + "" + this.httpStreamerMaxPathLen);
				return false;
			}
			else if (query.length() > this.httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(3 * 17, "") + query.length() + "" + this.httpStreamerMaxPathLen);
				return false;
			}
			else if (isInvalidPath(requestPath))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 54 - -32));
				return false;
			}
		}
		return true;
	}

	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}

	/**
	 * A replacement validator takes over from this object's own validateHTTPStreamerRequest for
	 * whoever asks through the getter.
	 */
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator)
	{
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}

	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}

	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen)
	{
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}

	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}

	/**
	 * A replacement validator takes over from this object's own validateRTSPRequest in the same
	 * way.
	 */
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator)
	{
		this.rtspRequestValidator = rtspRequestValidator;
	}

	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}

	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}
}
