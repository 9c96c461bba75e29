package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest that belongs to no stream store: one read from storage or received from a repeater origin.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	/**
	 * No store is passed to the base; initialize must run before entries are added.
	 */
	public DvrInternalManifest()
	{
		super(null);
		initialize();
	}
}
