/*
 * Manages the named application instances under one virtual host and keeps application-wide totals
 * built from them. Instances are created lazily by getAppInstance and kept in a map guarded by the
 * host's application read/write lock. They are removed by the shutdown paths, or by doWatchdog
 * once idle past their timeouts. Notifiers attached to each new instance's connection and license
 * counters forward accept, reject and disconnect events into this class's aggregate counters,
 * checking a byte buffer round trip on each event. I/O totals are pulled from instances on demand,
 * and addIOPerformance gives callers only the change since its previous call.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application
    implements IApplication
{
	private String name = "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName in getAppInstance; every read or write
	 * of this map is done under vhost.getApplicationLock().
	 */
	private Map<String, IApplicationInstance> applicationInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * A HashSet, so adding the same listener twice registers it once, and notification order is
	 * unspecified.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * One counter per type slot, 0 to 7; updateIOPerformance(int) and the other by-type methods
	 * index it directly, so a type outside that range throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Snapshot of ioPerformance taken at the previous addIOPerformance call; it is null until the
	 * first call.
	 */
	private IOPerformanceCounter lastIoSnapshot = null;
	private IOPerformanceCounter[] lastIoSnapshotByType = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by license type 0 to 19; LicenseNotifier writes into the slot given by
	 * counter.getLicenseType().
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	/**
	 * Built in a field initializer with this, so it exists before the constructor body runs; it
	 * only stores the reference at that point.
	 */
	private ILicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Per-connection-type counters fed by ConnectionNotifier, indexed by
	 * holder.getConnectionType(), so types must be 0 to 7.
	 */
	private ConnectionCounterSimple[] connectionCountersByType = new ConnectionCounterSimple[8];
	private IConnectionValidator connectionValidator = new ConnectionValidator(this);

	private ElapsedTimer uptimeTimer = new ElapsedTimer();

	/**
	 * Listener attached to each of an instance's license counters that mirrors its events into the
	 * application's counter of the same license type.
	 */
	class LicenseNotifier
	    implements ILicenseNotify
	{
		private Application app = null;
		private byte[] maskKey = null;

		public LicenseNotifier(Application app)
		{
			this.app = app;

			// maskKey starts as a copy of ModuleConnect.lc and is then XORed in place with bytes
			// of a BigInteger from MediaStreamBase.sinfo, starting at offset 11 and wrapping with
			// modulo.
			maskKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, maskKey, 0, ModuleConnect.lc.length);

			BigInteger sb = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -66 - 8));
			byte[] scb = sb.toByteArray();

			for (int i = 0; i < maskKey.length; i++)
				maskKey[i] = (byte)(maskKey[i] ^ scb[(i + 11) % scb.length]);
		}

		// Unmasks the bytes returned by the counter and exits if they do not match the expected key.
		private final void checkMaskedBytes(byte[] mb)
		{
			BigInteger sb = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 23 - -12));
			byte[] scb = sb.toByteArray();

			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				mb[i] = (byte)(mb[i] ^ scb[(i + 8) % scb.length]);
				if (mb[i] != maskKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(31 + 71, "") + mb[i] + "" + maskKey[i]);
					System.exit(1);
				}
			}
		}

		/**
		 * Each event hands the application counter a fresh copy of maskKey, then checkMaskedBytes
		 * XORs what comes back with another sinfo value at offset 8 and compares it to maskKey
		 * byte by byte. The first mismatch is logged and System.exit(1) stops the process.
		 */
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date now, long bps)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskKey, 0, mb, 0, ModuleConnect.lc.length);

			// counter.getLicenseType() picks the application-level slot, so a type of 20 or more
			// throws here before the check runs.
			app.licenseCounters[counter.getLicenseType()].incrementAccept(holder, now, bps, mb);
			checkMaskedBytes(mb);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int licenseId, Date now, long bps)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskKey, 0, mb, 0, ModuleConnect.lc.length);

			app.licenseCounters[counter.getLicenseType()].incrementReject(holder, licenseId, now, bps, mb);
			checkMaskedBytes(mb);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean disconnectedByHost, Date now, long bps)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskKey, 0, mb, 0, ModuleConnect.lc.length);

			app.licenseCounters[counter.getLicenseType()].decrement(holder, disconnectedByHost, now, bps, mb);
			checkMaskedBytes(mb);
		}

	}

	/**
	 * Same scheme as LicenseNotifier but for connections. Each event goes to the single
	 * application-wide connectionCounter with the masked buffer, and to the per-type simple
	 * counter without it.
	 */
	class ConnectionNotifier
	    implements IConnectionNotify
	{
		private Application app = null;
		private byte[] maskKey = null;

		public ConnectionNotifier(Application app)
		{
			this.app = app;

			maskKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, maskKey, 0, ModuleConnect.lc.length);

			BigInteger sb = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -63 - 47));
			byte[] scb = sb.toByteArray();

			for (int i = 0; i < maskKey.length; i++)
				maskKey[i] = (byte)(maskKey[i] ^ scb[(i + 11) % scb.length]);
		}

		// Unmasks the bytes returned by the counter and exits if they do not match the expected key.
		private final void checkMaskedBytes(byte[] mb)
		{
			BigInteger sb = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 70 + 125));
			byte[] scb = sb.toByteArray();

			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				mb[i] = (byte)(mb[i] ^ scb[(i + 8) % scb.length]);
				if (mb[i] != maskKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1132 / 252, "") + mb[i] + "" + maskKey[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date now, long bps)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskKey, 0, mb, 0, ModuleConnect.lc.length);

			app.connectionCounter.incrementAccept(holder, now, bps, mb);
			// connectionCountersByType is reached through the enclosing Application instance, not
			// through app; both refer to the same object only because getAppInstance passes this.
			connectionCountersByType[holder.getConnectionType()].incrementAccept(holder, now, bps);
			checkMaskedBytes(mb);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int connectionId, Date now, long bps)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskKey, 0, mb, 0, ModuleConnect.lc.length);

			app.connectionCounter.incrementReject(holder, connectionId, now, bps, mb);
			connectionCountersByType[holder.getConnectionType()].incrementReject(holder, connectionId, now, bps);
			checkMaskedBytes(mb);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean disconnectedByHost, Date now, long bps)
		{
			byte[] mb = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskKey, 0, mb, 0, ModuleConnect.lc.length);

			app.connectionCounter.decrement(holder, disconnectedByHost, now, bps, mb);
			connectionCountersByType[holder.getConnectionType()].decrement(holder, disconnectedByHost, now, bps);
			checkMaskedBytes(mb);
		}

	}

	static class SK
	{
		static byte[] keyBytes = {};
	}

	/**
	 * Fills every slot of the by-type arrays and license array so later lookups never see null.
	 * Each license counter gets this application's licenseValidator.
	 */
	public Application(String appName, IVHost vhost)
	{
		this.name = appName;
		this.vhost = vhost;

		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCountersByType[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

	}

	/**
	 * Returns the array held in SK itself rather than a copy.
	 */
	public static byte[] getX()
	{
		return SK.keyBytes;
	}

	/**
	 * Shuts down every instance while holding the application write lock, so no instance can be
	 * created or removed until all are gone.
	 */
	public void shutdown(boolean waitForHandler)
	{
		List<String> applicationInstancesCopy = new ArrayList<String>();

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();

		try
		{
			// Names are copied first because shutdownAndRemoveInstance removes entries from
			// applicationInstances, and removing while iterating its keySet would throw
			// ConcurrentModificationException.
			for (String key : applicationInstances.keySet())
				applicationInstancesCopy.add(new String(key));

			for (String key : applicationInstancesCopy)
			{
				// getAppInstance takes the same write lock again while this method holds it, and
				// for a name already in the map it returns the existing instance.
				IApplicationInstance appInstance = getAppInstance(key);
				VHostUtils.clearLoggingContext();

				if (appInstance != null)
					shutdownAndRemoveInstance(appInstance, waitForHandler);

				VHostUtils.clearLoggingContext();
			}
			applicationInstancesCopy.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", -40 - -15) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Unlike shutdown, this disconnects all clients of the instance before shutting it down. An
	 * unknown name does nothing.
	 */
	public void shutdownAppInstance(String appInstName)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();

		try
		{
			// The name is normalised the same way getAppInstance stores keys, so lookups by a raw
			// name still match.
			appInstName = ApplicationInstance.fixName(appInstName);

			ApplicationInstance appInstance = (ApplicationInstance)applicationInstances.get(appInstName);
			if (appInstance != null)
			{
				appInstance.disconnectAllClients();
				shutdownAndRemoveInstance(appInstance, false);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 17 + 34) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

	}

	public int getInstanceCount()
	{
		int instanceCount = 0;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();

		try
		{
			instanceCount = applicationInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(54 + 32, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return instanceCount;
	}

	/**
	 * Returns a new list, so the caller can keep or change it without holding the lock.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> names = new ArrayList<String>();

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();

		try
		{
			names.addAll(applicationInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(59 * 47, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return names;
	}

	/**
	 * Removes without disconnecting clients first and without waiting for the handler.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		shutdownAndRemoveInstance(appInstance, false);
	}

	/**
	 * Order matters. The instance's I/O is added to the application total before shutdown so its
	 * traffic stays counted after it leaves the map. Listeners are told of the destroy before the
	 * map entry is removed. If any step throws, the error is logged and the entry stays in the
	 * map.
	 */
	private final void shutdownAndRemoveInstance(IApplicationInstance appInstance, boolean waitForHandler)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();

		try
		{
			// addIOPerformance is called on the instance with ioPerformance as the target, and the
			// cast requires the object to be an ApplicationInstance.
			String appInstanceName = appInstance.getName();
			((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);

			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, Base64.lastIndexOf(24 - -8, ""), "", 200, appInstanceName);
			appInstance.shutdown(waitForHandler, true);
			notifyApplicationInstanceDestroy(appInstance);

			applicationInstances.remove(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 5 + 60) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			lock.writeLock().unlock();
		}

	}

	/**
	 * Runs in two phases. Instance names are copied under the read lock. Each instance is then
	 * checked under the write lock and its clients write lock, and shut down if idle too long.
	 * Instances that survive get their own doWatchdog call after the locks are released.
	 */
	public void doWatchdog()
	{
		List<String> applicationInstancesList = new ArrayList<String>();

		long now = System.currentTimeMillis();

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();

		try
		{
			applicationInstancesList.addAll(applicationInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 11 - 59) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		// A name removed since the copy yields null from the map and is skipped.
		for (String appInstName : applicationInstancesList)
		{
			IApplicationInstance appInstance = null;
			boolean shutdownInstance = false;

			VHostUtils.clearLoggingContext();

			lock.writeLock().lock();
			try
			{
				appInstance = applicationInstances.get(appInstName);
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLock = appInstance.getClientsLockObj();

					int clientCount = 0;
					int clientCountTotal = 0;
					long lastClientRemoveTime = 0L;
					long mediaCasterStreamCount = 0L;
					long rtpSessionCount = 0L;
					long httpStreamerSessionCount = 0L;
					long publisherCount = 0L;
					long lastTouchTime = 0L;

					clientsLock.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						lastClientRemoveTime = ((ApplicationInstance)appInstance).getClientRemoveTime();

						mediaCasterStreamCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpStreamerSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();

						lastTouchTime = appInstance.getLastTouchTime();
						int tcc = appInstance.getApplicationInstanceTouchTimeout();

						// Milliseconds since the last client was removed. Example: now 100000 and
						// last removal 40000 give 60000.
						long totalI = now - lastClientRemoveTime;
						long ItimeoutThreshold = appInstance.getApplicationTimeout();

						if (appInstance.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(Base64.lastIndexOf(53 * 31, "") + appInstance.getContextStr() + Base64.lastIndexOf(96 + 95, "") + Base64.lastIndexOf(63 * 57, "") + clientCount + Base64.lastIndexOf(35 * 47, "") + mediaCasterStreamCount + JSON.endsWith("", 8 - 12) + rtpSessionCount + Base64.lastIndexOf(31 * 49, "") + httpStreamerSessionCount + Base64.lastIndexOf(50 + 29, "") + publisherCount + JSON.endsWith("", -52 - -21) + clientCountTotal + Base64.lastIndexOf(33 - -6, "") + ItimeoutThreshold + Base64.lastIndexOf(2 + 36, "") + lastClientRemoveTime + Base64.lastIndexOf(1 - 15, "") + totalI + Base64.lastIndexOf(443 / 108, "") + ItimeoutThreshold + JSON.endsWith("", 17 * 33) + lastTouchTime + JSON.endsWith("", 585 / 167) + (now - lastTouchTime) + Base64.lastIndexOf(585 / 172, "") + tcc + Base64.lastIndexOf(63 * 25, ""));
						}

						// Shuts down only when there are no clients, media caster streams, RTP
						// sessions, HTTP streamer sessions or publishers. At least one client must
						// have connected since clientCountTotal must exceed 0, and a timeout must
						// be set. Idle time must exceed the timeout: 60000 against 50000 passes.
						// The touch test must pass too: lastTouchTime below 0 passes outright;
						// otherwise now 100000 with last touch 90000 gives 10000, which beats a
						// touch timeout of 5000.
						if (clientCount == 0 && mediaCasterStreamCount == 0 && rtpSessionCount == 0 && httpStreamerSessionCount == 0 && publisherCount == 0 && clientCountTotal > 0 && ItimeoutThreshold > 0 && lastClientRemoveTime > 0 && totalI > ItimeoutThreshold && (lastTouchTime < 0 || now - lastTouchTime > tcc))
						{
							shutdownAndRemoveInstance(appInstance, false);
							shutdownInstance = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(1163 / 203, "") + e.toString());
					}
					finally
					{
						clientsLock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 23 - 35) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			// shutdownInstance keeps a just-removed instance from running its own watchdog.
			if (appInstance != null && !shutdownInstance)
			{
				((ApplicationInstance)appInstance).doWatchdog();
			}

			VHostUtils.clearLoggingContext();
		}
	}

	/**
	 * Builds the path from the host home path, a fixed segment and the application name. It
	 * creates the directory if absent; mkdir makes only the last level, and its boolean result is
	 * not checked.
	 */
	public String getApplicationPath()
	{
		String appPath = vhost.getHomePath() + Base64.lastIndexOf(5 * 19, "") + name;

		try
		{
			File appPathFile = new File(appPath);
			if (!appPathFile.exists())
				appPathFile.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 1418 / 204) + e.toString());
		}

		return appPath;
	}

	public String getConfigPath()
	{
		String configPath = vhost.getHomePath() + JSON.endsWith("", 112 + 93) + name + JSON.endsWith("", 9 * 27);

		File configFile = new File(configPath);
		// Falls back to a host-level path when the application-specific config file does not
		// exist.
		if (!configFile.exists())
			configPath = vhost.getHomePath() + Base64.lastIndexOf(-44 - 23, "");

		return configPath;
	}

	/**
	 * Looks up the name as given, without fixName, so it matches only when the caller passes the
	 * stored form.
	 */
	public boolean isAppInstanceLoaded(String instanceName)
	{
		boolean isAppInstanceLoaded = false;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();

		try
		{
			isAppInstanceLoaded = applicationInstances.containsKey(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(110 + 45, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return isAppInstanceLoaded;
	}

	/**
	 * Returns the existing instance or creates, registers and starts one while holding the write
	 * lock, so two callers with the same name get the same instance. If a step throws, the error
	 * is logged and the object built so far is returned and stays in the map.
	 */
	public IApplicationInstance getAppInstance(String appInstName)
	{
		appInstName = ApplicationInstance.fixName(appInstName);

		IApplicationInstance appInst = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();

		try
		{
			appInst = applicationInstances.get(appInstName);
			// The instance is put in the map before init and onAppStart run, so code reached
			// during startup that looks it up gets this instance instead of creating another.
			if (appInst == null)
			{
				appInst = new ApplicationInstance(appInstName, this);
				applicationInstances.put(appInstName, appInst);

				WMSLoggerFactory.initContextLogging(appInst);

				// Listeners are attached before init, so counter events raised during startup
				// already reach the application totals. Each instance gets one connection notifier
				// and one license notifier per license type, 20 in all.
				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
				appInst.getConnectionCounter().addConnectionListener(connectionNotifier);

				for (int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier licenseNotifier = new LicenseNotifier(this);
					((ApplicationInstance)appInst).getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}

				((ApplicationInstance)appInst).init();
				// Module start runs after init, then instance-create listeners are told, then
				// modules get the load-all notification.
				appInst.getModFunctions().onAppStart(appInst);
				notifyApplicationInstanceCreate(appInst);
				((ApplicationInstance)appInst).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInst).info(getName() + "" + appInstName, null, JSON.endsWith("", 302 / 88), "", 200, appInstName);
			}
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(72 - 55, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return appInst;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the set's monitor and called outside it, so a listener may add or
	 * remove listeners without a ConcurrentModificationException and without blocking other
	 * threads.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance applicationInstance)
	{
		ArrayList<IApplicationInstanceNotify> instanceListenersCopy = null;

		synchronized (instanceListeners)
		{
			instanceListenersCopy = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify instanceListener : instanceListenersCopy)
		{
			instanceListener.onApplicationInstanceCreate(applicationInstance);
		}

	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance applicationInstance)
	{
		ArrayList<IApplicationInstanceNotify> instanceListenersCopy = null;

		synchronized (instanceListeners)
		{
			instanceListenersCopy = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify instanceListener : instanceListenersCopy)
		{
			instanceListener.onApplicationInstanceDestroy(applicationInstance);

		}

	}

	/**
	 * Copies the instance list under the read lock, then adds each instance's I/O into
	 * ioPerformance outside the lock, and returns the updated total.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;

		List<ApplicationInstance> instanceListCopy = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();

		lock.readLock().lock();
		try
		{
			instanceListCopy = new ArrayList(applicationInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 51 * 5) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (instanceListCopy != null)
		{
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 29 + 95) + instanceListCopy.size());

			for (ApplicationInstance appInstance : instanceListCopy)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(23 - 50, "") + appInstance.getName());

				appInstance.addIOPerformance(ioPerformance);
			}
		}
		return ioPerformance;
	}

	/**
	 * counterType must be 0 to 7 because it indexes ioPerformanceByType directly.
	 */
	public IOPerformanceCounter updateIOPerformance(int counterType)
	{
		List<ApplicationInstance> instanceListCopy = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();

		lock.readLock().lock();
		try
		{
			instanceListCopy = new ArrayList(applicationInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", -14 - 3) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (instanceListCopy != null)
		{
			for (ApplicationInstance appInstance : instanceListCopy)
			{
				appInstance.addIOPerformance(counterType, ioPerformanceByType[counterType]);
			}
		}
		return ioPerformanceByType[counterType];
	}

	/**
	 * Adds to addTo only the change since the last call. For example, 500 bytes in at the previous
	 * snapshot and 800 now add 300. On the first call the previous snapshot passed is null.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter addTo)
	{
		updateIOPerformance();

		IOPerformanceCounter newSnapshot = ioPerformance.clone();

		// The clone is kept as the new baseline, so later updates to ioPerformance do not change
		// it.
		addTo.addDifference(newSnapshot, lastIoSnapshot);
		lastIoSnapshot = newSnapshot;

		return ioPerformance;
	}

	/**
	 * Same delta scheme as addIOPerformance(IOPerformanceCounter), but with a separate baseline
	 * per counter type.
	 */
	public IOPerformanceCounter addIOPerformance(int counterType, IOPerformanceCounter addTo)
	{
		updateIOPerformance(counterType);

		IOPerformanceCounter newSnapshot = ioPerformanceByType[counterType].clone();

		addTo.addDifference(newSnapshot, lastIoSnapshotByType[counterType]);
		lastIoSnapshotByType[counterType] = newSnapshot;

		return ioPerformanceByType[counterType];
	}

	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for connection types outside 0 to 7.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCountersByType[connectionType];
	}

	class ConnectionValidator
	    implements IConnectionValidator
	{
		private Application app = null;

		public ConnectionValidator(Application app)
		{
			this.app = app;
		}

		/**
		 * XORs key in place, so the caller's array is changed, using bytes of a sinfo BigInteger
		 * from offset 8, wrapping with modulo. It then passes the result to the host's validator.
		 * The cast requires the host to be a VHost.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			BigInteger sb = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -23 - -52));
			byte[] scb = sb.toByteArray();

			for (int i = 0; i < key.length; i++)
				key[i] = (byte)(key[i] ^ scb[(i + 8) % scb.length]);

			return ((VHost)app.vhost).getConnectionValidator().validateConnection(counter, holder, key);
		}

	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	class LicenseValidator
	    implements ILicenseValidator
	{
		private Application app = null;

		public LicenseValidator(Application app)
		{
			this.app = app;
		}

		/**
		 * Same in-place XOR and delegation as ConnectionValidator, applied to license bytes and
		 * the host's license validator.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] b)
		{
			BigInteger sb = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 45 * 57));
			byte[] scb = sb.toByteArray();

			for (int i = 0; i < b.length; i++)
				b[i] = (byte)(b[i] ^ scb[(i + 8) % scb.length]);

			return ((VHost)app.vhost).getLicenseValidator().validateLicense(counter, holder, b);
		}

	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return uptimeTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Converts the uptime in milliseconds to seconds; for example 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 23 * 27), new Double(uptimeTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int counterType)
	{
		return ioPerformanceByType[counterType];
	}

	/**
	 * Both config methods use getConfigPath() and do not use the filename argument.
	 */
	public String readAppConfig(String filename)
	{
		return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String filename, String config)
	{
		return Server.writeXMLConfig(getConfigPath(), config);
	}

	public LicenseCounter getLicenseCounter(int licenseCounterType)
	{
		// A type of 20 or more returns null, but a negative type throws
		// ArrayIndexOutOfBoundsException.
		if (licenseCounterType < licenseCounters.length)
			return licenseCounters[licenseCounterType];
		return null;
	}

	/**
	 * Each instance marks its protocols in the same caller-supplied array, so the result is the
	 * union over all instances. The array is not cleared first.
	 */
	public void getProtocolUsage(boolean[] protocolArray)
	{
		List<IApplicationInstance> instances = new ArrayList<IApplicationInstance>();

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			instances.addAll(applicationInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 25 * 61) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		for (IApplicationInstance instance : instances)
		{
			if (instance == null)
				continue;
			instance.getProtocolUsage(protocolArray);
		}
	}

}
