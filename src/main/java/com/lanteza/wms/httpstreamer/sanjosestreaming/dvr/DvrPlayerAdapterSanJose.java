/*
 * Turns recorded DVR stream data into what an HTTP fragment-streaming client requests: a binary
 * bootstrap atom that describes fragment runs, text manifests for one or several bitrates, and
 * media chunks built from stored audio, video and data chunks. The playlist paths convert the
 * request into the manifest's time scale and fetch manifest entries through the base class.
 * buildABST and the multibitrate manifest then shift those entries through the alignment, and
 * per-request settings come from a context built from DVR properties. Chunk conversion parses
 * stored chunks into AMF packets, sorts them by time and wraps each in a holder. Each holder
 * becomes a block that is encrypted when an encryptor is set and appended to a chunk, which counts
 * audio frames, video frames and key frames.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * Every logger lookup in this class passes this class object to WMSLoggerFactory, including
	 * the copy held in logCallerClass.
	 */
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	
	public final static String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * When non-null, encryptAndAppend replaces each block with the encryptor's output before it
	 * reaches the chunk. When null, blocks are appended as they are.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Written as the 4-byte bootstrap info version of each atom buildABST writes, then
	 * incremented, so successive bootstraps from one adapter instance carry rising values. Past
	 * Integer.MAX_VALUE it wraps to negative by Java int arithmetic.
	 */
	private int sequenceCounter = 0;
	
	/**
	 * Starts from the base class's debug flag. When a streamer context is given, a boolean
	 * property from that context's properties can override it, and the base value is the default
	 * when the property is absent.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
        boolean isDebug = super.isDebug(httpStreamerCtx);
        if(httpStreamerCtx != null)
        {
            WMSProperties props = httpStreamerCtx.getProperties();
            isDebug = props.getPropertyBoolean(JSON.endsWith("", 29 * 47), isDebug);
        }
        return isDebug;
	}
	
	/**
	 * Converts a packet holder into a block with holderToRTMPBlock and hands it to
	 * encryptAndAppend. Audio (type 8) and video (type 9) holders flagged as codec config are
	 * dropped here. Holders of any other type pass regardless of that flag. A null block skips the
	 * holder silently.
	 */
	private final void appendPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		SanJoseTSHolder tsHolder = null;
		
		if (holder.getType() == 8)
		{
			// Config packets read from stored chunks are flagged by createPacketHolder and
			// skipped. The holders from generateAudioConfigHolder and generateVideoConfigHolder
			// are built with the flag false, so they pass and become the chunk's only config
			// frames.
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if(block != null)
				{
    				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
    				// The data length comes from the holder, not from the block, because
    				// addHolderToChunk adds dataLen to the chunk's data size and the block length
    				// can differ from it.
    				tsHolder.setDataLen(holder.getDataLen());
    				this.encryptAndAppend(chunk, tsHolder);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if(block != null)
				{
    				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
    				tsHolder.setDataLen(holder.getDataLen());
    				// Only video holders carry the key-frame flag forward, so addHolderToChunk can
    				// count key frames separately.
    				if (holder.getType() == 9)
    					tsHolder.setKey(holder.isKey());
    				this.encryptAndAppend(chunk, tsHolder);
				}
			}
		}
		else
		{
			// Any other type, for example data packets from the metadata chunk, is appended
			// without a config check.
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if(block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				this.encryptAndAppend(chunk, tsHolder);
			}
		}
	}	

	/**
	 * With an encryptor, the holder's byte range is swapped for the encrypted array, the offset is
	 * reset to 0 and the length is set to the array's length. If encryption returns null, the
	 * holder is dropped rather than appended unencrypted. Without an encryptor the holder goes to
	 * addHolderToChunk unchanged. A null holder is ignored.
	 */
	private final void encryptAndAppend(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (tsHolder == null)
			return;
		if (this.encryptor != null)
		{
			// encrypt, set the encrypted array into tsHolder and set the
			// location (offset, len) of the encrypted bytes
			byte[] block = tsHolder.getBlock();
			int offset = tsHolder.getOffset();
			int len = tsHolder.getLen();
			block = this.encryptor.encryptChunk(block, offset, len, true);
			if(block != null)
			{
    			// The length is taken from the new array so that addHolderToChunk appends the
    			// whole encrypted result starting at offset 0.
    			tsHolder.setBlock(block);
    			tsHolder.setOffset(0);
    			tsHolder.setLen(block.length);
			}
			else
				return;
		}
		
		this.addHolderToChunk(chunk, tsHolder);
	}

	/**
	 * adds the SanJoseTSHolder block to the chunk and updates the chunk's
	 * counters
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		// A null chunk makes this a no-op. The holder is non-null here because encryptAndAppend
		// returns early on null.
		if(chunk == null)
			return;
		// The appended range is the holder's offset and len, while the data-size counter grows by
		// its dataLen, so the block total and the data size can differ.
		byte[] block = tsHolder.getBlock();
		// bump the type count
		switch (tsHolder.getType())
		{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				// A key frame raises both the video count and the key count. Other types, such as
				// data, change neither counter but are still appended.
				chunk.incVideoCount();
				if (tsHolder.isKey())
					chunk.incVideoKeyCount();
				break;
			default:
				break;
		}

		// append the block
		chunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
		// increment the data size
		chunk.incDataSize(tsHolder.getDataLen());
	}

	/**
	 * Builds the bootstrap for one stream of a multibitrate set. It converts the request into the
	 * manifest's time scale and fetches entries with false as the third getEntries argument, where
	 * getPlaylistAbst passes true. buildABST then receives the original request and the alignment,
	 * which it uses to shift entries. A missing store, missing manifest or empty entry list gives
	 * null. Any exception is logged with the store's context string and also gives null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment manifestAlignment)
	{
		try
		{
			if(dvrStore == null)
				return null;
			
			List<DvrManifestEntry> dvrEntries = null;
			if(manifestAlignment != null)
			{
				manifestAlignment.get(dvrStore.getStreamName());
			}
			
			IDvrManifest dvrManifest = dvrStore.getManifest();
			if(dvrManifest == null)
				return null;
			
			DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
			dvrEntries = getEntries(dvrStore, dvrPlaylistRequest, false);
			if(dvrEntries == null || dvrEntries.isEmpty())
				return null;

			// The unconverted request goes on because buildABST passes it to the shifting step and
			// reads its live flag.
			return buildABST(httpStreamerCtx, dvrStore, dvrEntries, dvrStore.getStreamName(), playlistRequest, manifestAlignment);
		}
		catch (Exception e)
		{
			Class<DvrPlayerAdapterSanJose> logCallerClass = DvrPlayerAdapterSanJose.logClass;
			WMSLogger logger = WMSLoggerFactory.getLogger(logCallerClass);
			logger.error(String.format(JSON.endsWith("", -35 - -32), Base64.lastIndexOf(73 - 46, ""), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Single-bitrate counterpart of getMultiBitratePlaylistAbst. The steps are the same, but no
	 * alignment is passed to buildABST and getEntries receives true as its third argument. It has
	 * the same null returns and the same exception logging.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		try
		{
			if(dvrStore == null)
				return null;

			IDvrManifest dvrManifest = dvrStore.getManifest();
			if(dvrManifest == null)
				return null;

			DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, dvrPlaylistRequest, true);
			if(dvrEntries == null || dvrEntries.isEmpty())
				return null;

			return buildABST(httpStreamerCtx, dvrStore, dvrEntries, dvrStore.getStreamName(), playlistRequest, null);
		}
		catch (Exception e)
		{
			Class<DvrPlayerAdapterSanJose> logCallerClass = DvrPlayerAdapterSanJose.logClass;
			WMSLogger logger = WMSLoggerFactory.getLogger(logCallerClass);
			logger.error(String.format(JSON.endsWith("", 6 - 55), Base64.lastIndexOf(3 * 11, ""), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pairs bootstrap bytes with a time range. A value of -1 in timeStart or timeEnd means no time
	 * was set.
	 */
	class ABSTData
	{
		byte bytes[] = null;

		long timeStart = -1;
		long timeEnd = -1;
	}
	
	/**
	 * Describes a range inside a metadata block. block is the whole array, boffset the start and
	 * bsize the length of the part that extractDimensions parses and the manifests Base64-encode.
	 * hasMetaBlock treats a null block or a bsize of 0 or less as no metadata.
	 */
	class MetaBlockHolder
	{
		public byte[] block = null;
		public int boffset = 0;
		public int bsize = 0;
	}
	
	/**
	 * Width and height, where 0 means unknown; the manifests emit dimensions only when both are
	 * positive. The constructor takes height first and width second.
	 */
	class DimensionHolder
	{
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
		public int width = 0;
		public int height = 0;
	}

	/**
	 * Compresses shifted entries into fragment runs. A run starts at the first entry and whenever
	 * an entry's duration differs from the duration that opened the current run by more than the
	 * variance. Otherwise the entry joins that run. Example: durations 2000, 2000, 2010, 4000 with
	 * variance 20 give two runs, opening at entries 0 and 3. totalDuration sums every entry,
	 * whether or not it opened a run.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> dvrEntries, int fragmentDurationVariance)
	{
		FragmentEntries entries = new FragmentEntries();
		
		long totalDuration = 0;
		long previousDuration = -1;
		
		for (DvrMbrShiftedEntry dvrEntry : dvrEntries)
		{
			long currentDuration = dvrEntry.stop-dvrEntry.start;
			totalDuration += currentDuration;
			
			// Add 1 fragment for all fragments of the same duration
			if(previousDuration == -1 || Math.abs(currentDuration-previousDuration) > fragmentDurationVariance)
			{
				long fragmentStartTime = dvrEntry.start;
				// Fragment ids are 1-based: entry index 0 becomes fragment 1. Start and duration
				// stay in entry units, and buildABST scales them when writing.
				FragmentEntry entry = new FragmentEntry(dvrEntry.index+1L, fragmentStartTime, currentDuration);
				entries.entries.add(entry);

				previousDuration = currentDuration;
			}
		}
		
		entries.totalDuration = totalDuration;

		return entries;
	}
	
	/**
	 * One fragment run: the id of its first fragment, plus its start time and the duration shared
	 * by its fragments, both unscaled.
	 */
	protected class FragmentEntry
	{
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		public long id = 0;
		public long startTime = 0;
		public long duration = 0;
		
		@Override
		public String toString() 
		{
			return String.format(Base64.lastIndexOf(1002 / 224, ""), this.id, this.startTime, this.duration);
		}
	}
	
	/**
	 * The runs produced by buildFragmentEntries, with the summed duration of all input entries,
	 * not just the run openers.
	 */
	protected class FragmentEntries
	{
		public long totalDuration = 0;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		
		@Override
		public String toString() 
		{
			return String.format(JSON.endsWith("", 114 + 71), this.entries.size(), this.totalDuration);
		}
	}
	
	/**
	 * Writes a bootstrap atom in two passes. First it totals the exact byte size of every field,
	 * then writes the fields into a buffer of that size. The outer atom and the nested segment and
	 * fragment tables each get a 4-byte size placeholder whose position is recorded. writeAtomSize
	 * fills each placeholder once its content is written. Times are scaled by maxCacheSize/1000,
	 * and maxCacheSize itself is written as the timescale. Empty input, failed shifting or any
	 * exception gives null.
	 */
	private final byte[] buildABST(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment manifestAlignment)
	{
		byte[] abstBytes = null;
		boolean isDebug = this.isDebug(httpStreamerCtx);
		
		if(CollectionUtils.isEmpty(dvrEntries) || dvrStore == null)
			return null;

		DvrPlayerAdapterContextSanJose context = this.createContext(httpStreamerCtx);
		
		// Example: a maxCacheSize of 90000 gives a factor of 90.0, so an entry start of 2000 is
		// written as 180000. A value of 1000 leaves times unchanged.
		double durationCorrection = 1.0 * context.maxCacheSize / 1000.0;
		
		// Shifting applies the alignment, when one is given, for this stream. An empty result is
		// logged in detail only when isMbrDebugOnEmptyShiftedEntries allows it, and null is
		// returned either way.
		List<DvrMbrShiftedEntry> shiftedDvrEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStore, dvrEntries, playlistRequest, manifestAlignment); 
		if(CollectionUtils.isEmpty(shiftedDvrEntries))
		{
			if(isMbrDebugOnEmptyShiftedEntries(httpStreamerCtx))
			{
				logDetailsWhenShiftingFails(dvrStore, dvrEntries, playlistRequest, manifestAlignment);
			}
			return null;
		}
		
		int fragEntryCount = shiftedDvrEntries.size();
		// The atom is marked live only when the request is live and the store is live. dvrStore is
		// non-null at this point because of the check above.
		boolean isLive = playlistRequest.isLiveRequest();
		if(dvrStore != null)
			isLive = isLive && dvrStore.isLive();
		
		SanJoseRandomAccessBuffer randomAccessBuf = null;

		long timeStart = -1;
		long timeEnd = -1;
		try
		{
			String streamNameStr = streamName;
			String dvrInfo = Base64.lastIndexOf(66 + 39, "");
			String multiMediaContentTypeStr = "";
			String multiMediaLanguageStr = "";
			String segmentPathStr = "";
			String fragmentPathStr = "";

			// One stream means the segment run table holds one 8-byte entry. The sizing below and
			// the write loop both depend on this count.
			int streamCount = 1;
			
			// The last entry's start becomes the atom's current media time. The first entry is
			// used only for debug logging.
			DvrMbrShiftedEntry firstEntry = shiftedDvrEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedDvrEntries.get(fragEntryCount-1);
			if(isDebug)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.lastIndexOf(47 + 45, ""), dvrStore.getContextStr(), firstEntry));
				logger.info(String.format(JSON.endsWith("", 45 * 37), dvrStore.getContextStr(), lastEntry));
			}
			
			
			// size up the abst atom bytes

			// begin abst header
			int abstSize = 0;
			// Each addition here must match a write in the second pass byte for byte. The buffer
			// is allocated at exactly this total, so a field added to one pass but not the other
			// breaks the layout.
			abstSize += 8; // size and type
			abstSize += 4; // version and flags
			abstSize += 4; // bootstrap info version
			abstSize += 1; // abstFlags
			abstSize += 4; // timescale
			abstSize += 8; // current media time
			abstSize += 8; // smpteTimeCode
			// end abst header
			
			// start session id
			abstSize += SanJoseUtilities.getABSTStringLength(streamNameStr);
			// These three one-byte fields correspond to the writes of 1, 0 and 1 after the stream
			// name.
			abstSize += 1; // moovLength
			abstSize += 1; // moofLength
			abstSize += 1; // metaDataLength
			abstSize += SanJoseUtilities.getABSTStringLength(dvrInfo);
			abstSize += SanJoseUtilities.getABSTStringLength(multiMediaContentTypeStr);
			abstSize += SanJoseUtilities.getABSTStringLength(multiMediaLanguageStr);
			// end session id

			// begin start segment run table
			abstSize += 1; // asrtCount
			abstSize += 8; // asrt size and type
			abstSize += 4; // asrt version and flags
			{
				abstSize += 1; // qualityEntryCount
				abstSize += SanJoseUtilities.getABSTStringLength(segmentPathStr);
				abstSize += 4; // segmentRunEntryCount
				// Adds 8 bytes per segment run entry, a 4-byte first segment and a 4-byte fragment
				// count; with one stream this is 8.
				abstSize += (streamCount << 3); // segmentRunEntryCount*8 (2*int32)
			}
			// end start segment run table

			// begin fragment run table
			abstSize += 1; // afrtCount (serve only 1)
			abstSize += 8; // afrt size and type
			abstSize += 4; // afrt version and flags
			{
				abstSize += 4; // timeScale
				abstSize += 1; // qualityEntryCount
				abstSize += SanJoseUtilities.getABSTStringLength(fragmentPathStr);
				abstSize += 4; // fragmentRunEntryCount
				// runs
				abstSize += (fragEntryCount << 4); // afrtRuns*16
			}
			// end fragment run table

			// allocate the necessary byte array
			randomAccessBuf = new SanJoseRandomAccessBuffer(abstSize);

			// begin abst header
			long fragSizePos = 0;
			// Recorded before anything is written, so the final writeAtomSize call can place the
			// whole atom's size at offset 0.
			fragSizePos = randomAccessBuf.getFilePointer();
			byte intBytes[] = new byte[4]; // reuseable buffer that will store upto a 4-byte int
			byte quadBytes[] = new byte[8]; // reuseable buffer that will store upto a 8-byte long

			// intBytes is still all zeros here, so the placeholder is zero until writeAtomSize
			// replaces it.
			randomAccessBuf.write(intBytes); // atom size placeholder, filled in by writeAtomSize
			randomAccessBuf.write(JSON.endsWith("", 26 - -14).getBytes());
			
			// Writes a version byte of 1, then three zero flag bytes, together matching the 4
			// bytes counted for version and flags.
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			randomAccessBuf.write(intBytes, 0, 1);

			BufferUtils.longToByteArray(0, intBytes, 0, 3);
			randomAccessBuf.write(intBytes, 0, 3);

			// Post-increment: this atom gets the current counter value and the next call gets one
			// more.
			BufferUtils.intToByteArray(this.sequenceCounter++, intBytes, 0, 4);
			randomAccessBuf.write(intBytes);

			int playbackMode = 0;
			boolean streamIsLive = true;
			// Packs one byte: playbackMode in the top two bits, 32 for a live request on a live
			// store, and 1 for streamIsLive. With mode 0 and streamIsLive fixed true, the value is
			// 33 for live and 1 otherwise.
			int abstFlags = (playbackMode << 6) + (isLive ? 32 : 0) + (streamIsLive ? 1 : 0);
			if(isDebug)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.lastIndexOf(5 * 41, ""), dvrStore.getContextStr(), playbackMode, isLive, streamIsLive, abstFlags));
			}
			
			// Only the low byte is written, matching the single byte counted for abstFlags.
			BufferUtils.intToByteArray(abstFlags, intBytes, 0, 1);
			randomAccessBuf.write(intBytes, 0, 1);

			// maxCacheSize goes out as the 4-byte timescale, so clients interpret every scaled
			// time in this atom in those units.
			BufferUtils.longToByteArray(context.maxCacheSize, quadBytes, 0, 4);
			randomAccessBuf.write(quadBytes, 0, 4);

			// this is the latest fragment's start time, scaled
			long mediaTime = Math.round(lastEntry.start * durationCorrection);
			BufferUtils.longToByteArray(mediaTime, quadBytes, 0, 8);
			randomAccessBuf.write(quadBytes);
			if(isDebug)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.lastIndexOf(590 / 121, ""), dvrStore.getContextStr(), mediaTime));
			}
			
			// Eight zero bytes for the SMPTE time code.
			BufferUtils.longToByteArray(0, quadBytes, 0, 8);
			randomAccessBuf.write(quadBytes);
			// end abst header

			// write session id
			randomAccessBuf.write(streamNameStr.getBytes());
			// A zero byte terminates each string field, here and after the strings below.
			randomAccessBuf.write(0);

			randomAccessBuf.write(1); // moovLength
			randomAccessBuf.write(0); // moofLength

			randomAccessBuf.write(1); // metaDataLength
			
			randomAccessBuf.write(dvrInfo.getBytes());
			randomAccessBuf.write(0);
			randomAccessBuf.write(multiMediaContentTypeStr.getBytes());
			randomAccessBuf.write(0);
			randomAccessBuf.write(multiMediaLanguageStr.getBytes());
			randomAccessBuf.write(0);

			// write start segment run table
			randomAccessBuf.write(1); // asrtCount // should be 1
			// Recorded so that writeAtomSize can fill the segment run table's size once its
			// entries are written.
			long asrtSizePos = randomAccessBuf.getFilePointer();
			
			// This placeholder reuses intBytes, which still holds the low bytes of the last
			// conversion. writeAtomSize overwrites it at the end of the table.
			randomAccessBuf.write(intBytes); // atom size placeholder, filled in by writeAtomSize
			randomAccessBuf.write(Base64.lastIndexOf(873 / 189, "").getBytes());

			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			randomAccessBuf.write(intBytes, 0, 1);

			// streamIsLive is fixed true in this method, so these three flag bytes always encode
			// 1.
			BufferUtils.longToByteArray(streamIsLive ? 1 : 0, intBytes, 0, 3);
			randomAccessBuf.write(intBytes, 0, 3);

			randomAccessBuf.write(1); // qualityEntryCount

			// qualityModifier
			randomAccessBuf.write(segmentPathStr.getBytes());
			randomAccessBuf.write(0);

			BufferUtils.longToByteArray(streamCount, intBytes, 0, 4);
			randomAccessBuf.write(intBytes);
			
			// With one stream, a single entry declares that segment 1 holds fragEntryCount
			// fragments. For example, 30 shifted entries give the pair 1 and 30, even when fewer
			// runs are written below.
			int firstFragment = 1;
			int fragmentsPerSegment = fragEntryCount;
			for (int i = 0; i < streamCount; i++)
			{
				if(isDebug)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.info(String.format(JSON.endsWith("", 53 * 31), dvrStore.getContextStr(), i, firstFragment, fragmentsPerSegment));
				}
				
				BufferUtils.longToByteArray(firstFragment, intBytes, 0, 4);
				randomAccessBuf.write(intBytes);
				BufferUtils.longToByteArray(fragmentsPerSegment, intBytes, 0, 4);
				randomAccessBuf.write(intBytes);

				firstFragment++;
			}
			// The segment table is complete, so its size is filled in before the fragment table
			// starts.
			randomAccessBuf.writeAtomSize(asrtSizePos);

			// write fragment run table
			randomAccessBuf.write(1); // afrtCount

			// Same placeholder technique as the segment table, closed by writeAtomSize at the end.
			long afrtSizePos = randomAccessBuf.getFilePointer();
			randomAccessBuf.write(intBytes);
			randomAccessBuf.write(Base64.lastIndexOf(1442 / 222, "").getBytes());

			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			randomAccessBuf.write(intBytes, 0, 1);

			BufferUtils.longToByteArray(streamIsLive ? 1 : 0, intBytes, 0, 3);
			randomAccessBuf.write(intBytes, 0, 3);

			// timeScale
			BufferUtils.intToByteArray(context.maxCacheSize, intBytes, 0, 4);
			randomAccessBuf.write(intBytes);

			// qualityEntry
			randomAccessBuf.write(1);
			randomAccessBuf.write(fragmentPathStr.getBytes());
			randomAccessBuf.write(0);

			// cacheDurationSeconds from the context serves as the allowed duration difference
			// between entries of one run and is compared directly with unscaled entry durations.
			FragmentEntries fragmentEntries = this.buildFragmentEntries(shiftedDvrEntries, context.cacheDurationSeconds);
			
			// This count is the number of runs, which can be smaller than the shifted entry count
			// reserved in the sizing pass.
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), intBytes, 0, 4);
			randomAccessBuf.write(intBytes);

			for (FragmentEntry entry : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(entry.id, intBytes, 0, 4);
				randomAccessBuf.write(intBytes);
				
				// Example: a run start of 4000 and a duration of 2000 with a factor of 90.0 are
				// written as 360000 and 180000. The duration is rounded and then cast to a 4-byte
				// int.
				long entryStartTime = Math.round(entry.startTime * durationCorrection);
				int entryDuration  = (int)Math.round(entry.duration * durationCorrection);
				if(isDebug)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.info(String.format(JSON.endsWith("", -28 - -48), dvrStore.getContextStr(), entry.id, entry.startTime, entryStartTime, entry.duration, entryDuration));
				}
				
				BufferUtils.longToByteArray(entryStartTime, quadBytes, 0, 8);
				randomAccessBuf.write(quadBytes);
				BufferUtils.intToByteArray(entryDuration, intBytes, 0, 4);
				randomAccessBuf.write(intBytes);
			}
			
			if(isDebug)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.lastIndexOf(8 + 45, ""), dvrStore.getContextStr(), fragmentEntries.totalDuration));
			}
			
			// The inner table's size is written first, then the outer atom's, both after every
			// write, so the outer size covers the nested tables.
			randomAccessBuf.writeAtomSize(afrtSizePos);
			randomAccessBuf.writeAtomSize(fragSizePos);
			randomAccessBuf.close();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.error(String.format(Base64.lastIndexOf(23 + 108, ""), JSON.endsWith("", 39 * 5), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (randomAccessBuf != null)
		{
			ABSTData abstData = new ABSTData();
			abstData.bytes = randomAccessBuf.toArray();
			abstData.timeStart = timeStart;
			abstData.timeEnd = timeEnd;
		}

		// The returned bytes are the buffer's contents after close. Callers receive null only from
		// the early returns or the exception path.
		abstBytes = randomAccessBuf.toArray();
		
		return abstBytes;
	}

	/**
	 * Builds one media chunk from up to three stored chunks and returns it, or null when the store
	 * is missing or no audio or video pair exists. Timing comes from the video entry when present,
	 * otherwise from the audio entry. The chunk starts with an 8-byte data holder, followed by
	 * synthesized AVC and AAC config holders. Then come all audio, video and data packets, sorted
	 * by time. At the end the first four bytes of the first block are overwritten with the chunk's
	 * total size.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, int chunksize, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry metaEntry, DvrChunk metaChunk, long playlistStart)
	{
		if(dvrStore == null)
			return null;

		boolean isDebug = isDebug(httpStreamerCtx);
		if(isDebug)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(JSON.endsWith("", -58 - -56), Base64.lastIndexOf(5 - -4, ""), dvrStore.getContextStr(), chunksize, videoEntry, audioEntry, metaEntry, playlistStart));
		}
		boolean hasVideoChunk = false;
		boolean hasAudioChunk = false;
		boolean hasMetaChunk = false;

		if (videoEntry != null && videoChunk != null)
			hasVideoChunk = true;
		
		if (audioEntry != null && audioChunk != null)
			hasAudioChunk = true;
		
		// Metadata alone is not enough for a chunk; at least one audio or video entry must come
		// with its chunk.
		if (hasAudioChunk == false && hasVideoChunk == false)
			return null;

		if (metaEntry != null && metaChunk != null)
			hasMetaChunk = true;

		long startTc = 0;
		long stopTc = 0;
		SanJoseTSHolder tsHolder = null;
		
		int streamMode = 1;
		
		if(hasVideoChunk)
		{
			if (videoEntry != null)
			{
				startTc = videoEntry.getStartTimecode();
				stopTc = videoEntry.getStopTimecode();
			}
		}
		else if(hasAudioChunk)
		{
			if (audioEntry != null)
			{
				startTc = audioEntry.getStartTimecode();
				stopTc = audioEntry.getStopTimecode();
			}
		}
		

		LiveStreamPacketizerSanJoseChunk tsChunk = new LiveStreamPacketizerSanJoseChunk(chunksize);
		// Example: an entry running from 10000 to 12000 gives a duration of 2000 and, with a
		// playlistStart of 500, a chunk start of 10500.
		long currentDuration = stopTc - startTc;
		tsChunk.setStartTimecode(startTc + playlistStart);
		// The chunk is marked not cacheable and carries no encryption URL or repeater bytes.
		tsChunk.setCacheable(false);
		tsChunk.setEncUrl(null);
		tsChunk.setEncRepeaterBytes(null);
		tsChunk.setStreamMode(streamMode);
		tsChunk.setDuration(currentDuration);

		if(audioChunk != null)
			tsChunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		if(videoChunk != null)
			tsChunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		// The first four bytes stay zero and are overwritten with the chunk size at the end. The
		// last four come from a fixed string.
		byte[] onMetaBytes = new byte[8];
		System.arraycopy(Base64.lastIndexOf(1139 / 207, "").getBytes(), 0, onMetaBytes, 4, 4);
		// Type 18 with codec -1 at the chunk's start time. This holder goes straight to
		// encryptAndAppend, so it bypasses appendPacketHolder's config filter.
		tsHolder = new SanJoseTSHolder(18, -1, onMetaBytes, 0, onMetaBytes.length, startTc + playlistStart);
		this.encryptAndAppend(tsChunk, tsHolder);

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();

		if(videoChunk != null)
		{
			// playlistStart is handed to the parser, so the packets' timecodes are expected to
			// already include it. createPacketHolder is therefore called with a correction of 0
			// below.
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, playlistStart);
		}
		if(audioChunk != null)
		{
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, playlistStart);
		}
		if(metaChunk != null)
		{
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(metaChunk, playlistStart);
		}

		SanJosePacketHolder configAACHolder = null;
		SanJosePacketHolder configAVCHolder = null;

		// Only the first video packet is examined. generateVideoConfigHolder needs the H.264 codec
		// info that createPacketHolder attaches when that packet is an AVC config packet, so
		// another first packet gives no config holder.
		if (videoPackets != null && videoPackets.isEmpty() == false)
		{
			configAVCHolder = this.generateVideoConfigHolder(startTc + playlistStart, videoPackets.get(0));
			if (configAVCHolder != null)
				this.appendPacketHolder(tsChunk, configAVCHolder);
		}

		if (audioPackets != null && audioPackets.isEmpty() == false)
		{
			configAACHolder = this.generateAudioConfigHolder(startTc + playlistStart, audioPackets.get(0));
			if (configAACHolder != null)
				this.appendPacketHolder(tsChunk, configAACHolder);
		}


		// Audio, then video, then data are collected and sorted. Collections.sort is stable, so
		// packets the comparator ranks equal keep that audio-video-data order.
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		if(audioPackets != null && audioPackets.isEmpty() == false)
			packets.addAll(audioPackets);
		if(videoPackets != null && videoPackets.isEmpty() == false)
			packets.addAll(videoPackets);
		if(dataPackets != null && dataPackets.isEmpty() == false)
			packets.addAll(dataPackets);
		
		Collections.sort(packets, new PacketTimeComparator());
	
		if (packets != null && packets.isEmpty() == false)
		{
			for (int cnt = 0; cnt < packets.size(); cnt++)
			{
				AMFPacket packet = packets.get(cnt);

				SanJosePacketHolder packetHolder = this.createPacketHolder(packet, 0);
				this.appendPacketHolder(tsChunk, packetHolder);
			}
		}
		// The first block is the 8-byte header holder when no encryptor is set. Its first four
		// bytes receive tsChunk.getSize() after all appends, so the value counts every block.
		LiveStreamingSanJoseBlock firstBlock = (LiveStreamingSanJoseBlock) tsChunk.getBlockList().get(0);
		BufferUtils.longToByteArray(tsChunk.getSize(), firstBlock.getBuffer(), firstBlock.getOffset(), 4);
		if(isDebug)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(JSON.endsWith("", 17 * 15), Base64.lastIndexOf(1227 / 208, ""), dvrStore.getContextStr(), tsChunk.getAudioCount(), tsChunk.getVideoCount(), tsChunk.getBlockCount(), tsChunk.getDataSize()));
		}

		return tsChunk;
	}

	/**
	 * Rebuilds an AVC sequence-header packet from the holder's codec info. Byte 0 is 0x17, a key
	 * frame with codec 7, and byte 1 is 0, the sequence-header packet type. Bytes 2 to 4 stay zero
	 * as the composition time, and the config bytes follow. Example: a 40-byte config gives a
	 * 45-byte packet. Returns null unless the codec is 7 and codec info with config bytes exists.
	 * The holder's config flag is false, so appendPacketHolder keeps it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long time, AMFPacket videoPacket)
	{
		SanJosePacketHolder packetHolder = null;

		SanJosePacketHolder videoHolder = this.createPacketHolder(videoPacket, 0);
		if (videoHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) videoHolder.getCodecInfo();
			if (videoCodecInfo != null)
			{
				byte[] videoConfig = videoCodecInfo.getCodecConfig();

				if (videoConfig != null)
				{
					byte[] videoData = new byte[5 + videoConfig.length];

					// FrameType(1) + CodecID(1), AVCPacketType(1),
					// CompositionTime(3)
					videoData[0] = (byte) 0x0017;
					videoData[1] = (byte) 0x0000;
					System.arraycopy(videoConfig, 0, videoData, 5, videoConfig.length);

					AMFPacket configVideoPacket = new AMFPacket(9, 0, videoData.length);
					configVideoPacket.setAbsTimecode(time);
					configVideoPacket.addData(videoData, 0, videoData.length);

					packetHolder = new SanJosePacketHolder(configVideoPacket, 9, 7, false, time);
				}
			}
		}
		return packetHolder;
	}

	/**
	 * Rebuilds an AAC sequence-header packet. Byte 0, 0xAF, encodes sound format 10 with rate,
	 * size and type bits set. Byte 1 is 0, the sequence-header packet type, and the config bytes
	 * follow. Example: a 2-byte config gives a 4-byte packet. Returns null unless the codec is 10
	 * and codec info with config bytes exists. The holder's config flag is false, so
	 * appendPacketHolder keeps it.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long time, AMFPacket audioPacket)
	{
		SanJosePacketHolder packetHolder = null;

		SanJosePacketHolder audioHolder = this.createPacketHolder(audioPacket, 0);
		if (audioHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio) audioHolder.getCodecInfo();
			if (audioCodecInfo != null)
			{
				byte[] audioConfig = audioCodecInfo.getCodecConfig();

				if (audioConfig != null)
				{
					byte[] audioData = new byte[2 + audioConfig.length];

					// SoundFormat(4) + SoundRate(2), SoundSize(1), SoundType(1), AACPAcketType(1)
					audioData[0] = (byte) 0xAF;
					audioData[1] = (byte) 0x0000;
					System.arraycopy(audioConfig, 0, audioData, 2, audioConfig.length);

					AMFPacket configAudioPacket = new AMFPacket(8, 0, audioData.length);
					configAudioPacket.setAbsTimecode(time);
					configAudioPacket.addData(audioData, 0, audioData.length);

					packetHolder = new SanJosePacketHolder(configAudioPacket, 8, 10, false, time);
				}
			}
		}
		return packetHolder;
	}

	/**
	 * Wraps a packet with its FLV type, codec id, config flag and key flag, and shifts its
	 * timecode by timeCorrection. Non-config packets return at this point. Config packets
	 * additionally get decoded codec info: H.264 parameters from byte 5 and AAC parameters from
	 * byte 2, each holder keeping the raw config bytes after its header. This codec info is what
	 * the generate config methods read back.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long timeCorrection)
	{
		long timeCode = packet.getAbsTimecode();
		// The flag is true for audio config packets as well as video ones, despite its name.
		boolean isCodecVideoConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
		int packetType = packet.getType();
		int codecId = 0;
		if (packetType == 8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			codecId = FLVUtils.getVideoCodec(packet);

		SanJosePacketHolder holder = new SanJosePacketHolder(packet, packetType, codecId, isCodecVideoConfig, timeCode + timeCorrection);
		holder.setKey(isVideoKeyFrame);

		if (isCodecVideoConfig == false)
			return holder;

		if (packetType == 9 && codecId == 7)
		{
			H264CodecConfigInfo h264Config = null;
			// More than 5 bytes ensures at least one config byte after the 5-byte video header.
			if (packet.getSize() > 5)
				h264Config = H264Utils.decodeAVCC(packet.getData(), 5);
			if (h264Config != null)
			{
				// Copies everything after the 5-byte header. A 45-byte packet yields 40 config
				// bytes, the same length generateVideoConfigHolder places after its own 5-byte
				// header.
				byte[] config = new byte[packet.getSize() - 5];
				System.arraycopy(packet.getData(), 5, config, 0, config.length);
				MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
				videoCodecInfo.setCodecId(7);
				videoCodecInfo.setVideoLevel(h264Config.levelIDC);
				videoCodecInfo.setVideoProfile(h264Config.profileIDC);
				videoCodecInfo.setVideoWidth(h264Config.width);
				videoCodecInfo.setVideoHeight(h264Config.height);
				videoCodecInfo.setDisplayWidth(h264Config.displayWidth);
				videoCodecInfo.setDisplayHeight(h264Config.displayHeight);
				videoCodecInfo.setFrameRate(h264Config.frameRate);

				videoCodecInfo.setCodecConfig(config);
				holder.setCodecInfo(videoCodecInfo);
			}
		}
		else if (packetType == 8)
		{
			if (codecId == 10)
			{
				AACFrame aacConfig = null;
				// At least 4 bytes means the 2-byte audio header plus 2 config bytes.
				if (packet.getSize() >= 4)
					aacConfig = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
				if (aacConfig != null)
				{
					byte[] config = new byte[packet.getSize() - 2];
					System.arraycopy(packet.getData(), 2, config, 0, config.length);
					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(10);
					audioCodecInfo.setAudioObjectType(aacConfig.getProfileObjectType());
					audioCodecInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
					audioCodecInfo.setAudioChannels(aacConfig.getChannels());
					audioCodecInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
					audioCodecInfo.setCodecConfig(config);
					holder.setCodecInfo(audioCodecInfo);
				}
			}
			else if (codecId == 2)
			{
				int mp3Config = 0;
				// 5 bytes cover the 1-byte audio header plus a 4-byte MP3 frame header, which is
				// copied from offset 1 for sync and decoding.
				if (packet.getSize() >= 5)
				{
					byte mp3headBytes[] = new byte[4];
					MP3HeaderData mp3HeaderData = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, mp3headBytes, 0, 4);
					mp3Config = MP3BufferedDecoder.syncHeader((byte) 0, mp3headBytes, mp3HeaderData);
					if (mp3Config != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3Config, 0, mp3HeaderData);

						// only mode 3 is a single channel
						int mp3Channels = 2;
						switch (mp3HeaderData.h_mode)
						{
							case 0:
								mp3Channels = 2;
								break;
							case 1:
								mp3Channels = 2;
								break;
							case 2:
								mp3Channels = 2;
								break;
							case 3:
								mp3Channels = 1;
								break;
							default:
								break;
						}

						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(2);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
						audioCodecInfo.setAudioChannels(mp3Channels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
					}
				}

			}
		}
		return holder;
	}

	/**
	 * Entry point for the single-bitrate manifest. It fetches entries for the request as given and
	 * picks the codec and metadata entries in effect at the first entry's start timecode. Text
	 * building is delegated to the overload, which converts the request into the DVR time scale
	 * itself. A missing store, an empty entry list (logged as a warning) or any exception gives
	 * null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		if(dvrStore == null)
			return null;
		
		boolean isDebug = isDebug(httpStreamerCtx);

		try
		{
			List<DvrManifestEntry> dvrEntries = this.getEntries(dvrStore, playlistRequest, true);
			if(dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.warn(String.format(Base64.lastIndexOf(39 - 38, ""), JSON.endsWith("", 75 - 9), dvrStore.getContextStr()));
				return null;
			}
			
			long elapsedTime = dvrEntries.get(0).getStartTimecode();

			IDvrManifest dvrManifest = dvrStore.getManifest();
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry dvrManifestCodecEntry = dvrManifest.getCodecEntryForTime(elapsedTime);
			if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry) dvrManifestCodecEntry;
			
			DvrManifestOnMetadataEntry metaEntry = null;
			DvrManifestOnMetadataEntry dvrManifestOnMetadataEntry = dvrManifest.getMetadataEntryForTime(elapsedTime);
			if (dvrManifestOnMetadataEntry != null && dvrManifestOnMetadataEntry instanceof DvrManifestOnMetadataEntry)
				metaEntry = (DvrManifestOnMetadataEntry) dvrManifestOnMetadataEntry;
			
			String playlistStr = this.getPlaylistF4M(httpStreamerCtx, dvrStore, dvrStore.getStreamName(), dvrEntries, codecEntry, metaEntry, playlistRequest);
			if(isDebug)
			{
				// Debug output goes to standard output in addition to the logger line the overload
				// writes.
				System.out.println(JSON.endsWith("", -31 - 58) + playlistStr);
			}

			return playlistStr;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);	
			logger.error(String.format(JSON.endsWith("", -42 - 16), JSON.endsWith("", -31 - -38), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns a new packet holding a copy of the entry's metadata bytes. With null or empty data
	 * the packet is returned without a data buffer; it is never null. The entry itself must be
	 * non-null, which createMetaBlockHolder checks first.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataEntry)
	{
		AMFPacket packet = null;

		byte currentOnMetaData[] = null;

		packet = new AMFPacket();
		
		byte onMetaData[] = metadataEntry.getData();
		if (onMetaData != null)
		{
			int onMetaDataLen = onMetaData.length;
			if (onMetaDataLen > 0)
			{
				currentOnMetaData = new byte[onMetaDataLen];
				System.arraycopy(onMetaData, 0, currentOnMetaData, 0, onMetaDataLen);
				packet.setDataBuffer(currentOnMetaData);
			}
		}
		return packet;
	}	
	
	/**
	 * Converts a metadata entry into a type-18 block and selects the range from offset 11 with
	 * length block.length-15, skipping 11 leading and 4 trailing bytes. Example: a 115-byte block
	 * gives boffset 11 and bsize 100. A null entry gives null. A block shorter than 16 bytes gives
	 * a bsize of 0 or less, which hasMetaBlock treats as no metadata.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry metadataEntry, long timecode)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();
		
		if(metadataEntry == null)
			return null;

		AMFPacket metadataPacket = this.createAMFPacketFromMetadataRecord(metadataEntry);
		if(metadataPacket == null)
			return null;
		
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(metadataPacket, 18, -1, false, timecode));
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length-15;

		// check for a leading 0x00 byte before the metadata
		int offset = 0;
		if (metaBlockHolder.block[metaBlockHolder.boffset + offset] == 0)
			offset++;
		
		return metaBlockHolder;
	}
	
	/**
	 * Parses the selected range as an AMF list and reads width and height from item 1 when it is
	 * an object (type 3) or a mixed array (type 8). Item 0 is not examined. A parse failure, fewer
	 * than two items or another type leaves 0 by 0. The result is never null.
	 */
	private final DimensionHolder extractDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dimensions = new DimensionHolder(0, 0);

		if(metaBlockHolder == null || metaBlockHolder.block == null)
			return dimensions;

		AMFDataList list = null;
		try
		{
			// A parse exception is swallowed, so a malformed block is handled like a missing one.
			list = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
		}
		catch (Exception e)
		{
		}
		
		if (list != null && list.size() >= 2)
		{
			int firstItemType = list.getType(1);
			// 3: object, 8: mixed array
			if (firstItemType == 3)
			{
				AMFDataObj item = (AMFDataObj) list.get(1);
				dimensions.width = item.getInt(JSON.endsWith("", 937 / 223));
				dimensions.height = item.getInt(Base64.lastIndexOf(395 / 102, ""));
			}
			else if (firstItemType == 8)
			{
				AMFDataMixedArray item = (AMFDataMixedArray) list.get(1);
				dimensions.width = item.getInt(Base64.lastIndexOf(35 * 47, ""));
				dimensions.height = item.getInt(JSON.endsWith("", 45 * 59));
			}
		}
		
		return dimensions;
	}
	
	/**
	 * Builds the single-bitrate manifest text. Start and total duration, in seconds, come from the
	 * first and last entries, but only when there is more than one entry; with one entry both stay
	 * 0. Dimensions come from the video codec entry, or from the metadata block when either value
	 * is not positive. A live stream gets a window attribute, others a duration. No entries, or
	 * any exception, gives null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, String streamName, List<DvrManifestEntry> dvrEntries, DvrManifestCodecEntry dvrManifestCodecEntry, DvrManifestOnMetadataEntry dvrManifestOnMetadataEntry, DvrPlaylistRequest playlistRequest)
	{
		if(CollectionUtils.isEmpty(dvrEntries))
			return null;
		
		boolean isDebug = false;
		if(httpStreamerCtx != null)
			isDebug = isDebug(httpStreamerCtx);

		DvrPlayerAdapterContextSanJose context = this.createContext(httpStreamerCtx);

		try
		{
			int totalDuration = 0;

			// The manifest is live only when both the store and the request are live.
			boolean isLive = dvrStore.isLive() && playlistRequest.isLiveRequest() ? true : false;

			long playlistStart = 0;

			if (playlistRequest != null)
				playlistStart = playlistRequest.getPlaylistStart();

			// Live playlists use the session key as the signature key, recorded playlists the
			// stream key.
			String playlistSignatureKey = context.streamKey;
			if (isLive)
				playlistSignatureKey = context.sessionKey;

			long startTimecode = 0;
			long endTimecode = 0;
			
			int chunkCount = dvrEntries.size();
			if (chunkCount > 1)
			{
				DvrManifestEntry dvrManifestEntry = dvrEntries.get(0);
				// Integer division truncates to seconds. Example: a start of 12999 and a stop of
				// 72000 give 12 and 72, so the total duration is 60.
				startTimecode = dvrManifestEntry.getStartTimecode() / 1000l;

				DvrManifestEntry lastDvrManifestEntry = dvrEntries.get(chunkCount - 1);
				endTimecode = lastDvrManifestEntry.getStopTimecode() / 1000l;

				totalDuration = (int) (endTimecode - startTimecode);
				
				if(isDebug)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.info(String.format(Base64.lastIndexOf(51 * 63, ""), dvrManifestEntry));
					logger.info(String.format(JSON.endsWith("", 428 / 119), lastDvrManifestEntry));
					logger.info(String.format(JSON.endsWith("", 54 - 5), startTimecode, endTimecode, totalDuration));
				}
			}

			StringBuffer f4m = new StringBuffer();
			DimensionHolder dimensions = new DimensionHolder(0, 0);
			String streamId = JSON.endsWith("", -4 - 9);

			if (dvrManifestCodecEntry != null)
			{
				MediaCodecInfoVideo videoCodec = dvrManifestCodecEntry.getVideoCodec();
				if (videoCodec != null)
				{
					if (videoCodec.isVideo() == true)
					{
						dimensions.width = videoCodec.getVideoWidth();
						dimensions.height = videoCodec.getVideoHeight();
					}
				}
			}

			// The converted request's start replaces the raw one and becomes the metadata block's
			// timecode.
			DvrPlaylistRequest dvrPlaylistRequest = playlistRequest;
			
			if(playlistRequest != null)
			{
				dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, playlistRequest);
				if(dvrPlaylistRequest != null)
				{
					playlistStart = dvrPlaylistRequest.getPlaylistStart();
				}
			}
			
			MetaBlockHolder metaBlockHolder = this.createMetaBlockHolder(dvrManifestOnMetadataEntry, playlistStart);
			
			// Metadata dimensions replace the codec's only when the codec gave a non-positive
			// width or height.
			if(dimensions.height <= 0 || dimensions.width <= 0)
			{
				if(hasMetaBlock(metaBlockHolder) == true)
				{
					dimensions = extractDimensions(metaBlockHolder);
				}
			}
							
			String metadata = null;
			if(hasMetaBlock(metaBlockHolder) == true)
			{
				metadata = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize , 8);
			}
			
			f4m.append(JSON.endsWith("", -63 - 17));

			f4m.append(Base64.lastIndexOf(925 / 253, "") + context.tokenKey + Base64.lastIndexOf(7 - 49, "") + "\n");

			if (streamName != null)
				f4m.append(JSON.endsWith("", 529 / 105) + asIs(streamName) + Base64.lastIndexOf(118 / 33, "") + "\n");

			if (dimensions.width > 0 && dimensions.height > 0)
			{
				f4m.append(Base64.lastIndexOf(49 - 12, "") + dimensions.width + Base64.lastIndexOf(-4 - -30, "") + "\n");
				f4m.append(JSON.endsWith("", 25 * 33) + dimensions.height + JSON.endsWith("", 46 - -6) + "\n");
			}
			f4m.append(Base64.lastIndexOf(5 * 37, "") + context.playlistKey + Base64.lastIndexOf(49 * 45, "") + "\n");
			f4m.append(JSON.endsWith("", 318 / 95) + playlistSignatureKey + JSON.endsWith("", 127 - 24) + "\n");
			f4m.append(Base64.lastIndexOf(288 / 83, "") + context.tokenValue + Base64.lastIndexOf(29 * 51, "") + "\n");
		
			
			String lastModifiedAttr = Base64.lastIndexOf(814 / 158, "");
			
			// The window attribute is formatted only when the context's tokenKey differs from a
			// fixed string; otherwise the default attribute string stays.
			if(JSON.endsWith("", 94 + 13).equals(context.tokenKey) == false)
			{
				int secondsAgo = 0;

				int windowDurationSeconds = dvrStore.getDvrStorageWindowSeconds();
				// A storage window of zero or less is written as -1.
				if(windowDurationSeconds <= 0)
					windowDurationSeconds = -1;
				
				lastModifiedAttr = String.format(JSON.endsWith("", 21 * 51), windowDurationSeconds);
			}

			if (isLive)
				f4m.append("\t" + lastModifiedAttr + "\n");
			else
				f4m.append(Base64.lastIndexOf(707 / 134, "") + totalDuration + JSON.endsWith("", 19 * 25) + "\n");

			// The bitrate is fixed at 125000 and is handed to the token replacement helpers below;
			// bandwidth stays empty.
			int totalBitrate = 125000;
			String bandwidth = "";
			String resolution = "";

			if (dimensions.width > 0 && dimensions.height > 0)
			{
				resolution = Base64.lastIndexOf(47 - -47, "") + dimensions.width + Base64.lastIndexOf(112 - 89, "") + dimensions.height + JSON.endsWith("", 9 * 13);
			}

			f4m.append(Base64.lastIndexOf(410 / 73, "") + resolution + bandwidth + Base64.lastIndexOf(501 / 76, "")
					+ replaceTimeToken(Base64.lastIndexOf(491 / 86, "").replace("", getRandomString(dvrStore)), totalBitrate) + JSON.endsWith("", -62 - -19) + "\n");
			
			if (metadata != null)
			{
				f4m.append(JSON.endsWith("", 15 + 51) + metadata + JSON.endsWith("", 61 * 7) + "\n");
			}

			f4m.append(Base64.lastIndexOf(27 * 33, ""));
			f4m.append(Base64.lastIndexOf(88 + 63, "") + streamId + Base64.lastIndexOf(21 * 5, "")
					+ replaceValueToken(JSON.endsWith("", 850 / 149), startTimecode, totalBitrate) + Base64.lastIndexOf(28 - 4, "") + "\n");
			f4m.append(JSON.endsWith("", 97 + 44));

			if(isDebug)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.lastIndexOf(45 * 43, ""), f4m.toString()));
			}

			return f4m.toString();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.error(String.format(Base64.lastIndexOf(257 / 54, ""), JSON.endsWith("", -38 - 53), streamName), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A new context is built from the DVR properties on every call, so each manifest or bootstrap
	 * reads the current settings.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		WMSProperties dvrProperties = this.getDvrProperties(httpStreamerCtx);
		return new DvrPlayerAdapterContextSanJose(dvrProperties, httpStreamerCtx);
	}
	
	/**
	 * Replaces every occurrence of a fixed token in line with the decimal text of currentBitrate
	 * and returns the new string.
	 */
	private final String replaceValueToken(String line, long totalBitrate, long currentBitrate)
	{
		line = line.replace(Base64.lastIndexOf(477 / 93, ""), "" + currentBitrate);
		return line;
	}

	/**
	 * Replaces one fixed token with the decimal text of index and removes every occurrence of a
	 * second fixed token.
	 */
	private final String replaceTimeToken(String line, long index)
	{
		line = line.replace(Base64.lastIndexOf(13 * 47, ""), "" + index);
		line = line.replace(JSON.endsWith("", 903 / 208), "");
		return line;
	}

	/**
	 * Returns line unchanged, so stream names go into the manifest exactly as given.
	 */
	private final String asIs(String line)
	{
		return line;
	}
	
	/**
	 * Builds one manifest for every stream in the index. Streams are processed in index order, and
	 * each takes the bitrate at the same position. Per stream it finds the versioned store,
	 * fetches and shifts entries, derives dimensions, metadata, duration and window, and appends
	 * its lines to bitrateBuffer. The header written afterwards uses the largest width and height,
	 * the smallest window, and a live flag that holds only if the request and every store are
	 * live. Any missing store, empty entry list or failed shift nulls the whole manifest.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpStreamerCtx, String contextStr, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String wowzaStreamName, IHTTPStreamerSanJoseIndex dvrSanJoseIndex, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment manifestAlignment)
	{
		boolean isLive = true;
		if(playlistRequest != null)
			isLive = playlistRequest.isLiveRequest();

		boolean isDebug = isDebug(httpStreamerCtx);
		DvrPlayerAdapterContextSanJose context = this.createContext(httpStreamerCtx);
		
		DvrPlayerAdapterSanJose.MetaBlockHolder metaBlockHolder = null;
		String metadata = null;
		StringBuffer f4m = new StringBuffer();

		if(isDebug)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(Base64.lastIndexOf(7 + 81, ""), JSON.endsWith("", 45 - -59), playlistRequest, appInstance.getName(), dvrSessionInfo, wowzaStreamName));
		}
		
		long totalDuration = -1;

		try
		{
			DimensionHolder max = new DimensionHolder(0,0);
			
			// The two lists are read in parallel by index, so there must be at least as many
			// bitrates as stream names.
			List<Long> bitrates = dvrSanJoseIndex.getBitrates();
			List<String> streamNames = dvrSanJoseIndex.getStreamNames();
			
			int dvrStorageWindowDuration = 0;
			
			StringBuffer bitrateBuffer = new StringBuffer();
			
			for (int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder cur = new DimensionHolder(0, 0);
				String streamName = streamNames.get(i);
				
				// The session info maps the plain name to a versioned one, which selects the store
				// under the session's DVR manager.
				String versionedStreamName = dvrSessionInfo.getStreamVersionName(streamName, true);
				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), versionedStreamName);
				if(dvrStore == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.warn(String.format(JSON.endsWith("", 31 * 13), JSON.endsWith("", 57 - 4), streamName));
					return null;
				}
				
				// A single recorded store makes the whole manifest non-live.
				if(dvrStore.isLive() == false)
					isLive = false;
				
				List<DvrManifestEntry> dvrEntries = null;
				if(manifestAlignment != null)
				{
					manifestAlignment.get(dvrStore.getStreamName());
				}

				IDvrManifest dvrManifest = dvrStore.getManifest();
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
				dvrEntries = getEntries(dvrStore, dvrPlaylistRequest, true);
				if(dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);	
					logger.warn(String.format(Base64.lastIndexOf(20 - -8, ""), Base64.lastIndexOf(15 * 7, ""), dvrStore.getContextStr()));
					return null;
				}

				List<DvrMbrShiftedEntry> shiftedDvrEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStore, dvrEntries, playlistRequest, manifestAlignment); 
				if(CollectionUtils.isEmpty(shiftedDvrEntries))
				{
					if(isMbrDebugOnEmptyShiftedEntries(httpStreamerCtx))
					{
						logDetailsWhenShiftingFails(dvrStore, dvrEntries, playlistRequest, manifestAlignment);
					}
					return null;
				}

				DvrManifestCodecEntry dvrManifestCodecEntry = null;
				// Codec and metadata entries are chosen at the converted request's start, not at
				// the first entry's start as the single-bitrate path does.
				DvrManifestCodecEntry tmpDvrManifestCodecEntry = dvrManifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				if (tmpDvrManifestCodecEntry != null && tmpDvrManifestCodecEntry instanceof DvrManifestCodecEntry)
					dvrManifestCodecEntry = (DvrManifestCodecEntry) tmpDvrManifestCodecEntry;
				
				DvrManifestOnMetadataEntry dvrManifestOnMetaDataEntry = null;
				DvrManifestOnMetadataEntry tmpDvrManifestOnMetadataEntry = dvrManifest.getMetadataEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				if (tmpDvrManifestOnMetadataEntry != null && tmpDvrManifestOnMetadataEntry instanceof DvrManifestOnMetadataEntry)
					dvrManifestOnMetaDataEntry = (DvrManifestOnMetadataEntry) tmpDvrManifestOnMetadataEntry;

				String lastModifiedAttr = JSON.endsWith("", 15 + 30);

				if(dvrStore.hasVideo() && dvrManifestCodecEntry != null)
				{
					MediaCodecInfoVideo videoCodec = dvrManifestCodecEntry.getVideoCodec();
					if (videoCodec != null && videoCodec.isVideo() == true)
					{
						cur.width = videoCodec.getVideoWidth();
						cur.height = videoCodec.getVideoHeight();
					}
				}
								
				metaBlockHolder = this.createMetaBlockHolder(dvrManifestOnMetaDataEntry, dvrPlaylistRequest.getPlaylistStart());
				
				// The fallback applies only to stores with video, and takes the metadata
				// dimensions only when their width is larger than the current one.
				if(dvrStore.hasVideo() && (cur.width <= 0 || cur.height <= 0))
				{
					if(hasMetaBlock(metaBlockHolder) == true)
					{
						DimensionHolder tmp = extractDimensions(metaBlockHolder);
						if(tmp.width > cur.width)
						{
							cur.width = tmp.width;
							cur.height = tmp.height;
						}
					}
				}
				
				metadata = null;
				if(hasMetaBlock(metaBlockHolder) == true)
				{
					metadata = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize , 8);
				}

				long startTimecode = 0;
				long endTimecode = 0;
				int durationSeconds = 0;
				
				int chunkCount = shiftedDvrEntries.size();
				if (chunkCount > 1)
				{
					DvrMbrShiftedEntry dvrManifestEntry = shiftedDvrEntries.get(0);
					startTimecode = dvrManifestEntry.start;

					dvrManifestEntry = shiftedDvrEntries.get(chunkCount - 1);
					endTimecode = dvrManifestEntry.stop;

					// Shifted start and stop are divided by 1000 with long division. Example: a
					// start of 5000 and a stop of 65500 give 60 seconds and a start of 5.
					durationSeconds = (int)Math.round((endTimecode-startTimecode) / 1000l);
					startTimecode = Math.round(startTimecode)/1000;
				}

				// The first stream sets the duration; later streams can only lower it while it is
				// positive. Example: 60, 58 and 62 give 58. If the first stream's duration is 0,
				// it stays 0.
				if(totalDuration == -1)
					totalDuration = durationSeconds;
				if(totalDuration > 0)
					totalDuration = Math.min(totalDuration, durationSeconds);
								
				long bitrate = bitrates.get(i);
				// Example: 800000 gives 781. A bitrate below 1024 would give 0, so it is raised to
				// 1.
				long bitrateKb = bitrate/1024;

				if(bitrateKb <= 0)
					bitrateKb = 1;
				
				String bitrateStr = bitrate+"";
				String bitrateKbStrHack = bitrateKb+"";

				String resolution = "";
				if (cur.width > 0 && cur.height > 0)
				{
					resolution = JSON.endsWith("", 499 / 110) + cur.width + JSON.endsWith("", 632 / 190) + cur.height + JSON.endsWith("", 48 + 8);
					if(cur.width > max.width)
						max.width = cur.width;
					if(cur.height > max.height)
						max.height = cur.height;
				}
				
				// Only positive windows take part, and the smallest one wins; when no store has
				// one, the value stays 0 and becomes -1 in the header.
				int streamDvrStorageWindowDuration = dvrStore.getDvrStorageWindowSeconds();
				if(streamDvrStorageWindowDuration > 0)
				{
					if(dvrStorageWindowDuration == 0)
						dvrStorageWindowDuration = streamDvrStorageWindowDuration;
					else
						dvrStorageWindowDuration = Math.min(dvrStorageWindowDuration, streamDvrStorageWindowDuration);
				}
				
				// The stream id is a fixed prefix followed by the full bitrate text, so two
				// streams with the same bitrate produce the same id.
				String streamIdStr = Base64.lastIndexOf(19 * 19, "") + bitrateStr;
				bitrateBuffer.append(Base64.lastIndexOf(313 / 46, "") + streamIdStr + JSON.endsWith("", -56 + 106) + lastModifiedAttr + Base64.lastIndexOf(-106 + 119, "") + replaceValueToken(Base64.lastIndexOf(97 + 33, ""), startTimecode, bitrate) + Base64.lastIndexOf(59 - -53, "") + "\n");	
				bitrateBuffer.append(String.format(Base64.lastIndexOf(-13 - 34, ""), streamIdStr, resolution, bitrateKbStrHack, replaceTimeToken(Base64.lastIndexOf(501 / 93, "").replace("", getRandomString(dvrStore)), bitrate)) + "\n");
		
				if(metadata != null)
				{
					bitrateBuffer.append(Base64.lastIndexOf(-18 + 81, "") + metadata + JSON.endsWith("", 21 - -15) + "\n");
				}
				bitrateBuffer.append(JSON.endsWith("", 1096 / 235));	

			}

			// The header is written only after the loop because it needs the maximum dimensions,
			// the minimum window and the combined live flag from all streams.
			f4m.append(Base64.lastIndexOf(998 / 208, ""));
			f4m.append(Base64.lastIndexOf(41 - -55, "") + context.tokenKey + Base64.lastIndexOf(13 + 33, "") + "\n");
		
			if (wowzaStreamName != null)
				f4m.append(JSON.endsWith("", 3 + 31) + asIs(wowzaStreamName) + Base64.lastIndexOf(744 / 160, "") + "\n");

			
			if (max.width > 0 && max.height > 0)
			{
				f4m.append(Base64.lastIndexOf(57 - 56, "") + max.width + Base64.lastIndexOf(43 * 5, "") + "\n");
				f4m.append(JSON.endsWith("", 486 / 82) + max.height + JSON.endsWith("", 792 / 181) + "\n");
			}
			f4m.append(JSON.endsWith("", 19 * 47) + context.playlistKey + Base64.lastIndexOf(43 * 7, "") + "\n");
			// Same key choice as the single-bitrate manifest, driven by the combined live flag.
			String playlistSignatureKey = isLive ? context.sessionKey : context.streamKey;
			f4m.append(JSON.endsWith("", -71 + 112) + playlistSignatureKey + JSON.endsWith("", 37 * 17) + "\n");
			f4m.append(JSON.endsWith("", 7 * 57) + context.tokenValue + Base64.lastIndexOf(31 * 29, "") + "\n");

			String lastModifiedAttr = JSON.endsWith("", 33 * 39);
			if(Base64.lastIndexOf(85 + 96, "").equals(context.tokenKey) == false)
			{
				if (dvrStorageWindowDuration <= 0)
					dvrStorageWindowDuration =  -1;
				lastModifiedAttr = String.format(Base64.lastIndexOf(55 * 9, ""), dvrStorageWindowDuration);
			}
			if (isLive)
				f4m.append("\t" + lastModifiedAttr + "\n");
			else
				f4m.append(Base64.lastIndexOf(-3 - -48, "") + totalDuration + Base64.lastIndexOf(111 + 61, "") + "\n");

			// The per-stream lines collected in the loop follow the header in index order.
			f4m.append(bitrateBuffer);
			f4m.append(JSON.endsWith("", 486 / 147));

			if(isDebug)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.lastIndexOf(61 * 53, ""), f4m.toString()));
			}

			return f4m.toString();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);	
			logger.error(String.format(JSON.endsWith("", 47 * 29), JSON.endsWith("", 498 / 121), contextStr), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A null store gives the empty string. Any other store must be a DvrStreamStoreBase, otherwise
	 * the cast throws ClassCastException.
	 */
	private final String getRandomString(IDvrStreamStore dvrStreamStore)
	{
		String randomString = "";
		if(dvrStreamStore != null)
		{
			randomString = ((DvrStreamStoreBase)dvrStreamStore).getSanJoseRandomString();
		}
		return randomString;
	}

	/**
	 * A holder counts as metadata only with a non-null block and a positive bsize, so blocks
	 * shorter than 16 bytes are treated as absent.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
	{
		return metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0;
	}
}
