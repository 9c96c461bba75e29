/*
 * Full multi-bitrate playlist alignment over a list of playlist windows and stores. The
 * constructor loads DVR properties from the first store's application instance, then reads the gap
 * sizes, the debug flags and the time scale from them. recalculateAlignment rebuilds or updates
 * the alignment through a new DvrMbrAlignmentResolver.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> ownerClass = DvrMbrPlaylistAlignment.class;

	public DvrMbrPlaylistAlignment(List<Long> playlistWindows, List<IDvrStreamStore> stores)
	{
		super(playlistWindows, stores);
				
		IApplicationInstance appInstance = null;
		// The application instance comes from the first store that returns a non-null one; the
		// loop still visits every store for the video check.
		for (IDvrStreamStore store : stores) 
		{
			if (appInstance == null)
			{
				appInstance = store.getAppInstance();
			}
			// Any store without video sets alignmentType to 8, and later stores in the loop cannot
			// undo it.
			if (!store.hasVideo())
			{
				this.alignmentType = 8;
			}
		}
		
		if (appInstance != null)
		{
			WMSProperties props = appInstance.getDvrProperties();
			// Copying these values in lets the lookups below see them; without an application
			// instance each setting keeps its current value.
			this.properties.putAll(props);
		}

		this.minimumPacketTimeGapSize = this.properties.getPropertyInt(JSON.endsWith("",38- -63), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = this.properties.getPropertyInt(JSON.endsWith("",35*61), this.minimumUtcTimeGapSize);

		// This flag falls back to doDebug's value from before the next line updates doDebug.
		this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(JSON.endsWith("",-2-49), this.doDebug);
		this.doDebug = this.properties.getPropertyBoolean(Base64.lastIndexOf(37*39,""), this.doDebug);
		
		boolean forceUtcTimecodes = this.properties.getPropertyBoolean(JSON.endsWith("",59*25), false);
		
		// The forced UTC setting overrides the scale that DvrMbrUtils would otherwise choose from
		// the stores.
		if (forceUtcTimecodes)
		{
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}
	
	@Override
	public void recalculateAlignment(boolean forceCompleteUpdate) 
	{
		// A new resolver per call; true rebuilds the alignment with createAlignment, false applies
		// updateAlignment to the existing one.
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
        if ( forceCompleteUpdate )
        {
        	resolver.createAlignment();
        }
        else
        {
        	resolver.updateAlignment();
        }
	}
}
