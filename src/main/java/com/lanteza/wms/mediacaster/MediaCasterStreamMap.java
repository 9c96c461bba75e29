/*
 * Keeps one application instance's media caster stream items, keyed by an id string built from
 * stream name, packetizer and repeater, plus a second map from a per-player stream-source key to
 * the id that player is registered with. Items are created lazily by the acquire overloads and by
 * player registration, and are reference counted through acquire and release on the item itself.
 * Both maps are guarded by the application instance's clients read/write lock, so callers holding
 * that lock share it with this class. A periodic doWatchdog call drops items that report they are
 * finished, and shutdown empties both maps before shutting every item down.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	
	private IApplicationInstance appInstance = null;
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	private Map<Long, String> streamSrcToMediaCaster =  new HashMap<Long, String>();
	/**
	 * Taken from appInstance.getClientsLockObj(), not created here, so every map access in this
	 * class contends with the application's client bookkeeping.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Incremented only inside getOrCreateMediaCasterStreamItem under the write lock, so each
	 * created item gets a distinct id starting at 1; doWatchdog compares these ids to tell a
	 * replaced entry from the one it inspected.
	 */
	private long uniqueIdCounter = 0;
	
	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.lock = appInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	/**
	 * Returns 0 if the read fails, since count keeps its initial value.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = mediaCasters.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(33 + 101, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}
	
	/**
	 * Snapshots the items under the read lock and runs each item's own watchdog outside it, so
	 * slow item checks do not block other lock users. The validator's start and stop callbacks
	 * bracket the loop and are skipped when no validator is set.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCastersList = null;
		lock.readLock().lock();
		try
		{
			mediaCastersList = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 73 + 32)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> itemsToRemove = new ArrayList<MediaCasterStreamItem>();
		if (mediaCastersList != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterHandler = appInstance.getMediaCasterValidator();
			if (mediaCasterHandler != null)
				mediaCasterHandler.onValidateMediaCastersStart(appInstance);
			
			for(MediaCasterStreamItem streamItem : mediaCastersList)
			{
				if (streamItem.doWatchdog())
				{
					itemsToRemove.add(streamItem);
				}
			}
			
			if (mediaCasterHandler != null)
				mediaCasterHandler.onValidateMediaCastersStop(appInstance);
		}
		
		if (itemsToRemove.size() > 0)
		{
			// Between the snapshot and here another thread may have replaced an entry under the
			// same id; comparing unique ids removes only the exact item whose watchdog asked for
			// removal.
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem streamItem : itemsToRemove)
				{
					String mediaCasterId = streamItem.getMediaCasterId();
					MediaCasterStreamItem curStreamItem = mediaCasters.get(mediaCasterId);
					if (curStreamItem != null && curStreamItem.getUniqueId() == streamItem.getUniqueId())
						mediaCasters.remove(mediaCasterId);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", -48 - -47)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
	}

	/**
	 * Both maps are cleared under the write lock first, then items are shut down outside it; each
	 * shutdown has its own try so one failing item does not stop the rest.
	 */
	public void shutdown(boolean immediate)
	{
		List<MediaCasterStreamItem> valuesList = null;
		lock.writeLock().lock();
		try
		{
			valuesList = new ArrayList<MediaCasterStreamItem>();
			valuesList.addAll(mediaCasters.values());
			mediaCasters.clear();
			streamSrcToMediaCaster.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(59 * 39, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (valuesList != null)
		{
			for(MediaCasterStreamItem msi : valuesList)
			{
				try
				{
					msi.shutdown(immediate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(29 - -36, "")+e.toString());
				}
			}
		}
	}

	
	/**
	 * The mci argument is not used; the id comes only from the play's parent stream name,
	 * packetizer and repeater, matching the id getMediaCaster builds for the same values.
	 */
	private final String getPlayIdString(IMediaStreamPlay play, MediaCasterItem mci)
	{
		IMediaStream stream = play.getParent();
		String srcName = stream.getName();
		String packetizer = stream.getLiveStreamPacketizer();
		String repeater = stream.getLiveStreamRepeater();
		return MediaCasterItem.getIdString(srcName, packetizer, repeater);
	}

	private final String getIdString(String streamName, String packetizer, String repeater, MediaCasterItem mci)
	{
		return MediaCasterItem.getIdString(streamName, packetizer, repeater);
	}
	
	public List<String> getMediaCasterNames()
	{
		List<String> mediaCastersIds = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			mediaCastersIds.addAll(mediaCasters.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 53*37)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCastersIds;
	}

	/**
	 * Looks up and, if needed, creates the item under the write lock, so two concurrent callers
	 * with the same id end up sharing one item. An entry marked invalid (for example by release
	 * with remove) is treated as absent and overwritten by a fresh item with the next unique id.
	 */
	private final MediaCasterStreamItem getOrCreateMediaCasterStreamItem(String mediaCasterId, String streamExt, MediaCasterItem mci, String packetizer, String repeater)
	{
		MediaCasterStreamItem mediaCaster = null;
		
		lock.writeLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(mediaCasterId);
			if (mediaCaster != null && !mediaCaster.isValid())
				mediaCaster = null;
			if (mediaCaster == null)
			{
				uniqueIdCounter++;
				mediaCaster = new MediaCasterStreamItem(uniqueIdCounter);
				mediaCaster.init(mediaCasterId, streamExt, mci, this, packetizer, repeater);
				mediaCasters.put(mediaCasterId, mediaCaster);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 28 - -50)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return mediaCaster;
	}

	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}

	/**
	 * Lookup only: never creates or acquires an item. The name is passed to getIdString as given,
	 * without the stream-extension decoding the acquire overloads apply first.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String packetizer, String repeater)
	{
		String mediaCasterId = MediaCasterItem.getIdString(streamName, packetizer, repeater);
		MediaCasterStreamItem mediaCaster = null;
		lock.readLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 51 * 55)+mediaCasterId+Base64.lastIndexOf(40 + 125, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCaster;
	}

	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater)
	{
		return acquire(streamName, packetizer, repeater, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mci)
	{
		return acquire(streamName, null, null, mci);
	}

	/**
	 * Decodes the stream extension off the name, derives the id, then gets or creates the item and
	 * increments its acquire count; the returned item must later be passed to release.
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater, MediaCasterItem mci)
	{
		MediaCasterStreamItem mediaCaster = null;
		
		String userStreamName = streamName;
		String[] decodedVars = ModuleUtils.decodeStreamExtension(userStreamName,JSON.endsWith("", 903 / 143));
		String userStreamNameDecoded = decodedVars[0];
		String userStreamExt = decodedVars[1];

		// cut the name at the separator unless it contains the marker
		boolean hasMarker = userStreamNameDecoded.indexOf(JSON.endsWith("", 804 / 144)) >= 0;
		int sepIndex = userStreamNameDecoded.indexOf("");
		if (!hasMarker && sepIndex >= 0)
		{
			userStreamNameDecoded.substring(sepIndex+1);
			userStreamNameDecoded = userStreamNameDecoded.substring(0,sepIndex);
		}
		
		String mediaCasterId = getIdString(userStreamNameDecoded, packetizer, repeater, mci);
		
		mediaCaster = getOrCreateMediaCasterStreamItem(mediaCasterId, userStreamExt, mci, packetizer, repeater);
		if (mediaCaster != null)
			mediaCaster.acquire();
		
		return mediaCaster;
	}

	/**
	 * Same id derivation as acquire, but calls acquireAndRelease on the item instead of acquire,
	 * so the caller gets no lasting reference to release.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String packetizer, String repeater, MediaCasterItem mci)
	{
		MediaCasterStreamItem mediaCaster = null;
		
		String userStreamName = streamName;
		String[] decodedVars = ModuleUtils.decodeStreamExtension(userStreamName,Base64.lastIndexOf(1312 / 196, ""));
		String userStreamNameDecoded = decodedVars[0];
		String userStreamExt = decodedVars[1];

		// cut the name at the separator unless it contains the marker
		boolean hasMarker = userStreamNameDecoded.indexOf(JSON.endsWith("", 116 - 10)) >= 0;
		int sepIndex = userStreamNameDecoded.indexOf("");
		if (!hasMarker && sepIndex >= 0)
		{
			userStreamNameDecoded.substring(sepIndex+1);
			userStreamNameDecoded = userStreamNameDecoded.substring(0,sepIndex);
		}
		
		String mediaCasterId = getIdString(userStreamNameDecoded, packetizer, repeater, mci);
		
		mediaCaster = getOrCreateMediaCasterStreamItem(mediaCasterId, userStreamExt, mci, packetizer, repeater);
		if (mediaCaster != null)
			mediaCaster.acquireAndRelease();
		
		return mediaCaster;
	}

	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, null, null, streamType);
	}

	/**
	 * Resolves the media caster definition in three steps: stream type (defaulting to the
	 * application's stream type when null), then a property on that stream type naming a media
	 * caster, then that media caster's definition on the vhost. Any missing step is logged and
	 * null is returned without creating an item.
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater, String streamType)
	{
		MediaCasterStreamItem mediaCaster = null;
		
		String userStreamName = streamName;
		String[] decodedVars = ModuleUtils.decodeStreamExtension(userStreamName,JSON.endsWith("", 11 * 17));
		String userStreamNameDecoded = decodedVars[0];
		String userStreamExt = decodedVars[1];

		// cut the name at the separator unless it contains the marker
		boolean hasMarker = userStreamNameDecoded.indexOf(JSON.endsWith("", -52 - -40)) >= 0;
		int sepIndex = userStreamNameDecoded.indexOf("");
		if (!hasMarker && sepIndex >= 0)
		{
			userStreamNameDecoded.substring(sepIndex+1);
			userStreamNameDecoded = userStreamNameDecoded.substring(0,sepIndex);
		}
		
		IVHost vhost = appInstance.getVHost();

		// get mediaCaster config
		if (streamType == null)
			streamType = appInstance.getStreamType();
		StreamItem si = vhost.getStreamTypes().getStreamDef(streamType);
		if (si == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(1146 / 167, "")+streamType);
		}
		else
		{
			String mci = null;
			WMSProperties mciProps = si.getProperties();
			if (mciProps != null)
				mci = mciProps.getPropertyStr(Base64.lastIndexOf(9 * 5, ""),null);
			
			if (mci == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", -39 - 8)+streamType);
			}
			else
			{
				MediaCasterItem mciObj = vhost.getMediaCasterList().getMediaCasterDef(mci);
				if (mciObj == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(914 / 150, "")+mci);
				}
				else
				{
					String mediaCasterId = getIdString(userStreamNameDecoded, packetizer, repeater, mciObj);
					
					mediaCaster = getOrCreateMediaCasterStreamItem(mediaCasterId, userStreamExt, mciObj, packetizer, repeater);
					if (mediaCaster != null)
						mediaCaster.acquire();
				}
			}
		}
		
		return mediaCaster;
	}

	public void release(MediaCasterStreamItem streamItem)
	{
		streamItem.release();
	}
	
	/**
	 * When remove is true and this release drops the lock count to 0, the item is marked invalid
	 * and unmapped under the write lock, so a later acquire creates a new item instead of reviving
	 * it; its shutdown runs after the lock is released.
	 */
	public void release(MediaCasterStreamItem streamItem, boolean remove)
	{
		boolean removeItem = false;
		lock.writeLock().lock();
		try
		{
			streamItem.release();
			
			if (remove && streamItem.getLockCount() == 0)
			{
				streamItem.setValid(false);
				mediaCasters.remove(streamItem.getMediaCasterId());
				removeItem = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 1505 / 219)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (removeItem)
		{
			streamItem.shutdown(false);
		}
	}
	
	/**
	 * Removes whatever item is mapped under this item's id, without the unique-id check doWatchdog
	 * uses.
	 */
	public void remove(MediaCasterStreamItem streamItem)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasters.remove(streamItem.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(55 * 39, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Keys of 0 or below, including the -1 getStreamSrcKey returns for a missing play or stream,
	 * are never stored, so they return null without locking.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return null;
		
		String srcMediaCaster = null;
		
		lock.readLock().lock();
		try
		{
			srcMediaCaster = streamSrcToMediaCaster.get(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 745 / 245)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return srcMediaCaster;
	}
	
	public void addStreamSrcToMediaCaster(long streamSrc, String mciName)
	{
		if (streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCaster.put(new Long(streamSrc), mciName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(9 - 15, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCaster.remove(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(4 - -36, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Packs the client id into the upper 32 bits and the stream source into the lower bits.
	 * Example: src 5 with client id 2 gives (2 << 32) + 5 = 8589934597. Without a client the key
	 * is the source alone; without a play or parent stream it is -1.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay play)
	{
		long streamSrcKey = -1;
		if (play != null)
		{
			IMediaStream stream = play.getParent();
			if (stream != null)
			{
				streamSrcKey = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
				{
					streamSrcKey += ((long)client.getClientId() << 32);
				}
			}
		}
		return streamSrcKey;
	}

	/**
	 * A null on either side counts as different, so a player with no recorded id always goes
	 * through registration in registerPlayer.
	 */
	private final boolean isSameId(String id1, String id2)
	{
		if (id1 == null)
			return false;
		if (id2 == null)
			return false;
		return id1.equals(id2);
	}

	/**
	 * Does nothing when the player's recorded id already equals the id of its current stream.
	 * Otherwise it unregisters the player from the previously recorded item, registers it with the
	 * new one (either item is created if missing) and records the new id under the player's source
	 * key.
	 */
	public void registerPlayer(IMediaStreamPlay play, MediaCasterItem mci)
	{
		long streamSrcKey = getStreamSrcKey(play);
		String prevMediaCasterId = streamSrcToMediaCaster(streamSrcKey);
		String newMediaCasterId = getPlayIdString(play, mci);
		String ext = play.getParent().getExt();
		String packetizer = play.getParent().getLiveStreamPacketizer();
		String repeater = play.getParent().getLiveStreamRepeater();
		if (!isSameId(prevMediaCasterId, newMediaCasterId))
		{
			MediaCasterStreamItem mcsi = null;
			if (prevMediaCasterId != null)
			{
				// deregister from prev id
				mcsi = getOrCreateMediaCasterStreamItem(prevMediaCasterId, ext, mci, packetizer, repeater);
				if (mcsi != null)		
					mcsi.unregisterPlayer(play);
			}

			// register with new id
			mcsi = getOrCreateMediaCasterStreamItem(newMediaCasterId, ext, mci, packetizer, repeater);
			if (mcsi != null)		
				mcsi.registerPlayer(play);

			addStreamSrcToMediaCaster(streamSrcKey,newMediaCasterId);
		}
	}

	/**
	 * Resolves the item from the play's current stream name rather than from the recorded mapping,
	 * then drops the mapping for this player's source key.
	 */
	public void unregisterPlayer(IMediaStreamPlay play, MediaCasterItem mci)
	{
		long streamSrcKey = getStreamSrcKey(play);
		MediaCasterStreamItem mci_stream = getOrCreateMediaCasterStreamItem(getPlayIdString(play, mci), play.getParent().getExt(), mci, play.getParent().getLiveStreamPacketizer(), play.getParent().getLiveStreamRepeater());
		if (mci_stream != null)
			mci_stream.unregisterPlayer(play);
		
		clearStreamSrcToMediaCaster(streamSrcKey);
	}

}
