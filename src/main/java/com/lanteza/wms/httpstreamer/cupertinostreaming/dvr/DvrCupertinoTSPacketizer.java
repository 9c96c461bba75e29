/*
 * Turns DVR packet holders into MPEG-TS byte blocks and appends them to a chunk, always holding
 * one block back as pending. init stores the track settings and queues a header block: a TS header
 * for track type 1, or an audio ID3 tag header for types 2 to 4. Each addToChunk call converts
 * audio (type 8) or video (type 9) packets, queues the result and writes the previously pending
 * block to the chunk. Holding one block back lets chunk encryption learn whether the block it
 * encrypts is the last one. Call setEncryptor before init, because the header's encryption frame
 * depends on it. The last queued block reaches the chunk only when swapPendingHolder is called
 * again.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class DvrCupertinoTSPacketizer {
	
	private static final Class<DvrCupertinoTSPacketizer> CLASS = DvrCupertinoTSPacketizer.class;
	/**
	 * Passed as the first format argument of the encryption-error log message.
	 */
	private static final Object ENC_ERROR_ARG = Base64.lastIndexOf(3 * 45, "");

	/**
	 * Owns the TS conversion state, such as ingested video codec config and counters, which
	 * persists across addToChunk calls.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * The block waiting to be written; it is flushed only when the next block, or null, arrives.
	 */
	private CupertinoTSHolder pendingHolder = null;
	private ICupertinoEncryptor encryptor;
	private LiveStreamPacketizerCupertinoChunk chunk;
	private DvrPlayerAdapterContextCupertino context;
	private int trackType;
	private int trackId;
	private MediaCodecInfoVideo videoInfo;
	private int audioTrackId;
	private MediaCodecInfoAudio audioInfo;
	
    /**
     * Static, so the cap of 8 logged encryption errors is shared by every instance for the life of
     * the class.
     */
    private static int errorCount = 0;

	public DvrCupertinoTSPacketizer() {
	}

	public void init(LiveStreamPacketizerCupertinoChunk chunk,DvrPlayerAdapterContextCupertino context,int trackType,int trackId,MediaCodecInfoVideo videoInfo,int audioTrackId,MediaCodecInfoAudio audioInfo,long timecode)
	{
		this.chunk = chunk;
		this.context = context;
		this.trackType = trackType;
		this.trackId = trackId;
		this.videoInfo = videoInfo;
		this.audioTrackId = audioTrackId;
		this.audioInfo = audioInfo;
		
		byte[] tsHeader = buildChunkHeader(context,trackType,trackId,videoInfo,audioTrackId,audioInfo,timecode);
		// Track types other than 1 to 4 give no header, so nothing is queued. The header uses
		// holder type 18, which writeHolderToChunk counts as neither audio nor video. The 90 kHz
		// time is timecode times 90, so 1000 becomes 90000.
		if(tsHeader!=null)
			swapPendingHolder(new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode * 90L), false);

	}

	/**
	 * enc must not be null. Sample encryptors go to the packetizer to encrypt inside the TS data;
	 * any other encryptor clears the packetizer's encryptor, and swapPendingHolder encrypts whole
	 * blocks when it is a chunk encryptor.
	 */
	public void setEncryptor(ICupertinoEncryptor enc) {
		this.encryptor = enc;
		if(enc.isSampleEncryptor())
			packetizer.setEncryptor(enc);
		else
			packetizer.setEncryptor(null);
	}

	/**
	 * Packet types other than 8 and 9 are ignored and leave the pending block in place.
	 */
	public void addToChunk(CupertinoPacketHolder pktHolder, int audioType) {
		
		if (pktHolder == null || packetizer == null)
			return;
		
		CupertinoTSHolder newTSHolder = null;

		if (pktHolder.getType() == 8) {

			byte[] tsPktMsg = null;

			// audioType picks the output: 2 is MP3, 3 is AAC, 4 is AC3, and any other value is
			// generic TS audio.
			if (audioType == 2)
			{
				tsPktMsg = packetizer.audioPacketsToMP3(pktHolder.getHolders());
			}
			else if (audioType == 3)
			{
				tsPktMsg = packetizer.audioPacketsToAAC(pktHolder.getHolders());
			}
			else if (audioType == 4)
			{
				tsPktMsg = packetizer.audioPacketsToAC3(pktHolder.getHolders());
			}
			else
			{
				tsPktMsg = packetizer.audioPacketsToTS(pktHolder.getHolders());
			}

			// When conversion returns null, the swap still flushes the pending block but leaves
			// nothing pending. Passing null also marks the flushed block as final for chunk
			// encryption.
			if (tsPktMsg != null)
			{
				newTSHolder = new CupertinoTSHolder(8, pktHolder.getCodec(), tsPktMsg, 0, tsPktMsg.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
				// Keeps the source payload size, not the TS size, so that writeHolderToChunk adds
				// the media byte count to the chunk.
				newTSHolder.setDataLen(pktHolder.getDataLen());
			}

			swapPendingHolder(newTSHolder, false);

		} else if (pktHolder.getType() == 9) {

			// Codec config packets only feed the packetizer: they produce no block and do not
			// flush the pending one.
			if (pktHolder.isCodecConfig())
			{
				packetizer.videoCodecConfigIngest(pktHolder.getPacket());
			}
			else
			{
				byte[] tsPktMsg = packetizer.videoPacketToTS(pktHolder);
				if (tsPktMsg != null)
				{
					newTSHolder = new CupertinoTSHolder(9, pktHolder.getCodec(), tsPktMsg, 0, tsPktMsg.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
					newTSHolder.setDataLen(pktHolder.getDataLen());
					newTSHolder.setKey(pktHolder.isKey());
				}

				swapPendingHolder(newTSHolder, false);
			}

		}
	}


	private final byte[] buildChunkHeader(DvrPlayerAdapterContextCupertino context,int trackType,int trackId,MediaCodecInfoVideo videoInfo,int audioTrackId,MediaCodecInfoAudio audioInfo,long timecode)
	{
		byte[] tsHeader = null;
		// Reads the current encryptor, so the header reflects whatever setEncryptor set before
		// init.
		boolean addEncryptionFrame = encryptor!=null && encryptor.isSampleEncryptor();
		
		if(trackType == 1)
		{
        	// Counters are reset only when the context asks for it, so each chunk's TS starts its
        	// counters afresh.
        	if(context!=null && context.onChunkStartResetCounter)
        		packetizer.resetCounters();

        	tsHeader = packetizer.getTSHeader(trackId,videoInfo, audioTrackId, audioInfo,addEncryptionFrame);
		}
		else if(trackType == 3 || trackType == 2 || trackType == 4)
		{
			tsHeader = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90L, audioTrackId, audioInfo,addEncryptionFrame);
		}

		return tsHeader;
	}
	
	
	/**
	 * Encrypts the pending holder if chunk encryption is on, writes it to the chunk
	 * (not at all if it fails to encrypt) and makes nextHolder the pending one.
	 */
	final void swapPendingHolder(CupertinoTSHolder nextHolder, boolean isVideo) {
		// The first call only stores nextHolder, since there is nothing to flush yet.
		if (pendingHolder != null) {
			if(encryptor!=null && encryptor.isChunkEncryptor()) {
				byte[] block = pendingHolder.getBlock();
				int offset = pendingHolder.getOffset();
				int len = pendingHolder.getLen();

				byte[] encBlock = null;
				try {
					// The last argument is true when no block follows, which tells the encryptor
					// that this is the final block.
					encBlock = encryptor.encryptChunk(block, offset, len, nextHolder == null);
				} catch (Exception e) {
					if(errorCount<8) {
		        		WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(7 * 47, ""), ENC_ERROR_ARG, offset,len, e.getMessage()), e);
		        		errorCount++;
		        		e.printStackTrace();
					}
				}

				if(encBlock!=null) {
					pendingHolder.setBlock(encBlock);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(encBlock.length);
				} else {
					// When encryption fails or returns null, the pending block is dropped rather
					// than written unencrypted; writeHolderToChunk ignores null.
					pendingHolder = null;
				}
			}

			writeHolderToChunk(pendingHolder);
			pendingHolder = null;
		}
		pendingHolder = nextHolder;
	}

	/**
	 * @param nextHolder - ts holder to write
	 */
	private final void writeHolderToChunk(CupertinoTSHolder nextHolder) {
		
		if (chunk == null || nextHolder == null)
			return;
		
		byte[] block = nextHolder.getBlock();

		// Only audio (8) and video (9) blocks update the chunk's counts; key frames are also
		// counted separately.
		switch (nextHolder.getType()) {
		case 8:
			chunk.incAudioCount();
			break;
		case 9:
			chunk.incVideoCount();
			if (nextHolder.isKey())
				chunk.incVideoKeyCount();
			break;
		default:
			break;
		}
		int offset = nextHolder.getOffset();
		int len = nextHolder.getLen();
		chunk.addBlock(block, offset, len);
		chunk.incDataSize(nextHolder.getDataLen());
	}

}
