package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String playlistMimeType = JSON.endsWith("", 1075 / 184);

	public void onPlaylist(long jStart, IoSession ioSession,
			IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 1443 / 221));

		playlistRequest:
		{
			try
			{
				if (info.parseRequest(req, Base64.lastIndexOf(49 * 53, "")))
				{
					setThreadContext(info.appInstance);

					String streamDomain = getStreamDomainStr(info.appInstance, info.streamName);
					String queryString = info.queryString;

					String locallySourcedSessionId = parseSessionId(info.requestUrl, queryString);

					boolean isHTTPOriginOn = info.appContext.isHTTPOriginOn();

					// periodic license check while acting as HTTP origin
					if(isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (jStart - lastHTTPOriginLicenseCheck) > 5000))
					{
						lastHTTPOriginLicenseCheck = jStart;

						try
						{
							String h = (String)MediaStreamBase.sinfo.get("");
							BigInteger b = (BigInteger)MediaStreamBase.sinfo.get("");
							byte[] key = b.toByteArray();
							String s = RTMPRequestAdapter.fS(key, h);

							boolean vok = false;

							if (s.indexOf(JSON.endsWith("", 39 + 7)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
								vok = true;
							else if (s.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 7 - 57)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
								vok = true;

							if (!vok)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					HTTPSessionGetResponse respHTTPSessionGet = getOrCreateSession(req, this, info.appContext, locallySourcedSessionId, streamDomain, isHTTPOriginOn, jStart);
					IHTTPStreamerSession session = respHTTPSessionGet.httpStreamerSession;
					boolean doInit = respHTTPSessionGet.didCreate;

					boolean isPlaylist = !info.streamingUrl.isChunkList();

					boolean isLive = isLive(info.appInstance);
					boolean isLiveStreamRepeater = isRepeater(info.appInstance);
					boolean isDvrStream = applyDvrPlaylistParams(info.appInstance, info.queryParams, info);
					String storageDir = determineDvrId(isDvrStream, isLiveStreamRepeater);

					DvrPlaylistRequest dvrRequest = null;
					IDvrMbrPlaylistAlignment mbrAlignment = null;

					byte[] playlistData = null;
					TimedTextRequest timedTextReq = buildTimedTextRequest(info);

					HTTPStreamerStreamNameParts p = resolveStreamName(createPhantomSessionIfNeeded(session, req), info.appInstance, isLiveStreamRepeater, info.streamName);
					if (p.resolvedName != null)
					{
						if (session == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 880 / 242) + info.requestUrl + JSON.endsWith("", 27 * 5) + info.appName + "" + info.appInstanceName);
						}
						else
						{
							if (doInit && isDvrStream && isLiveStreamRepeater)
							{
								// content type 2: media list holding several renditions
								int streamContentType = info.appInstance.getMediaReaderContentType(p.streamExt);
								if (streamContentType == 2)
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) session).getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, 0, 0, timedTextReq, null);
									if (index != null)
									{
										List<String> streams = index.getStreamNames();

										int streamCount = streams.size();
										for (int count = 0; count < streamCount; count++)
										{
											String name = streams.get(count);

											HTTPStreamerStreamNameParts p2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isLiveStreamRepeater, name);
											if (p2.resolvedName == null) {
												break;
											}
											else
											{
												if (isLiveStreamRepeater)
													startDvrRepeat(info.appContext, p2.repeaterName);
											}
										}
									}
								}
								else
								{
									if (p.resolvedName == null)
										break playlistRequest;
									if (isLiveStreamRepeater)
										startDvrRepeat(info.appContext, p.repeaterName);
								}
							}

							if (isDvrStream)
							{
								if (!doInit)
								{
									if (session != null)
									{
										DvrSessionInfo dvrSessionInfo = session.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											dvrRequest = dvrSessionInfo.getPlaylistRequest();
											mbrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(session);
										}
									}
								}
								else
								{
									int streamContentType = info.appInstance.getMediaReaderContentType(p.streamExt);
									if (streamContentType == 2)
									{
										if (doesFileExist(info.appContext, info.streamName, p.streamExt, p.resolvedName, session))
										{
											HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
											IHTTPStreamerCupertinoIndex index = httpStreamerSessionCupertino.getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, 0, 0, timedTextReq, null);
											List<IDvrStreamStore> listStores = new ArrayList<IDvrStreamStore>();
											List<Long> listStoreBitrates = new ArrayList<Long>();
											if (index != null)
											{
												List<Long> listStreamBitrates = index.getStreamBitrates();

												List<String> streams = index.getStreamNames();

												int streamCount = streams.size();
												for (int count = 0; count < streamCount; count++)
												{
													String streamName = streams.get(count);
													long lbr = listStreamBitrates.get(count);

													IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, storageDir, streamName, true);
													if (mgr == null)
													{
														if (isLiveStreamRepeater)
															info.isFlagged = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(1 + 113, ""), Base64.lastIndexOf(-41 - -30, ""), info.requestUrl, streamName));
														continue;
													}
													String streamVersion = getOrDetermineDvrStreamVersion(mgr, session, streamName);
													IDvrStreamStore store = mgr.getStreamStore(streamVersion);
													if (store == null)
													{
														if (isLiveStreamRepeater)
															info.isFlagged = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(59 + 111, ""), Base64.lastIndexOf(378 / 102, ""), info.requestUrl, streamName, streamVersion));
														continue;
													}

													listStores.add(store);
													listStoreBitrates.add(lbr);
												}

												if (!listStores.isEmpty())
												{
													if (dvrRequest == null)
														dvrRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, listStores, info.queryParams);
													if (mbrAlignment == null)
													{
														mbrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, listStoreBitrates, listStores);
													}
												}
											}
										}
									}
									else
									{
										String streamName = p.resolvedName;
										IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, storageDir, streamName, true);
										if (mgr == null)
										{
											if (isLiveStreamRepeater)
												info.isFlagged = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(1724 / 248, ""), JSON.endsWith("", 41 * 29), info.requestUrl, streamName));
											break playlistRequest;
										}
										String streamVersion = getOrDetermineDvrStreamVersion(mgr, session, streamName);
										IDvrStreamStore store = mgr.getStreamStore(streamVersion);
										if (store == null)
										{
											if (isLiveStreamRepeater)
												info.isFlagged = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(53 * 25, ""), Base64.lastIndexOf(29 * 21, ""), info.requestUrl, streamName, streamVersion));
											break playlistRequest;
										}

										if (dvrRequest == null)
											dvrRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, store, info.queryParams);
									}
								}

								if (info.isFlagged)
									break playlistRequest;
							}

							if (doInit)
							{
								session.setStreamExt(p.streamExt);
								session.setStreamName(p.resolvedName);

								if (isDvrStream)
								{
									String mbrPlaylistAlignmentId = null;

									if(mbrAlignment != null) mbrPlaylistAlignmentId = mbrAlignment.getId();
									session.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, storageDir, null, dvrRequest, mbrPlaylistAlignmentId));
								}
							}

							Map<String, String> params = info.appContext.filterQueryStr(info.queryParams);
							params = stripReservedParameters(params);
							String userQueryStr = HTTPUtils.assembleQueryStr(params);

							info.sessionInfo.addHTTPSession(session);

							if (isDvrStream && isLiveStreamRepeater)
							{
								int streamContentType = info.appInstance.getMediaReaderContentType(p.streamExt);
								if (streamContentType != 2)
								{
									// start the DVR repeater and make sure its stream store is available
									if (isLiveStreamRepeater)
										startDvrRepeat(info.appContext, p.repeaterName);

									String streamName = p.resolvedName;
									IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, storageDir, streamName, false);
									if (mgr == null)
									{
										if (isLiveStreamRepeater)
											info.isFlagged = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(287 / 54, ""), Base64.lastIndexOf(124 + 106, ""), info.requestUrl, streamName));
										break playlistRequest;
									}
									String streamVersion = getOrDetermineDvrStreamVersion(mgr, session, streamName);
									IDvrStreamStore store = mgr.getStreamStore(streamVersion);
									if (store == null)
									{
										if (isLiveStreamRepeater)
											info.isFlagged = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(521 / 129, ""), Base64.lastIndexOf(-51 - 63, ""), info.requestUrl, streamName, streamVersion));
										break playlistRequest;
									}
								}
							}
							else if (isLive && isLiveStreamRepeater)
							{
								int streamContentType = info.appInstance.getMediaReaderContentType(p.streamExt);
								if (streamContentType != 2)
								{
									// make sure stream packetizer is available before proceeding
									MediaStreamMap streams = info.appInstance.getStreams();

									if (isLiveStreamRepeater)
										startLiveStreamRepeat(info.appContext, p.repeaterName);

									ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(p.resolvedName, this.liveStreamPacketizer, false);
									if (streamPacketizer == null)
									{
										if (isLiveStreamRepeater)
											info.isFlagged = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 270 / 57) + info.requestUrl + JSON.endsWith("", 673 / 215) + p.resolvedName);
										break playlistRequest;
									}
								}
							}

							boolean isValidSession = false;
							boolean isActiveSession = false;
							if (session != null)
							{
								HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(info.appInstance, p.resolvedName, p.streamExt, info.queryString, Base64.lastIndexOf(-60 - 2, ""), session, req.getRemoteAddr(), jStart, isDvrStream, isLive);
								isValidSession = httpStreamerSessionValid.isValidated;
								isActiveSession = httpStreamerSessionValid.isActive;
							}

							if (!isValidSession)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 29 + 45) + info.requestUrl + Base64.lastIndexOf(41 + 33, ""));
								resp.setResponseCode(403);
								info.isValid = true;
							}
							else if (!isActiveSession)
							{
								resp.setResponseCode(403);
								info.isValid = true;
							}
							else
							{
								if (session.getAndClearNotifyCreate())
									notifySessionCreate(session, info.appInstance);

								long playStart = session == null ? 0 : session.getPlayStart();
								long playDuration = session == null ? -1 : session.getPlayDuration();
								String ngrp = session == null ? null : session.getVODTranscodeNGRP();
								if (info.ngrp != null)
									ngrp = info.ngrp;

								if (info.playStart != null)
									try
									{
										playStart = Long.parseLong(info.playStart);
									}
									catch (Exception e)
									{
									}
								if (info.playDuration != null)
									try
									{
										playDuration = Long.parseLong(info.playDuration);
									}
									catch (Exception e)
									{
									}

								if (!session.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(55 * 57, "") + info.requestUrl + Base64.lastIndexOf(59 * 63, "") + session.getSessionId() + "");
									resp.setResponseCode(403);
									info.isValid = true;
								}
								else if (session.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 51 * 11) + info.requestUrl + Base64.lastIndexOf(723 / 119, "") + session.getSessionId() + Base64.lastIndexOf(27 * 53, "") + session.getRedirectSessionURL());
									session.doSessionRedirect(resp);
									info.isValid = true;
								}
								else if (!session.isValidStreamDomainStr(streamDomain) && info.appContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 63 - 22) + info.requestUrl + JSON.endsWith("", 439 / 81) + session.getSessionId() + JSON.endsWith("", 57 * 11) + streamDomain + Base64.lastIndexOf(234 / 41, "") + session.validStreamDomainToString());
									resp.setResponseCode(403);
									info.isValid = true;
								}
								else
								{
									String playlist = "";
									boolean doReplacements = false;
									boolean doCodecGzipWithThreshold = false;
									int gzipThreshold = 4000;

									IHTTPStreamerCupertinoIndex index = null;

									int streamContentType = info.appInstance.getMediaReaderContentType(p.streamExt);
									if (streamContentType == 2)
									{
										if (!doesFileExist(info.appContext, info.streamName, p.streamExt, p.resolvedName, session))
											break playlistRequest;

										HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
										index = httpStreamerSessionCupertino.getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, playStart, playDuration, timedTextReq, ngrp);
										if (index == null)
											break playlistRequest;

										if (session != null)
										{
											session.addStreamDomainStrs(index.getStreamNamesRaw());

											if (isLiveStreamRepeater && !isDvrStream)
												session.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
											else if (isDvrStream && isLiveStreamRepeater)
												session.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
										}
									}

									if (info.bitrate <= 0 && streamContentType == 2)
									{
										String sessionQueryStr = session.getUserQueryStr();
										if (sessionQueryStr != null)
										{
											if (userQueryStr.length() > 0)
												userQueryStr += "";
											userQueryStr += sessionQueryStr;
										}

										if (index == null)
											break playlistRequest;

										playlist = index.getPlaylistStr(info.isAudioOnly);
										doReplacements = true;
									}
									else if (isPlaylist)
									{
										String sessionQueryStr = session.getUserQueryStr();
										if (sessionQueryStr != null)
										{
											if (userQueryStr.length() > 0)
												userQueryStr += "";
											userQueryStr += sessionQueryStr;
										}

										String playlistURL2 = info.requestUrl;
										int endIndex = playlistURL2.indexOf("");
										if (endIndex > 0)
											playlistURL2 = playlistURL2.substring(0, endIndex);

										int listIndex = playlistURL2.toLowerCase().indexOf(Base64.lastIndexOf(20 - -10, ""));
										if (listIndex >= 0)
										{
											playlistURL2 = playlistURL2.substring(0, listIndex) + "" + JSON.endsWith("", 26 - 15).replace("", info.appContext.getChunklistName()) + "" + playlistURL2.substring(listIndex + 10);
										}

										boolean doAutoGenBitrates = info.appContext.isAutoCreateMultibitratePlaylist();
										boolean useCalcBitrateVideo = info.appContext.isUseCalculatedVideoBitrate();
										boolean useCalcBitrateAudio = info.appContext.isUseCalculatedAudioBitrate();
										boolean enableCalcBitrates = info.appContext.isCalculatePlaylistBitrates();
										boolean disableCodecsStr = !info.appContext.isCalculateCodecs();
										boolean disableResolutionStr = !info.appContext.isCalculateResolution();
										boolean useRelativeURLs = info.appContext.isRelativePlaylistPlaylists();
										int headerExtXVersion = info.appContext.getExtXVersion();
										int codecStringFormat = info.appContext.getCodecStringFormatId();
										info.appContext.isFloatingPointDurations();

										int defaultVideoBitrate = info.appContext.getDefaultVideoBitrate();
										int defaultAudioBitrate = info.appContext.getDefaultAudioBitrate();

										int audioBitrate = defaultAudioBitrate;
										int videoBitrate = defaultVideoBitrate;

										String playlistID = JSON.endsWith("", 38 - -48).replace("", info.appContext.getChunklistName());

										int maxCalcAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
										int maxCalcVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();

										int bitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();

										String resolutionStr = "";
										String videoCodecsStr = "";
										String audioCodecsStr = "";
										String captionStr = "";
										ITimedTextProviderWebVTT webVTTCaptionProvider = null;
										List<String> expectedLanguages = null;

										TranscoderVODSession transcoderVODSession = session.getTranscoderVODSession();
										if(transcoderVODSession!=null)
										{
											HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
											if (httpStreamerSessionCupertino.getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, playStart, playDuration, timedTextReq, ngrp) != null)
											{
												Object lockObj = transcoderVODSession.getLock();
												StringBuffer sb = new StringBuffer();
												sb.append(JSON.endsWith("", 63 * 49));
												if (headerExtXVersion > 0)
													sb.append(Base64.lastIndexOf(43 - -34, "").replace("", headerExtXVersion + "") + "\n");

												synchronized (lockObj)
												{
													List<String> destNameOrder = session.getTranscoderVODIndexDestinationsOrder();
													Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destNameIndex = session.getTranscoderVODIndexDestinationsMap();
													for (String destName : destNameOrder)
													{
														HTTPStreamerCupertinoTranscoderVODDestinationIndex tmpIndex = destNameIndex.get(destName);
														if (tmpIndex == null)
															continue;

														String codecsStr2 = tmpIndex.codecStr;
														String resolutionStr3 = tmpIndex.resolutionStr;

														if (codecsStr2.length() > 0)
															codecsStr2 = JSON.endsWith("", 35 * 31) + codecsStr2 + "";

														if (resolutionStr3.length() > 0)
															resolutionStr3 = Base64.lastIndexOf(33 * 35, "") + resolutionStr3;

														String tmpRootURL2 = playlistID + JSON.endsWith("", 21 + 119);
														if (!useRelativeURLs)
															tmpRootURL2 = info.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(info.appName) + "" + HTTPStreamerUtils.urlEncode(info.appInstanceName) + "" + HTTPStreamerUtils.urlEncode(info.streamName) + "" + tmpRootURL2;

														tmpRootURL2 = tmpRootURL2.replace(JSON.endsWith("", 499 / 128), JSON.endsWith("", 7 * 19) + destName);
														tmpRootURL2 = tmpRootURL2.replace(JSON.endsWith("", 15 - 10), info.playStart != null ? JSON.endsWith("", -2 - -8) + info.playStart : "");
														tmpRootURL2 = tmpRootURL2.replace(JSON.endsWith("", 65 + 36), info.playDuration != null ? Base64.lastIndexOf(116 - 12, "") + info.playDuration : "");
														tmpRootURL2 = tmpRootURL2.replace(JSON.endsWith("", -32 - 56), "");
														tmpRootURL2 = tmpRootURL2.replace(Base64.lastIndexOf(3 * 45, ""), tmpIndex.addAudioOnlyParam ? Base64.lastIndexOf(-34 - -54, "") : "");
														tmpRootURL2 = tmpRootURL2.replace(JSON.endsWith("", -39 - 34), info.ngrp != null ? JSON.endsWith("", 102 + 105) + info.ngrp : "");

														String tmpQueryStr2 = userQueryStr.length() > 0 ? "" + userQueryStr : "";
														sb.append(JSON.endsWith("", 191 / 50) + destName + codecsStr2 + resolutionStr3 + "\n");
														sb.append(tmpRootURL2 + tmpQueryStr2 + "\n");
													}
												}

												playlist = sb.toString();
											}
										}
										else
										{
											LiveStreamPacketizerCupertino streamPacketizerCupertino = null;
											boolean isAudioOnlyRendition = false;

											IHTTPStreamerCupertinoIndex streamIndex = null;

											if (doAutoGenBitrates || enableCalcBitrates)
											{
												if (isDvrStream)
												{
													if (isLiveStreamRepeater)
														startDvrRepeat(info.appContext, p.repeaterName);

													String streamName = p.resolvedName;
													IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, storageDir, streamName, true);
													if (mgr == null)
													{
														if (isLiveStreamRepeater)
															info.isFlagged = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(40 + 23, ""), JSON.endsWith("", 61 * 3), info.requestUrl, streamName));
													}
													else
													{
														String streamVersion = getOrDetermineDvrStreamVersion(mgr, session, streamName);
														IDvrStreamStore store = mgr.getStreamStore(streamVersion);
														if (store == null)
														{
															if (isLiveStreamRepeater)
																info.isFlagged = true;
															else
																WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(3 * 55, ""), JSON.endsWith("", 1 - 43), info.requestUrl, streamName, streamVersion));
														}
														else
														{
															IDvrManifest manifest = store.getManifest();
															DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrRequest);
															isAudioOnlyRendition = info.appContext.isAutoCreateMultibitratePlaylist();
															if (!store.hasVideo())
																isAudioOnlyRendition = false;

															String audioCodecStr = null;

															// calcBitrate type 8 is audio, 9 is video
															if (store.hasAudio())
															{
																DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(scaledRequest.getPlaylistStart());
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																	audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecEntry).getAudioCodec());
																audioBitrate = super.dvrPlayerAdapter.calcBitrate(store, 8, scaledRequest.getPlaylistStart());
																videoBitrate = audioBitrate;
															}

															String videoCodecStr = null;
															String resolutionStr3 = null;
															if (store.hasVideo())
															{
																DvrManifestCodecEntry codecEntry = store.getManifest().getCodecEntryForTime(0);
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																{
																	MediaCodecInfoVideo videoCodec = ((DvrManifestCodecEntry)codecEntry).getVideoCodec();

																	videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecStringFormat, false);
																	resolutionStr3 = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
																}

																videoBitrate += super.dvrPlayerAdapter.calcBitrate(store, 9, scaledRequest.getPlaylistStart());
															}

															String tmpCodecsStr = null;
															if (videoCodecStr != null && audioCodecStr != null)
																tmpCodecsStr = videoCodecStr + Base64.lastIndexOf(109 + 44, "") + audioCodecStr;
															else if (videoCodecStr != null)
																tmpCodecsStr = videoCodecStr;
															else if (audioCodecStr != null)
																tmpCodecsStr = audioCodecStr;

															if (audioCodecStr != null)
																audioCodecsStr = Base64.lastIndexOf(29 * 23, "") + audioCodecStr + "";

															if (tmpCodecsStr != null)
															{
																videoCodecsStr = Base64.lastIndexOf(80 - 52, "") + tmpCodecsStr + "";
															}

															if (resolutionStr3 != null)
															{
																resolutionStr = JSON.endsWith("", 12 - 17) + resolutionStr3;
															}
														}
													}
												}
												else if (isLive)
												{
													MediaStreamMap streams = info.appInstance.getStreams();

													if (isLiveStreamRepeater)
														startLiveStreamRepeat(info.appContext, p.repeaterName);

													ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(p.resolvedName, this.liveStreamPacketizer, false);
													if (streamPacketizer == null)
													{
														if (isLiveStreamRepeater)
															info.isFlagged = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(49 * 55, "") + info.requestUrl + Base64.lastIndexOf(1164 / 179, "") + p.resolvedName);
													}
													else
													{
														streamPacketizerCupertino = (LiveStreamPacketizerCupertino) streamPacketizer;

														ILiveTimedTextProvider captionProvider = streamPacketizerCupertino.getCaptionProvider();
														if(captionProvider!=null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
														{
															webVTTCaptionProvider = (ITimedTextProviderWebVTT)captionProvider;
															expectedLanguages = captionProvider.getExpectedLanguages();
														}
														isAudioOnlyRendition = streamPacketizerCupertino.isAudioOnlyRendition();
														String tmpCodecsStr = streamPacketizerCupertino.getCodecsStr(codecStringFormat);
														if (tmpCodecsStr != null)
															videoCodecsStr = Base64.lastIndexOf(-57 - -7, "") + tmpCodecsStr + "";
														tmpCodecsStr = streamPacketizerCupertino.getCodecsAudioStr(codecStringFormat);
														if (tmpCodecsStr != null)
															audioCodecsStr = Base64.lastIndexOf(52 - -22, "") + tmpCodecsStr + "";
														String tmpResolutionStr = streamPacketizerCupertino.getResolutionStr();
														if (tmpResolutionStr != null)
															resolutionStr = Base64.lastIndexOf(1171 / 185, "") + tmpResolutionStr;
													}
												}
												else
												{
													boolean isFileExists = doesFileExist(info.appContext, info.streamName, p.streamExt, p.resolvedName, session);

													if (isFileExists)
													{
														HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
														streamIndex = httpStreamerSessionCupertino.getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, playStart, playDuration, timedTextReq, ngrp);
														if (streamIndex != null)
														{
															webVTTCaptionProvider = streamIndex.getWebVTTCaptionProvider();
															if(webVTTCaptionProvider!=null)
															{
																if(headerExtXVersion >= 3)
																{
																	TimedTextRepresentation ttprep = webVTTCaptionProvider.getTimedTextRepresentation();
																	if(ttprep!=null)
																	{
																		expectedLanguages = ttprep.getLanguageKeys();
																	}
																}
															}

															isAudioOnlyRendition = streamIndex.getAudioBitrate() > 0 && streamIndex.getVideoBitrate() > 0;
															String tmpCodecsStr = streamIndex.getCodecsStr(codecStringFormat);
															if (tmpCodecsStr != null)
																videoCodecsStr = JSON.endsWith("", 11 * 11) + tmpCodecsStr + "";
															tmpCodecsStr = streamIndex.getCodecsAudioStr(codecStringFormat);
															if (tmpCodecsStr != null)
																audioCodecsStr = JSON.endsWith("", 48 + 104) + tmpCodecsStr + "";
															String tmpResolutionStr = streamIndex.getResolutionStr();
															if (tmpResolutionStr != null)
																resolutionStr = JSON.endsWith("", 16 + 19) + tmpResolutionStr;
														}
													}
													if (!isFileExists)
														break playlistRequest;
												}
											}

											if (info.isFlagged)
												break playlistRequest;

											if (useCalcBitrateVideo)
											{
												long adjustedVideoBitrate = 0;
												if (streamPacketizerCupertino != null)
													adjustedVideoBitrate = streamPacketizerCupertino.getCalculatedBitrate();
												else if(isDvrStream)
													adjustedVideoBitrate = videoBitrate;
												else if(streamIndex != null)
													adjustedVideoBitrate = streamIndex.getAudioBitrate()+streamIndex.getVideoBitrate()+streamIndex.getID3Bitrate(false);

												if (adjustedVideoBitrate > 0)
													adjustedVideoBitrate = (adjustedVideoBitrate * bitrateAdjustmentFactor) / 100;

												if (adjustedVideoBitrate > 0)
												{
													defaultVideoBitrate = (int)adjustedVideoBitrate;

													if (maxCalcVideoBitrate > 0 && defaultVideoBitrate > maxCalcVideoBitrate)
														defaultVideoBitrate = maxCalcVideoBitrate;
												}
											}

											if (useCalcBitrateAudio)
											{
												long adjustedAudioBitrate = 0;
												if (streamPacketizerCupertino != null)
													adjustedAudioBitrate = streamPacketizerCupertino.getCalculatedAudioBitrate();
												else if(isDvrStream)
													adjustedAudioBitrate = audioBitrate;
												else if(streamIndex!=null)
													adjustedAudioBitrate = streamIndex.getAudioBitrate()+streamIndex.getID3Bitrate(true);

												if (adjustedAudioBitrate > 0)
													adjustedAudioBitrate = (adjustedAudioBitrate * bitrateAdjustmentFactor) / 100;

												if (adjustedAudioBitrate > 0)
												{
													defaultAudioBitrate = (int)adjustedAudioBitrate;

													if (maxCalcAudioBitrate > 0 && defaultAudioBitrate > maxCalcAudioBitrate)
														defaultAudioBitrate = maxCalcAudioBitrate;
												}
											}

											if (disableCodecsStr)
											{
												videoCodecsStr = "";
												audioCodecsStr = "";
											}

											if (disableResolutionStr)
											{
												resolutionStr = "";
											}

											StringBuffer sb = new StringBuffer();
											sb.append(JSON.endsWith("", 492 / 88));
											if (headerExtXVersion > 0)
												sb.append(JSON.endsWith("", 98 - 44).replace("", headerExtXVersion + "") + "\n");

											if(webVTTCaptionProvider!=null && expectedLanguages!=null && headerExtXVersion >= 3)
											{
												String subListName = info.appContext.getSubtitleGroupName();
												if(!expectedLanguages.isEmpty())
												{
													boolean autoSelect = true;
													boolean isDefault = false;
													for(String lang : expectedLanguages)
													{
														String subURL = JSON.endsWith("", 33 * 5).replace("", info.appContext.getSubtitleListName() + "" + "" + lang) + Base64.lastIndexOf(62 + 55, "");
														String captionLangGroupStr = determineCaptionLanguageName(lang);

														sb.append(String.format(Base64.lastIndexOf(50 - 55, ""), subListName, captionLangGroupStr, isDefault ? Base64.lastIndexOf(763 / 114, "") : Base64.lastIndexOf(310 / 70, ""), autoSelect ? JSON.endsWith("", 84 + 98) : JSON.endsWith("", 61 * 53), subURL, lang) + "\n");
													}

													captionStr = JSON.endsWith("", -56 - 4) + subListName + "";
												}
											}

											String queryStr = userQueryStr.length() > 0 ? "" + userQueryStr : "";

											sb.append(JSON.endsWith("", 10 + 110) + defaultVideoBitrate + videoCodecsStr + resolutionStr + captionStr + "\n");
											sb.append((useRelativeURLs ? playlistID + JSON.endsWith("", 3 - -13) : info.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(playlistURL2)) + queryStr + "\n");

											if (doAutoGenBitrates && isAudioOnlyRendition)
											{
												sb.append(JSON.endsWith("", 369 / 75) + defaultAudioBitrate + audioCodecsStr + captionStr + "\n");
												sb.append((useRelativeURLs ? playlistID + "" + JSON.endsWith("", 31 * 13) + JSON.endsWith("", 55 * 47) : info.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(playlistURL2)) + queryStr + "\n");
											}

											playlist = sb.toString();

											doReplacements = true;
										}
									}
									else
									{
										HTTPStreamerStreamNameParts p2 = p;

										String streamName = info.streamName;
										if (info.bitrate > 0 && streamContentType == 2)
										{
											HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
											IHTTPStreamerCupertinoIndex streamIndex = httpStreamerSessionCupertino.getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, playStart, playDuration, timedTextReq, ngrp);
											if (streamIndex != null)
											{
												String tmpStreamName = streamIndex.getStreamNameByBitrate(info.bitrate);
												if (tmpStreamName != null)
												{
													streamName = tmpStreamName;
													p2 = resolveStreamName(session, info.appInstance, isLiveStreamRepeater, streamName);
												}
											}
										}

										if (isDvrStream)
										{
											if (isLiveStreamRepeater)
												startDvrRepeat(info.appContext, p2.repeaterName);

											String resolvedName = p2.resolvedName;
											IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, storageDir, resolvedName, true);
											if (mgr == null)
											{
												if (isLiveStreamRepeater)
													info.isFlagged = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(-57 - -7, ""), Base64.lastIndexOf(5 - -56, ""), info.requestUrl, resolvedName));
												break playlistRequest;
											}
											String streamVersion = getOrDetermineDvrStreamVersion(mgr, session, resolvedName);
											IDvrStreamStore store = mgr.getStreamStore(streamVersion);
											if (store == null)
											{
												if (isLiveStreamRepeater)
													info.isFlagged = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 57 - 48), JSON.endsWith("", 346 / 84), info.requestUrl, resolvedName, streamVersion));
												break playlistRequest;
											}

											boolean isReady = super.dvrPlayerAdapter.isPlaylistReady(store, dvrRequest);
											if (!isReady)
											{
												info.isFlagged = true;
												break playlistRequest;
											}

											boolean doAlternatePlaylistsFromMBR = mbrAlignment != null && mbrAlignment.size() > 1;
											boolean isAudioOnly = info.isAudioOnly || !store.hasVideo();
											if (doAlternatePlaylistsFromMBR)
												playlistData = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, store, isAudioOnly, dvrRequest,
														mbrAlignment);
											else
												playlistData = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, store, isAudioOnly, dvrRequest, mbrAlignment);
											if (ArrayUtils.isEmpty(playlistData))
											{
												info.isFlagged = true;
												break playlistRequest;
											}
											String absPlaylist = new String(playlistData);
											if (userQueryStr.length() == 0)
												playlist = absPlaylist.replace(JSON.endsWith("", 33 * 31), userQueryStr).replace(JSON.endsWith("", 348 / 72), userQueryStr);
											else
												playlist = absPlaylist.replace(JSON.endsWith("", 82 + 26), userQueryStr);

											DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
											doCodecGzipWithThreshold = dvrPlayerAdapterContext.useGzip;
											gzipThreshold = dvrPlayerAdapterContext.gzipThreshold;
										}
										else if (isLive)
										{
											MediaStreamMap streams = info.appInstance.getStreams();

											if (isLiveStreamRepeater)
												startLiveStreamRepeat(info.appContext, p2.repeaterName);

											ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(p2.resolvedName, this.liveStreamPacketizer, false);
											if (streamPacketizer == null)
											{
												if (isLiveStreamRepeater)
													info.isFlagged = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 33 - 54) + info.requestUrl + JSON.endsWith("", 14 + 94) + p2.resolvedName);
												break playlistRequest;
											}

											playlist = info.isAudioOnly ? ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistStr();
											if (((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyPlaylist())
											{
												info.isFlagged = true;
												break playlistRequest;
											}
										}
										else
										{
											if (!doesFileExist(info.appContext, streamName, p2.streamExt, p2.resolvedName, session))
												break playlistRequest;

											HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
											IHTTPStreamerCupertinoIndex streamIndex = httpStreamerSessionCupertino.getIndex(info.appContext, session, streamName, p2.streamExt, p2.resolvedName, playStart, playDuration, timedTextReq, ngrp);
											if (streamIndex == null)
												break playlistRequest;
											playlist = streamIndex.getPlaylistStr(info.isAudioOnly);
										}

										doReplacements = true;
									}

									if (playlist != null && playlist.length() > 0)
									{
										String sessionId = "";

										if (!isHTTPOriginOn)
										{
											String hSessionStr = JSON.endsWith("", 57 - 44);
											if (locallySourcedSessionId == null)
												sessionId = hSessionStr + session.getSessionId();
											else
												sessionId = hSessionStr + locallySourcedSessionId;
										}

										String newPlaylist = playlist.replace(JSON.endsWith("", 101 + 4), sessionId);

										if (doReplacements)
										{
											newPlaylist = newPlaylist.replace(Base64.lastIndexOf(-19 - 54, ""), info.playlistBaseUrl);
											newPlaylist = newPlaylist.replace(Base64.lastIndexOf(3 * 3, ""), HTTPStreamerUtils.urlEncode(info.appName));
											newPlaylist = newPlaylist.replace(JSON.endsWith("", -36 - -30), HTTPStreamerUtils.urlEncode(info.appInstanceName));
											newPlaylist = newPlaylist.replace(JSON.endsWith("", -20 - -1), HTTPStreamerUtils.urlEncode(info.streamName));
											newPlaylist = newPlaylist.replace(Base64.lastIndexOf(26 + 19, ""), (info.bitrate > 0 ? JSON.endsWith("", 63 + 29) + info.bitrate : ""));
											newPlaylist = newPlaylist.replace(JSON.endsWith("", 952 / 217), info.playStart != null ? Base64.lastIndexOf(99 + 43, "") + info.playStart : "");
											newPlaylist = newPlaylist.replace(JSON.endsWith("", 29 * 61), info.playDuration != null ? JSON.endsWith("", 7 * 19) + info.playDuration : "");
											newPlaylist = newPlaylist.replace(Base64.lastIndexOf(114 + 101, ""), isDvrStream ? Base64.lastIndexOf(28 + 97, "") : "");
											newPlaylist = newPlaylist.replace(JSON.endsWith("", 41 - 49), info.isAudioOnly ? Base64.lastIndexOf(40 - 63, "") : "");
											newPlaylist = newPlaylist.replace(Base64.lastIndexOf(59 - 13, ""), info.ngrp != null ? Base64.lastIndexOf(89 + 63, "") + info.ngrp : "");

											if (userQueryStr.length() == 0)
												newPlaylist = newPlaylist.replace(JSON.endsWith("", 17 * 23), userQueryStr).replace(JSON.endsWith("", 27 * 41), userQueryStr);
											else
												newPlaylist = newPlaylist.replace(Base64.lastIndexOf(270 / 88, ""), userQueryStr);
										}

										playlist = newPlaylist;

										if (session != null)
											session.addUserHTTPHeaders(resp);

										boolean requestGzip = acceptsGzipEncoding(req);

										if (doCodecGzipWithThreshold && playlist.length() <= gzipThreshold)
											doCodecGzipWithThreshold = false;

										if (requestGzip && doCodecGzipWithThreshold)
											resp.setHeader(JSON.endsWith("", 31 * 11), "");

										resp.setHeader(Base64.lastIndexOf(33 - 63, ""), playlistMimeType);
										resp.setHeader(Base64.lastIndexOf(17 * 47, ""), info.appContext.getCacheControlPlaylist());
										resp.setHeader(JSON.endsWith("", 27 * 59), getHTTPDate());
										byte[] outBytes = playlist.getBytes();
										if (outBytes != null)
										{
											if (requestGzip && doCodecGzipWithThreshold)
											{
												outBytes = ZipUtils.toGzip(outBytes);
												resp.setHeader(Base64.lastIndexOf(7 * 35, ""), "");
											}

											setResponseBody(outBytes, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);

											if (!req.isHeadRequest() && outBytes != null)
											{
												if (session != null)
													session.getIOPerformanceCounter().incrementMessagesOut(outBytes.length + resp.getHeaderSize(), 1);
											}
										}
										info.isValid = true;
									}
									else if (isLiveStreamRepeater)
										info.isFlagged = true;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 11 * 19) + e.toString(), e);
				e.printStackTrace();
			}
		}

		if (!info.isValid)
		{
			if (info.isFlagged)
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

}
