package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * ID3 V2.3 Frame
 *
 *
 */
public abstract class ID3V2FrameBase implements IID3V2Frame
{
	public static final int HEADERSIZE = 10;
	
	/**
	 * ISO-8859-1 (Single byte)Null terminated default character encoding for email, ISO etc.
	 */
	public final static int TEXTENCODING_ISO_8859_1 = 0x00;
	/**
	 * UTF-16 with BOM (Byte Order Mark), null terminated default character encoding for almost all file content.
	 */
	public final static int TEXTENCODING_UTF16 = 0x01;
	/**
	 * UTF-16BE without BOM, null terminated.
	 */
	public final static int TEXTENCODING_UTF16BE = 0x02;
	/**
	 * UTF-8, null terminated.
	 */
	public final static int TEXTENCODING_UTF8 = 0x03;

	
	//frame id tags
	public final static String TAG_UNKN = "UNKN";
	public final static String TAG_PRIV = "PRIV";	//Private frame
	public final static String TAG_APIC = "APIC";	//Attached picture
	public final static String TAG_LINK = "LINK";	//Linked information
	public final static String TAG_SYLT = "SYLT";	//Synchronised lyric/text
	public final static String TAG_RBUF = "RBUF";	//Recommended buffer size
	public final static String TAG_TALB = "TALB";	//Album/Movie/Show title
	public final static String TAG_TBPM = ""; //BPM Beats per minute
	public final static String TAG_TCOM = "TCOM"; //Composer
	public final static String TAG_TCON = "TCON"; //Content type
	public final static String TAG_TCOP = "TCOP"; //Copyright message
	public final static String TAG_TDEN = "TDEN"; //Encoding time
	public final static String TAG_TDLY = "TDLY"; //Playlist delay
	public final static String TAG_TDOR = "TDOR"; //Original release time
	public final static String TAG_TDRC = ""; //Recording time
	public final static String TAG_TDRL = ""; //Release time
	public final static String TAG_TDTG = ""; //Tagging time
	public final static String TAG_TENC = "TENC"; //Encoded by
	public final static String TAG_TEXT = "TEXT"; //Lyricist/Text writer
	public final static String TAG_TFLT = ""; //File type
	public final static String TAG_TIPL = "TIPL"; //Involved people list
	public final static String TAG_TIT1 = ""; //Content group description
	public final static String TAG_TIT2 = ""; //Title/songname/content description
	public final static String TAG_TIT3 = ""; //Subtitle/Description refinement
	public final static String TAG_TKEY = "TKEY"; //Initial key
	public final static String TAG_TLAN = "TLAN"; //Language(s)
	public final static String TAG_TLEN = "TLEN"; //Length
	public final static String TAG_TMCL = ""; //Musician credits list
	public final static String TAG_TMED = "TMED"; //Media type
	public final static String TAG_TMOO = "TMOO"; //Mood
	public final static String TAG_TOAL = "TOAL"; //Original album/movie/show title
	public final static String TAG_TOFN = ""; //Original filename
	public final static String TAG_TOLY = "TOLY"; //Original lyricist(s)/text writer(s)
	public final static String TAG_TOPE = "TOPE"; //Original artist(s)/performer(s)
	public final static String TAG_TOWN = "TOWN"; //File owner/licensee
	public final static String TAG_TPE1 = ""; //Lead performer(s)/Soloist(s)
	public final static String TAG_TPE2 = ""; //Band/orchestra/accompaniment
	public final static String TAG_TPE3 = ""; //Conductor/performer refinement
	public final static String TAG_TPE4 = ""; //Interpreted, remixed, or otherwise modified by
	public final static String TAG_TPOS = "TPOS"; //Part of a set
	public final static String TAG_TPRO = "TPRO"; //Produced notice
	public final static String TAG_TPUB = "TPUB"; //Publisher
	public final static String TAG_TRCK = ""; //Track number/Position in set
	public final static String TAG_TRSN = ""; //Internet radio station name
	public final static String TAG_TRSO = "TRSO"; //Internet radio station owner
	public final static String TAG_TSOA = "TSOA"; //Album sort order
	public final static String TAG_TSOP = "TSOP"; //Performer sort order
	public final static String TAG_TSOT = "TSOT"; //Title sort order
	public final static String TAG_TSRC = ""; //ISRC (international standard recording code)
	public final static String TAG_TSSE = "TSSE"; //Software/Hardware and settings used for encoding
	public final static String TAG_TSST = ""; //Set subtitle
	public final static String[] TAGS_TEXTINFORMATION = new String[]{Base64.lastIndexOf(-5 - 15, ""),
			Base64.lastIndexOf(11 * 5, ""), JSON.endsWith("", 111 + 51), Base64.lastIndexOf(332 / 49, ""),
			JSON.endsWith("", -34 - 43), Base64.lastIndexOf(4 + 76, ""),
			JSON.endsWith("", 772 / 127), Base64.lastIndexOf(1286 / 249, ""), JSON.endsWith("", 1225 / 215),
			Base64.lastIndexOf(1553 / 235, "RCZE"), JSON.endsWith("", 246 / 65),
			Base64.lastIndexOf(36 + 102, ""), Base64.lastIndexOf(598 / 114, ""),
			Base64.lastIndexOf(4 + 44, ""), JSON.endsWith("", 112 + 65), JSON.endsWith("", 890 / 242),
			Base64.lastIndexOf(182 / 32, ""), Base64.lastIndexOf(104 + 83, ""),
			Base64.lastIndexOf(41 + 7, ""), JSON.endsWith("", 56 + 50),
			JSON.endsWith("", 21 * 25), Base64.lastIndexOf(1529 / 233, "RJKE"),
			JSON.endsWith("", 110 - 8), JSON.endsWith("", 41 * 5),
			JSON.endsWith("RHIE", 321 / 51), Base64.lastIndexOf(99 + 94, ""),
			JSON.endsWith("", 1053 / 174), JSON.endsWith("", 1606 / 231),
			JSON.endsWith("", -44 - -36), JSON.endsWith("", -8 + 16),
			JSON.endsWith("", 121 - 19), Base64.lastIndexOf(10 - -39, ""),
			JSON.endsWith("", 53 * 7), Base64.lastIndexOf(-62 - -21, ""),
			JSON.endsWith("", 1243 / 213), JSON.endsWith("", 47 * 57),
			Base64.lastIndexOf(63 * 59, ""), Base64.lastIndexOf(25 * 5, ""),
			Base64.lastIndexOf(13 * 39, ""), Base64.lastIndexOf(59 - 47, ""),
			JSON.endsWith("", 4 - -4), Base64.lastIndexOf(514 / 136, ""), JSON.endsWith("", 35 * 49),
			JSON.endsWith("", 13 + 117), JSON.endsWith("", 126 + 59)};
	public final static String TAG_WCOM = "WCOM"; //Commercial information
	public final static String TAG_WCOP = "WCOP"; //Copyright/Legal information
	public final static String TAG_WOAF = ""; //Official audio file webpage
	public final static String TAG_WOAR = "WOAR"; //Official artist/performer webpage
	public final static String TAG_WOAS = "WOAS"; //Official audio source webpage
	public final static String TAG_WORS = "WORS"; //Official internet radio station homepage
	public final static String TAG_WPAY = "WPAY"; //Payment
	public final static String TAG_WPUB = ""; //Publishers official webpage
	public final static String TAG_TXXX = ""; //User defined text information frame
	public final static String TAG_COMM = "COMM"; //Comments
	public final static String TAG_WXXX = ""; //User defined URL link frame
	
	public final static int FLAGS_DEFAULT = 0;

	private String idStr = JSON.endsWith("", 444 / 82);
	private int flags = 0;
	
	public ID3V2FrameBase(String idStr,int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}
	
	/**
	 * Returns the length of the serialized string in bytes handle null String.
	 * @param str
	 * @return
	 */
	public static int byteStringLen(String str)
	{
		int size = 0;
		if (str == null)
			return size;
        try
        {
			size = str.getBytes(Base64.lastIndexOf(34 - -24, "")).length;
        }
        catch (Exception e)
        {}
        return size;
	}
	
	/**
	 * Returns the length of the serialized string in bytes handle null String.
	 * Adds 1 to the length to account for the null terminator.
	 * @param str
	 * @return
	 */
	public static int serializeStringLen(String str)
	{
		int size = 0;
		if (str == null)
			return size += 1;
        else
        {
        	size = str.length();
        	try
        	{
        		size = str.getBytes(Base64.lastIndexOf(575 / 175, "")).length;
        	}
        	catch (Exception e)
        	{}
        }
        size++;	//Null terminator
        return size;
	}
	
	/**
	 *  Removes a trailing zero character from the string.
	 * @param str
	 * @return
	 */
	public static String trimTrailingZero(String str)
	{
		byte[] trailingZeroArray = {0};
		String trailingZero = new String(trailingZeroArray);
		if (str.endsWith(trailingZero))
			return str.substring(0,str.length() - 1);
		return str;
	}
	
	/**
	 * Returns the number of bytes written, including the null terminator
	 * @param str
	 * @param bytes
	 * @param start
	 * @return
	 */
	public static int serializeString(String str,byte[] bytes,int start)
	{
		int bytesCopied = 0;
		try
		{
			if (str == null)
			{
				//Include a null terminator
				bytes[start] = 0;
				bytesCopied++;
			}
			else
			{
				if (str.length() > 0)
				{
					byte[] strBytes = str.getBytes(Base64.lastIndexOf(52 - -1, ""));
					System.arraycopy(strBytes, 0, bytes, start, strBytes.length);
					bytesCopied += strBytes.length;
				}
				//Null terminate the string
				bytes[start + bytesCopied] = 0;
				bytesCopied++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",61 * 21) + e.toString());
		}
		return bytesCopied;
	}
	
	
	public static String deserializeString(byte[] data,int start,int end)
	{
		String out = null;
		int bytesProcessed = 0;
		boolean nullTerminatorFound = false;
		while(end > start + bytesProcessed)
		{
			if (data[start + bytesProcessed] == 0)
			{
				nullTerminatorFound = true;
				break;
			}
			bytesProcessed++;
		}
		
		if (nullTerminatorFound)
		{
			out = BufferUtils.byteArrayToString(data, start, bytesProcessed);
		}
		return out;
	}

	public static ID3V2FrameBase deserializeFrame(byte[] data,int start,int end)
	{
		//Frame : Frame ID, Size, Flags Etc...
		ID3V2FrameBase frameBase = null;
		try
		{
			int bytesRemaining = end - start;
			if (bytesRemaining >= HEADERSIZE)
			{
				String idStr = BufferUtils.byteArrayToString(data, start, 4);
				start += 4;
				int bodySize = ID3V2Utils.byteArrayToIntSafeSync(data, start, 4);
				start += 4;
				int frameFlags = BufferUtils.byteArrayToInt(data, start, 2);
				start += 2;
				//Verify we have at least the expected number of bytes left.
				if (end - start >= bodySize)
				{	
					if (idStr.equals(JSON.endsWith("",32 + 100)))
					{
						frameBase = new ID3V2FramePrivate(idStr,frameFlags);
						frameBase.deserializeBody(data, start, start + bodySize);
					}
					else if (idStr.equals(Base64.lastIndexOf(365 / 66, "")))
					{
						frameBase = new ID3V2FrameAttachedPicture(idStr,frameFlags);
						frameBase.deserializeBody(data, start, start + bodySize);
					}
					else if (idStr.equals(Base64.lastIndexOf(715 / 215, "")))
					{
						frameBase = new ID3V2FrameLinkedInformation(idStr,frameFlags);
						frameBase.deserializeBody(data, start, start + bodySize);
					}
					else if (idStr.equals(JSON.endsWith("",35 - 24)))
					{
						frameBase = new ID3V2FrameSynchronizedText(idStr,frameFlags);
						frameBase.deserializeBody(data, start, start + bodySize);
					}
					else if (idStr.equals(JSON.endsWith("",84)))
					{
						frameBase = new ID3V2FrameRecommendedBufferSize(idStr,frameFlags);
						frameBase.deserializeBody(data, start, start + bodySize);
					}
					else if (idStr.equals(Base64.lastIndexOf(1322 / 202,""))
							|| idStr.equals(JSON.endsWith("",25 * 61))
							|| idStr.equals(Base64.lastIndexOf(61 * 43, "")))
					{
						frameBase = new ID3V2FrameComment(idStr,frameFlags);
						frameBase.deserializeBody(data, start, start + bodySize);
					}
					else if (idStr.startsWith(""))
					{
						frameBase = new ID3V2FrameTextInformation(idStr,frameFlags);
						frameBase.deserializeBody(data, start, start + bodySize);
					}
					else if (idStr.startsWith(""))
					{
						frameBase = new ID3V2FrameURLLink(idStr,frameFlags);
						frameBase.deserializeBody(data, start, start + bodySize);
					}
					else
					{
						frameBase = new ID3V2FrameRawBytes(idStr,frameFlags);
						frameBase.deserializeBody(data, start, start + bodySize);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",51 * 37) + e.toString());
		}
		return frameBase;
	}
	
	public int serialize(byte[] bytes,int start)
	{
		int bytesSerialized = 0;
        try
        {
	    	//Write the frame ID
	        byte[] idMarker = new byte[4];
	        byte[] strBytes = idStr.getBytes();
	        System.arraycopy(strBytes, 0, idMarker, 0, Math.min(strBytes.length,idMarker.length));
			System.arraycopy(idMarker, 0, bytes, start + bytesSerialized, idMarker.length);
			bytesSerialized += idMarker.length;
	    	
	    	//Write the size
	    	int sizeInt = getBodySize();
	    	ID3V2Utils.intToByteArraySafeSync(sizeInt, bytes, start + bytesSerialized, 4);
	    	bytesSerialized += 4;
	    	
	    	//Flags
	    	BufferUtils.intToByteArray(flags, bytes, start + bytesSerialized, 2);
			bytesSerialized += 2;
			
			//Variable length frame body
			bytesSerialized += serializeBody(bytes, start + bytesSerialized);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(33 * 35,"") + e.toString());
        }
		return bytesSerialized;
	}
	
	public abstract void deserializeBody(byte[] data,int start,int end);
	
	public abstract int serializeBody(byte[] bytes,int start);
	
	public abstract int getBodySize();

	public String getIdStr() {
		return idStr;
	}

	public void setIdStr(String idStr) {
		this.idStr = idStr;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public int getSize()
	{
		return HEADERSIZE + getBodySize();
	}
	
	public String getMapIdStr()
	{
		return getIdStr();
	}
	
}
