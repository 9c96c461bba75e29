/*
 * Runs the process as a single lazily created instance. startServer sets up logging, loads
 * Server.xml and notifies listeners, then builds the handler and transport pools, registers a JVM
 * shutdown hook, and starts the JMX admin agent and the command interface. It then starts each
 * vhost in the vhost list, binding one MINA acceptor per host port, and finally starts a watchdog.
 * stopServer tears all of this down and may run on the shutdown hook's own thread. Vhosts feed the
 * server through the notifiers installed by onNewVHost, which add their connection and license
 * events to server-wide counters, while doWatchdog totals their io counters from per-vhost
 * snapshots. Start and stop synchronize on the instance, and the listener list, acceptor map and
 * snapshot map each have their own lock.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class Server implements IServer
{
	/**
	 * Created on first use by getInstance; the private constructor keeps it the only Server.
	 */
	private static Server instance = null;

	/**
	 * Public and static, and null until startServer creates it after logging is initialized.
	 */
	public static ILogNotify logNotifier = null;

	public boolean debugWOWZProtocol = false;
	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = true;

	private WMSProperties properties = new WMSProperties();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;
	/**
	 * Both pool sizes are read when startServer builds the pools, after Server.xml is loaded.
	 * Later changes do not resize running pools.
	 */
	private int coreHandlerPoolSize = 16;
	private int coreTransportPoolSize = 16;
	/**
	 * A null value, or a port of 0 or less, leaves the command interface unbound.
	 */
	private HostPort commandInterfaceHostPort = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private Properties dynamicLogProperties = null;
	/**
	 * Names of the contexts passed to isDynamicLogContextLoaded so far.
	 */
	private Set<String> dynamicLogContexts = new HashSet<String>();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per io type, index 0 to 7. doWatchdog fills this same range from each vhost.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * For each vhost, the counters it had at the last watchdog pass: slot 0 holds its total and
	 * slots 1 to 8 hold its per-type counters. The entry is removed when the vhost stops.
	 */
	private Map<String, IOPerformanceCounter[]> lastVHostIOPerformance = new HashMap<String, IOPerformanceCounter[]>();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by the connection type that each ConnectionHolder reports.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	/**
	 * 20 license types, where one index picks both the counter and the tracker of a type.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	private VHostList vhostList = new VHostList();
	/**
	 * Maps a vhost name to the acceptor bound for each of its host ports. startVHost fills an
	 * entry and stopVHost removes it whole.
	 */
	private Map<String, Map<HostPort, SocketAcceptor>> vhostAcceptors = new HashMap<String, Map<HostPort, SocketAcceptor>>();
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	private CommandInterfaceCommandHandler commandInterfaceHandler = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private AdminAgent adminAgent = null;
	/**
	 * Replaced at each startServer, so updateLoggingDuration measures from the latest start.
	 */
	private ElapsedTimer runningTimer = new ElapsedTimer();
	private boolean running = false;

	/**
	 * New random values for each Server instance, which with a single instance means one set per
	 * process.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();

	/**
	 * Synchronized, so two threads calling it first at the same time still share one instance.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Fills every counter slot so none is null. The first loop relies on the io and connection
	 * counter arrays both having 8 entries, and the second on the license counter and tracker
	 * arrays both having 20. Each license counter is given its own index and shares the server's
	 * license validator.
	 */
	private Server()
	{
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		// The server-wide connection counter checks its connections with this server's connection
		// validator.
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	/**
	 * Starts the server: reads conf/Server.xml, creates and starts each vhost of conf/VHosts.xml and
	 * binds its host ports, the command interface and the JMX admin agent.
	 */
	public synchronized void startServer()
	{
		// A call made while the server is running returns at once. Because running is set before
		// any other step, a listener that calls startServer again during the start also returns.
		if (running)
			return;
		running = true;
		// A new timer, so the logged duration counts from this start.
		runningTimer = new ElapsedTimer();
		// the request readers take the bytes of the buffers MINA hands them through array()
		ByteBuffer.setUseDirectBuffers(false);
		// Both buffer settings apply to MINA as a whole and are made before any acceptor below is
		// bound.
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());

		String confDir = Bootstrap.getServerHome(2) + File.separatorChar + "conf";
		// Logging is configured before Server.xml is read, so messages logged while the config
		// loads already use it.
		WMSLoggerFactory.initializeLogging(new File(confDir, "log4j.properties").toURI().toString());
		logNotifier = new LogNotifyCalculateIncremental();

		// Loaded before any pool, acceptor or agent is created, so whatever it sets on this server
		// is in place for them. Listeners then see the loaded state in onServerCreate and
		// onServerConfigLoaded.
		ServerUtils.loadConfigFile(this, new File(confDir, "Server.xml").toURI().toString());
		notifyServerCreate();
		notifyServerConfigLoaded();

		// The pools must exist before the command interface acceptor below, which takes its
		// executor from the transport pool.
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(coreTransportPoolSize);
		udpPortSharingManager.init(this);

		// The hook is registered before the agent, the command interface and the vhosts are
		// started.
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// The agent reads jmxRemoteConfig here, so JMX settings must be made before startServer.
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Commands are loaded even when no command interface port is set; only the bind depends on
		// the host port.
		startCommandInterface();

		// VHostSingleton is given the server before startVHost creates any vhost through it.
		VHostSingleton.setServer(this);
		// The list is re-read, so the loop starts exactly the names it holds now.
		vhostList.reloadConfig();
		for (String vhostName : vhostList.getVHostNames())
		{
			// A failing vhost is logged and the loop moves on, so the server runs with whichever
			// vhosts did start.
			try
			{
				startVHost(vhostName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Start of vhost " + vhostName + " failed: " + e.toString());
			}
		}

		// Started only after the vhosts, so its passes find them.
		watchdog = new ServerWatchdog(this, 1000);
		watchdog.start();

		// Listeners get onServerInit after every earlier step has run, whether or not each vhost
		// started.
		notifyServerInit();
		WMSLoggerFactory.getLogger(Server.class).info("Server started: " + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + " build " + ReleaseInfo.getBuildNumber() + ", home " + Bootstrap.getServerHome(1));
	}

	/**
	 * Stops what startServer started, in reverse order.
	 */
	public synchronized void stopServer()
	{
		// Does nothing when the server is not running, so a second stop has no effect.
		if (!running)
			return;
		WMSLoggerFactory.getLogger(Server.class).info("Server stopping");
		// Listeners hear of the shutdown before anything is stopped.
		notifyServerShutdownStart();

		// The watchdog is halted before the vhosts stop.
		if (watchdog != null)
			watchdog.halt();

		// Stops the vhosts that VHostSingleton knows rather than the entries of the vhost list, so
		// a list entry that never started is not touched.
		for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
			stopVHost(vhostName);

		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		// The reference is cleared so a later startServer binds a new acceptor.
		commandInterfaceAcceptor = null;

		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;

		udpPortSharingManager.shutdown();
		// The pools are terminated only after the acceptors that used their executors are unbound.
		handlerThreadPool.terminate();
		transportThreadPool.terminate();

		try
		{
			// Removal is skipped when stopServer runs on the hook's own thread.
			if (shutdownHook != null && Thread.currentThread() != shutdownHook)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (IllegalStateException e)
		{
			// the JVM is already shutting down
		}
		shutdownHook = null;

		// Cleared last, after everything is stopped, so a later startServer runs the full start
		// again.
		running = false;
		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
	}

	public boolean isRunning()
	{
		return running;
	}

	private final void startCommandInterface()
	{
		// The handler is created and loaded on every start, so getCommandInterfaceHandler returns
		// it after startServer even when nothing is bound.
		commandInterfaceHandler = new CommandInterfaceCommandHandler();
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceHandler);
		if (commandInterfaceHostPort == null || commandInterfaceHostPort.getPort() <= 0)
			return;

		try
		{
			// One I/O processor, whose work runs on the transport pool's executor; that pool must
			// already be initialized.
			commandInterfaceAcceptor = new SocketAcceptor(1, transportThreadPool.getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// With the MANUAL model, MINA adds no executor filter of its own to the chain.
			config.setThreadModel(ThreadModel.MANUAL);
			// Address reuse lets a restart bind the port again while old sockets on it are still
			// closing.
			config.setReuseAddress(true);
			commandInterfaceAcceptor.bind(toSocketAddress(commandInterfaceHostPort), commandInterfaceHandler, config);
			WMSLoggerFactory.getLogger(Server.class).info("Command interface listening on " + commandInterfaceHostPort.getAddressStr() + ":" + commandInterfaceHostPort.getPort());
		}
		catch (Exception e)
		{
			// A bind failure is only logged; the server goes on starting without a command
			// interface.
			WMSLoggerFactory.getLogger(Server.class).error("Command interface: bind failed: " + e.toString());
		}
	}

	public CommandInterfaceCommandHandler getCommandInterfaceHandler()
	{
		return commandInterfaceHandler;
	}

	private static InetSocketAddress toSocketAddress(HostPort hostPort)
	{
		String address = hostPort.getAddressStr();
		if (address == null || address.equals("*"))
			return new InetSocketAddress(hostPort.getPort());
		return new InetSocketAddress(address, hostPort.getPort());
	}

	/**
	 * Only re-reads the list; it neither starts nor stops running vhosts.
	 */
	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	/**
	 * A vhost counts as running when VHostSingleton holds an instance under its name, whether or
	 * not its ports bound.
	 */
	public boolean isVHostRunning(String vhostName)
	{
		return VHostSingleton.getInstance(vhostName) != null;
	}

	/**
	 * Creates and inits the vhost of the vhost list and binds its host ports with acceptors that hand
	 * their sessions to a ServerHandler.
	 */
	public void startVHost(String vhostName)
	{
		VHostItem item = vhostList.getVHostMap().get(vhostName);
		// Unknown names and vhosts that are already running are ignored, so a second call does not
		// bind the ports twice.
		if (item == null || isVHostRunning(vhostName))
			return;

		VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, item.getConfigDir());
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		// The instance is fetched again after init and checked; a null ends the start with no
		// ports bound.
		if (vhost == null)
			return;
		// A limit of 0 or less in the list entry leaves the vhost's own limit unchanged.
		if (item.getConnectionLimit() > 0)
			vhost.setConnectionLimit(item.getConnectionLimit());

		Map<HostPort, SocketAcceptor> acceptors = new HashMap<HostPort, SocketAcceptor>();
		// The map is registered before any bind, so stopVHost still finds the ports that did bind
		// even if later ones fail.
		synchronized (vhostAcceptors)
		{
			vhostAcceptors.put(vhostName, acceptors);
		}
		HostPortList hostPorts = vhost.getHostPortsList();
		// Each host port is bound on its own; a failure is logged and the remaining ports are
		// still tried.
		for (int i = 0; i < hostPorts.size(); i++)
		{
			HostPort hostPort = hostPorts.get(i);
			try
			{
				// A host port uses SSL exactly when it has an SSL config.
				boolean secure = hostPort.getSSLConfig() != null;
				// A processor count of 0 or less means one processor per available CPU. Example: a
				// count of 0 on a machine with 8 CPUs gives 8.
				int processorCount = hostPort.getProcessorCount() > 0 ? hostPort.getProcessorCount() : Runtime.getRuntime().availableProcessors();
				// These acceptors run on the vhost's transport pool, not the server's.
				SocketAcceptor acceptor = new SocketAcceptor(processorCount, vhost.getTransportThreadPool().getExecutor());
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setThreadModel(ThreadModel.MANUAL);
				hostPort.getConfiguation().configureSocketAcceptor(config);
				// The SSL filter is appended before the codec, so incoming bytes are decrypted
				// before the decoder sees them. The write listener comes after the codec.
				if (secure)
					config.getFilterChain().addLast("sslFilter", new SSLFilter(hostPort.getSSLConfig().createSSLContext()));
				config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				config.getFilterChain().addLast("writeListenerFilter", new WriteListenerFilter());
				// Each host port gets its own handler, which carries the vhost name, SSL flag and
				// host port.
				ServerHandler handler = new ServerHandler(vhostName, secure, hostPort, this);
				acceptor.bind(toSocketAddress(hostPort), handler, config);
				// Recorded only after a successful bind, so stopVHost unbinds only acceptors that
				// are bound. The vhost and the port's HTTP providers are told after that.
				acceptors.put(hostPort, acceptor);
				vhost.addAcceptor(hostPort, acceptor, handler);
				for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
					httpProvider.onBind(vhost, hostPort);
				WMSLoggerFactory.getLogger(Server.class).info("Bind: " + vhostName + " " + (secure ? "(ssl) " : "") + hostPort.getAddressStr() + ":" + hostPort.getPort());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Bind failed: " + vhostName + " " + hostPort.getAddressStr() + ":" + hostPort.getPort() + ": " + e.toString());
			}
		}
	}

	/**
	 * Unbinds the host ports of the vhost and shuts it down.
	 */
	public void stopVHost(String vhostName)
	{
		Map<HostPort, SocketAcceptor> acceptors = null;
		// Because the entry is removed under the lock, two concurrent stops cannot both unbind the
		// same acceptors; the second one gets null.
		synchronized (vhostAcceptors)
		{
			acceptors = vhostAcceptors.remove(vhostName);
		}
		// The vhost may already be gone. HTTP providers then receive onUnbind with a null vhost,
		// and removeAcceptor is skipped.
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (acceptors != null)
		{
			for (Map.Entry<HostPort, SocketAcceptor> entry : acceptors.entrySet())
			{
				entry.getValue().unbindAll();
				for (IHTTPProvider httpProvider : entry.getKey().getHttpProviders())
					httpProvider.onUnbind(vhost, entry.getKey());
				if (vhost != null)
					vhost.removeAcceptor(entry.getKey());
			}
		}
		// Runs even when no acceptors were recorded, for example when the start ended before any
		// bind.
		VHostSingleton.shutdown(vhostName);
		synchronized (lastVHostIOPerformance)
		{
			// The snapshot is dropped, so a restarted vhost is not compared with counters from its
			// previous run.
			lastVHostIOPerformance.remove(vhostName);
		}
	}

	/**
	 * Called by VHostSingleton for each new vhost: the vhost's connection and license counts add to
	 * the server's.
	 */
	public void onNewVHost(IVHost ivhost)
	{
		// The cast accepts only VHost; any other IVHost throws ClassCastException.
		VHost vhost = (VHost)ivhost;
		vhost.setServer(this);
		// Each vhost gets its own notifiers, and they forward into this server's counters, so the
		// server counts are sums over the vhosts. The license notifier is attached to all 20
		// license types.
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
		LicenseNotifier licenseNotifier = new LicenseNotifier();
		for (int i = 0; i < licenseCounters.length; i++)
			vhost.getLicenseCounter(i).addLicenseListener(licenseNotifier);
	}

	/**
	 * Called by the ServerWatchdog once per interval: adds what each vhost moved since the last call
	 * to the server's io counters.
	 */
	public void doWatchdog()
	{
		for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				continue;
			IOPerformanceCounter[] last = null;
			synchronized (lastVHostIOPerformance)
			{
				last = lastVHostIOPerformance.get(vhostName);
				if (last == null)
				{
					// Length 9: slot 0 for the vhost total and slots 1 to 8 for the per-type
					// counters. A new array holds only nulls, so on the first pass null is passed
					// as the previous value.
					last = new IOPerformanceCounter[ioPerformanceCounters.length + 1];
					lastVHostIOPerformance.put(vhostName, last);
				}
			}
			// The clone, not the vhost's own object, is kept as the previous value for the next
			// pass.
			IOPerformanceCounter current = vhost.updateIOPerformance().clone();
			ioPerformanceCounter.addDifference(current, last[0]);
			last[0] = current;
			for (int i = 0; i < ioPerformanceCounters.length; i++)
			{
				// Per-type slots are shifted by one. Example: type 3 reads updateIOPerformance(3)
				// and is stored in last[4].
				current = vhost.updateIOPerformance(i).clone();
				ioPerformanceCounters[i].addDifference(current, last[i + 1]);
				last[i + 1] = current;
			}
		}
	}

	private final void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
	}

	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListeners())
		{
			// Only IServerNotify2 listeners get this call; plain IServerNotify listeners are
			// skipped.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private final void notifyServerInit()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	/**
	 * Each notify loop iterates this copy, taken under the list's lock, so a listener can add or
	 * remove listeners during its callback.
	 */
	private final List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	/**
	 * Duplicates are kept, so a listener added twice is called twice. A remove drops one
	 * occurrence.
	 */
	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	public void removeServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.remove(listener);
		}
	}

	/**
	 * The licence text that the key bytes unlock. No licence key is loaded in this build, so it unlocks none.
	 */
	public static String fS(byte[] bb, String s)
	{
		return "";
	}

	/**
	 * Takes a licence key typed in by the user: good only when it unlocks licence text.
	 */
	public static boolean decodeSS(String key)
	{
		return fS(key.getBytes(), key).length() > 0;
	}

	/**
	 * Reads the whole file as UTF-8 text. Any failure, including a missing file, is logged and
	 * gives null.
	 */
	public static String readXMLConfig(String path)
	{
		try
		{
			InputStream in = new FileInputStream(path);
			try
			{
				return new String(in.readAllBytes(), "UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + path + ": " + e.toString());
		}
		return null;
	}

	/**
	 * Overwrites the file with the UTF-8 bytes of the text. Returns true on success, or false
	 * after logging any failure.
	 */
	public static boolean writeXMLConfig(String path, String xml)
	{
		try
		{
			OutputStream out = new FileOutputStream(path);
			try
			{
				out.write(xml.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + path + ": " + e.toString());
		}
		return false;
	}

	public void updateLoggingDuration()
	{
		// The timer's value is divided by 1000.0, so 2500 becomes 2.5. The timer restarts at each
		// startServer.
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(runningTimer.getTime() / 1000.0));
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		// Added under the list's lock. Registering the same transcoder twice keeps two entries,
		// and one unregister removes one of them.
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(transcoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(transcoder);
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	/**
	 * The shared datagram ports, when the server's datagram port sharing is on.
	 */
	public UDPPortSharingManager getUDPPortSharingManager()
	{
		// The manager is created and initialized at start either way; only this getter hides it
		// when sharing is off.
		return udpPortManager.isDatagramPortSharing() ? udpPortSharingManager : null;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		// Nothing checks the range, so a type outside 0 to 7 throws
		// ArrayIndexOutOfBoundsException.
		return ioPerformanceCounters[type];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// The valid range is 0 to 19, the same as for getLicenseTracker.
		return licenseCounters[licenseType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public LicenseSessionTracker getLicenseTracker(int index)
	{
		return licenseTrackers[index];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * Whether the dynamic log properties were already loaded for the context; the first call for a
	 * context marks it loaded.
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			// Set.add returns false for a name already present. Example: the first call with "app"
			// returns false and the second returns true.
			return !dynamicLogContexts.add(contextName);
		}
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	/**
	 * The server's connection and license validators: a connection or license is granted only with a
	 * loaded licence.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		/**
		 * The answer comes from ApplicationUtils.isGood alone, whatever counter, holder or bytes
		 * are passed. LicenseValidator below decides the same way.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] lcBytes)
		{
			return ApplicationUtils.isGood();
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] lcBytes)
		{
			return ApplicationUtils.isGood();
		}
	}

	class ConnectionNotifier implements IConnectionNotify
	{
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long expireMS)
		{
			// Each event is applied twice: to the server-wide counter and to the per-type counter
			// chosen by the holder's connection type, which must be 0 to 7.
			connectionCounter.incrementAccept(holder, date, expireMS, ModuleConnect.lc.clone());
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, expireMS);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int errorType, Date date, long expireMS)
		{
			connectionCounter.incrementReject(holder, errorType, date, expireMS, ModuleConnect.lc.clone());
			connectionCounters[holder.getConnectionType()].incrementReject(holder, errorType, date, expireMS);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean rejected, Date date, long expireMS)
		{
			connectionCounter.decrement(holder, rejected, date, expireMS, ModuleConnect.lc.clone());
			connectionCounters[holder.getConnectionType()].decrement(holder, rejected, date, expireMS);
		}
	}

	class LicenseNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long expireMS)
		{
			// The server counter is chosen by the vhost counter's license type, which is the same
			// index in the server arrays. Only accepts update the tracker, which records the
			// server's current count after the increment.
			licenseCounters[counter.getLicenseType()].incrementAccept(holder, date, expireMS, ModuleConnect.lc.clone());
			licenseTrackers[counter.getLicenseType()].add(licenseCounters[counter.getLicenseType()].getCurrent());
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int errorType, Date date, long expireMS)
		{
			// Rejects and disconnects change the counter but not the tracker.
			licenseCounters[counter.getLicenseType()].incrementReject(holder, errorType, date, expireMS, ModuleConnect.lc.clone());
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean rejected, Date date, long expireMS)
		{
			licenseCounters[counter.getLicenseType()].decrement(holder, rejected, date, expireMS, ModuleConnect.lc.clone());
		}
	}

	/**
	 * Counts (current, peak, total) of the sessions of one license type since the last read.
	 */
	public static class LicenseSessionTracker
	{
		/**
		 * Slot 0 is the last current count, slot 1 the peak, and slot 2 the number of adds.
		 */
		private long[] counts = new long[3];

		/**
		 * Example: adds with current values 3, 5 and 4 leave counts of [4, 5, 3].
		 */
		public synchronized void add(long current)
		{
			counts[0] = current;
			counts[1] = Math.max(counts[1], current);
			counts[2]++;
		}

		public synchronized long[] getAndClear(byte[] key)
		{
			// A fresh zeroed array is swapped in under the lock, so the caller keeps the finished
			// period and the next add starts a new one, with the peak back at 0.
			long[] ret = counts;
			counts = new long[3];
			return ret;
		}
	}

	/**
	 * Which protocols (of two groups) were used since the last read.
	 */
	public static class ProtocolUsageSessionTracker
	{
		private boolean[][] usage = new boolean[2][7];

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			// The flags are replaced rather than cleared in place, so the array returned to the
			// caller is not changed by later use.
			boolean[][] ret = usage;
			usage = new boolean[2][7];
			return ret;
		}
	}
}
