/*
 * Builds the blocks of one chunk from the packet holders read for it. fillChunk first shifts every
 * holder's 90 kHz time, picks TS or a plain audio format, and writes a header block, optional
 * header ID3 frames, the media blocks and optional footer ID3 frames, in that order. Audio holders
 * are pooled into groups and turned into one block per group, and a video packet or the end of the
 * list forces out any pending group so blocks stay in time order. writeBlock is the single place
 * where blocks enter the chunk and the chunk's counters are updated. The chunk, stream mode, audio
 * codec and audio group are per-call state, so one instance must not run two fillChunk calls at
 * once.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

// turns the packets a file reader read for one VOD chunk into the chunk's MPEG-TS (or ID3-tagged audio) blocks;
// whole-chunk encryption is left to the index (HTTPStreamerCupertinoIndexFile), sample encryption is done here
public class LiveStreamPacketizerCupertinoChunker
{
	// keeps the decode timestamps of the first frames above zero
	public static final long TS_OFFSET90 = 90000L * 10;

	/**
	 * Lives across calls, so its counters carry on from one chunk to the next unless
	 * onChunkStartResetCounter resets them.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * The number of audio holders pooled into one block before a flush; the last group of a chunk
	 * may be smaller.
	 */
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;

	private LiveStreamPacketizerCupertinoChunk chunk = null;
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private int audioCodec = -1;
	/**
	 * Pending audio holders. It is null between groups, and its timecodes are those of the first
	 * holder in the group.
	 */
	private CupertinoPacketHolder audioGroup = null;

	/**
	 * The packets must be in output order, because blocks are written in the order the holders
	 * arrive. The header is always written first, even when the packet list is empty.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames headerFrames, ID3Frames footerFrames, ICupertinoEncryptor encryptor, boolean isByteRangeRequest)
	{
		this.chunk = chunk;
		this.audioCodec = audioCodec;
		this.audioGroup = null;

		// The TS packetizer gets the encryptor only for per-sample encryption; otherwise it gets
		// null and writes clear samples.
		boolean sampleEncryption = encryptor != null && encryptor.isSampleEncryptor();
		tsPacketizer.setEncryptor(sampleEncryption ? encryptor : null);

		// TS whenever there is video or TS is forced; otherwise the chunk keeps the audio format
		// already set on it. For example, videoCodec -1 with forcing off and a chunk in AAC mode
		// stays AAC.
		streamMode = (videoCodec != -1 || packetizeAllStreamsAsTS) ? LiveStreamPacketizerCupertino.STREAMMODE_TS : chunk.getStreamMode();
		chunk.setStreamMode(streamMode);

		// The shift is written into the holders themselves, so every later read of timecode90 in
		// this call, and by the caller, already includes it.
		long offset90 = addTSOffset ? TS_OFFSET90 : 0;
		for (CupertinoPacketHolder holder : packets)
			holder.setTimecode90(holder.getTimecode90() + offset90);

		long startTimecode = indexItem.getStartTimecode();
		// With no packets the start comes from the index item in milliseconds. For example, 2000
		// ms gives 2000*90 + 900000 = 1080000 when the offset is on.
		long startTimecode90 = packets.size() > 0 ? packets.get(0).getTimecode90() : startTimecode * 90L + offset90;

		byte[] header = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
		{
			// Without a reset, counters continue from the previous fillChunk on this instance.
			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();
			header = tsPacketizer.getTSHeader(videoCodec, index.getCodecInfoVideo(), audioCodec, index.getCodecInfoAudio(), sampleEncryption);
		}
		else
			header = CupertinoTSPacketizer.getAudioID3TagHeader(startTimecode90, audioCodec, index.getCodecInfoAudio(), sampleEncryption);
		// Header and ID3 blocks use type 18, which writeBlock counts as neither audio nor video
		// and which adds no data size.
		writeBlock(new CupertinoTSHolder(18, -1, header, 0, header.length, startTimecode, startTimecode90));

		if (enableDataEvents && headerFrames != null && !headerFrames.isEmpty())
			writeID3(headerFrames, startTimecode, startTimecode90);

		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			// Type 8 holders are audio and are pooled. With a group count of 3, five audio holders
			// give one block of 3 and, at the next flush, one block of 2.
			if (holder.getType() == 8)
			{
				if (audioGroup == null)
					audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, holder.getTimecode(), holder.getTimecode90());
				audioGroup.addHolder(holder);
				if (audioGroup.getPacketCount() >= audioGroupCount)
					flushAudio();
			}
			else if (holder.getType() == 9)
			{
				// Pending audio is written before any video block so the block order follows the
				// timeline.
				flushAudio();
				// Codec config packets only update the packetizer's state and produce no block.
				if (FLVUtils.isVideoCodecConfig(packet))
					tsPacketizer.videoCodecConfigIngest(packet);
				else
				{
					byte[] buf = tsPacketizer.videoPacketToTS(holder);
					// A null result means the packetizer produced nothing for this frame, and the
					// frame is skipped.
					if (buf != null)
					{
						CupertinoTSHolder tsHolder = new CupertinoTSHolder(9, videoCodec, buf, 0, buf.length, holder.getTimecode(), holder.getTimecode90());
						tsHolder.setDataLen(holder.getDataLen());
						tsHolder.setKey(FLVUtils.isVideoKeyFrame(packet));
						writeBlock(tsHolder);
					}
				}
			}
		}
		// Writes the last partial audio group, if any, before the footer.
		flushAudio();

		if (enableDataEvents && footerFrames != null && !footerFrames.isEmpty())
		{
			long endTimecode = indexItem.getStopTimecode();
			// The footer is placed at the item's stop time, converted to 90 kHz with the same
			// offset used for the packets.
			writeID3(footerFrames, endTimecode, endTimecode * 90L + offset90);
		}
		// Dropped so the instance keeps no reference to the chunk after the call.
		this.chunk = null;
	}

	/**
	 * Converts the pending group into one block using the converter that matches the stream mode,
	 * with TS as the fallback, and then clears the group. It does nothing when no group is
	 * pending.
	 */
	private final void flushAudio()
	{
		if (audioGroup == null)
			return;

		byte[] buf = null;
		List<CupertinoPacketHolder> holders = audioGroup.getHolders();
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			buf = tsPacketizer.audioPacketsToMP3(holders);
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			buf = tsPacketizer.audioPacketsToAAC(holders);
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
			buf = tsPacketizer.audioPacketsToAC3(holders);
		else
			buf = tsPacketizer.audioPacketsToTS(holders);

		if (buf != null)
		{
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(8, audioCodec, buf, 0, buf.length, audioGroup.getTimecode(), audioGroup.getTimecode90());
			tsHolder.setDataLen(audioGroup.getDataLen());
			writeBlock(tsHolder);
		}
		// Cleared even when the converter returned null, so those holders are dropped rather than
		// retried.
		audioGroup = null;
	}

	/**
	 * In TS mode the frames are wrapped as TS data at timecode90; in the audio formats the
	 * serialized ID3 bytes are added as they are.
	 */
	private final void writeID3(ID3Frames frames, long timecode, long timecode90)
	{
		byte[] buf = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			buf = tsPacketizer.dataPacketsToTS(frames, timecode90);
		else
			buf = frames.serialize(true, true, 0);
		if (buf != null)
			writeBlock(new CupertinoTSHolder(18, -1, buf, 0, buf.length, timecode, timecode90));
	}

	/**
	 * Updates the chunk's counts and first timecodes by block type, then appends the slice and
	 * adds its dataLen to the chunk's data size.
	 */
	private final void writeBlock(CupertinoTSHolder tsHolder)
	{
		switch (tsHolder.getType())
		{
			case 8:
				chunk.incAudioCount();
				chunk.newAudioTimecode(tsHolder.getTimecode());
				break;
			case 9:
				chunk.incVideoCount();
				if (tsHolder.isKey())
					chunk.incVideoKeyCount();
				chunk.newVideoTimecode(tsHolder.getTimecode());
				break;
			default:
				break;
		}
		chunk.addBlock(tsHolder.getBlock(), tsHolder.getOffset(), tsHolder.getLen());
		chunk.incDataSize(tsHolder.getDataLen());
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	/**
	 * Turns data events on or off both here and in the TS packetizer, so both stay in step.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	/**
	 * When false, holder times are left unshifted and the empty-chunk start is startTimecode*90
	 * alone.
	 */
	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}
}
