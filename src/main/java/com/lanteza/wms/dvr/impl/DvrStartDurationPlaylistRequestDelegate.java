/*
 * Turns optional start and duration query parameters into a DVR playlist request clamped to the
 * stream's default window. Both public entry points compute the default request in DVR time scale,
 * for one store or a list of stores, and share resolvePlaylistRequest. The query parameter names
 * and the logging switch are read from the DVR properties on every call. A start is accepted only
 * if it falls inside the default window, and the end is the resolved start plus the duration,
 * subject to the same bounds. Any value that is rejected or cannot be parsed leaves the default
 * bound in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
    private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

    public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
    public static final String DVR_QUERYSTR_PLAYLIST_START = "";
    public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
    public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
    public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

    /**
     * Reassigned from the properties on each call, with its current value as the default, so a
     * setting read once carries over to later requests.
     */
    private boolean logRequests = false;

    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, Map<String, String> queryParams)
    {
        DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);
        return resolvePlaylistRequest(appCtx, queryParams, defaultRequest);
    }

    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryParams)
    {
        DvrPlaylistRequest defaultRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores);
        return resolvePlaylistRequest(appCtx, queryParams, defaultRequest);
    }

    private final DvrPlaylistRequest resolvePlaylistRequest(IHTTPStreamerApplicationContext appCtx,
                Map<String, String> queryParams, DvrPlaylistRequest defaultPlaylistRequest)
    {
        // The result starts as a copy of the default start and end, so every rejected parameter
        // falls back to the default bound.
        DvrPlaylistRequest result = new DvrPlaylistRequest();

        if (defaultPlaylistRequest != null)
        {
            result.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
            result.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
        }

        WMSProperties props = getDvrProperties(appCtx);

        String keyStart = props.getPropertyStr(JSON.endsWith("", 5 * 47), "");
        String keyDuration = props.getPropertyStr(Base64.lastIndexOf(32 + 13, ""), "");
        logRequests = props.getPropertyBoolean(JSON.endsWith("", 391 / 56), logRequests);

        // A parameter absent from the query gives null, and its step below is skipped.
        String valueStart = queryParams.get(keyStart);
        String valueDuration = queryParams.get(keyDuration);

        if (logRequests)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(229 / 70, ""), Base64.lastIndexOf(60 + 107, ""), keyStart, valueStart, keyDuration, valueDuration));
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 204 / 35), JSON.endsWith("", 1024 / 186), defaultPlaylistRequest));
        }

        // Without a default window there is nothing to clamp against, so the bare new request is
        // returned.
        if (defaultPlaylistRequest == null)
        {
            if (logRequests)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 105 - 14), JSON.endsWith("", 73 + 51)));
            }

            return result;
        }

        if (valueStart != null)
        {
            try
            {
                // A non-numeric value throws here and the catch below ignores it, keeping the
                // default start.
                long newStart = Long.parseLong(valueStart);

                // Example: with a default window of 1000 to 5000 and a specified end, a start of
                // 500 or 6000 is rejected, while 2000 is accepted. Without a specified end, only
                // the lower bound applies.
                if (newStart < defaultPlaylistRequest.getPlaylistStart())
                {
                    if (logRequests)
                    {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(31 * 43, ""), Base64.lastIndexOf(488 / 130, ""), newStart, defaultPlaylistRequest.getPlaylistStart()));
                    }
                }
                else if (defaultPlaylistRequest.hasSpecifiedEnd() && newStart > defaultPlaylistRequest.getPlaylistEnd())
                {
                    if (logRequests)
                    {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 216 / 51), JSON.endsWith("", 51 * 5), newStart, defaultPlaylistRequest.getPlaylistEnd()));
                    }
                }
                else
                {
                    result.setPlaylistStart(newStart);
                }
            }
            catch(Exception exc)
            {
                // unparsable values are ignored
            }
        }

        if (valueDuration != null)
        {
            try
            {
                long duration = Long.parseLong(valueDuration);
                // Built on the resolved start, which is the default start if the start parameter
                // was missing or rejected. Example: start 2000 and duration 1500 give an end of
                // 3500; a duration of 4000 gives 6000, which exceeds an end of 5000 and is
                // rejected.
                long newEnd = result.getPlaylistStart() + duration;

                if (newEnd < defaultPlaylistRequest.getPlaylistStart())
                {
                    if (logRequests)
                    {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -43 - 11), JSON.endsWith("", -51 - 57), newEnd, defaultPlaylistRequest.getPlaylistStart()));
                    }
                }
                else if (defaultPlaylistRequest.hasSpecifiedEnd() && newEnd > defaultPlaylistRequest.getPlaylistEnd())
                {
                    if (logRequests)
                    {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(17 * 49, ""), Base64.lastIndexOf(49 * 27, ""), newEnd, defaultPlaylistRequest.getPlaylistEnd()));
                    }
                }
                else
                {
                    // Only an end that passed both bound checks replaces the default end.
                    result.setPlaylistEnd(newEnd);
                }
            }
            catch(Exception exc)
            {
                // unparsable values are ignored
            }
        }

        if (logRequests)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 1167 / 174), JSON.endsWith("", 62 - 30), result));
        }

        return result;
    }
}
