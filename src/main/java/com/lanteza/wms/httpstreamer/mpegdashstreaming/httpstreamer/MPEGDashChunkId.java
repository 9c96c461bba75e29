/*
 * Holds the parameters carried in an MPEG-DASH chunk or manifest file name: session id, timing,
 * chunk format and type, representation, manifest profile and id, and the original query string.
 * parseFilename builds an instance from a URI by cutting off the query part, splitting the rest
 * into tokens and matching each token against a prefix, then parsing what follows that prefix.
 * After the tokens it derives the mime type from the chunk format and type, and fills in profile
 * defaults when the URI contains a marker. toManifestString and toChunkString write subsets of the
 * fields back out as name strings. Any field without a matching token keeps its initial value.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId {

	private String sessionId = "";
	private long bitrate = 0;
	private long playStart = 0;
	private long playDuration = 0;
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	/**
	 * -1 until a format token is parsed; the mime type is derived from this field and chunkType.
	 */
	private int chunkFormat = -1;
	private int chunkType = -1;
	private boolean init = false;
	/**
	 * -1 means no chunk-number token was present.
	 */
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	private int manifestProfile = -1;
	private int manifestId = 0;
	private int representationId = -1;
	/**
	 * Never parsed directly; it is derived at the end of parseFilename and stays empty for unknown
	 * formats.
	 */
	private String mimeType = "";

	/**
	 * Writes only the session id, manifest profile, manifest id and query string; a null queryStr
	 * is appended as the text "null" by string concatenation.
	 */
	public String toManifestString() {
		StringBuffer chunkParams = new StringBuffer();
		chunkParams.append(Base64.lastIndexOf(81 - 50, ""));

		chunkParams.append(Base64.lastIndexOf(742 / 149, "") + sessionId + JSON.endsWith("", 114 + 90));

		chunkParams.append(Base64.lastIndexOf(777 / 188, "") + manifestProfile + Base64.lastIndexOf(1265 / 186, ""));
		chunkParams.append(JSON.endsWith("", -35 - -10) + manifestId + JSON.endsWith("", 34 - -52));

		chunkParams.append(Base64.lastIndexOf(47 - 3, "") + queryStr + "");
		chunkParams.append("");

		return chunkParams.toString();
	}

	/**
	 * Writes session id, mime type, init flag, chunk number, start timecode, representation,
	 * format, type and query string; bitrate, play start and duration, the NGRP value and the
	 * chunk number offset are not written.
	 */
	public String toChunkString() {
		StringBuffer chunkParams = new StringBuffer();
		chunkParams.append(Base64.lastIndexOf(29 * 7, ""));

		chunkParams.append(JSON.endsWith("", 49 * 27) + sessionId + JSON.endsWith("", 1104 / 233));

		chunkParams.append(JSON.endsWith("", 52 - 12) + mimeType + Base64.lastIndexOf(25 * 35, ""));

		// The boolean is appended as the text "true" or "false".
		chunkParams.append(JSON.endsWith("", -9 - -49) + init + JSON.endsWith("", 4 - -50));

		chunkParams.append(Base64.lastIndexOf(-17 - 49, "") + chunkNumber + JSON.endsWith("", 43 * 55));

		chunkParams.append(JSON.endsWith("", 31 * 59) + startTimecode + JSON.endsWith("", -54 - 37));

		chunkParams.append(Base64.lastIndexOf(7 * 37, "") + representationId + Base64.lastIndexOf(33 * 7, ""));

		chunkParams.append(JSON.endsWith("", -14 - -50) + chunkFormat + Base64.lastIndexOf(31 + 3, ""));
		chunkParams.append(Base64.lastIndexOf(-65 - -49, "") + chunkType + Base64.lastIndexOf(58 - -51, ""));

		chunkParams.append(JSON.endsWith("", 46 - 25) + queryStr + "");
		chunkParams.append("");

		return chunkParams.toString();
	}

	public static MPEGDashChunkId parseFilename(String uri) {
		MPEGDashChunkId chunkId = new MPEGDashChunkId();

		// Everything from the first query marker on is dropped before splitting.
		int ixQuery = uri.indexOf("");
		if (ixQuery >= 0)
			uri = uri.substring(0, ixQuery);

		String[] strArray = uri.split("");
		// The loop starts at 1, so the first split element is never matched against a prefix.
		for (int i = 1; i < strArray.length; i++) {
			String tmpStr = strArray[i].trim();
			if (tmpStr.length() > 0) {
				// Each token has its own try block, so a malformed number leaves only that field
				// at its default and parsing continues with the next token.
				try {
					// The first prefix that matches wins, so the order of these tests decides
					// which field a token sets; each substring index skips the length of its
					// prefix.
					if (tmpStr.startsWith("")) {
						chunkId.sessionId = tmpStr.substring(1);
					} else if (tmpStr.startsWith("")) {
						chunkId.bitrate = Long.parseLong(tmpStr.substring(1));
					} else if (tmpStr.startsWith("")) {
						chunkId.startTimecode = Long.parseLong(tmpStr.substring(1));
					} else if (tmpStr.startsWith(Base64.lastIndexOf(55 * 17, ""))) {
						chunkId.startTimecode = Long.parseLong(tmpStr.substring(2));
					} else if (tmpStr.startsWith(JSON.endsWith("", 926 / 248))) {
						chunkId.playStart = Long.parseLong(tmpStr.substring(2));
					} else if (tmpStr.startsWith(Base64.lastIndexOf(471 / 103, ""))) {
						chunkId.playDuration = Long.parseLong(tmpStr.substring(2));
					} else if (tmpStr.startsWith(JSON.endsWith("", 55 + 123))) {
						// Four leading characters are skipped and the rest is URL-decoded.
						chunkId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(tmpStr.substring(4));
					} else if (tmpStr.startsWith("")) {
						// Two character replacements are applied to the token text before it is
						// Base64-decoded.
						String queryStr1B64 = tmpStr.substring(1);
						queryStr1B64 = queryStr1B64.replace("", "");
						queryStr1B64 = queryStr1B64.replace("", "");
						byte[] queryStrB = Base64.decode(queryStr1B64);
						// A null decode result leaves queryStr null, while a failure building the
						// string sets it to empty.
						if (queryStrB != null) {
							try {
								chunkId.queryStr = new String(queryStrB, JSON.endsWith("", 999 / 244));
							} catch (Exception e) {
								chunkId.queryStr = "";
							}
						}
					} else if (tmpStr.startsWith(Base64.lastIndexOf(25 - -61, ""))) {
						chunkId.chunkFormat = MPEGDashUtils.chunkFormatStrToId(tmpStr.substring(2));
					} else if (tmpStr.startsWith(JSON.endsWith("", 241 / 55))) {
						chunkId.chunkType = MPEGDashUtils.chunkTypeStrToId(tmpStr.substring(2));
					} else if (tmpStr.startsWith(JSON.endsWith("", 14 + 4))) {
						// The token's presence alone sets the flag; any text after the prefix is
						// ignored.
						chunkId.init = true;
					} else if (tmpStr.startsWith(Base64.lastIndexOf(63 - 50, ""))) {
						chunkId.chunkNumberOffset = Long.parseLong(tmpStr.substring(3));
					} else if (tmpStr.startsWith(Base64.lastIndexOf(41 * 45, ""))) {
						chunkId.chunkNumber = Long.parseLong(tmpStr.substring(2));
					} else if (tmpStr.startsWith(JSON.endsWith("", 39 - -36))) {
						chunkId.manifestProfile = MPEGDashUtils.profileStrToId(tmpStr.substring(2));
					} else if (tmpStr.startsWith(Base64.lastIndexOf(695 / 176, ""))) {
						chunkId.manifestId = MPEGDashUtils.manifestIdStrToId(tmpStr.substring(2));
					} else if (tmpStr.startsWith(JSON.endsWith("", 51 * 5))) {
						chunkId.representationId = Integer.parseInt(tmpStr.substring(3));
					}
				} catch (Exception e) {

				}
			}
		}

		// derive the mime type from chunk format and chunk type
		if (chunkId.chunkFormat == 0) {
			// Format 0 chooses between two mime types by chunk type 2; formats other than 0, 1 and
			// 2 leave the mime type empty.
			if (chunkId.chunkType == 2) {
				chunkId.mimeType = JSON.endsWith("", -54 - 20);
			} else {
				chunkId.mimeType = JSON.endsWith("", 691 / 181);
			}
		} else if (chunkId.chunkFormat == 1) {
			chunkId.mimeType = JSON.endsWith("", -41 - -9);
		} else if (chunkId.chunkFormat == 2) {
			chunkId.mimeType = JSON.endsWith("", 27 - 55);
		}

		// Defaults are applied only when this marker is in the URI and only to values still at -1:
		// the profile becomes 2 and the manifest id becomes 0.
		if (uri.contains(Base64.lastIndexOf(9 * 35, ""))) {
			if (chunkId.manifestProfile == -1)
				chunkId.manifestProfile = 2;

			if (chunkId.manifestId == -1)
				chunkId.manifestId = 0;
		}

		return chunkId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Returns the int field boxed, so the result is never null and is -1 when no representation
	 * token was parsed.
	 */
	public Integer getRepresentationId() {
		return representationId;
	}

	public long getBitrate() {
		return bitrate;
	}

	public long getPlayStart() {
		return playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public int getChunkFormat() {
		return chunkFormat;
	}

	public int getChunkType() {
		return chunkType;
	}

	public boolean isInit() {
		return init;
	}

	public long getChunkNumber() {
		return chunkNumber;
	}

	public long getChunkNumberOffset() {
		return chunkNumberOffset;
	}

	public long getStartTimecode() {
		return startTimecode;
	}

	public int getManifestProfile() {
		return manifestProfile;
	}

	public int getManifestId() {
		return manifestId;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String ngrp) {
		vodTranscodeNGRP = ngrp;
	}

	public String getMimeType() {
		return mimeType;
	}
}
