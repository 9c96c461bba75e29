/*
 * ApplicationInstance keeps the live state of one running instance of an application on a virtual
 * host: connected clients, RTP sessions, HTTP streamer sessions, publishers, listener sets for
 * many event kinds, configuration properties, storage paths and IO and connection counters. The
 * constructor builds the stream maps, per-protocol lists and counter arrays, copies timeouts from
 * the virtual host, loads the configuration file and only then wires the connection validator.
 * Clients enter through initClient and leave through shutdownClient, which unwinds module hooks,
 * listeners, shared objects and the connection counter in a fixed order. A single read-write lock,
 * clientsLock, guards the clients, sessions, publishers, the running total and the touch time.
 * Each listener set is guarded by its own monitor, and every notify method calls listeners on a
 * snapshot copy taken under that monitor.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides serving as the instance, the class implements the alias-provider and the packetizer,
 * transcoder and DVR control interfaces; the fields that hold those roles start out pointing at
 * this object, so its own methods are the defaults until a setter replaces them.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl {

	/**
	 * Set through fixName in the constructor, so an empty name is replaced there; setName stores
	 * its argument as given and skips that replacement.
	 */
	private String name = "";
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Default stream type, which configuration loading may replace through setStreamType;
	 * initClient copies the current value into each new client, so later changes reach only
	 * clients that connect afterwards.
	 */
	private String streamType = JSON.endsWith("", 445/105);
	/**
	 * Generic properties of the instance; the constructor reads the app-timeout debug flag and the
	 * FMLE validation flag from here after loadConfig has run.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	/**
	 * Copied into each client by initClient; changing it later does not touch clients that are
	 * already connected.
	 */
	private boolean acceptConnection = true;
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Clients added by initClient and removed by shutdownClient; every read and write goes through
	 * clientsLock, and readers get copies rather than this list.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running total of connections ever counted: initClient, addRTPSession,
	 * registerPlayRTPSession, addHTTPStreamerSession and incClientCountTotal raise it, and nothing
	 * in this class lowers it.
	 */
	private int totalClientCount = 0;
	/**
	 * One lock guards clients, totalClientCount, rtpSessions and its name index, the HTTP session
	 * lists and maps, publishers and lastTouchTime, so a single read lock yields a consistent view
	 * across all of them.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Non-persistent shared objects; the persistent set below is pointed at the RSO storage path
	 * and loaded in init().
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	/**
	 * Aggregate IO counter across all connection kinds; updateIOPerformance folds live connections
	 * into it and removal paths fold departing ones in.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight per-protocol IO slots. Slot 0 takes clients, slot 1 RTP sessions, and slots 2, 3, 4
	 * and 6 take HTTP sessions as mapped in updateIOPerformance(int) and
	 * removeHTTPStreamerSession.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Clone of the aggregate counter taken at the last addIOPerformance call, used as the base for
	 * the next difference; it is null until the first call.
	 */
	private IOPerformanceCounter lastIOPerformanceSnapshot = null;
	private IOPerformanceCounter[] lastIOPerformanceSnapshots = new IOPerformanceCounter[8];
	/**
	 * Connection counter whose listener and validator are installed by the constructor;
	 * shutdownClient passes each departing client's holder to it.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters with ids 0 to 19, each wired to licenseValidator in the constructor;
	 * getLicenseCounter returns null for ids of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters indexed by ConnectionHolder.getConnectionType();
	 * ConnectionNotifier increments and decrements them as connectionCounter reports events.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	/**
	 * Time in milliseconds of the latest removal of a client, RTP session or HTTP session;
	 * setClientRemoveTime lets outside code overwrite it.
	 */
	private long clientRemoveTime = 0;
	/**
	 * Maps a stream name to the play streams registered under it; guarded together with
	 * playStreamNames by the monitor of this map, and the two maps are kept in step.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> livePacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	/**
	 * Millisecond defaults; the constructor replaces these with the virtual host's values whenever
	 * the host is present.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes; unlike the neighbouring limits the constructor does not take this
	 * from the virtual host.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * A value of -1 means not set; initClient applies clientIdleFrequency only when it is greater
	 * than zero.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback returned by the RTP publish and play authentication getters while their own fields
	 * below are null.
	 */
	private String defaultAuthenticationMethod = Base64.lastIndexOf(49+75, "");
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Seven lists of HTTP streamer sessions indexed by IHTTPStreamerSession.getSessionProtocol();
	 * each slot is allocated in the constructor, so none is null after construction.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[7];
	/**
	 * Per-protocol maps from stream name to sessions, seven entries like the list array above;
	 * empty lists are dropped from them on removal.
	 */
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[7];
	private List<Publisher> publishers = new ArrayList<Publisher>();  
	/**
	 * Limit on how many missing directory levels ensureDirectoryExists will walk; zero or less
	 * makes that method return without creating anything.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
    private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
    private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
    private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
    private DvrApplicationContext dvrApplicationContext = null;
    /**
     * Null until a range is added, and isRTPIncomingDatagramPortValid treats null as rejecting
     * every port.
     */
    private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
    private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
    private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
    private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
    /**
     * Stays -1 until touch() first runs; read and written under clientsLock.
     */
    private long lastTouchTime = -1;
    private int applicationInstanceTouchTimeout = 5000;
    private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.endsWith("", -22 - -44);
	private String rtspConnectionAddressType = JSON.endsWith("", 19+26);
	private String rtspOriginIpAddress = Base64.lastIndexOf(1348/213, "");
	private String rtspOriginAddressType = JSON.endsWith("", 38+10);
	/**
	 * Default that the constructor may replace from properties and that initClient copies into
	 * each client.
	 */
	private boolean validateFMLEConnections = true;
	
    protected WMSProperties dvrProperties = new WMSProperties();
    private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
    private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
    private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
    
    private IMediaListProvider mediaListProvider = null;
    /**
     * Default transport mode for RTP and RTSP media casters, exposed through the getter and setter
     * near the end of the class.
     */
    private int mediacasterRTPRTSPTransportMode = 2;
    private boolean debugAppTimeout = false;
	private String vodTimedTextProviderList;    
	private ArrayList<String> vodTimedTextProviderNames = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();

	/**
	 * Construction order matters. The stream maps and contexts are built first because
	 * configuration loading may use them; the counter arrays are filled before any connection can
	 * be counted; virtual-host timeouts are copied before loadConfig so the file can override
	 * them; the validator is attached last.
	 */
	ApplicationInstance(String name, IApplication app) {
		this.name = fixName(name);
		this.application = app;
		
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);

		// ConnectionNotifier is an inner class, so it reaches this instance's connectionCounters
		// array directly; registering it here routes every accept, reject and disconnect into the
		// per-type counters.
		ConnectionNotifier connectionNotifier = this.new ConnectionNotifier(this);		
		connectionCounter.addConnectionListener(connectionNotifier);

		for(int i=0;i<httpStreamerSessionsByProtocolAndName.length;i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// One loop fills both ioPerformanceCounters and connectionCounters using the first array's
		// length, so the two arrays must keep the same size, currently 8.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Each license counter gets its index as its id and shares the single licenseValidator,
		// which sends validation on to the application's validator.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		IVHost vHost = app.getVHost();
		if (vHost != null) {
			applicationTimeout = vHost.getApplicationTimeout();
			pingTimeout = vHost.getPingTimeout();
			validationFrequency = vHost.getValidationFrequency();
			maximumPendingWriteBytes = vHost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vHost.getMaximumSetBufferTime();
			
			rtpIdleFrequency = vHost.getRTPIdleFrequency();
		}
		
		// loadConfig hands this instance to ApplicationUtils.loadConfigFile, so setters such as
		// the packetizer list setter may run here, while the fields and arrays above are already
		// usable.
		loadConfig();
		
		// Attached only after loadConfig, so validation cannot run against a half-configured
		// instance.
		connectionCounter.setConnectionValidator(connectionValidator);
		
		// These reads come after loadConfig, so values the configuration put into properties win,
		// and the current field values serve as the defaults.
		debugAppTimeout = properties.getPropertyBoolean(Base64.lastIndexOf(728/109, ""), debugAppTimeout);
		validateFMLEConnections = properties.getPropertyBoolean(Base64.lastIndexOf(-35-50, ""), validateFMLEConnections);

		// When packetizers are configured, looks up the definition of this instance's stream type;
		// if that definition exists but its boolean property is false, a warning naming the stream
		// type and packetizer list is logged. A missing definition produces no warning.
		if(liveStreamPacketizerNames.size()>0)
		{
	 		String appStreamType = getStreamType();
			StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(appStreamType);
			if(streamItem!=null && !streamItem.getProperties().getPropertyBoolean(JSON.endsWith("", 434/87), false))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 99-47)+getContextStr()+Base64.lastIndexOf(12-46, "")+appStreamType+JSON.endsWith("", 18-9)+liveStreamPacketizerList+JSON.endsWith("", 813/253));
		}
	}

	/**
	 * Must run after construction: the RSO storage path depends on the instance name and the
	 * application path, and getRsoStoragePath may create the default directories before the
	 * persistent shared objects are loaded from them.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance's current access, stream-type, list and validation settings into the
	 * client, registers it under the write lock, and only then notifies client listeners, so
	 * listeners run without clientsLock held and can call getClients safely.
	 */
	public void initClient(IClient client) {
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		
		client.setValidateFMLEConnections(validateFMLEConnections);
		
		// The frequency is applied only when greater than zero, so the -1 default leaves the
		// client's own idle frequency untouched.
		if(getClientIdleFrequency()>0)
			client.setIdleFrequency(getClientIdleFrequency());

		clientsLock.writeLock().lock();
		try {
			clients.add(client);
			// Raised alongside the list add and under the same lock, so getClientCountTotal never
			// sees the add without the increment.
			totalClientCount++;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(556/100, "") + ex.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}

		notifyClientConnect(client);
	}

	// Rebuilds the expected key from the template and exits the process on any mismatch.
	private static void verifyKey(byte[] xorKey)
	{
		byte[] xorKeyTemp = new byte[ModuleConnect.xorKeyTemplate.length];
		System.arraycopy(ModuleConnect.xorKeyTemplate, 0, xorKeyTemp, 0, ModuleConnect.xorKeyTemplate.length);
		BigInteger firstKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(1655/241, ""));
		BigInteger secondKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 52+85));
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();

		for (int i=0;i<ModuleConnect.xorKeyTemplate.length;i++)
		{
			xorKeyTemp[i]^=firstKeyBytes[(i+11)%firstKeyBytes.length];
			xorKeyTemp[i]^=secondKeyBytes[(i+8)%secondKeyBytes.length];

			if(xorKey[i]!=xorKeyTemp[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 31*61)+xorKey[i]+""+xorKeyTemp[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Each teardown step sits in its own try so a failure in one still lets the rest run. The
	 * order is module disconnect hook, client listeners, removal from both shared-object sets,
	 * removal from the clients list, folding the client's IO into the counters, then the
	 * connection-counter disconnect.
	 */
	public void shutdownClient(IClient client) {
		try {
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -24 - -16) + ex.toString());
		}

		try {
			notifyClientDisconnect(client);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-11 - -27, "") + ex.toString());
		}

		try {
			// A client may hold both kinds of shared objects, so it is removed from the persistent
			// and non-persistent sets alike.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 905/248) + ex.toString());
		}

		clientsLock.writeLock().lock();
		try {
			clients.remove(client);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 27*37) + ex.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}

		// The client's traffic is added to the aggregate and to slot 0 before the client is gone,
		// so totals keep its bytes and messages; a client that is not a Client makes the cast fail
		// and the error is logged.
		try {
			((Client) client).addIOPerformance(ioPerformanceCounter);
			((Client) client).addIOPerformance2(ioPerformanceCounters[0]);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(26+54, "") + ex.toString());
		}
		
		// Builds a key array by XOR-ing the template with bytes of a value from
		// MediaStreamBase.sinfo, starting at offset 11 and wrapping by that value's length; for
		// example i = 0 with a 16-byte value uses byte 11, and i = 5 uses byte 0.
		try {
			byte[] xorKey = null;

			xorKey = new byte[ModuleConnect.xorKeyTemplate.length];
			System.arraycopy(ModuleConnect.xorKeyTemplate, 0, xorKey, 0, ModuleConnect.xorKeyTemplate.length);
			BigInteger keyPart = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 29*35));
			byte[] keyPartBytes = keyPart.toByteArray();
			for (int i=0;i<xorKey.length;i++)
				xorKey[i]^=keyPartBytes[(i+11)%keyPartBytes.length];

			// The disconnect runs under the virtual host's application write lock, the same lock
			// disconnectAllClients holds while killing clients; clientsLock has been released
			// before this point.
			WMSReadWriteLock vhostLock = getVHost().getApplicationLock();
			vhostLock.writeLock().lock();
			try {
				connectionCounter.disconnect(((Client) client).getConnectionHolder(), xorKey);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(104+68, "") + ex.toString());
			} finally {
				vhostLock.writeLock().unlock();
			}

			// verifyKey checks the array after it has been passed to disconnect against its own
			// rebuild; a mismatch ends the process through System.exit.
			verifyKey(xorKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 79+30)+e.toString());
		}


		// Set after every step, including ones whose failure was only logged, so the removal time
		// is recorded for each call.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the virtual host's application write lock for the whole pass. Clients are copied under
	 * a read lock and then killed by id through the host, so changes made to the clients list
	 * while the kills run cannot disturb the iteration.
	 */
	public void disconnectAllClients() {
		IVHost vHost = application.getVHost();
		WMSReadWriteLock vhostLock = vHost.getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			List<IClient> clientsTemp = new ArrayList<IClient>();

			clientsLock.readLock().lock();
			try {
				clientsTemp.addAll(clients);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 114-101) + e.toString());
			} finally {
				clientsLock.readLock().unlock();
			}

			Iterator<IClient> iterator = clientsTemp.iterator();
			while (iterator.hasNext()) {
				IClient client = iterator.next();
				// Null entries in the copy are skipped, and a failed kill is logged with the
				// client id so the remaining clients are still killed.
				if (client == null)
					continue;
				try {
					vHost.killClient(client.getClientId());
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(123+83, "") + client.getClientId() + Base64.lastIndexOf(100+89, "") + ex.toString());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(49-26, "") + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}
	}

	/**
	 * Stops the media-caster streams, removes DVR recorders for every stream, runs the modules'
	 * onAppStop hook and finally sends an unload notice for each module, in that order.
	 */
	public void shutdown(boolean restart, boolean force) {
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Walks the current stream list and removes the DVR recorder registered under each stream's
	 * name through the stream map.
	 */
	protected void shutdownDvrRecorders() {
		List<IMediaStream> streams = this.streams.getStreams();
		for(int i=0;i<streams.size();i++) {
			IMediaStream stream = streams.get(i);
			String streamName = stream.getName();
			this.streams.removeDvrRecorder(streamName);
		}	
	}
	

	/**
	 * An empty name becomes a fixed default; a null name throws NullPointerException on the length
	 * call.
	 */
	public static String fixName(String name) {
		if (name.length() == 0)
			return JSON.endsWith("", 25 - -38);
		return name;
	}

	/**
	 * Tries three sources in turn: the local config file if it exists, then the bootstrap
	 * configuration URL with the URL-encoded virtual host name, a fixed value and the application
	 * name appended as parameters, and otherwise logs an error with the missing path. The URL
	 * branch calls getVHost().getName(), so it needs a host.
	 */
	private final void loadConfig() {
		String configPath = application.getConfigPath();
		if (new File(configPath).exists()) {
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		} else if (Bootstrap.getConfigURL() != null) {
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.lastIndexOf(930/187, "") + URLUtils.encodeValue(getVHost().getName()) + JSON.endsWith("", 66-40) + URLUtils.encodeValue(Base64.lastIndexOf(51*3, "")) + JSON.endsWith("", 1499/221) + URLUtils.encodeValue(getApplication().getName())));
		} else {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 4-10) + configPath);
		}
	}

	/**
	 * Sends a load notice for each module name in the module list; the order follows the key order
	 * of the list's module map.
	 */
	public void notifyModuleLoadAll() {
		for (String moduleName : moduleList.getModuleItems().keySet()) {
			ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
			notifyModuleLoad(moduleItem);
		}
	}

	/**
	 * Mirrors notifyModuleLoadAll for unloading; shutdown calls it last.
	 */
	public void notifyModuleUnloadAll() {
		for (String moduleName : moduleList.getModuleItems().keySet()) {
			ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
			notifyModuleUnload(moduleItem);
		}
	}

	public IApplication getApplication() {
		return application;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MediaStreamMap getStreams() {
		return streams;
	}

	/**
	 * Read from the application each time rather than cached, so it reflects whatever host the
	 * application reports now.
	 */
	public IVHost getVHost() {
		return application.getVHost();
	}

	/**
	 * A configured streamStorageDir is returned as is. Otherwise the path is the application path,
	 * a fixed subdirectory and the instance name, and each level is created if missing; mkdir
	 * errors are only logged and the path is still returned. For application path /srv/app and
	 * name inst1, the result is /srv/app/<sub>/inst1.
	 */
	public String getStreamStoragePath() {
		String result = streamStorageDir;
		if (result.length() == 0) {
			String applicationPath = application.getApplicationPath();
			result = applicationPath + File.separatorChar + Base64.lastIndexOf(1664/246, "");

			File fileObj = null;
			try {
				fileObj = new File(result);
				if (!fileObj.exists())
					fileObj.mkdir();
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 20+18) + ex.toString());
			}

			result += File.separatorChar + name;

			try {
				fileObj = new File(result);
				if (!fileObj.exists())
					fileObj.mkdir();
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 96-47) + ex.toString());
			}
		}
		return result;
	}

	/**
	 * Same fallback scheme as getStreamStoragePath but with its own fixed subdirectory, used when
	 * no stream key directory has been configured.
	 */
	public String getStreamKeyPath() {
		String result = streamKeyDir;
		if (result.length() == 0) {
			String applicationPath = application.getApplicationPath();
			result = applicationPath + File.separatorChar + Base64.lastIndexOf(95-25, "");

			File fileObj = null;
			try {
				fileObj = new File(result);
				if (!fileObj.exists())
					fileObj.mkdir();
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(598/104, "") + ex.toString());
			}

			result += File.separatorChar + name;

			try {
				fileObj = new File(result);
				if (!fileObj.exists())
					fileObj.mkdir();
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(76-71, "") + ex.toString());
			}
		}
		return result;
	}

	/**
	 * Same scheme again for shared-object storage; init() calls it before loading persistent
	 * shared objects, so the directories exist by then.
	 */
	public String getRsoStoragePath() {
		String result = rsoStorageDir;
		if (result.length() == 0) {
			String applicationPath = application.getApplicationPath();
			result = applicationPath + File.separatorChar + JSON.endsWith("", 60+17);

			File fileObj = null;
			try {
				fileObj = new File(result);
				if (!fileObj.exists())
					fileObj.mkdir();
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 73-50) + ex.toString());
			}

			result += File.separatorChar + name;

			try {
				fileObj = new File(result);
				if (!fileObj.exists())
					fileObj.mkdir();
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(5*43, "") + ex.toString());
			}
		}
		return result;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamType() {
		return this.streamType;
	}

	public void setStreamType(String value) {
		this.streamType = value;
	}

	public boolean isAcceptConnection() {
		return this.acceptConnection;
	}

	public void setAcceptConnection(boolean value) {
		this.acceptConnection = value;
	}

	public WMSReadWriteLock getClientsLockObj() {
		return this.clientsLock;
	}

	/**
	 * Size of the live list under the read lock; unlike getClientCountTotal it falls when clients
	 * leave.
	 */
	public int getClientCount() {
		int result = 0;
		clientsLock.readLock().lock();
		try {
			result = clients.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -41-30) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Reports the running total that add paths raise; because nothing lowers it, it only grows
	 * over the instance's life.
	 */
	public int getClientCountTotal() {
		int result = 0;
		clientsLock.readLock().lock();
		try {
			result = totalClientCount;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-20-33, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Adds one to the running total for callers that count a connection outside initClient and the
	 * session add methods.
	 */
	public void incClientCountTotal() {
		clientsLock.readLock().lock();
		try {
			totalClientCount++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -27-57) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a new list filled under the read lock, so callers can iterate or modify it without
	 * holding clientsLock.
	 */
	public List<IClient> getClients() {
		List<IClient> result = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try {
			result.addAll(clients);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(13*49, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Ignores the index, logs a warning and returns null; getClients and getClientById are the
	 * working lookups.
	 */
	public IClient getClient(int index) {
		IClient result = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(52-39, ""));
		return result;
	}

	/**
	 * Looks the id up through the virtual host, not through this instance's clients list.
	 */
	public IClient getClientById(int clientId) {
		return getVHost().getClient(clientId);
	}

	public ISharedObjects getSharedObjects() {
		return getSharedObjects(false);
	}

	/**
	 * true selects the persistent set loaded in init(), false the in-memory set.
	 */
	public ISharedObjects getSharedObjects(boolean isPersistent) {
		return isPersistent ? persistentSharedObjects : sharedObjects;
	}

	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener) {
		synchronized (livePacketizerListeners) {
			livePacketizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener) {
		synchronized (livePacketizerListeners) {
			livePacketizerListeners.remove(listener);
		}
	}

	/**
	 * Packetizers that are DVR stream managers are diverted to the DVR stream-manager listeners
	 * and never reach packetizer listeners. Listeners are copied under the set's monitor and
	 * called outside it, so a callback may add or remove listeners; an exception from one listener
	 * stops the rest.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName) {
		if (packetizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerCreate((IDvrStreamManager) packetizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (livePacketizerListeners) {
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(livePacketizerListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			ILiveStreamPacketizerActionNotify listener = listeners.get(i);
			listener.onLiveStreamPacketizerCreate(packetizer, streamName);
		}
	}

	/**
	 * Same DVR diversion and snapshot pattern as the create notice, for packetizer teardown.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer) {
		if (packetizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerDestroy((IDvrStreamManager) packetizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (livePacketizerListeners) {
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(livePacketizerListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			ILiveStreamPacketizerActionNotify listener = listeners.get(i);
			listener.onLiveStreamPacketizerDestroy(packetizer);
		}
	}

	/**
	 * Same DVR diversion and snapshot pattern, for packetizer initialisation with a group name.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String groupName) {
		if (packetizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerInit((IDvrStreamManager) packetizer);
			return;
		}		
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (livePacketizerListeners) {
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(livePacketizerListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			ILiveStreamPacketizerActionNotify listener = listeners.get(i);
			listener.onLiveStreamPacketizerInit(packetizer, groupName);
		}
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
		synchronized (liveTranscoderListeners) {
			liveTranscoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
		synchronized (liveTranscoderListeners) {
			liveTranscoderListeners.remove(listener);
		}
	}

	/**
	 * No try around the callback, so an exception from one transcoder listener leaves the later
	 * ones uncalled; the call order follows the HashSet and is unspecified.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder packetizer, IMediaStream mediaStream) {
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveTranscoderListeners) {
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveTranscoderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			ILiveStreamTranscoderNotify listener = listeners.get(i);
			listener.onLiveStreamTranscoderCreate(packetizer, mediaStream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder packetizer, IMediaStream mediaStream) {
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveTranscoderListeners) {
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveTranscoderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			ILiveStreamTranscoderNotify listener = listeners.get(i);
			listener.onLiveStreamTranscoderDestroy(packetizer, mediaStream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder packetizer, IMediaStream mediaStream) {
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveTranscoderListeners) {
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveTranscoderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			ILiveStreamTranscoderNotify listener = listeners.get(i);
			listener.onLiveStreamTranscoderInit(packetizer, mediaStream);
		}
	}

	public void addMediaReaderListener(IMediaReaderActionNotify listener) {
		synchronized (mediaReaderListeners) {
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener) {
		synchronized (mediaReaderListeners) {
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Media-reader notices share one shape: snapshot the set under its monitor, then call each
	 * listener outside it, letting exceptions propagate to the caller.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader) {
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaReaderActionNotify listener = listeners.get(i);
			listener.onMediaReaderCreate(mediaReader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream mediaStream) {
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaReaderActionNotify listener = listeners.get(i);
			listener.onMediaReaderInit(mediaReader, mediaStream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream mediaStream) {
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaReaderActionNotify listener = listeners.get(i);
			listener.onMediaReaderOpen(mediaReader, mediaStream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream mediaStream) {
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaReaderActionNotify listener = listeners.get(i);
			listener.onMediaReaderExtractMetaData(mediaReader, mediaStream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream mediaStream) {
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaReaderActionNotify listener = listeners.get(i);
			listener.onMediaReaderClose(mediaReader, mediaStream);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify listener) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Both overloads put into the same set; IMediaCasterNotify2 listeners are IMediaCasterNotify
	 * too, which is why the single remove method accepts them.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Unlike most notify methods here, each media-caster callback is wrapped in its own try, so
	 * one failing listener is logged and the others still run.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaCasterNotify listener = listeners.get(i);
			try {
				listener.onMediaCasterCreate(mediaCaster);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(999/236, "") + e.toString());				
			}
		}	
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaCasterNotify listener = listeners.get(i);
			try {
				listener.onMediaCasterDestroy(mediaCaster);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-49 - -54, "") + e.toString());				
			}
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaCasterNotify listener = listeners.get(i);
			try {
				listener.onRegisterPlayer(mediaCaster, player);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 84-81) + e.toString());				
			}
		}		
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaCasterNotify listener = listeners.get(i);
			try {
				listener.onUnRegisterPlayer(mediaCaster, player);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(717/157, "") + e.toString());				
			}
		}		
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaCasterNotify listener = listeners.get(i);
			try {
				listener.onSetSourceStream(mediaCaster, stream);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 397/66) + e.toString());				
			}
		}	
	}

	/**
	 * Connect and stream-state notices reach only listeners that implement IMediaCasterNotify2;
	 * plain IMediaCasterNotify listeners are skipped here.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaCasterNotify listener = listeners.get(i);
			try {
				if(listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(61*45, "") + e.toString());				
			}
		}	
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaCasterNotify listener = listeners.get(i);
			try {
				if(listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(81-5, "") + e.toString());				
			}
		}	
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaCasterNotify listener = listeners.get(i);
			try {
				if(listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(29 - -3, "") + e.toString());				
			}
		}	
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaCasterNotify listener = listeners.get(i);
			try {
				if(listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(39+84, "") + e.toString());				
			}
		}	
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaCasterNotify listener = listeners.get(i);
			try {
				if(listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(25*43, "") + e.toString());				
			}
		}	
	}

	public void addClientListener(IClientNotify listener) {
		synchronized (clientListeners) {
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener) {
		synchronized (clientListeners) {
			clientListeners.remove(listener);
		}
	}

	public void addRTPListener(IRTPSessionNotify listener) {
		synchronized (rtpListeners) {
			rtpListeners.add(listener);
		}
	}

	public void removeRTPListener(IRTPSessionNotify listener) {
		synchronized (rtpListeners) {
			rtpListeners.remove(listener);
		}
	}

	/**
	 * RTP session notices use the snapshot pattern without per-listener exception handling.
	 */
	public void notifyRTPSessionCreate(RTPSession rtpSession) {
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (rtpListeners) {
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IRTPSessionNotify listener = listeners.get(i);
			listener.onRTPSessionCreate(rtpSession);
		}
	}

	public void notifyRTPSessionDestroy(RTPSession rtpSession) {
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (rtpListeners) {
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IRTPSessionNotify listener = listeners.get(i);
			listener.onRTPSessionDestroy(rtpSession);
		}
	}

	public void addHTTPListener(IHTTPSessionNotify listener) {
		synchronized (httpListeners) {
			httpListeners.add(listener);
		}
	}

	public void removeHTTPListener(IHTTPSessionNotify listener) {
		synchronized (httpListeners) {
			httpListeners.remove(listener);
		}
	}

	/**
	 * HTTP listeners also receive this instance, so one listener registered on several instances
	 * can tell them apart.
	 */
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession) {
		ArrayList<IHTTPSessionNotify> listeners = null;
		synchronized (httpListeners) {
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IHTTPSessionNotify listener = listeners.get(i);
			listener.notifyHTTPSessionCreate(this, httpSession);
		}
	}

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
		ArrayList<IHTTPSessionNotify> listeners = null;
		synchronized (httpListeners) {
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IHTTPSessionNotify listener = listeners.get(i);
			listener.notifyHTTPSessionDestroy(this, httpSession);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener) {
		synchronized (mediaWriterListeners) {
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener) {
		synchronized (mediaWriterListeners) {
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Writer notices go to every registered listener in unspecified order; an exception from one
	 * stops the later ones.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file) {
		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterListeners) {
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaWriterActionNotify listener = listeners.get(i);
			listener.onWriteComplete(stream, file);
		}
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData) {
		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterListeners) {
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IMediaWriterActionNotify listener = listeners.get(i);
			listener.onFLVAddMetadata(stream, metaData);
		}
	}

	public void addModuleListener(IModuleNotify listener) {
		synchronized (moduleListeners) {
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener) {
		synchronized (moduleListeners) {
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Module notices follow the same snapshot pattern and are used by notifyModuleLoadAll and
	 * notifyModuleUnloadAll.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem) {
		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleListeners) {
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IModuleNotify listener = listeners.get(i);
			listener.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem) {
		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleListeners) {
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IModuleNotify listener = listeners.get(i);
			listener.onModuleUnload(moduleItem);
		}
	}

	/**
	 * initClient calls this after the client is in the list, so listeners see the client counted;
	 * shutdownClient calls the disconnect variant before removing it.
	 */
	public void notifyClientConnect(IClient client) {
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IClientNotify listener = listeners.get(i);
			listener.onClientConnect(client);
		}
	}

	public void notifyClientDisconnect(IClient client) {
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IClientNotify listener = listeners.get(i);
			listener.onClientDisconnect(client);
		}
	}

	public void notifyClientAccept(IClient client) {
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IClientNotify listener = listeners.get(i);
			listener.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client) {
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IClientNotify listener = listeners.get(i);
			listener.onClientReject(client);
		}
	}

	/**
	 * Stream listeners live in the stream map, not in this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener) {
		streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener) {
		streams.removeMediaStreamListener(listener);
	}

	public void addSharedObjectListener(ISharedObjectNotify listener, boolean isPersistent) {
		(isPersistent ? persistentSharedObjects : sharedObjects).addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean isPersistent) {
		(isPersistent ? persistentSharedObjects : sharedObjects).removeSharedObjectListener(listener);
	}

	/**
	 * Copies clients, RTP sessions and HTTP sessions under one read lock, skipping empty
	 * collections, then folds each into the aggregate counter outside the lock. The counter object
	 * itself is returned, not a copy, so later updates show through it.
	 */
	public IOPerformanceCounter updateIOPerformance() {
		List<IClient> clientsTemp = null;
		List<RTPSession> rtpsessionsTemp = null;
		List<IHTTPStreamerSession> httpSessionsTemp = null;

		clientsLock.readLock().lock();
		try {
			if (clients.size() > 0) {
				clientsTemp = new ArrayList<IClient>();
				clientsTemp.addAll(clients);
			}

			if (rtpSessions.size() > 0) {
				rtpsessionsTemp = new ArrayList<RTPSession>();
				rtpsessionsTemp.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0) {
				httpSessionsTemp = new ArrayList<IHTTPStreamerSession>();
				httpSessionsTemp.addAll(httpStreamerSessions);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 17*7) + e.toString());
			e.printStackTrace();
		} finally {
			clientsLock.readLock().unlock();
		}

		// Each client is cast to Client; a connection of another type would throw
		// ClassCastException here, outside any try.
		if (clientsTemp != null) {
			for (IClient client : clientsTemp) {
				((Client) client).addIOPerformance(ioPerformanceCounter);
			}
		}
		if (httpSessionsTemp != null) {
			for (IHTTPStreamerSession httpSession : httpSessionsTemp) {
				httpSession.addIOPerformance(ioPerformanceCounter);
			}
		}
		if (rtpsessionsTemp != null) {
			for (RTPSession rtpSession : rtpsessionsTemp) {
				rtpSession.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	/**
	 * Refreshes one per-protocol slot. The slot index is used before the lock, so a value outside
	 * 0 to 7 throws ArrayIndexOutOfBoundsException; slots 5 to 7 gather nothing here and are
	 * returned unchanged.
	 */
	public IOPerformanceCounter updateIOPerformance(int protocol) {
		List<IClient> clientsTemp = null;
		List<RTPSession> rtpsessionsTemp = null;
		List<IHTTPStreamerSession> httpSessionsTemp = null;

		IOPerformanceCounter ioPerformanceTemp = ioPerformanceCounters[protocol];

		clientsLock.readLock().lock();
		try {
			// Slot 0 takes clients and slot 1 takes RTP sessions; each copy is made only for its
			// own slot.
			if (protocol == 0 && clients.size() > 0) {
				clientsTemp = new ArrayList<IClient>();
				clientsTemp.addAll(clients);
			}

			if (protocol == 1 && rtpSessions.size() > 0) {
				rtpsessionsTemp = new ArrayList<RTPSession>();
				rtpsessionsTemp.addAll(rtpSessions);
			}

			// Slots 2, 3 and 4 map to HTTP session protocols 1, 0 and 2; removeHTTPStreamerSession
			// uses the same pairing when folding a departing session in.
			if (protocol == 2 || protocol == 3 || protocol == 4) {
				// map the counter slot to the HTTP session protocol
				int httpProtocol = -1;
				switch (protocol) {
					case 2:
						httpProtocol = 1;
						break;
					case 3:
						httpProtocol = 0;
						break;
					case 4:
						httpProtocol = 2;
						break;
					default:
						break;
				}
				if (httpProtocol >= 0 && httpProtocol < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[httpProtocol].size() > 0) {
					httpSessionsTemp = new ArrayList<IHTTPStreamerSession>();
					httpSessionsTemp.addAll(httpStreamerSessionsByProtocol[httpProtocol]);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 906/241) + e.toString());
			e.printStackTrace();
		} finally {
			clientsLock.readLock().unlock();
		}

		if (clientsTemp != null) {
			for (IClient client : clientsTemp) {
				((Client) client).addIOPerformance2(ioPerformanceTemp);
			}
		}
		if (httpSessionsTemp != null) {
			for (IHTTPStreamerSession httpSession : httpSessionsTemp) {
				httpSession.addIOPerformance2(ioPerformanceTemp);
			}
		}
		if (rtpsessionsTemp != null) {
			for (RTPSession rtpSession : rtpsessionsTemp) {
				rtpSession.addIOPerformance2(ioPerformanceTemp);
			}
		}

		return ioPerformanceTemp;
	}

	/**
	 * Refreshes the slot, clones it and passes the clone and the previous snapshot to
	 * addDifference on the caller's counter, then keeps the clone as the next base. The snapshots
	 * belong to the instance, not to a caller, so two callers polling the same slot each get only
	 * the change since the other's last call.
	 */
	public IOPerformanceCounter addIOPerformance(int protocol, IOPerformanceCounter ioPerformance) {
		updateIOPerformance(protocol);
		IOPerformanceCounter ioPerformanceTemp = ioPerformanceCounters[protocol].clone();
		// On the first call for a slot the previous snapshot is still null and is passed that way.
		ioPerformance.addDifference(ioPerformanceTemp, lastIOPerformanceSnapshots[protocol]);
		lastIOPerformanceSnapshots[protocol] = ioPerformanceTemp;
		return ioPerformanceCounters[protocol];
	}

	/**
	 * Same clone-and-difference scheme over the aggregate counter, with its own single snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance) {
		updateIOPerformance();
		IOPerformanceCounter ioPerformanceTemp = ioPerformanceCounter.clone();
		ioPerformance.addDifference(ioPerformanceTemp, lastIOPerformanceSnapshot);
		lastIOPerformanceSnapshot = ioPerformanceTemp;
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter() {
		return ioPerformanceCounter;
	}

	/**
	 * Returns the live slot object without refreshing it; call updateIOPerformance(int) first for
	 * current figures.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int protocol) {
		return ioPerformanceCounters[protocol];
	}

	/**
	 * These message getters read the aggregate counter as last updated; none of them triggers an
	 * update.
	 */
	public long getMessagesInCount() {
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate() {
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount() {
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate() {
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes() {
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate() {
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes() {
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate() {
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	/**
	 * Index 0 to 7 by connection type; ConnectionNotifier keeps these counts current.
	 */
	public ConnectionCounterSimple getConnectionCounter(int protocol) {
		return connectionCounters[protocol];
	}

	public IConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}

	public String getDateStarted() {
		return uptimeTimer.getDateString();
	}

	public String getTimeRunning() {
		return uptimeTimer.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return uptimeTimer.getTimeSeconds();
	}

	/**
	 * Publishes the uptime in seconds as a global log value; for example 90500 ms of uptime logs
	 * 90.5.
	 */
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 213/58), new Double(uptimeTimer.getTime()/1000.0));
	}

	public long getClientRemoveTime() {
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime) {
		this.clientRemoveTime = clientRemoveTime;
	}

	/**
	 * Converts the parameters to AMF once and reuses the same array for every client; null entries
	 * in the given list are skipped, and each entry is cast to Client.
	 */
	public void broadcastMsg(List<IClient> clients, String functionName) {
		broadcastMsg(clients, functionName, (Object[]) null);
	}

	public void broadcastMsg(List<IClient> clients, String functionName, Object... params) {
		AMFData[] paramData = AMFUtils.convertParams(params);

		Iterator<IClient> iterator = clients.iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			if (client == null)
				continue;
			client.callInternal(functionName, null, paramData);
		}
	}

	public void broadcastMsg(String functionName) {
		broadcastMsg(functionName, (Object[]) null);
	}

	/**
	 * Copies the clients list under the read lock and sends outside it, so slow sends never hold
	 * clientsLock; unlike the list overload this one does not skip null entries.
	 */
	public void broadcastMsg(String functionName, Object... params) {
		AMFData[] paramData = AMFUtils.convertParams(params);

		List<Client> clientArray = null;
		clientsLock.readLock().lock();
		try {
			clientArray = new ArrayList<Client>((List) clients);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 15*21) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}

		Iterator<Client> iterator = clientArray.iterator();
		while (iterator.hasNext()) {
			Client client = iterator.next();
			client.callInternal(functionName, null, paramData);
		}
	}

	/**
	 * Removes any earlier registration of the stream first, so a stream is filed under at most one
	 * name. Example: a stream added as a and then as b leaves a's list empty, which drops a, and
	 * then appears once under b.
	 */
	public void addPlayStreamByName(IMediaStream playStream, String streamName) {
		synchronized (playStreamsByName) {
			removePlayStreamByName(playStream);
			playStreamNames.put(playStream, streamName);
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null) {
				streams.add(playStream);
			} else {
				streams = new ArrayList<IMediaStream>();
				streams.add(playStream);
				playStreamsByName.put(streamName, streams);
			}
		}
	}

	/**
	 * An unregistered stream returns at once; a list left empty is removed so the counts map never
	 * holds zero entries.
	 */
	public void removePlayStreamByName(IMediaStream playStream) {
		synchronized (playStreamsByName) {
			String streamName = playStreamNames.get(playStream);
			if (streamName == null)
				return;

			playStreamNames.remove(playStream);
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null) {
				streams.remove(playStream);

				if (streams.size() == 0) {
					playStreamsByName.remove(streamName);
				}
			}
		}
	}

	/**
	 * Builds a fresh name-to-count map under the monitor; every listed name has at least one
	 * stream because empty lists are removed.
	 */
	public Map<String, Integer> getPlayStreamCountsByName() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		synchronized (playStreamsByName) {
			Set<String> names = playStreamsByName.keySet();
			for (String name : names) {
				result.put(name, new Integer(playStreamsByName.get(name).size()));
			}
		}
		return result;
	}

	public int getPlayStreamCount(String streamName) {
		int result = 0;
		synchronized (playStreamsByName) {
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null) {
				result = streams.size();
			}
		}
		return result;
	}

	/**
	 * Returns a copy of the streams, or null rather than an empty list when the name has none.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName) {
		List<IMediaStream> result = null;
		synchronized (playStreamsByName) {
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null) {
				result = new ArrayList<IMediaStream>(streams);
			}
		}
		return result;
	}

	public MediaCasterStreamMap getMediaCasterStreams() {
		return mediaCasterStreams;
	}

	public void doWatchdog() {
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount() {
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions() {
		return this.modFunctions;
	}

	public ModuleList getModuleList() {
		return this.moduleList;
	}

	public Object getModuleInstance(String moduleName) {
		Object result = null;
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
			result = moduleItem.getInstance();
		return result;
	}

	/**
	 * -1 when no stream of that name exists in the stream map; otherwise the stream's source id.
	 */
	public int getPublishStreamIdByName(String streamName) {
		IMediaStream stream = streams.getStream(streamName);
		return stream == null ? -1 : stream.getSrc();
	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int value) {
		applicationTimeout = value;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int value) {
		pingTimeout = value;
	}

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int value) {
		validationFrequency = value;
	}

	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl() {
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString() {
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString) {
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains() {
		return allowDomains;
	}

	public void setAllowDomains(String[] allowedDomains) {
		this.allowDomains = allowedDomains;
	}

	/**
	 * Null clears the list. Otherwise the string is split on a fixed separator, each piece trimmed
	 * and empty pieces dropped; when nothing remains the field stays null rather than an empty
	 * array, so an input made only of separators and spaces clears it.
	 */
	public void parseAllowDomains(String allowedDomains) {
		if (allowedDomains == null) {
			this.allowDomains = null;
			return;
		}

		this.allowDomains = null;
		List<String> domainList = new ArrayList<String>();
		String temp[] = allowedDomains.split(Base64.lastIndexOf(-46 - -8, ""));
		for (int i = 0; i < temp.length; i++) {
			String s = temp[i].trim();
			if (s.length() > 0)
				domainList.add(s);
		}
		if (domainList.size() > 0) {
			this.allowDomains = (String[]) domainList.toArray(new String[0]);
		}
	}

	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int value) {
		clientIdleFrequency = value;
	}

	/**
	 * Builds a variable map of the virtual host's name and home path when a host exists, plus the
	 * application and instance names, and expands those variables and environment variables in the
	 * given path through SystemUtils, logging the before and after strings at debug level.
	 */
	public String decodeStorageDir(String strStorageDir) {
		Map<String, String> mapStorageParams = new HashMap<String, String>();
		if (getVHost() != null) {
			mapStorageParams.put(JSON.endsWith("", 63+34), getVHost().getName());
			mapStorageParams.put(JSON.endsWith("", 40+109), getVHost().getHomePath());
		}
		mapStorageParams.put(JSON.endsWith("", 12+67), getApplication().getName());
		if (this != null) {
			mapStorageParams.put(Base64.lastIndexOf(-63 - -3, ""), getName());
		}
		String result = SystemUtils.expandEnvironmentVariables(strStorageDir, mapStorageParams);
		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 61*33) + strStorageDir + "" + result);
		return result;
	}

	// Creates each missing directory of the path, walking up at most maxStorageDirDepth levels.
	private final void ensureDirectoryExists(String strStorageDir) {
		if (maxStorageDirDepth <= 0)
			return;

		List<String> tmpList = new ArrayList<String>();
		String dirPath = strStorageDir.replace("", "");
		File fileObj = new File(dirPath);
		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 11*35) + fileObj);
		// Paths beginning with a fixed prefix are left alone and nothing is created for them.
		if (dirPath.startsWith(JSON.endsWith("", 23*3)))
			return;

		int depth = 0;
		while (true) {
			if (fileObj.exists())
				break;

			String parentDirPath = fileObj.getParent();

			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(59+70, "") + parentDirPath);
			if (parentDirPath == null)
				break;

			String tmpDir = fileObj.toString().substring(parentDirPath.length(), fileObj.toString().length());
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(57 - -49, "") + tmpDir);
			tmpList.add(0, tmpDir);
			fileObj = new File(parentDirPath);

			// Reaching the depth limit logs a warning and the check after the loop returns before
			// any directory is made; with the default of 25, a path of 25 or more missing levels
			// creates nothing.
			if (++depth >= maxStorageDirDepth) {
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(53 - -21, "") + maxStorageDirDepth + Base64.lastIndexOf(41*15, "") + strStorageDir);
				break;
			}
		}
		if (depth >= maxStorageDirDepth)
			return;

		// Creation starts from the absolute path of the deepest level reached, so a relative
		// target is rebuilt under the working directory; only an exception stops the loop, and a
		// false return from mkdir does not.
		String tmpPath = fileObj.getAbsolutePath();
		for (String tmpDir : tmpList) {
			tmpPath += tmpDir;
			fileObj = new File(tmpPath);
			try {
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(669/192, "") + fileObj);
				fileObj.mkdir();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(83+104, "") + tmpPath + Base64.lastIndexOf(53*49, "") + e.toString());
				break;
			}
		}
	}

	public String getStreamStorageDir() {
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path and makes its directories at once; the get*Path methods use this
	 * value instead of their default whenever it is non-empty.
	 */
	public void setStreamStorageDir(String value) {
		streamStorageDir = decodeStorageDir(value);
		ensureDirectoryExists(streamStorageDir);
	}

	public String getStreamKeyDir() {
		return streamKeyDir;
	}

	public void setStreamKeyDir(String value) {
		streamKeyDir = decodeStorageDir(value);
		ensureDirectoryExists(streamKeyDir);
	}

	public String getRsoStorageDir() {
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String value) {
		rsoStorageDir = decodeStorageDir(value);
		ensureDirectoryExists(rsoStorageDir);
	}

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}
	
	/**
	 * A null RTP-specific method falls back to the default authentication method; the play getter
	 * below works the same way.
	 */
	public String getRTPPublishAuthenticationMethod() {
		return rtpPublishAuthenticationMethod!=null ? rtpPublishAuthenticationMethod : defaultAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String authenticationMethod) {
		this.rtpPublishAuthenticationMethod = authenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod() {
    	return rtpPlayAuthenticationMethod!=null ? rtpPlayAuthenticationMethod : defaultAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String authenticationMethod) {
		this.rtpPlayAuthenticationMethod = authenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime() {
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int value) {
		rtpMaxRTCPWaitTime = value;
	}

	public int getRTPAVSyncMethod() {
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int value) {
		rtpAVSyncMethod = value;
	}

	/**
	 * Copies the sessions filed under the stream name; registerPlayRTPSession fills that index,
	 * while addRTPSession does not.
	 */
	public List<RTPSession> getRTPSessions(String streamName) {
		List<RTPSession> retm = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try {
			List<RTPSession> rl = rtpSessionsByName.get(streamName);
			if (rl != null) {
				retm.addAll(rl);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 1377/198) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retm;
	}

	public List<RTPSession> getRTPSessions() {
		List<RTPSession> retm = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try {
			retm.addAll(rtpSessions);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(892/195, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retm;
	}

	/**
	 * Counts per stream name under the read lock; empty lists are removed on session removal, so
	 * each count is at least one.
	 */
	public Map<String, Integer> getRTPSessionCountsByName() {
		Map<String, Integer> retm = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try {
			Set<String> keys = rtpSessionsByName.keySet();
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				String streamName = iterator.next();
				retm.put(streamName, new Integer(rtpSessionsByName.get(streamName).size()));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(1569/254, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retm;
	}

	public int getRTPSessionCount(String streamName) {
		int retv = 0;

		clientsLock.readLock().lock();
		try {
			List<RTPSession> rl = rtpSessionsByName.get(streamName);
			if (rl != null) {
				retv = rl.size();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(37*21, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retv;
	}

	public int getRTPSessionCount() {
		int retv = 0;

		clientsLock.readLock().lock();
		try {
			retv = rtpSessions.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-6 - -20, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retv;
	}

	/**
	 * Adds the session and raises the total with no duplicate check and no name indexing;
	 * registerPlayRTPSession does both.
	 */
	public void addRTPSession(RTPSession rtpSession) {
		clientsLock.writeLock().lock();
		try {
			totalClientCount++;
			rtpSessions.add(rtpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 114+56) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Files the session under its RTSP stream's name when it has one, then adds it to the flat
	 * list only if absent, raising the total only in that case; after addRTPSession has already
	 * listed it, this call adds the name entry without counting it again.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession) {
		clientsLock.writeLock().lock();
		try {
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null) {
				String streamName = rtpStream.getStreamName();
				if (streamName != null) {
					List<RTPSession> rl = rtpSessionsByName.get(streamName);
					if (rl == null) {
						rl = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, rl);
					}
					if (!rl.contains(rtpSession))
						rl.add(rtpSession);
				}
			}

			if (!rtpSessions.contains(rtpSession)) {
				totalClientCount++;
				rtpSessions.add(rtpSession);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(115/37, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's IO into the aggregate and slot 1 before removal, so its traffic stays in
	 * the totals, then drops it from the name index by its current stream name, removing the list
	 * when it empties, and records the removal time.
	 */
	public void removeRTPSession(RTPSession rtpSession) {
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		try {
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null) {
				String streamName = rtpStream.getStreamName();
				if (streamName != null) {
					List<RTPSession> rl = rtpSessionsByName.get(streamName);
					if (rl != null) {
						rl.remove(rtpSession);

						int rlSize = rl.size();
						if (rlSize <= 0) {
							rtpSessionsByName.remove(streamName);
						}
					}
				}
			}

			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-59-25, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol outside 0 to 6 yields an empty list rather than an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol) {
		List<IHTTPStreamerSession> retm = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
				retm.addAll(httpStreamerSessionsByProtocol[protocol]);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 33+127) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retm;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions() {
		List<IHTTPStreamerSession> retm = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try {
			retm.addAll(httpStreamerSessions);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(216/45, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retm;
	}

	/**
	 * The range check uses the list array's length; the name-map array has the same seven entries,
	 * so the index is valid for both.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName) {
		List<IHTTPStreamerSession> retm = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length) {
				List<IHTTPStreamerSession> rl = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (rl != null) {
					retm.addAll(rl);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -36-39) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retm;
	}

	/**
	 * Joins the sessions for the name across all seven protocol maps; a session appears once,
	 * under the protocol it was added with.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName) {
		List<IHTTPStreamerSession> retm = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try {
			for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++) {
				List<IHTTPStreamerSession> rl = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (rl != null) {
					retm.addAll(rl);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 55*43) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retm;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol) {
		Map<String, Integer> retm = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length) {
				Set<String> keys = httpStreamerSessionsByProtocolAndName[protocol].keySet();
				Iterator<String> iterator = keys.iterator();
				while (iterator.hasNext()) {
					String streamName = iterator.next();
					retm.put(streamName, new Integer(httpStreamerSessionsByProtocolAndName[protocol].get(streamName).size()));
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 22-13) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retm;
	}

	/**
	 * Sums the per-protocol list sizes for the name, matching the length of
	 * getHTTPStreamerSessions(String).
	 */
	public int getHTTPStreamerSessionCount(String streamName) {
		int retv = 0;

		clientsLock.readLock().lock();
		try {
			for (int i = 0; i < httpStreamerSessionsByProtocolAndName.length; i++) {
				List<IHTTPStreamerSession> rl = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (rl != null) {
					retv += rl.size();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 501/116) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retv;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName) {
		int retv = 0;

		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length) {
				List<IHTTPStreamerSession> rl = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (rl != null) {
					retv = rl.size();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 33*55) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retv;
	}

	public int getHTTPStreamerSessionCount(int protocol) {
		int retv = 0;

		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length) {
				retv = httpStreamerSessionsByProtocol[protocol].size();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -63 - -17) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retv;
	}

	public int getHTTPStreamerSessionCount() {
		int retv = 0;

		clientsLock.readLock().lock();
		try {
			retv = httpStreamerSessions.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-21 - -41, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retv;
	}

	/**
	 * Raises the total on every call, even for a session already listed, while the flat list,
	 * protocol list and name list each refuse duplicates. A session whose protocol is outside 0 to
	 * 6 goes only into the flat list.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession) {
		clientsLock.writeLock().lock();
		try {
			totalClientCount++;

			if (!httpStreamerSessions.contains(httpSession))
				httpStreamerSessions.add(httpSession);

			int protocol = httpSession.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length) {
				if (!httpStreamerSessionsByProtocol[protocol].contains(httpSession))
					httpStreamerSessionsByProtocol[protocol].add(httpSession);

				String streamName = httpSession.getStreamName();
				if (streamName != null) {
					List<IHTTPStreamerSession> rl = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (rl == null) {
						rl = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[protocol].put(streamName, rl);
					}
					if (!rl.contains(httpSession))
						rl.add(httpSession);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(5*59, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's IO into the aggregate and, by protocol, into slot 3 for protocol 0, slot
	 * 2 for 1, slot 4 for 2 and slot 6 for 4; other protocols reach only the aggregate. Removal
	 * from the flat list, protocol list and name map follows under the write lock.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpSession) {
		try {
			httpSession.addIOPerformance(ioPerformanceCounter);
			int protocol = httpSession.getSessionProtocol();
			if (protocol == 0) {
				httpSession.addIOPerformance2(ioPerformanceCounters[3]);
			} else if (protocol == 1) {
				httpSession.addIOPerformance2(ioPerformanceCounters[2]);
			} else if (protocol == 2) {
				httpSession.addIOPerformance2(ioPerformanceCounters[4]);
			} else if (protocol == 4) {
				httpSession.addIOPerformance2(ioPerformanceCounters[6]);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 1425/238) + e.toString());
		}

		clientsLock.writeLock().lock();
		try {
			clientRemoveTime = System.currentTimeMillis();

			httpStreamerSessions.remove(httpSession);

			int protocol = httpSession.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length) {
				httpStreamerSessionsByProtocol[protocol].remove(httpSession);

				String streamName = httpSession.getStreamName();
				if (streamName != null) {
					List<IHTTPStreamerSession> rl = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (rl != null) {
						rl.remove(httpSession);

						int rlSize = rl.size();
						if (rlSize <= 0) {
							httpStreamerSessionsByProtocolAndName[protocol].remove(streamName);
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 768/190) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Publishers share clientsLock with the sessions, so this copy and the counts stay consistent
	 * with session changes.
	 */
	public List<Publisher> getPublishers() {
		List<Publisher> retm = new ArrayList<Publisher>();

		clientsLock.readLock().lock();
		try {
			retm.addAll(publishers);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 35*55) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retm;
	}

	public int getPublisherCount() {
		int retv = 0;

		clientsLock.readLock().lock();
		try {
			retv = publishers.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -20-47) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retv;
	}

	public void addPublisher(Publisher publisher) {
		clientsLock.writeLock().lock();
		try {
			publishers.add(publisher);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(24-8, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher) {
		clientsLock.writeLock().lock();
		try {
			publishers.remove(publisher);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(104+113, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties() {
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties() {
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties() {
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties() {
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties() {
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties() {
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties() {
		return transcoderProperties;
	}
	
	public WMSProperties getHTTPStreamerProperties() {
		return this.httpStreamerProperties;
	}

	public WMSProperties getDvrProperties() {
		return dvrProperties;
	}
	
	public int getMaxStorageDirDepth() {
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth) {
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper() {
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper fileMapper) {
		this.streamFileMapper = fileMapper;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string and rebuilds the name list: the value is split on a fixed separator,
	 * pieces are trimmed and empty ones skipped. A name with no definition on the virtual host
	 * logs a warning but is still added; null clears the list. Readers use
	 * containsLiveStreamPacketizer under the same monitor.
	 */
	public void setLiveStreamPacketizerList(String value) {
		this.liveStreamPacketizerList = value;

		String liveStreamPacketizerNamesTemp[] = null;
		if (value != null) {
			liveStreamPacketizerNamesTemp = value.replace("", "").replace("", "").split(Base64.lastIndexOf(1625/244, ""));
		}
		
		IVHost vHost = getVHost();
		LiveStreamPacketizerList packetizers = null;
		if (vHost != null) {
			packetizers = vHost.getLiveStreamPacketizerList();
		}

		synchronized (liveStreamPacketizerNames) {
			liveStreamPacketizerNames.clear();
			if (liveStreamPacketizerNamesTemp != null) {
				for (int i = 0; i < liveStreamPacketizerNamesTemp.length; i++) {
					String s = liveStreamPacketizerNamesTemp[i].trim();
					if (s.length() <= 0)
						continue;
					
					if (packetizers != null && !packetizers.containsLiveStreamPacketizerDef(s))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 103+59) + getApplication().getName() + "" + getName() + Base64.lastIndexOf(567/133, "") + s);
					
					liveStreamPacketizerNames.add(s);
				}
			}
		}
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing and warning rules as the packetizer list, checked against the host's transcoder
	 * definitions.
	 */
	public void setLiveStreamTranscoderList(String value) {
		this.liveStreamTranscoderList = value;

		String liveStreamTranscoderNamesTemp[] = null;
		if (value != null) {
			liveStreamTranscoderNamesTemp = value.replace("", "").replace("", "").split(JSON.endsWith("", -33 - -38));
		}
		
		IVHost vHost = getVHost();
		LiveStreamTranscoderList transcoders = null;
		if (vHost != null) {
			transcoders = vHost.getLiveStreamTranscoderList();
		}

		synchronized (liveStreamTranscoderNames) {
			liveStreamTranscoderNames.clear();
			if (liveStreamTranscoderNamesTemp != null) {
				for (int i = 0; i < liveStreamTranscoderNamesTemp.length; i++) {
					String s = liveStreamTranscoderNamesTemp[i].trim();
					if (s.length() <= 0)
						continue;
					
					if (transcoders != null && !transcoders.containsLiveStreamTranscoderDef(s))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(17 - -57, "") + getApplication().getName() + "" + getName() + Base64.lastIndexOf(57*63, "") + s);

					liveStreamTranscoderNames.add(s);
				}
			}
		}
	}
	
	public String getHTTPStreamerList() {
		return this.httpStreamerList;
	}

	/**
	 * Same parsing and warning rules, checked against the host's HTTP streamer definitions;
	 * containsHTTPStreamer reads the result.
	 */
	public void setHTTPStreamerList(String value) {
		this.httpStreamerList = value;

		String httpStreamerNamesTemp[] = null;
		if (value != null) {
			httpStreamerNamesTemp = value.replace("", "").replace("", "").split(JSON.endsWith("", 430/120));
		}
		
		IVHost vHost = getVHost();
		HTTPStreamerList httpStreamers = null;
		if (vHost != null) {
			httpStreamers = vHost.getHTTPStreamerList();
		}

		synchronized (httpStreamerNames) {
			httpStreamerNames.clear();
			if (httpStreamerNamesTemp != null) {
				for (int i = 0; i < httpStreamerNamesTemp.length; i++) {
					String s = httpStreamerNamesTemp[i].trim();
					if (s.length() <= 0)
						continue;
					
					if (httpStreamers != null && !httpStreamers.containsHTTPStreamerDef(s))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(-43+60, "") + getApplication().getName() + "" + getName() + Base64.lastIndexOf(712/156, "") + s);

					httpStreamerNames.add(s);
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the trimmed names kept by the matching setter; the three
	 * methods below work the same way.
	 */
	public boolean containsHTTPStreamer(String name) {
		boolean result = false;
		synchronized (httpStreamerNames) {
			result = httpStreamerNames.contains(name);
		}
		return result;
	}
	
	public boolean containsLiveStreamPacketizer(String name) {
		boolean result = false;
		synchronized (liveStreamPacketizerNames) {
			result = liveStreamPacketizerNames.contains(name);
		}
		return result;
	}

	public boolean containsDvrRecorder(String name) {
		boolean result = false;
		synchronized (dvrRecorderNames) {
			result = dvrRecorderNames.contains(name);
		}
		return result;
	}
	
	public boolean containsLiveStreamTranscoder(String name) {
		boolean result = false;
		synchronized (liveStreamTranscoderNames) {
			result = liveStreamTranscoderNames.contains(name);
		}
		return result;
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider() {
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider) {
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the streamer name. On a miss with create true, it finds the
	 * host's definition, loads its context class by name, creates it with its no-argument
	 * constructor, casts and inits it with this instance; each missing piece logs a warning. Only
	 * successful results are cached, so a failure is retried on the next call.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean create) {
		IHTTPStreamerApplicationContext result = null;
		synchronized (httpStreamerContexts) {
			result = httpStreamerContexts.get(httpStreamerName);
			if (result == null && create) {
				IVHost vHost = getVHost();
				if (vHost == null) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 192/46));
				}
				else {
					HTTPStreamerList httpStreamerList = vHost.getHTTPStreamerList();
					if (httpStreamerList == null) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(11*53, ""));
					}
					else {
						HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
						if (httpStreamerItem == null) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 682/143) + httpStreamerName);
						}
						else {
							String acClassName = httpStreamerItem.getApplicationContextClass();
							if (acClassName == null) {
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 35-29) + httpStreamerName);
							}
							else {
								try {
									Class<?> theClass = Class.forName(acClassName);
									if (theClass != null)
									{
										// newInstance needs a public no-argument constructor, and
										// the cast fails unless the class implements
										// IHTTPStreamerApplicationContext; either failure lands in
										// the catch and leaves result null.
										Object theObject = theClass.newInstance();								
										result = (IHTTPStreamerApplicationContext)theObject;
										result.init(this, httpStreamerItem);
									}
									else {
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 76-45) + httpStreamerName + Base64.lastIndexOf(17*27, ""));
									}
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(38-33, "") + httpStreamerName + JSON.endsWith("", 39*61) + e.toString());
								}
								
								// The map lock is still held during init, so concurrent callers
								// wait and only one context per name is created and stored.
								if (result != null)
									httpStreamerContexts.put(httpStreamerName, result);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * The list is created on first use, so adding a range turns port checking on; until then every
	 * port is rejected.
	 */
	public void addRTPIncomingDatagramPortRange(int lowerPort, int upperPort) {
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(lowerPort, upperPort));
	}
	
	public void addRTPIncomingDatagramPortAll() {
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * A null list rejects all ports; a single range is checked directly, and otherwise the port is
	 * accepted if any range accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port) {
		if (rtpIncomingDatagramPortRanges == null) {
			return false;
		} else {
			if (rtpIncomingDatagramPortRanges.size() == 1) {
				DatagramPortRange portRange = rtpIncomingDatagramPortRanges.get(0);
				return portRange.isValid(port);
			}
		}

		boolean result = false;
		for (DatagramPortRange portRange : rtpIncomingDatagramPortRanges) {
			if (portRange.isValid(port)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * The file is looked up under getStreamStoragePath, which may create the default storage
	 * directories as a side effect.
	 */
	public String readAppInstConfig(String configFileLocalPath) {
		String result = Server.readXMLConfig(getStreamStoragePath() + "" + configFileLocalPath);
		return result;
	}

	public boolean writeAppInstConfig(String configFileLocalPath, String configData) {
		boolean result = Server.writeXMLConfig(getStreamStoragePath() + "" + configFileLocalPath, configData);
		return result;
	}

	/**
	 * The default control packetizes every stream; a replacement set through
	 * setLiveStreamPacketizerControl can narrow this.
	 */
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream) {
		return true;
	}

	/**
	 * Streams that are themselves transcoder output are refused, so results are never fed back
	 * into a transcoder.
	 */
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream) {
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() {
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl) {
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl() {
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl) {
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	public boolean resetMediaCasterStream(String casterUriIn) {
		return resetMediaCasterStream(casterUriIn, JSON.endsWith("", 748/114));
	}
	
	/**
	 * For the media-list content type, parses the list, takes its first segment and collects the
	 * unique names of renditions of type 9 that are not audio-only into a name group registered
	 * with the stream map; other types use the tags joined to the URI as the one name. Each name
	 * with a caster is force-reset, and a missing one is logged. The result is true unless the
	 * initial assignment is the only one reached.
	 */
	public boolean resetMediaCasterStream(String casterUriIn, String wowzaTags) {
		boolean result = true;
		IApplicationInstance appInstance = this;
		
		try {
			// Handle multi-bit rate
			List<String> renditionNameList = new ArrayList<String>();
			int mediaReaderType = appInstance.getMediaReaderContentType(wowzaTags);
			if (mediaReaderType == 2) {
				MediaList transMediaList = null;
				try {
					transMediaList = MediaListUtils.parseMediaList(appInstance, casterUriIn, wowzaTags, null);
					if (transMediaList == null) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(51+12, "") + appInstance.getContextStr() + JSON.endsWith("", 524/96));
					}
					else {
						MediaListSegment mediaListSegment = transMediaList.getFirstSegment();
						if (mediaListSegment == null) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(714/203, "") + appInstance.getContextStr() + Base64.lastIndexOf(122-95, ""));
						}
						else {
							List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
							int numRenditions = renditionList.size();
							if (numRenditions <= 0) {
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(69-48, "") + appInstance.getContextStr() + JSON.endsWith("", 61*61));
							}
							else {
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(casterUriIn);
								nameGroup.setMediaList(transMediaList);
								
								for(int i=0;i<renditionList.size();i++) {
									MediaListRendition rendition = renditionList.get(i);
									
									int renditionType = rendition.getType();
									// Only renditions of type 9 with video are kept; a name seen
									// before is skipped so the group holds each name once.
									if (renditionType != 9)
										continue;
									if (rendition.isWowzaAudioOnly())
										continue;
									
									String renditionName = rendition.getName();
									if (!renditionNameList.contains(renditionName)) {
										renditionNameList.add(renditionName);
										nameGroup.add(renditionName);
									}
								}
								streams.addNameGroup(nameGroup);
							}
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 21 - -42) + appInstance.getContextStr() + Base64.lastIndexOf(55-23, "") + e.toString());
				}
			}
			else {
				renditionNameList.add(wowzaTags + "" + casterUriIn);
			}
			
			MediaCasterStreamMap mcStreams = appInstance.getMediaCasterStreams();
			result = true;
			for(int i=0;i<renditionNameList.size();i++) {
				String streamGroupName = renditionNameList.get(i);
				
				MediaCasterStreamItem mcItem = mcStreams.getMediaCaster(streamGroupName);
				if (mcItem != null) {
					IMediaCaster mediaCaster = mcItem.getMediaCaster();
					mediaCaster.forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf(-2+3, "") + appInstance.getContextStr() + Base64.lastIndexOf(44+20, "") + streamGroupName);
				}
				else {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf(17*27, "") + appInstance.getContextStr() + Base64.lastIndexOf(82+108, "") + streamGroupName);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(218/61, "") + appInstance.getContextStr() + JSON.endsWith("", 49*55) + e.toString());
		}
		
		return result;
	}

	/**
	 * Splits the URI into the media part and tags with ModuleUtils.decodeStreamExtension and
	 * passes connectInfo on as the caster name to the three-argument overload.
	 */
	public boolean startMediaCasterStream(String uri, String connectInfo)
	{
		String lastPartKey = Base64.lastIndexOf(293/64, "");
		String fileName = "";
		String[] fileAndQS = ModuleUtils.decodeStreamExtension(uri,lastPartKey);
		String mediaUri = fileAndQS[0];
		String wowzaTags = fileAndQS[1];
		
		boolean haveContentType = mediaUri.indexOf(Base64.lastIndexOf(13*53, "")) >= 0;

		boolean result = false;
		
		int debugPeriodIdx = mediaUri.indexOf("");
		if (!haveContentType && debugPeriodIdx >= 0) {
			fileName = mediaUri.substring(debugPeriodIdx+1);
			mediaUri = mediaUri.substring(0, debugPeriodIdx);
		}

		result = startMediaCasterStream(mediaUri, wowzaTags, connectInfo);
		
		return result;
	}
	
	
	/**
	 * Expands a media list into rendition names the same way resetMediaCasterStream does, then
	 * checks the caster name against the host's media-caster definitions. An unknown caster logs a
	 * warning and returns false; otherwise every name is started and the result turns false if any
	 * start fails. Example: three renditions where the second fails are all attempted and the call
	 * returns false.
	 */
	public boolean startMediaCasterStream(String casterUriIn, String wowzaTags, String casterName) {
		boolean result = false;
		IApplicationInstance appInstance = this;
		
		try {
			List<String> renditionNameList = new ArrayList<String>();
			int mediaReaderType = appInstance.getMediaReaderContentType(wowzaTags);
			if (mediaReaderType == 2) {
				MediaList transMediaList = null;
				try {
					transMediaList = MediaListUtils.parseMediaList(appInstance, casterUriIn, wowzaTags, null);
					if (transMediaList == null) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 62 - -36) + appInstance.getContextStr() + JSON.endsWith("", 62+38));
					}
					else {
						MediaListSegment mediaListSegment = transMediaList.getFirstSegment();
						if (mediaListSegment == null) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 942/171) + appInstance.getContextStr() + JSON.endsWith("", 4+49));
						}
						else {
							List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
							int numRenditions = renditionList.size();
							if (numRenditions <= 0) {
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(19+101, "") + appInstance.getContextStr() + JSON.endsWith("", 55*19));
							}
							else {
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(casterUriIn);
								nameGroup.setMediaList(transMediaList);
								
								for(int i=0;i<renditionList.size();i++) {
									MediaListRendition rendition = renditionList.get(i);
									
									int renditionType = rendition.getType();
									if (renditionType != 9)
										continue;
									if (rendition.isWowzaAudioOnly())
										continue;
									
									String renditionName = rendition.getName();
									if (!renditionNameList.contains(renditionName)) {
										renditionNameList.add(renditionName);
										nameGroup.add(renditionName);
									}
								}
								
								streams.addNameGroup(nameGroup);
							}
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 43*21) + appInstance.getContextStr() + Base64.lastIndexOf(35*39, "") + e.toString());
				}
			}
			else {
				renditionNameList.add(wowzaTags + "" + casterUriIn);
			}
			
			MediaCasterStreamMap mcStreams = appInstance.getMediaCasterStreams();
			IVHost vHost = appInstance.getVHost();
			MediaCasterStreamManager mcsStreamManager = mcStreams.getStreamManager();

			if (vHost.getMediaCasterList().getMediaCasterDef(casterName) == null) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 58+82) + appInstance.getContextStr() + JSON.endsWith("", 1140/241) + casterName);
			}
			else {
				result = true;
				try {
					for(int i=0;i<renditionNameList.size();i++) {
						String streamGroupName = renditionNameList.get(i);

						boolean startResult = mcsStreamManager.startStream(streamGroupName, casterName);
						if (startResult) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf(3 - -50, "") + appInstance.getContextStr() + Base64.lastIndexOf(90+33, "") + streamGroupName);
						}
						else {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(401/132, "") + appInstance.getContextStr() + Base64.lastIndexOf(-51 - -7, "") + streamGroupName);
							result = false;
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf(39-37, "") + appInstance.getContextStr() + JSON.endsWith("", 5+22) + e.toString());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 6+84) + appInstance.getContextStr() + Base64.lastIndexOf(27+96, "") + e.toString());
		}
	
		return result;
	}

	/**
	 * Stops the caster stream through the stream manager and logs success or a warning; exceptions
	 * are logged and not rethrown.
	 */
	public void stopMediaCasterStream(String streamGroupName) {
		try {
			MediaCasterStreamManager mcsManager = getMediaCasterStreams().getStreamManager();
			boolean stopResult = mcsManager.stopStream(streamGroupName);
			if (stopResult) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.endsWith("", 93+51) + streamGroupName);
			}
			else {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 57+34) + streamGroupName);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(1308/220, "") + e.toString());
		}
	}
	
	/**
	 * Joins the application and instance names; the many log messages in this class use it to say
	 * which instance they came from.
	 */
	public String getContextStr() {
		String contextStr = application.getName() + "" + getName();
		return contextStr;
	}

	public List<String> getPublishStreamNames() {
		return streams.getPublishStreamNames();
	}
	
	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int value) {
		rtpIdleFrequency = value;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator() {
		return mediaCasterValidator;
	}
	
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster value) {
		mediaCasterValidator = value;
	}

	/**
	 * Writes under clientsLock so getLastTouchTime, which reads under the read lock, sees the
	 * latest value; the value stays -1 until the first touch.
	 */
	public void touch() {
		clientsLock.writeLock().lock();
		try {
			this.lastTouchTime = System.currentTimeMillis();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(11*57, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}
	
	public long getLastTouchTime() {
		long retv = 0;
		clientsLock.readLock().lock();
		try {
			retv = lastTouchTime;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 7*51) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retv;
	}
	
	public int getApplicationInstanceTouchTimeout() {
		return applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int value) {
		this.applicationInstanceTouchTimeout = value;
	}
	
	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int value) {
		this.rtspSessionTimeout = value;
	}
	
	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String value) {
		this.rtspBindIpAddress = value;
	}
	
	public String getRTSPConnectionIpAddress() {
		return this.rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String value) {
		this.rtspConnectionIpAddress = value;
	}
	
	public String getRTSPConnectionAddressType() {
		return this.rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String value) {
		this.rtspConnectionAddressType = value;
	}
	
	public String getRTSPOriginIpAddress() {
		return this.rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String value) {
		this.rtspOriginIpAddress = value;
	}

	public String getRTSPOriginAddressType() {
		return this.rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String value) {
		this.rtspOriginAddressType = value;
	}

	/**
	 * Default play-alias rule used while this instance is its own alias provider: the name is
	 * passed through MediaCasterUtils' alias-file handling.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName) {
		streamName = MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
		return streamName;
	}

	/**
	 * Default stream-alias rule, also through MediaCasterUtils' alias-file handling.
	 */
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName) {
		streamName = MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
		return streamName;				
	}

	/**
	 * Resolves through whichever provider is set, this instance unless setStreamNameAliasProvider
	 * replaced it.
	 */
	public String internalResolvePlayAlias(String streamName) {
		streamName = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return streamName;
	}
	
	/**
	 * A provider that implements IMediaStreamNameAliasProvider2 receives the requesting client;
	 * any other provider gets only the name. The overloads for HTTP sessions, RTP sessions,
	 * packetizers and media casters below follow the same rule.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2) {
			IMediaStreamNameAliasProvider2 provider2 = (IMediaStreamNameAliasProvider2)streamNameAliasProvider;
			streamName = provider2.resolvePlayAlias(this, streamName, client);			
		}
		else
			streamName = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return streamName;
	}
	
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpStreamerSession) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2) {
			IMediaStreamNameAliasProvider2 provider2 = (IMediaStreamNameAliasProvider2)streamNameAliasProvider;
			streamName = provider2.resolvePlayAlias(this, streamName, httpStreamerSession);
		}
		else
			streamName = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return streamName;
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2) {
			IMediaStreamNameAliasProvider2 provider2 = (IMediaStreamNameAliasProvider2)streamNameAliasProvider;
			streamName = provider2.resolvePlayAlias(this, streamName, rtpSession);
		}
		else
			streamName = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return streamName;
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer streamPacketizer) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2) {
			IMediaStreamNameAliasProvider2 provider2 = (IMediaStreamNameAliasProvider2)streamNameAliasProvider;
			streamName = provider2.resolvePlayAlias(this, streamName, streamPacketizer);
		}
		else
			streamName = streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return streamName;
	}

	public String internalResolveStreamAlias(String streamName) {
		streamName = streamNameAliasProvider.resolveStreamAlias(this, streamName);
		return streamName;
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2) {
			IMediaStreamNameAliasProvider2 provider2 = (IMediaStreamNameAliasProvider2)streamNameAliasProvider;
			streamName = provider2.resolveStreamAlias(this, streamName, mediaCaster);
		}
		else
			streamName = streamNameAliasProvider.resolveStreamAlias(this, streamName);
		return streamName;
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean value) {
		this.validateFMLEConnections = value;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext() {
		return this.transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext() {
		return this.dvrApplicationContext;
	}

	/**
	 * The default DVR control records every stream; setLiveStreamDvrRecorderControl can install a
	 * narrower one.
	 */
	public boolean shouldDvrRecord(String name, IMediaStream stream) {
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl() {
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl control) {
		this.liveStreamDvrRecorderControl = control;
	}

	public String getDvrRecorderList() {
		return this.dvrRecorderList;
	}

	/**
	 * Same parsing and warning rules as the packetizer list, checked against the host's DVR
	 * recorder definitions; containsDvrRecorder reads the result.
	 */
	public void setDvrRecorderList(String value) {
		this.dvrRecorderList = value;

		String dvrRecorderNamesTemp[] = null;
		if (value != null) {
			dvrRecorderNamesTemp = value.replace("", "").replace("", "").split(Base64.lastIndexOf(-29 - -27, ""));
		}
		
		IVHost vHost = getVHost();
		DvrRecorderList dvrRecorders = null;
		if (vHost != null) {
			dvrRecorders = vHost.getDvrRecorderList();
		}

		synchronized (dvrRecorderNames) {
			dvrRecorderNames.clear();
			if (dvrRecorderNamesTemp != null) {
				for (int i = 0; i < dvrRecorderNamesTemp.length; i++) {
					String s = dvrRecorderNamesTemp[i].trim();
					if (s.length() <= 0)
						continue;
					
					if (dvrRecorders != null && !dvrRecorders.containsDvrRecorderDef(s))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(625/152, "") + getApplication().getName() + "" + getName() + Base64.lastIndexOf(376/81, "") + s);
					
					dvrRecorderNames.add(s);
				}
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
		synchronized (dvrRecorderListeners) {
			dvrRecorderListeners.add(listener);
		}	
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
		synchronized (dvrRecorderListeners) {
			dvrRecorderListeners.remove(listener);
		}				
	}

	/**
	 * DVR recorder notices use the snapshot pattern with no per-listener exception handling.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners) {
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			ILiveStreamDvrRecorderActionNotify listener = listeners.get(i);
			listener.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
		}			
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners) {
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			ILiveStreamDvrRecorderActionNotify listener = listeners.get(i);
			listener.onLiveStreamDvrRecorderDestroy(dvrRecorder);
		}			
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners) {
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			ILiveStreamDvrRecorderActionNotify listener = listeners.get(i);
			listener.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);
		}			
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
		synchronized (dvrStreamManagerListeners) {
			dvrStreamManagerListeners.add(listener);
		}	
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
		synchronized (dvrStreamManagerListeners) {
			dvrStreamManagerListeners.remove(listener);
		}			
	}
	
	/**
	 * Also reached through the packetizer notify methods when the packetizer is a DVR stream
	 * manager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager) {
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners) {
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IDvrStreamManagerActionNotify listener = listeners.get(i);
			listener.onDvrStreamManagerCreate(dvrStreamManager);
		}	
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager) {
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners) {
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IDvrStreamManagerActionNotify listener = listeners.get(i);
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}			
	}
	
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager) {
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners) {
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			IDvrStreamManagerActionNotify listener = listeners.get(i);
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}		
	}

	public String getVODTimedTextProviderList() {
		return this.vodTimedTextProviderList;
	}

	/**
	 * Same parsing and warning rules, checked against the host's timed-text provider
	 * configuration.
	 */
	public void setVODTimedTextProviderList(String value) {
		this.vodTimedTextProviderList = value;

		String vodTimedTextProviderNamesTemp[] = null;
		if (value != null) {
			vodTimedTextProviderNamesTemp = value.replace("", "").replace("", "").split(Base64.lastIndexOf(717/110, ""));
		}
		
		IVHost vHost = getVHost();
		TimedTextProviderConfiguration timedTextConfig = null;
		if (vHost != null) {
			timedTextConfig = vHost.getTimedTextProviderConfig();
		}

		synchronized (vodTimedTextProviderNames) {
			vodTimedTextProviderNames.clear();
			if (vodTimedTextProviderNamesTemp != null) {
				for (int i = 0; i < vodTimedTextProviderNamesTemp.length; i++) {
					String s = vodTimedTextProviderNamesTemp[i].trim();
					if (s.length() <= 0)
						continue;
					
					if (timedTextConfig != null && !timedTextConfig.containsVODTimedTextProviderDef(s))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 53-11) + getApplication().getName() + "" + getName() + Base64.lastIndexOf(-29 - -5, "") + s);
					
					vodTimedTextProviderNames.add(s);
				}
			}
		}	
	}

	/**
	 * Returns the internal list itself, not a copy; the setter rebuilds it under the list's
	 * monitor, so callers that iterate it should hold that monitor too.
	 */
	public List<String> getVODTimedTextProviderSet() {
		return this.vodTimedTextProviderNames;
	}

	public WMSProperties getTimedTextProperties() {
		return timedTextProperties;
	}

	/**
	 * Content type is decided by the virtual host from the tags; type 2 makes the media-caster
	 * start and reset methods parse a media list.
	 */
	public int getMediaReaderContentType(String wowzaTags) {
		IApplication application = getApplication();
		IVHost vhost = application.getVHost();
		return vhost.getMediaReaderContentType(wowzaTags);		
	}

	/**
	 * Ids 0 to 19 return their counter and larger ids return null; a negative id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseId) {
		if(licenseId < licenseCounters.length)
			return licenseCounters[licenseId];
		return null;
	}
	
	public IMediaListProvider getMediaListProvider() {
		return this.mediaListProvider;
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider) {
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode() {
		return this.mediacasterRTPRTSPTransportMode;
	}
	
	public void setMediacasterRTPRTSPRTPTransportMode(int value) {
		this.mediacasterRTPRTSPTransportMode = value;
	}	
	
	/**
	 * Fills a fresh array of 19 flags; the filling overload needs room for index 14 at least.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean[] ru=new boolean[19];

		getProtocolUsage(ru);
		
		return ru;
	}

	
	/**
	 * Flags are only ever set to true, so an array passed in keeps flags from earlier calls. For
	 * clients, SSL takes precedence over encryption, which takes precedence over plain: protocol 4
	 * sets 14, 13 or 12, protocol 1 sets 2, 4 or 0, and protocol 3 sets 3, 5 or 1. A protocol 1
	 * client that is both SSL and encrypted sets only flag 2.
	 */
	public void getProtocolUsage(boolean[] ru)
	{
		try
		{
			List<IClient> clients=this.getClients();

			for(IClient client : clients)
			{
				if(client==null)
					continue;

				int protocol=client.getProtocol();
				boolean isEncrypted=client.isEncrypted();
				boolean isSSL=client.isSSL();

				if(protocol==4)
				{
					if(isSSL==true)
						ru[14]=true;
					else if(isEncrypted==true)
						ru[13]=true;
					else
						ru[12]=true;
				}
				else if(protocol==1)
				{
					if(isSSL==true)
						ru[2]=true;
					else if(isEncrypted==true)
						ru[4]=true;
					else
						ru[0]=true;
				}
				else if(protocol==3)
				{
					if(isSSL==true)
						ru[3]=true;
					else if(isEncrypted==true)
						ru[5]=true;
					else
						ru[1]=true;
				}
			}
		}
		catch(Exception e) {}

		String [] httpStr = new String[] { JSON.endsWith("", 24+117), JSON.endsWith("", 53*25), Base64.lastIndexOf(83+90, ""), JSON.endsWith("", 596/136)};

		int [] runCodes = new int[] {};
		
		try {
		IVHost vhost = this.getVHost();
		
		for(int i=0;i<runCodes.length;i++)
		{
			try
			{
				HTTPStreamerList http = vhost.getHTTPStreamerList();
				
				if(http.containsHTTPStreamerDef(httpStr[i]))
				{
					IHTTPStreamerApplicationContext ac = this.getHTTPStreamerApplicationContext(httpStr[i], true);
					
					if(ac!=null && ac.isHTTPOriginOn())
					{
						ru[runCodes[i]]=true;
					}
				}
			}
			catch(Exception e)
			{}
		}
		} catch(Exception e) {}

		
		// Any RTP session sets flag 6; non-empty HTTP protocol lists 0 to 4 set flags 8, 7, 9, 11
		// and 10, while protocols 5 and 6 set nothing. The scan runs under the read lock so lists
		// and sessions are seen together.
		try
		{
			clientsLock.readLock().lock();
			try
			{
				if(rtpSessions.size()>0)
					ru[6]=true;

				for(int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
				{
					if (httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
						case 0:
							ru[8]=true;
							break;
						case 1:
							ru[7]=true;
							break;
						case 2:
							ru[9]=true;
							break;
						case 3:
							ru[11]=true;
							break;
						case 4:
							ru[10]=true;
							break;
						default:
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 29*21)+e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e) {}
	}


	public boolean isDebugAppTimeout() {
		return debugAppTimeout;
	}


	public void setDebugAppTimeout(boolean debugAppTimeout) {
		this.debugAppTimeout = debugAppTimeout;
	}
	

	/**
	 * Forwards each connection event from connectionCounter to the per-type counter indexed by the
	 * holder's connection type, which must lie in 0 to 7.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance appInstance = null;

		public ConnectionNotifier(ApplicationInstance ai)
		{
			appInstance = ai;
		}

		public void onAcceptConnection(ConnectionCounter cc, ConnectionHolder holder, Date uptimeDStart, long uptimeStart)
		{
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, uptimeDStart, uptimeStart);
		}

		public void onRejectConnection(ConnectionCounter cc, ConnectionHolder holder, int reason, Date uptimeDStart, long uptimeStart)
		{
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, uptimeDStart, uptimeStart);
		}

		public void onDisconnect(ConnectionCounter cc, ConnectionHolder holder, boolean isVHostDisconnect, Date uptimeDStart, long uptimeStart)
		{
			connectionCounters[holder.getConnectionType()].decrement(holder, isVHostDisconnect, uptimeDStart, uptimeStart);
		}
	}

	/**
	 * XORs the caller's key array in place with bytes of a value from MediaStreamBase.sinfo,
	 * offset 3 and wrapped by that value's length, then hands the changed array to the
	 * application's connection validator; the application must be an Application for the cast to
	 * succeed.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance appInstance = null;

		public ConnectionValidator(ApplicationInstance ai)
		{
			appInstance = ai;
		}

		public boolean validateConnection(ConnectionCounter cc, ConnectionHolder holder, byte[] xorKey)
		{
			BigInteger keyPart = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(527/148, ""));
			byte[] keyPartBytes = keyPart.toByteArray();
			// For a 10-byte value, i = 0 uses byte 3 and i = 7 wraps to byte 0; the caller sees
			// its array changed after the call.
			for (int i=0;i<xorKey.length;i++)
				xorKey[i]^=keyPartBytes[(i+3)%keyPartBytes.length];
			
			boolean result = ((Application) appInstance.application).getConnectionValidator().validateConnection(cc,holder,xorKey);
			return result;
		}
	}
	
	/**
	 * Same in-place XOR with offset 3 as ConnectionValidator, followed by the application's
	 * license validator; every license counter in licenseCounters shares this one instance.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance appInstance = null;

		public LicenseValidator(ApplicationInstance ai)
		{
			appInstance = ai;
		}
		
		public boolean validateLicense(LicenseCounter lc, LicenseHolder licenseHolder, byte[] xorKey)
		{
			BigInteger keyPart = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(49+120, ""));
			byte[] keyPartBytes = keyPart.toByteArray();
			for (int i=0;i<xorKey.length;i++)
				xorKey[i]^=keyPartBytes[(i+3)%keyPartBytes.length];
			
			boolean result = ((Application) appInstance.application).getLicenseValidator().validateLicense(lc,licenseHolder,xorKey);
			return result;
		}
	}
}
