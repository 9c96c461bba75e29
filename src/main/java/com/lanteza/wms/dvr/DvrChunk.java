/*
 * Holds one DVR chunk (its media payload, start times on several time scales, duration, bitrate,
 * audio and video codec info and encryption info) and converts it to and from a versioned binary
 * form. serialize writes a fixed header of times followed by length-prefixed blocks, and
 * deserialize reads the same order back from a ByteBuffer, so the two must change together.
 * deepCopy copies the payload array and builds new codec info and encryption holder objects, and
 * equals and hashCode use the same set of fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;
	
	private byte[] bytes = null;
	/**
	 * Each start time is -1 until set, and that value is serialized as is.
	 */
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as an empty holder rather than null, so toString can read its size for a chunk that
	 * never had encryption set.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
	
	public long getDvrStart()
	{
		return dvrStart;
	}
	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}
	public long getUtcStart()
	{
		return utcStart;
	}
	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}
	public int getDuration()
	{
		return duration;
	}
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	public long getPacketStart()
	{
		return packetStart;
	}
	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}
	public long getPacketStart90()
	{
		return packetStart90;
	}
	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}
	public byte[] getBytes()
	{
		return bytes;
	}
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	public int getBitrate()
	{
		return bitrate;
	}
	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder)
	{
		this.encryptionHolder = encryptionHolder;
	}
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/**
	 * Write chunk fields to stream.
	 * 
	 * @param out - output stream
	 * @param includeEncrypts - true to also write the encryption info
	 */
	public void serialize(DataOutputStream out, boolean includeEncrypts)
	{
		// Layout: one version byte, dvrStart (8 bytes), duration (4), then utcStart, packetStart
		// and packetStart90 (8 each), then audio info, video info, encryption info and payload,
		// each as a 4-byte length plus data, with length 0 when absent; bitrate is not written. A
		// chunk with no blocks therefore takes 37 + 16 = 53 bytes.
		byte[] serializedData = null;

		try
		{
			// Version
			out.write(1);

			out.writeLong(dvrStart);
			out.writeInt(duration);
			out.writeLong(utcStart);
			out.writeLong(packetStart);
			out.writeLong(packetStart90);

			// audio media info
			serializedData = null;
			if (mediaInfoAudio != null)
				serializedData = mediaInfoAudio.serialize();
			if (serializedData != null)
			{
				out.writeInt(serializedData.length);
				out.write(serializedData);
			}
			else
				out.writeInt(0);

			// video media info
			serializedData = null;
			if (mediaInfoVideo != null)
				serializedData = mediaInfoVideo.serialize();
			if (serializedData != null)
			{
				out.writeInt(serializedData.length);
				out.write(serializedData);
			}
			else
				out.writeInt(0);

			// encryptionHolder
			serializedData = null;
			if (includeEncrypts && encryptionHolder != null)
				serializedData = encryptionHolder.serialize();

			// An encryption holder that serializes to zero bytes is written the same way as a
			// missing one, and deserialize keeps its existing holder in both cases.
			if (serializedData != null && serializedData.length > 0)
			{
				out.writeInt(serializedData.length);
				out.write(serializedData);
			}
			else
				out.writeInt(0);

			// The payload array is written straight from the field rather than staged through
			// serializedData.
			serializedData = null; // Don't copy data as it's really big
			if (bytes != null)
			{
				out.writeInt(bytes.length);
				out.write(bytes);
			}
			else
				out.writeInt(0);
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so the stream may hold a partial record and
			// the caller gets no exception.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(57 * 41, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean includeEncrypts)
	{
		// Writing through a DataOutputStream into an in-memory buffer gives the same big-endian
		// layout as any other target; after a logged failure the partial bytes are returned.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		serialize(out, includeEncrypts);
		return bout.toByteArray();
	}


	public void deserialize(byte[] data)
	{
		// ByteBuffer.wrap yields a big-endian buffer, which matches the byte order
		// DataOutputStream used when writing.
		ByteBuffer bb = ByteBuffer.wrap(data);
		deserialize(bb);
	}
	
	public void deserialize(ByteBuffer bb)
	{
		byte[] b = null;
		try
		{
			// Version
			bb.get();
			// Reads start at the buffer's current position and advance it, and the version byte
			// before this is read but not checked.
			dvrStart = bb.getLong();
			duration = bb.getInt();
			utcStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();

			// A length of 0 skips the block and leaves the current field as it was, so
			// deserializing into a reused chunk keeps earlier codec info, encryption holder or
			// payload for blocks that were absent.
			int i = bb.getInt();
			if (i > 0)
			{
				b = new byte[i];
				bb.get(b, 0, i);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(b, 0, b.length);
			}
			i = bb.getInt();
			if (i > 0)
			{
				b = new byte[i];
				bb.get(b, 0, i);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(b, 0, b.length);
			}

			i = bb.getInt();
			if (i > 0)
			{
				b = new byte[i];
				bb.get(b, 0, i);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(b);
			}

			i = bb.getInt();
			if (i > 0)
			{
				b = new byte[i];
				bb.get(b, 0, i);
				bytes = b;
			}
		}
		catch (Exception e)
		{
			// The capacity and position in the message show how far reading got before the
			// failure; fields read before it keep their new values.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(2 - -38, "") + bb.capacity() + "" + bb.position() + JSON.endsWith("", -47 - 50) + e.toString());
			e.printStackTrace();
		}
	}

	public void deepCopy(DvrChunk srcChunk)
	{
		if (srcChunk == null)
			return;

		// Nulls in the source do not clear this chunk's codec info, encryption holder or payload;
		// only non-null parts are copied over.
		this.dvrStart = srcChunk.dvrStart;
		this.utcStart = srcChunk.utcStart;
		this.packetStart = srcChunk.packetStart;
		this.packetStart90 = srcChunk.packetStart90;
		this.duration = srcChunk.duration;
		this.bitrate = srcChunk.bitrate;

		if (srcChunk.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(srcChunk.mediaInfoVideo);
		}

		if (srcChunk.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(srcChunk.mediaInfoAudio);
		}


		DvrEncryptionInfoHolder oSrctEncryptionHolder = srcChunk.getEncryptionHolder();
		if (oSrctEncryptionHolder != null)
		{
			encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encrypts = oSrctEncryptionHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(encrypts))
			{
				for (IDvrEncryptionInfo enc : encrypts)
				{
					try
					{
						// Each entry is cloned, and one that throws CloneNotSupportedException is
						// printed and left out of the copy.
						encryptionHolder.addEncryption((IDvrEncryptionInfo) enc.clone());
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		if (srcChunk.bytes != null)
		{
			// A fresh array is filled so the copy does not share payload storage with the source.
			bytes = new byte[srcChunk.bytes.length];
			System.arraycopy(srcChunk.bytes,0,bytes,0,bytes.length);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof DvrChunk))
			return false;
		
		DvrChunk other = (DvrChunk) obj;
		
		// Payload bytes are compared by content with Arrays.equals, and bitrate takes part even
		// though it is not serialized.
		return (dvrStart == other.dvrStart
				&& duration == other.duration
				&& packetStart == other.packetStart
				&& packetStart90 == other.packetStart90
				&& utcStart == other.utcStart
				&& bitrate == other.bitrate
				&& (mediaInfoAudio == null ? other.mediaInfoAudio == null : mediaInfoAudio.equals(other.mediaInfoAudio))
				&& (mediaInfoVideo == null ? other.mediaInfoVideo == null : mediaInfoVideo.equals(other.mediaInfoVideo))
				&& (encryptionHolder == null ? other.encryptionHolder == null : encryptionHolder.equals(other.encryptionHolder))
				&& (Arrays.equals(bytes, other.bytes)));
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Long fields are added into the hash and cast to int, which keeps only the low 32 bits;
		// the fields used match those equals compares.
		result = (int) (prime * result + dvrStart);
		result = prime * result + duration;
		result = (int) (prime * result + packetStart);
		result = (int) (prime * result + packetStart90);
		result = (int) (prime * result + utcStart);
		result = prime * result + bitrate;
		result = prime * result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		result = prime * result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		result = prime * result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(bytes);
		return result;
	}
	
	@Override
	public String toString()
	{
		// Reports the payload length and the number of encryption entries rather than their
		// contents.
		return String.format(
				Base64.lastIndexOf(-14 - 33, ""),
				dvrStart,
				duration,
				packetStart,
				packetStart90,
				utcStart,
				bitrate,
				bytes == null ? 0 : bytes.length,
				mediaInfoAudio,
				mediaInfoVideo,
				encryptionHolder.size()
				);
	}

}
