/*
 * Sets up a simple multi-bitrate playlist alignment from matching lists of bitrates and stores,
 * and rebuilds it on request through DvrMbrSimpleAlignmentResolver. The constructor picks the
 * alignment type, copies the application's DVR properties into the base properties, applies
 * optional tuning overrides and then chooses the time scale.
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

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	public DvrMbrSimplePlaylistAlignment(List<Long> storeBitrates, List<IDvrStreamStore> avStores)
	{
		super(storeBitrates, avStores);
		
		IApplicationInstance appInstance = null;
		// The application instance comes from the first store. Any store without video switches
		// the alignment to the audio type for all stores.
		for(IDvrStreamStore avStore : avStores)
		{
			if(appInstance == null)
				appInstance = avStore.getAppInstance();
			//align on audio when a store has no video
			if(!avStore.hasVideo())
				this.alignmentType = 8;
		}
		
		if (appInstance != null)
		{
			WMSProperties appProperties = appInstance.getDvrProperties();
			this.properties.putAll(appProperties);
		}		
		
		//override defaults if configured
		this.minimumPacketTimeGapSize = properties.getPropertyInt(JSON.endsWith("", 17 + 121), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(JSON.endsWith("", -28 - -54), this.minimumUtcTimeGapSize);
		// doAlignmentResolutionDebug falls back to doDebug's value before the next line overrides
		// doDebug itself.
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.endsWith("", 47 * 27), this.doDebug);
		this.doDebug = properties.getPropertyBoolean(JSON.endsWith("", 45 * 17), this.doDebug);
		
		// The configured flag forces UTC time. Otherwise packet time is kept only if every store's
		// packet timecodes strictly increase.
		boolean useUtcTime = properties.getPropertyBoolean(Base64.lastIndexOf(47 * 19, ""), false);
		if(useUtcTime)
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(avStores);
	}
	
	/**
	 * A new resolver is built on each call, so it reads its logging switches from the current
	 * properties.
	 */
	@Override
	public void recalculateAlignment(boolean create)
	{
		IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
		if (create)
			resolver.createAlignment();
		else 
			resolver.updateAlignment();
	}
}
