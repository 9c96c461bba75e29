package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

    protected String keyMimeType = JSON.endsWith("", -31 - -36);

    protected String playStartQueryParameter = Base64.lastIndexOf(37 * 21, "");
    protected String dvrPlaylistStartQueryParameter = JSON.endsWith("", -38 - 34);
    protected String playDurationQueryParameter = Base64.lastIndexOf(116 + 121, "");
    protected String dvrPlaylistDurationQueryParameter = JSON.endsWith("", 1 - 6);
    protected String ngrpQueryParameter = Base64.lastIndexOf(7 * 47, "");

    public void onEncKey(long tm, IoSession rtmpSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        RequestInfo request = new RequestInfo();
        request.sessionInfo = (RtmpSessionInfo) rtmpSession.getAttribute(Base64.lastIndexOf(35 - 13, ""));
        // leaving this block early falls through to the pending-request / 404 handling below
        handleRequest:
        try {
            if (!request.parseRequest(req, JSON.endsWith("", 1376 / 229)))
                break handleRequest;

            setThreadContext(request.appInstance);

            if (!request.appContext.isEnableOnEncKey()) {
                WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 1417 / 229) + request.requestUrl + Base64.lastIndexOf(13 - 16, ""));
                resp.setResponseCode(403);
                request.isValid = true;
                break handleRequest;
            }

            String streamDomainStr = getStreamDomainStr(request.appInstance, request.streamName);

            boolean isLive = isLive(request.appInstance);
            boolean isRepeater = isRepeater(request.appInstance);

            TimedTextRequest ttr = buildTimedTextRequest(request);

            String sessionId = parseSessionId(request.requestUrl);
            boolean checkLicense = request.appContext.isHTTPOriginOn();
            if (checkLicense) {
                if (lastHTTPOriginLicenseCheck < 0 || tm - lastHTTPOriginLicenseCheck > 5000) {
                    lastHTTPOriginLicenseCheck = tm;

                    try {
                        String sessionKey = (String) MediaStreamBase.sinfo.get("");
                        BigInteger totokparts1BI = (BigInteger) MediaStreamBase.sinfo.get("");
                        String text = RTMPRequestAdapter.fS(totokparts1BI.toByteArray(), sessionKey);
                        if (text.indexOf(Base64.lastIndexOf(5 * 17, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                            if (text.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(19 * 59, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                        }
                    } catch (Exception eu) {
                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                    }
                }
            }
            HTTPSessionGetResponse gresp = getOrCreateSession(req, this, request.appContext, sessionId, streamDomainStr, checkLicense, tm);
            IHTTPStreamerSession httpSession = gresp.httpStreamerSession;
            boolean sessionCreated = gresp.didCreate;

            // If there is no httpSession, resolve the name through a phantom session
            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), request.appInstance, isRepeater, request.streamName);
            if (streamNameParts.resolvedName == null)
                break handleRequest;

            if (sessionCreated) {
                httpSession.setStreamExt(streamNameParts.streamExt);
                httpSession.setStreamName(streamNameParts.resolvedName);
            }

            boolean isDVR = false;
            String dvrPacketizer = null;
            boolean sessionIsActive = false;
            boolean sessionIsValid = false;
            if (httpSession != null) {
                if (httpSession.getDvrSessionInfo() != null) {
                    isDVR = true;
                    dvrPacketizer = this.dvrPacketizer;
                }

                HTTPStreamerSessionValid valid = markSessionValid(request.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, request.queryString, Base64.lastIndexOf(-44 - 37, ""), httpSession, req.getRemoteAddr(), tm, isDVR, isLive);
                sessionIsValid = valid.isValidated;
                sessionIsActive = valid.isActive;

                request.sessionInfo.addHTTPSession(httpSession);
            }

            if (httpSession != null) {

                if (!sessionIsValid) {
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(31 * 5, "") + request.requestUrl + JSON.endsWith("", 458 / 72));
                    resp.setResponseCode(403);
                    request.isValid = true;
                    break handleRequest;
                }

                if (!sessionIsActive) {
                    resp.setResponseCode(403);
                    request.isValid = true;
                    break handleRequest;
                }

                // check for runtime seek parameters
                long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
                long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
                String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

                String ngrpParam = request.queryParams.get(ngrpQueryParameter);
                if (ngrpParam != null)
                    ngrp = ngrpParam;

                String playStartParam = request.queryParams.get(playStartQueryParameter);
                if (playStartParam == null && isDVR) {
                    playStartParam = request.queryParams.get(dvrPlaylistStartQueryParameter);
                }
                if (playStartParam != null) {
                    try {
                        playStart = Long.parseLong(playStartParam);
                    } catch (Exception e) {
                    }
                }

                String playDurationParam = request.queryParams.get(playDurationQueryParameter);
                if (playDurationParam == null && isDVR) {
                    playDurationParam = request.queryParams.get(dvrPlaylistDurationQueryParameter);
                }
                if (playDurationParam != null) {
                    try {
                        playDuration = Long.parseLong(playDurationParam);
                    } catch (Exception e) {
                    }
                }

                String streamName = request.streamName;

                if (request.bitrate > 0 && request.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
                    IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(request.appContext, httpSession, request.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, ttr, ngrp);
                    if (streamIndex != null) {
                        // register stream names and lock repeater streams
                        if (httpSession != null) {
                            httpSession.addStreamDomainStrs(streamIndex.getStreamNamesRaw());
                            if (isRepeater && !isDVR)
                                httpSession.lockRepeaterStreams(streamIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, request.appContext.getStreamTypeStr());
                            else if (isDVR && isRepeater)
                                httpSession.lockRepeaterStreams(streamIndex.getStreamNames(), this.dvrPacketizer, this.dvrRepeater, request.appContext.getStreamTypeStr());
                        }
                        String streamNameForBitrate = streamIndex.getStreamNameByBitrate(request.bitrate);
                        if (streamNameForBitrate != null) {
                            streamName = streamNameForBitrate;
                            streamNameParts = resolveStreamName(httpSession, request.appInstance, isRepeater, streamName);
                        }
                    }
                }

                CupertinoEncInfo encInfo = null;

                if (isDVR) {
                    String streamNameDVR = streamNameParts.resolvedName;
                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(request.appInstance, dvrPacketizer, streamNameDVR, true);
                    if (dvrStreamManager == null) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 70 + 111) + request.requestUrl + Base64.lastIndexOf(780 / 195, "") + streamNameDVR);
                        break handleRequest;
                    }
                    String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameDVR);
                    if (dvrStreamManager.getStreamStore(dvrVersion) == null) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(23 - 32, "") + request.requestUrl + Base64.lastIndexOf(263 / 62, "") + streamNameDVR + "" + dvrVersion);
                        break handleRequest;
                    }
                    if (dvrStreamManager instanceof DvrStreamManagerBase) {
                        List<IDvrEncryptionInfo> currentEncList = ((DvrStreamManagerBase) dvrStreamManager).getCurrentEncryptions();
                        if (currentEncList.isEmpty())
                            break handleRequest;
                        for (IDvrEncryptionInfo encInfoD : currentEncList) {
                            if (encInfoD instanceof CupertinoEncInfo) {
                                encInfo = (CupertinoEncInfo) encInfoD;
                                break;
                            }
                        }
                    }
                    if (encInfo == null)
                        break handleRequest;
                } else {
                    if (isLive) {
                        ILiveStreamPacketizer liveStreamPacketizer = request.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
                        if (liveStreamPacketizer == null) {
                            WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 968 / 176) + request.requestUrl + JSON.endsWith("", 51 * 41) + this.liveStreamPacketizer);
                            break handleRequest;
                        }
                        encInfo = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getEncryptionInfo();
                    } else {
                        IHTTPStreamerCupertinoIndex streamIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(request.appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, ttr, ngrp);
                        if (streamIndex == null)
                            break handleRequest;
                        encInfo = streamIndex.getEncInfo();
                    }
                }

                if (encInfo != null && encInfo.isInternal()) {
                    request.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpSession, req, resp);
                    if (!httpSession.isAcceptSession()) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 20 - 3) + request.requestUrl + Base64.lastIndexOf(14 - -63, ""));
                        resp.setResponseCode(403);
                        request.isValid = true;
                        break handleRequest;
                    }
                    if (httpSession.isRedirectSession()) {
                        WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(43 * 3, "") + request.requestUrl + JSON.endsWith("", 48 - -34) + httpSession.getSessionId() + JSON.endsWith("", 19 * 37) + httpSession.getRedirectSessionURL());
                        httpSession.doSessionRedirect(resp);
                        request.isValid = true;
                        break handleRequest;
                    }

                    byte[] encKeyBytes = encInfo.getEncKeyBytes();
                    if (encKeyBytes != null) {
                        request.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino) httpSession, req, resp, encKeyBytes);
                        if (httpSession != null) {
                            httpSession.addUserHTTPHeaders(resp);
                        }
                        resp.setHeader(Base64.lastIndexOf(29 * 9, ""), keyMimeType);
                        resp.setHeader(Base64.lastIndexOf(24 - 49, ""), request.appContext.getCacheControlEncKey());
                        resp.setHeader(JSON.endsWith("", -9 - -63), getHTTPDate());

                        resp.getOutputStream().write(encKeyBytes);

                        if (encKeyBytes != null && httpSession != null) {
                            httpSession.getIOPerformanceCounter().incrementMessagesOut(encKeyBytes.length + resp.getHeaderSize(), 1L);
                        }

                        request.isValid = true;
                    }

                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 585 / 96) + e.toString());
            e.printStackTrace();
        }
        if (!request.isValid) {
            if (request.isFlagged) {
                request.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
            } else {
                resp.setResponseCode(404);
            }
        }
    }

}
