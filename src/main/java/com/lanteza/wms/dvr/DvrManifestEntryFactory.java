/*
 * Rebuilds DVR manifest entries from binary records and picks the concrete class from the type int
 * that follows the version byte. Each case reads the fields in the writer's order, including
 * length-prefixed optional blocks, where a zero length means the part is absent. It then hands the
 * values to the matching constructor. A read failure, such as a record shorter than its lengths
 * claim, is logged and gives null, and so does an unknown type.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class;
	
	public static DvrManifestEntry deserialize(byte[] data)
	{
		ByteBuffer dataBuf = ByteBuffer.wrap(data);
		return deserialize(dataBuf);
	}
	
	
	/**
	 * Uses relative gets, so reading starts at the buffer's current position and moves it past the
	 * fields consumed.
	 */
	public static DvrManifestEntry deserialize(ByteBuffer dataBuf)
	{
		byte[] buffer = null;
		int dataLength = 0;

		try
		{
			// The version decides whether packetTime and utcTime are present (for type 998,
			// chunkIndex as well). Version 1 records leave them at 0.
			byte version = dataBuf.get();
			int type = dataBuf.getInt();
			int index = -1;
			long startTimecode = 0;
			long stopTimecode = 0;
			long packetTime = 0;
			long utcTime = 0;
			int chunkIndex = 0;

			switch (type)
			{
				// Metadata records have no stop time. container, artifact, size and chunkArt are
				// declared in this case and reused by the chunk case below, because the whole
				// switch block is one scope.
				case 0:
					index = dataBuf.getInt();
					startTimecode = dataBuf.getLong();
					if (version > 1)
					{
						packetTime = dataBuf.getLong();
						utcTime = dataBuf.getLong();					
					}
					String container = null;
					dataLength = dataBuf.getInt();
					if (dataLength > 0)
					{
						buffer = new byte[dataLength];
						dataBuf.get(buffer, 0, dataLength);
						// new String(buffer) uses the platform default charset, while the writer
						// emits the low byte of each char, so plain ASCII names read back
						// unchanged.
						container = new String(buffer);
					}
					String artifact = null;
					dataLength = dataBuf.getInt();
					if (dataLength > 0)
					{
						buffer = new byte[dataLength];
						dataBuf.get(buffer, 0, dataLength);
						artifact = new String(buffer);
					}
					int size = dataBuf.getInt();
					DvrChunkArtifact chunkArt = null;
					// An artifact is built only when both strings had a positive length. If either
					// length is zero, the artifact is dropped even when size is non-zero.
					if (container != null && artifact != null)
						chunkArt = new DvrChunkArtifact(container, artifact, size);
					// The metadata block decides the result. A positive length returns an
					// on-metadata entry; a zero length breaks out of the switch, and the method
					// returns null.
					dataLength = dataBuf.getInt();
					if (dataLength > 0)
					{
						buffer = new byte[dataLength];
						dataBuf.get(buffer, 0, dataLength);
						return new DvrManifestOnMetadataEntry(index, startTimecode, packetTime, utcTime, chunkArt, buffer);
					}

					break;
				// These three types share the layout written by DvrManifestChunkEntry: a header
				// with both start and stop, then container, artifact, size and an encryption
				// block.
				case 8:
				case 9:
				case 18:
					index = dataBuf.getInt();
					startTimecode = dataBuf.getLong();
					stopTimecode = dataBuf.getLong();
					if (version > 1)
					{
						packetTime = dataBuf.getLong();
						utcTime = dataBuf.getLong();					
					}
					container = null;
					dataLength = dataBuf.getInt();
					if (dataLength > 0)
					{
						buffer = new byte[dataLength];
						dataBuf.get(buffer, 0, dataLength);
						container = new String(buffer);
					}
					artifact = null;
					dataLength = dataBuf.getInt();
					if (dataLength > 0)
					{
						buffer = new byte[dataLength];
						dataBuf.get(buffer, 0, dataLength);
						artifact = new String(buffer);
					}
					size = dataBuf.getInt();
					chunkArt = null;
					if (container != null && artifact != null)
						chunkArt = new DvrChunkArtifact(container, artifact, size);
					DvrEncryptionInfoHolder encryptions = null;
					
					dataLength = dataBuf.getInt();
					// A positive length always yields a holder, even one with no entries (an empty
					// holder serializes to 5 bytes). A zero length leaves encryptions null.
					if(dataLength > 0)
					{
						encryptions = new DvrEncryptionInfoHolder();
						buffer = new byte[dataLength];
						dataBuf.get(buffer, 0, dataLength);
						encryptions.deserialize(buffer);
					}
					return new DvrManifestChunkEntry(type, index, startTimecode, stopTimecode, packetTime, utcTime, chunkArt, encryptions);
					
				// In version 2 records, chunkIndex comes before packetTime and utcTime. The
				// time-map payload is optional and stays null when its length is 0.
				case 998:
					index = dataBuf.getInt();
					startTimecode = dataBuf.getLong();
					if (version > 1)
					{
						chunkIndex = dataBuf.getInt();
						packetTime = dataBuf.getLong();
						utcTime = dataBuf.getLong();					
					}
					TimeMapRecord timeMapRecord = null;
					dataLength = dataBuf.getInt();
					if(dataLength>0)
					{
						buffer = new byte[dataLength];
						dataBuf.get(buffer, 0, dataLength);
						timeMapRecord = new TimeMapRecord();
						timeMapRecord.deserialize(buffer, 0, buffer.length);
					}
					return new DvrManifestTimeMapEntry(index, chunkIndex, startTimecode, packetTime, utcTime, timeMapRecord);
					
				// Codec records carry no stop time. The video block precedes the audio block,
				// while the constructor takes audio first, so the arguments are swapped back into
				// place below.
				case 999:
					index = dataBuf.getInt();
					startTimecode = dataBuf.getLong();
					if (version > 1)
					{
						packetTime = dataBuf.getLong();
						utcTime = dataBuf.getLong();					
					}
					MediaCodecInfoVideo videoCodec = null;
					dataLength = dataBuf.getInt();
					if(dataLength>0)
					{
						buffer = new byte[dataLength];
						dataBuf.get(buffer, 0, dataLength);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(buffer, 0, buffer.length);
					}
					MediaCodecInfoAudio audioCodec = null;
					dataLength = dataBuf.getInt();
					if(dataLength>0)
					{
						buffer = new byte[dataLength];
						dataBuf.get(buffer, 0, dataLength);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(buffer, 0, buffer.length);
					}
					return new DvrManifestCodecEntry(index, startTimecode,  packetTime, utcTime, audioCodec, videoCodec);
				// Any other type falls through to the null return after only the version and type
				// have been consumed.
				default:
			}
		}
		catch (Exception e)
		{
			// A BufferUnderflowException from a truncated record lands here, so the caller only
			// sees null.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 8 + 80) + e.toString());
			e.printStackTrace();
		}

		return null;
	}
}
