package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

    private final static Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

    protected String playlistMimeType = JSON.endsWith("", 1075 / 184);

    public void onSubtitlelist(long serverTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        RequestInfo requestInfo = new RequestInfo();

        requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(33 * 21, ""));

        handleRequest:
        {
            try {

                if (requestInfo.parseRequest(req, JSON.endsWith("", 28 - 10))) {

                    setThreadContext(requestInfo.appInstance);

                    String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
                    String paramHttpSessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryString);
                    boolean isHttpOriginOn = requestInfo.appContext.isHTTPOriginOn();
                    if (isHttpOriginOn) {
                        if ((lastHTTPOriginLicenseCheck < 0 || serverTime - lastHTTPOriginLicenseCheck > 5000)) {
                            lastHTTPOriginLicenseCheck = serverTime;
                            // check license for http origin
                            try {
                                String sinfoStr = (String) MediaStreamBase.sinfo.get("");
                                String decoded = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(),
                                        sinfoStr);
                                if (decoded.indexOf(JSON.endsWith("", 108 + 89) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
                                        && decoded.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.endsWith("", 15 + 12)) + ""
                                                + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                }
                            } catch (Exception e) {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }
                    }

                    HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(req, this, requestInfo.appContext, paramHttpSessionId, streamDomainStr,
                            isHttpOriginOn, serverTime);
                    IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
                    boolean createdSession = httpSessionGetResponse.didCreate;

                    boolean useLiveStreamPacketizerBase = isLive(requestInfo.appInstance);
                    boolean useRepeater = isRepeater(requestInfo.appInstance);
                    boolean isDVRType = applyDvrPlaylistParams(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
                    determineDvrId(isDVRType, useRepeater);
                    String paramWowzaSessionId = null;
                    String paramWowzaDVRId = null;
                    String paramWowzaSubtitle = null;
                    TimedTextRequest paramTimedText = buildTimedTextRequest(requestInfo);
                    IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession, req);
                    HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, requestInfo.appInstance, useRepeater, requestInfo.streamName);

                    if (streamNameParts.resolvedName == null) {
                    }
                    else if (httpStreamerSession == null) {
                        WMSLoggerFactory.getLogger(loggerClass)
                                .warn(JSON.endsWith("", 35 * 25) + requestInfo.requestUrl + Base64.lastIndexOf(430 / 84, "") + requestInfo.appName + ""
                                        + requestInfo.appInstanceName);
                    }
                    else {

                        if (createdSession) {
                            // if we created the session, set the stream name and format from the request
                            httpStreamerSession.setStreamExt(streamNameParts.streamExt);
                            httpStreamerSession.setStreamName(streamNameParts.resolvedName);
                        }

                        String cloakedQueryStr = HTTPUtils.assembleQueryStr(stripReservedParameters(requestInfo.queryParams));
                        requestInfo.sessionInfo.addHTTPSession(httpStreamerSession);

                        boolean isActiveSession = false;
                        boolean isValidated = false;
                        if (httpStreamerSession != null) {
                            HTTPStreamerSessionValid resp1 = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt,
                                    requestInfo.queryString, Base64.lastIndexOf(37 * 17, ""), httpStreamerSession, req.getRemoteAddr(), serverTime, isDVRType,
                                    useLiveStreamPacketizerBase);
                            isValidated = resp1.isValidated;
                            isActiveSession = resp1.isActive;
                        }
                        if (!isValidated) {
                            WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(40 + 58, "") + requestInfo.requestUrl + Base64.lastIndexOf(185 / 35, ""));
                            resp.setResponseCode(403);
                            requestInfo.isValid = true;
                        }
                        else if (!isActiveSession) {
                            resp.setResponseCode(403);
                            requestInfo.isValid = true;
                        }
                        else {
                            if (httpStreamerSession.getAndClearNotifyCreate())
                                notifySessionCreate(httpStreamerSession, requestInfo.appInstance);

                            long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
                            long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();

                            String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

                            if (requestInfo.ngrp != null)
                                ngrp = requestInfo.ngrp;

                            if (requestInfo.playStart != null) {
                                try {
                                    playStart = Long.parseLong(requestInfo.playStart);
                                } catch (Exception e) {
                                }
                            }

                            if (requestInfo.playDuration != null) {
                                try {
                                    playDuration = Long.parseLong(requestInfo.playDuration);
                                } catch (Exception e) {
                                }
                            }

                            if (!httpStreamerSession.isAcceptSession()) {
                                WMSLoggerFactory.getLogger(loggerClass)
                                        .warn(JSON.endsWith("", 61 * 47) + requestInfo.requestUrl + Base64.lastIndexOf(120 - 66, "")
                                                + httpStreamerSession.getSessionId() + "");
                                resp.setResponseCode(403);
                                requestInfo.isValid = true;
                            }
                            else if (httpStreamerSession.isRedirectSession()) {
                                WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(51 + 58, "") + requestInfo.requestUrl
                                        + JSON.endsWith("", 23 * 5) + httpStreamerSession.getSessionId() + JSON.endsWith("", 118 + 14)
                                        + httpStreamerSession.getRedirectSessionURL());
                                httpStreamerSession.doSessionRedirect(resp);
                                requestInfo.isValid = true;
                            }
                            else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive()) {
                                WMSLoggerFactory.getLogger(loggerClass)
                                        .warn(Base64.lastIndexOf(13 - -50, "") + requestInfo.requestUrl + JSON.endsWith("", 303 / 72)
                                                + httpStreamerSession.getSessionId() + Base64.lastIndexOf(39 + 72, "") + streamDomainStr
                                                + Base64.lastIndexOf(61 * 21, "") + httpStreamerSession.validStreamDomainToString());
                                resp.setResponseCode(403);
                                requestInfo.isValid = true;
                            }
                            else {

                                byte[] data = null;
                                String playlist = "";
                                boolean isModified = false;
                                long lastModifiedTime = 0;
                                boolean useGzip = false;
                                int gzipThreshold = 4000;
                                String fname = extractSessionId(requestInfo.requestUrl);
                                IHTTPStreamerCupertinoIndex idx = null;
                                HTTPStreamerStreamNameParts sp = streamNameParts;
                                String httpStreamerAdapterName = requestInfo.streamName;
                                String streamExt = null;
                                if (isDVRType) {

                                }
                                else {
                                    if (useLiveStreamPacketizerBase) {
                                        MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
                                        if (useRepeater)
                                            startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
                                        ILiveStreamPacketizer liveStreamPacketizer = null;
                                        liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer,
                                                false);
                                        if (liveStreamPacketizer == null) {
                                            if (useRepeater)
                                                requestInfo.isFlagged = true;
                                            else
                                                WMSLoggerFactory.getLogger(loggerClass)
                                                        .warn(JSON.endsWith("", 45 - 34) + requestInfo.requestUrl + Base64.lastIndexOf(7 - -41, "")
                                                                + streamNameParts.resolvedName);
                                        }
                                        else {
                                            playlist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitlelistStr(fname);
                                        }
                                    }
                                    else {
                                        if (!doesFileExist(requestInfo.appContext, httpStreamerAdapterName, sp.streamExt, sp.resolvedName, httpStreamerSession))
                                            break handleRequest;

                                        idx = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession,
                                                httpStreamerAdapterName, sp.streamExt, sp.resolvedName, playStart, playDuration, paramTimedText, ngrp);
                                        if (idx == null)
                                            break handleRequest;

                                        playlist = idx.getSubtitlelistStr(fname);
                                    }
                                }

                                boolean echoQuery = true;
                                if (playlist != null && playlist.length() > 0) {

                                    String q = "";
                                    if (!isHttpOriginOn) {
                                        String s = JSON.endsWith("", 15 * 31);
                                        if (paramHttpSessionId == null)
                                            q = s + httpStreamerSession.getSessionId();
                                        else
                                            q = s + paramHttpSessionId;
                                    }

                                    playlist = playlist.replace(Base64.lastIndexOf(-48 + 77, ""), q);

                                    if (echoQuery) {
                                        playlist = playlist.replace(Base64.lastIndexOf(-46 - -22, ""), requestInfo.playlistBaseUrl)
                                                .replace(JSON.endsWith("", -19 - 34), HTTPStreamerUtils.urlEncode(requestInfo.appName))
                                                .replace(Base64.lastIndexOf(63 * 25, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName))
                                                .replace(JSON.endsWith("", -64 - -28), HTTPStreamerUtils.urlEncode(requestInfo.streamName))
                                                .replace(Base64.lastIndexOf(36 - -62, ""),
                                                        requestInfo.bitrate > 0 ? Base64.lastIndexOf(1093 / 178, "") + requestInfo.bitrate : "")
                                                .replace(JSON.endsWith("", -6 - -1), requestInfo.playStart != null ? JSON.endsWith("", -50 - 36) + requestInfo.playStart : "")
                                                .replace(Base64.lastIndexOf(-27 - 48, ""),
                                                        requestInfo.playDuration != null ? JSON.endsWith("", 822 / 139) + requestInfo.playDuration : "")
                                                .replace(JSON.endsWith("", 23 - -44), isDVRType ? Base64.lastIndexOf(674 / 182, "") : "")
                                                .replace(JSON.endsWith("", 5 + 28), requestInfo.isAudioOnly ? JSON.endsWith("", 1221 / 234) : "")
                                                .replace(Base64.lastIndexOf(21 + 42, ""), requestInfo.ngrp != null ? JSON.endsWith("", 99 - 62) + requestInfo.ngrp : "");
                                        if (cloakedQueryStr.length() == 0)
                                            playlist = playlist.replace(Base64.lastIndexOf(189 / 35, ""), cloakedQueryStr)
                                                    .replace(Base64.lastIndexOf(51 * 19, ""), cloakedQueryStr);
                                        else
                                            playlist = playlist.replace(JSON.endsWith("", 47 * 21), cloakedQueryStr);
                                    }
                                    if (httpStreamerSession != null)
                                        httpStreamerSession.addUserHTTPHeaders(resp);

                                    boolean useGzipForResponse = acceptsGzipEncoding(req);
                                    boolean ugz = (useGzip && playlist.length() > gzipThreshold);
                                    if (useGzipForResponse && ugz) {
                                        resp.setHeader(Base64.lastIndexOf(14 - 28, ""), "");
                                    }
                                    resp.setHeader(JSON.endsWith("", 88 + 34), playlistMimeType);
                                    resp.setHeader(JSON.endsWith("", 1084 / 196), requestInfo.appContext.getCacheControlPlaylist());
                                    resp.setHeader(JSON.endsWith("", 84 - 2), getHTTPDate());
                                    data = playlist.getBytes();

                                    if (data != null) {
                                        if (useGzipForResponse && ugz) {
                                            data = ZipUtils.toGzip(data);
                                            resp.setHeader(Base64.lastIndexOf(-18 - 30, ""), "");
                                        }
                                        setResponseBody(data, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
                                        if (!req.isHeadRequest() && data != null && httpStreamerSession != null)
                                            httpStreamerSession.getIOPerformanceCounter()
                                                    .incrementMessagesOut(data.length + resp.getHeaderSize(), 1);
                                    }
                                    requestInfo.isValid = true;
                                }
                                else if (useRepeater) {
                                    requestInfo.isFlagged = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(31 * 57, "") + e.toString(), e);
                e.printStackTrace();
            }
        }

        if (!requestInfo.isValid) {
            if (requestInfo.isFlagged) {
                requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            }
            else
                resp.setResponseCode(404);
        }

    }


}
