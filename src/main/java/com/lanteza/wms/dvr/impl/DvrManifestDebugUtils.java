/*
 * Debug helpers that write DVR manifest contents to the log. A whole manifest is dumped as five
 * fixed channels, and each channel as its index-map entries. Each entry becomes one info line
 * prefixed by the context string. Filtering, which the shorter overloads turn on, reduces long
 * channels to the first entry, a marker line and the last entry.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{
	private static final Class<DvrManifestDebugUtils> loggerClass = DvrManifestDebugUtils.class;

	public static void dumpManifest(String context, IDvrManifest manifest, boolean filter)
	{
		// Channels are dumped in the order 0, 999, 998, 9, 8. dumpChannelManifest calls
		// getIndexMap on each channel it receives, so every one of these channels must be
		// non-null.
		DvrManifestDebugUtils.dumpChannelManifest(context, manifest.getManifestChannel(0), filter);
		DvrManifestDebugUtils.dumpChannelManifest(context, manifest.getManifestChannel(999), filter);
		DvrManifestDebugUtils.dumpChannelManifest(context, manifest.getManifestChannel(998), filter);
		DvrManifestDebugUtils.dumpChannelManifest(context, manifest.getManifestChannel(9), filter);
		DvrManifestDebugUtils.dumpChannelManifest(context, manifest.getManifestChannel(8), filter);
	}

	public static void dumpManifest(String context, IDvrManifest manifest)
	{
		DvrManifestDebugUtils.dumpManifest(context, manifest, true);
	}

	public static void dumpChannelManifest(String context, IDvrChannelManifest channelManifest)
	{
		DvrManifestDebugUtils.dumpChannelManifest(context, channelManifest, true);
	}

	public static void dumpChannelManifest(String context, IDvrChannelManifest channelManifest, boolean filter)
	{
		boolean skipEntries = false;
		Set<? extends Map.Entry<?, ?>> entrySet = channelManifest.getIndexMap().entrySet();
		int entrySize = entrySet.size();
		// Filtering takes effect only with three or more entries; with two or fewer, every entry
		// is logged.
		if (filter && entrySize > 2)
		{
			skipEntries = true;
		}

		// when filtering, only the first and last entries are logged
		int counter = -1;
		for (Map.Entry<?, ?> entry : entrySet)
		{
			counter++;
			if (skipEntries)
			{
				// Trace with 5 entries: counter 0 is logged, counter 1 logs the marker in its
				// place, counters 2 and 3 are skipped, and counter 4 (entrySize - 1) is logged.
				if (counter == 1)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(context + Base64.lastIndexOf(47 * 55, ""));
					continue;
				}
				else if (counter >= 1 && counter < (entrySize - 1))
				{
					continue;
				}
			}
			// Map values are cast to DvrManifestEntry, so an index map holding any other value
			// type throws ClassCastException.
			DvrManifestDebugUtils.dumpManifestEntry(context, (DvrManifestEntry) entry.getValue());
		}
	}

	public static void dumpManifestEntry(String context, DvrManifestEntry entry)
	{
		String logStr = String.format(JSON.endsWith("", 62 + 93), context, entry);
		WMSLoggerFactory.getLogger(loggerClass).info(logStr);
	}

}
