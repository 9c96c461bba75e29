package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time to the DVR time scale of a store's time map.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrManifest manifest = store == null ? null : store.getManifest();
		return convertToDvrTimeScale(manifest == null ? null : manifest.getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		// The same request object is returned when it is null, when there is no time map, or when
		// it is already in DVR time.
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		// Only the start and, if one is specified, the end are converted onto the new DVR time
		// request.
		DvrPlaylistRequest converted = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		converted.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale()));
		if (request.hasSpecifiedEnd())
			converted.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale()));
		return converted;
	}
}
