/*
 * Turns MPEG transport streams arriving in RTP packets into separate audio and video tracks.
 * handleRTPPacket strips an RTP header when the TS sync byte sits behind it and passes the block
 * to an MPEG2MPTS demuxer. That demuxer's PAT and PMT callbacks choose a program and one video and
 * one audio PID by the configured filters and create the output tracks, and its PES callbacks feed
 * the payload; handleRTPPacketInner does the same packet, table and PES parsing by hand. Audio
 * runs through beginPes, appendAudioPayload and flushPesBuffer, which cuts AAC, MP3 or AC-3 frames
 * and steps their timecodes by sample count; video runs through beginTimedPes, appendVideoPayload
 * and endPes, which rewrites H.264 start codes as lengths and writes no frame until codec config
 * is known. These paths share the selected PIDs, the 33-bit rollover timecodes and the
 * pending-frame state, so each PES must be begun before payload is appended and ended or flushed
 * before the next one begins.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * De-packetizes audio and video elementary streams carried as MPEG-TS in RTP packets.
 *
 *  The audio and video packet timecodes are derived from the PES DTS header field or, if it is not available, the PTS header field.
 *
 *  When B-frame timecode adjustment is enabled, the timecode of the pending H.264 frame is adjusted if it is later than the next frame.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	/**
	 * Prefix put in front of every log line; built once by getStreamKey from the input track's
	 * application, instance and stream names, and null until a track is known.
	 */
	private String streamKey = null;
	/**
	 * Event-driven demultiplexer behind handleTransportStreamBlock; created on the first block and
	 * reused after that. Its callbacks arrive in patAvailable, pmtAvailable, videoAvailable and
	 * audioAvailable.
	 */
	private MPEG2MPTS mpegTsDemuxer = null;
	/**
	 * PAT entry whose PMT is currently started; patAvailable compares each newly chosen entry
	 * against it to decide whether the old PMT must be stopped first.
	 */
	private ProgramAssociationTable.ProgramEntry currentProgram = null;
	/**
	 * Track of the latest transport block. It is set before every demux call because the listener
	 * callbacks carry no track and route their output through this field.
	 */
	private RTPTrack inputTrack = null;
	/**
	 * SCTE data PIDs chosen by the latest PMT, each mapped to the descriptors that selected it.
	 * pmtAvailable reconciles it with every new PMT and stops the PIDs that drop out; the linked
	 * map keeps PMT order.
	 */
	private Map<Integer, ArrayList<Descriptor>> pidDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();

	/**
	 * Returns the cached prefix, or an empty string while no track is known. The empty result is
	 * not cached, so the first call after a track arrives builds the real prefix, which is then
	 * kept even if the track changes later.
	 */
	private final String getStreamKey()
	{
		if (streamKey == null)
		{
			if (inputTrack == null)
				return "";

			streamKey = "" + inputTrack.getStream().getAppName() + "" + inputTrack.getStream().getAppInstanceName() + "" + inputTrack.getStream().getStreamName() + Base64.lastIndexOf(707 / 171, "");
		}

		return streamKey;
	}

	/**
	 * One throttle is shared by all warning sites, so bursts of demux failures and malformed
	 * packets are rate-limited together rather than per message.
	 */
	public boolean logThrottleDoLog()
	{
		return logThrottle.doLog();
	}

	/**
	 * Splits the message on the line separator taken from a system property and logs each piece
	 * with the stream prefix, so multi-line text such as a table dump carries the prefix on every
	 * line. The split argument is a regular expression. logError, logWarn, logInfo and logDebug
	 * repeat the same steps at their own levels.
	 */
	public void logFatal(String s)
	{
		String lineSep = System.getProperty(JSON.endsWith("", 63 * 41));
		String[] lines = s.split(lineSep);
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).fatal(getStreamKey() + line);
	}

	public void logError(String s)
	{
		String lineSep = System.getProperty(Base64.lastIndexOf(19 - 4, ""));
		String[] lines = s.split(lineSep);
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).error(getStreamKey() + line);
	}

	public void logWarn(String s)
	{
		String lineSep = System.getProperty(Base64.lastIndexOf(700 / 119, ""));
		String[] lines = s.split(lineSep);
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).warn(getStreamKey() + line);
	}

	public void logInfo(String s)
	{
		String lineSep = System.getProperty(Base64.lastIndexOf(30 + 120, ""));
		String[] lines = s.split(lineSep);
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).info(getStreamKey() + line);
	}

	public void logDebug(String s)
	{
		String lineSep = System.getProperty(Base64.lastIndexOf(97 + 25, ""));
		String[] lines = s.split(lineSep);
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).debug(getStreamKey() + line);
	}

	/**
	 * Picks the first PAT entry, in the table's iteration order, that is not program 0 and matches
	 * programIdFilter; a negative filter accepts any program. If nothing matches while a program
	 * is active, its PMT, video, audio and SCTE PIDs are stopped and the A/V PIDs reset to -1. If
	 * a different program wins, only the old PMT is stopped and pmtAvailable later swaps the
	 * elementary PIDs. The winner's PMT is started again on every PAT, even when it is unchanged.
	 */
	public void patAvailable(ProgramAssociationTable pat)
	{
		logInfo(Base64.lastIndexOf(29 * 23, ""));
		logInfo(pat.toString());
		// handle PAT changes for selected PIDs

		ProgramAssociationTable.ProgramEntry newProgram = null;
		// Program number 0 names the network information PID rather than a program map, so it is
		// passed over and can never be chosen.
		for (ProgramAssociationTable.ProgramEntry programEntry : pat.programs.values())
		{
			// skip network entry if one exists
			if (programEntry.programNo == 0)
				continue;

			// if no program filter or the program number matches grab it
			if (programIdFilter < 0 || programEntry.programNo == programIdFilter)
			{
				newProgram = programEntry;
				break;
			}
			else
				logInfo(JSON.endsWith("", 252 / 45) + programEntry.programNo + Base64.lastIndexOf(313 / 103, "") + programIdFilter);
		}

		// no matching program: stop the current program and its streams
		if (newProgram == null && currentProgram != null)
		{
			logInfo(JSON.endsWith("", -50 - -16));
			mpegTsDemuxer.stopStreamPMT(currentProgram);
			if (videoPid != -1)
			{
				mpegTsDemuxer.stopStream(videoPid);
				videoPid = -1;
			}

			if (audioPid != -1)
			{
				mpegTsDemuxer.stopStream(audioPid);
				audioPid = -1;
			}

			if (pidDescriptors.size() != 0)
			{
				for (Integer scteDataPid : pidDescriptors.keySet())
				{
					mpegTsDemuxer.stopStream(scteDataPid);
				}
			}
		}
		else if (currentProgram != null && !currentProgram.equals(newProgram))
			mpegTsDemuxer.stopStreamPMT(currentProgram);

		// When no program matches and none was active, nothing at all changes, so a PAT without
		// the wanted program seen before any PMT started is simply ignored.
		if (newProgram != null)
		{
			// start newProgram
			mpegTsDemuxer.startStreamPMT(newProgram);
			currentProgram = newProgram;
		}
	}

	/**
	 * Reconciles the running streams with a new PMT in one pass over its stream entries: the first
	 * acceptable video stream, the first acceptable audio stream and, when SCTE-35 is active,
	 * every stream carrying the SCTE descriptor tags. A track is created only when a video or
	 * audio PID is chosen while none is selected; a later PID change stops the old demux stream
	 * and starts the new one but keeps the track. Video and audio PIDs the PMT no longer offers
	 * are stopped afterwards.
	 */
	public void pmtAvailable(ProgramMapTable pmt)
	{
		logInfo(JSON.endsWith("", 70 + 47));
		logInfo(pmt.toString());

		// Registration descriptors (tag 5) at program level decide SCTE handling; scteEnabled
		// turns true if any of them carries the fixed format identifier compared below. Both sides
		// of the non-short-circuit & are evaluated, so the descriptor map is consulted even when
		// SCTE-35 is switched off.
		boolean scteEnabled = false;
		LinkedHashMap<Integer, ArrayList<Descriptor>> pidDescriptorsLocal = new LinkedHashMap<Integer, ArrayList<Descriptor>>();

		if (scte35Enabled & pmt.programDescriptors.size() > 0)
		{
			// registration descriptors
			ArrayList<Descriptor> programDescriptors = pmt.programDescriptors.get(5);
			if (programDescriptors.size() != 0)
			{
				for (Descriptor descriptor : programDescriptors)
				{
					scteEnabled |= ((RegistrationDescriptor)descriptor).formatIdentifier == 1129661769 ? true : false;
				}
			}
			if (scteEnabled)
				logInfo(Base64.lastIndexOf(63 - 47, ""));
		}

		// The PCR PID is handed to the demuxer as the PMT names it, which may differ from the
		// selected video PID.
		mpegTsDemuxer.setPCRPid(pmt.PCR_PID);

		boolean foundVideo = false;
		boolean foundAudio = false;
		// scteInstalled is false only when SCTE-35 is enabled in configuration and the PMT
		// registered it. While false, SCTE descriptors are collected for every remaining entry, so
		// the loop cannot stop early.
		boolean scteInstalled = scte35Enabled == true && scteEnabled == true ? false : true;
		for (ProgramMapTable.StreamInfo streamInfo : pmt.streams.values())
		{
			int videoCodecFound = -1;
			int audioCodecFound = -1;

			// find the first video and audio pids referenced in the PMT
			// scte data does not need validation here.

			if (streamInfo.isVideoStreamType() && foundVideo == false)
			{
				// STREAMTYPES_VIDEO maps the stream type to a codec id: 0x1b gives 7, 0x02 and
				// 0x80 give 11, 0x10 gives 10. Any other type gives -1, and the entry falls
				// through to the audio and SCTE checks.
				videoCodecFound = streamTypeToVideoCodec(streamInfo.streamType);
				if (videoCodecFound >= 0)
				{
					// skip to next pid if one is specified and this entry does not match
					if (videoPidFilter != -1 && streamInfo.PID != videoPidFilter)
					{
						// A PID filter skips other video PIDs with continue, which also skips the
						// audio and SCTE checks for that entry.
						logInfo(String.format(JSON.endsWith("", 118 - 86), streamInfo.PID, videoPidFilter));
						continue;
					}

					// A different video PID replaces the running one: the old demux stream is
					// stopped and the new PID started with the codec already stored in videoCodec,
					// and the existing video track keeps receiving the output.
					if (videoPid >= 0 && videoPid != streamInfo.PID)
					{
						// a new video pid arrived stop existing and start the new one
						if (videoPid >= 0)
							mpegTsDemuxer.stopStream(videoPid);

						mpegTsDemuxer.startStreamVideo(streamInfo.PID, videoCodec);
						logInfo(JSON.endsWith("", 1064 / 220) + Integer.toHexString(programIdFilter) + Base64.lastIndexOf(4 - 38, "") + Integer.toHexString(streamInfo.PID) + Base64.lastIndexOf(41 + 104, "") +
								(videoPidFilter >= 0 ? Base64.lastIndexOf(46 - -26, "") + Integer.toHexString(videoPidFilter) : JSON.endsWith("", 5 * 35)) + Base64.lastIndexOf(1117 / 208, "") +
								FLVUtils.videoCodecToString(videoCodecFound) + "" + streamInfo.streamType);

						inputTrack.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = streamInfo.PID;
					}
					else if (videoPid == -1)
					{
						// First video selection: records the codec, creates a track of type 9 in
						// the input stream, sets the codec on the stream and the video packet,
						// seeds track info from the reference track, and only then starts the
						// demux stream so the first payload finds the track ready.
						logInfo(JSON.endsWith("", 100 - 43) + Integer.toHexString(programIdFilter) + Base64.lastIndexOf(-61 - 44, "") + Integer.toHexString(streamInfo.PID) + Base64.lastIndexOf(26 - -24, "") +
								(videoPidFilter >= 0 ? Base64.lastIndexOf(-7 - 58, "") + Integer.toHexString(videoPidFilter) : JSON.endsWith("", 43 - 10)) + Base64.lastIndexOf(523 / 134, "") +
								FLVUtils.videoCodecToString(videoCodecFound) + "" + streamInfo.streamType);

						videoCodec = videoCodecFound;
						inputTrack.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = streamInfo.PID;
						videoTrack = new RTPTrack(JSON.endsWith("", 3 - 43));
						inputTrack.getStream().addTrackInternal(videoTrack);
						videoTrack.setStream(inputTrack.getStream());
						videoTrack.setTrackType(9);
						setVideoCodecId(inputTrack, videoCodec);
						videoPacket.setCodec(videoCodec);

						// The reference track is looked up by a fixed name; when present, every
						// track-info entry is copied onto the new track and codec config is
						// extracted from it, so config known before any frame arrives is available
						// to endPes.
						RTPTrack referenceTrack = inputTrack.getStream().getTrack(Base64.lastIndexOf(5 * 15, ""));
						if (referenceTrack != null)
						{
							for (String key : referenceTrack.getTrackInfoKeys())
							{
								String value = referenceTrack.getTrackInfo(key);
								videoTrack.addTrackInfo(key, value);
							}
							videoTrack.extractCodecConfigFromTrackInfo();
						}

						mpegTsDemuxer.startStreamVideo(streamInfo.PID, videoCodec);
					}

					foundVideo = true;
					continue;
				}
			}

			if (streamInfo.isAudioStreamType() && foundAudio == false)
			{
				// Audio selection applies the language filter, then the PID filter, then the AC-3
				// switch, in that order; the first entry passing all three is taken and later
				// audio entries only reach the SCTE check.
				audioCodecFound = streamTypeToAudioCodec(streamInfo.streamType);
				if (audioCodecFound >= 0)
				{
					boolean foundlan = false;
					String lan = null;

					// collect the language codes and match them against the language filter
					ArrayList<Descriptor> languageDescriptors = streamInfo.descriptors.get(10);
					// Language descriptors (tag 10) may hold several codes. All codes are
					// concatenated into lan for the log with no separator, e.g. "eng" then "spa"
					// give "engspa"; foundlan turns true when any code matches audioLanguageFilter
					// ignoring case, or for any code at all when there is no filter.
					if (languageDescriptors != null)
					{
						Iterator<Descriptor> iter = languageDescriptors.iterator();
						while (iter.hasNext())
						{
							LanguageDescriptor languageDescriptor = (LanguageDescriptor)iter.next();
							for (LanguageDescriptor.LanguageCode languageCode : languageDescriptor.codes.values())
							{
								if (lan == null)
									lan = languageCode.code;
								else
									lan += "" + languageCode.code;

								if (audioLanguageFilter != null && !languageCode.code.toLowerCase().equals(audioLanguageFilter.toLowerCase()))
									continue;

								foundlan = true;
							}
						}
					}

					// With no language descriptor or no code in it, a fixed default text is logged
					// in place of the language list.
					if (languageDescriptors == null || lan == null)
						lan = JSON.endsWith("", 1014 / 168);

					// With a language filter set, a stream with no matching code is skipped,
					// including a stream with no language descriptor at all.
					if (audioLanguageFilter != null && !foundlan)
					{
						logInfo(JSON.endsWith("", 1713 / 245) + streamInfo.PID + JSON.endsWith("", 104 + 66) + audioLanguageFilter);
						continue;
					}

					// skip to next pid if one is specified and this pid does not match
					if (audioPidFilter != -1 && audioPidFilter != streamInfo.PID)
					{
						logInfo(Base64.lastIndexOf(121 + 8, "") + streamInfo.PID + Base64.lastIndexOf(57 * 27, "") + audioPidFilter);
						continue;
					}

					// Codec id 1 comes only from stream type 0x81 in STREAMTYPES_AUDIO; such
					// streams are passed over when importAc3 is off, which lets a later audio
					// entry be chosen instead.
					if (audioCodecFound == 1 && importAc3 == false)
					{
						logInfo(Base64.lastIndexOf(15 * 5, "") + streamInfo.PID + JSON.endsWith("", 37 * 29));
						continue;
					}

					// A different audio PID replaces the running one in the same way as for video:
					// stop the old demux stream, start the new PID with the stored audioCodec,
					// keep the existing audio track.
					if (audioPid >= 0 && audioPid != streamInfo.PID)
					{
						// a new audio pid arrived stop existing and start the new one
						if (audioPid >= 0)
							mpegTsDemuxer.stopStream(audioPid);
						mpegTsDemuxer.startStreamAudio(streamInfo.PID, audioCodec);
						logInfo(JSON.endsWith("", 11 - -21) + Integer.toHexString(currentProgram.programNo) + JSON.endsWith("", 51 * 29) + Integer.toHexString(streamInfo.PID) + Base64.lastIndexOf(-66 - -60, "") +
								(audioPidFilter >= 0 ? Base64.lastIndexOf(-13 - -53, "") + Integer.toHexString(audioPidFilter) : ((audioLanguageFilter != null) ? Base64.lastIndexOf(866 / 141, "") + audioLanguageFilter
										: Base64.lastIndexOf(9 * 23, ""))) + Base64.lastIndexOf(9 + 8, "") + FLVUtils.audioCodecToString(audioCodecFound) + "" + streamInfo.streamType + JSON.endsWith("", 39 * 17) + lan);
						this.inputTrack.getStream().setMPEGTSAudioPID(this.audioPid);
						this.audioPid = streamInfo.PID;
					}
					else if (audioPid == -1)
					{
						// First audio selection mirrors the video case with track type 8; the
						// codec is fixed from this stream and the demux stream is started last.
						logInfo(JSON.endsWith("", 1505 / 219) + Integer.toHexString(currentProgram.programNo) + JSON.endsWith("", -18 - -35) + Integer.toHexString(streamInfo.PID) + Base64.lastIndexOf(411 / 105, "") +
								(audioPidFilter >= 0 ? JSON.endsWith("", 796 / 118) + Integer.toHexString(audioPidFilter) : ((audioLanguageFilter != null) ? JSON.endsWith("", (-66) - (13)) + audioLanguageFilter
										: Base64.lastIndexOf(-66 - -27, ""))) + JSON.endsWith("", 573 / 177) + FLVUtils.audioCodecToString(audioCodecFound) + "" + streamInfo.streamType + Base64.lastIndexOf(49 * 13, "") + lan);

						audioCodec = audioCodecFound;
						this.inputTrack.getStream().setMPEGTSAudioPID(this.audioPid);
						this.audioPid = streamInfo.PID;
						this.audioTrack = new RTPTrack(JSON.endsWith("", 16 + 45));
						this.inputTrack.getStream().addTrackInternal(audioTrack);
						this.audioTrack.setStream(inputTrack.getStream());
						this.audioTrack.setTrackType(8);
						setAudioCodecId(inputTrack, audioCodec);
						this.audioPacket.setCodec(audioCodec);

						RTPTrack referenceTrack = inputTrack.getStream().getTrack(JSON.endsWith("", 21 * 47));
						if (referenceTrack != null)
						{
							for (String key : referenceTrack.getTrackInfoKeys())
							{
								String value = referenceTrack.getTrackInfo(key);
								audioTrack.addTrackInfo(key, value);
							}
							audioTrack.extractCodecConfigFromTrackInfo();
						}

						mpegTsDemuxer.startStreamAudio(streamInfo.PID, audioCodec);
					}
					foundAudio = true;

					continue;
				}
			}

			// For each entry still reaching this point while SCTE collection is active,
			// descriptors under tags 138 and 82 are appended to that PID's list in
			// pidDescriptorsLocal, and the PID is started as an SCTE stream once its list holds
			// anything.
			if (scteInstalled == false)
			{
				ArrayList<Descriptor> scteDescriptors = null;
				scteDescriptors = streamInfo.descriptors.get(138);
				for (Descriptor scteDescriptor : scteDescriptors)
				{
					ArrayList<Descriptor> scteExistingDescriptors = null;
					scteExistingDescriptors = pidDescriptorsLocal.get(streamInfo.PID);
					if (scteExistingDescriptors == null)
						scteExistingDescriptors = new ArrayList<>();
					scteExistingDescriptors.add(scteDescriptor);
					pidDescriptorsLocal.put(streamInfo.PID, scteExistingDescriptors);
					logInfo(JSON.endsWith("", 986 / 205) + streamInfo.PID);
				}

				scteDescriptors = streamInfo.descriptors.get(82);
				for (Descriptor scteDescriptor : scteDescriptors)
				{
					ArrayList<Descriptor> scteExistingDescriptors = null;
					scteExistingDescriptors = pidDescriptorsLocal.get(streamInfo.PID);
					if (scteExistingDescriptors == null)
						scteExistingDescriptors = new ArrayList<>();
					scteExistingDescriptors.add(scteDescriptor);
					pidDescriptorsLocal.put(streamInfo.PID, scteExistingDescriptors);
				}

				if (pidDescriptorsLocal.containsKey(streamInfo.PID))
					mpegTsDemuxer.startStreamSCTE(streamInfo.PID);
			}

			// All three goals are reached only when SCTE collection is not needed, so only then
			// does the scan stop before the last entry.
			if (foundVideo && foundAudio && scteInstalled)
				break;
		}

		// remove audio/video streams not referenced in PMT
		if (foundVideo == false && videoPid != -1)
		{
			// A running video PID that this PMT no longer offers, or that the filters now reject,
			// is stopped and reset to -1; a later PMT then goes through the first-selection branch
			// again, which creates a fresh track.
			logInfo(JSON.endsWith("", 41 * 25) + videoPid + JSON.endsWith("", 41 * 55));
			mpegTsDemuxer.stopStream(videoPid);
			videoPid = -1;
		}

		if (foundAudio == false && audioPid != -1)
		{
			logInfo(JSON.endsWith("", 64 + 5) + audioPid + JSON.endsWith("", 19 - 52));
			mpegTsDemuxer.stopStream(audioPid);
			audioPid = -1;
		}

		// add found PIDs and remove unused PIDs

		if (pidDescriptorsLocal.size() > 0)
		{
			// Merges the new SCTE PIDs, then drops every old PID the new PMT lacks. Example:
			// recorded {0x100, 0x101}, new {0x101, 0x102}; after putAll the map holds all three,
			// then 0x100 is stopped and removed, leaving {0x101, 0x102}.
			pidDescriptors.putAll(pidDescriptorsLocal);
			Iterator<Integer> pidIter = pidDescriptors.keySet().iterator();
			while (pidIter.hasNext())
			{
				int pid = pidIter.next();
				if (!pidDescriptorsLocal.containsKey(pid))
				{
					mpegTsDemuxer.stopStream(pid);
					pidIter.remove();
				}
			}
		}
		else
		{
			// This PMT yields no SCTE PIDs, so every previously recorded one is stopped and
			// removed.
			if (pidDescriptors.size() > 0)
			{
				Iterator<Integer> pidIter = pidDescriptors.keySet().iterator();
				while (pidIter.hasNext())
				{
					int pid = pidIter.next();
					mpegTsDemuxer.stopStream(pid);
					pidIter.remove();
				}
			}
		}
	}

	/**
	 * Splice information tables from the demuxer are only logged; no ad cue is acted on here.
	 */
	public void sitAvailable(SpliceInformationTable mpeg2SIT)
	{
		logInfo(JSON.endsWith("", 38 + 32) + mpeg2SIT.toString());
	}

	/**
	 * Adaptation fields reported by the demuxer are ignored on this path.
	 */
	public void adaptationFieldAvailable(AdaptationField mpeg2AdaptationField)
	{
	}

	/**
	 * Receives one TS packet's worth of video payload from the demuxer, with the PES header when
	 * this packet starts a PES. In aligned mode each new PES timestamp closes the pending frame
	 * and opens another; in unaligned mode the header's timestamps wait in pendingVideoBuffer
	 * until a NAL start code is found, so frames are split at start codes rather than at PES
	 * boundaries.
	 */
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet, int payLen, MPEG2PESPacket.PESHeader pesHeader)
	{
		// The payload is read into a fresh array because the demuxer's packet object only exposes
		// it through payloadRead.
		byte[] videoPayload = new byte[payLen];
		mpeg2Packet.payloadRead(videoPayload, 0, payLen);

		// currentPts moves only when the header carries a PTS; a PES without one keeps the
		// previous value, compares equal to lastVideoTimecode and is treated as an extension of
		// the pending frame.
		if (pesHeader != null && pesHeader.PTS >= 0)
			currentPts = pesHeader.PTS;

		if (videoAligned)
		{
			if (pesHeader != null)
			{
				// extend the pending frame if this PES has the same timestamp
				if (videoExtensionCount <= videoExtensionCountMax && lastVideoTimecode == currentPts)
				{
					if (videoPendingFrame == true)
						addPesPayloadLength(inputTrack, pesHeader.length);
					// Consecutive PES with the same timestamp join one frame. With the default
					// maximum of 30, counts 0 to 30 pass the check, so 31 further PES join the
					// starting one (32 in all); the next equal-timestamp PES starts a new frame
					// anyway.
					videoExtensionCount++;
				}
				else
				{
					// The previous frame must be ended before beginTimedPes, because beginTimedPes
					// clears the video packet's fragments and byte counters.
					if (videoPendingFrame)
						endPes(inputTrack);
					beginTimedPes(inputTrack, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
					videoPendingFrame = true;
					lastVideoTimecode = currentPts;
					videoExtensionCount = 0;
				}
			}

			// The TS continuity counter is passed so appendPayload can detect lost packets; the
			// unaligned path passes -1, which skips that check.
			appendVideoPayload(inputTrack, mpeg2Packet.continuityCounter, videoPayload, 0, videoPayload.length);
		}
		else // un-aligned
		{
			// scan the un-aligned buffer for the NALU start code 00 00 01

			if (pendingVideoBuffer != null)
			{
				// after a minimal number of video packets containing PES header search videoBuffer for NALUs

				ensurePendingVideoCapacity(videoPayload.length);
				// Later packets are appended to the held bytes; ensurePendingVideoCapacity grows
				// the array first so the copy cannot overrun it.
				System.arraycopy(videoPayload, 0, pendingVideoBuffer, pendingVideoLen, videoPayload.length);
				pendingVideoLen += videoPayload.length;
				pendingVideoPackets++;

				// The packet that carried the PES header counts as the first, so the start-code
				// scan runs once one more packet has been added to it.
				if (pendingVideoPackets >= 2)
				{
					// Example: buffer 0A 00 00 00 01 65. The match is found at k = 2, the leading
					// zero moves k to 1, byte 0A is appended to the still-pending frame, and the
					// new frame begins with 00 00 00 01 65 under the held PTS and DTS.
					for (int k = 0; k < pendingVideoLen - 2; k++)
					{
						if (pendingVideoBuffer[0 + k] == 0)
						{
							if (pendingVideoBuffer[1 + k] == 0)
							{
								if (pendingVideoBuffer[2 + k] == 1)
								{
									if (k > 0)
									{
										// include the leading zero of a 00 00 00 01 start code
										if (pendingVideoBuffer[k - 1] == 0)
											k--;
									}

									if (k > 0 && videoPendingFrame)
										appendVideoPayload(inputTrack, -1, pendingVideoBuffer, 0, k);

									if (videoPendingFrame)
										endPes(inputTrack);

									// create a new video PES using the pending PES header
									beginTimedPes(inputTrack, 0, pendingVideoPts, pendingVideoDts);
									videoPendingFrame = true;

									// copy all the payload from the pending NALU start
									appendVideoPayload(inputTrack, -1, pendingVideoBuffer, k, pendingVideoLen - k);
									break;
								}
							}
						}
					}
					// The buffer is dropped after the scan whether or not a start code was found;
					// without one the buffered bytes join no frame.
					pendingVideoBuffer = null;
					pendingVideoPackets = 0;
					pendingVideoLen = 0;
				}
			}
			else
			{
				if (pesHeader != null)
				{
					// extend the pending frame if this PES has the same timestamp
					if (videoExtensionCount <= videoExtensionCountMax && lastVideoTimecode == currentPts)
					{
						// In unaligned mode the extension adds 0 to the expected length, so the
						// byte count check in endPes is not widened by merged PES.
						if (videoPendingFrame == true)
							addPesPayloadLength(inputTrack, 0);
						videoExtensionCount++;
					}
					else
					{
						// set a pending PES header to be processed along with the next buffer containing NALU signature

						pendingVideoHeaderLen = pesHeader.length;
						// The header's timestamps and payload are held back until a start code
						// shows where the new frame really begins; the buffer starts at 1024 bytes
						// and grows as needed.
						pendingVideoPts = pesHeader.PTS;
						pendingVideoDts = pesHeader.DTS;
						pendingVideoBuffer = new byte[1024];
						pendingVideoPackets = 0;
						pendingVideoLen = 0;
						ensurePendingVideoCapacity(videoPayload.length);
						System.arraycopy(videoPayload, 0, pendingVideoBuffer, pendingVideoLen, videoPayload.length);
						pendingVideoLen += videoPayload.length;
						pendingVideoPackets++;
						lastVideoTimecode = currentPts;
						videoExtensionCount = 0;
					}
				}

				// While no header is being held, payload goes straight into the current frame; -1
				// skips continuity tracking for these bytes.
				if (pendingVideoBuffer == null)
					appendVideoPayload(inputTrack, -1, videoPayload, 0, videoPayload.length);
			}
		}
	}

	/**
	 * Grows pendingVideoBuffer to at least pendingVideoLen plus additionalLen, doubling when that
	 * is larger. Example: length 1024 holding 1000 bytes plus 184 more needs 1184, so the array
	 * becomes 2048 bytes.
	 */
	private final void ensurePendingVideoCapacity(int additionalLen)
	{
		int requiredLen = pendingVideoLen + additionalLen;
		if (pendingVideoBuffer.length < requiredLen)
			pendingVideoBuffer = Arrays.copyOf(pendingVideoBuffer, Math.max(requiredLen, pendingVideoBuffer.length * 2));
	}

	/**
	 * A PES header closes the previous audio PES through flushPesBuffer and opens the next with
	 * the header's length and timestamps before its payload is appended. Payload arriving before
	 * any header is ignored by appendAudioPayload while pesLength is -1.
	 */
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet, int payLen, MPEG2PESPacket.PESHeader pesHeader)
	{
		// end the previous audio PES stream
		if (pesHeader != null)
		{
			flushPesBuffer(inputTrack);
			beginPes(inputTrack, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
		}

		byte[] audioPayload = new byte[payLen];
		mpeg2Packet.payloadRead(audioPayload, 0, payLen);
		appendAudioPayload(inputTrack, mpeg2Packet.continuityCounter, audioPayload, 0, audioPayload.length);
	}

	protected void handleTransportStreamBlock(SocketAddress socketAddress, RTPTrack track, byte[] inputBuffer, int offset, int len)
	{
		// The track is stored before demuxing because the demuxer's callbacks into this listener
		// rely on inputTrack.
		inputTrack = track;
		// The demuxer is created lazily on the first block, registered with this object as
		// listener, and told to start watching the PAT; PMT and elementary streams are started
		// later from the table callbacks.
		if (mpegTsDemuxer == null)
		{
			logInfo(Base64.lastIndexOf(120 - 96, ""));
			mpegTsDemuxer = new MPEG2MPTS();
			mpegTsDemuxer.listen(this);
			mpegTsDemuxer.startStreamPAT();
		}

		try
		{
			// Exceptions from the demuxer are caught here: IllegalArgumentException and
			// IOException as warnings, anything else as an error, all throttled. The rest of that
			// block is lost, and the next block is processed normally.
			mpegTsDemuxer.processNewBuffer(inputBuffer, offset, len);
		}
		catch (IllegalArgumentException e)
		{
			if (logThrottleDoLog())
				logWarn(Base64.lastIndexOf(259 / 42, "") + e.toString());
		}
		catch (IOException e)
		{
			if (logThrottleDoLog())
				logWarn(JSON.endsWith("", 51 * 59) + e.toString());
		}
		catch (Exception e)
		{
			if (logThrottleDoLog())
				logError(Base64.lastIndexOf(-32 - 48, "") + e.toString());
		}
	}

	/**
	 * Static, so it affects every instance; handleRTPPacketInner adds it to each PTS and DTS it
	 * decodes.
	 */
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(JSON.endsWith("", 14 + 50) + offset);
		debugTSOffset = offset;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-42 - 51, ""));
	}

	/**
	 * Each setting's get(fallback) returns the configured value or the given fallback, so calling
	 * this again with a second context layers that context over the values already applied.
	 */
	private final void applyContextSettings(RTPDePacketizerMPEGTSContext dePacketizerContext)
	{
		audioAligned = dePacketizerContext.audioIsAligned.get(audioAligned);
		videoAligned = dePacketizerContext.videoIsAligned.get(videoAligned);
		adjustBFrameTimecodes = dePacketizerContext.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
		dropIncompleteVideo = dePacketizerContext.dropIncompleteVideoFrames.get(dropIncompleteVideo);
		logIncompleteVideo = dePacketizerContext.logIncompleteVideoFrames.get(logIncompleteVideo);
		videoExtensionCountMax = dePacketizerContext.videoExtensionCountMax.get(videoExtensionCountMax);
		mapTimeToSystemTime = dePacketizerContext.mapTimeToSystemTime.get(mapTimeToSystemTime);
		systemTimeWindow = dePacketizerContext.mapTimeToSystemTimeWindow.get(systemTimeWindow);
		importAc3 = dePacketizerContext.importAC3.get(importAc3);
	}

	/**
	 * Reads settings from the depacketizer properties first, then lets the stream's own MPEG-TS
	 * context override them; afterwards it primes the audio and video packet types and hooks the
	 * RTCP timecode handler to this provider.
	 */
	public void startup(RTPTrack track)
	{
		RTPDePacketizerMPEGTSContext dePacketizerContext = new RTPDePacketizerMPEGTSContext();
		dePacketizerContext.loadSettings(properties);
		applyContextSettings(dePacketizerContext);

		// The SCTE-35 switch is read from the properties under a fixed key and defaults to the
		// field's current value.
		scte35Enabled = properties.getPropertyBoolean(Base64.lastIndexOf(47 * 29, ""), scte35Enabled);

		RTPStream stream = track.getRTPStream();

		// Stream-level context overrides properties, and the PID, program and language filters
		// default to the stream's own MPEG-TS values. If any of this throws, the filters are taken
		// from the stream directly, provided there is one.
		try
		{
			dePacketizerContext = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			applyContextSettings(dePacketizerContext);
			audioPidFilter = dePacketizerContext.audioPIDFilter.get(stream.getMPEGTSAudioPID());
			videoPidFilter = dePacketizerContext.videoPIDFilter.get(stream.getMPEGTSVideoPID());
			programIdFilter = dePacketizerContext.programIDFilter.get(stream.getMPEGTSProgramID());
			audioLanguageFilter = dePacketizerContext.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());
		}
		catch (Exception e)
		{
			if (stream != null)
			{
				audioPidFilter = stream.getMPEGTSAudioPID();
				videoPidFilter = stream.getMPEGTSVideoPID();
				programIdFilter = stream.getMPEGTSProgramID();
				audioLanguageFilter = stream.getMPEGTSAudioLanguage();
			}
		}

		// Only non-default choices are logged: unaligned audio or video, B-frame adjustment, and
		// the incomplete-frame options.
		if (!audioAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(21 * 61, "") + audioAligned);

		if (!videoAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 5 * 53) + videoAligned);

		if (adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 9 * 25) + adjustBFrameTimecodes);

		if (dropIncompleteVideo)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(901 / 151, ""));

		if (logIncompleteVideo)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 23 * 59));

		// Audio packets use type 8 and video packets type 9, the same numbers given to the tracks;
		// codecs 10 and 7 are starting values replaced by setCodec once the PMT selects the real
		// streams.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		// Registering this object as timecode provider ties the RTCP handler to getAdjTimecode.
		timecodeEventHandler.setTimecodeProvider(this);

		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * handleRTPPacket and handleRTPPacketInner use these values as literals: 188-byte packets, a
	 * 12-byte fixed RTP header, sync byte 0x47 (71).
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * Only type 0x05, splice_insert, is parsed in handleRTPPacketInner; other command types are
	 * logged and their descriptor loop skipped.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;

	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;

	/**
	 * Pairs a PMT stream type with the codec id used across the class: 7 goes through H.264 NAL
	 * length handling in endPes, 10 through MPEG4Utils and 11 through MPEG2Utils.
	 */
	public static final int[][] STREAMTYPES_VIDEO =
	{
		{STREAMTYPE_VIDEO_H264, 7}, {STREAMTYPE_VIDEO1_MPEG2, 11}, {STREAMTYPE_VIDEO2_MPEG2, 11}, {STREAMTYPE_VIDEO_MPEG4, 10}
	};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;

	public static final int STREAMTYPE_PRIVATE_DATA = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3 = 0x81;

	/**
	 * Codec id 10 is split as ADTS AAC, 2 as MP3 and 1 as AC-3 in flushPesBuffer.
	 * STREAMTYPE_PRIVATE_DATA is not listed, so such streams map to -1.
	 */
	public static final int[][] STREAMTYPES_AUDIO =
	{
		{STREAMTYPE_AUDIO_AAC_1, 10}, {STREAMTYPE_AUDIO_AAC_2, 10}, {STREAMTYPE_AUDIO_MP3_1, 2}, {STREAMTYPE_AUDIO_MP3_2, 2}, {STREAMTYPE_AUDIO_AC3, 1}
	};

	/**
	 * Linear search of STREAMTYPES_AUDIO; returns -1 for unknown types. Example: 0x11 gives 10,
	 * 0x06 gives -1.
	 */
	public static int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	/**
	 * Same lookup over STREAMTYPES_VIDEO; returns -1 when the type is not listed.
	 */
	public static int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}

	/**
	 * Accepts a track whose lowercased sample type starts with either of two fixed prefixes; a
	 * null sample type is refused.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType != null)
		{
			sampleType = sampleType.toLowerCase();
			if (sampleType.startsWith(Base64.lastIndexOf(13 + 107, "")) || sampleType.startsWith(JSON.endsWith("", 38 + 89)))
				return true;
		}
		return false;
	}

	/**
	 * Returns the RTCP-synchronised timecode in the track's timescale once the time-sync track is
	 * ready; -1 while no sync track is set or it is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timeSyncTrackId != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, timeSyncTrackId))
				return rtcpHandler.convertTimeSyncTimecode(timeSyncTrackId, track.getTimescale());
		}

		return -1;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] inputBuffer, int offset, int len)
	{
		super.handleRTCPPacket(socketAddress, track, inputBuffer, offset, len);
	}

	/**
	 * Nothing is released on shutdown; the demuxer and buffers stay with the object.
	 */
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Reads PAT entries of 4 bytes each: a 16-bit program number and a 13-bit PID. Example: len 8
	 * gives two entries; bytes 00 01 E1 00 give program 1 and PID 0xE100 & 0x1fff = 0x100.
	 */
	public void parsePAT(RTPTrack track, byte[] buffer, int offset, int len)
	{
		try
		{
			int pos = 0;
			int entryCount = len / 4;
			for (int entry = 0; entry < entryCount; entry++)
			{
				int programNo = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
				pos += 2;
				int pid = BufferUtils.byteArrayToInt(buffer, offset + pos, 2) & 0x1fff;
				pos += 2;
				// Program 0 names the network PID; every other PID is added to pmtPids, and
				// because it is a set, repeated PATs add no duplicates.
				if (programNo == 0)
					pmtPid = pid;
				else
					pmtPids.add(new Integer(pid));

				if (debugPackets)
				{
					System.out.println(Base64.lastIndexOf(47 - 32, "") + programNo);
					System.out.println(JSON.endsWith("", 375 / 61) + Integer.toHexString(pid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 35 - -5) + e.toString());
		}
	}

	/**
	 * Walks the elementary stream loop of one PMT section, selects the audio and video PIDs by the
	 * filters, and creates tracks on first selection; it logs each program and stream once. The
	 * buffer begins at the program descriptors and len covers them plus the stream loop.
	 */
	public void parsePMT(RTPTrack track, int programNo, byte[] buffer, int offset, int len, int programInfoLen)
	{
		try
		{
			// The program-level descriptors are skipped by starting at programInfoLen.
			int pos = 0 + programInfoLen;
			int firstAudioPid = -1;
			int firstVideoPid = -1;
			do
			{
				int streamType = buffer[offset + pos] & 0xff;
				pos++;
				int pid = BufferUtils.byteArrayToInt(buffer, offset + pos, 2) & 0x1fff;
				pos += 2;
				// Each entry is stream type (1 byte), 13-bit PID (2 bytes) and ES info length (2
				// bytes, masked to 10 bits), followed by that many descriptor bytes.
				int esInfoLen = BufferUtils.byteArrayToInt(buffer, offset + pos, 2) & 0x3ff;
				pos += 2;

				Set<String> languages = new HashSet<String>();
				String languageList = "";
				if (esInfoLen > 0)
				{
					int descriptorPos = 0;
					// Walks descriptors while at least a tag and a length byte remain. pos is
					// advanced by esInfoLen afterwards regardless of how far the walk got, so the
					// next entry stays aligned.
					while (descriptorPos + 2 <= esInfoLen)
					{
						int descriptorTag = buffer[offset + pos + descriptorPos] & 0xff;
						descriptorPos++;
						int descriptorLen = buffer[offset + pos + descriptorPos] & 0xff;
						descriptorPos++;

						// ISO 639 language descriptor
						if (descriptorTag == 10 && descriptorLen >= 3)
						{
							String language = null;
							try
							{
								// The first three descriptor bytes are taken as the language code
								// and lowercased, so the filter comparison is case-insensitive.
								language = new String(buffer, offset + pos + descriptorPos, 3);
							}
							catch (Exception e)
							{
							}

							if (language != null)
							{
								String languageLower = language.toLowerCase();
								languages.add(languageLower);
								if (languageList.length() > 0)
									languageList = languageList + "";
								languageList = languageList + languageLower;
							}
						}

						descriptorPos += descriptorLen;
						if (descriptorPos >= esInfoLen)
							break;
					}
					pos += esInfoLen;
				}

				// Streams without a language code log a fixed default text in place of the list.
				if (languageList.length() <= 0)
					languageList = JSON.endsWith("", -1 - -23);

				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(111 + 13, "") + Integer.toHexString(pid) + JSON.endsWith("", 240 / 64) + Integer.toHexString(streamType) + Base64.lastIndexOf(-22 - 58, "") + languageList);

				// With no program filter every program is selected; otherwise only the filtered
				// program number.
				boolean programSelected = programIdFilter >= 0 && programIdFilter != programNo ? false : true;
				Integer programKey = new Integer(programNo);
				Integer pidKey = new Integer(pid);
				// loggedPmtPids holds program numbers, so each program's selection line is logged
				// only once however often its PMT repeats.
				if (!loggedPmtPids.contains(programKey))
				{
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(17 - 11, "") + (programSelected ? JSON.endsWith("", -86 + 110) : Base64.lastIndexOf(-21 - -1, "")) +
							Base64.lastIndexOf(246 / 63, "") + Integer.toHexString(programNo) + Base64.lastIndexOf(514 / 154, "") +
							(programIdFilter >= 0 ? JSON.endsWith("", 25 * 57) + Integer.toHexString(programIdFilter) : Base64.lastIndexOf(454 / 121, "")) + "");
					loggedPmtPids.add(programKey);
				}

				if (programSelected)
				{
					int audioCodecFound = streamTypeToAudioCodec(streamType);
					int videoCodecFound = streamTypeToVideoCodec(streamType);
					if (audioCodecFound >= 0)
					{
						// Priority: an audio PID filter decides alone; otherwise a language
						// filter; otherwise the first audio entry of this call that is not AC-3,
						// or AC-3 too when importAc3 is set. firstAudioPid is local, so "first" is
						// per PMT section.
						boolean selected = false;
						if (audioPidFilter >= 0)
						{
							if (audioPidFilter == pid)
								selected = true;
						}
						else if (audioLanguageFilter != null)
						{
							if (languages.contains(audioLanguageFilter.toLowerCase()))
								selected = true;
						}
						else if (firstAudioPid < 0 && (audioCodecFound != 1 || importAc3))
						{
							selected = true;
							firstAudioPid = pid;
						}

						if (selected)
						{
							// With a program filter, a selected PID differing from the running
							// audioPid replaces it without creating a new track; without a program
							// filter an established audio PID stays as it is.
							if (programIdFilter >= 0 && audioPid >= 0 && audioPid != pid)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(66 + 20, "") + Integer.toHexString(programNo) + JSON.endsWith("", 72 - 53) + Integer.toHexString(pid) + Base64.lastIndexOf(895 / 165, "") +
										(audioPidFilter >= 0 ? Base64.lastIndexOf(-44 - -20, "") + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? JSON.endsWith("", 53 * 57) + audioLanguageFilter
												: Base64.lastIndexOf(904 / 245, "")) + JSON.endsWith("", 142 / 42) + FLVUtils.audioCodecToString(audioCodecFound) + "" + streamType + Base64.lastIndexOf(117 + 108, "") + languageList);
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = pid;
							}
							else if (audioPid == -1)
							{
								// First audio selection: the PID is marked as seen so the generic
								// stream log below is skipped, then the track is created as in
								// pmtAvailable.
								seenStreamPids.add(pidKey);
								WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 897 / 194) + Integer.toHexString(programNo) + Base64.lastIndexOf(898 / 235, "") + Integer.toHexString(pid) + Base64.lastIndexOf(43 * 63, "") +
										(audioPidFilter >= 0 ? JSON.endsWith("", 29 + 24) + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? JSON.endsWith("", -10 - -18) + audioLanguageFilter
												: JSON.endsWith("", 19 * 39)) + JSON.endsWith("", 91 + 66) + FLVUtils.audioCodecToString(audioCodecFound) + "" + streamType + JSON.endsWith("", 1197 / 247) + languageList);
								audioCodec = audioCodecFound;
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = pid;
								audioTrack = new RTPTrack(JSON.endsWith("", 23 - -34));
								track.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(track.getStream());
								audioTrack.setTrackType(8);
								setAudioCodecId(track, audioCodec);
								audioPacket.setCodec(audioCodec);

								RTPTrack referenceTrack = track.getStream().getTrack(Base64.lastIndexOf(90 - 71, ""));
								if (referenceTrack != null)
								{
									for (String key : referenceTrack.getTrackInfoKeys())
									{
										String value = referenceTrack.getTrackInfo(key);
										audioTrack.addTrackInfo(key, value);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						// seenStreamPids holds PIDs, so each unselected stream is logged once.
						if (!seenStreamPids.contains(pidKey))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(82 - 72, "") + Integer.toHexString(programNo) + Base64.lastIndexOf(11 + 114, "") + Integer.toHexString(pid) + JSON.endsWith("", 31 + 113) +
									(audioPidFilter >= 0 ? Base64.lastIndexOf(-58 - -56, "") + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? Base64.lastIndexOf(14 + 61, "") + audioLanguageFilter
											: JSON.endsWith("", 65 - 21)) + JSON.endsWith("", 602 / 189) + FLVUtils.audioCodecToString(audioCodecFound) + "" + streamType + JSON.endsWith("", 57 * 19) + languageList);
							seenStreamPids.add(pidKey);
						}
					}
					else if (videoCodecFound >= 0)
					{
						// A video PID filter decides alone; otherwise the first video entry of
						// this call is taken.
						boolean selected = false;
						if (videoPidFilter >= 0)
						{
							if (videoPidFilter == pid)
								selected = true;
						}
						else if (firstVideoPid < 0)
						{
							selected = true;
							firstVideoPid = pid;
						}

						if (selected)
						{
							// As for audio, only a program filter lets a new video PID replace the
							// running one.
							if (programIdFilter >= 0 && (videoPid >= 0 && videoPid != pid))
							{
								WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 59 * 47) + Integer.toHexString(programNo) + JSON.endsWith("", 29 * 45) + Integer.toHexString(pid) + JSON.endsWith("", 66 + 76) +
										(videoPidFilter >= 0 ? JSON.endsWith("", -1 + 107) + Integer.toHexString(videoPidFilter) : JSON.endsWith("", 819 / 145)) + JSON.endsWith("", 25 * 33) +
										FLVUtils.videoCodecToString(videoCodecFound) + "" + streamType);
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = pid;
							}
							else if (videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 35 * 45) + Integer.toHexString(programNo) + JSON.endsWith("", 49 + 82) + Integer.toHexString(pid) + Base64.lastIndexOf(61 + 123, "") +
										(videoPidFilter >= 0 ? JSON.endsWith("", -21 - 4) + Integer.toHexString(videoPidFilter) : JSON.endsWith("", 29 * 5)) + Base64.lastIndexOf(51 + 58, "") +
										FLVUtils.videoCodecToString(videoCodecFound) + "" + streamType);
								seenStreamPids.add(pidKey);
								videoCodec = videoCodecFound;
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = pid;
								videoTrack = new RTPTrack(JSON.endsWith("", -43 - -41));
								track.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(track.getStream());
								videoTrack.setTrackType(9);
								setVideoCodecId(track, videoCodec);
								videoPacket.setCodec(videoCodec);

								RTPTrack referenceTrack = track.getStream().getTrack(Base64.lastIndexOf(919 / 212, ""));
								if (referenceTrack != null)
								{
									for (String key : referenceTrack.getTrackInfoKeys())
									{
										String value = referenceTrack.getTrackInfo(key);
										videoTrack.addTrackInfo(key, value);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						if (!seenStreamPids.contains(pidKey))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(13 * 7, "") + Integer.toHexString(programNo) + Base64.lastIndexOf(3 * 37, "") + Integer.toHexString(pid) + Base64.lastIndexOf(25 * 39, "") +
									(videoPidFilter >= 0 ? Base64.lastIndexOf(17 * 39, "") + Integer.toHexString(videoPidFilter) : JSON.endsWith("", 36 - -40)) + JSON.endsWith("", 743 / 125) +
									FLVUtils.videoCodecToString(videoCodecFound) + "" + streamType);
							seenStreamPids.add(pidKey);
						}
					}
					else if (scte35Enabled && streamType == 134)
					{
						// With SCTE-35 enabled, stream type 134 marks the splice data stream; the
						// first such PID is kept in scte35Pid and later ones are only logged.
						if (!seenStreamPids.contains(pidKey))
						{
							WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 116 - 71) + Integer.toHexString(programNo) + Base64.lastIndexOf(907 / 221, "") + Integer.toHexString(pid) + Base64.lastIndexOf(104 + 81, "") + streamType);
							seenStreamPids.add(pidKey);
						}

						if (scte35Pid == -1)
							scte35Pid = pid;
					}
					else if (!seenStreamPids.contains(pidKey))
					{
						WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 16 - 18) + Integer.toHexString(programNo) + Base64.lastIndexOf(746 / 131, "") + Integer.toHexString(pid) + JSON.endsWith("", 275 / 77) + streamType);
						seenStreamPids.add(pidKey);
					}
				}
			}
			while (pos < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1131 / 226, "") + e.toString());
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] inputBuffer, int offset, int len)
	{
		// The base class sees the packet first; then a buffer that does not begin with the sync
		// byte but has it at offset 12 is treated as carrying an RTP header. The 200-byte minimum
		// is the 12-byte header plus one full 188-byte TS packet.
		super.handleRTPPacket(socketAddress, track, inputBuffer, offset, len);

		// the buffer starts with an RTP header rather than a TS sync byte
		if (inputBuffer[offset] != 71 && len >= 200 && inputBuffer[offset + 12] == 71)
		{
			// Trailing RTP padding is removed first, then any header extension is skipped past the
			// 12-byte fixed header; offset and len then cover only the TS packets.
			int unpaddedLen = removeRTPPadding(inputBuffer, offset, len);
			int headerLen = skipRTPExtensions(inputBuffer, offset, unpaddedLen, 12);
			offset += headerLen;
			len = unpaddedLen - headerLen;
			if (!loggedSyncSkip)
			{
				WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(34 - 4, ""));
				loggedSyncSkip = true;
			}
		}

		// The block goes to the MPEG2MPTS demuxer path, whose callbacks drive track selection and
		// frame assembly.
		handleTransportStreamBlock(socketAddress, track, inputBuffer, offset, len);
	}

	/**
	 * Decodes an SCTE-35 splice_time: when the time-specified bit is set, a 33-bit PTS (low bit of
	 * the first byte plus four bytes) fills 5 bytes; otherwise the field is 1 byte. Example: FF 00
	 * 00 00 01 gives (1 << 32) + 1 = 4294967297 and byteLength 5.
	 */
	protected SpliceTime splice_time(byte[] buffer, int offset)
	{
		SpliceTime time = new SpliceTime();
		int pos = 0;

		// time_specified_flag followed by a 33 bit PTS
		if (((buffer[offset + pos] & 0x80) == 128 ? 1 : 0) != 0)
		{
			time.ptsTimestamp = buffer[offset + pos] & 1;
			pos++;
			time.ptsTimestamp <<= 8;
			time.ptsTimestamp += (long)(buffer[offset + pos] & 0xff);
			pos++;
			time.ptsTimestamp <<= 8;
			time.ptsTimestamp += (long)(buffer[offset + pos] & 0xff);
			pos++;
			time.ptsTimestamp <<= 8;
			time.ptsTimestamp += (long)(buffer[offset + pos] & 0xff);
			pos++;
			time.ptsTimestamp <<= 8;
			time.ptsTimestamp += (long)(buffer[offset + pos] & 0xff);
			pos++;
		}
		else
			pos++;

		time.byteLength = pos;
		return time;
	}

	/**
	 * Decodes a splice descriptor: tag, length and a 32-bit identifier, then length minus 4
	 * private bytes. totalLength is 6 for a length up to 4, else 2 plus the length; e.g. length 8
	 * yields 4 private bytes and totalLength 10.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset)
	{
		SpliceDescriptor descriptor = new SpliceDescriptor();
		int pos = 0;
		descriptor.descriptorTag = buffer[offset + pos] & 0xff;
		pos++;
		descriptor.descriptorLength = buffer[offset + pos] & 0xff;
		pos++;
		descriptor.identifier = buffer[offset + pos] & 0xff;
		pos++;
		descriptor.identifier <<= 8;
		descriptor.identifier += (long)(buffer[offset + pos] & 0xff);
		pos++;
		descriptor.identifier <<= 8;
		descriptor.identifier += (long)(buffer[offset + pos] & 0xff);
		pos++;
		descriptor.identifier <<= 8;
		descriptor.identifier += (long)(buffer[offset + pos] & 0xff);
		pos++;

		if (descriptor.descriptorLength > 4)
		{
			descriptor.privateBytes = new byte[descriptor.descriptorLength - 4];
			try
			{
				// A descriptor running past the buffer end leaves privateBytes partly zero instead
				// of failing; totalLength still counts the declared length.
				System.arraycopy(buffer, offset + pos, descriptor.privateBytes, 0, descriptor.descriptorLength - 4);
			}
			catch (Exception e)
			{
			}
			pos += descriptor.descriptorLength - 4;
		}

		descriptor.totalLength = pos;
		return descriptor;
	}

	/**
	 * Parses a block of 188-byte TS packets by hand. PAT and PMT sections are reassembled across
	 * packets through holders checked against the continuity counter, SCTE-35 splice sections are
	 * dumped to standard output, and PES data of the selected audio and video PIDs is routed
	 * through the same begin, append and end methods the demuxer callbacks use.
	 */
	protected void handleRTPPacketInner(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{
		int packetStart = 0;
		do
		{
			int pos = 0;
			int headerStart = pos;
			// The fields record where the packet being parsed lies in the caller's buffer.
			packetOffset = packetStart + pos;
			currentBuffer = buffer;
			currentBufferOffset = offset;

			byte syncByte = buffer[offset + packetStart + pos];
			pos++;
			// A packet without the sync byte is skipped with a throttled warning; the loop still
			// advances by 188 bytes.
			if (syncByte != 71)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 12 + 107) + Integer.toHexString(0xff & syncByte));
			}
			else
			{
				boolean transportError = (buffer[offset + packetStart + pos] & 0x80) == 128;
				boolean payloadStart = (buffer[offset + packetStart + pos] & 0x40) == 64;
				boolean transportPriority = (buffer[offset + packetStart + pos] & 0x20) == 32;
				int pidHigh = buffer[offset + packetStart + pos] & 0x1f;
				pos++;
				// The PID is the low 5 bits of the second byte and all of the third. Example: 41
				// 00 gives pidHigh 0x01 and PID 0x100; bit 0x40 of 0x41 is the payload-start flag.
				int pid = (pidHigh << 8) + (buffer[offset + packetStart + pos] & 0xff);
				Integer pidKey = new Integer(pid);
				pos++;
				// The fourth byte holds 2 scrambling bits, 2 adaptation-control bits (2 =
				// adaptation field, 1 = payload) and the 4-bit continuity counter.
				int transportScrambling = buffer[offset + packetStart + pos] >> 6 & 3;
				int adaptationControl = buffer[offset + packetStart + pos] >> 4 & 3;
				int continuityCounter = buffer[offset + packetStart + pos] & 0xf;
				pos++;

				if (debugPackets)
				{
					System.out.println(JSON.endsWith("", 34 - 61) + Integer.toHexString(pid));
					System.out.println(JSON.endsWith("", 118 - 94) + Integer.toHexString(syncByte));
					System.out.println(JSON.endsWith("", -61 - 25) + transportError);
					System.out.println(JSON.endsWith("", 650 / 139) + payloadStart);
					System.out.println(Base64.lastIndexOf(15 * 23, "") + transportPriority);
					System.out.println(JSON.endsWith("", -61 - 35) + transportScrambling);
					System.out.println(JSON.endsWith("", 57 * 37) + adaptationControl);
					System.out.println(Base64.lastIndexOf(57 * 11, "") + continuityCounter);
				}

				// Adaptation control 0 is reserved and means neither adaptation field nor payload,
				// so the packet yields nothing after the warning.
				if (adaptationControl == 0 && logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-15 - 16, ""));

				// adaptation field
				if ((adaptationControl & 2) == 2)
				{
					int adaptationLen = buffer[offset + packetStart + pos] & 0xff;
					pos++;
					// A zero length is a single stuffing byte with no flags, so only the length
					// byte is consumed.
					if (adaptationLen > 0)
					{
						int adaptationStart = pos;
						if (debugPackets)
							System.out.println(JSON.endsWith("", 45 * 61) + adaptationLen + JSON.endsWith("", 50 + 100) + DebugUtils.formatBytes(buffer, offset + packetStart + pos, adaptationLen));

						int adaptationFlags = buffer[offset + packetStart + pos] & 0xff;
						boolean discontinuity = (buffer[offset + packetStart + pos] & 0x80) == 128;
						boolean randomAccess = (buffer[offset + packetStart + pos] & 0x40) == 64;
						boolean esPriority = (buffer[offset + packetStart + pos] & 0x20) == 32;
						boolean pcrFlag = (buffer[offset + packetStart + pos] & 0x10) == 16;
						boolean opcrFlag = (buffer[offset + packetStart + pos] & 8) == 8;
						boolean splicingPointFlag = (buffer[offset + packetStart + pos] & 4) == 4;
						boolean privateDataFlag = (buffer[offset + packetStart + pos] & 2) == 2;
						boolean extensionFlag = (buffer[offset + packetStart + pos] & 1) == 1;
						long pcrBase = 0L;
						long pcrExtension = 0L;
						long opcrBase = 0L;
						long opcrExtension = 0L;
						pos++;

						if (debugPackets)
						{
							System.out.println(JSON.endsWith("", 41 * 21) + adaptationLen);
							System.out.println(Base64.lastIndexOf(-18 - 18, "") + Integer.toHexString(adaptationFlags));
							System.out.println(Base64.lastIndexOf(61 * 41, "") + discontinuity);
							System.out.println(Base64.lastIndexOf(-41 - -1, "") + randomAccess);
							System.out.println(Base64.lastIndexOf(28 - -19, "") + esPriority);
							System.out.println(JSON.endsWith("", 28 + 60) + pcrFlag);
							System.out.println(Base64.lastIndexOf(597 / 93, "") + opcrFlag);
							System.out.println(Base64.lastIndexOf(723 / 133, "") + splicingPointFlag);
							System.out.println(Base64.lastIndexOf(31 * 15, "") + privateDataFlag);
							System.out.println(Base64.lastIndexOf(9 * 3, "") + extensionFlag);
						}

						if (pcrFlag)
						{
							int pcrPos = offset + packetStart + pos;
							// The PCR base is the top 33 bits of five bytes, hence >> 7. After 4
							// bytes the next two are read and masked to the 9-bit extension, which
							// covers the 6 reserved bits and the 6-byte field in total.
							pcrBase = BufferUtils.byteArrayToLong(buffer, offset + packetStart + pos, 5) >> 7;
							pos += 4;
							pcrExtension = BufferUtils.byteArrayToLong(buffer, offset + packetStart + pos, 2) & 0x1ffL;
							pos += 2;
						}

						if (opcrFlag)
						{
							opcrBase = BufferUtils.byteArrayToLong(buffer, offset + packetStart + pos, 5) >> 7;
							pos += 4;
							opcrExtension = BufferUtils.byteArrayToLong(buffer, offset + packetStart + pos, 2) & 0x1ffL;
							pos += 2;
						}

						if (debugPackets)
						{
							System.out.println(JSON.endsWith("", 9 * 29) + pcrBase);
							System.out.println(JSON.endsWith("", 45 * 9) + pcrExtension);
							System.out.println(Base64.lastIndexOf(25 * 41, "") + opcrBase);
							System.out.println(Base64.lastIndexOf(251 / 37, "") + opcrExtension);
						}

						int spliceCountdown = 0;
						if (splicingPointFlag)
						{
							spliceCountdown = buffer[offset + packetStart + pos] & 0xff;
							pos++;
						}

						if (debugPackets)
							System.out.println(JSON.endsWith("", 68 + 12) + spliceCountdown);

						byte[] privateData = null;
						if (privateDataFlag)
						{
							int privateDataLen = buffer[offset + packetStart + pos] & 0xff;
							pos++;
							privateData = new byte[privateDataLen];
							try
							{
								System.arraycopy(buffer, offset + packetStart + pos, privateData, 0, privateDataLen);
							}
							catch (Exception e)
							{
							}
							pos += privateDataLen;
						}

						if (debugPackets && privateData != null)
							System.out.println(Base64.lastIndexOf(625 / 128, "") + privateData.length + JSON.endsWith("", 17 * 13) + DebugUtils.formatBytesShort(privateData));

						if (extensionFlag)
						{
							int extensionLen = buffer[offset + packetStart + pos] & 0xff;
							pos++;
							int extensionEnd = pos + extensionLen;
						}

						// pos jumps to the end of the adaptation field by its declared length, so
						// parts not parsed here, such as the extension contents, cannot shift the
						// payload offset.
						pos = adaptationStart + adaptationLen;
					}
				}

				// payload
				if ((adaptationControl & 1) == 1 && pos < 188)
				{
					if (pid == 0)
					{
						// program association table
						if (debugPackets)
							System.out.println(JSON.endsWith("", 1046 / 219));

						// A continuation packet is accepted only when its counter equals the
						// expected one, the previous plus 1 modulo 16; e.g. after 15 the next must
						// be 0. A mismatch discards the partial table.
						if (!payloadStart)
						{
							if (patHolder != null)
							{
								int copyLen = 188 - pos;
								if (copyLen > 0 && patHolder.continuityCounter == continuityCounter)
								{
									// The copy is cut to the space left in the table buffer, so
									// trailing stuffing in the last packet is not copied.
									if (patHolder.offset + copyLen > patHolder.data.length)
										copyLen = patHolder.data.length - patHolder.offset;

									try
									{
										System.arraycopy(buffer, offset + packetStart + pos, patHolder.data, patHolder.offset, copyLen);
									}
									catch (Exception e)
									{
									}

									patHolder.offset += copyLen;
									patHolder.continuityCounter = (continuityCounter + 1) % 16;
									if (patHolder.offset >= patHolder.data.length)
									{
										parsePAT(track, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
									patHolder = null;
							}
						}
						else
						{
							// The pointer field gives the number of bytes to skip before the
							// section begins.
							int pointerField = buffer[offset + packetStart + pos] & 0xff;
							pos++;
							int sectionPos = pos + pointerField;
							int tableId = buffer[offset + packetStart + sectionPos] & 0xff;
							sectionPos++;
							boolean sectionSyntax = (buffer[offset + packetStart + sectionPos] & 0x80) == 128;
							int sectionLenHigh = buffer[offset + packetStart + sectionPos] & 0xf;
							sectionPos++;
							int sectionLen = (sectionLenHigh << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
							sectionPos++;
							int transportStreamId = BufferUtils.byteArrayToInt(buffer, offset + packetStart + sectionPos, 2);
							sectionPos += 2;
							int version = buffer[offset + packetStart + sectionPos] >> 1 & 0x1f;
							boolean currentNext = (buffer[offset + packetStart + sectionPos] & 1) == 1;
							sectionPos++;
							int sectionNumber = buffer[offset + packetStart + sectionPos] & 0xff;
							sectionPos++;
							int lastSectionNumber = buffer[offset + packetStart + sectionPos] & 0xff;
							sectionPos++;

							if (debugPackets)
							{
								System.out.println(Base64.lastIndexOf(219 / 37, "") + tableId);
								System.out.println(Base64.lastIndexOf(-62 - 5, "") + sectionSyntax);
								System.out.println(Base64.lastIndexOf(61 - -45, "") + sectionLen);
								System.out.println(JSON.endsWith("", 66 - 36) + transportStreamId);
								System.out.println(JSON.endsWith("", 9 * 49) + version);
								System.out.println(Base64.lastIndexOf(12 + 51, "") + currentNext);
								System.out.println(JSON.endsWith("", 703 / 135) + sectionNumber);
								System.out.println(JSON.endsWith("", 4 + 71) + lastSectionNumber);
							}

							int available = 188 - sectionPos;
							// section_length counts 5 header bytes after it, the entries and a
							// 4-byte CRC, so subtracting 9 leaves the entries. Example: 13 gives 4
							// bytes, one program entry.
							int entriesLen = sectionLen - 9;
							// Entry lengths outside 1 to 5119 are rejected and any holder
							// discarded.
							if (available > 0 && (entriesLen > 0 && entriesLen < 5120))
							{
								// A table longer than the rest of this packet is buffered in
								// patHolder and completed from later packets with consecutive
								// counters.
								if (entriesLen > available)
								{
									// the table continues in the following packets
									patHolder = new PATHolder();
									patHolder.data = new byte[entriesLen];
									try
									{
										System.arraycopy(buffer, offset + packetStart + sectionPos, patHolder.data, patHolder.offset, available);
									}
									catch (Exception e)
									{
									}
									patHolder.offset += available;
									patHolder.continuityCounter = (continuityCounter + 1) % 16;
								}
								else
								{
									parsePAT(track, buffer, offset + packetStart + sectionPos, sectionLen - 9);
									patHolder = null;
								}
							}
							else
								patHolder = null;
						}
					}
					else if (pmtPids.contains(pidKey))
					{
						// program map table
						if (debugPackets)
							System.out.println(Base64.lastIndexOf(668 / 109, ""));

						if (!payloadStart)
						{
							// PMT continuations are held per PID in pmtHolders, so several
							// programs' PMTs can be reassembled at the same time.
							PMTHolder holder = pmtHolders.get(pidKey);
							boolean done = false;
							if (holder != null)
							{
								int copyLen = 188 - pos;
								if (copyLen > 0 && holder.continuityCounter == continuityCounter)
								{
									if (holder.offset + copyLen > holder.data.length)
										copyLen = holder.data.length - holder.offset;

									try
									{
										System.arraycopy(buffer, offset + packetStart + pos, holder.data, holder.offset, copyLen);
									}
									catch (Exception e)
									{
									}

									holder.offset += copyLen;
									holder.continuityCounter = (continuityCounter + 1) % 16;
									if (holder.offset >= holder.data.length)
									{
										parsePMT(track, holder.sectionPid, holder.data, 0, holder.data.length, holder.streamInfoLen);
										done = true;
									}
								}
								else
									done = true;
							}
							else
								done = true;

							// The holder is removed once the table is complete, on a counter
							// mismatch, or when none exists.
							if (done)
								pmtHolders.remove(pidKey);
						}
						else
						{
							int pointerField = buffer[offset + packetStart + pos] & 0xff;
							pos++;
							int sectionPos = pos + pointerField;
							int tableId = buffer[offset + packetStart + sectionPos] & 0xff;
							sectionPos++;
							boolean sectionSyntax = (buffer[offset + packetStart + sectionPos] & 0x80) == 128;
							int sectionLenHigh = buffer[offset + packetStart + sectionPos] & 0xf;
							sectionPos++;
							// Only the low 10 bits of the section length are kept.
							int sectionLen = (sectionLenHigh << 8) + (buffer[offset + packetStart + sectionPos] & 0xff) & 0x3ff;
							sectionPos++;
							int sectionStart = sectionPos;
							int programNo = BufferUtils.byteArrayToInt(buffer, offset + packetStart + sectionPos, 2);
							sectionPos += 2;
							int version = buffer[offset + packetStart + sectionPos] >> 1 & 0x1f;
							boolean currentNext = (buffer[offset + packetStart + sectionPos] & 1) == 1;
							sectionPos++;
							int sectionNumber = buffer[offset + packetStart + sectionPos] & 0xff;
							sectionPos++;
							int lastSectionNumber = buffer[offset + packetStart + sectionPos] & 0xff;
							sectionPos++;
							// The PCR PID is read but used only for debug output on this path.
							int pcrPid = BufferUtils.byteArrayToInt(buffer, offset + packetStart + sectionPos, 2) & 0x1fff;
							sectionPos += 2;
							int programInfoLen = BufferUtils.byteArrayToInt(buffer, offset + packetStart + sectionPos, 2) & 0x3ff;
							sectionPos += 2;

							if (debugPackets)
							{
								System.out.println(JSON.endsWith("", 30 - 15) + tableId);
								System.out.println(JSON.endsWith("", 1338 / 204) + sectionSyntax);
								System.out.println(Base64.lastIndexOf(61 * 19, "") + sectionLen);
								System.out.println(JSON.endsWith("", 22 - -6) + programNo);
								System.out.println(Base64.lastIndexOf(-65 - 58, "") + currentNext);
								System.out.println(Base64.lastIndexOf(37 + 48, "") + sectionNumber);
								System.out.println(JSON.endsWith("", 479 / 97) + lastSectionNumber);
								System.out.println(Base64.lastIndexOf(42 - 25, "") + Integer.toHexString(pcrPid));
								System.out.println(JSON.endsWith("", 58 + 92) + programInfoLen);
							}

							// The fixed header after section_length is 9 bytes up to
							// program_info_length; subtracting it and the 4-byte CRC leaves
							// program descriptors plus stream loop, which parsePMT expects.
							// Example: sectionLen 23 with no program descriptors leaves 10 bytes,
							// two 5-byte stream entries.
							int headerLen = sectionPos - sectionStart;
							int streamStart = sectionPos;
							if (programInfoLen > 0)
							{
								int programInfoEnd = sectionPos + programInfoLen;
							}

							// Only table id 2, a program map section, is parsed; other tables on a
							// PMT PID are ignored.
							if (tableId == 2)
							{
								int streamsLen = sectionLen - headerLen - 4;
								int available = 188 - streamStart;
								boolean done = false;
								if (available > 0 && streamsLen > 0 && streamsLen < 5120)
								{
									if (streamsLen > available)
									{
										// the table continues in the following packets
										PMTHolder holder = new PMTHolder();
										holder.data = new byte[streamsLen];
										holder.offset = 0;
										holder.continuityCounter = (continuityCounter + 1) % 16;
										// holder.sectionPid stores the program number, which
										// parsePMT later receives as programNo.
										holder.sectionPid = programNo;
										holder.streamInfoLen = programInfoLen;
										try
										{
											System.arraycopy(buffer, offset + packetStart + streamStart, holder.data, holder.offset, available);
										}
										catch (Exception e)
										{
										}
										holder.offset += available;
										pmtHolders.put(pidKey, holder);
									}
									else
									{
										parsePMT(track, programNo, buffer, offset + packetStart + streamStart, streamsLen, programInfoLen);
										done = true;
									}
								}
								else
									done = true;

								if (done)
									pmtHolders.remove(pidKey);
							}
						}
					}
					else if (this.pmtPid != -1 && pid == this.pmtPid)
					{
						// The network PID is recognised only for debug output.
						if (debugPackets)
							System.out.println(Base64.lastIndexOf(271 / 62, ""));
					}
					else if (scte35Pid != -1 && pid == scte35Pid)
					{
						// SCTE-35 splice information section
						System.out.println(DebugUtils.formatBytes(buffer, offset + packetStart + pos, 188 - pos));
						// Splice sections are parsed from this packet alone; a section continuing
						// into the next packet is not reassembled.
						int pointerField = buffer[offset + packetStart + pos] & 0xff;
						pos++;
						int sectionPos = pos + pointerField;
						int tableId = buffer[offset + packetStart + sectionPos] & 0xff;
						sectionPos++;
						System.out.println(JSON.endsWith("", -41 - -46) + Integer.toHexString(0xff & tableId));
						boolean sectionSyntax = (buffer[offset + packetStart + sectionPos] & 0x80) == 128;
						boolean privateIndicator = (buffer[offset + packetStart + sectionPos] & 0x40) == 64;
						int sectionLenHigh = (buffer[offset + packetStart + sectionPos] & 0xf) << 8;
						sectionPos++;
						int sectionLen = sectionLenHigh + (buffer[offset + packetStart + sectionPos] & 0xff);
						sectionPos++;
						System.out.println(Base64.lastIndexOf(47 - -17, "") + sectionSyntax);
						System.out.println(JSON.endsWith("", -11 - -33) + privateIndicator);
						System.out.println(Base64.lastIndexOf(335 / 71, "") + sectionLen);
						int protocolVersion = buffer[offset + packetStart + sectionPos] & 0xff;
						sectionPos++;
						System.out.println(JSON.endsWith("", 3 - -23) + protocolVersion);
						boolean encryptedPacket = (buffer[offset + packetStart + sectionPos] & 0x80) == 128;
						int encryptionAlgorithm = buffer[offset + packetStart + sectionPos] >> 1 & 0x3f;
						System.out.println(Base64.lastIndexOf(-31 - -18, "") + encryptedPacket);
						System.out.println(JSON.endsWith("", 39 - 60) + encryptionAlgorithm);
						// pts_adjustment is 33 bits: the low bit of the flags byte plus four
						// bytes.
						long ptsAdjustment = buffer[offset + packetStart + sectionPos] & 1;
						sectionPos++;
						ptsAdjustment = (ptsAdjustment << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
						sectionPos++;
						ptsAdjustment = (ptsAdjustment << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
						sectionPos++;
						ptsAdjustment = (ptsAdjustment << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
						sectionPos++;
						ptsAdjustment = (ptsAdjustment << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
						sectionPos++;
						System.out.println(Base64.lastIndexOf(5 * 33, "") + ptsAdjustment);
						int cwIndex = buffer[offset + packetStart + sectionPos] & 0xff;
						sectionPos++;
						System.out.println(JSON.endsWith("", 41 * 35) + cwIndex);
						// After cw_index this skips the first byte of the 12-bit tier; the low 4
						// bits of the next byte are the top of the 12-bit command length.
						sectionPos++;
						int commandLenHigh = buffer[offset + packetStart + sectionPos] & 0xf;
						sectionPos++;
						int spliceCommandLen = (commandLenHigh << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
						sectionPos++;
						System.out.println(Base64.lastIndexOf(35 - 55, "") + spliceCommandLen);
						int spliceCommandType = buffer[offset + packetStart + sectionPos] & 0xff;
						sectionPos++;
						System.out.println(JSON.endsWith("", 630 / 110) + spliceCommandType);

						// Turns false for unsupported commands, which skips the descriptor loop
						// because the command's length is not walked.
						boolean commandParsed = true;
						if (spliceCommandType == 5)
						{
							// splice_insert
							long spliceEventId = buffer[offset + packetStart + sectionPos] & 0xff;
							// splice_event_id is a 32-bit value assembled from four bytes.
							sectionPos++;
							spliceEventId = (spliceEventId << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
							sectionPos++;
							spliceEventId = (spliceEventId << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
							sectionPos++;
							spliceEventId = (spliceEventId << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
							sectionPos++;
							System.out.println(JSON.endsWith("", 503 / 144) + spliceEventId);
							// With the cancel bit set, the remaining splice_insert fields are
							// absent, so parsing goes straight to the descriptor loop.
							int cancelIndicator = buffer[offset + packetStart + sectionPos] >> 7 & 1;
							sectionPos++;
							System.out.println(Base64.lastIndexOf(59 * 11, "") + cancelIndicator);
							if (cancelIndicator == 0)
							{
								boolean outOfNetwork = (buffer[offset + packetStart + sectionPos] & 0x80) == 128;
								boolean programSplice = (buffer[offset + packetStart + sectionPos] & 0x40) == 64;
								boolean durationFlag = (buffer[offset + packetStart + sectionPos] & 0x20) == 32;
								boolean spliceImmediate = (buffer[offset + packetStart + sectionPos] & 0x10) == 16;
								sectionPos++;
								System.out.println(JSON.endsWith("", 21 * 13) + outOfNetwork);
								System.out.println(JSON.endsWith("", 219 / 68) + programSplice);
								System.out.println(JSON.endsWith("", 15 + 79) + durationFlag);
								System.out.println(JSON.endsWith("", 887 / 143) + spliceImmediate);

								if (programSplice && !spliceImmediate)
								{
									// A program-wide splice that is not immediate carries one
									// splice_time for the whole program.
									SpliceTime time = splice_time(buffer, offset + packetStart + sectionPos);
									sectionPos += time.byteLength;
									System.out.println(JSON.endsWith("", 15 * 29) + time.ptsTimestamp);
								}

								if (!programSplice)
								{
									// In component mode each component has a tag and, unless
									// immediate, its own splice_time.
									int componentCount = buffer[offset + packetStart + sectionPos] & 0xff;
									sectionPos++;
									System.out.println(Base64.lastIndexOf(121 + 36, "") + componentCount);
									for (int component = 0; component < componentCount; component++)
									{
										int componentTag = buffer[offset + packetStart + sectionPos] & 0xff;
										sectionPos++;
										System.out.println(Base64.lastIndexOf(63 * 7, "") + component + JSON.endsWith("", 51 * 31) + componentTag);
										if (!spliceImmediate)
										{
											SpliceTime time = splice_time(buffer, offset + packetStart + sectionPos);
											sectionPos += time.byteLength;
											System.out.println(JSON.endsWith("", 126 + 68) + time.ptsTimestamp);
										}
									}
								}

								if (durationFlag)
								{
									// break_duration is 33 bits after the auto-return flag byte,
									// read the same way as pts_adjustment.
									boolean autoReturn = (buffer[offset + packetStart + sectionPos] & 0x80) == 128;
									System.out.println(Base64.lastIndexOf(1313 / 196, "") + autoReturn);
									long breakDuration = buffer[offset + packetStart + sectionPos] & 1;
									sectionPos++;
									breakDuration = (breakDuration << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
									sectionPos++;
									breakDuration = (breakDuration << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
									sectionPos++;
									breakDuration = (breakDuration << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
									sectionPos++;
									breakDuration = (breakDuration << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
									sectionPos++;
									System.out.println(JSON.endsWith("", -43 - -8) + breakDuration);
								}

								int programIdHigh = buffer[offset + packetStart + sectionPos] & 0xff;
								sectionPos++;
								int uniqueProgramId = (programIdHigh << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
								sectionPos++;
								System.out.println(JSON.endsWith("", 28 + 94) + uniqueProgramId);
								int availNum = buffer[offset + packetStart + sectionPos] & 0xff;
								System.out.println(Base64.lastIndexOf(498 / 139, "") + availNum);
								int availsExpected = buffer[offset + packetStart + sectionPos] & 0xff;
								System.out.println(JSON.endsWith("", -43 - 28) + availsExpected);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(413 / 106, "") + spliceCommandType);
							commandParsed = false;
						}

						if (commandParsed)
						{
							// The descriptor loop length is 16 bits.
							int loopLenHigh = buffer[offset + packetStart + sectionPos] & 0xff;
							sectionPos++;
							int descriptorLoopLen = (loopLenHigh << 8) + (buffer[offset + packetStart + sectionPos] & 0xff);
							sectionPos++;
							System.out.println(Base64.lastIndexOf(7 + 17, "") + descriptorLoopLen);
							int descriptorIndex = 0;
							// Six bytes is the smallest descriptor (tag, length, identifier), so a
							// shorter remainder ends the loop.
							while (descriptorLoopLen >= 6)
							{
								SpliceDescriptor descriptor = splice_descriptor(buffer, offset + packetStart + sectionPos);
								System.out.println(Base64.lastIndexOf(60 - -27, "") + descriptorIndex + JSON.endsWith("", 47 * 27) + descriptor.toString());
								sectionPos += descriptor.totalLength;
								descriptorLoopLen -= descriptor.totalLength;
								descriptorIndex++;
							}
						}
					}
					else if (this.audioPid != -1 && pid == this.audioPid || videoPid != -1 && pid == videoPid)
					{
						// audio or video PES data
						int payloadLen = 188 - pos;
						if (debugPackets)
						{
							if (pid == this.audioPid)
								System.out.println(Base64.lastIndexOf(14 - -54, ""));
							else if (pid == videoPid)
								System.out.println(Base64.lastIndexOf(-111 + 117, ""));
							else if (pid == scte35Pid)
								System.out.println(Base64.lastIndexOf(597 / 109, ""));
							else
								System.out.println(Base64.lastIndexOf(61 * 17, ""));
						}

						// -1 marks values not taken from a PES header in this packet.
						int pesPayloadLen = -1;
						long pts = -1L;
						long dts = -1L;
						if (payloadStart)
						{
							// hand bytes before the PES start code to the current PES
							int skipped = 0;
							int skipStart = pos;
							// The scan stops at 185 so the three compared bytes stay inside the
							// 188-byte packet. Bytes before the start code still belong to the PES
							// that is open and are appended to it before the new header is parsed.
							while (pos < 185 && (buffer[offset + packetStart + pos] != 0 || buffer[offset + packetStart + pos + 1] != 0 || buffer[offset + packetStart + pos + 2] != 1))
							{
								pos++;
								skipped++;
							}

							if (skipped > 0)
							{
								if (pid == this.audioPid)
									appendAudioPayload(track, continuityCounter, buffer, offset + packetStart + skipStart, skipped);
								else if (pid == videoPid)
									appendVideoPayload(track, continuityCounter, buffer, offset + packetStart + skipStart, skipped);
							}

							int startCode = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 3);
							pos += 3;
							int streamId = buffer[offset + packetStart + pos] & 0xff;
							pos++;
							int pesPacketLen = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 2);
							pos += 2;
							int flagsStart = pos;
							int scramblingControl = buffer[offset + packetStart + pos] >> 4 & 3;
							boolean priority = (buffer[offset + packetStart + pos] & 8) == 8;
							boolean dataAlignment = (buffer[offset + packetStart + pos] & 4) == 4;
							boolean copyright = (buffer[offset + packetStart + pos] & 2) == 2;
							boolean original = (buffer[offset + packetStart + pos] & 1) == 1;
							pos++;
							int pesFlags = buffer[offset + packetStart + pos] & 0xff;
							int ptsDtsFlags = buffer[offset + packetStart + pos] >> 6 & 3;
							boolean escrFlag = (buffer[offset + packetStart + pos] & 0x20) == 32;
							boolean esRateFlag = (buffer[offset + packetStart + pos] & 0x10) == 16;
							boolean dsmTrickModeFlag = (buffer[offset + packetStart + pos] & 8) == 8;
							boolean additionalCopyInfoFlag = (buffer[offset + packetStart + pos] & 4) == 4;
							boolean crcFlag = (buffer[offset + packetStart + pos] & 2) == 2;
							boolean extensionFlag = (buffer[offset + packetStart + pos] & 1) == 1;
							pos++;
							int headerDataLen = buffer[offset + packetStart + pos] & 0xff;
							pos++;
							int headerDataStart = pos;
							// PES_packet_length counts the two flag bytes, the header-length byte,
							// the header data and the payload. Example: 1000 with 5 header bytes
							// gives 992; a length of 0 gives a negative value, which is clamped to
							// 0.
							pesPayloadLen = pesPacketLen - (headerDataLen + 3);
							if (pesPayloadLen < 0)
								pesPayloadLen = 0;

							if (debugPackets)
							{
								System.out.println(JSON.endsWith("", 64 + 62) + Integer.toHexString(pesFlags));
								System.out.println(Base64.lastIndexOf(934 / 185, "") + startCode);
								System.out.println(JSON.endsWith("", 995 / 247) + Integer.toHexString(streamId));
								System.out.println(Base64.lastIndexOf(-48 - -52, "") + pesPayloadLen);
								System.out.println(Base64.lastIndexOf(-38 - -31, "") + scramblingControl);
								System.out.println(JSON.endsWith("", 114 + 85) + priority);
								System.out.println(JSON.endsWith("", 638 / 124) + dataAlignment);
								System.out.println(Base64.lastIndexOf(39 - 35, "") + copyright);
								System.out.println(Base64.lastIndexOf(69 - 50, "") + original);
								System.out.println(Base64.lastIndexOf(35 * 9, "") + ptsDtsFlags);
								System.out.println(Base64.lastIndexOf(56 - 17, "") + escrFlag);
								System.out.println(JSON.endsWith("", 6 - 59) + esRateFlag);
								System.out.println(Base64.lastIndexOf(-24 + 100, "") + dsmTrickModeFlag);
								System.out.println(JSON.endsWith("", 19 * 47) + additionalCopyInfoFlag);
								System.out.println(JSON.endsWith("", 9 * 29) + crcFlag);
								System.out.println(JSON.endsWith("", 702 / 124) + extensionFlag);
								System.out.println(JSON.endsWith("", 38 + 14) + headerDataLen);
								if (headerDataLen > 0)
								{
									byte[] headerData = new byte[headerDataLen];
									try
									{
										System.arraycopy(buffer, offset + packetStart + pos, headerData, 0, headerData.length);
									}
									catch (Exception e)
									{
									}
									System.out.println(JSON.endsWith("", 99 - 24) + DebugUtils.formatBytes(headerData));
								}
							}

							// The PTS is rebuilt from 3, 8, 7, 8 and 7 bits, dropping the marker
							// bits, into 33 bits; debugTSOffset is then added.
							if ((ptsDtsFlags & 2) == 2)
							{
								int ptsPos = offset + packetStart + pos;
								long ptsValue = 0L + (buffer[offset + packetStart + pos] >> 1 & 7);
								pos++;
								ptsValue = (ptsValue << 8) + (buffer[offset + packetStart + pos] & 0xff);
								pos++;
								ptsValue = (ptsValue << 7) + (buffer[offset + packetStart + pos] >> 1 & 0x7f);
								pos++;
								ptsValue = (ptsValue << 8) + (buffer[offset + packetStart + pos] & 0xff);
								pos++;
								ptsValue = (ptsValue << 7) + (buffer[offset + packetStart + pos] >> 1 & 0x7f);
								pos++;
								pts = ptsValue + debugTSOffset;

								int dtsPos = offset + packetStart + pos;
								if ((ptsDtsFlags & 1) == 1)
								{
									long dtsValue = 0L + (buffer[offset + packetStart + pos] >> 1 & 7);
									pos++;
									dtsValue = (dtsValue << 8) + (buffer[offset + packetStart + pos] & 0xff);
									pos++;
									dtsValue = (dtsValue << 7) + (buffer[offset + packetStart + pos] >> 1 & 0x7f);
									pos++;
									dtsValue = (dtsValue << 8) + (buffer[offset + packetStart + pos] & 0xff);
									pos++;
									dtsValue = (dtsValue << 7) + (buffer[offset + packetStart + pos] >> 1 & 0x7f);
									pos++;
									dts = dtsValue + debugTSOffset;
								}
							}

							if (debugPackets)
								System.out.println(JSON.endsWith("", 100 + 77) + Integer.toHexString(pid) + Base64.lastIndexOf(11 * 35, "") + ptsDtsFlags + JSON.endsWith("", 9 * 33) + pts + JSON.endsWith("", 5 * 3) + dts);

							// ESCR, ES rate, trick mode, copy info and CRC fields are read only to
							// advance pos and for debug output.
							int escrBase = 0;
							int escrExtension = 0;
							if (escrFlag)
							{
								byte[] escrBytes = new byte[6];
								try
								{
									System.arraycopy(buffer, offset + packetStart + pos, escrBytes, 0, escrBytes.length);
								}
								catch (Exception e)
								{
								}
								pos += escrBytes.length;
								BitReader reader = new BitReader(escrBytes);
								reader.skip(2);
								int escrHigh = escrBase + reader.getInt(3) << 15;
								reader.skip(1);
								int escrMid = escrHigh + reader.getInt(15) << 15;
								reader.skip(1);
								escrBase = escrMid + reader.getInt(15);
								reader.skip(1);
								int escrExtensionValue = escrExtension + reader.getInt(9);
							}

							if (debugPackets)
								System.out.println(Base64.lastIndexOf(29 * 53, "") + escrBase);

							int esRate = 0;
							if (esRateFlag)
							{
								int esRateBytes = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 3);
								pos += 3;
								esRate = esRateBytes >> 1 & 0x3fffff;
							}

							if (debugPackets)
								System.out.println(JSON.endsWith("", 833 / 150) + esRate);

							if (dsmTrickModeFlag)
								pos++;

							if (additionalCopyInfoFlag)
								pos++;

							int previousCrc = 0;
							if (crcFlag)
							{
								previousCrc = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 2);
								pos += 2;
							}

							if (debugPackets)
								System.out.println(JSON.endsWith("", 13 + 2) + previousCrc);

							boolean privateDataFlag = false;
							boolean packHeaderFlag = false;
							boolean sequenceCounterFlag = false;
							boolean pstdBufferFlag = false;
							boolean extension2Flag = false;
							byte[] privateData = null;
							byte[] packHeader = null;
							int sequenceCounter = 0;
							int originalStuffLen = 0;
							int pstdBufferSize = 0;
							byte[] extensionData = null;
							if (extensionFlag)
							{
								privateDataFlag = (buffer[offset + packetStart + pos] & 0x80) == 128;
								packHeaderFlag = (buffer[offset + packetStart + pos] & 0x40) == 64;
								sequenceCounterFlag = (buffer[offset + packetStart + pos] & 0x20) == 32;
								pstdBufferFlag = (buffer[offset + packetStart + pos] & 0x10) == 16;
								extension2Flag = (buffer[offset + packetStart + pos] & 1) == 1;
								pos++;

								if (privateDataFlag)
								{
									privateData = new byte[16];
									try
									{
										System.arraycopy(buffer, offset + packetStart + pos, privateData, 0, privateData.length);
									}
									catch (Exception e)
									{
									}
									pos += privateData.length;
								}

								if (packHeaderFlag)
								{
									int packHeaderLen = buffer[offset + packetStart + pos] & 0xff;
									pos++;
									packHeader = new byte[packHeaderLen];
									if (packHeaderLen > 0)
									{
										try
										{
											System.arraycopy(buffer, offset + packetStart + pos, packHeader, 0, packHeader.length);
										}
										catch (Exception e)
										{
										}
										pos += packHeader.length;
									}
								}

								if (sequenceCounterFlag)
								{
									sequenceCounter = buffer[offset + packetStart + pos] & 0x7f;
									pos++;
									originalStuffLen = buffer[offset + packetStart + pos] & 0x3f;
									pos++;
								}

								if (pstdBufferFlag)
								{
									int bufferSizeBits = buffer[offset + packetStart + pos] & 0x1f;
									if ((buffer[offset + packetStart + pos] & 0x20) == 32)
										pstdBufferSize = bufferSizeBits << 10;
									else
										pstdBufferSize = bufferSizeBits << 7;
									pos++;
								}

								if (extension2Flag)
								{
									int extensionLen = buffer[offset + packetStart + pos] & 0x7f;
									pos++;
									extensionData = new byte[extensionLen];
									if (extensionLen > 0)
									{
										try
										{
											System.arraycopy(buffer, offset + packetStart + pos, extensionData, 0, extensionData.length);
										}
										catch (Exception e)
										{
										}
										pos += extensionData.length;
									}
								}
							}

							if (debugPackets)
							{
								System.out.println(JSON.endsWith("", 1060 / 163) + privateDataFlag);
								System.out.println(Base64.lastIndexOf(11 * 47, "") + (privateData == null ? Base64.lastIndexOf(57 * 21, "") : "" + privateData.length + Base64.lastIndexOf(49 * 23, "") + DebugUtils.formatBytesShort(privateData)));
								System.out.println(Base64.lastIndexOf(101 + 69, "") + packHeaderFlag);
								System.out.println(Base64.lastIndexOf(51 * 7, "") + (packHeader == null ? JSON.endsWith("", 49 * 9) : "" + packHeader.length + JSON.endsWith("", 882 / 211) + DebugUtils.formatBytesShort(packHeader)));
								System.out.println(JSON.endsWith("", -16 - -58) + sequenceCounterFlag);
								System.out.println(JSON.endsWith("", -30 - 2) + sequenceCounter);
								System.out.println(Base64.lastIndexOf(29 - 53, "") + originalStuffLen);
								System.out.println(Base64.lastIndexOf(4 - -54, "") + pstdBufferFlag);
								System.out.println(JSON.endsWith("", -25 - 42) + pstdBufferSize);
								System.out.println(JSON.endsWith("", 222 / 68) + extension2Flag);
								System.out.println(Base64.lastIndexOf(13 - 62, "") + (extensionData == null ? JSON.endsWith("", 80 + 51) : "" + extensionData.length + JSON.endsWith("", 31 - 7) + DebugUtils.formatBytesShort(extensionData)));
							}

							// skip to the end of the PES header data
							if (pos - headerDataStart != headerDataLen)
							{
								if (pos - headerDataStart > headerDataLen && logThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -66 - -41) + (pos - headerDataStart) + "" + headerDataLen);
								// pos is reset to the declared end of the header data, so
								// extension fields read wrongly or left unread cannot shift the
								// payload start.
								pos = headerDataStart + headerDataLen;
							}

							// the PES header ends at the end of the TS packet at the latest
							if (pos > 188)
								pos = 188;
						}

						// Packets are held back until the stream time has been mapped once when
						// mapping to system time is enabled.
						boolean deliver = true;
						if (mapTimeToSystemTime && !systemTimeMapped)
						{
							// map the 33 bit stream time into the current system time range
							long systemTime = System.currentTimeMillis() * 90L;
							// System time is converted to 90 kHz ticks (ms x 90) and its low 33
							// bits taken; 8589934591 is 2^33 - 1, SYSTEMTIME_ROLLOVERMASK.
							long systemTimeLow = systemTime & 0x1ffffffffL;
							long streamTime = dts >= 0L ? dts : pts;
							// Places the stream time in the 33-bit period that contains system
							// time: mappedTime differs from systemTime by the stream time minus
							// the low system bits.
							long mappedTime = systemTime + (streamTime - systemTimeLow);
							long mappedTimeLow = mappedTime & 0x1ffffffffL;
							long rolloverWindow = systemTimeWindow * 90L;
							// Mapping is done only at a PES start with a timestamp, and only when
							// stream, mapped and system low bits all lie at least the window away
							// from both ends of the 33-bit range. Default 2000 ms gives 180000
							// ticks, so a stream time below 180000 is refused until a later PES.
							if (payloadStart && (streamTime >= 0L && streamTime >= rolloverWindow && streamTime <= 8589934591L - rolloverWindow) && mappedTimeLow >= rolloverWindow
									&& (mappedTimeLow <= 8589934591L - rolloverWindow && systemTimeLow >= rolloverWindow && systemTimeLow <= 8589934591L - rolloverWindow))
							{
								systemTimeMapped = true;
								deliver = true;
								// The mask equals SYSTEMTIME_HIGHMASK, bits 33 to 43 of
								// mappedTime; every rollover counter gets these high bits, so
								// their extended timecodes follow system time.
								long highBits = mappedTime & 0xffe00000000L;
								WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(17 * 63, "") + Long.toHexString(highBits));
								audioTimecodeRollover.setHighBits(highBits);
								videoTimecodeRollover.setHighBits(highBits);
								dtsRollover.setHighBits(highBits);
								ptsRollover.setHighBits(highBits);
								ptsRolloverOffset.setHighBits(highBits);
							}
							else
								deliver = false;
						}

						if (deliver)
						{
							// Audio follows the same steps as audioAvailable: flush and begin at a
							// PES start, then append the rest of the packet.
							if (pid == this.audioPid)
							{
								if (payloadStart)
								{
									flushPesBuffer(track);
									beginPes(track, pesPayloadLen, pts, dts);
								}
								appendAudioPayload(track, continuityCounter, buffer, offset + packetStart + pos, 188 - pos);
							}
							else if (pid == videoPid)
							{
								// From here video follows videoAvailable, but extensions add the
								// header-derived payload length and the payload is read straight
								// from the input buffer.
								if (pts >= 0L)
									currentPts = pts;

								if (videoAligned)
								{
									if (payloadStart)
									{
										if (videoExtensionCount <= videoExtensionCountMax && lastVideoTimecode == currentPts)
										{
											if (videoPendingFrame)
												addPesPayloadLength(track, pesPayloadLen);
											videoExtensionCount++;
										}
										else
										{
											if (videoPendingFrame)
												endPes(track);
											beginTimedPes(track, pesPayloadLen, pts, dts);
											videoPendingFrame = true;
											lastVideoTimecode = currentPts;
											videoExtensionCount = 0;
										}
									}
									appendVideoPayload(track, continuityCounter, buffer, offset + packetStart + pos, 188 - pos);
								}
								else if (pendingVideoBuffer != null)
								{
									try
									{
										System.arraycopy(buffer, offset + packetStart + pos, pendingVideoBuffer, pendingVideoLen, 188 - pos);
									}
									catch (Exception e)
									{
									}
									pendingVideoLen += 188 - pos;
									pendingVideoPackets++;
									if (pendingVideoPackets >= 2)
									{
										// The start-code scan matches the one in videoAvailable:
										// the leading zero of a four-byte code is included,
										// earlier bytes close the pending frame, and the held
										// timestamps open the new one.
										int scanPos = 0;
										while (scanPos < pendingVideoLen - 2)
										{
											if (pendingVideoBuffer[scanPos + 0] != 0 || pendingVideoBuffer[scanPos + 1] != 0 || pendingVideoBuffer[scanPos + 2] != 1)
											{
												scanPos++;
												continue;
											}

											if (scanPos > 0 && pendingVideoBuffer[scanPos - 1] == 0)
												scanPos--;

											if (scanPos > 0 && videoPendingFrame)
												appendVideoPayload(track, -1, pendingVideoBuffer, 0, scanPos);

											if (videoPendingFrame)
												endPes(track);

											beginTimedPes(track, 0, pendingVideoPts, pendingVideoDts);
											videoPendingFrame = true;
											appendVideoPayload(track, -1, pendingVideoBuffer, scanPos, pendingVideoLen - scanPos);
											break;
										}
										// As in videoAvailable, the held bytes are dropped after
										// the scan even when no start code was found.
										pendingVideoBuffer = null;
										pendingVideoPackets = 0;
										pendingVideoLen = 0;
									}
								}
								else
								{
									if (payloadStart)
									{
										if (videoExtensionCount <= videoExtensionCountMax && lastVideoTimecode == currentPts)
										{
											if (videoPendingFrame)
												addPesPayloadLength(track, 0);
											videoExtensionCount++;
										}
										else
										{
											// Timestamps and payload are held in a 1024-byte
											// buffer until a following packet supplies a start
											// code.
											pendingVideoHeaderLen = pesPayloadLen;
											pendingVideoPts = pts;
											pendingVideoDts = dts;
											pendingVideoBuffer = new byte[1024];
											pendingVideoPackets = 0;
											pendingVideoLen = 0;
											try
											{
												System.arraycopy(buffer, offset + packetStart + pos, pendingVideoBuffer, pendingVideoLen, 188 - pos);
											}
											catch (Exception e)
											{
											}
											pendingVideoLen += 188 - pos;
											pendingVideoPackets++;
											lastVideoTimecode = currentPts;
											videoExtensionCount = 0;
										}
									}

									if (pendingVideoBuffer == null)
										appendVideoPayload(track, -1, buffer, offset + packetStart + pos, 188 - pos);
								}
							}
						}
					}
				}
			}

			// Advances to the next packet and returns once the block ends exactly on a packet
			// boundary. Example: 1320 bytes is 7 x 188 + 4, so seven packets are parsed and the 4
			// trailing bytes draw a throttled warning.
			packetStart += 188;
			if (packetStart == len)
				return;
		}
		while (packetStart + 188 <= len);

		if (logThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 39 + 2) + (packetStart + 188) + "" + len);
	}

	private RTPSequence rtpSequence = new RTPSequence();

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Stays -1 unless a time-sync track is assigned, in which case getAdjTimecode answers -1.
	 */
	private long timeSyncTrackId = -1;
	private long baseTimecode = -1;

	private boolean audioAlignedDefault = true;

	private int packetCounter = 0;
	/**
	 * Network PID from PAT program 0; recognised only for debug output.
	 */
	private int pmtPid = -1;
	/**
	 * PIDs that handleRTPPacketInner treats as program map tables; parsePAT adds one per non-zero
	 * program.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Selected elementary PIDs; -1 means none selected. pmtAvailable and parsePMT set them and the
	 * PES routing compares against them.
	 */
	private int videoPid = -1;
	private int audioPid = -1;

	/**
	 * PID filters; -1 means no filter, letting the first suitable stream be taken.
	 */
	private int videoPidFilter = -1;
	private int audioPidFilter = -1;

	/**
	 * Language filter compared without regard to case against ISO 639 codes; null means no filter.
	 */
	private String audioLanguageFilter = null;

	/**
	 * Program filter; a negative value accepts any program.
	 */
	private int programIdFilter = -1;

	private boolean debugPackets = false;
	private boolean verbose = false;

	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * Timestamp of the frame being assembled, compared with currentPts to decide whether a new PES
	 * extends that frame.
	 */
	private long lastVideoTimecode = -1;
	private long currentPts = -1;

	private int audioCodec = -1;
	/**
	 * Expected payload bytes of the open audio PES, -1 while none is open; pesBytesRead counts
	 * what has arrived.
	 */
	private int pesLength = -1;
	private int pesBytesRead = 0;

	/**
	 * AAC output waits until the audio track holds codec config; other codecs clear this at the
	 * first complete PES.
	 */
	private boolean awaitingCodecConfig = true;

	/**
	 * 33-bit PES timestamps go into RolloverLong counters, which extend them across the wrap after
	 * 2^33 ticks.
	 */
	private RolloverLong audioTimecodeRollover = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * ADTS header bytes still to skip for a single-frame AAC PES; this can span packets when a
	 * packet ends inside the header.
	 */
	private int adtsHeaderSkip = 0;

	/**
	 * AAC rate and channel indexes of the last config sent; -1 forces codec config for the first
	 * frame.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;

	/**
	 * Set when the AAC config changed; the next write sends the config before audio frames.
	 */
	private boolean sendCodecConfig = false;
	/**
	 * Set per PES from the first frame: positive means the PES holds more than one frame and is
	 * buffered for splitting in flushPesBuffer, zero or negative means its payload is collected as
	 * fragments.
	 */
	private int frameSizeState = 0;		// zero-unset positive-yes negative-no
	private boolean audioAligned = true;
	private boolean videoAligned = true;
	private int videoExtensionCount = 0;
	/**
	 * Highest extension count that still lets an equal-timestamp PES join the pending frame.
	 */
	private int videoExtensionCountMax = 30;
	/**
	 * True while a video frame has been begun and not yet ended.
	 */
	private boolean videoPendingFrame = false;

	/**
	 * Unaligned video: the payload held after a PES header until a start code is found, with its
	 * length, packet count and the header's timestamps.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLen = 0;
	private int pendingVideoPackets = 0;
	private long pendingVideoPts = 0;
	private long pendingVideoDts = 0;
	private int pendingVideoHeaderLen = 0;

	/**
	 * Unaligned audio: audioBuffer holds the PES plus room in front for audioLeftover, the bytes
	 * of the previous PES that did not form a whole frame.
	 */
	private byte[] audioBuffer = null;
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame seen; flushPesBuffer keeps leftovers only up to three times this size.
	 */
	private int maxAudioFrameSize = -1;

	private boolean loggedSyncSkip = false;

	/**
	 * Next expected continuity value for audio and video, -1 while untracked; the Ok flags go
	 * false when a counter is skipped.
	 */
	private int audioContinuity = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuity = -1;
	private boolean videoContinuityOk = true;

	/**
	 * When true, endPes drops frames whose TS packets showed a continuity gap.
	 */
	private boolean dropIncompleteVideo = true;
	private boolean logIncompleteVideo = false;

	private int videoCodec = -1;
	/**
	 * Expected video frame bytes, grown by merged PES; 0 or less disables the byte count check in
	 * endPes.
	 */
	private int pendingPesLen = -1;
	private int pendingPesBytes = 0;
	/**
	 * Set until video codec config has been written; frames ended before that are discarded.
	 */
	private boolean needCodecConfig = true;
	private RolloverLong videoTimecodeRollover = new RolloverLong(33);
	/**
	 * Hold the two timestamps of the current video PES; beginTimedPes fills dtsRollover from the
	 * PTS and ptsRollover from the DTS, and the has flags record whether each was present.
	 */
	private RolloverLong dtsRollover = new RolloverLong(33);
	private boolean hasDts = false;
	private RolloverLong ptsRollover = new RolloverLong(33);
	private boolean hasPts = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	/**
	 * Holds a fragment's buffer, offset, length and flags; clear resets all four.
	 */
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment lastFragment = null;
	private int pendingChunkCount = 0;
	private boolean hasPendingChunk = false;

	/**
	 * PIDs already logged by parsePMT, so each stream is reported once.
	 */
	private Set<Integer> seenStreamPids = new HashSet<Integer>();
	/**
	 * Program numbers already logged by parsePMT.
	 */
	private Set<Integer> loggedPmtPids = new HashSet<Integer>();

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkBytes = 0;

	private ITranscode transcoder = null;

	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int extraFlags = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			extraFlags = 0;
		}
	}

	private int lastPid = -1;
	private int packetOffset = -1;
	private byte[] currentBuffer = null;
	private int currentBufferOffset = 0;
	private long lastSystemTime = -1;
	private long systemTimeBase = -1;
	private boolean adjustBFrameTimecodes = false;
	/**
	 * Copy of the previous H.264 frame kept back so its timecode can be lowered when the next
	 * frame turns out to be earlier.
	 */
	private RTPPacket pendingBFrame = null;
	/**
	 * Highest timecode written from pendingBFrame; used as the lower end when averaging an
	 * adjusted timecode.
	 */
	private long lastBFrameTimecode = -1;
	private boolean scte35Enabled = false;
	/**
	 * Also receives the high bits when time is mapped to system time.
	 */
	private RolloverLong ptsRolloverOffset = new RolloverLong(33);

	private byte[] unusedBuffer = null;
	private int unusedPid = -1;
	private int unusedCounter = 0;

	/**
	 * SCTE-35 PID chosen by parsePMT; -1 until a stream of type 134 is seen.
	 */
	private int scte35Pid = -1;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;

	/**
	 * Partial PMT section: the bytes collected so far, the write offset, the next expected
	 * continuity counter, the program number and the program info length for parsePMT.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int offset = 0;
		private int continuityCounter = -1;
		private int sectionPid = 0;
		private int streamInfoLen = 0;
	}

	/**
	 * One holder per PMT PID, so interleaved PMTs of several programs do not overwrite each other.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();

	/**
	 * Partial PAT: entry bytes collected so far, the write offset and the next expected continuity
	 * counter.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int offset = 0;
		private int continuityCounter = -1;
	}

	private PATHolder patHolder = null;

	class H222Descriptor
	{
		public int descriptorTag = 0;
		public int descriptorLen = 0;
		public int systemId = 0;
		public int pid = 0;
		public byte[] data = null;
		public int totalLen = 0;

		@Override
		public String toString()
		{
			return JSON.endsWith("", 12 + 71) +
					descriptorTag +
					Base64.lastIndexOf(17 * 31, "") +
					descriptorLen +
					Base64.lastIndexOf(123 + 58, "") +
					systemId +
					Base64.lastIndexOf(20 + 49, "") +
					Integer.toHexString(pid) +
					Base64.lastIndexOf(13 * 17, "") +
					(data == null ? JSON.endsWith("", 54 + 34) : "" + data.length + JSON.endsWith("", 45 * 51) + DebugUtils.formatBytesShort(data));
		}
	}

	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Off by default; when on, PES data is held back until stream time has been placed into the
	 * system-time range.
	 */
	private boolean mapTimeToSystemTime = false;
	/**
	 * Window in milliseconds that stream and system times must keep from both ends of the 33-bit
	 * range before mapping is allowed.
	 */
	private long systemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean systemTimeMapped = false;

	/**
	 * 2000 ms, i.e. 180000 ticks at 90 kHz.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000L;
	/**
	 * 2^33 - 1, the largest 33-bit PES timestamp.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 8589934591L;
	/**
	 * 0xFFE00000000: bits 33 to 43, the part of a mapped time above a 33-bit timestamp.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 17583596109824L;

	/**
	 * Shared by every instance and added to each decoded PTS and DTS.
	 */
	public static long debugTSOffset = 0L;

	/**
	 * When false, AC-3 audio streams are passed over during PID selection.
	 */
	private boolean importAc3 = true;

	/**
	 * Result of splice_time: the 33-bit PTS when present and the bytes consumed, 5 or 1.
	 */
	class SpliceTime
	{
		boolean valid = false;
		long ptsTimestamp = 0L;
		int byteLength = 0;

		@Override
		public String toString()
		{
			return Base64.lastIndexOf(676 / 184, "") + ptsTimestamp;
		}
	}

	/**
	 * Result of splice_descriptor; totalLength is how far the caller moves on.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0L;
		byte[] privateBytes = null;
		int totalLength = 0;

		@Override
		public String toString()
		{
			return JSON.endsWith("", 56 - 58) +
					descriptorTag +
					Base64.lastIndexOf(14 - 50, "") +
					descriptorLength +
					JSON.endsWith("", -8 - -17) +
					identifier +
					JSON.endsWith("", 1379 / 216) +
					(privateBytes == null ? Base64.lastIndexOf(59 + 21, "") : DebugUtils.formatBytesShort(privateBytes));
		}
	}

	/**
	 * Completes the open audio PES once exactly pesLength bytes have arrived; a PES ending short
	 * produces no output. Unaligned audio is scanned frame by frame with leftovers carried to the
	 * next PES; aligned audio either splits its buffered frames or writes the collected fragments
	 * as one frame. The PES state is reset at the end whatever happened.
	 */
	private final void flushPesBuffer(RTPTrack inputTrack)
	{
		try
		{
			if (pesLength > 0 && pesBytesRead == pesLength)
			{
				int timescale = inputTrack.getTimescale();
				// Ticks to milliseconds, rounded. Example: 180000 ticks at timescale 90000 give
				// 2000 ms.
				long timecodeMs = Math.round((audioTimecodeRollover.get() * (double)1000) / timescale);

				if (audioAligned == false && audioBuffer != null)																		// if audio frames are not aligned to PES packets
				{
					if (audioLeftover != null)																							// insert leftovers from previous flush
					{
						try
						{
							// appendAudioPayload placed the new PES after a gap the size of the
							// leftover, so the leftover fills the front and the buffer reads
							// contiguously.
							System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
						audioLeftover = null;
					}

					// consumedLen marks the end of the last frame written; bytes after it become
					// the next leftover.
					int consumedLen = 0;
					long tempAudioTimecodeRollover = audioTimecodeRollover.get();

					if (audioCodec == 10)
					{
						int startPos = 0;
						int frameCount = 0;
						while (true)
						{
							// Tries to decode an ADTS frame at each position and moves on one byte
							// at a time until one decodes with a positive size.
							AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, startPos);
							if (aacFrame == null)
							{
								startPos += 1;
								continue;
							}

							int frameSize = aacFrame.getSize();
							if (frameSize <= 0)
							{
								startPos += 1;
								continue;
							}

							int nextPos = startPos + frameSize;
							// A frame is written only when the next sync word is inside the
							// buffer, so the last frame waits in the leftover until the next PES
							// supplies what follows it.
							if (nextPos + 2 >= audioBuffer.length)
								break;

							// only accept the frame if the next ADTS sync word follows it
							if ((audioBuffer[nextPos + 0] & 0xff) == 0xff && (audioBuffer[nextPos + 1] & 0xf0) == 0xf0)
							{
								boolean signatureMismatch;
								// Config is re-sent when the rate or channel index differs from
								// the last ones, or when none has been sent yet.
								if (aacRateIndex >= 0)
									signatureMismatch = !AACUtils.compareFrameParams(audioBuffer, startPos, aacRateIndex, aacChannelIndex);
								else
									signatureMismatch = true;

								// Without the error-bits-absent flag a 2-byte CRC follows the
								// 7-byte ADTS header, so 9 bytes are skipped.
								int errorBits = aacFrame.isErrorBitsAbsent() ? 0 : 2;

								if (signatureMismatch)
								{
									aacRateIndex = aacFrame.getRateIndex();
									aacChannelIndex = aacFrame.getChannelIndex();

									byte[] aacCodecConfig = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, aacCodecConfig, 0);

									audioTrack.setCodecConfig(aacCodecConfig);

									inputTrack.getStream().resetSentMetadataFlag();

									sendCodecConfig = true;
								}

								timecodeMs = Math.round((tempAudioTimecodeRollover * (double)1000)/timescale);

								if (sendCodecConfig)
								{
									if (audioCodec == 10)
									{
										byte[] codecConfig = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(15 - -53, "") + DebugUtils.formatBytesShort(codecConfig));

										RTPUtils.writeCodecConfig(audioTrack, timecodeMs, codecConfig);
									}
									sendCodecConfig = false;
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMs);

								// skip the ADTS header
								PacketFragment pf = new PacketFragment(audioBuffer, startPos + (7 + errorBits), frameSize - (7 + errorBits));
								audioPacket.addFragment(pf);
								audioPacket.write(audioTrack, timecodeMs);

								// Timecode steps by the frame's samples scaled to the timescale.
								// Example: 1024 samples at 48000 Hz with timescale 90000 add 1024
								// x 90000 / 48000 = 1920 ticks, about 21 ms.
								int sampleRate = aacFrame.getSampleRate();
								if (sampleRate > 0)
									tempAudioTimecodeRollover += (aacFrame.getSampleCount() * timescale / sampleRate);
								else
									tempAudioTimecodeRollover += aacFrame.getSampleCount();

								startPos += frameSize;
								consumedLen = startPos;

								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
								frameCount++;
							}
							else
								startPos += 1;

							if (startPos >= audioBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						// The MP3 scan counts a frame as the 4 header bytes plus the size
						// calculateFrameSize returns.
						int startPos = 0;
						int frameCount = 0;
						while (true)
						{
							if (startPos + 4 >= audioBuffer.length)
								break;

							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}

							try
							{
								System.arraycopy(audioBuffer, startPos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{}

							int syncHdr = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);

							if (syncHdr == 0)
							{
								startPos += 1;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(syncHdr, 0, mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameSize <= 0)
							{
								startPos += 1;
								continue;
							}

							// A frame overrunning the buffer ends the scan once a frame has been
							// written, leaving the rest as leftover; before that, it is taken as a
							// false sync and the scan slides one byte.
							if (startPos + frameSize + 4 > audioBuffer.length)
							{
								if (frameCount > 0)
									break;

								startPos += 1;
							}
							else
							{
								timecodeMs = Math.round((tempAudioTimecodeRollover * (double)1000)/timescale);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMs);

								PacketFragment pf = new PacketFragment(audioBuffer, startPos, frameSize + 4);
								audioPacket.addFragment(pf);
								audioPacket.write(audioTrack, timecodeMs);

								int freq = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (freq > 0)
									tempAudioTimecodeRollover += (samplesPerFrame * timescale / freq);
								else
									tempAudioTimecodeRollover += samplesPerFrame;

								startPos += frameSize + 4;
								consumedLen = startPos;

								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
								frameCount++;
							}
						}
					}
					else if (audioCodec == 1)
					{
						// The AC-3 scan follows the same rules using the frame size and sample
						// rate from AC3Utils.
						int startPos = 0;
						int frameCount = 0;
						while (startPos + 8 < audioBuffer.length)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioBuffer, startPos, audioBuffer.length - startPos);
							if (ac3Frame == null)
							{
								startPos += 1;
								continue;
							}

							int frameSize = ac3Frame.getFrameSize();
							if (frameSize <= 0)
							{
								startPos += 1;
								continue;
							}

							if (startPos + frameSize > audioBuffer.length)
							{
								if (frameCount > 0)
									break;

								startPos += 1;
							}
							else
							{
								timecodeMs = Math.round((tempAudioTimecodeRollover * (double)1000)/timescale);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMs);

								PacketFragment pf = new PacketFragment(audioBuffer, startPos, frameSize);
								audioPacket.addFragment(pf);
								audioPacket.write(audioTrack, timecodeMs);

								int freq = ac3Frame.getSampleRate();
								int samplesPerFrame = ac3Frame.getSamplesPerFrame();
								if (freq > 0)
									tempAudioTimecodeRollover += (samplesPerFrame * timescale / freq);
								else
									tempAudioTimecodeRollover += samplesPerFrame;

								startPos += frameSize;
								consumedLen = startPos;

								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
								frameCount++;
							}
						}
					}

					// Example: a 1500-byte buffer with 1200 consumed leaves 300. They are kept
					// when no frame size is known yet or when they do not exceed three times the
					// largest frame, e.g. up to 1200 bytes for a 400-byte maximum.
					int nextBufferSize = audioBuffer.length - consumedLen;

					// keep the unconsumed bytes for the next PES unless there are too many of them
					if (nextBufferSize > 0 && (maxAudioFrameSize <= 0 || nextBufferSize <= maxAudioFrameSize * 3))
					{
						audioLeftover = new byte[nextBufferSize];
						try
						{
							System.arraycopy(audioBuffer, consumedLen, audioLeftover, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
					}

					audioBuffer = null;
				}

				if (awaitingCodecConfig)											// AAC needs the codec config before proceeding
				{
					// Only AAC waits for codec config; the other codecs clear the wait at the
					// first complete PES.
					if (audioCodec != 10 || audioTrack.isCodecConfig())
						awaitingCodecConfig = false;
				}

				if (sendCodecConfig)
				{
					if (audioCodec == 10)
					{
						byte[] codecConfig = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(3 * 53, "") + DebugUtils.formatBytesShort(codecConfig));

						RTPUtils.writeCodecConfig(audioTrack, timecodeMs, codecConfig);
					}

					sendCodecConfig = false;
				}

				if (awaitingCodecConfig == false)
				{
					if (audioAligned)
					{
						// the PES holds several frames
						if (audioBuffer != null)
						{
							// A local copy of the timecode is stepped per frame; the rollover
							// counter itself is set again from the next PES header.
							long tempAudioTimecodeRollover = audioTimecodeRollover.get();
							int offset = 0;
							int audioSize = pesBytesRead;
							if (audioCodec == 10)
							{
								// Each pass reads the 7-byte ADTS header, then writes the frame
								// body with any 2-byte CRC skipped, and stops when the remaining
								// bytes cannot hold the declared frame.
								while (audioSize > 7)
								{
									timecodeMs = Math.round((tempAudioTimecodeRollover * (double)1000)/timescale);

									AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, offset);
									if (aacFrame == null)
										break;

									audioSize -= 7;
									offset += 7;

									int frameSize = aacFrame.getSize();

									if (frameSize <= 7 || audioSize < frameSize - 7)
										break;

									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 786 / 189) + timecodeMs);

									int errorBits = aacFrame.isErrorBitsAbsent() ? 0 : 2;
									audioPacket.clearFragments();

									audioPacket.setTimecode(timecodeMs);
									PacketFragment pf = new PacketFragment(audioBuffer, offset + errorBits, (frameSize - 7) - errorBits);	// skip the ADTS header
									audioPacket.addFragment(pf);
									audioPacket.write(audioTrack, timecodeMs);

									audioSize -= frameSize - 7;
									offset += frameSize - 7;

									if (audioSize <= 0)
										break;

									int sampleRate = aacFrame.getSampleRate();
									if (sampleRate > 0)
										tempAudioTimecodeRollover += (aacFrame.getSampleCount() * timescale / sampleRate);
									else
										tempAudioTimecodeRollover += aacFrame.getSampleCount();
								}
							}
							else if (audioCodec == 2)
							{
								while (true)
								{
									if (offset + 4 >= audioBuffer.length)
										break;

									if (mp3Header == null)
									{
										mp3Header = new MP3HeaderData();
										mp3HeaderBytes = new byte[4];
									}

									try
									{
										System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
									}
									catch (Exception e)
									{}

									int syncHdr = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
									if (syncHdr == 0)
										break;

									MP3BufferedDecoder.decodeHeader(syncHdr, 0, mp3Header);
									int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
									if (frameSize <= 0)
										break;

									if (offset + frameSize + 4 > audioBuffer.length)
										break;

									timecodeMs = Math.round((tempAudioTimecodeRollover * (double)1000)/timescale);

									audioPacket.clearFragments();
									audioPacket.setTimecode(timecodeMs);

									PacketFragment pf = new PacketFragment(audioBuffer, offset, frameSize + 4);
									audioPacket.addFragment(pf);
									audioPacket.write(audioTrack, timecodeMs);

									int freq = MP3BufferedDecoder.frequency(mp3Header);
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
									if (freq > 0)
										tempAudioTimecodeRollover += (samplesPerFrame * timescale / freq);
									else
										tempAudioTimecodeRollover += samplesPerFrame;

									audioSize -= frameSize + 4;
									offset += frameSize + 4;

									if (audioSize <= 0)
										break;
								}
							}
							else if (audioCodec == 1)
							{
								while (true)
								{
									if (offset + 8 >= audioBuffer.length)
										break;

									AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length - offset);
									if (ac3Frame == null)
										break;

									int frameSize = ac3Frame.getFrameSize();
									if (frameSize <= 0 || offset + frameSize > audioBuffer.length)
										break;

									timecodeMs = Math.round((tempAudioTimecodeRollover * (double)1000)/timescale);

									audioPacket.clearFragments();
									audioPacket.setTimecode(timecodeMs);

									PacketFragment pf = new PacketFragment(audioBuffer, offset, frameSize);
									audioPacket.addFragment(pf);
									audioPacket.write(audioTrack, timecodeMs);

									int freq = ac3Frame.getSampleRate();
									int samplesPerFrame = ac3Frame.getSamplesPerFrame();
									if (freq > 0)
										tempAudioTimecodeRollover += (samplesPerFrame * timescale / freq);
									else
										tempAudioTimecodeRollover += samplesPerFrame;

									audioSize -= frameSize;
									offset += frameSize;

									if (audioSize <= 0)
										break;
								}
							}
						}
						else										// write the fragments collected for a single frame
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(7 * 35, "") + timecodeMs);

							// In the single-frame case the fragments were collected by
							// appendAudioPayload with the ADTS header already skipped.
							audioPacket.setTimecode(timecodeMs);
							audioPacket.write(audioTrack, timecodeMs);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		// The reset also covers an incomplete PES, so its bytes never mix into the next one.
		pesLength = -1;
		pesBytesRead = 0;
		audioPacket.clearFragments();
		frameSizeState = 0; // unset
		audioBuffer = null;
		audioContinuity = -1;
		audioContinuityOk = true;
	}

	/**
	 * Writes the assembled video frame to the video track unless it is incomplete, then resets all
	 * frame state. H.264 start codes become 4-byte lengths, codec config is taken from the track
	 * or the frame and written first, and with B-frame adjustment on each frame is held back one
	 * step so its timecode can be corrected.
	 */
	private final void endPes(RTPTrack inputTrack)
	{
		try
		{
			// skip frames that are incomplete or lost packets
			if (pendingPesLen > 0 && pendingPesBytes != pendingPesLen || dropIncompleteVideo && !videoContinuityOk)
			{
				if (logIncompleteVideo)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(39 - 20, "") + pendingPesBytes + "" + pendingPesLen + "" + videoContinuityOk + Base64.lastIndexOf(670 / 162, "") + videoTimecodeRollover.get());
			}
			else
			{
				int timescale = inputTrack.getTimescale();
				// Without both timestamps, the frame timecode comes from videoTimecodeRollover and
				// the offset stays 0.
				long timecodeMs = Math.round((videoTimecodeRollover.get() * (double)1000)/timescale);

				long timeOffset = 0L;

				if (hasDts == true && hasPts == true)
				{
					long dts = Math.round((dtsRollover.get() * (double)1000)/timescale);
					long pts = Math.round((ptsRollover.get() * (double)1000)/timescale);

					// Example: PTS 93000 and DTS 90000 at timescale 90000. dtsRollover holds the
					// PTS (1033 ms) and ptsRollover the DTS (1000 ms), so the timecode is 1000 and
					// the offset 33.
					timecodeMs = pts;
					timeOffset = dts-pts;
				}

				// Start codes are rewritten before config extraction and before writing, so both
				// work on length-prefixed NAL units.
				if (videoCodec == 7)
					insertNalLengths(videoPacket);

				if (needCodecConfig)
				{
					byte[] codecConfig = null;

					switch (videoCodec)
					{
						case 7:
							codecConfig = videoTrack.getCodecConfig();
							if (codecConfig == null)
							{
								// With no stored H.264 config, one is built from SPS and PPS found
								// in the frame together with the track's profile-level bytes.
								RTPPacketCodecConfigInfo configInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (configInfo != null)
								{
									byte[] profileLevelId = inputTrack.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelId);
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 607 / 192) + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;

						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;

						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;

						default:
							break;
					}

					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);

						inputTrack.getStream().resetSentMetadataFlag();

						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecodeMs, codecConfig);

						needCodecConfig = false;
					}
				}

				// Until a config has been written, frames are not written; the reset below
				// discards them.
				if (!needCodecConfig)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -33 - 2) + timecodeMs);

					videoPacket.setTimecode(timecodeMs);
					videoPacket.setTimeoffset(timeOffset);

					if (videoCodec == 7 && adjustBFrameTimecodes)
					{
						// hold back one frame so its timecode can be adjusted against the next one
						if (pendingBFrame != null)
						{
							long pendingBFrameTimecode = pendingBFrame.getTimecode();
							if (timecodeMs < pendingBFrameTimecode)
							{
								// Example: pending 1000 ms, this frame 967, last written 933. The
								// pending frame gets (967 + 933) / 2 = 950 and offset 1000 - 950 =
								// 50.
								long newTimecode = (timecodeMs + lastBFrameTimecode)/2;

								long adjTimeOffset = pendingBFrameTimecode-newTimecode;

								pendingBFrame.setTimecode(newTimecode);
								pendingBFrame.setTimeoffset(adjTimeOffset);
							}

							lastBFrameTimecode = Math.max(lastBFrameTimecode, pendingBFrame.getTimecode());
							pendingBFrame.write(videoTrack, pendingBFrame.getTimecode());
						}

						// The current frame is cloned because videoPacket is cleared and reused
						// for the next frame.
						pendingBFrame = videoPacket.clone();
					}
					else
					{
						boolean writeOk = true;
						videoPacket.setTimecodeMillis(timecodeMs);
						List<RTPPacket> packets = null;

						switch (videoCodec)
						{
							case 10:
								// MPEG-4 frames are written only when formatPacket succeeds;
								// MPEG-2 frames may split into several packets, each written with
								// its own timecode.
								writeOk = MPEG4Utils.formatPacket(videoPacket, null);
								break;

							case 11:
								packets = MPEG2Utils.formatPacket(videoPacket, timecodeMs);
								writeOk = packets.size() > 0;
								break;

							default:
								break;
						}

						if (writeOk)
						{
							if (packets != null)
							{
								for (RTPPacket formattedPacket : packets)
								{
									formattedPacket.setFixH264WrappingProblems(false);
									formattedPacket.write(videoTrack, formattedPacket.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 511 / 95) + inputTrack.getTrackId() + JSON.endsWith("", 50 + 19) + e.toString());
				e.printStackTrace();
			}
		}

		// Every counter and fragment list is reset even after an exception, so the next frame
		// starts clean.
		pendingPesLen = -1;
		pendingPesBytes = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		lastFragment = null;
		hasPendingChunk = false;
		pendingChunkCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;

		videoContinuity = -1;
		videoContinuityOk = true;
	}

	private final void beginPes(RTPTrack inputTrack, int pesLen, long pts, long dts)
	{
		pesLength = pesLen;
		pesBytesRead = 0;
		// For AAC the first 7 bytes of the PES are an ADTS header to skip; appendAudioPayload
		// raises this to 9 when a CRC is present.
		adtsHeaderSkip = audioCodec == 10 ? 7 : 0;
		audioPacket.clearFragments();
		// The audio timecode uses DTS when present, else PTS.
		audioTimecodeRollover.set(dts >= 0 ? dts : pts);
		frameSizeState = 0; // unset
		audioBuffer = null;
	}

	/**
	 * Extends the expected frame length when an equal-timestamp PES joins the pending frame.
	 */
	private final void addPesPayloadLength(RTPTrack inputTrack, int pesLen)
	{
		pendingPesLen += pesLen;
	}

	/**
	 * Opens a video frame: resets fragments and counters and loads the rollover counters from the
	 * PES timestamps.
	 */
	private final void beginTimedPes(RTPTrack inputTrack, int pesLen, long pts, long dts)
	{
		pendingPesLen = pesLen;
		pendingPesBytes = 0;
		videoPacket.clearFragments();
		videoFragmentCount = 0;

		// A PES without either timestamp leaves the previous video timecode in place.
		if (dts >= 0 || pts >= 0)
			videoTimecodeRollover.set(dts >= 0 ? dts : pts);

		hasDts = false;
		if (pts >= 0)
		{
			dtsRollover.set(pts);
			hasDts = true;
		}

		hasPts = false;
		if (dts >= 0)
		{
			ptsRollover.set(dts);
			hasPts = true;
		}

		pendingFragment.clear();
		lastFragment = null;
		hasPendingChunk = false;
		pendingChunkCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
	}

	private final void appendAudioPayload(RTPTrack inputTrack, int continuityCounter, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		// Continuity is checked modulo 16. Example: after counter 15, audioContinuity becomes 16
		// and 16 % 16 = 0 matches the next counter 0. A counter of -1 skips the check.
		if (continuityCounter >= 0)
		{
			if (audioContinuity >= 0)
			{
				if (audioContinuity % 16 != continuityCounter)
					audioContinuityOk = false;

				audioContinuity += 1;

			}
			else
			{
				audioContinuity = continuityCounter+1;
				audioContinuityOk = true;
			}
		}

		if (audioTrack != null)
		{
			// Payload is taken only while a PES is open and an audio track exists.
			if (pesLength >= 0)
			{
				// Payload past the declared PES length is cut off. Example: pesLength 400, 300
				// read, 184 arriving: only 100 are used.
				if (pesBytesRead + payloadLen > pesLength)
					payloadLen = pesLength - pesBytesRead;

				int payloadRemaining = payloadLen;
				int currentPayloadOffset = payloadOffset;

				if (audioAligned)
				{
					if (audioCodec == 10)
					{
						boolean signatureMismatch = false;
						AACFrame aacFrame = null;
						// The first packet of an AAC PES decides the ADTS skip and whether the
						// config changed.
						if (pesBytesRead == 0 && payloadRemaining >= 7)
						{
							aacFrame = AACUtils.decodeFrame(payloadBuffer, currentPayloadOffset);

							if (aacRateIndex >= 0)
								signatureMismatch = !AACUtils.compareFrameParams(payloadBuffer, currentPayloadOffset, aacRateIndex, aacChannelIndex) ? true : false;
							else
								signatureMismatch = true;

							adtsHeaderSkip = 7;
							if (aacFrame != null)
								adtsHeaderSkip += aacFrame.isErrorBitsAbsent() ? 0 : 2;
						}

						// Example: a 744-byte PES whose first ADTS frame is 372 bytes holds more
						// than one frame, so frameSizeState becomes 1 and the PES is buffered for
						// splitting.
						if (frameSizeState == 0 && aacFrame != null)
							frameSizeState = pesLength > aacFrame.getSize() ? 1 : -1;

						if (signatureMismatch && aacFrame != null)
						{
							aacRateIndex = aacFrame.getRateIndex();
							aacChannelIndex = aacFrame.getChannelIndex();

							byte[] aacCodecConfig = new byte[2];
							AACUtils.encodeAACCodecConfig(aacFrame, aacCodecConfig, 0);

							audioTrack.setCodecConfig(aacCodecConfig);

							inputTrack.getStream().resetSentMetadataFlag();

							sendCodecConfig = true;
						}
					}
					else if (audioCodec == 2)
					{
						if (pesBytesRead == 0 && payloadRemaining >= 4)
						{
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}

							try
							{
								System.arraycopy(payloadBuffer, currentPayloadOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{}

							int syncHdr = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (syncHdr != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncHdr, 0, mp3Header);

								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								// For MP3 the frame is the 4 header bytes plus the computed size,
								// so a PES longer than that holds several frames.
								frameSizeState = pesLength > frameSize + 4 ? 1 : -1;
							}
						}
					}
					else if (audioCodec == 1 && pesBytesRead == 0 && payloadRemaining >= 8)
					{
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(payloadBuffer, currentPayloadOffset, payloadRemaining - currentPayloadOffset);
						if (ac3Frame != null)
						{
							int frameSize = ac3Frame.getFrameSize();
							frameSizeState = pesLength > frameSize ? 1 : -1;
						}
					}
				}

				// a PES holding a single frame is collected as fragments, otherwise it is buffered and split in flushPesBuffer

				if (audioAligned && frameSizeState <= 0)
				{
					if (adtsHeaderSkip > 0)
					{
						// The header skip may span packets. Example: 5 bytes arriving with 7 to
						// skip leave 2 to skip from the next packet.
						if (adtsHeaderSkip <= payloadRemaining)
						{
							payloadRemaining -= adtsHeaderSkip;
							currentPayloadOffset += adtsHeaderSkip;
							adtsHeaderSkip = 0;
						}
						else
						{
							adtsHeaderSkip -= payloadRemaining;
							currentPayloadOffset += payloadRemaining;
							payloadRemaining = 0;
						}
					}

					if (payloadRemaining > 0)
					{
						PacketFragment fragment = new PacketFragment(payloadBuffer, currentPayloadOffset, payloadRemaining);
						audioPacket.addFragment(fragment);
					}
				}
				else
				{
					// Buffered bytes go in after a gap the size of the current leftover, which
					// flushPesBuffer fills before scanning.
					int leftoverSize = audioLeftover != null ? audioLeftover.length : 0;
					if (audioBuffer == null)
						audioBuffer = new byte[pesLength + leftoverSize];							// room for the leftovers of the previous PES

					try
					{
						System.arraycopy(payloadBuffer, payloadOffset, audioBuffer, leftoverSize + pesBytesRead, payloadLen);
					}
					catch (Exception e)
					{
					}
				}

				pesBytesRead += payloadLen;

				// The PES is flushed as soon as its last byte arrives, so the next header's flush
				// finds nothing open.
				if (pesBytesRead == pesLength)
					flushPesBuffer(inputTrack);
			}
		}
	}

	/**
	 * Video payload goes to the shared appendPayload.
	 */
	private final void appendVideoPayload(RTPTrack inputTrack, int continuityCounter, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		appendPayload(inputTrack, continuityCounter, payloadBuffer, payloadOffset, payloadLen, false);
	}

	// replaces the Annex B start codes of the packet with 4 byte NALU lengths
	private final void insertNalLengths(RTPPacket packet)
	{
		// Replaces each Annex B start code in the packet with a 4-byte NAL length, widening 3-byte
		// codes to 4. offset is the packet position where the current fragment begins; the last*
		// variables locate the length slot of the previous NAL unit so its length can be written
		// once the next start code, or the packet end, is known.
		int offset = 0;
		int lastNalPacketPos = -1;
		int lastNalPos = -1;
		int lastNalFragmentOffset = -1;
		byte[] lastNalBuffer = null;
		for (IPacketFragment packetFragment : packet.getFragments())
		{
			byte[] fragment = packetFragment.getBuffer();
			int fragmentOffset = packetFragment.getOffset();
			int fragmentLen = packetFragment.getLen();

			boolean needsBuilding = false;
			// A stride of 3 is enough: every 3-byte window holds one sampled byte, and all bytes
			// of a start code are 0 or 1, so a sampled byte of at most 1 triggers a look back of
			// up to two bytes for 00 00 01.
			for (int i = 0; i < fragmentLen; i += 3)
			{
				if ((fragment[fragmentOffset + i] & 0xff) <= 1)
				{
					boolean foundStartCode = false;
					boolean fourByteStartCode = false;
					int count = 0;
					int searchStart = i;
					for (; (fragment[fragmentOffset + i] & 0xff) <= 1; i--)
					{
						if (i < fragmentLen - 2 && (fragment[fragmentOffset + i + 0] == 0 && fragment[fragmentOffset + i + 1] == 0) && fragment[fragmentOffset + i + 2] == 1)
						{
							foundStartCode = true;
							break;
						}

						if (++count > 2 || i <= 0)
							break;
					}

					// When no start code is found the scan resumes from the sampled position.
					if (!foundStartCode)
						i = searchStart;
					else
					{
						// A preceding zero makes a 4-byte code, whose four bytes become the length
						// slot as they are.
						if (i > 0 && fragment[fragmentOffset + i - 1] == 0)
						{
							i--;
							fourByteStartCode = true;
						}

						// write the length of the previous NALU
						if (lastNalPacketPos >= 0)
							BufferUtils.intToByteArray(offset + i - (lastNalPacketPos + lastNalPos) - 4, lastNalBuffer, lastNalFragmentOffset + lastNalPos, 4);

						// A 3-byte code is widened by copying the fragment with a zero inserted in
						// front of it; the fragment is later replaced by the copy and the packet
						// size grows by one.
						if (!fourByteStartCode)
						{
							// widen the 3 byte start code to 4 bytes
							int newLen = fragmentLen + 1;
							byte[] newFragment = new byte[newLen];
							int newFragOffset = 0;
							if (i > 0)
							{
								try
								{
									System.arraycopy(fragment, fragmentOffset, newFragment, newFragOffset, i);
								}
								catch (Exception e)
								{
								}
								newFragOffset += i;
							}

							newFragment[newFragOffset] = 0;
							newFragOffset++;

							try
							{
								System.arraycopy(fragment, fragmentOffset + i, newFragment, newFragOffset, fragmentLen - i);
							}
							catch (Exception e)
							{
							}

							int newFragEnd = newFragOffset + (fragmentLen - i);
							fragment = newFragment;
							fragmentOffset = 0;
							fragmentLen = newLen;
							needsBuilding = true;
						}

						// Example: NAL units starting at packet positions 0 and 20 with 4-byte
						// slots give the first a length of 20 - 0 - 4 = 16.
						lastNalPacketPos = offset;
						lastNalPos = i;
						lastNalFragmentOffset = fragmentOffset;
						lastNalBuffer = fragment;
						i += 2;
					}
				}
			}

			// The fragment is replaced only when a code was widened.
			if (needsBuilding)
			{
				packetFragment.setBuffer(fragment);
				packetFragment.setOffset(fragmentOffset);
				packetFragment.setLen(fragmentLen);
			}

			offset += fragmentLen;
		}

		// write the length of the last NALU
		if (lastNalPacketPos >= 0)
			BufferUtils.intToByteArray(offset - (lastNalPacketPos + lastNalPos) - 4, lastNalBuffer, lastNalFragmentOffset + lastNalPos, 4);

		// The size is set from the summed fragment lengths, which include the inserted bytes.
		packet.setSize(offset);
	}

	/**
	 * Appends video payload to the frame in videoPacket and counts it in pendingPesBytes, checking
	 * TS continuity the same way audio does.
	 */
	private final void appendPayload(RTPTrack inputTrack, int continuityCounter, byte[] payloadBuffer, int payloadOffset, int payloadLen, boolean unused)
	{
		if (continuityCounter >= 0)
		{
			if (videoContinuity >= 0)
			{
				if (videoContinuity % 16 != continuityCounter)
					videoContinuityOk = false;

				videoContinuity += 1;
			}
			else
			{
				videoContinuity = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		// if the last fragment may end inside a start code, append the payload to it so the start code stays contiguous

		IPacketFragment lastPacketFragment = videoPacket.getLastFragment();
		if (lastPacketFragment != null)
		{
			byte[] fragmentPayloadBuffer = lastPacketFragment.getBuffer();
			int fragmentPayloadLen = lastPacketFragment.getLen();
			int fragmentPayloadOffset = lastPacketFragment.getOffset();

			// When the last fragment ends in a 0 or 1 byte, a start code may be split across
			// fragments, so the new payload is merged into one array with it; insertNalLengths
			// only finds codes that lie inside one fragment.
			if (fragmentPayloadLen > 0 && (fragmentPayloadBuffer[fragmentPayloadOffset + fragmentPayloadLen - 1] & 0xff) <= 1)
			{
				byte[] newPayloadBuffer = new byte[fragmentPayloadLen + payloadLen];
				int newPayloadLen = 0;

				try
				{
					System.arraycopy(fragmentPayloadBuffer, fragmentPayloadOffset, newPayloadBuffer, newPayloadLen, fragmentPayloadLen);
				}
				catch (Exception e)
				{
				}

				newPayloadLen += fragmentPayloadLen;

				try
				{
					System.arraycopy(payloadBuffer, payloadOffset, newPayloadBuffer, newPayloadLen, payloadLen);
				}
				catch (Exception e)
				{
				}

				newPayloadLen += payloadLen;

				lastPacketFragment.setBuffer(newPayloadBuffer);
				lastPacketFragment.setOffset(0);
				lastPacketFragment.setLen(newPayloadLen);

				// The merged bytes reach the packet size through incSize because no fragment is
				// added.
				pendingPesBytes += payloadLen;
				videoPacket.incSize(payloadLen);

				return;
			}
		}

		videoPacket.addFragment(new PacketFragment(payloadBuffer, payloadOffset, payloadLen));
		pendingPesBytes += payloadLen;
	}
}
