package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected boolean debugLog = false;

	protected String videoMimeType = Base64.lastIndexOf(398 / 96, "");
	protected String audioAACMimeType = Base64.lastIndexOf(52 + 65, "");
	protected String audioMP3MimeType = Base64.lastIndexOf(752 / 153, "");
	protected String audioAC3MimeType = Base64.lastIndexOf(284 / 75, "");

	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession client, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) client.getAttribute(JSON.endsWith("", 472 / 93));

		// leaving this block without a response falls through to the 404 / pending request handling below
		mediaRequest: try {
			if (!requestInfo.parseRequest(req, JSON.endsWith("", 669 / 173)))
				break mediaRequest;

			setThreadContext(requestInfo.appInstance);

			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);

			boolean dvrRequest = applyDvrPlaylistParams(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			String dvrId = determineDvrId(dvrRequest, isRepeater);

			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
			String sessionId = parseSessionId(requestInfo.requestUrl);

			boolean checkLicense = requestInfo.appContext.isHTTPOriginOn();

			if (checkLicense) {
				if (super.lastHTTPOriginLicenseCheck < 0L || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000L) {
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;

					try {
						String S = (String) MediaStreamBase.sinfo.get("");
						BigInteger Y = (BigInteger) MediaStreamBase.sinfo.get("");
						String sinfo = RTMPRequestAdapter.fS(Y.toByteArray(), S);

						if ((sinfo.indexOf(Base64.lastIndexOf(-9 - -57, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (sinfo.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(-35 - 32, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					} catch (Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}

				}
			}

			HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, checkLicense, lastHTTPOriginLicenseCheck);
			IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
			boolean sessionCreated = sessionResponse.didCreate;

			IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, req);
			HTTPStreamerStreamNameParts parts = resolveStreamName(phantomSession, requestInfo.appInstance, isRepeater, requestInfo.streamName);
			if (parts.resolvedName == null)
				break mediaRequest;

			if (sessionCreated) {
				httpSession.setStreamExt(parts.streamExt);
				httpSession.setStreamName(parts.resolvedName);
				if (dvrRequest) {
					httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
				}
			}

			boolean validateSession = true;
			boolean sessionValid = false;
			boolean sessionActive = true;
			int sessionPlayType = 0;

			if (httpSession != null) {
				HTTPStreamerSessionValid sv = markSessionValid(requestInfo.appInstance, parts.resolvedName, parts.streamExt, requestInfo.queryString, Base64.lastIndexOf(80 + 123, ""), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrRequest,
						isLive);
				sessionValid = sv.isValidated;
				sessionActive = sv.isActive;

				sessionPlayType = httpSession.getSessionType();
				requestInfo.sessionInfo.addHTTPSession(httpSession);
			}

			if (!validateSession || sessionValid) {
				if (validateSession && !sessionActive) {
					resp.setResponseCode(403);
					requestInfo.isValid = true;
				} else {
					if (httpSession.getAndClearNotifyCreate())
						notifySessionCreate(httpSession, requestInfo.appInstance);

					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive()) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(82 - 23, "") + requestInfo.requestUrl + JSON.endsWith("", 62 - 5) + streamDomainStr + Base64.lastIndexOf(-64 - -56, "") + httpSession.validStreamDomainToString());
						resp.setResponseCode(403);
						requestInfo.isValid = true;
					} else if (!validateSession || sessionActive) {

						if (httpSession != null && !httpSession.isAcceptSession()) {
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(12 + 115, "") + requestInfo.requestUrl + Base64.lastIndexOf(371 / 68, ""));
							resp.setResponseCode(403);
							requestInfo.isValid = true;
						} else if (httpSession.isRedirectSession()) {
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(46 - 42, "") + requestInfo.requestUrl + JSON.endsWith("", 372 / 54) + httpSession.getSessionId() + Base64.lastIndexOf(26 - 4, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							requestInfo.isValid = true;
						} else {
							int pos = requestInfo.requestUrl.lastIndexOf("");

							if (pos >= 0)
							{
								String filename = requestInfo.requestUrl.substring(pos + 1);

								int pos2 = filename.indexOf("");
								if (pos2 >= 0)
									filename = filename.substring(0, pos2);

								long playStart = httpSession == null ? 0L : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1L : httpSession.getPlayDuration();
								String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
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

								IHTTPStreamerCupertinoIndex httpStreamerIndex = null;

								HTTPStreamerStreamNameParts streamNameParts = parts;
								String fileStreamName = requestInfo.streamName;

								if (sessionPlayType == 0)
									sessionPlayType = determineSessionType(isLive, dvrRequest);

								// with a requested bitrate, switch to the stream of that bitrate from the index
								if (requestInfo.bitrate > 0L && requestInfo.appInstance.getMediaReaderContentType(parts.streamExt) == 2) {
									httpStreamerIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, parts.streamExt, parts.resolvedName, playStart,
											playDuration, timedTextRequest, ngrp);
									if (httpStreamerIndex != null) {
										if (httpSession != null) {
											httpSession.addStreamDomainStrs(httpStreamerIndex.getStreamNamesRaw());
											if (isRepeater && !dvrRequest) {
												httpSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											} else if (dvrRequest && isRepeater) {
												httpSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
											}
										}

										String dvrFileStreamName = httpStreamerIndex.getStreamNameByBitrate(requestInfo.bitrate);
										if (dvrFileStreamName != null) {
											fileStreamName = dvrFileStreamName;
											streamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, fileStreamName);
										}
									}
								}

								LiveStreamPacketizerCupertinoChunk chunkMap = null;

								if (sessionPlayType == 3) {
									if (isRepeater)
										startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

									String streamName = streamNameParts.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
									if (dvrStreamManager == null) {
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(17 * 13, ""), Base64.lastIndexOf(614 / 123, ""), requestInfo.requestUrl, streamName));
										break mediaRequest;
									}

									String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
									IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(version);
									if (dvrStore == null) {
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(61 * 53, ""), JSON.endsWith("", 9 * 19), requestInfo.requestUrl, streamName, version));
										break mediaRequest;
									}

									IDvrMbrPlaylistAlignment playlistAlignment = null;
									if (httpSession != null)
										playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);

									chunkMap = getDvrCupertinoFragments(requestInfo.appContext, dvrStore, filename, playlistAlignment);
								} else if (sessionPlayType == 2) {
									if (httpSession != null)
										httpStreamerIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, fileStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration,
												timedTextRequest, ngrp);

									if (httpStreamerIndex == null)
										break mediaRequest;

									boolean isByteRangeRequest = ((HTTPStreamerRequest) req).isByteRangeRequest();

									chunkMap = httpStreamerIndex.getChunk(filename, requestInfo.isAudioOnly, requestInfo.bitrate, isByteRangeRequest);
									((HTTPStreamerSessionCupertino) httpSession).logVODChunk(chunkMap);
								} else {
									MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();

									if (isRepeater)
										startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

									ILiveStreamPacketizer liveChunkPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveChunkPacketizer == null) {
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(19 * 49, "") + requestInfo.requestUrl + JSON.endsWith("", 5 * 35) + streamNameParts.resolvedName);
										break mediaRequest;
									}

									if (requestInfo.isAudioOnly)
										chunkMap = ((LiveStreamPacketizerCupertino) liveChunkPacketizer).getChunkAudioByFilename(filename);
									else
										chunkMap = ((LiveStreamPacketizerCupertino) liveChunkPacketizer).getChunkByFilename(filename);

									((HTTPStreamerSessionCupertino) httpSession).logLiveChunk(chunkMap);
								}

								if (chunkMap != null) {
									boolean logged = httpSession.checkAndSetPlayLogged();
									if (!logged)
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.lastIndexOf(61 - -38, ""), "", 200, httpSession.getStreamName());

									String mimeType = videoMimeType;
									switch (chunkMap.getStreamMode()) {
										case 2:
											mimeType = audioMP3MimeType;
											break;
										case 3:
											mimeType = audioAACMimeType;
											break;
										case 4:
											mimeType = audioAC3MimeType;
											break;
									}

									if (httpSession != null)
										httpSession.addUserHTTPHeaders(resp);

									resp.setHeader(JSON.endsWith("", 1 - -40), mimeType);
									resp.setHeader(JSON.endsWith("", 25 - 40), chunkMap.isCacheable() ? Base64.lastIndexOf(-72 + 121, "") : requestInfo.appContext.getCacheControlMediaChunk());
									resp.setHeader(Base64.lastIndexOf(26 + 86, ""), getHTTPDate());

									int bc = setResponseBody(chunkMap.getBlockList(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
									if (debugLog)
										WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 106 - 21) + bc);

									if (httpSession != null) {
										IMediaStream httpStream = httpSession.getStream();
										if (httpStream != null)
											httpStream.getMediaIOPerformance().incrementMessagesOut(bc, 1L);
										httpSession.getIOPerformanceCounter().incrementMessagesOut(bc + resp.getHeaderSize(), 1L);
									}

									requestInfo.isValid = true;
								}
							}
						}
					}
				}
			} else {
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-14 - 52, "") + requestInfo.requestUrl + JSON.endsWith("", -39 - 10));
				resp.setResponseCode(403);
				requestInfo.isValid = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-50 - 39, "") + e.toString());
			e.printStackTrace();
		}

		if (!requestInfo.isValid) {
			if (requestInfo.isFlagged)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
}
