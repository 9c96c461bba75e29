/*
 * Converts DVR packet holders, each a single AMF packet or a group of them, into DvrChunk objects
 * whose bytes are a fragmented-MP4 header followed by the payload fragments of every packet. The
 * audio, video and data chunk builders follow one path. toMediaPackets turns each holder into a
 * payload-only SmoothStreamingMediaPacket through toSmoothPacket, and calculateBitrate sums those
 * payloads. The holder's encryption entries are collected, buildMp4Header writes the moof/mdat
 * header through DvrChunkCreator, and toChunkBytes puts the header in front of the payloads.
 * onMetadata chunks take a separate route that writes only a moof header and gives zero duration.
 * No state is kept between calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter {
   
	public DvrPacketConverter() {}
	
	/**
	 * Copies the holder's timecodes (milliseconds, 90 kHz and UTC) and the given dvrStart and
	 * chunkDuration into the chunk, then attaches the audio codec info, the bitrate, the
	 * encryption entries and the assembled bytes.
	 */
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int chunkDuration, DvrPacketHolder holder) {
	
		DvrChunk dc = new DvrChunk();
		List<DvrMediaPacket> packets = toMediaPackets(holder);
		long startTimecode = holder.getPacketTimecode();
		long startTimecode90 = holder.getPacketTimecode90();
		long utcStart = holder.getUtcTimecode();
		dc.setDvrStart(dvrStart);
		dc.setDuration(chunkDuration);
		dc.setUtcStart(utcStart);
		dc.setPacketStart(startTimecode);
		dc.setPacketStart90(startTimecode90);
		// The holder must carry MediaCodecInfoAudio; any other non-null codec info makes this cast
		// throw ClassCastException.
		MediaCodecInfoAudio aci = (MediaCodecInfoAudio)holder.getCodecInfo();
		dc.setMediaInfoAudio(aci);
		// Worked through calculateBitrate: 250,000 payload bytes over a 2000 ms chunk give
		// 1,000,000 bits per second.
		int bitrate = calculateBitrate(chunkDuration, packets);		
		dc.setBitrate(bitrate);		
		// The chunk gets its own DvrEncryptionInfoHolder filled with the session's entries; a null
		// or empty session holder leaves it empty.
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder sessionEncrypts = holder.getEncryptions();
		if (sessionEncrypts != null) {
			if (!CollectionUtils.isEmpty(sessionEncrypts.getEncrypts())) {
				for (IDvrEncryptionInfo e : sessionEncrypts.getEncrypts()) {					
					encrypts.addEncryption(e);
				}
			}
		}
		dc.setEncrypts(encrypts);
						
		// The header must exist before toChunkBytes runs, because its bytes become the first
		// fragment of the chunk.
		DvrChunkHeader header = buildMp4Header(dvrStart, sequenceNumber, chunkDuration, bitrate, holder);
		byte[] data = toChunkBytes(packets, header);
		dc.setBytes(data);
		return dc;
	}
	
	/**
	 * Concatenates the header fragment and then each packet's payload fragments, in packet order,
	 * into one array.
	 */
	private final byte[] toChunkBytes(List<DvrMediaPacket> packets, DvrChunkHeader header) {
		PacketFragmentList fragments = new PacketFragmentList();
		fragments.addPacketFragment(header.getHeaderData());
		for (DvrMediaPacket packet : packets) {
			SmoothStreamingMediaPacket smp = packet.getSmoothMediaPacket();
			List<IPacketFragment> frags = smp.getFragmentList().getFragments();
			for (IPacketFragment frag : frags) {
				fragments.addPacketFragment(frag);
			}
		}
		byte[] out = fragments.toByteArray();
		return out;
	}

	/**
	 * Same steps as the audio chunk, except that the holder's codec info must be
	 * MediaCodecInfoVideo.
	 */
	public DvrChunk createDvrVideoChunk(long dvrStart, int sequenceNumber, int chunkDuration, DvrPacketHolder holder) {
		
		List<DvrMediaPacket> packets = toMediaPackets(holder);		
		DvrChunk dc = new DvrChunk();		
		long startTimecode = holder.getPacketTimecode();
		long startTimecode90 = holder.getPacketTimecode90();
		long utcStart = holder.getUtcTimecode();
		dc.setDvrStart(dvrStart);
		dc.setDuration(chunkDuration);
		dc.setUtcStart(utcStart);
		dc.setPacketStart(startTimecode);
		dc.setPacketStart90(startTimecode90);
		
		MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
		dc.setMediaInfoVideo(vci);
				
		int bitrate = calculateBitrate(chunkDuration, packets);		
		dc.setBitrate(bitrate);		
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder sessionEncrypts = holder.getEncryptions();
		if (sessionEncrypts != null) {
			if (!CollectionUtils.isEmpty(sessionEncrypts.getEncrypts())) {
				for (IDvrEncryptionInfo e : sessionEncrypts.getEncrypts()) {					
					encrypts.addEncryption(e);
				}
			}
		}		
		dc.setEncrypts(encrypts);
						
		DvrChunkHeader header = buildMp4Header(dvrStart, sequenceNumber, chunkDuration, bitrate, holder);
		byte[] data = toChunkBytes(packets, header);
		dc.setBytes(data);
		return dc;
	}
	
	/**
	 * Builds the fragment header in a buffer sized exactly by DvrChunkCreator.getFragmentSize; any
	 * exception is logged and the method returns null.
	 */
	private final DvrChunkHeader buildMp4Header(long dvrBase, int sequenceNumber, int chunkDuration, int bitrate, DvrPacketHolder holder) {
		DvrChunkHeader out = null;
		try {
			// The holder is converted again here, separately from the list the caller passes to
			// toChunkBytes; the first packet must exist, or get(0) below throws and the method
			// returns null.
			List<DvrMediaPacket> packets = toMediaPackets(holder);						
			ArrayList<IMP4MediaPacket> ssPackets = new ArrayList<IMP4MediaPacket>(packets.size());
			
			for (DvrMediaPacket packet : packets) {
				ssPackets.add(packet.getSmoothMediaPacket());
			}			
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();		
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = ssPackets;	
			// The end timecode is the first packet's timecode plus the chunk duration in the same
			// ticks: a first packet at 5000 ms (50,000,000) and a 2000 ms chunk give 70,000,000.
			media.lastTimecode = ssPackets.get(0).getTimecode() + (chunkDuration * 10000);
			media.timescaleAdjust = 1;		
			media.sequenceNumber = sequenceNumber;
			// dvrBase and chunkDuration arrive in milliseconds and are scaled by 10000, the same
			// factor toSmoothPacket applies to packet timecodes.
			media.startTimecode = dvrBase * 10000;
			media.duration = chunkDuration * 10000;			
			IMediaCodecInfo mci = holder.getCodecInfo();			
			int codec = holder.getCodec();
			int codecType = holder.getType();
			int chunkSize = DvrChunkCreator.getFragmentSize(media, holder, false);			
			int mediaDataSize = DvrChunkCreator.getMediaSize(media);
			byte[] outputData = new byte[chunkSize];
			// Each writer returns the offset after its atom and every call shares the same
			// context, so this order fixes the byte layout: moof with the custom uuid atoms, mfhd
			// and a traf of tfhd, trun, sdtp and uuid, then mdat.
			int offset = DvrChunkCreator.writeStartMOOF(outputData, 0, context);
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(outputData, offset, context, holder, dvrBase, chunkDuration, bitrate);
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(outputData, offset, context, mci, codecType, codec);
			offset = DvrChunkCreator.writeAtomMFHD(outputData, offset, context, media);
			offset = DvrChunkCreator.writeStartTRAF(outputData, offset, context);
			offset = DvrChunkCreator.writeAtomTFHD(outputData, offset, context, media);
			offset = DvrChunkCreator.writeAtomTRUN(outputData, offset, context, media);
			offset = DvrChunkCreator.writeAtomSDTP(outputData, offset, context, media);
			offset = DvrChunkCreator.writeAtomUUID(outputData, offset, context, media);			
			offset = DvrChunkCreator.writeStopTRAF(outputData, offset, context);
			offset = DvrChunkCreator.writeStopMOOF(outputData, offset, context);
			// The mdat is started and stopped here with mediaDataSize but gets no payload;
			// toChunkBytes appends the packet fragments after this header.
			offset = DvrChunkCreator.writeStartMDAT(outputData, offset, context);
			offset = DvrChunkCreator.writeStopMDAT(outputData, offset, context, mediaDataSize);		
			out = new DvrChunkHeader();
			out.setHeaderData(new PacketFragment(outputData, 0, chunkSize));				
		} catch (Exception x) {
			// On failure the caller receives a null header.
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.lastIndexOf(1326/199,"")+x.toString());
			x.printStackTrace();
		}		
		return out;
	}
	
	/**
	 * Writes a moof holding a single uuid atom for the metadata packet, with no mdat, into a
	 * buffer sized by DvrOnMetadataChunkWriter.getFragmentSize; any exception is logged and the
	 * method returns null.
	 */
	private final DvrChunkHeader buildMetadataHeader(long dvrStart, long packetTimecode, AMFPacket metadata) {
		DvrChunkHeader out = null;
		try {
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();		
			int chunkSize =  DvrOnMetadataChunkWriter.getFragmentSize(metadata);						
			byte[] outputData = new byte[chunkSize];
			int offset = DvrOnMetadataChunkWriter.writeStartMOOF(outputData, 0, context);								
			offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(outputData, offset, context, metadata);			
			offset = DvrOnMetadataChunkWriter.writeStopMOOF(outputData, offset, context);		
			out = new DvrChunkHeader();
			out.setHeaderData(new PacketFragment(outputData, 0, chunkSize));				
		} catch (Exception x) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.endsWith("",78-28)+x.toString());
			x.printStackTrace();
		}		
		return out;
	}
	
	/**
	 * A group holder yields one packet per child, in child order; a group with a null or empty
	 * child list yields an empty list. Any other holder yields a one-element list.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder holder) {
		
		List<DvrMediaPacket> out = new ArrayList<DvrMediaPacket>();
		if (holder.isGroup()) {
			List<DvrPacketHolder> holders = holder.getHolders();
			if (holders != null && !holders.isEmpty()) {
				for (DvrPacketHolder h : holders) {
					DvrMediaPacket packet = toMediaPacket(h);
					out.add(packet);
				}
			}
		} else {
			DvrMediaPacket packet = toMediaPacket(holder);
			out.add(packet);
		}
		
		return out;
	}
	
	/**
	 * Returns null for a group holder, or when toSmoothPacket does not recognise the packet type;
	 * otherwise the result carries the holder's 90 kHz timecode.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder) {
		
		DvrMediaPacket out = null;
		
		if (!holder.isGroup()) {
			AMFPacket packet = holder.getPacket();
			SmoothStreamingMediaPacket smooth = toSmoothPacket(packet);
			long encodingTimecode = holder.getPacketTimecode90();
			if (smooth != null) {
				out = new DvrMediaPacket(smooth);
				out.setTimecode90(encodingTimecode);
			}
		}
		
		return out;
	}
	
	/**
	 * Strips the FLV tag body header so that only the raw payload is referenced. Fragments point
	 * into the packet's own data array at an offset and are not copied.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket amfPacket) {		
				
		SmoothStreamingMediaPacket out = null;
		
		int type = amfPacket.getType();
		int size = amfPacket.getSize();
		// Absolute milliseconds become ticks of 10000 per millisecond: 1500 ms gives 15,000,000.
		long timecode = amfPacket.getAbsTimecode() * 10000;
		byte[] data = amfPacket.getData();
		// The first body byte packs the frame type and codec id that FLVUtils extracts for video,
		// or the audio codec id for audio.
		int id = (data[0] & 0xff);
		
		// 9 = video, 8 = audio, 18 = data
		if (type == 9) {
			int frameType = FLVUtils.getFrameType(id);
			int videoCodec = FLVUtils.getVideoCodec(id);
			int timeOffset = 0;
			// 7 = AVC
			if (videoCodec == 7 && size >= 5) {
				timeOffset = FLVUtils.getVideoTimecodeOffset(data) * 10000;
			}
			
			DvrMediaPacket headerPacket = null;
			PacketFragmentList fragmentList = new PacketFragmentList(); 
			// Skips the five header bytes, so the payload length is size minus 5.
			fragmentList.addPacketFragment(new PacketFragment(data, 5, size - 5));
			
			out = new SmoothStreamingMediaPacket();
			out.setType(9);
			out.getFragmentList().addPacketFragments(fragmentList);
			out.setTimecode(timecode);
			out.setCTTS(timeOffset);
			out.setFrameType(frameType);							
		} else if (type == 8) {
			int audioCodec = FLVUtils.getAudioCodec(id);
			int offset = 1;
			// 10 = AAC, which carries an extra header byte
			if (audioCodec == 10){
				offset = 2;
			}							
			out = new SmoothStreamingMediaPacket();
			out.setType(8);
			out.setTimecode(timecode);
			
			PacketFragment newData = new PacketFragment(data, offset, size - offset);
			out.getFragmentList().addPacketFragment(newData);
		} else if (type == 18) {
			out = new SmoothStreamingMediaPacket();
			out.setType(18);
			out.setTimecode(timecode);			
			// Data packets keep their whole body, from offset 0 for size bytes.
			PacketFragment newData = new PacketFragment(data, 0, size);			
			out.getFragmentList().addPacketFragment(newData);
		}
		
		// Null for any type other than 8, 9 or 18.
		return out;
	}
	
	/**
	 * Same path as the audio and video chunks, but no codec info is attached to the chunk.
	 */
	public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber, int chunkDuration,	DvrPacketHolder holder) {
		long packetStart = holder.getPacketTimecode();
		long packetStart90 = holder.getPacketTimecode90();
		long utcStart = holder.getUtcTimecode();
		List<DvrMediaPacket> packets = toMediaPackets(holder);
		DvrChunk dc = new DvrChunk();
		dc.setDvrStart(dvrStart);
		dc.setDuration(chunkDuration);
		dc.setUtcStart(utcStart);
		dc.setPacketStart(packetStart);
		dc.setPacketStart90(packetStart90);
		int bitrate = calculateBitrate(chunkDuration, packets);		
		dc.setBitrate(bitrate);		
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder sessionEncrypts = holder.getEncryptions();
		if (sessionEncrypts != null) {
			if (!CollectionUtils.isEmpty(sessionEncrypts.getEncrypts())) {
				for (IDvrEncryptionInfo e : sessionEncrypts.getEncrypts()) {					
					encrypts.addEncryption(e);		
				}
			}
		}
		dc.setEncrypts(encrypts);
		DvrChunkHeader header = buildMp4Header(dvrStart, sequenceNumber, chunkDuration, bitrate, holder);
		byte[] data = toChunkBytes(packets, header);
		dc.setBytes(data);
		return dc;		
	}
	
	/**
	 * The chunk has zero duration, and no UTC start, bitrate or encryption holder is set on it.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket onMetadata) {
		DvrChunk dc = new DvrChunk();		
		dc.setPacketStart(packetTimecode);
		// The millisecond timecode times 90 gives the 90 kHz value: 1000 ms becomes 90,000.
		dc.setPacketStart90(packetTimecode * 90);
		dc.setDvrStart(dvrStart);
		dc.setDuration(0);
		DvrChunkHeader header = buildMetadataHeader(dvrStart, packetTimecode, onMetadata);
		// The buffer is exactly chunkSize bytes long, so the whole array is the chunk's content.
		dc.setBytes(header.getHeaderData().getBuffer());
		return dc;
	}
	
	/**
	 * Sums the payload sizes in bytes and converts them to bits per second over a duration in
	 * milliseconds.
	 */
	private final int calculateBitrate(long duration, List<DvrMediaPacket> packets) {
		int bitrate = 0;
		long size = 0;
		for(DvrMediaPacket packet : packets) {
			SmoothStreamingMediaPacket smp = packet.getSmoothMediaPacket();
			size += smp.getSize();
		}
		// A zero or negative duration leaves the bitrate at 0 instead of dividing by zero.
		if (duration > 0)
			bitrate = (int)(size * 8 * 1000 / duration);
		return bitrate;
	}
}
