/*
 * Manages a live DVR stream: after the base initialization it loads archived recordings when the
 * stream has storage, and it builds its stream store type from the same storage flag. Both
 * loadRecordings and constructStreamStore read the inherited hasStorage flag, so what they do
 * depends on that flag's value when they are called.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> loggerClass = DvrLiveStreamManager.class;

	public DvrLiveStreamManager()
	{
		super();
	}

	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem lspi)
	{
		super.init(streamName, streamType, appInstance, lspi);
		// Archived recordings are loaded only after the base init has run, so the loader works on
		// an initialized manager.
		if (hasStorage)
		{
			loadRecordings();
		}
	}

	public void loadRecordings()
	{
		// When called directly without storage, it logs a warning with the context string and
		// loads nothing.
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 17 * 25), JSON.endsWith("", 67 + 72), getContextStr()));
			return;
		}

		// A null loader is skipped, so no recordings are loaded and no error is raised here.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (loader != null)
		{
			loader.loadArchivedRecordings();
		}
	}

	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		IDvrStreamStore newStore = null;
		// With storage a recordable store is built, and without it a repeater store, so hasStorage
		// alone decides the store type.
		if (hasStorage)
		{
			newStore = new DvrRecordableStreamStore(this, streamName);
		}
		else
		{
			newStore = new DvrRepeaterStreamStore(this, streamName);
		}

		return newStore;
	}

	@Override
	public String toString()
	{
		String fmtStr = Base64.lastIndexOf(518 / 141, "");
		// The format receives a leading label followed by the manager's fields, ending with the
		// next version number.
		return String.format(fmtStr, Base64.lastIndexOf(31 * 61, ""), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}

}
