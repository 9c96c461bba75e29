/*
 * Carries one entry of a repeater stream (start, end, TS or metadata payload, reset, codec info,
 * or text message) and converts it to and from a compact binary header. Each typed constructor
 * fills only the fields its entry type uses and fixes repeaterType, and createRepeaterMessage
 * builds the message variant. serialize writes a two-byte length, a common fixed header and then
 * type-specific fields, and hands any TS payload back separately as a block reference. deserialize
 * reads that same layout and wraps the bytes after the header as the payload.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Entry type codes, written as the second header byte. deserialize matches them by literal
	 * value (1, 3, 5, 6, 7, 100), so renumbering one means changing both places.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;

	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;

	/**
	 * Set only for TS and metadata entries. serialize dereferences it for those types, so it must
	 * be non-null there.
	 */
	private SanJoseTSHolder holder = null;

	private long sequence = 0;
	private int repeaterType = 0;

	/**
	 * Used by start entries only. serialize writes null as an empty string, and deserialize turns
	 * an empty string back into null.
	 */
	private String encUrl = "";
	/**
	 * Used by start entries only. Its length is stored in a two-byte field.
	 */
	private byte[] encRepeaterBytes = null;

	private String repeaterMessage = null;
	
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	public SanJoseRepeaterHolder()
	{
		super();
	}
	
	/**
	 * Builds a start entry carrying the stream mode, the codec ids, the encryption URL and the
	 * repeater key bytes.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		super();
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		
		this.repeaterType = REPEATER_START;
	}
	
	/**
	 * End entry: only the sequence, chunk id and timecode are kept.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		super();
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		
		this.repeaterType = REPEATER_END;
	}
	
	/**
	 * TS entry. The timecode is copied from the holder, so holder must be non-null here.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		super();
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		
		this.repeaterType = REPEATER_TS;
	}
	
	/**
	 * Reset entry holding just a sequence. Timecode and chunk id stay zero, but serialize still
	 * writes them.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		super();
		this.sequence = sequence;
		
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Maps a type code to a display string. Any code outside the eight known ones keeps the
	 * initial default string.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String str = JSON.endsWith("", 370 / 73);
		
		switch(repeaterType)
		{
		case REPEATER_START:
			str = Base64.lastIndexOf(681 / 101, "");
			break;
		case REPEATER_END:
			str = Base64.lastIndexOf(38 + 44, "");
			break;
		case REPEATER_TS:
			str = JSON.endsWith("", 805 / 134);
			break;
		case REPEATER_RESET:
			str = Base64.lastIndexOf(351 / 56, "");
			break;
		case REPEATER_SETCODECINFOVIDEO:
			str = JSON.endsWith("", 229 / 41);
			break;
		case REPEATER_SETCODECINFOAUDIO:
			str = Base64.lastIndexOf(89 + 12, "");
			break;
		case REPEATER_METADATA:
			str = JSON.endsWith("", 38 + 110);
			break;
		case REPEATER_MSG:
			str = JSON.endsWith("", 42 - -16);
			break;
		}
		
		return str;
	}

	/**
	 * Parses one entry from data[offset, offset+len). The first two bytes give headerLen, and the
	 * header bytes after them are read through a DataInputStream. For TS and metadata entries,
	 * everything after the header is the payload. Input shorter than 4 bytes, or with a headerLen
	 * larger than the bytes that remain, yields a default holder of type 0 rather than null. Any
	 * exception during parsing is logged and yields null.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		SanJoseRepeaterHolder repeater = new SanJoseRepeaterHolder();
		
		int i = -1;
		try
		{
			if (len >= 4)
			{
				i = 0;
				int headerLen = BufferUtils.byteArrayToInt(data, offset+i, 2);
				i+=2;
				if(headerLen > (len-i))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", -17 - 44)+headerLen+""+len);
				}
				else
				{
					// The stream is bounded to headerLen bytes, so available() below counts only
					// the header bytes left, and a declared field length that overruns the header
					// becomes an EOFException.
					ByteArrayInputStream bais = new ByteArrayInputStream(data, offset+i, headerLen);
					DataInputStream dis = new DataInputStream(bais);
					// repeaterOffset is relative to offset. For headerLen 29 the payload starts at
					// offset+31 and runs for len-31 bytes.
					int repeaterOffset = i+headerLen;

					// The version byte is skipped without being checked.
					dis.readByte();	// Version

					repeater.repeaterType = dis.readByte();
					repeater.timecode = dis.readLong();
					repeater.sequence = dis.readLong();
					repeater.chunkId = dis.readInt();

					switch (repeater.repeaterType)
					{
						case 1:
							repeater.streamMode = dis.readInt();
							repeater.videoCodec = dis.readInt();
							repeater.audioCodec = dis.readInt();
							repeater.encUrl = dis.readUTF();
							
							// Reverses serialize, which writes a null URL as an empty string.
							if(repeater.encUrl != null &&  repeater.encUrl.length() <= 0)
								repeater.encUrl = null;
								
							// Read as a signed short, so only a positive length loads bytes. Zero
							// or a negative value leaves encRepeaterBytes null.
							short encrepeaterlen = dis.readShort();
							if (encrepeaterlen > 0)
							{
								if (encrepeaterlen > dis.available())
									throw new EOFException();
								repeater.encRepeaterBytes = new byte[encrepeaterlen];
								dis.read(repeater.encRepeaterBytes);
							}
							break;
						// Metadata and TS entries share one layout: type, duration, codec and key
						// flag in the header, with the payload after it.
						case 7:
						case 3:
							byte tstype = dis.readByte();
							int tsduration = dis.readInt();
							byte tscodec = dis.readByte();
							boolean isKey = dis.readByte()!=0;

							repeater.holder = new SanJoseTSHolder(tstype, tscodec, data, offset+repeaterOffset, len-repeaterOffset, repeater.timecode);
							repeater.holder.setKey(isKey);
							repeater.holder.setDuration(tsduration);
							break;
							
						case 5:
							
							// The codec-info object is created even when the length is 0, so the
							// entry then carries an empty MediaCodecInfoVideo rather than null.
							repeater.codecInfoVideo = new MediaCodecInfoVideo();
							int codecInfoVideoLen = dis.readInt();
							if(codecInfoVideoLen > 0)
							{
								if (codecInfoVideoLen > dis.available())
									throw new EOFException();
								byte[] codecInfoVideoData = new byte[codecInfoVideoLen];
								dis.read(codecInfoVideoData);
								repeater.codecInfoVideo.deserialize(codecInfoVideoData, 0, codecInfoVideoLen);
							}
							break;
						
						case 6:
							// As for video, an empty MediaCodecInfoAudio is kept when the length
							// is 0.
							repeater.codecInfoAudio = new MediaCodecInfoAudio();
							int codecInfoAudioLen = dis.readInt();
							if(codecInfoAudioLen > 0)
							{
								if (codecInfoAudioLen > dis.available())
									throw new EOFException();
								byte[] codecInfoAudioData = new byte[codecInfoAudioLen];
								dis.read(codecInfoAudioData);
								repeater.codecInfoAudio.deserialize(codecInfoAudioData, 0, codecInfoAudioLen);
							}
							break;
							
					// Message entries hold a single string read with readUTF.
					case 100:
							repeater.repeaterMessage = dis.readUTF();
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 73 - 52)+e.toString());
			// Callers get null only for a parse failure, not for input that is too short.
			repeater = null;
		}
		
		return repeater;
	}

    /**
     * Builds a text-message entry. Sequence, chunk id and timecode stay zero.
     */
    public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage)
    {
    	SanJoseRepeaterHolder repeater = new SanJoseRepeaterHolder();
    	repeater.setRepeaterType(REPEATER_MSG);
    	repeater.setRepeaterMessage(repeaterMessage);
    	return repeater;
    }
    
    
    /**
     * The serialized packet has the following components.
     *  2-bytes length, 1-byte version(1), 1-byte entryType, 8-byte(x) timecode, 8-byte(x) sequence, 4-byte(x) chunkId
     */
    
	public SanJoseRepeaterHolderSerialized serialize()
	{
		// Builds the header into a byte array starting with a zero placeholder length. It then
		// patches the first two bytes with the total size minus 2, so the stored value counts only
		// the bytes after the length field, as deserialize expects. An end entry gives a 24-byte
		// header storing 22. A TS entry adds 7 bytes, giving 31 and 29.
		SanJoseRepeaterHolderSerialized rsp = new SanJoseRepeaterHolderSerialized();
		rsp.timecode = timecode;
		// rsp.type starts as the repeater type and is replaced by 9 for every known type except
		// reset and message, which keep their own code.
		rsp.type = repeaterType;
		
		int len = 0;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeShort(0);	// will be populated in the end with actual size
			dos.writeByte(1);	// Version

			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt((int)chunkId);
			
			switch(repeaterType)
			{
			case REPEATER_START:
				rsp.type = 9;
				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				// Null is written as an empty string, which deserialize maps back to null.
				dos.writeUTF(encUrl==null?"":encUrl);
				
				if(encRepeaterBytes != null)
				{
					// The length goes into a two-byte field, matching deserialize's signed
					// readShort.
					dos.writeShort(encRepeaterBytes.length);
					dos.write(encRepeaterBytes);					
				}
				else
				{
					dos.writeShort(0);					
				}
				break;
				
			case REPEATER_END:
				rsp.type = 9;
				break;
				
			case REPEATER_TS:
			case REPEATER_METADATA:
				rsp.type = 9;
				dos.writeByte(holder.getType());
			    dos.writeInt(holder.getDuration());
			    dos.writeByte(holder.getCodec());
			    dos.writeByte(holder.isKey() ? 1 : 0);
				// The payload is not placed in the header; rsp points at the holder's block,
				// offset and length instead. deserialize expects those bytes to follow the header
				// directly.
				rsp.data = holder.getBlock();
				rsp.doffset = holder.getOffset();
				rsp.dlen = holder.getLen();
			    break;
			
			case REPEATER_RESET:
				break;
			
			case REPEATER_SETCODECINFOVIDEO:
				rsp.type = 9;
				if(codecInfoVideo != null)
				{
					// Writes a length prefix and then the bytes, sized by getSerializeSize. A null
					// codec info writes length 0, which deserialize reads back as an empty object.
					int serializeSize = codecInfoVideo.getSerializeSize();

					dos.writeInt(serializeSize);
					
					byte[] codec_data = new byte[serializeSize];
					codecInfoVideo.serialize(codec_data, 0);
					dos.write(codec_data);
				}
				else
				{
					dos.writeInt(0);					
				}
				break;
			
			case REPEATER_SETCODECINFOAUDIO:
				rsp.type = 9;

				// Same length-prefixed layout as the video case.
				if(codecInfoAudio != null)
				{
					int serializeSize = codecInfoAudio.getSerializeSize();

					dos.writeInt(serializeSize);
					
					byte[] codec_data = new byte[serializeSize];
					codecInfoAudio.serialize(codec_data, 0);
					dos.write(codec_data);
				}
				else
				{
					dos.writeInt(0);					
				}
				break;
				
				
			case REPEATER_MSG:
				// A null message makes writeUTF throw. The catch logs it, and rsp is returned
				// without a header.
				dos.writeUTF(repeaterMessage);
				break;
			}

			byte[] arr = baos.toByteArray();
			len = arr.length;
			len -= 2;
			// Overwrites the placeholder written first. The field is two bytes wide.
			BufferUtils.intToByteArray(len, arr, 0, 2);
	
			rsp.header = arr;
			rsp.hoffset = 0;
			rsp.hlen = arr.length;
		}
		catch (Exception e)
		{
			// On failure, rsp still carries type and timecode, but its header stays unset.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(39 * 47, "")+e.toString());
		}
		return rsp;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changing the type does not fill the fields that type needs. serialize reads whatever is
	 * present; for example, TS requires holder.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
