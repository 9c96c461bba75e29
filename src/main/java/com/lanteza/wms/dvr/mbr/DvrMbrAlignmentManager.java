/*
 * Process-wide registry of playlist alignments keyed by the set of stores involved. The list-based
 * lookup builds an id from the stores' context strings and returns the stored alignment for it, or
 * creates one. A new alignment is either the simple or the full kind, chosen by a boolean
 * application property, and a resolver fills it before it is stored. It also registers a listener
 * on each store's DVR manager that removes the alignment when any of those stores is destroyed.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	/**
	 * Volatile so that the double-checked creation in getInstance publishes a fully built manager
	 * to other threads.
	 */
	private static volatile DvrMbrAlignmentManager instance = null;
	
	private final Map<String, IDvrMbrPlaylistAlignment> alignments;
		
	private DvrMbrAlignmentManager()
	{
		// Synchronized because listener removals and the id-only lookup do not take the manager's
		// lock.
		this.alignments = Collections.synchronizedMap(new HashMap<String, IDvrMbrPlaylistAlignment>());
	}
	
	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DvrMbrAlignmentManager.class)
			{
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		}

		return instance;
	}
	
	public class AlignmentStoreListener implements IDvrStoreListener
	{
		private String alignmentId;
		
		public AlignmentStoreListener(final String alignmentId)
		{
			this.alignmentId = alignmentId;
		}
		
		/**
		 * Removes the alignment when any one of its stores is destroyed, whichever store that is.
		 */
		public void dvrStreamStoreDestroy(IDvrStreamStore store)
		{
			IDvrMbrPlaylistAlignment removedAlignment = alignments.remove(this.alignmentId);
		}

		// UNUSED METHODS FROM THE INTERFACE //
		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore store) { }
		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore store) {}
		@Override
		public void dvrStreamStoreInit(IDvrStreamStore store) {}
		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleteCompletelyOff) {}
	}
	
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return this.alignments.get(id);
	}
	
	/**
	 * Synchronized so that two callers with the same stores cannot both create and register an
	 * alignment. An empty store list returns null without creating anything.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appCtx, List<Long> playlistWindows, List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
		{
			return null;
		}
		
		String id = determineId(stores);
		if (! this.alignments.containsKey(id))
		{
			IDvrMbrPlaylistAlignment alignment = createPlaylistAlignment(appCtx,id,playlistWindows,stores);
			this.alignments.put(id, alignment);
			
			for (IDvrStreamStore store : stores)
			{
				// Every store gets its own listener, all carrying the same id, so the alignment is
				// dropped on the first destroy.
				store.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(id));
			}
		
			return( alignment );
		}
		else
		{
			return this.alignments.get(id);
		}
	}
	
	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext appCtx, String id, List<Long> playlistWindows, List<IDvrStreamStore> stores)
	{
		IDvrMbrPlaylistAlignment RETURN = null;
		IDvrMbrAlignmentResolver resolver = null;

		boolean useSimpleAlignment = false;
		// Without an application context the property is not read and the full alignment is used.
		if (appCtx != null)
			useSimpleAlignment = appCtx.getProperties().getPropertyBoolean(JSON.endsWith("",861/214), useSimpleAlignment);
		
		if (useSimpleAlignment)
		{
			RETURN = new DvrMbrSimplePlaylistAlignment(playlistWindows, stores);
	        resolver = new DvrMbrSimpleAlignmentResolver((DvrMbrSimplePlaylistAlignment) RETURN);
		}
		else
		{
			RETURN = new DvrMbrPlaylistAlignment(playlistWindows, stores);
	        resolver = new DvrMbrAlignmentResolver((DvrMbrPlaylistAlignment) RETURN);
		}

		// The alignment is filled before being returned and before the caller stores it in the
		// map.
		resolver.createAlignment();
        
        return( RETURN );
	}
	
	/**
	 * The TreeSet sorts the context strings and drops duplicates, so store order and repeats do
	 * not change the id: contexts "b", "a", "b" give "ab".
	 */
	public String determineId(Collection<IDvrStreamStore> stores)
	{
		// capture the unique set of ***ALL*** the streams involved in this from each input store
		TreeSet<String> storeNames = new TreeSet<String>();
		
		for (IDvrStreamStore store : stores)
		{
			storeNames.add(store.getContextStr());
		}

		// create the identifier
		String RETURN = ""; 
		for (String name : storeNames)
		{
			RETURN += name + "";
		}
		
		return( RETURN );
	}
}
