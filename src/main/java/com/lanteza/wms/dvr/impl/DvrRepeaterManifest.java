/*
 * Manifest used by repeater stream stores. It hands each operation straight to the base manifest.
 * The one change is that refreshManifest does nothing while the base class's
 * disableManifestRefresh flag is set.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

import java.util.List;

public class DvrRepeaterManifest extends DvrManifestBase
{
    public DvrRepeaterManifest(DvrStreamStoreBase streamStore)
    {
        super(streamStore);
    }

    @Override
    public void initialize()
    {
        super.initialize();
    }

    @Override
    public void refreshManifest()
    {
        // While the flag is set, the entries already loaded stay as they are.
        if (super.disableManifestRefresh)
        {
            return;
        }
        else 
        {
            super.refreshManifest();
        }
    }

    @Override
    public void addToManifest(List<DvrManifestEntry> items)
    {
        super.addToManifest(items);
    }

    @Override
    public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup tsRange)
    {
        return super.purgeEntries(tsRange);
    }
}
