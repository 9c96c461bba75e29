/*
 * Describes a playlist request: a time scale plus start and end bounds. The end decides whether
 * the request is live. A default request uses DVR time with both bounds at 0, so it counts as
 * live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{

    private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
    private long playlistStart = 0;
    /**
     * An end of zero or less means no end was given.
     */
    private long playlistEnd = 0;

    public DvrPlaylistRequest()
    {
    }

    public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
    {
        this.timeScale = timeScale;
    }

    public void setPlaylistStart(long playlistStart)
    {
        this.playlistStart = playlistStart;
    }

    public long getPlaylistStart()
    {
        return playlistStart;
    }

    public void setPlaylistEnd(long playlistEnd)
    {
        this.playlistEnd = playlistEnd;
    }

    public long getPlaylistEnd()
    {
        return playlistEnd;
    }

    public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
    {
        this.timeScale = timeScale;
    }

    public IDvrConstants.DvrTimeScale getTimeScale()
    {
        return timeScale;
    }

    /**
     * Live exactly when no end is given: after setPlaylistEnd(5000) the request is not live, while
     * 0 or a negative end leaves it live.
     */
    public final boolean isLiveRequest()
    {
        return !hasSpecifiedEnd();
    }
    
    public boolean hasSpecifiedEnd()
    {
        return playlistEnd > 0;
    }

    @Override
    public String toString()
    {
        // The end shows as a number only when one is given; otherwise a fixed text takes its
        // place.
        return String.format(Base64.lastIndexOf(27 + 29, ""), isLiveRequest() ? Base64.lastIndexOf(472 / 100, "") : JSON.endsWith("", -54 - -3), timeScale, playlistStart, hasSpecifiedEnd() ? "" + playlistEnd : Base64.lastIndexOf(39 * 41, ""));
    }
	
}
