package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/***************************************************************************
 ** Functions in here require knowledge of the underlying MP4 specification for
 ** writing fragmented boxes. 
 *  
 * MOOF (Movie Fragment) Atom
 *  MFHD (Movie Fragment Header) Atom
 *  TRAF (Track Fragment) Atom
 *   TFHD (Track Fragment Header) Atom
 *   TFDT (Track Fragment Decode Time) Atom
 *   TRUN (Track Fragment Run) Atom
 *   UUID (PlayReady Metadata) Atom
 * MDAT (Media Data) Atom
 *      
 * MOOV (Movie) Atom
 *  MVHD (movie header) Atom
 *  MVEX (movie extension) Atom
 *   TREX (track extension) Atom
 *  TRAK (track) Atom
 *   TKHD (track header) Atom
 *   MDIA (media) Atom
 *    MDHD (media header) Atom
 *    HDLR (media handler) Atom
 *    MINF (media info) Atom
 *     SMHD (sound media header) OR VMHD (video media header) Atom
 *     DINF (data info) Atom
 *      DREF (data reference) Atom
 *     STBL (Sample Table) Atom
 *      STSD (Sample Description) Atom
 *       SINF (Protection Scheme Info) Atom
 *      STTS (Time-To-Sample) Atom
 *      STSC (Sample-To-Chunk) Atom
 *      STSZ (sample sizes) Atom
 *      STCO (chunk offset) Atom
 * 
 ***************************************************************************/

public class MP4FragmentWriter
{
	/**
	 * Extended-type bytes that writeAtomPlayReadyTrackUUID copies right after the box header.
	 * getPlayReadySize counts GUIDESIZE for them, so the decoded array has to be 16 bytes long for
	 * the computed size and the output to agree.
	 */
	public final static byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(JSON.endsWith("", 480 / 70));
	public final static String DURATION_GUID = "";
	public final static byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf(1245 / 253, ""));
	/**
	 * Byte offsets of the start-time and duration fields in the layout writeAtomUUIDDuration
	 * produces, counted from the first byte after the 8-byte header. A 16-byte GUID plus 4 bytes
	 * of version and flags gives 20, and the 8-byte start time after it gives 28.
	 */
	public final static int DURATION_BUFFER_OFFSET_TO_START = 20;
	public final static int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	public final static String READ_AHEAD_GUID = "";
	/**
	 * Extended type written first in the read-ahead UUID box. getFragmentSize and the DASH size
	 * methods reserve GUIDESIZE bytes for it, so its decoded length has to be 16.
	 */
	public final static byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf(-21 - -63, ""));
	
	/**
	 * Each box begins with a 4-byte big-endian size and a 4-byte name. startAtom skips exactly
	 * this many bytes, stopAtom fills them in, and the size written includes these 8 bytes.
	 */
	public final static int ATOMHEADERSIZE = 8;
	/**
	 * A full box carries one version byte followed by three flag bytes. The writers emit this as a
	 * single byte plus a 3-byte intToByteArray.
	 */
	public final static int VERSIONFLAGSSIZE = 4;
	/**
	 * Length of the extended-type GUID in each UUID box, as counted by the size methods.
	 */
	public final static int GUIDESIZE = 16;

	/**
	 * Bits of the TFHD flags field. getTfhdSize and writeAtomTFHD test the same bits in the same
	 * order: the base data offset adds 8 bytes and each other field adds 4. Example: tfhdFlags
	 * 1|32 gives 8+4+4+8+4 = 28 bytes.
	 */
	public final static int MP4_TFHD_BASE_DATA_OFFSET = 1;
	public final static int MP4_TFHD_SAMPLE_DESC_IDX = 2;
	public final static int MP4_TFHD_SAMPLE_DURATION = 8;
	public final static int MP4_TFHD_DFLT_SAMPLE_SIZE = 16;
	public final static int MP4_TFHD_DFLT_SAMPLE_FLAGS = 32;

	/**
	 * Bits of the TRUN flags field. Bits 1 and 4 each add one 4-byte field per run, while bits
	 * 256, 512, 1024 and 2048 each add one 4-byte field per sample. Example: flags 1|256|512 with
	 * 10 samples gives 16+4+80 = 100 bytes in getTRUNSize.
	 */
	public final static int MP4_TRUN_DATA_OFFSET = 1;
	public final static int MP4_TRUN_FIRST_FLAGS = 4;
	public final static int MP4_TRUN_SAMPLE_DURATION = 256;
	public final static int MP4_TRUN_SAMPLE_SIZE = 512;
	public final static int MP4_TRUN_SAMPLE_FLAGS = 1024;
	public final static int MP4_TRUN_SAMPLE_TIME_OFFSET = 2048;

	/**
	 * Sums getSize() over the packets to get the MDAT payload length. An empty packet list gives
	 * 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;

		for (IMP4MediaPacket packet : media.packets)
			size += packet.getSize();

		return size;
	}

	/**
	 * Same as the two-argument form, with the MDAT payload counted.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	/**
	 * Sizes a single-track fragment laid out as MOOF, MFHD, TRAF, TFHD, TRUN, SDTP, the optional
	 * UUID and PlayReady boxes, then MDAT. Example: 3 packets totalling 1000 bytes, tfhdFlags 0
	 * and no UUID or PlayReady data give 8+16+8+16+52+15+8+1000 = 1123.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeMediaData)
	{
		int size = 0;
		int numSamples = media.packets.size();

		int mediaDataSize = 0;
		if (includeMediaData)
			mediaDataSize = getMediaSize(media);
		
		size += ATOMHEADERSIZE;
		// The header, version/flags and 4-byte sequence number make 16 bytes, which is what
		// writeAtomMFHD writes.
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // MFHD Atom
		size += ATOMHEADERSIZE;
		size += getTfhdSize(media); // TFHD Atom
		// The 8-byte header, version/flags and 4-byte sample count make 16. Each sample adds 12
		// bytes for the duration, size and composition-offset fields selected by writeAtomTRUN's
		// fixed flags. media.trunFlags is not consulted here, unlike getTRUNSize.
		size += 16 + 12 * numSamples; // TRUN Atom
		// Header and version/flags take 12 bytes, plus one dependency byte per sample, matching
		// writeAtomSDTP.
		size += 12 + numSamples; // SDTP Atom
		// With writeUUID set, the duration box is 8+4+16+16 = 44 bytes. The read-ahead box is 29
		// bytes plus 16 per entry (an 8-byte start time and an 8-byte duration), so
		// readAheadDurations must be non-null whenever writeUUID is true.
		if (media.writeUUID)
		{
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 16; // UUID Duration Atom
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 1 + (media.readAheadDurations.length * 8 * 2); // UUID Read Ahead Atom
		}
        // getPlayReadySize returns 0 for null sample data, so tracks without PlayReady data add
        // nothing here.
        size += getPlayReadySize(media.playReadySampleData); //playready atom
		// With includeMediaData false, mediaDataSize stays 0 and only the 8-byte MDAT header is
		// counted. The result then ends where the payload would begin.
		size += ATOMHEADERSIZE + mediaDataSize; // MDAT Atom
		return size;
	}

	/**
	 * Gets the INIT file size for Dash encoded media.
	 * 
	 * @param mediaTypeVideo media content details if encoded with video.
	 * @param mediaTypeAudio media content details if encoded with audio.
	 * @return size in bytes
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia mediaTypeVideo, MP4FragmentWriterMedia mediaTypeAudio)
	{
		int size = 0;

		// The movie-level boxes (FTYP, MVHD, PSSH and IODS) are sized from one media object: audio
		// when present, otherwise video. With both arguments null, getFTYPSize dereferences null
		// and the NullPointerException propagates.
		MP4FragmentWriterMedia mainMedia = mediaTypeAudio != null ? mediaTypeAudio : mediaTypeVideo;

		List<MP4FragmentWriterMedia> orderedMediaList = new ArrayList<MP4FragmentWriterMedia>();

		// Set when either track carries encInfo; a PSSH box is counted only in that case.
		boolean isProtectedMedia = false;

		MP4FragmentWriterMedia videoMedia = null;
		MP4FragmentWriterMedia audioMedia = null;

		if (mediaTypeAudio != null)
		{
			audioMedia = mediaTypeAudio;
			orderedMediaList.add(audioMedia);
			isProtectedMedia = isProtectedMedia || audioMedia.encInfo != null;
		}

		if (mediaTypeVideo != null)
		{
			videoMedia = mediaTypeVideo;
			orderedMediaList.add(videoMedia);
			isProtectedMedia = isProtectedMedia || videoMedia.encInfo != null;
		}

		size += getFTYPSize(mainMedia);

		size += ATOMHEADERSIZE;
		size += getMVHDSize(mainMedia);
		
		// getPSSHSize reads mainMedia.encInfo unconditionally. When either track is encrypted, the
		// chosen main media (audio if present) therefore needs encInfo as well.
		if(isProtectedMedia)
			size += getPSSHSize(mainMedia);
		
		// The IODS box is a fixed 21 bytes; see getIODSSize for the breakdown.
		size += getIODSSize(mainMedia);

		// MVEX header followed by one 32-byte TREX per track.
		size += ATOMHEADERSIZE;
		for (MP4FragmentWriterMedia media : orderedMediaList)
			size += getTREXSize(media);

		for (MP4FragmentWriterMedia media : orderedMediaList)
		{
			// For each track, TRAK, MDIA, MINF, DINF and STBL contribute only their 8-byte
			// headers, and the leaf boxes come from their size methods. These include the four
			// empty sample tables of 16, 16, 20 and 16 bytes.
			size += ATOMHEADERSIZE;
			size += getTKHDSize(media);
			size += ATOMHEADERSIZE;
			size += getMDHDSize(media);
			size += getHDLRSize(media);
			size += ATOMHEADERSIZE;
			size += getVMHDSMHDSize(media);
			size += ATOMHEADERSIZE;
			size += getDREFSize(media);
			size += ATOMHEADERSIZE;
			size += getSTSDSize(media);
			size += getSTTSEmpty(media);
			size += getSTSCEmpty(media);
			size += getSTSZEmpty(media);
			size += getSTCOEmpty(media);
		}
		return size;
	}

	/**
	 * Get the header portion of the Dash fragment file with the STYP and SIDX boxes.
	 * 
	 * @param mediaTypeVideo media content details if encoded with video.
	 * @param mediaTypeAudio media content details if encoded with audio.
	 * @return size in bytes
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia mediaTypeVideo, MP4FragmentWriterMedia mediaTypeAudio)
	{
		// Sums the STYP box and the fixed 52-byte SIDX box. getSTYPSize dereferences the video
		// media if present, else the audio one, so at least one argument must be non-null.
		int size = 0;
		size += getSTYPSize(mediaTypeVideo, mediaTypeAudio);
		size += getSIDXSize(mediaTypeVideo, mediaTypeAudio);
		return size;
	}

	/**
	 * Gets the MOOF header section for a Dash fragment.
	 * 
	 * @param mediaTypeVideo media content details if encoded with video.
	 * @param mediaTypeAudio media content details if encoded with audio.
	 * @return size in bytes
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia mediaTypeVideo, MP4FragmentWriterMedia mediaTypeAudio)
	{
		int size = 0;

		// MOOF header, then the 16-byte MFHD.
		size += ATOMHEADERSIZE;
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // MFHD Atom

		// Slot 0 is video and slot 1 is audio, so tracks are counted in that order and a null
		// argument is skipped. With both arguments null, only the MOOF header, MFHD and final MDAT
		// header remain, giving 32 bytes.
		for (int trackIdx = 0; trackIdx < 2; trackIdx++)
		{
			MP4FragmentWriterMedia media = null;

			switch (trackIdx)
			{
			case 0:
				media = mediaTypeVideo;
				break;
			case 1:
				media = mediaTypeAudio;
				break;
			}

			if (media != null)
			{
				// TRAF header, then TFHD, the 20-byte TFDT, and a TRUN sized from the track's own
				// trunFlags.
				size += ATOMHEADERSIZE;
				size += getTfhdSize(media);
				size += getTFDTSize(media);
				size += getTRUNSize(media);

				if (media.writeUUID)
				{
					size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 16; // UUID Duration Atom
					size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 1 + (media.readAheadDurations.length * 8 * 2); // UUID Read Ahead Atom
				}
				size += getPlayReadySize(media.playReadySampleData); //playready atom

				// Encrypted tracks add SAIZ, SAIO and SENC, each sized from media.sampleAuxData.
				if (media.encInfo != null)
				{
					size += getSAIZSize(media);
					size += getSAIOSize(media);
					size += getSENCSize(media);
				}
			}
		}

		// The trailing 8 bytes are the MDAT header. The result is therefore the distance from the
		// start of MOOF to the first media byte.
		size += ATOMHEADERSIZE;
		return size;
	}

	/**
	 * Gets the Dash fragment MDAT header section size.
	 * 
	 * @param media media content details.
	 * @return size in bytes
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		// Single-track form of getDashFragmentMOOFHeaderSize without the SAIZ, SAIO and SENC
		// boxes. It likewise ends with the 8-byte MDAT header and excludes the payload.
		int size = 0;

		size += ATOMHEADERSIZE;
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // MFHD Atom
		size += ATOMHEADERSIZE;
		size += getTfhdSize(media);
		size += getTFDTSize(media);
		size += getTRUNSize(media);
		if (media.writeUUID)
		{
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 16; // UUID Duration Atom
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 1 + (media.readAheadDurations.length * 8 * 2); // UUID Read Ahead Atom
		}
        size += getPlayReadySize(media.playReadySampleData);//playready
		size += ATOMHEADERSIZE;

		return size;
	}

	/**
	 * Gets the PLAYREADY data size.
	 * 
     * @param playReadySampleData playready data
     * @return playready data size
	 */	
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int size = 0;
		if(playReadySampleData != null)
		{
			// header + version/flags + GUID + key info + sample count + sample data
			int keySize = (playReadySampleData.getKeyId()!=null)?20:0;
			// Key info is 3 bytes of algorithm, 1 byte of IV length and 16 key-ID bytes, as
			// writeAtomPlayReadyTrackUUID emits; the 4 is the sample count. Example: a key ID with
			// getSize() of 100 gives 8+4+16+20+4+100 = 152, and null input gives 0.
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + keySize + 4 + playReadySampleData.getSize();
		}

		return size;
	}

	/**
	 * Reserves the 8-byte header by returning oidx + 8 without touching the buffer or the context.
	 * The returned value is the payload start that stopAtom later expects as atomStartIdx.
	 * Example: oidx 100 returns 108.
	 */
	public static int startAtom(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		return oidx + ATOMHEADERSIZE;
	}

	/**
	 * Back-fills the header reserved by startAtom. oidx is the index after the last payload byte
	 * and atomStartIdx is the payload start, so the size written is the payload length plus 8.
	 * Example: start 108 and oidx 120 write size 20 at 100 and the name at 104. Only the first
	 * four bytes of the name's getBytes() are copied, and a shorter name makes arraycopy throw.
	 */
	public static void stopAtom(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, String atomName, int atomStartIdx)
	{
		int atomSize = oidx - atomStartIdx;
		// Equals atomStartIdx - 8, the first byte that startAtom reserved.
		int idx = oidx - atomSize - 8;
		// store the atom box size in big endian format
		BufferUtils.intToByteArray(atomSize + ATOMHEADERSIZE, outputBuffer, idx, 4);
		// store the name of atom box
		System.arraycopy(atomName.getBytes(), 0, outputBuffer, idx + 4, 4);
	}

	/**
	 * Variant that takes the payload length from numPadBytes and ignores atomStartIdx. It places
	 * the header in the 8 bytes just before oidx, so oidx must be the payload start returned by
	 * startAtom, and the payload need not be in the buffer yet. Example: oidx 508 and numPadBytes
	 * 4000 write size 4008 at 500.
	 */
	public static void stopAtom(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, String atomName, int atomStartIdx,
			int numPadBytes)
	{
		int atomSize = numPadBytes; // size of the atom box
		int idx = oidx - 8;
		// store the atom box size in big endian format
		BufferUtils.intToByteArray(atomSize + ATOMHEADERSIZE, outputBuffer, idx, 4);
		// store the name of atom box
		System.arraycopy(atomName.getBytes(), 0, outputBuffer, idx + 4, 4);
	}

	/**
	 * Writes the Start of MOOF Atom
	 */
	public static int writeStartMOOF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		// The payload start goes into the context instead of back to the caller, and writeStopMOOF
		// pops it. Boxes nested between the two calls must pair their own pushes and pops so that
		// this position is the one returned.
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}

	/**
	 * Writes the Stop of MOOF Atom
	 */
	public static int writeStopMOOF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = Base64.lastIndexOf(7 * 51, "");
		// oidx must be the index after the last child of the MOOF. The index is returned unchanged
		// because the header space was already reserved at start.
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}

	/**
	 * Writes the Start of MOOV Atom
	 */
	public static int writeStartMOOV(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		// Paired with writeStopMOOV; whatever is written between the two calls becomes the MOOV
		// payload and is counted in its size.
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}

	/**
	 * Writes the Stop of MOOV Atom
	 */
	public static int writeStopMOOV(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = JSON.endsWith("", 8 - -58);
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}

	/**
	 * Writes the Start of SINF Atom
	 */
	public static int writeStartSINF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		// writeAtomSTSD opens this inside a sample entry and closes it with writeStopSINF after
		// the SCHI box has been closed.
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}

	/**
	 * Writes the Stop of SINF Atom
	 */
	public static int writeStopSINF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = JSON.endsWith("", -52 - -38);
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}
	/**
	 * Writes the Start of TRAK Atom
	 */
	public static int writeStartTRAK(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		// Paired with writeStopTRAK, which pops this position to size the track box.
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}

	/**
	 * Writes the Stop of TRAK Atom
	 */
	public static int writeStopTRAK(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = Base64.lastIndexOf(59 * 23, "");
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}

	/**
	 * Writes the Start of MDAT Atom
	 */
	public static int writeStartMDAT(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		// Paired with either writeStopMDAT overload. The overload that takes atomSize lets the
		// header be filled without the payload being in the buffer.
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}
	/**
	 * Writes the Stop of MDIA Atom
	 */
	public static int writeStopMDIA(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = JSON.endsWith("", 828 / 139);
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}

	/**
	 * Writes the Start of MDIA Atom
	 */
	public static int writeStartMDIA(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		// Paired with writeStopMDIA, which pops this position to size the media box.
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}
	/**
	 * Writes the Stop of MVEX Atom
	 */
	public static int writeStopMVEX(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = Base64.lastIndexOf(11 * 3, "");
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}

	/**
	 * Writes the Start of MVEX Atom
	 */
	public static int writeStartMVEX(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		// Paired with writeStopMVEX; the TREX boxes written between the calls are counted in its
		// size.
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}

	/**
	 * Writes the Stop of MINF Atom
	 */
	public static int writeStopMINF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = JSON.endsWith("", 34 + 22);
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}
	/**
	 * Writes the Start of MINF Atom
	 */
	public static int writeStartMINF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}
	/**
	 * Writes the Stop of DINF Atom
	 */
	public static int writeStopDINF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = Base64.lastIndexOf(53 + 37, "");
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}

	/**
	 * Writes the Start of STBL Atom
	 */
	public static int writeStartSTBL(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		// Paired with writeStopSTBL; the STSD and the empty sample tables written in between form
		// its payload.
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}
	/**
	 * Writes the Stop of STBL Atom
	 */
	public static int writeStopSTBL(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = Base64.lastIndexOf(21 * 35, "");
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}
	/**
	 * Writes the Start of DINF Atom
	 */
	public static int writeStartDINF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		// Paired with writeStopDINF, which pops this position.
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}
	/**
	 * Writes the Stop of MDAT Atom
	 */
	public static int writeStopMDAT(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = JSON.endsWith("", -52 - 52);
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}
	public static int writeStopMDAT(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, int atomSize)
	{
		String atomName = Base64.lastIndexOf(13 * 35, "");
        // The popped position only keeps the context balanced. This stopAtom overload puts the
        // header 8 bytes before oidx, so oidx must be the value writeStartMDAT returned, and
        // atomSize is the payload length.
        stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc(), atomSize);
		return oidx;
	}
	/**
	 * Writes the Start of TRAF Atom
	 */
	public static int writeStartTRAF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		// The TFHD, TFDT, TRUN and other track-fragment boxes written before writeStopTRAF are
		// counted in this box's size.
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}
	/**
	 * Writes the Stop of TRAF Atom
	 */
	public static int writeStopTRAF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = Base64.lastIndexOf(20 - 4, "");
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}

	/**
	 * Get the size of the STYP atom.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia mediaTypeVideo, MP4FragmentWriterMedia mediaTypeAudio)
	{
		// Example: a 4-byte major brand and two 4-byte compatible brands give 8+4+4+8 = 24. Brand
		// lengths come from getBytes(), using the platform default charset, just as the writer
		// does.
		int size = ATOMHEADERSIZE + 4;
		// Prefers video here, whereas writeAtomSIDX prefers audio.
		MP4FragmentWriterMedia mainMedia = mediaTypeVideo != null ? mediaTypeVideo : mediaTypeAudio;

		size += mainMedia.majorBrand.getBytes().length;
		for (int b = 0; b < mainMedia.compatibleBrands.length; b++)
			size += mainMedia.compatibleBrands[b].getBytes().length;
		return size;
	}

	/**
	 * Writes the Dash encoded STYP atom to buffer.
	 */
	public static int writeAtomSTYP(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaTypeVideo, MP4FragmentWriterMedia mediaTypeAudio)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			// Kept so that stopAtom can measure the payload: brand bytes, a 4-byte version, then
			// the compatible brands.
			int atomStartIdx = nidx;

			MP4FragmentWriterMedia mainMedia = mediaTypeVideo != null ? mediaTypeVideo : mediaTypeAudio;

			// store major brand
			byte[] majorBrandBytes = mainMedia.majorBrand.getBytes();
			// Brands are copied at their full getBytes() length with no padding or truncation to
			// four bytes. getSTYPSize has to measure the same strings for the sizes to agree.
			System.arraycopy(majorBrandBytes, 0, outputBuffer, nidx, majorBrandBytes.length);
			nidx += majorBrandBytes.length;

			// store version of the movie
			BufferUtils.intToByteArray(mainMedia.majorBrandVersion, outputBuffer, nidx, 4);
			nidx += 4;
			// store compatible brands
			for (int b = 0; b < mainMedia.compatibleBrands.length; b++)
			{
				byte[] brandBytes = mainMedia.compatibleBrands[b].getBytes();
				System.arraycopy(brandBytes, 0, outputBuffer, nidx, brandBytes.length);
				nidx += brandBytes.length;

			}
			String atomName = Base64.lastIndexOf(29 * 57, "");
			// Uses nidx, the index after the last brand, so the size covers everything written
			// since atomStartIdx.
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			// On an exception the error is logged and the index reached so far is returned, with
			// the header left unfilled.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 63 - 62) + e.toString());
		}
		return nidx;
	}

	/**
	 * Gets the size of FTYP atom.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia mediaObj)
	{
		// Same arithmetic as getSTYPSize but from a single media object. Example: brands of 4, 4
		// and 4 bytes give 24.
		int size = ATOMHEADERSIZE + 4;
		size += mediaObj.majorBrand.getBytes().length;
		for (int b = 0; b < mediaObj.compatibleBrands.length; b++)
			size += mediaObj.compatibleBrands[b].getBytes().length;
		return size;
	}

	/**
	 * Writes the FTYP atom to buffer.
	 */
	public static int writeAtomFTYP(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			// Same byte sequence as writeAtomSTYP (major brand, 4-byte version, compatible
			// brands), taken from the single mediaObj.
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// store major brand
			byte[] majorBrandBytes = mediaObj.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, outputBuffer, nidx, majorBrandBytes.length);
			nidx += majorBrandBytes.length;

			// store version of the movie
			BufferUtils.intToByteArray(mediaObj.majorBrandVersion, outputBuffer, nidx, 4);
			nidx += 4;

			// store compatible brands
			for (int b = 0; b < mediaObj.compatibleBrands.length; b++)
			{
				byte[] brandBytes = mediaObj.compatibleBrands[b].getBytes();
				System.arraycopy(brandBytes, 0, outputBuffer, nidx, brandBytes.length);
				nidx += brandBytes.length;

			}
			String atomName = JSON.endsWith("", 114 + 43);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(440 / 74, "") + e.toString());
		}
		return nidx;
	}

	/**
	 * Gets the Dash encoded SIDX atom size
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia mediaTypeVideo, MP4FragmentWriterMedia mediaTypeAudio)
	{
		// The 8-byte header, version/flags, reference ID and timescale are followed by the 64-bit
		// earliest time and first offset of version 1, then the reserved field and reference
		// count, and one 12-byte reference entry. That totals 52 bytes whatever the input.
		int size = (ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 8 + 8 + 2 + 2 + 4 + 4 + 4);
		return size;
	}

	/**
	 * Writes the Dash encoded SIDX atom to buffer.
	 */
	public static int writeAtomSIDX(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaTypeVideo, MP4FragmentWriterMedia mediaTypeAudio, int totalMediaSize)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;
			
			// Audio is preferred here for the reference ID, timescale, first offset and duration.
			// If both arguments are null, only the 8 reserved bytes are skipped and no header is
			// written.
			MP4FragmentWriterMedia mainMedia = mediaTypeAudio != null ? mediaTypeAudio : mediaTypeVideo;

			if (mainMedia != null)
			{

				// Version 1 selects the 64-bit earliest presentation time and first offset written
				// below, which is why getSIDXSize counts 8 bytes for each.
				outputBuffer[nidx++] = 1;
				// store flags
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
				nidx += 3;

				// store reference ID (track or stream ID)
				BufferUtils.intToByteArray(mainMedia.sidxReferenceId, outputBuffer, nidx, 4);
				nidx += 4;

				// store timescale
				BufferUtils.longToByteArray(mainMedia.timescale, outputBuffer, nidx, 4);
				nidx += 4;
				
				// store early presentation time
				long earliestPresentationTime = Long.MAX_VALUE;
				// Starts from the caller's total and adds each present track's mediaSize. The sum
				// is narrowed to int when written into the 4-byte reference size.
				long mediaSize = totalMediaSize;

				if (mediaTypeVideo != null)
				{
					mediaSize += mediaTypeVideo.mediaSize;
					// Rescales the track start into the main timescale before taking the minimum,
					// multiplying before dividing. Example: a video start of 90000 at timescale
					// 90000, with audio as main media at timescale 48000, gives 90000*48000/90000
					// = 48000.
					long startPresentationTime = mediaTypeVideo.startTimecode * mainMedia.timescale / mediaTypeVideo.timescale;
					earliestPresentationTime = (startPresentationTime < earliestPresentationTime) ? startPresentationTime : earliestPresentationTime;
				}

				if (mediaTypeAudio != null)
				{
					mediaSize += mediaTypeAudio.mediaSize;
					long startPresentationTime = mediaTypeAudio.startTimecode * mainMedia.timescale / mediaTypeAudio.timescale;
					earliestPresentationTime = (startPresentationTime < earliestPresentationTime) ? startPresentationTime : earliestPresentationTime;
				}
		
				BufferUtils.longToByteArray(earliestPresentationTime, outputBuffer, nidx, 8);
				nidx += 8;

				// store offset
				BufferUtils.longToByteArray(mainMedia.sidxFirstOffset, outputBuffer, nidx, 8);
				nidx += 8;

				// store reserved
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;

				// store count
				BufferUtils.intToByteArray(1, outputBuffer, nidx, 2);
				// A single reference entry covers the media of all present tracks.
				nidx += 2;

				// store size
				BufferUtils.intToByteArray((int)mediaSize, outputBuffer, nidx, 4);
				nidx += 4;

				// store duration
				BufferUtils.longToByteArray(mainMedia.duration, outputBuffer, nidx, 4);
				// The duration comes from the main media only and is written in 4 bytes.
				nidx += 4;

				// store data
				long sapData = 0L;
				// Sets the top bit of the final reference word, the starts-with-SAP bit in the
				// segment index layout, only when audio is present. The SAP type and delta bits
				// stay zero.
				if (mediaTypeAudio != null)
					sapData |= 0x80000000L;
				BufferUtils.longToByteArray(sapData, outputBuffer, nidx, 4);
				nidx += 4;

				String atomName = Base64.lastIndexOf(10 - 20, "");
				stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
			}
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 19 * 31) + e.toString());
		}
		return nidx;
	}

	/**
	 * Writes the MFHD atom to buffer.
	 */
	public static int writeAtomMFHD(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{

			// Writes 16 bytes: version 0, zero flags and the 4-byte sequenceNumber.
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;
			outputBuffer[nidx] = 0;
			nidx += 1;
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			// sequenceNumber is written as given; nothing here changes it between fragments.
			BufferUtils.intToByteArray(mediaObj.sequenceNumber, outputBuffer, nidx, 4);
			nidx += 4;

			String atomName = Base64.lastIndexOf(9 * 41, "");
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(5 * 11, "") + e.toString());
		}
		return nidx;

	}

	/**
	 * Calculates the size in bytes of the TFHD atom
	 */
	public static int getTfhdSize(MP4FragmentWriterMedia mediaObj)
	{
		// Example: tfhdFlags 1|8 gives 8+4+4+8+4 = 28, and tfhdFlags 0 gives 16.
		int size = 0;
		size += ATOMHEADERSIZE; // ATOM("tfhd")
		size += VERSIONFLAGSSIZE; // FULL_BOX

		size += 4; // track id

		if ((mediaObj.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			size += 8;

		if ((mediaObj.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			size += 4;

		if ((mediaObj.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			size += 4;

		if ((mediaObj.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			size += 4;

		if ((mediaObj.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			size += 4;

		return size;
	}

	/**
	 * Writes the TFHD atom
	 */
	public static int writeAtomTFHD(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			outputBuffer[nidx] = 0;
			nidx += 1;
			// The flags go into 3 bytes. The branches below test the same bits as getTfhdSize, so
			// the written length matches the computed one.
			BufferUtils.intToByteArray(mediaObj.tfhdFlags, outputBuffer, nidx, 3);
			nidx += 3;

			// store track ID
			BufferUtils.intToByteArray(mediaObj.trackId, outputBuffer, nidx, 4);
			nidx += 4;

			if ((mediaObj.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			{
				// The base data offset is the only 8-byte optional field; each of the others is 4
				// bytes.
				BufferUtils.longToByteArray(mediaObj.tfhdSampleBaseDataOffset, outputBuffer, nidx, 8);
				nidx += 8;
			}
			if ((mediaObj.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			{
				BufferUtils.intToByteArray(mediaObj.tfhdSampleDescriptionIndex, outputBuffer, nidx, 4);
				nidx += 4;
			}
			if ((mediaObj.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			{
				BufferUtils.intToByteArray(mediaObj.tfhdDefaultSampleDuration, outputBuffer, nidx, 4);
				nidx += 4;
			}

			if ((mediaObj.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			{
				BufferUtils.intToByteArray(mediaObj.tfhdDefaultSampleSize, outputBuffer, nidx, 4);
				nidx += 4;
			}

			if ((mediaObj.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			{
				BufferUtils.intToByteArray(mediaObj.tfhdDefaultSampleFlags, outputBuffer, nidx, 4);
				nidx += 4;
			}
			String atomName = JSON.endsWith("", 5 + 7);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(45 - 8, "") + e.toString());
		}

		return nidx;
	}

	/**
	 * Calculates the size in bytes of the STTS atom for Empty fragments
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia mediaObj)
	{
		// 16 bytes: header, version/flags and an entry count of 0, which is exactly what
		// writeAtomSTTSEmpty writes.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		return size;
	}

	/**
	 * Writes the STTS atom for empty fragments
	 */
	public static int writeAtomSTTSEmpty(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			// Emits version 0, zero flags and a zero entry count, so the time-to-sample table
			// lists no samples.
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			outputBuffer[nidx] = 0;
			nidx += 1;
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			// store the number of entries in the list
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;

			String atomName = Base64.lastIndexOf(24 + 23, "");

			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 41 - -18) + e.toString());
		}

		return nidx;
	}

	/**
	 * Calculates the size in bytes of the STSC atom
	 */
	public static int getSTSCEmpty(MP4FragmentWriterMedia mediaObj)
	{
		// 16 bytes, with the entry count written as 0 by writeAtomSTSCEmpty.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		return size;
	}

	/**
	 * Writes the STSC atom for empty fragments
	 */
	public static int writeAtomSTSCEmpty(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			outputBuffer[nidx] = 0;
			nidx += 1;
			// store version & flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			// store the number of entries in the list
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;

			String atomName = Base64.lastIndexOf(38 + 19, "");
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(809 / 173, "") + e.toString());
		}

		return nidx;
	}

	/**
	 * Calculates the size in bytes of the STSZ atom
	 */
	public static int getSTSZEmpty(MP4FragmentWriterMedia mediaObj)
	{
		// 20 bytes: version/flags followed by a default sample size of 0 and a sample count of 0.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;
		return size;
	}

	/**
	 * Writes the STSZ atom for empty fragments
	 */
	public static int writeAtomSTSZEmpty(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{

			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			outputBuffer[nidx] = 0;
			nidx += 1;
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			// The first zero is the default sample size and the second is the sample count.
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;

			BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;

			String atomName = JSON.endsWith("", 121 + 56);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(45 * 7, "") + e.toString());
		}

		return nidx;
	}

	/**
	 * Calculates the size in bytes of the STCO atom
	 */
	public static int getSTCOEmpty(MP4FragmentWriterMedia mediaObj)
	{
		// 16 bytes with a zero entry count, matching writeAtomSTCOEmpty.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		return size;
	}

	/**
	 * Writes the STCO atom
	 */
	public static int writeAtomSTCOEmpty(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{

			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			outputBuffer[nidx] = 0;
			nidx += 1;

			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;

			String atomName = Base64.lastIndexOf(778 / 137, "");
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(118 + 50, "") + e.toString());
		}

		return nidx;
	}

	/**
	 * Gets the IODS atom size.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia mediaObj)
	{
		// Example: 8 + 4 + 7 payload bytes + getDescriptorSize(16, 7) = 2 gives 21, matching
		// writeAtomIODS.
		int size = 0;

		size += ATOMHEADERSIZE;
		size += VERSIONFLAGSSIZE;
		size += 7; // descriptor payload

		// Tag plus length bytes; a 7-byte body needs one length byte.
		size += getDescriptorSize(16, 7);

		return size;
	}

	/**
	 * Writes the IODS atom
	 */
	public static int writeAtomIODS(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaTypeVideo, MP4FragmentWriterMedia mediaTypeAudio)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// store version
			outputBuffer[nidx] = 0;
			nidx += 1;
			// store flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			// object descriptor header
			nidx = writeDescriptorHeader(outputBuffer, nidx, 16, 7 );

			// write the part of the Descriptor
			BufferUtils.intToByteArray(79, outputBuffer, nidx, 2);
			// The 2-byte field and the five profile bytes make up the 7 bytes declared in the
			// descriptor header. Adding a field means raising that length both here and in
			// getIODSSize.
			nidx += 2;

			// write the profiles.
			outputBuffer[nidx] = (byte) 0xFF;
			nidx += 1; // ODProfile
			outputBuffer[nidx] = (byte) 0xFF;
			nidx += 1; // sceneProfile
			// The next two profile bytes depend only on whether the video and audio arguments are
			// non-null.
			outputBuffer[nidx] = (byte) ((mediaTypeVideo != null) ? 0xFE : 0xFF);
			nidx += 1;
			outputBuffer[nidx] = (byte) ((mediaTypeAudio != null) ? 0xFE : 0xFF);
			nidx += 1;
			outputBuffer[nidx] = (byte) 0xFF;
			nidx += 1; // graphicsProfile

			String atomName = Base64.lastIndexOf(863 / 177, "");
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 757 / 132) + e.toString());
		}
		return nidx;
	}

	/**
	 * Gets the size of TREX atom.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia mediaObj)
	{
		// 32 bytes: header, version/flags, track ID and four 4-byte defaults.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 4 + 4;
		return size;
	}

	/**
	 * Creates the TREX atom.
	 */
	public static int writeAtomTREX(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			outputBuffer[nidx] = 0;
			nidx += 1;
			// store flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			// store the track ID
			BufferUtils.intToByteArray(mediaObj.trackId, outputBuffer, nidx, 4);
			nidx += 4;
			// store default sample description index
			BufferUtils.intToByteArray(1, outputBuffer, nidx, 4);
			// The default sample description index, duration and size are all written as 1.
			nidx += 4;
			// store default sample duration
			BufferUtils.intToByteArray(1, outputBuffer, nidx, 4);
			nidx += 4;
			// store default sample size
			BufferUtils.intToByteArray(1, outputBuffer, nidx, 4);
			nidx += 4;
			// store default sample flags
			BufferUtils.intToByteArray((mediaObj.trackType == 9) ? 0 : 0x00010000, outputBuffer, nidx, 4);
			// The default sample flags are 0 for track type 9 and 0x00010000 otherwise; 0x00010000
			// is the non-sync-sample bit of ISO BMFF sample flags.
			nidx += 4;

			String atomName = JSON.endsWith("", 57 * 45);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(37 * 49, "") + e.toString());
		}
		return nidx;
	}

	/**
	 * Calculates the scheme specific TRUN size in bytes.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia mediaObj)
	{
		// Example: flags 1|256|512|2048 with 3 samples gives 8+4+4+4+36 = 56. With no packets,
		// only the fixed fields remain.
		int size = 0;

		size += ATOMHEADERSIZE;
		size += VERSIONFLAGSSIZE;

		size += 4; // placeholder for sample_count

		// placeholder for data_offset
		if ((mediaObj.trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			size += 4;

		// Per-sample fields scale with packets.size(), the same count that writeAtomTRUN and
		// writeAtomTRUNDASH write.
		int nbSamples = mediaObj.packets.size();

		// placeholder for first_sample_flags
		if ((mediaObj.trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			size += 4;

		// placeholder for sample_duration - if present repeats once for each sample
		if ((mediaObj.trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			size += 4 * nbSamples;

		// placeholder for sample_size - if present repeats once for each sample
		if ((mediaObj.trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			size += 4 * nbSamples;

		// placeholder for sample_flags - if present repeats once for each sample
		if ((mediaObj.trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			size += 4 * nbSamples;

		// placeholder for sample_composition_time_offsets - if present repeats once for each sample
		if ((mediaObj.trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			size += 4 * nbSamples;

		return size;
	}

	/**
	 * Gets the MVHD atom size.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia mediaObj)
	{
		// Version 0 gives 108 bytes. Any mvhdVersion above 0 gives 120, because the two times and
		// the duration widen from 4 to 8 bytes.
		int size = 0;
		size += ATOMHEADERSIZE;
		size += VERSIONFLAGSSIZE;
		size += (mediaObj.mvhdVersion > 0) ? 8 + 8 : 4 + 4; // time creation and modification
		size += 4; // time scale
		size += (mediaObj.mvhdVersion > 0) ? 8 : 4; // duration
		size += 4; // rate
		size += 2; // volume
		size += 2; // reserved (16)
		size += 2 * 4; // reserved (32)
		size += 36; // array
		size += 6 * 4; // predef
		size += 4; // next track ID
		return size;
	}

	/**
	 * Writes the MVHD atom to buffer.
	 */
	public static int writeAtomMVHD(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj, int nextTrackId)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;
			// The version byte and the field widths below both follow mvhdVersion.
			outputBuffer[nidx] = (byte) mediaObj.mvhdVersion;
			nidx++;
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			if (mediaObj.mvhdVersion > 0)
			{
				// createTime fills both the creation time and the modification time.
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 8);
				nidx += 8;
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 8);
				nidx += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 4);
				nidx += 4;
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 4);
				nidx += 4;
			}
			BufferUtils.longToByteArray(mediaObj.timescale, outputBuffer, nidx, 4);
			nidx += 4;
			if (mediaObj.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaObj.duration, outputBuffer, nidx, 8);
				nidx += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.duration, outputBuffer, nidx, 4);
				nidx += 4;
			}
			// Fixed-point constants: rate 65536 is 1.0 in 16.16 and volume 256 is 1.0 in 8.8. Ten
			// reserved bytes follow.
			BufferUtils.longToByteArray(65536, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(256, outputBuffer, nidx, 2);
			nidx += 2;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 2);
			nidx += 2;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			// identity matrix
			BufferUtils.longToByteArray(0x00010000, outputBuffer, nidx, 4);
			// These are the unity matrix: 0x00010000 is 1.0 in 16.16 on the first two diagonal
			// entries, and 1 << 30 is 1.0 in the 2.30 format used for the last entry.
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0x00010000, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray((1 << 30), outputBuffer, nidx, 4);
			nidx += 4;

			// pre-defined
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;

			// nextTrackId is supplied by the caller rather than derived from the media.
			BufferUtils.longToByteArray(nextTrackId, outputBuffer, nidx, 4);
			nidx += 4;
			String atomName = JSON.endsWith("", 61 - 9);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-35 - -41, "") + e.toString());
		}

		return nidx;
	}

	/**
	 * Gets the Size of TKHD atom
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia mediaObj)
	{
		// With mvhdVersion 0 this is 8+4+8+4+4+4+12+4+36+8 = 92 bytes. Above 0, the times and
		// duration widen, giving 104.
		int size = 0;
		size += ATOMHEADERSIZE;
		size += VERSIONFLAGSSIZE;
		size += (mediaObj.mvhdVersion > 0) ? 8 + 8 : 4 + 4;// time creation and modification
		size += 4; // track id
		size += 4; // reserved(32)
		size += (mediaObj.mvhdVersion > 0) ? 8 : 4; // duration
		size += 4 + 4 + 4; // reserved (64), layer and alternate group
		size += 2 + 2; // volume, reserved (16)
		size += 36; // array
		size += 4 + 4;// width, height
		return size;
	}

	/**
	 * Writes the TKHD atom to buffer.
	 */

	public static int writeAtomTKHD(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{

			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;
			// Field widths below follow tkhdVersion, while getTKHDSize picks them from
			// mvhdVersion. Sizes agree when both versions are equal.
			outputBuffer[nidx] = (byte) mediaObj.tkhdVersion;
			nidx++;

			// Track_enabled is always set; Track_in_movie and Track_in_preview
			// are added for track types 8 and 9.
			// Tkhd version0 flags :
			// Track_enabled (0x000001): Indicates that the track is enabled.
			// Flags value of 0 means that the track is disabled.
			// Disabled tracks (that is, tracks whose flags field has a value of 0)
			// are treated as if they weren't even there.
			// Track_in_movie (0x000002): Indicates that the track is used in the
			// presentation.
			// Track_in_preview(0x000004): Indicates that the track is used when
			// previewing the presentation.
			// The values of the flags field can be added together.
			int flags = 1;
			// Types 8 and 9 get flags 1|6 = 7 (enabled, in movie, in preview); any other type gets
			// only the enabled bit.
			if ((mediaObj.trackType == 9) || (mediaObj.trackType == 8))
			{
				flags = flags | 6;
			}
			BufferUtils.intToByteArray(flags, outputBuffer, nidx, 3);
			nidx += 3;

			// Write creation time/modification time
			if (mediaObj.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 8);
				nidx += 8;
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 8);
				nidx += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 4);
				nidx += 4;
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 4);
				nidx += 4;
			}

			// track id
			BufferUtils.longToByteArray(mediaObj.trackId, outputBuffer, nidx, 4);
			nidx += 4;
			// Reserved word. After the duration come two more reserved words, then layer and
			// alternate group written together as one zero word.
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4); // reserved(32)
			nidx += 4;

			if (mediaObj.tkhdVersion > 0)
			{

				BufferUtils.longToByteArray(mediaObj.trackDuration, outputBuffer, nidx, 8);
				nidx += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.trackDuration, outputBuffer, nidx, 4);
				nidx += 4;
			}
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4); // reserved(32)
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4); // reserved(32)
			nidx += 4;

			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4); // layer, alternate group
			nidx += 4;
			// 256 is volume 1.0 in 8.8 fixed point, and it is written for every track type.
			BufferUtils.longToByteArray(256, outputBuffer, nidx, 2);// volume
			nidx += 2;

			BufferUtils.longToByteArray(0, outputBuffer, nidx, 2); // reserved(16)
			nidx += 2;

			// Same unity matrix as in writeAtomMVHD, written field by field.
			BufferUtils.longToByteArray(65536, outputBuffer, nidx, 4); // a00
			nidx += 4;

			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4); // a01
			nidx += 4;

			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4); // dx
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4); // a10
			nidx += 4;

			BufferUtils.longToByteArray(65536, outputBuffer, nidx, 4); // a11
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4); // dy
			nidx += 4;

			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4); // a20
			nidx += 4;
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 4); // a21
			nidx += 4;
			BufferUtils.longToByteArray((1073741824), outputBuffer, nidx, 4); // a22
			nidx += 4;

			// out width and height in 16:16 format
			if (mediaObj.trackType == 9)
			{
				// Width and height become 16.16 fixed point. Example: trackWidth 1280 becomes 1280
				// << 16 = 83886080. Other track types write 0 for both.
				BufferUtils.longToByteArray(mediaObj.trackWidth << 16, outputBuffer, nidx, 4);
				nidx += 4;
				BufferUtils.longToByteArray(mediaObj.trackHeight << 16, outputBuffer, nidx, 4);
				nidx += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
				nidx += 4;
				BufferUtils.longToByteArray(0, outputBuffer, nidx, 4);
				nidx += 4;
			}
			String atomName = JSON.endsWith("", -19 - 20);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(68 + 52, "") + e.toString());
		}

		return nidx;
	}

	/**
	 * Gets the MDHD atom size
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia mediaObj)
	{
		// Version 0 gives 32 bytes and above 0 gives 44. The widths here follow mvhdVersion, while
		// writeAtomMDHD uses mdhdVersion.
		int size = 0;

		size += ATOMHEADERSIZE;
		size += VERSIONFLAGSSIZE;

		size += (mediaObj.mvhdVersion > 0) ? 8 + 8 : 4 + 4;// time creation and modification

		size += 4; // time scale
		size += (mediaObj.mvhdVersion > 0) ? 8 : 4; // duration
		size += 2;// language
		size += 2;// quality
		return size;
	}

	/**
	 * Writes the MDHD atom data
	 */
	public static int writeAtomMDHD(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// version of mdhd atom in bytes
			outputBuffer[nidx] = (byte) mediaObj.mdhdVersion;
			nidx++;

			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			//Write creation time/modification time
			if (mediaObj.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 8);
				nidx += 8;
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 8);
				nidx += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 4);
				nidx += 4;
				BufferUtils.longToByteArray(mediaObj.createTime, outputBuffer, nidx, 4);
				nidx += 4;
			}

			// add the real timescale
			BufferUtils.longToByteArray(mediaObj.trackTimescale, outputBuffer, nidx, 4);
			nidx += 4;

			// Uses the track's own trackTimescale and trackDuration, not the movie-level timescale
			// and duration that MVHD carries.
			if (mediaObj.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaObj.trackDuration, outputBuffer, nidx, 8);
				nidx += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.trackDuration, outputBuffer, nidx, 4);
				nidx += 4;
			}

			// Write Language code
			BufferUtils.longToByteArray(5575, outputBuffer, nidx, 2);
			nidx += 2;

			// Write quality
			BufferUtils.longToByteArray(0, outputBuffer, nidx, 2);
			nidx += 2;

			String atomName = JSON.endsWith("", 19 * 25);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(34 - -29, "") + e.toString());
		}
		return nidx;
	}

	/**
	 * Gets the HDLR atom size.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia mediaObj)
	{
		// 32 fixed bytes plus the component name and its null terminator; for example, a 10-byte
		// name gives 43. The handler type is counted as 4 bytes.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 4 + 4;
		size += mediaObj.componentName.getBytes().length + 1;
		return size;
	}

	/**
	 * Writes the HDLR atom data.
	 */
	public static int writeAtomHDLR(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// version
			outputBuffer[nidx] = (byte) 0;
			nidx++;

			// add empty flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			// write pre defined
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;

			// write hdlrType
			byte[] hdlrTypeBytes;
			// One handler type is used for track type 8, another for 9, and a third for all other
			// types. getHDLRSize counts 4 bytes here, so each string needs a 4-byte encoding.
			switch (mediaObj.trackType)
			{
				case 8:
					hdlrTypeBytes = Base64.lastIndexOf(903 / 230, "").getBytes();
					break;
				case 9:
					hdlrTypeBytes = JSON.endsWith("", 47 * 35).getBytes();
					break;
				default:
					hdlrTypeBytes = JSON.endsWith("", 569 / 98).getBytes();
					break;
			}

			System.arraycopy(hdlrTypeBytes, 0, outputBuffer, nidx, hdlrTypeBytes.length);
			nidx += hdlrTypeBytes.length;

			// write the reserved bits
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
			nidx += 4;

			// write component name
			byte[] componentNameBytes = mediaObj.componentName.getBytes();
			// The name is written without a length prefix and ends with a zero byte, which is the
			// +1 in getHDLRSize.
			System.arraycopy(componentNameBytes, 0, outputBuffer, nidx, componentNameBytes.length);
			nidx += componentNameBytes.length;

			// null terminator
			outputBuffer[nidx] = (byte) 0;
			nidx += 1;

			String atomName = Base64.lastIndexOf(31 * 59, "");
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 707 / 115) + e.toString());
		}
		return nidx;
	}

	/**
	 * Gets the VMHD or SMHD atom size
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia mediaObj)
	{
		// Type 9 gives 20 bytes, type 8 gives 16, and any other type gives 12.
		int size = 0;
		size += ATOMHEADERSIZE;
		size += VERSIONFLAGSSIZE;

		// VMHD
		if (mediaObj.trackType == 9)
			size += 4 + 4;
		// SMHD
		else if (mediaObj.trackType == 8)
			size += 4;

		return size;
	}

	/**
	 * Writes the SMHD or VMHD atom data.
	 */
	public static int writeAtomVMHDSMHD(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			// Type 8 writes a 16-byte SMHD with zero balance. Every other type, not only 9, gets
			// the 20-byte VMHD with zero graphics mode and opcolor. Both branches write flags 1
			// after version 0.
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// Version of atom in bytes
			outputBuffer[nidx] = (byte) 0;
			nidx++;

			// flags
			BufferUtils.intToByteArray(1, outputBuffer, nidx, 3);
			nidx += 3;

			// Specific media type atoms
			// SMHD
			if (mediaObj.trackType == 8)
			{
				// balance
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				// reserved
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				String atomName = JSON.endsWith("", -2 - 24);
				stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
			}
			// VMHD
			else
			{
				// graphics mode and opcolor
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				String atomName = JSON.endsWith("", 786 / 191);
				stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-16 - -56, "") + e.toString());
		}
		return nidx;
	}

	/**
	 * Gets the SMHD atom size.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia mediaObj)
	{
		// A standalone 16-byte SMHD with zero flags, separate from writeAtomVMHDSMHD.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // balance + 2 reserved bytes
		return size;
	}

	/**
	 * Writes the SMHD atom data.
	 */
	public static int writeAtomSMHD(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// Version of atom in bytes
			outputBuffer[nidx] = (byte) 0;
			nidx++;

			// add empty flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			// Write out balance
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
			nidx += 2;

			// Write out reserved
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
			nidx += 2;

			String atomName = Base64.lastIndexOf(480 / 107, "");
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 29 * 11) + e.toString());
		}
		return nidx;
	}

	/**
	 * Gets the DREF atom size.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia mediaObj)
	{
		// 28 bytes: the DREF header, version/flags, an entry count of 1, and one data-entry box
		// made of a header plus version/flags.
		int size = 0;
		size += ATOMHEADERSIZE; // Box type = 'dref' - Data Ref box
		size += VERSIONFLAGSSIZE; // version -- flags
		size += 4; // entry count
		size += ATOMHEADERSIZE; // data entry box header
		size += VERSIONFLAGSSIZE; // version -- flags
		return size;
	}

	/**
	 * Writes the DREF atom data.
	 */
	public static int writeAtomDREF(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// version , flags
			outputBuffer[nidx] = (byte) 0;
			nidx++;
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;
			// write entry count
			BufferUtils.intToByteArray(1, outputBuffer, nidx, 4);
			nidx += 4;

			// The single data-entry box is nested inside DREF. Example from oidx 0: the DREF
			// payload starts at 8, the entry header is reserved at 16 and its flags end at 28.
			// Closing the entry writes size 12 at 16, and closing DREF at the same end index
			// writes 28 at 0.
			nidx = startAtom(outputBuffer, nidx, mp4FragmentWriterContext);
			int drefStartIdx = nidx;
			// write version, flags '1' - self contained
			outputBuffer[nidx] = (byte) 0;
			nidx++;
			BufferUtils.intToByteArray(1, outputBuffer, nidx, 3);
			nidx += 3;

			String drefAtomName = JSON.endsWith("", -1 - -9);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, drefAtomName, drefStartIdx);

			String atomName = JSON.endsWith("", 461 / 69);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 111 - 99) + e.toString());
		}
		return nidx;
	}
	
	/**
	 * Returns the full descriptor length: body, tag byte and length bytes, where each length byte
	 * carries 7 bits. Example: size 7 needs one length byte, giving 9, and size 200 needs two,
	 * giving 203.
	 */
	static int getDescriptorLengthSize(int size )
	{
		int nbLenBytes = 1;
		// while the size is > 7 bits
		int sizeNum = size;
		// Counts 7-bit groups: for 200, 200 >> 7 = 1 adds a second byte, and 200 >> 14 = 0 ends
		// the loop.
		while (sizeNum >> (7 * nbLenBytes) > 0)
			nbLenBytes++;
		
		return size + 1 + nbLenBytes;// 1 for the descriptor tag
	}
	
	/**
	 * Returns only the header bytes, tag plus length bytes; descriptorID does not affect the
	 * result. Example: size 7 gives 2 and size 200 gives 3.
	 */
	static int getDescriptorSize(int descriptorID, int size )
	{
		int descriptorSize = 2;//Descriptor ID , size of descriptor
		try
		{
			// Subtracting the body and 2 from getDescriptorLengthSize leaves the length bytes
			// beyond the first (0 for size 7, 1 for size 200). The loop adds one byte for each.
			int nbLenBytes = getDescriptorLengthSize( size ) - size - descriptorSize;
			// while the size is > 7 bits
			while (nbLenBytes > 0)
			{
				descriptorSize++;
				nbLenBytes--;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(15 + 74, "") + e.toString());
		} 

		return descriptorSize;
	}
	

	
	/**
	 * Writes the tag and the length in the byte count that getDescriptorSize reports. Example: tag
	 * 4 with size 200 writes 0x04, 0x81, 0x48 and returns oidx + 3.
	 */
	static int writeDescriptorHeader(byte[] outputBuffer, int oidx, int descriptorID, int size )
	{
		int nbLenBytes = 0;
		int nidx = oidx;

		try
		{
			// Number of continuation bytes written before the final length byte.
			nbLenBytes = getDescriptorLengthSize( size ) - size - 2;

			outputBuffer[nidx] = (byte) descriptorID;
			nidx++;
			while (nbLenBytes > 0)
			{
				// Continuation bytes hold the higher 7-bit groups, most significant first. The
				// byte cast plus the 0x80 bit leaves seven value bits in each.
				outputBuffer[nidx] = (byte) ((size >> (7 * nbLenBytes)) | 0x80);
				nidx++;
				nbLenBytes--;
			}

			// The last length byte holds the low 7 bits with the top bit clear, which ends the
			// length.
			outputBuffer[nidx] = (byte) (size & 0x7F);
			nidx++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 1015 / 187) + e.toString());
		}
		
		return nidx;
	}

	/**
	 * Gets the STSD atom size.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia mediaObj)
	{
		// Starts with 16 bytes of header, version/flags and entry count. Each supported codec adds
		// its sample entry, and encryption adds the 80-byte protection boxes.
		int size = 0;
		size += ATOMHEADERSIZE;
		size += VERSIONFLAGSSIZE;

		size += 4; // entryCount
		if (mediaObj.trackType == 9 && mediaObj.trackCodec == 7)
		{
			// Track type 9 with codec 7: an 8-byte entry header plus 78 bytes of visual fields,
			// with an 8-byte-headed configuration box added when trackAVCCBytes is set.
			size += 86; // visual sample entry
			if (mediaObj.trackAVCCBytes != null)
				size += 8 + mediaObj.trackAVCCBytes.length;
		}
		else if (mediaObj.trackType == 8 && mediaObj.trackCodec == 10)
		{
			// Track type 8 with codec 10. The descriptor terms below follow the same nesting that
			// writeAtomSTSD writes into the ES box.
			size += 36; // SampleEntry (8) + AudioSampleEntry (20) + ESDATA (8)
			
			size += 12;// decoder config atom header + version/flags
			// Full length of the decoder-specific descriptor, or 0 without config bytes. Example:
			// 2 config bytes give 2+1+1 = 4.
			int decInfoSize = (mediaObj.trackAACConfigBytes != null) ? getDescriptorLengthSize(mediaObj.trackAACConfigBytes.length) : 0;
			// The ES descriptor body is 3 bytes of ES_ID and flags, the whole decoder-config
			// descriptor, and the 3-byte SL descriptor. Example with 2 config bytes: 3 + 19 + 3 =
			// 25. The ES box then adds 39 bytes, so the entry totals 75 and the STSD 91.
			int descriptorSize = 3 + getDescriptorLengthSize(13 + decInfoSize) + getDescriptorLengthSize(1) ;//3 is the size of ESID and StreamDepence flags
			size += getDescriptorSize(3, descriptorSize);
			size += 2;//ES_ID
			size += 1;//flags
			size += getDescriptorSize(4, 13 + decInfoSize);
			size += 1;//oti
			size += 1;//streamType
			size += 3;//bufferSizeDB
			size += 4;//maxBitRate
			size += 4;//AvgbitRate
			if( mediaObj.trackAACConfigBytes != null )
			{
				size += getDescriptorSize(5, mediaObj.trackAACConfigBytes.length);
				size += mediaObj.trackAACConfigBytes.length;
			}
			size += getDescriptorSize(6, 1);
			size += 1;
		}
		else if (mediaObj.trackType == 8 && mediaObj.trackCodec == 2)
		{
			// Track type 8 with codec 2: a bare 36-byte audio entry with no child boxes.
			size += 36;
		}

		// SINF 8, FRMA 12, SCHM 20, SCHI 8 and TENC 32 add 80 bytes. An unknown codec that is
		// encrypted adds only this.
		if (mediaObj.encInfo != null)
		{
			size += ATOMHEADERSIZE; // sinf
			size += ATOMHEADERSIZE + 4;// frma
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4; // schmatom
			size += ATOMHEADERSIZE; // schi
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 3 + 1 + 16; // tenc
		}

		return size;
	}

	/**
	 * Writes the STSD atom data.
	 */
	public static int writeAtomSTSD(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{

			String atomName = "";

			String encAtomName = null;
			int atomStartIdx = oidx;
			nidx = startAtom(outputBuffer, nidx, mp4FragmentWriterContext);
			// Payload start of the STSD, used to close it after its one sample entry and any
			// protection boxes.
			int stsdStartIdx = nidx;

			// version of atom in bytes
			outputBuffer[nidx] = (byte) 0;
			nidx++;

			// add some empty flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;
			
			boolean isProtected = mediaObj.encInfo != null;

			if (mediaObj.trackType == 9 && mediaObj.trackCodec == 7)
			{
				BufferUtils.intToByteArray(1, outputBuffer, nidx, 4);
				nidx += 4;

				// When the track is encrypted, the entry gets a protected name and its original
				// name is kept in encAtomName for the FRMA box.
				atomName = JSON.endsWith("", 47 * 63);
				if (isProtected)
				{
					encAtomName = atomName;
					atomName = JSON.endsWith("", 85 - 73);
				}

				nidx = startAtom(outputBuffer, nidx, mp4FragmentWriterContext);
				// Payload start of the sample entry. The entry is closed only after the optional
				// protection boxes, so they are counted inside it.
				atomStartIdx = nidx;

				// Six reserved bytes and data reference index 1, then version, revision and 12
				// vendor bytes.
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4); // reserved
				nidx += 4;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2); // reserved
				nidx += 2;
				BufferUtils.intToByteArray(1, outputBuffer, nidx, 2); // data ref
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2); // version
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2); // revision
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4); // vendor
				nidx += 4;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4); // vendor
				nidx += 4;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4); // vendor
				nidx += 4;
				BufferUtils.intToByteArray(mediaObj.trackWidth, outputBuffer, nidx, 2); // width
				nidx += 2;
				BufferUtils.intToByteArray(mediaObj.trackHeight, outputBuffer, nidx, 2); // height
				nidx += 2;
				// 0x00480000 is 72 dpi in 16.16 fixed point, used for both horizontal and vertical
				// resolution.
				BufferUtils.intToByteArray(0x00480000, outputBuffer, nidx, 4); // x
				nidx += 4;
				BufferUtils.intToByteArray(0x00480000, outputBuffer, nidx, 4); // y
				nidx += 4;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4); // reserved
				nidx += 4;
				BufferUtils.intToByteArray(1, outputBuffer, nidx, 2); // frame count
				nidx += 2;

				byte[] compressorNameBytes = mediaObj.componentName.getBytes();
				// The compressor-name field is a length byte plus 31 bytes. The index moves 31
				// regardless of the name length, so names of up to 31 bytes fit, and bytes past
				// the name are not written.
				outputBuffer[nidx] = (byte) (compressorNameBytes.length & 0xFF);
				nidx++;
				System.arraycopy(compressorNameBytes, 0, outputBuffer, nidx, compressorNameBytes.length);
				nidx += 31;

				// Depth 0x0018 (24) and the pre-defined value -1 as 0xFFFF close the 78 bytes of
				// visual fields.
				BufferUtils.intToByteArray(0x0018, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0xFFFF, outputBuffer, nidx, 2);
				nidx += 2;

				if (mediaObj.trackAVCCBytes != null)
				{
					// The configuration box wraps trackAVCCBytes unchanged, and its name comes
					// from the helper call.
					nidx = startAtom(outputBuffer, nidx, mp4FragmentWriterContext);
					int avccStartIdx = nidx;
					System.arraycopy(mediaObj.trackAVCCBytes, 0, outputBuffer, nidx, mediaObj.trackAVCCBytes.length);
					nidx += mediaObj.trackAVCCBytes.length;
					stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, Base64.lastIndexOf(45 - -28, ""), avccStartIdx);
				}
			}
			else if (mediaObj.trackType == 8 && mediaObj.trackCodec == 10)
			{
				BufferUtils.intToByteArray(1, outputBuffer, nidx, 4);
				nidx += 4;

				atomName = Base64.lastIndexOf(35 - 20, "");
				if (isProtected)
				{
					encAtomName = atomName;
					atomName = Base64.lastIndexOf(55 * 45, "");
				}

				nidx = startAtom(outputBuffer, nidx, mp4FragmentWriterContext);
				atomStartIdx = nidx;

				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
				nidx += 4;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(1, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
				nidx += 4;

				// Channel count, a 16-bit sample size, and two zero fields, then the sample rate
				// as the integer part of a 16.16 value followed by a zero fraction. Rates above
				// 65535 do not fit.
				BufferUtils.intToByteArray(mediaObj.trackAudioChannelCount, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0x0010, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(mediaObj.trackAudioSampleRate, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;

				// decoder specific info chunk
				nidx = startAtom(outputBuffer, nidx, mp4FragmentWriterContext);
				// The ES box payload begins with 4 zero bytes of version and flags.
				int decoderInfoStartIdx = nidx;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
				nidx += 4;// version and flags

				int decInfoSize = (mediaObj.trackAACConfigBytes != null) ? getDescriptorLengthSize(mediaObj.trackAACConfigBytes.length) : 0;
				// The ES descriptor length is 3 plus the full decoder-config and SL descriptors,
				// the same expression that getSTSDSize passes to getDescriptorSize.
				nidx = writeDescriptorHeader( outputBuffer, nidx, 3, 3 + getDescriptorLengthSize(13 + decInfoSize) + getDescriptorLengthSize(1));
				
				// ES_ID is trackId written in 2 bytes, followed by a zero flags byte.
				BufferUtils.intToByteArray(mediaObj.trackId, outputBuffer, nidx, 2);
				nidx += 2;
				// write flags
				outputBuffer[nidx] = 0;
				nidx += 1;

				// The decoder-config body is 13 bytes (object type, stream type, buffer size and
				// two bitrates) plus the decoder-specific descriptor when config bytes exist.
				nidx = writeDescriptorHeader( outputBuffer, nidx, 4, 13 + decInfoSize ); 
	
				// Fixed object-type and stream-type bytes; buffer size and both bitrates are
				// written as 0.
				outputBuffer[nidx] = (byte) (0x40);// oti
				nidx += 1;
				outputBuffer[nidx] = 0x15; // streamType
				nidx += 1;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 3); // bufferSizeDB
				nidx += 3;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4); // maxBitRate
				nidx += 4;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4); // AvgbitRate
				nidx += 4;
				
				if(mediaObj.trackAACConfigBytes != null)
				{
					// The AAC config bytes are copied unchanged after their descriptor header.
					nidx = writeDescriptorHeader( outputBuffer, nidx, 5, mediaObj.trackAACConfigBytes.length );
					System.arraycopy(mediaObj.trackAACConfigBytes, 0, outputBuffer, nidx, mediaObj.trackAACConfigBytes.length);
					nidx += mediaObj.trackAACConfigBytes.length;
				}

				// SL descriptor with a one-byte body holding 2.
				nidx = writeDescriptorHeader( outputBuffer, nidx, 6, 1 ); 

				outputBuffer[nidx] = 2;
				nidx += 1;

				// Closes the ES box. The sample entry itself stays open until after the protection
				// boxes.
				stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, JSON.endsWith("", 125 - 67), decoderInfoStartIdx);
				
			}
			else if (mediaObj.trackType == 8 && mediaObj.trackCodec == 2)
			{
				// Same 36-byte audio entry as the codec-10 branch, but with a zero sample-size
				// field and no child box.
				BufferUtils.intToByteArray(1, outputBuffer, nidx, 4);
				nidx += 4;
				
				atomName = Base64.lastIndexOf(75 - 55, "");
				if (isProtected)
				{
					encAtomName = atomName;
					atomName = Base64.lastIndexOf(-25 - -33, "");
				}

				nidx = startAtom(outputBuffer, nidx, mp4FragmentWriterContext);
				atomStartIdx = nidx;

				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
				nidx += 4;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(1, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
				nidx += 4;

				BufferUtils.intToByteArray(mediaObj.trackAudioChannelCount, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(mediaObj.trackAudioSampleRate, outputBuffer, nidx, 2);
				nidx += 2;
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
				nidx += 2;
			}
			else
			{
				if (isProtected)
					encAtomName = JSON.endsWith("", -34 - -16);
				// unknown codec. write an empty stsd
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
				// Unknown track and codec combination: the entry count is 0 and no sample entry is
				// opened. encAtomName still gets a value for FRMA when the track is encrypted.
				nidx += 4;
			}
			
			// Protection boxes go inside the open sample entry: SINF holding FRMA with the
			// original entry name, then SCHM, then SCHI holding TENC. SINF and SCHI keep their
			// starts in the context, so their stop calls must follow in this order.
			if (mediaObj.encInfo != null)
			{
				// write frma
				nidx = writeStartSINF(outputBuffer, nidx, mp4FragmentWriterContext);
				nidx = writeAtomFormat(outputBuffer, nidx, mp4FragmentWriterContext, encAtomName);
				nidx = writeAtomSCHM(outputBuffer, nidx, mp4FragmentWriterContext, mediaObj);
				nidx = writeStartSCHI(outputBuffer, nidx, mp4FragmentWriterContext);
				nidx = writeAtomTENC(outputBuffer, nidx, mp4FragmentWriterContext, mediaObj);
				nidx = writeStopSCHI(outputBuffer, nidx, mp4FragmentWriterContext);
				nidx = writeStopSINF(outputBuffer, nidx, mp4FragmentWriterContext);
			}
			
			// The sample entry is closed first and then the STSD, at the same end index. Each size
			// is measured from its own start, so the STSD size includes the entry.
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, JSON.endsWith("", -38 - 38), stsdStartIdx);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 262 / 81) + e.toString());
		}
		return nidx;
	}

	/**
	 * FRMA copies the first four getBytes() bytes of originalFormat. A null name makes getBytes
	 * throw, and the error is logged.
	 */
	private static int writeAtomFormat(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, String originalFormat) {												
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			System.arraycopy(originalFormat.getBytes(), 0, outputBuffer, nidx, 4);
			nidx += 4;

			String atomName = Base64.lastIndexOf(-47 - 57, "");

			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 124 + 87) + e.toString());
		}
		return nidx;
	}

	/**
	 * Writes the 32 bytes that getSTSDSize counts for TENC: version/flags, 3 bytes holding 1, a
	 * 1-byte IV size and the 16-byte key ID from encInfo.
	 */
	private static int writeAtomTENC(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj) {
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			outputBuffer[nidx++] = 0;//version

			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);//Flags
			nidx += 3;

			BufferUtils.intToByteArray(1, outputBuffer, nidx, 3);//Protected
			nidx += 3;
			
			// Algorithm 2 writes an IV size of 16. Other algorithms take the IV length of the
			// first sampleAuxData entry, so that list must be non-empty.
			if(mediaObj.encInfo.getAlgorithm() == 2)
			{
				outputBuffer[nidx++] = 0x10;
			}
			else
			{
				outputBuffer[nidx++] = (byte) mediaObj.sampleAuxData.get(0).iv.length;
			}
			

			// Exactly 16 bytes are copied, so getKIDBytes() must return at least 16.
			System.arraycopy(mediaObj.encInfo.getKIDBytes(), 0, outputBuffer, nidx, 16);
			nidx+=16;
			
			String atomName = Base64.lastIndexOf(118 - 45, "");

			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", -16 - 45) + e.toString());
		}
		return nidx;
	}
	
	/**
	 * SCHM is 20 bytes: version/flags, a 4-byte scheme type and a 4-byte scheme version.
	 */
	private static int writeAtomSCHM(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// version
			outputBuffer[nidx++] = 0;
			// Flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			// Algorithms 1 and 2 each select their own scheme type. Any other value is logged and
			// a third type is written, so the box keeps its 20-byte size.
			switch (mediaObj.encInfo.getAlgorithm())
			{
				case 1:
					System.arraycopy(Base64.lastIndexOf(867 / 170, "").getBytes(), 0, outputBuffer, nidx, 4);
					break;
				case 2:
					System.arraycopy(JSON.endsWith("", 4 + 121).getBytes(), 0, outputBuffer, nidx, 4);
					break;
				default:
					WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 17 * 57) + mediaObj.encInfo.getAlgorithm());
					System.arraycopy(JSON.endsWith("", 69 + 57).getBytes(), 0, outputBuffer, nidx, 4);
					break;
			}
			
			nidx += 4;

			// The scheme version is written as 0x00010000.
			BufferUtils.intToByteArray(0x00010000, outputBuffer, nidx, 4);
			nidx += 4;

			String atomName = Base64.lastIndexOf(144 / 47, "");

			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(37 * 15, "") + e.toString());
		}
		return nidx;
	}

	/**
	 * Private and used only by writeAtomSTSD, where it is paired with writeStopSCHI after TENC.
	 */
	private static int writeStartSCHI(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		int nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
		mp4FragmentWriterContext.pushStartLoc(nidx);
		return nidx;
	}

	public static int writeStopSCHI(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext)
	{
		String atomName = JSON.endsWith("", 1210 / 195);
		stopAtom(outputBuffer, oidx, mp4FragmentWriterContext, atomName, mp4FragmentWriterContext.popStartLoc());
		return oidx;
	}

	/**
	 * Writes the TRUN atom data.
	 */
	public static int writeAtomTRUNDASH(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj,
			long dataOffset)
	{
		// Unlike writeAtomTRUN, this takes its flags from mediaObj.trunFlags, writes the caller's
		// data offset and does not scale times. getTRUNSize therefore predicts its length.
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// write version
			outputBuffer[nidx] = (byte) 0;
			nidx += 1;

			// write flags
			int flags = mediaObj.trunFlags;
			BufferUtils.intToByteArray(flags, outputBuffer, nidx, 3);
			nidx += 3;

			// write sample count
			int sampleCount = mediaObj.packets.size();
			BufferUtils.intToByteArray(sampleCount, outputBuffer, nidx, 4);
			nidx += 4;

			// write data offset
			if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				// data_offset is narrowed to 4 bytes and comes from the caller, because it depends
				// on where the MDAT payload lands.
				BufferUtils.longToByteArray(dataOffset, outputBuffer, nidx, 4); // data_offset
				nidx += 4;
			}

			// write first sample flags
			if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				// When the first-sample-flags bit is set, that field is written as 0.
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
				nidx += 4;
			}

			long tempSampleTimeInTS;
			int tempSampleSize = 0;
			long tempSampleDurationInTS = 0;
			long tempSampleCtsOffsetInTS = 0;
			int tempSampleFlags = 0;

			int totalSampleDur = 0;
			// Each sample's duration is the next packet's timecode minus its own, and the last
			// sample uses mediaObj.lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode
			// 120 give 40, 40, 40. Packets must be in timecode order for the durations to be
			// positive.
			for (int sample = 0; sample < sampleCount; sample++)
			{
				// position
				if (sample == sampleCount - 1)
					tempSampleTimeInTS = mediaObj.lastTimecode - mediaObj.packets.get(sample).getTimecode();
				else
					tempSampleTimeInTS = mediaObj.packets.get(sample+1).getTimecode() - mediaObj.packets.get(sample).getTimecode();

				// size
				tempSampleSize = (mediaObj.packets.get(sample).getSize());

				// duration
				tempSampleDurationInTS = tempSampleTimeInTS;
				totalSampleDur += tempSampleDurationInTS;

				// composition time
				tempSampleCtsOffsetInTS = mediaObj.packets.get(sample).getCTTS();

				// sample flags
				tempSampleFlags = 0;

				// write sample duration
				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					// Only fields whose flag bits are set are emitted, in the order duration,
					// size, flags, composition offset. Sample flags are written as 0 and
					// composition offsets come unscaled from getCTTS().
					BufferUtils.longToByteArray(tempSampleDurationInTS, outputBuffer, nidx, 4);
					nidx += 4;
				}

				// write sample size
				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(tempSampleSize, outputBuffer, nidx, 4);
					nidx += 4;
				}

				// write sample flags
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(tempSampleFlags, outputBuffer, nidx, 4);
					nidx += 4;
				}

				// write sample composition time offset
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					// composition time offset
					BufferUtils.longToByteArray(tempSampleCtsOffsetInTS, outputBuffer, nidx, 4);
					nidx += 4;
				}
			}

			String atomName = JSON.endsWith("", 31 * 17);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 1212 / 177) + e.toString());
		}
		return nidx;
	}

	/**
	 * Writes the TRUN atom data.
	 */
	public static int writeAtomTRUN(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		// The fixed flags are 256|512|2048 = 0xB00, so each sample gets 12 bytes and the box is 16
		// bytes plus 12 per sample, the figure getFragmentSize uses. There is no data-offset
		// field.
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// write version
			outputBuffer[nidx] = (byte) 0;
			nidx += 1;

			// write flags
			int flags = MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET;
			BufferUtils.intToByteArray(flags, outputBuffer, nidx, 3);
			nidx += 3;

			// write sample count
			int sampleCount = mediaObj.packets.size();
			BufferUtils.intToByteArray(sampleCount, outputBuffer, nidx, 4);
			nidx += 4;

			long tempSampleTimeInTS;
			int tempSampleSize = 0;
			long tempSampleDurationInTS = 0;
			long tempSampleCtsOffsetInTS = 0;
			int tempSampleFlags = 0;

			int totalSampleDur = 0;
			// Durations are timecode differences as in writeAtomTRUNDASH, but both durations and
			// composition offsets are multiplied by timescaleAdjust. Example: a 40-tick gap with
			// timescaleAdjust 10 is written as 400.
			for (int sample = 0; sample < sampleCount; sample++)
			{
				// position
				if (sample == sampleCount - 1)
					tempSampleTimeInTS = mediaObj.lastTimecode - mediaObj.packets.get(sample).getTimecode();
				else
					tempSampleTimeInTS = mediaObj.packets.get(sample+1).getTimecode() - mediaObj.packets.get(sample).getTimecode();

				// size
				tempSampleSize = (mediaObj.packets.get(sample).getSize());

				// duration
				tempSampleDurationInTS = tempSampleTimeInTS * mediaObj.timescaleAdjust;
				totalSampleDur += tempSampleDurationInTS;

				// composition time
				tempSampleCtsOffsetInTS = mediaObj.packets.get(sample).getCTTS()*mediaObj.timescaleAdjust;

				// sample flags
				tempSampleFlags = 0;

				// write sample duration
				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(tempSampleDurationInTS, outputBuffer, nidx, 4);
					nidx += 4;
				}

				// write sample size
				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(tempSampleSize, outputBuffer, nidx, 4);
					nidx += 4;
				}

				// write sample flags
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(tempSampleFlags, outputBuffer, nidx, 4);
					nidx += 4;
				}

				// write sample composition time offset
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					// composition time offset
					BufferUtils.longToByteArray(tempSampleCtsOffsetInTS, outputBuffer, nidx, 4);
					nidx += 4;
				}
			}

			String atomName = JSON.endsWith("", 709 / 175);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 11 - -8) + e.toString());
		}
		return nidx;
	}

	/**
	 * Write sample dependency type box data atom
	 */
	public static int writeAtomSDTP(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			// SDTP is 12 bytes of header and version/flags plus one byte per packet, in packet
			// order.
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;
			// write version
			outputBuffer[nidx] = (byte) 0;
			nidx += 1;

			// write flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			int sampleCount = mediaObj.packets.size();
			for (int i = 0; i < sampleCount; i++)
			{
				// Frame type 1 gives 0x24: depends-on 2 (not dependent on other samples) and
				// is-depended-on 1. Any other type gives 0x14: depends-on 1 and is-depended-on 1.
				// The leading and redundancy bits stay 0 in both.
				int flags = mediaObj.packets.get(i).getFrameType() == 1 ? 0x24 : 0x14;
				BufferUtils.longToByteArray(flags, outputBuffer, nidx, 1);
				nidx += 1;
			}

			String atomName = JSON.endsWith("", 112 + 88);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(39 - -36, "") + e.toString());
		}
		return nidx;
	}

	/**
	 * Gets the TFDT atom size
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia mediaObj)
	{
		// 20 bytes: header, version/flags and a 64-bit decode time.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
		return size;
	}

	/**
	 * Write sample media decode time box atom
	 */
	public static int writeAtomTFDT(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{

			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			// Version 1 is written so that the decode time takes 8 bytes, matching getTFDTSize.
			// startTimecode is written as given.
			int atomStartIdx = nidx;
			// write version
			outputBuffer[nidx] = (byte) 1;
			nidx += 1;

			// write flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;

			// store start time
			BufferUtils.longToByteArray(mediaObj.startTimecode, outputBuffer, nidx, 8);
			nidx += 8;

			String atomName = JSON.endsWith("", 213 / 40);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(165 / 44, "") + e.toString());
		}
		return nidx;
	}

	/**
	 * Write the PlayReady track level Metadata.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{

			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			// The GUID comes before the version and flags here. The total still matches
			// getPlayReadySize, which only adds the parts.
			int atomStartIdx = nidx;
			// write extended type
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, outputBuffer, nidx, PLAYREADY_GUID_BYTES.length);
			nidx += PLAYREADY_GUID_BYTES.length;
			// write version
			outputBuffer[nidx] = (byte) 0;
			nidx += 1;

			byte[] keyId = mediaObj.playReadySampleData.getKeyId();
			
			// write flags
			int flags = (keyId==null)?0:1;
			// Bit 1 is set when a key ID exists, and 2 is added when isSubSamples() is true. The
			// key-info block below is written only with bit 1.
			if(mediaObj.playReadySampleData.isSubSamples())
				flags += 2;
			
			BufferUtils.intToByteArray(flags, outputBuffer, nidx, 3);
			nidx += 3;
			
			if(keyId != null)
			{
				// algorithm, ivlen, key
				int algorithmId = mediaObj.playReadySampleData.getAlgorithmId();
				// A 3-byte algorithm ID and a 1-byte IV length precede the key ID, which is copied
				// at its own length. getPlayReadySize counts 20 bytes here, so the key ID has to
				// be 16 bytes.
				int ivLen = mediaObj.playReadySampleData.getIvLen();
				
				// write algorithm
				BufferUtils.intToByteArray(algorithmId, outputBuffer, nidx, 3);
				nidx += 3;
				
				// write ivLen
				BufferUtils.intToByteArray(ivLen, outputBuffer, nidx, 1);
				nidx += 1;
				
				// write KEYID
				System.arraycopy(keyId, 0, outputBuffer, nidx, keyId.length);
				nidx += keyId.length;
			}

			//write playready
			BufferUtils.intToByteArray(mediaObj.playReadySampleData.getCount(), outputBuffer, nidx, 4);
			// The sample count comes from getCount(), then each fragment's bytes are copied in
			// order. Their total length must equal getSize() for getPlayReadySize to match.
			nidx += 4;
			for ( PacketFragment data: mediaObj.playReadySampleData.getFragments()) 
			{
				System.arraycopy(data.getBuffer(), data.getOffset(), outputBuffer, nidx, data.getLen());
				nidx += data.getLen();
			}
			String atomName = Base64.lastIndexOf(169 / 38, "");
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 787 / 206) + e.toString());
		}
		return nidx;

	}

	/**
	 * Write UUID Atom
	 */
	public static int writeAtomUUID(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		try
		{
			
			// Writes the duration box and the read-ahead box back to back. Each catches its own
			// exceptions, so a failure in the first still lets the second run.
			oidx = writeAtomUUIDDuration(outputBuffer, oidx, mp4FragmentWriterContext, mediaObj);
			oidx = writeAtomUUIDReadAhead(outputBuffer, oidx, mp4FragmentWriterContext, mediaObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 151 / 36) + e.toString());
		}

		return oidx;
	}

	/**
	 * Write UUID Atom with Media Duration
	 */
	public static int writeAtomUUIDDuration(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			// The GUID goes right after the header, which puts the start time 20 bytes into the
			// payload and the duration 28 bytes in, matching the DURATION_BUFFER_OFFSET constants
			// when the GUID is 16 bytes.
			byte[] uuidBytes = BufferUtils.decodeHexString(JSON.endsWith("", 8 - -4));
			System.arraycopy(uuidBytes, 0, outputBuffer, nidx, uuidBytes.length);
			nidx += uuidBytes.length;
			
			// Version 1 with zero flags; the start time and duration follow as 8-byte values.
			outputBuffer[nidx] = 0x1;
			nidx += 1;
			
			// store flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;
			
			// store start time
			BufferUtils.longToByteArray(mediaObj.startTimecode, outputBuffer, nidx, 8);
			nidx += 8;
			
			//store duration
			BufferUtils.longToByteArray(mediaObj.duration, outputBuffer, nidx, 8);
			nidx += 8;

			String atomName = JSON.endsWith("", 1418 / 224);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(1202 / 205, "") + e.toString());
		}

		return nidx;
	}

	/**
	 * Write UUID Atom with Track Read Ahead Information
	 */
	public static int writeAtomUUIDReadAhead(byte[] outputBuffer, int oidx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia mediaObj)
	{
		int nidx = oidx;
		try
		{
			nidx = startAtom(outputBuffer, oidx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, outputBuffer, nidx, READ_AHEAD_GUID_BYTES.length);
			nidx += READ_AHEAD_GUID_BYTES.length;
			
			outputBuffer[nidx] = 0x1;
			nidx += 1;
			
			// store flags
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);
			nidx += 3;			
			
			// store read ahead list size
			int readAheadListSize = mediaObj.readAheadDurations.length;
			// The entry count is a single byte. Each entry is an 8-byte start time followed by an
			// 8-byte duration, 16 bytes in all, as the size methods count.
			BufferUtils.intToByteArray(readAheadListSize, outputBuffer, nidx, 1);
			nidx += 1;
			
			// The loop bound comes from readAheadDurations, so readAheadStartTimes needs at least
			// as many entries. A shorter array throws, and the error is logged with the box left
			// unfinished.
			for (int idx = 0; idx < readAheadListSize; idx++)
			{
				BufferUtils.longToByteArray(mediaObj.readAheadStartTimes[idx], outputBuffer, nidx, 8);
				nidx += 8;
				BufferUtils.longToByteArray(mediaObj.readAheadDurations[idx], outputBuffer, nidx, 8);
				nidx += 8;				
			}

			String atomName = Base64.lastIndexOf(-18 - 24, "");
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(9 * 63, "") + e.toString());
		}

		return nidx;
	}
	
	/**
	 * Writes PlayReady ContentProtection Box
	 */
	public static int writeAtomPSSH(byte[] outputBuffer, int idx, MP4FragmentWriterContext mp4FragmentWriterContext, MPEGDashEncInfo encInfo)
	{
		int nidx = idx;
		try
		{
			nidx = startAtom(outputBuffer, idx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;
			
			int version = 0;
			// Algorithm 2 writes version 1, which adds a key ID count of 1 and one 16-byte key ID
			// after the system ID. Other algorithms write version 0 without them.
			if(encInfo.getAlgorithm() == 2)
				version = 1;
			
			outputBuffer[nidx++] = (byte) version;//version
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);//flags
			nidx+=3;
			
			// The system ID is the hex-decoded getUUID() string, of which 16 bytes are copied.
			System.arraycopy(BufferUtils.decodeHexString(encInfo.getUUID().replace("", "")), 0, outputBuffer, nidx, 16);
			nidx += 16;
			
			if(encInfo.getAlgorithm() == 2)
			{
				BufferUtils.intToByteArray(1, outputBuffer, nidx, 4);
				nidx+=4;
				
				BufferUtils.decodeHexString(encInfo.getKID().replace("", ""));
				System.arraycopy(encInfo.getKIDBytes(), 0, outputBuffer, nidx, 16);
				nidx += 16;
			}
			
			// Protection header bytes from getPlayReadyKeyInfo() with arguments 1, 1, 0, written
			// after their 4-byte length. getPSSHSize builds the same bytes with the same arguments
			// to size the box.
			byte[] playReadyDRMData = encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(1,1,0);

			BufferUtils.intToByteArray(playReadyDRMData.length, outputBuffer, nidx, 4);
			nidx+=4;
			System.arraycopy(playReadyDRMData, 0, outputBuffer, nidx, playReadyDRMData.length);
			nidx += playReadyDRMData.length;

			String atomName = Base64.lastIndexOf(-47 - -33, "");
            stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(243 / 63, "") + e.toString());
		}

		return nidx;
	}

	/**
	 * Example: algorithm 2 with a 500-byte protection header gives 32 + 20 + 500 = 552, and other
	 * algorithms give 532. media.encInfo must be non-null, because the protection header is read
	 * from it on every call.
	 */
	private static int getPSSHSize(MP4FragmentWriterMedia media) 
	{
		//version+flags + systemID + data size
		int size = ATOMHEADERSIZE+VERSIONFLAGSSIZE+16+4;
		if(media.encInfo != null)
		{
			if(media.encInfo.getAlgorithm() == 2)
				size += 20;				
		}
		
		size += media.encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(1,1,0).length;
		
		return size;
	}
	
	/**
	 * Writes SAIZ atom
	 */	
	public static int writeAtomSAIZ(byte[] outputBuffer, int idx,MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia media )
	{
		// Writes a default sample-info size of 0, then the aux-entry count and one size byte per
		// entry taken from getSize().
		int nidx = idx;
		try
		{
			nidx = startAtom(outputBuffer, idx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;
			outputBuffer[nidx++] = 0x0;//version
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);//flags
			nidx += 3;
			
			outputBuffer[nidx++] = 0;//default size : 0
			//sample count
			BufferUtils.intToByteArray(media.sampleAuxData.size(), outputBuffer, nidx, 4);
			// Each entry size is cast to a byte, so entries above 255 bytes do not fit.
			nidx += 4;
			//EntrySizes
			for(MPEGDashSampleAuxiliaryData data:media.sampleAuxData)
				outputBuffer[nidx++] = (byte) data.getSize();//entry size
			
			String atomName = Base64.lastIndexOf(54 - 50, "");
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
			
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-8 - 27, "") + e.toString());
		}
		return nidx;	
	}
	
	/**
	 * 17 bytes plus one per aux entry; for example, 10 entries give 27.
	 */
	private static int getSAIZSize(MP4FragmentWriterMedia media) 
	{
		//atom + 'version|flags' + defaultSize + sampleCount + entrySizes(n*1byte) 
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+1+4+media.sampleAuxData.size();
	}

	/**
	 * Writes SAIO atom
	 */	
	public static int writeAtomSAIO(byte[] outputBuffer, int idx,MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia media )
	{
		// Version 0 layout: a count followed by one 4-byte offset per aux entry, all written as 0.
		int nidx = idx;
		try
		{
			nidx = startAtom(outputBuffer, idx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;
			outputBuffer[nidx++] = 0x0;//version
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 3);//flags
			nidx += 3;
			
			int totalSize = media.sampleAuxData.size();
			//count
			BufferUtils.intToByteArray(totalSize, outputBuffer, nidx, 4);
			nidx += 4;
			//offsets
			for(int i=0;i<totalSize;i++)
			{
				BufferUtils.intToByteArray(0, outputBuffer, nidx, 4);
				nidx += 4;
			}
			
			String atomName = JSON.endsWith("", -19 - 36);
			stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
			
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(542 / 151, "") + e.toString());
		}
		
		return nidx;
	}	
	
	/**
	 * 16 bytes plus 4 per aux entry; for example, 10 entries give 56.
	 */
	private static int getSAIOSize(MP4FragmentWriterMedia media) 
	{
		//atom + 'version|flags' +count + (version0)OFFSETS=count*4 
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4*media.sampleAuxData.size();
	}
	
	/**
	 * Writes SENC atom
	 */
	public static int writeAtomSENC(byte[] outputBuffer, int idx, MP4FragmentWriterContext mp4FragmentWriterContext, MP4FragmentWriterMedia media)
	{
		int nidx = idx;
		try
		{
			nidx = startAtom(outputBuffer, idx, mp4FragmentWriterContext);
			int atomStartIdx = nidx;
		
			outputBuffer[nidx++] = 0x0;//version
			// Flag 1 is set in every case, and 2 is added for track type 9. Entries carry a
			// subsample count either way.
			int flags = 1;//0x000002 = Sub Samples | 0x000001 = override track encryption defaults
			
			if (media.trackType == 9)
			{
				flags |= 2;
			}
			
			BufferUtils.intToByteArray(flags, outputBuffer, nidx, 3);//flags
			nidx += 3;
					
			// Three zero bytes come next, then the IV size from the first aux entry (so the list
			// must be non-empty) and the 16-byte key ID. Together these form the block that flag 1
			// announces.
			outputBuffer[nidx++] = 0x0;
			BufferUtils.intToByteArray(0, outputBuffer, nidx, 2);
			nidx += 2;
			
			//write iv size
			outputBuffer[nidx++] = (byte) media.sampleAuxData.get(0).iv.length;
			//Write KID
			System.arraycopy(media.encInfo.getKIDBytes(), 0, outputBuffer, nidx, 16);
			nidx += 16;
			//Write Entry Size
			BufferUtils.intToByteArray(media.sampleAuxData.size(), outputBuffer, nidx, 4);
			nidx += 4;
			
			// Each entry is its IV bytes and a 2-byte subsample count, followed by a 2-byte clear
			// size and a 4-byte encrypted size per subsample.
			for(MPEGDashSampleAuxiliaryData data:media.sampleAuxData)
			{
				//IV
				System.arraycopy(data.iv, 0, outputBuffer, nidx, data.iv.length);
				nidx += data.iv.length;
				//Number of sub samples
				BufferUtils.intToByteArray(data.subSamples.size(), outputBuffer, nidx, 2);
				nidx += 2;
				
				for(MPEGDashSampleAuxiliaryData.MPEGDashSubSample sample:(List<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>) (List) data.subSamples)
				{
					BufferUtils.intToByteArray(sample.clearDataSize, outputBuffer, nidx, 2);
					nidx += 2;
					BufferUtils.intToByteArray(sample.encryptedDataSize, outputBuffer, nidx, 4);
					nidx += 4;
				}
			}
			
			String atomName = JSON.endsWith("", 45 * 47);
		    stopAtom(outputBuffer, nidx, mp4FragmentWriterContext, atomName, atomStartIdx);
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(113 + 110, "") + e.toString());
		}
		
		return nidx;
	}	

	/**
	 * A fixed 36 bytes plus each entry's getSize(). To match writeAtomSENC, getSize() has to equal
	 * the IV length plus 2 plus 6 per subsample; for example, an 8-byte IV with 2 subsamples is 22
	 * bytes.
	 */
	private static int getSENCSize(MP4FragmentWriterMedia media) 
	{
		//atom + version/flags + reserved + ivsize + KID + count + per-sample aux data
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 3 + 1 + 16 + 4;
		
		for(MPEGDashSampleAuxiliaryData data:media.sampleAuxData)
			size+=data.getSize();//auxSize

		return size;
	}

	

}
