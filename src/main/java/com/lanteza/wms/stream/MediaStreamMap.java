/*
 * Keeps the registry of media streams for one application instance, keyed by a 64-bit index that
 * puts the owning client or connection id in the upper 32 bits and the per-owner stream id in the
 * lower bits. Alongside it sit a map from published name to publishing stream, named stream
 * groups, per-stream live packetizers and DVR recorders, and license holders tied to streams and
 * packetizers. Streams enter through the getStream variants or a reserved slot from
 * getNextStreamIndex, and leave through destroyStreamByIndex, which runs module and listener
 * callbacks, shuts the stream down and releases its licenses. streamLock guards streams and both
 * license maps, streamNamesLock guards names and groups, and the packetizer, recorder and listener
 * collections are guarded by their own monitors.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One instance exists per application instance, and every lookup, creation and removal of its
 * streams goes through it so the index maps, callbacks and license counters stay in step.
 */
public class MediaStreamMap
{
	/**
	 * Used as the logger key in getDvrRecorders; the other methods pass MediaStreamMap.class
	 * directly.
	 */
	private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;

	/**
	 * Keyed by the packed index from streamToIndex or the getStream variants, for example client 3
	 * with stream id 5 gives 3 * 2^32 + 5 = 12884901893. A key may map to null while a slot is
	 * reserved by getNextStreamIndex but not yet filled, so readers must skip null values.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps a stream name to the stream currently registered under it by setStreamName; a second
	 * call with the same name replaces the first stream.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * Per stream index, the license holders keyed by license type, created in addLicense and
	 * released when destroyStreamByIndex drops the stream; guarded by streamLock, not
	 * streamNamesLock.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Same layout as streamLicenses but keyed by packetizer object; entries are released in
	 * removeLiveStreamPacketizer and also guarded by streamLock.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

    /**
     * Reverse index from each stream name to the groups that list it; created lazily by
     * initNameGroups, so it stays null until a group is added or removed.
     */
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    /**
     * All registered groups in insertion order; also lazily created, and null means no group call
     * has run yet.
     */
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Next id for a group without one; shared by getNextNameGroupId and addNameGroup and starts at
     * 1, so handed-out ids are never 0.
     */
    protected long nameGroupId = 1;

	/**
	 * Guards streams, streamLicenses and packetizerLicenses; exposed to callers by
	 * getStreamListLock.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId; exposed by
	 * getStreamNameLock.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Copied under its own monitor before each notification so listeners can add or remove
	 * themselves from inside a callback.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * Source for getNextStreamIndex(); only its low 16 bits are used, so it may grow without bound
	 * while the handed-out index wraps.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Keyed by makePacketizerKey; the map object is also the monitor for every access and is
	 * handed out by getLiveStreamPacketizerLock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	/**
	 * Keyed by makeDvrRecorderKey and synchronized on itself, in the same way as
	 * liveStreamPacketizers.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	/**
	 * Equals 65536, one more than the largest value the 16-bit mask in getNextStreamIndex() can
	 * produce.
	 */
	public static final int MAXSTREAMINDEX = 0x10000;

	/**
	 * appInstance may be null; methods that call back into the application check for that, while
	 * the license and packetizer paths use it without a check.
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a snapshot of the registered names, so later changes to streamNames do not show in
	 * the list; it is null only if the copy threw.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> list = null;
		streamNamesLock.readLock().lock();
		try
		{
			list = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 126 + 28) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * The copy is taken under the read lock and filtered afterwards, so the lock is not held while
	 * the list is cleaned.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> streamsList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			streamsList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 25 - 49) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		// Reserved slots from getNextStreamIndex hold null; walking backwards lets remove(i) run
		// without shifting the indexes still to be visited.
		for (int i = streamsList.size() - 1; i >= 0; i--)
		{
			if (streamsList.get(i) == null)
			{
				streamsList.remove(i);
			}
		}
		return streamsList;
	}

	/**
	 * Defaults to non-global, which reads from the client's own stream cache and never creates a
	 * stream.
	 */
	public IMediaStream getStream(IClient client, int streamId)
	{
		return getStream(client, streamId, false);
	}
	
	/**
	 * Looks up or creates a stream under its bare id with no owner bits, the same key space used
	 * by removeStream(int) and by getStream with a null owner.
	 */
	public IMediaStream getStreamClientless(int streamId, String streamType)
	{
		IMediaStream ms = null;
		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(127 + 94, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Creation happens outside the read lock; the factory call is made before the write lock
		// is taken so the lock is held only for the put.
		if (ms == null)
		{
			ms = MediaStreamFactory.createStream(streamType, this, streamId);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), ms);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 9 * 33) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Module onStreamCreate runs before the registered listeners, and both run only after
			// the stream is visible in the map.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(ms);
				notifyMediaStreamCreate(ms);
			}
		}

		return ms;
	}

	/**
	 * With p_global false the result comes from the client's stream cache, overwriting the global
	 * map lookup; with p_global true a missing stream is created, registered with the client and
	 * cached. The index packs the client id above streamId, e.g. client 7, stream 1 gives 7 * 2^32
	 * + 1.
	 */
	public IMediaStream getStream(IClient client, int streamId, boolean p_global)
	{
		IMediaStream ms = null;

		long index = streamId;

		// Without a client the index is just streamId, sharing keys with getStreamClientless and
		// removeStream(int).
		if (client != null)
			index = ((long) client.getClientId() << 32) + streamId;

		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(index));
			// The cache lookup casts the client to Client and synchronizes on the cache map, since
			// it is shared with registerStream and removeStream.
			if (!p_global)
			{
				// Look for the stream in the per client stream cache
				Map<Long, IMediaStream> clientStreams = ((Client) client).getStreamCache();
				synchronized (clientStreams)
				{
					ms = clientStreams.get(new Long(index));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -41 - -56) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// A stream is created only when p_global is true and no entry exists; a reserved null slot
		// counts as missing, so this fills slots handed out by getNextStreamIndex.
		if ((ms == null) && p_global)
		{
			String streamType = Base64.lastIndexOf(31 * 7, "");
			// A stream type set on the client overrides the default passed to the factory.
			String newStreamType = client.getStreamType();
			if (newStreamType != null)
			{
				streamType = newStreamType;
			}

			ms = MediaStreamFactory.createStream(streamType, this, streamId);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(index), ms);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 35 * 19) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();

			}

			// The new stream takes the client's buffer time and packetizer and transcoder lists
			// before it is linked to the client both ways and placed in the client's cache, which
			// the non-global lookup reads.
			if (client != null)
			{
				ms.setBufferTime(client.getBufferTime());
				ms.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				ms.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client) client).registerStream(ms);
				ms.setClient(client);
				
				// Associate the stream to the client
				Map<Long, IMediaStream> clientStreams = ((Client) client).getStreamCache();
				synchronized (clientStreams)
				{
					clientStreams.put(new Long(index), ms);
				}			
			}

			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(ms);
				notifyMediaStreamCreate(ms);
			}
		}

		return ms;
	}

	public IMediaStream getStream(INetConnection nc, int streamId)
	{
		return getStream(nc, streamId, false);
	}

	/**
	 * Works like the client variant but keyed by the connection id and always reading the global
	 * map; when nc is null the stream is built by reflection and only its source id is set.
	 */
	public IMediaStream getStream(INetConnection nc, int streamId, boolean p_global)
	{
		IMediaStream ms = null;

		long index = streamId;

		if (nc != null)
			index = ((long) nc.getNetConnectionId() << 32) + streamId;

		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(index));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(37 * 47, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Only the module onStreamCreate hook runs on this path; registered stream listeners are
		// not called here.
		if ((ms == null) && p_global)
		{
			if (nc != null)
			{
				String streamType = JSON.endsWith("", 49 * 41);
				String newStreamType = nc.getStreamType();
				if (newStreamType != null)
				{
					streamType = newStreamType;
				}

				ms = MediaStreamFactory.createStream(streamType, this, streamId);
			}
			else
			{
				try
				{
					Class<?> c = Class.forName(Base64.lastIndexOf(47 * 43, ""));
					if (c != null)
						ms = (IMediaStream) c.newInstance();
				}
				catch (Exception e)
				{
				}
				ms.setSrc(streamId);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(index), ms);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(1094 / 159, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();

			}

			// Registering with the connection lets it track the streams it owns;
			// destroyStreamByIndex undoes this through unregisterStream.
			if (nc != null)
				nc.registerStream(ms);

			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(ms);
			}
		}

		return ms;
	}

	/**
	 * Returns the stream last registered for this name by setStreamName, or null when none is
	 * registered.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream ms = null;

		streamNamesLock.readLock().lock();
		try
		{
			ms = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(77 + 94, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return ms;
	}

	/**
	 * Any stream already registered under the name is replaced without a check; use
	 * clearStreamName with a stream to remove only a matching entry.
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 641 / 201) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 3 + 99) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Rebuilds the map key from the stream's source id and its client, e.g. src 2 on client 4
	 * gives 4 * 2^32 + 2; a stream without a client maps to its bare source id.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long index = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
		{
			index = ((long) client.getClientId() << 32) + index;
		}
		return index;
	}

	/**
	 * Removes the name only when the registered stream has the same index as the given one, so a
	 * stream that has since been replaced under this name cannot clear its successor.
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream ms = streamNames.get(streamName);

			if (ms != null)
			{
				if (streamToIndex(stream) == streamToIndex(ms))
					streamNames.remove(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 1484 / 236) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Scans ids 1, 2, 3 and so on under this connection until one is free and reserves it with a
	 * null value, so the caller's later getStream with p_global true fills it. The cheap
	 * read-locked check skips taken ids; the write-locked recheck stops two threads from reserving
	 * the same id.
	 */
	public int getNextStreamIndex(INetConnection nc)
	{
		for (int i = 0;; i++)
		{
			Long id = new Long(((long) nc.getNetConnectionId() << 32) + (i + 1));

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(id))
					id = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 90 + 11) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			// A taken id moves on to the next candidate without taking the write lock.
			if (id == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				// Another thread may have reserved this id between the two locks, so the check is
				// repeated before the put.
				if (streams.containsKey(id))
					id = null;
				else
					streams.put(id, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(12 + 117, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (id != null)
				return (i + 1);
		}
	}

	/**
	 * Same search and reservation as the connection variant, but using the client id as the upper
	 * 32 bits.
	 */
	public int getNextStreamIndex(IClient client)
	{
		for (int i = 0;; i++)
		{
			Long id = new Long(((long) client.getClientId() << 32) + (i + 1));

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(id))
					id = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(-55 - -49, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (id == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(id))
					id = null;
				else
					streams.put(id, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(660 / 195, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (id != null)
				return (i + 1);
		}
	}

	/**
	 * Hands out ownerless ids from 1 to 65535 in rotation, reserving each with a null value. For
	 * example a counter value of 65536 masks to 0 and is skipped, and 65537 masks to 1; taken ids
	 * are skipped, so with every id taken the loop never returns.
	 */
	public int getNextStreamIndex()
	{
		for (;;)
		{
			// Indexes wrap within 16 bits; 0 is never handed out
			int i = (int) (nextStreamId.incrementAndGet() & 0xFFFF);

			if (i == 0)
				continue;

			Long id = new Long(i);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(id))
					id = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(13 - 17, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (id == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(id))
					id = null;
				else
					streams.put(id, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(138 / 38, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (id != null)
				return i;
		}
	}

	/**
	 * The count includes reserved slots that still hold null, so it can be larger than
	 * getStreams().size().
	 */
	public int getCount()
	{
		int ret = 0;

		streamLock.readLock().lock();
		try
		{
			ret = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(112 - 57, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Packs the connection id above streamId in the same way as getStream, so the removal hits the
	 * entry that lookup created.
	 */
	public void removeStream(INetConnection nc, int streamId)
	{
		long index = ((long) nc.getNetConnectionId() << 32) + streamId;

		destroyStreamByIndex(index, Base64.lastIndexOf(95 - 3, ""));
	}

	/**
	 * The client's cache entry is removed first, so a non-global getStream for this id finds
	 * nothing while the rest of the teardown runs.
	 */
	public void removeStream(IClient client, int streamId)
	{
		long index = ((long) client.getClientId() << 32) + streamId;

		// Remove the per client stream
		Map<Long, IMediaStream> clientStreams = ((Client) client).getStreamCache();
		synchronized (clientStreams)
		{
			clientStreams.remove(new Long(index));
		}

		destroyStreamByIndex(index, Base64.lastIndexOf(53 * 31, ""));
	}

	public void removeStream(int streamId)
	{
		long index = streamId;

		destroyStreamByIndex(index, Base64.lastIndexOf(35 * 25, ""));
	}

	/**
	 * Teardown order: look up under the read lock, run onStreamDestroy and the listeners while the
	 * stream is still live, shut it down, then drop the map entry and its licenses under the write
	 * lock. Licenses are released and the stream is detached from its client and connection
	 * outside the lock. A missing stream only logs a warning; the key and any licenses are still
	 * removed.
	 */
	private final void destroyStreamByIndex(long index, String indexType)
	{
		IMediaStream ms = null;
		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(index));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 195 / 33) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (ms != null)
		{
			// Callbacks run before shutdown so listeners can still read the stream's state.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(ms);
				notifyMediaStreamDestroy(ms);
			}

			ms.shutdown();
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.lastIndexOf(1031 / 149, "") + indexType + JSON.endsWith("", -65 - -18) + index);
		}

		Map<Integer, LicenseHolder> licenses = null;

		Long index2 = new Long(index);
		streamLock.writeLock().lock();
		try
		{
			// Removing the key also clears a reserved null slot, so this frees ids that were never
			// filled.
			streams.remove(index2);
			licenses = streamLicenses.remove(index2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 67 + 28) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Releasing happens after the write lock is dropped, so the license counters are never
		// called while streamLock is held.
		if (licenses != null)
			releaseLicenses(licenses);
		
		// Detaching from the client's stream, play and publish lists and from the connection
		// leaves no references to the shut-down stream on its owners.
		if (ms != null)
		{
			Client client = (Client)ms.getClient();
			if (client != null)
			{
				// Remove the stream from the client's stream, play and publish lists
				client.unregisterStream(ms);
				client.removePlayStreams(ms);
				client.removePublishStreams(ms);
			}
			
			INetConnection nc = ms.getNetConnection();
			if (nc != null)
			{
				nc.unregisterStream(ms);
			}

			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, ms, JSON.endsWith("", -18 - -43), "", 200, ms.getSrc()+"");	
		}
	}

	/**
	 * Falls back to a fixed name when there is no application instance.
	 */
	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();

		return JSON.endsWith("", 15 + 59);
	}

	/**
	 * Same fallback rule as getAppName, for the instance name.
	 */
	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();

		return JSON.endsWith("", 17 * 9);
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();

		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Only sends the unpublish notice when this stream is still the one registered under its name,
	 * compared by index; a stream that was replaced by a newer publisher stays silent.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean sendunpublish = false;
		String streamName = stream.getName();
		IMediaStream ms = null;
		streamNamesLock.readLock().lock();
		try
		{
			ms = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(1134 / 243, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		if (ms != null)
		{
			sendunpublish = (streamToIndex(ms) == streamToIndex(stream));
		}

		if (sendunpublish)
		{
			notifyPlayUnpublish(streamName);
		}
	}

	/**
	 * Collects the streams that are playing the given name from a snapshot of the stream map,
	 * skipping reserved null slots, so the callers never hold streamLock while they message
	 * clients.
	 */
	private final List<IMediaStream> getPlayingStreams(String streamName)
	{
		List<IMediaStream> playStreams = new ArrayList<IMediaStream>();

		List<IMediaStream> ss = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			ss.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(1052 / 161, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for (IMediaStream stream : ss)
		{
			if (stream == null || !stream.isPlay() || !stream.getName().equals(streamName))
				continue;
			playStreams.add(stream);
		}
		ss.clear();
		ss = null;
		
		return playStreams;
	}

	/**
	 * For each player of the name, clears the player's lookup state and, if its client is still
	 * connected, queues a status message on the client's response list carrying the stream name
	 * and the client id; players with no client get only the reset.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> playStreams = getPlayingStreams(streamName);
		
		for (IMediaStream stream : playStreams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
				player.resetNoLookup();

			IClient client = stream.getClient();
			if (client == null)
				continue;
			
			double clientId = client.getClientId();

			if (client.isConnected())
			{
				// The response reuses the player's own AMF data object and is addressed to the
				// player's source id so the client routes it to that stream.
				ResponseFunction respFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
				respFunc.createDefaultMessage(Base64.lastIndexOf(59 + 7, ""), 0);
				respFunc.setSrc(stream.getSrc());
				AMFDataObj respObj = null;
				respObj = new AMFDataObj();
				respObj.put(JSON.endsWith("", 786 / 124), new AMFDataItem(JSON.endsWith("", 34 + 122)));
				respObj.put(Base64.lastIndexOf(72 + 50, ""), new AMFDataItem(Base64.lastIndexOf(11 * 31, "")));
				respObj.put(JSON.endsWith("", -59 - 13), new AMFDataItem(streamName + JSON.endsWith("", 59 * 25)));
				respObj.put(JSON.endsWith("", 15 + 18), new AMFDataItem(clientId));
				respFunc.addBody(respObj);
				((Client) client).getRespFunctions().add(respFunc);
			}
		}
	}

	/**
	 * Returns the smallest object encoding among the clients playing this stream's name, using -1
	 * as the "none seen" mark. For example clients with encodings 3 and 0 give 0; with no players,
	 * or none with a client, the result is 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream broadcastStream)
	{
		int retEncoding = -1;

		List<IMediaStream> playStreams = getPlayingStreams(broadcastStream.getName());
		
		for (IMediaStream stream : playStreams)
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;

			int c = client.getObjectEncoding();

			if (retEncoding == -1)
				retEncoding = c;
			else if (c < retEncoding)
				retEncoding = c;
		}

		if (retEncoding == -1)
			retEncoding = 0;
		return retEncoding;
	}

	/**
	 * Queues the given data buffer to every connected player of the broadcast stream's name with
	 * the supplied timecode. The message type is 18 when dataTag is 0 and 15 otherwise.
	 */
	public void broadcasePlayMessage(IMediaStream broadcastStream, long timecode, ByteBuffer dataBuffer, int dataTag)
	{
		List<IMediaStream> playStreams = getPlayingStreams(broadcastStream.getName());

		for (IMediaStream stream : playStreams)
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;

			if (client.isConnected())
			{
				ResponseFunction respFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
				respFunc.createBroadcastMessage(dataBuffer);
				respFunc.setSrc(stream.getSrc());
				respFunc.setTimecode(timecode);
				respFunc.setType(dataTag == 0 ? 18 : 15);
				((Client) client).getRespFunctions().add(respFunc);
			}
		}
	}

	/**
	 * Mirrors notifyPlayUnpublish for a new publisher: each player is reset with reset(true)
	 * before its client, if connected, gets a queued status message naming the stream and the
	 * client id.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		List<IMediaStream> playStreams = getPlayingStreams(stream.getName());
		String streamName = stream.getName();
	
		for (IMediaStream ms : playStreams)
		{
			IMediaStreamPlay player = ms.getPlayer();
			if (player != null)
				player.reset(true);

			IClient client = ms.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();

			if (client.isConnected())
			{
				ResponseFunction respFunc = new ResponseFunction(client, ms.getRespAMFDataObj());
				respFunc.createDefaultMessage(JSON.endsWith("", 790 / 229), 0);
				respFunc.setSrc(ms.getSrc());

				AMFDataObj respObj = null;
				respObj = new AMFDataObj();
				respObj.put(Base64.lastIndexOf(206 / 56, ""), new AMFDataItem(JSON.endsWith("", 865 / 218)));
				respObj.put(JSON.endsWith("", -34 - -20), new AMFDataItem(JSON.endsWith("", 5 + 122)));
				respObj.put(JSON.endsWith("", 21 * 41), new AMFDataItem(streamName + JSON.endsWith("", 1118 / 194)));
				respObj.put(JSON.endsWith("", 61 * 15), new AMFDataItem(clientId));
				respFunc.addBody(respObj);
				((Client) client).getRespFunctions().add(respFunc);
			}
		}
	}

	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called on a copy made under the monitor, so a listener can register or
	 * unregister during the callback without disturbing the loop.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> list = null;
		synchronized (mediaStreamListeners)
		{
			list = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify listener : list)
		{
			listener.onMediaStreamCreate(stream);
		}
	}

	/**
	 * Uses the same copy-then-call pattern as notifyMediaStreamCreate.
	 */
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> list = null;
		synchronized (mediaStreamListeners)
		{
			list = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify listener : list)
		{
			listener.onMediaStreamDestroy(stream);
		}
	}

	/**
	 * Builds the key from the packetizer name followed by the stream name.
	 */
	private final String makePacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}

	/**
	 * Works on a copy of the key set taken under the map's monitor, so the suffix match runs
	 * without holding it.
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> allKeys = new ArrayList<String>();
		synchronized (liveStreamPacketizers)
		{
			allKeys.addAll(liveStreamPacketizers.keySet());
		}
		String keyTail = "" + streamName;
		for (String allKey : allKeys)
		{
			if (allKey.endsWith(keyTail))
				keys.add(allKey);
		}

		return keys;
	}

	/**
	 * Removes each packetizer whose key matches this stream name by handing the recovered
	 * packetizer name to the two-argument remove.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = findPacketizerKeys(streamName);

		for (String key : keys)
		{
			int pos = key.indexOf("");
			if (pos < 0)
				continue;

			removeLiveStreamPacketizer(streamName, key.substring(0, pos));
		}
	}

	/**
	 * Removes the entry under the map's monitor first, so only one caller gets a non-null
	 * packetizer and runs the teardown below; a missing key returns null and does nothing.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;

		String key = makePacketizerKey(streamName, packetizerName);

		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(key);
		}

		if (liveStreamPacketizer != null)
		{
			// Destroy listeners run before shutdown, matching the order used for streams.
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);

			liveStreamPacketizer.shutdown();
			int id = liveStreamPacketizer.getLiveStreamPacketizerId();
			// Positive ids came from the server's client id generator in getLiveStreamPacketizer
			// and are returned to it here.
			if (id > 0)
			{
				Server server = Server.getInstance();
				server.getClientIdGenerator().releaseId(id);
			}
			
			Map<Integer, LicenseHolder> licenses = null;

			// Packetizer licenses sit under streamLock even though packetizers are not in the
			// stream map, because addLicense for packetizers uses the same lock.
			streamLock.writeLock().lock();
			try
			{
				licenses = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(24 + 75, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (licenses != null)
				releaseLicenses(licenses);


			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 11 * 59) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.endsWith("", 31 + 126) + packetizerName);
		}

		return liveStreamPacketizer;
	}

	/**
	 * Callers that synchronize on this object share the monitor used by every packetizer map
	 * access in this class.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	/**
	 * Returns the packetizer for this stream and packetizer name, creating it when create is true
	 * and none exists. Creation looks up the definition in the virtual host, builds the class by
	 * reflection and takes an id, then rechecks the map under its monitor: if another thread added
	 * one first, that one is used and the new id is given back. Only the thread that inserted runs
	 * the create, init and init-done notifications.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean isNew = false;
		LiveStreamPacketizerItem packetizerItem = null;
		IApplicationInstance appInstance = getAppInstance();

		String key = makePacketizerKey(streamName, packetizerName);

		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(key);
		}

		if (liveStreamPacketizer == null && create)
		{
			try
			{
				packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				// An unknown packetizer name only logs a warning and the method returns null.
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 15 - 61) + packetizerName + "" + streamName);
				}
				else
				{
					String baseClass = packetizerItem.getBaseClass();
					Class<?> c = Class.forName(baseClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 95 + 119) + packetizerName + "" + streamName + JSON.endsWith("", 84 + 26) + baseClass);
					}
					else
					{
						// The instance is built outside the monitor, so a losing thread may
						// construct an object that is then dropped.
						liveStreamPacketizer = (ILiveStreamPacketizer) c.newInstance();
						
						Server server = Server.getInstance();
						int id = server.getClientIdGenerator().getNextId();

						synchronized (liveStreamPacketizers)
						{
							ILiveStreamPacketizer check = liveStreamPacketizers.get(key);
							if (check == null)
							{
								liveStreamPacketizers.put(key, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(id);
								isNew = true;
							} 
							else 
							{
								liveStreamPacketizer = check;
								server.getClientIdGenerator().releaseId(id);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 1468 / 239) + packetizerName + "" + streamName + Base64.lastIndexOf(-5 - 42, "") + e.toString());
			}
		}

		// Initialization and notifications happen outside the monitor, so another caller can get
		// the packetizer from the map before init has finished.
		if (isNew && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);

			liveStreamPacketizer.init(streamName, packetizerName, appInstance, packetizerItem);

			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);

			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 19 + 121) + packetizerName + "" + streamName);
		}

		return liveStreamPacketizer;
	}
    
    /**
     * Creates both group structures on first use; callers must already hold the streamNamesLock
     * write lock.
     */
    private final void initNameGroups()
    {
        if (this.nameGroups == null)
            this.nameGroups = new ArrayList<MediaStreamMapGroup>();

        if (this.streamNameToGroup == null)
        {
            this.streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
        }
    }
    
    /**
     * Matches groups by toHashString rather than equals, so two group objects listing the same
     * content count as the same group.
     */
    private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup nameGroup)
    {
        MediaStreamMapGroup oldNameGroup = null;
        if (nameGroups != null)
        {
            String hashString = nameGroup.toHashString();
            for (MediaStreamMapGroup ng : nameGroups)
            {
                if (hashString.equals(ng.toHashString()))
                {
                    oldNameGroup = ng;
                    break;
                }
            }
        }
        return oldNameGroup;
    }
    
    /**
     * Linear search by id; returns null when the group list was never created or no id matches.
     */
    private final MediaStreamMapGroup findNameGroupById(int id)
    {
        MediaStreamMapGroup oldNameGroup = null;
        if (nameGroups != null)
        {
            for (MediaStreamMapGroup ng : nameGroups)
            {
                if (id == ng.getId())
                {
                    oldNameGroup = ng;
                    break;
                }
            }
        }
        return oldNameGroup;
    }
    
    /**
     * Takes the next id from the counter shared with addNameGroup, under the same write lock, so
     * the two never hand out the same id.
     */
    public long getNextNameGroupId(MediaStreamMapGroup nameGroup)
    {
        long id = -1;
        streamNamesLock.writeLock().lock();
        try
        {
            id = this.nameGroupId++;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(22 - -12, "") + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }  
          
        return id;
    }
    
    /**
     * Replaces any existing group with the same hash string, assigns an id when the group's id is
     * negative, then indexes the group under each of its names. The return value is the group just
     * added, not the one replaced.
     */
    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
    {
        MediaStreamMapGroup oldNameGroup = null;
        streamNamesLock.writeLock().lock();
        try
        {
            initNameGroups();

            oldNameGroup = findNameGroupByHash(nameGroup);
            if (oldNameGroup != null)
                removeNameGroupFromIndex(oldNameGroup);
            
            oldNameGroup = nameGroup;

            if (nameGroup.getId() < 0)
                nameGroup.setId(nameGroupId++);

            nameGroups.add(nameGroup);
            // A name listed twice in the group lands in the same set once, since the per-name
            // index is a HashSet.
            List<String> names = nameGroup.getNames();
            for (String name : names)
            {
                Set<MediaStreamMapGroup> streamNameSet = streamNameToGroup.get(name);
                if (streamNameSet == null)
                {
                    streamNameSet = new HashSet<MediaStreamMapGroup>();
                    streamNameToGroup.put(name, streamNameSet);
                }
                streamNameSet.add(nameGroup);
            
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(721 / 133, "") + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
        
        return oldNameGroup;
    }
    
    /**
     * Unlinks a group from the list and from each name's set, dropping a name's set when it
     * becomes empty so streamNameToGroup holds only names with at least one group.
     */
    private final void removeNameGroupFromIndex(MediaStreamMapGroup oldNameGroup)
    {
        nameGroups.remove(oldNameGroup);
        List<String> names = oldNameGroup.getNames();
        for (String name : names)
        {
            Set<MediaStreamMapGroup> streamNameSet = streamNameToGroup.get(name);
            if (streamNameSet == null)
                continue;
            
            streamNameSet.remove(oldNameGroup);
            if (streamNameSet.size() <= 0)
            {
                streamNameToGroup.remove(name);
            }
        }
    }
    
    /**
     * Removes the group with this id and returns it, or null if none matches; the lazy init means
     * this call also creates the empty structures.
     */
    public MediaStreamMapGroup removeNameGroup(int nameGroupId)
    {
        MediaStreamMapGroup oldNameGroup = null;
        streamNamesLock.writeLock().lock();
        try
        {
            initNameGroups();

            oldNameGroup = findNameGroupById(nameGroupId);
            
            if (oldNameGroup != null)
                removeNameGroupFromIndex(oldNameGroup);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(19 * 55, "") + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }

        return oldNameGroup;
    }
    
    /**
     * Removes the stored group whose hash string matches the given one, which may be a different
     * object from the argument, and returns the stored group.
     */
    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
    {
        MediaStreamMapGroup oldNameGroup = null;
        streamNamesLock.writeLock().lock();
        try
        {
            initNameGroups();

            oldNameGroup = findNameGroupByHash(nameGroup);
            
            if (oldNameGroup != null)
                removeNameGroupFromIndex(oldNameGroup);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(503 / 131, "") + e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
        
        return oldNameGroup;
    }
    
    /**
     * Returns a copy, or null when no group has ever been added or removed, so callers must tell
     * null apart from an empty set.
     */
    public Set<MediaStreamMapGroup> getNameGroups()
    {
        Set<MediaStreamMapGroup> groups = null;
        streamNamesLock.readLock().lock();
        try
        {
            if (nameGroups != null)
            {
                groups = new HashSet<MediaStreamMapGroup>();
                groups.addAll(nameGroups);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 59 - 57) + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return groups;
    }
    
    /**
     * First group in insertion order whose name equals groupName; groupName must not be null, or
     * the comparison throws and the exception is logged.
     */
    public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
    {
        MediaStreamMapGroup group = null;
        streamNamesLock.readLock().lock();
        try
        {
            if (nameGroups != null)
            {
                for (MediaStreamMapGroup streamNameGroup : nameGroups)
                {
                    if (groupName.equals(streamNameGroup.getName()))
                    {
                        group = streamNameGroup;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(38 - -10, "") + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return group;
    }
    
    /**
     * Returns a copy of the groups that list this stream name, or null when none do.
     */
    public Set<MediaStreamMapGroup> getNameGroups(String streamName)
    {
        Set<MediaStreamMapGroup> groups = null;
        streamNamesLock.readLock().lock();
        try
        {
            if (streamNameToGroup != null)
            {
                Set<MediaStreamMapGroup> streamNameSet = streamNameToGroup.get(streamName);
                if (streamNameSet != null)
                {
                    groups = new HashSet<MediaStreamMapGroup>();
                    groups.addAll(streamNameSet);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 51 + 67) + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return groups;
    }
    
    /**
     * Returns the union of the names of every group that contains this stream name, including the
     * name itself when a group lists it, or null when no group contains the name.
     */
    public Set<String> getNameGroupStreamNames(String streamName)
    {
        Set<String> names = null;
        streamNamesLock.readLock().lock();
        try
        {
            if (streamNameToGroup != null)
            {
                Set<MediaStreamMapGroup> streamNameSet = streamNameToGroup.get(streamName);
                if (streamNameSet != null)
                {
                    if(names == null)
                        names = new HashSet<String>();
                    
                    for (MediaStreamMapGroup group : streamNameSet)
                    {
                        group.addNamesToSet(names);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 37 + 80) + e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return names;
    }

	/**
	 * Same key layout as makePacketizerKey, for the recorder map.
	 */
	private final String makeDvrRecorderKey(String streamName, String recorderName)
	{
		return recorderName + "" + streamName;
	}

	/**
	 * Follows the same lookup, reflective create, recheck and notify sequence as
	 * getLiveStreamPacketizer, with the recorder id also drawn from the server's client id
	 * generator. contextName is built only for log text and prefers the instance context string
	 * when an instance exists.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean isNew = false;
		DvrRecorderItem dvrRecorderItem = null;
		IApplicationInstance appInstance = getAppInstance();

		String contextName = recorderName + "";
		if (appInstance != null)
			contextName = appInstance.getContextStr() + "";
		contextName += streamName;

		String key = makeDvrRecorderKey(streamName, recorderName);

		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(key);
		}
		
		if (dvrRecorder == null && create)
		{
			try
			{
					
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 4 - 15) + contextName);
				}
				else
				{
					String baseClass = dvrRecorderItem.getBaseClass();
					Class<?> c = Class.forName(baseClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(906 / 142, "") + contextName + JSON.endsWith("", -65 - -17) + baseClass);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) c.newInstance();
					
						Server server = Server.getInstance();
						int id = server.getClientIdGenerator().getNextId();

						synchronized (dvrRecorders)
						{
							ILiveStreamDvrRecorder check = dvrRecorders.get(key);
							if (check == null)
							{
								dvrRecorders.put(key, dvrRecorder);
								dvrRecorder.setDvrRecorderId(id);
								isNew = true;
							} 
							else 
							{
								dvrRecorder = check;
								server.getClientIdGenerator().releaseId(id);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-44 - -11, "") + contextName + Base64.lastIndexOf(1584 / 246, "") + e.toString());
			}
		}
		// Only the thread whose instance was inserted initializes it and sends the create and init
		// notifications.
		if (isNew && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);

			dvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);

			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);

			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 11 * 61) + contextName);
		}
		
		return dvrRecorder;
	}
	
	/**
	 * Suffix match over a snapshot of the recorder keys, taken under the map's monitor.
	 */
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> allKeys = new ArrayList<String>();
		synchronized (dvrRecorders)
		{
			allKeys.addAll(dvrRecorders.keySet());
		}
		String keyTail = "" + streamName;
		for (String allKey : allKeys)
		{
			if (allKey.endsWith(keyTail))
				keys.add(allKey);
		}

		return keys;
	}

	/**
	 * Removes each recorder whose key matches this stream name through the two-argument remove.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = findDvrRecorderKeys(streamName);

		for (String key : keys)
		{
			int pos = key.indexOf("");
			if (pos < 0)
				continue;

			removeDvrRecorder(streamName, key.substring(0, pos));
		}
	}
	
	/**
	 * Removing under the monitor makes only one caller run the destroy notification and shutdown;
	 * unlike packetizers, no id is returned to the generator here.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;

		String key = makeDvrRecorderKey(streamName, recorderName);

		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(key);
		}

		if (dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);

			dvrRecorder.shutdown();

			String contextName = recorderName + "";
			if (appInstance != null)
				contextName = appInstance.getContextStr() + "";
			contextName += streamName;

			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 1030 / 249) + contextName + JSON.endsWith("", 612 / 91) + key);
		}
		
		return dvrRecorder;
	}
	
	/**
	 * Returns a snapshot of all recorders taken under the map's monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> recorders = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized (dvrRecorders)
			{
				recorders.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(mediaStreamMapClass).info(Base64.lastIndexOf(13 * 43, "") + e.toString());
		}
		
		return recorders;
	}

	/**
	 * For each license type in the map, disconnects the holder at the application's counter while
	 * holding the server-wide counter for that type as the monitor. It then derives two byte
	 * arrays from ModuleConnect.lc and the two values in MediaStreamBase.sinfo and compares them
	 * byte by byte; any mismatch logs an error and ends the process with System.exit(1). An
	 * exception on one entry is logged and the loop goes on to the next type.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
	{
		Iterator<Integer> keys = licenses.keySet().iterator();
		while (keys.hasNext())
		{
			int index = keys.next();
			LicenseHolder licenseHolder = licenses.get(index);
			if (licenseHolder == null)
				continue;
			
			try
			{
				// Release the license at the counter and verify the derived key
				BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-11 - 9, ""));
				BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-39 - 48, ""));
				byte[] sb1 = b1.toByteArray();
				byte[] sb2 = b2.toByteArray();

				byte[] pr = null;
				byte[] pr2 = null;

				pr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, pr, 0, ModuleConnect.lc.length);
				// Each byte of the copy is combined with the first value's byte at offset i + 11,
				// wrapping by modulo over that value's length.
				for (int i = 0; i < pr.length; i++)
					pr[i] ^= sb1[(i + 11) % sb1.length];
				
				// The monitor is the server's counter for the type while the call goes to the
				// application's counter, so releases for the same type across instances are
				// serialized.
				synchronized(Server.getInstance().getLicenseCounter(index))
				{
					ApplicationInstance appInst = (ApplicationInstance)MediaStreamMap.this.appInstance;
					appInst.getLicenseCounter(index).disconnect(licenseHolder, pr);
				}
				
				pr2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, pr2, 0, ModuleConnect.lc.length);
				// The second array applies the same first pass and then the second value's byte at
				// offset i + 8, and is compared against the array passed to disconnect.
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte b = pr2[i];
					byte firstPass = pr2[i] ^= sb1[(i + 11) % sb1.length];
					byte secondPass = pr2[i] ^= sb2[(i + 8) % sb2.length];
					
					if (pr[i] != pr2[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(19 * 43, "") + i + JSON.endsWith("", -19 - -15) + pr[i] + Base64.lastIndexOf(1154 / 230, "") + pr2[i] + Base64.lastIndexOf(41 + 48, "") + b + "" + firstPass + "" + secondPass + "" + Base64.lastIndexOf(348 / 88, "") + sb1.length + "" + sb2.length + Base64.lastIndexOf(-6 - -13, "") + pr.length + "" + ModuleConnect.lc.length + "" + pr2.length + "");
						System.exit(1);
					}
				}				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(126 - 101, "") + e.toString());
			}
		}		
	}
	
	/**
	 * Registers a license of the given type for a stream already in the map; if the stream is not
	 * registered, nothing is added and null is returned. A repeat call for the same stream and
	 * type returns the existing holder and skips the counter work, so each holder goes through
	 * validation once.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int type)
	{
		LicenseHolder licenseHolder = null;
		boolean isnew = true;
		
		long index = streamToIndex(stream);
		Long mapindex = new Long(index);
		Integer mapindexLic = new Integer(type);
		streamLock.writeLock().lock();
		try
		{
			IMediaStream ms = streams.get(mapindex);

			if (ms != null)
			{
				Map<Integer, LicenseHolder> licenses = streamLicenses.get(mapindex);
				if (licenses == null)
				{
					licenses = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(mapindex, licenses);
				}

				licenseHolder = licenses.get(mapindexLic);
				if (licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					licenses.put(mapindexLic, licenseHolder);
				}
				else
				{
					isnew = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 67 + 40) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// The counter work runs after streamLock is released, so the license counters are never
		// called while the stream map is locked.
		if (licenseHolder != null && isnew)
		{
			try
			{
				// Validate and send the license info to the Server
				BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 62 - -30));
				BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(5 * 49, ""));
				byte[] sb1 = b1.toByteArray();
				byte[] sb2 = b2.toByteArray();

				byte[] pr = null;
				byte[] pr2 = null;
				
				// pr is an unchanged copy of ModuleConnect.lc, while pr2 has the first value's
				// bytes applied at offset i + 11 as in releaseLicenses.
				pr = new byte[ModuleConnect.lc.length];
				pr2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, pr, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, pr2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < pr2.length; i++)
					pr2[i] ^= sb1[(i + 11) % sb1.length];

				// Passed to rejectConnection as the limit; it stays 0 on this path.
				int appPacketizersPerInstanceLimit = 0;
				
				LicenseCounter counter = Server.getInstance().getLicenseCounter(type);
				
				ApplicationInstance appInstance = (ApplicationInstance)MediaStreamMap.this.appInstance;
				LicenseCounter appCounter = appInstance.getLicenseCounter(type);
						
				// Holding the server-wide counter for this type as the monitor serializes validate
				// and accept or reject across application instances for the same type.
				synchronized(counter)
				{
					if (appCounter.validateNewConnection(licenseHolder, pr))
						appCounter.acceptConnection(licenseHolder, pr2);
					else
						appCounter.rejectConnection(licenseHolder, appPacketizersPerInstanceLimit, pr2);					
				}
				
				// The rebuilt array applies four passes over the two values at offsets i + 3, i +
				// 8, i + 2 and i + 1 and must equal pr byte for byte; a mismatch logs an error and
				// ends the process.
				if (pr != null)
				{
					byte[] pr3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, pr3, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						pr3[i] ^= sb2[(i + 3) % sb2.length];
						pr3[i] ^= sb1[(i + 8) % sb1.length];
						pr3[i] ^= sb2[(i + 2) % sb2.length];
						pr3[i] ^= sb1[(i + 1) % sb1.length];
						if (pr3[i] != pr[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-3 - -53, "") + pr[i] + "" + pr3[i]);
							System.exit(1);
						}
					}
				}
				
				// The rebuilt array repeats the two passes used in releaseLicenses and must equal
				// pr2; any differing byte logs the values and ends the process.
				if (pr2 != null)
				{
					byte[] pr3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, pr3, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte b = pr3[i];
						byte firstPass = pr3[i] ^= sb1[(i + 11) % sb1.length];
						byte secondPass = pr3[i] ^= sb2[(i + 8) % sb2.length];
						if (pr2[i] != pr3[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -52 - 10) + i + JSON.endsWith("", 193 / 40) + pr2[i] + Base64.lastIndexOf(101 + 22, "") + pr3[i] + Base64.lastIndexOf(17 * 51, "") + b + "" + firstPass + "" + secondPass + "" + JSON.endsWith("", 31 * 33) + sb1.length + "" + sb2.length + JSON.endsWith("", 598 / 171) + pr2.length + "" + ModuleConnect.lc.length + "" + pr3.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(1368 / 209, "") + e.toString());
			}
			
		}
		
		return licenseHolder;
	}

	/**
	 * Same flow as the stream variant but keyed by the packetizer object, with no check that the
	 * packetizer is registered anywhere, so a holder is always created on the first call. These
	 * holders are released only through removeLiveStreamPacketizer.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int type)
	{
		LicenseHolder licenseHolder = null;
		boolean isnew = true;
		
		Integer mapindexLic = new Integer(type);
		streamLock.writeLock().lock();
		try
		{
			Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(packetizer);
			if (licenses == null)
			{
				licenses = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, licenses);
			}
	
			licenseHolder = licenses.get(mapindexLic);
			if (licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				licenses.put(mapindexLic, licenseHolder);
			}
			else
			{
				isnew = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -10 - 37) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Validation and the byte comparisons below match the stream variant step for step,
		// including the zero limit and the process exit on a mismatch.
		if (licenseHolder != null && isnew)
		{
			try
			{
				// Validate and send the license info to the Server
				BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(23 - 41, ""));
				BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 49 * 61));
				byte[] sb1 = b1.toByteArray();
				byte[] sb2 = b2.toByteArray();

				byte[] pr = null;
				byte[] pr2 = null;
				
				pr = new byte[ModuleConnect.lc.length];
				pr2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, pr, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, pr2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < pr2.length; i++)
					pr2[i] ^= sb1[(i + 11) % sb1.length];

				int appPacketizersPerInstanceLimit = 0;
				
				LicenseCounter counter = Server.getInstance().getLicenseCounter(type);
				
				ApplicationInstance appInstance = (ApplicationInstance)MediaStreamMap.this.appInstance;
				LicenseCounter appCounter = appInstance.getLicenseCounter(type);
						
				// The server-wide counter for the type is the monitor here as well, so stream and
				// packetizer licenses of one type are validated one at a time.
				synchronized(counter)
				{
					if (appCounter.validateNewConnection(licenseHolder, pr))
						appCounter.acceptConnection(licenseHolder, pr2);
					else
						appCounter.rejectConnection(licenseHolder, appPacketizersPerInstanceLimit, pr2);					
				}
				
				if (pr != null)
				{
					byte[] pr3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, pr3, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						pr3[i] ^= sb2[(i + 3) % sb2.length];
						pr3[i] ^= sb1[(i + 8) % sb1.length];
						pr3[i] ^= sb2[(i + 2) % sb2.length];
						pr3[i] ^= sb1[(i + 1) % sb1.length];
						if (pr3[i] != pr[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 61 - 52) + pr[i] + "" + pr3[i]);
							System.exit(1);
						}
					}
				}
				
				if (pr2 != null)
				{
					byte[] pr3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, pr3, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte b = pr3[i];
						byte firstPass = pr3[i] ^= sb1[(i + 11) % sb1.length];
						byte secondPass = pr3[i] ^= sb2[(i + 8) % sb2.length];
						if (pr2[i] != pr3[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(805 / 158, "") + i + JSON.endsWith("", 108 + 115) + pr2[i] + Base64.lastIndexOf(916 / 152, "") + pr3[i] + JSON.endsWith("", -22 - 9) + b + "" + firstPass + "" + secondPass + "" + Base64.lastIndexOf(559 / 98, "") + sb1.length + "" + sb2.length + Base64.lastIndexOf(919 / 195, "") + pr2.length + "" + ModuleConnect.lc.length + "" + pr3.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf(364 / 96, "") + e.toString());
			}
			
		}
		
		return licenseHolder;
	}

}
