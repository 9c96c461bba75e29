/*
 * Maps client IDs to per-client manifests for one profile code. getManifest and putManifest do no
 * locking themselves; getLock and setLock expose a lock object that several profiles can share.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.HashMap;
import java.util.Map;

public class MPEGDashProfile
{
	protected Map<Integer, MPEGDashProfileManifest> manifests = new HashMap<Integer, MPEGDashProfileManifest>();
	protected Object lock = new Object();
	protected int profile = IMPEGDashConstants.PROFILE_UNKNOWN;
	
	public MPEGDashProfile(int profile)
	{
		this.profile = profile;
	}
	
	/**
	 * Returns null when no manifest has been stored for this client ID.
	 */
	public MPEGDashProfileManifest getManifest(int clientid)
	{
		return manifests.get(new Integer(clientid));
	}
	
	public void putManifest(int clientid,MPEGDashProfileManifest manifest)
	{
		// Storing under an ID that is already present replaces the earlier manifest.
		manifests.put(new Integer(clientid), manifest);
	}

	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public int getProfile()
	{
		return profile;
	}
	
	public void setProfile(int profile)
	{
		this.profile = profile;
	}
}
