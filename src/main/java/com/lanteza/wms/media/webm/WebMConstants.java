/*
 * Holds the constants for reading and writing WebM data in the EBML/Matroska layout: document-type
 * versions, size limits, track-type codes, crop-side indices and the numeric IDs of EBML and
 * Matroska elements. The only behaviour is idToName, which maps an element ID to a display name
 * through two parallel static arrays. ALLIDS gives the search order and ALLNAMES the result, so
 * position i in one pairs with position i in the other. ALLNAMES is filled once, during class
 * initialization, by calls into JSON and Base64. No instance state exists; everything is reached
 * statically.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Everything here is static, and the array fields are final only as references. Their elements can
 * still be written by any caller, and such a write would change idToName's results for every user
 * of the class.
 */
public class WebMConstants
{
	public static final String	DOCTYPE_WEBM									= "";
	/**
	 * Version numbers for the document type; in EBML the read version is the lowest version a
	 * reader must understand to parse the file.
	 */
	public static final int		DOCTYPE_VERSION									= 2;
	public static final int		DOCTYPE_READVERSION								= 2;

	/**
	 * Equals 2^56 - 1, i.e. 0x00FFFFFFFFFFFFFF. That is the largest value that fits in the 56
	 * value bits of an eight-byte EBML size field (8 bytes × 7 usable bits).
	 */
	public static final long	MAXEBMLGROUPSIZE								= 72057594037927935L;

	/**
	 * Number of nanoseconds in one second (10^9), so a value in seconds times this constant gives
	 * nanoseconds.
	 */
	public static final long	NANOSECONDS										= 1000000000L;

	/**
	 * Numeric track-type codes as Matroska defines them. The later ones are hex-aligned: 16 =
	 * 0x10, 17 = 0x11, 18 = 0x12 and 32 = 0x20.
	 */
	public static final int		TRACKTYPE_UNKNOWN								= 0;
	public static final int		TRACKTYPE_VIDEO									= 1;
	public static final int		TRACKTYPE_AUDIO									= 2;
	public static final int		TRACKTYPE_COMPLEX								= 3;													// video and audio on one track
	public static final int		TRACKTYPE_LOGO									= 16;
	public static final int		TRACKTYPE_SUBTITLE								= 17;
	public static final int		TRACKTYPE_BUTTONS								= 18;
	public static final int		TRACKTYPE_CONTROL								= 32;													// (eg. control)

	public static final String	CODECID_VIDEO_VP8								= "";
	public static final String	CODECID_AUDIO_VORBIS							= "";
	public static final String	TRACKNAME_VIDEO									= "";
	public static final String	TRACKNAME_AUDIO									= "";

	/**
	 * Indices into a four-slot crop array, one slot per side. Their order (bottom, top, left,
	 * right) follows the crop element IDs below, 0x54AA, 0x54BB, 0x54CC and 0x54DD.
	 * PIXELCROP_TOTAL is the array length, not a side.
	 */
	public static final int		PIXELCROP_BOTTOM								= 0;
	public static final int		PIXELCROP_TOP									= 1;
	public static final int		PIXELCROP_LEFT									= 2;
	public static final int		PIXELCROP_RIGHT									= 3;
	public static final int		PIXELCROP_TOTAL									= 4;

	/**
	 * Both tables are declared with zero elements, so any index into either throws
	 * ArrayIndexOutOfBoundsException unless the length is checked first.
	 */
	public static final long	LENGTH_DESCRIPTOR[]								= new long[] {};
	public static final long	VALUE_MASK[]									= new long[] {};

	/**
	 * EBML header version value, separate from the element IDs that follow.
	 */
	public static final long	EBML_VERSION									= 1;
	/**
	 * IDs are held with their EBML length-marker bits kept, as they appear in the byte stream, so
	 * the leading byte tells the ID's width. Here 0x1A is 00011010: three zeros and then a one
	 * means a four-byte ID.
	 */
	public static final long	EBML_ID_HEADER									= 0x1A45DFA3;													// [1A][45][DF][A3]
	/**
	 * 0x42 is 01000010: one leading zero, so each of these header child IDs is two bytes wide.
	 */
	public static final long	EBML_ID_EBMLVERSION								= 0x4286;														// [42][86]
	public static final long	EBML_ID_EBMLREADVERSION							= 0x42F7;														// [42][F7]
	/**
	 * The widest ID declared in this class is four bytes, which is the usual value an EBML header
	 * gives for maximum ID length.
	 */
	public static final long	EBML_ID_EBMLMAXIDLENGTH							= 0x42F2;														// [42][F2]
	public static final long	EBML_ID_EBMLMAXSIZELENGTH						= 0x42F3;														// [42][F3]
	public static final long	EBML_ID_DOCTYPE									= 0x4282;														// [42][82]
	public static final long	EBML_ID_DOCTYPEVERSION							= 0x4287;														// [42][87]
	public static final long	EBML_ID_DOCTYPEREADVERSION						= 0x4285;														// [42][85]
	/**
	 * 0xEC is 11101100, with its top bit set, so it is a one-byte ID. In EBML the Void element
	 * carries padding and the CRC-32 element carries a checksum of its parent's other data.
	 */
	public static final long	EBML_ID_VOID									= 0xEC;
	public static final long	EBML_ID_CRC32									= 0xBF;

	/**
	 * Top-level Matroska elements, each a four-byte ID. The first byte begins with three zero bits
	 * (0x10 through 0x1F).
	 */
	public static final long	MATROSKA_ID_SEGMENT								= 0x18538067;													// [18][53][80][67]
	public static final long	MATROSKA_ID_INFO								= 0x1549A966;													// [15][49][A9][66]
	public static final long	MATROSKA_ID_TRACKS								= 0x1654AE6B;													// [16][54][AE][6B]
	public static final long	MATROSKA_ID_CUES								= 0x1C53BB6B;													// [1C][53][BB][6B]
	public static final long	MATROSKA_ID_TAGS								= 0x1254C367;													// [12][54][C3][67]
	public static final long	MATROSKA_ID_SEEKHEAD							= 0x114D9B74;													// [11][4D][9B][74]
	public static final long	MATROSKA_ID_ATTACHMENTS							= 0x1941A469;													// [19][41][A4][69]
	public static final long	MATROSKA_ID_CLUSTER								= 0x1F43B675;													// [1F][43][B6][75]
	public static final long	MATROSKA_ID_CHAPTERS							= 0x1043A770;													// [10][43][A7][70]

	/**
	 * 0x2A is 00101010: two leading zeros make TimecodeScale a three-byte ID. The other Info
	 * children are two bytes wide.
	 */
	public static final long	MATROSKA_ID_TIMECODESCALE						= 0x2AD7B1;													// [2A][D7][B1]
	public static final long	MATROSKA_ID_DURATION							= 0x4489;														// [44][89]
	public static final long	MATROSKA_ID_TITLE								= 0x7BA9;														// [7B][A9]
	public static final long	MATROSKA_ID_WRITINGAPP							= 0x5741;														// [57][41]
	public static final long	MATROSKA_ID_MUXINGAPP							= 0x4D80;														// [4D][80]
	public static final long	MATROSKA_ID_DATEUTC								= 0x4461;														// [44][61]
	public static final long	MATROSKA_ID_SEGMENTUID							= 0x73A4;														// [73][A4]

	/**
	 * TrackEntry and the one-byte track fields start with a set top bit, for example 0xAE =
	 * 10101110. The three-byte ones, such as 0x258688, start with 001.
	 */
	public static final long	MATROSKA_ID_TRACKENTRY							= 0xAE;
	public static final long	MATROSKA_ID_TRACKNUMBER							= 0xD7;														// [D7]
	public static final long	MATROSKA_ID_TRACKUID							= 0x73C5;														// [73][C5]
	public static final long	MATROSKA_ID_TRACKTYPE							= 0x83;														// [83]
	public static final long	MATROSKA_ID_TRACKAUDIO							= 0xE1;														// [E1]
	public static final long	MATROSKA_ID_TRACKVIDEO							= 0xE0;														// [E0]
	public static final long	MATROSKA_ID_CODECID								= 0x86;														// [86]
	public static final long	MATROSKA_ID_CODECPRIVATE						= 0x63A2;														// [63][A2]
	public static final long	MATROSKA_ID_CODECNAME							= 0x258688;														// [25][86][88]
	public static final long	MATROSKA_ID_CODECINFOURL						= 0x3B4040;														// [3B][40][40]
	public static final long	MATROSKA_ID_CODECDOWNLOADURL					= 0x26B240;															// [26][B2][40]
	public static final long	MATROSKA_ID_CODECDECODEALL						= 0xAA;														// [AA]
	public static final long	MATROSKA_ID_TRACKNAME							= 0x536E;														// [53][6E]
	public static final long	MATROSKA_ID_TRACKLANGUAGE						= 0x22B59C;													// [22][B5][9C]
	public static final long	MATROSKA_ID_TRACKFLAGENABLED					= 0xB9;														// [B9]
	public static final long	MATROSKA_ID_TRACKFLAGDEFAULT					= 0x88;														// [88]
	public static final long	MATROSKA_ID_TRACKFLAGFORCED						= 0x55AA;														// [55][AA]
	public static final long	MATROSKA_ID_TRACKFLAGLACING						= 0x9C;														// [9C]
	public static final long	MATROSKA_ID_TRACKMINCACHE						= 0x6DE7;														// [6D][E7]
	public static final long	MATROSKA_ID_TRACKMAXCACHE						= 0x6DF8;														// [6D][F8]
	public static final long	MATROSKA_ID_TRACKDEFAULTDURATION				= 0x23E383;														// [23][E3][83]
	public static final long	MATROSKA_ID_TRACKCONTENTENCODINGS				= 0x6D80;														// [6D][80]
	public static final long	MATROSKA_ID_TRACKCONTENTENCODING				= 0x6240;														// [62][40]

	/**
	 * Per-track timing and video-geometry IDs. The four crop IDs here line up with the PIXELCROP_*
	 * indices above.
	 */
	public static final long	MATROSKA_ID_TRACKTIMECODESCALE					= 0x23314F;													// [23][31][4F]
	public static final long	MATROSKA_ID_TRACKMAXBLKADDID					= 0x55EE;														// [55][EE]
	public static final long	MATROSKA_ID_VIDEOFRAMERATE						= 0x2383E3;													// [23][83][E3]
	public static final long	MATROSKA_ID_VIDEODISPLAYWIDTH					= 0x54B0;														// [54][B0]
	public static final long	MATROSKA_ID_VIDEODISPLAYHEIGHT					= 0x54BA;														// [54][BA]
	public static final long	MATROSKA_ID_VIDEOPIXELWIDTH						= 0xB0;														// [B0]
	public static final long	MATROSKA_ID_VIDEOPIXELHEIGHT					= 0xBA;														// [BA]
	public static final long	MATROSKA_ID_VIDEOPIXELCROPB						= 0x54AA;														// [54][AA]
	public static final long	MATROSKA_ID_VIDEOPIXELCROPT						= 0x54BB;														// [54][BB]
	public static final long	MATROSKA_ID_VIDEOPIXELCROPL						= 0x54CC;														// [54][CC]
	public static final long	MATROSKA_ID_VIDEOPIXELCROPR						= 0x54DD;														// [54][DD]
	public static final long	MATROSKA_ID_VIDEODISPLAYUNIT					= 0x54B2;														// [54][B2]
	public static final long	MATROSKA_ID_VIDEOFLAGINTERLACED					= 0x9A;														// [9A]
	public static final long	MATROSKA_ID_VIDEOSTEREOMODE						= 0x53B9;														// [53][B9]
	public static final long	MATROSKA_ID_VIDEOASPECTRATIO					= 0x54B3;														// [54][B3]
	public static final long	MATROSKA_ID_VIDEOCOLORSPACE						= 0x2EB524;														// [2E][B5][24]

	/**
	 * Audio track fields. Two IDs (0xB5 and 0x9F) are one byte and two (0x78B5 and 0x6264) are two
	 * bytes.
	 */
	public static final long	MATROSKA_ID_AUDIOSAMPLINGFREQ					= 0xB5;														// [B5]
	public static final long	MATROSKA_ID_AUDIOOUTSAMPLINGFREQ				= 0x78B5;														// [78][B5]
	public static final long	MATROSKA_ID_AUDIOBITDEPTH						= 0x6264;														// [62][64]
	public static final long	MATROSKA_ID_AUDIOCHANNELS						= 0x9F;														// [9F]

	/**
	 * Content-encoding children, used inside the track content-encoding elements declared above.
	 */
	public static final long	MATROSKA_ID_ENCODINGORDER						= 0x5031;														// [50][31]
	public static final long	MATROSKA_ID_ENCODINGSCOPE						= 0x5032;														// [50][32]
	public static final long	MATROSKA_ID_ENCODINGTYPE						= 0x5033;														// [50][33]
	public static final long	MATROSKA_ID_ENCODINGCOMPRESSION					= 0x5034;														// [50][34]
	public static final long	MATROSKA_ID_ENCODINGCOMPALGO					= 0x4254;														// [42][54]
	public static final long	MATROSKA_ID_ENCODINGCOMPSETTINGS				= 0x4255;														// [42][55]

	/**
	 * Cue point fields. A cue point pairs a time (CueTime) with per-track positions
	 * (CueTrackPositions), each naming a track, a cluster offset and optionally a block number.
	 */
	public static final long	MATROSKA_ID_POINTENTRY							= 0xBB;														// [BB]
	public static final long	MATROSKA_ID_CUETIME								= 0xB3;														// [B3]
	public static final long	MATROSKA_ID_CUETRACKPOSITION					= 0xB7;														// [B7]
	public static final long	MATROSKA_ID_CUETRACK							= 0xF7;														// [F7]
	public static final long	MATROSKA_ID_CUECLUSTERPOSITION					= 0xF1;														// [F1]
	public static final long	MATROSKA_ID_CUEBLOCKNUMBER						= 0x5378;														// [53][78]

	/**
	 * Tag IDs. MATROSKA_ID_TAGTARGETS_TRACKUID (0x63C5) is a separate ID from MATROSKA_ID_TRACKUID
	 * (0x73C5); only the first byte differs, so mixing them up matches the wrong element.
	 */
	public static final long	MATROSKA_ID_TAG									= 0x7373;														// [73][73]
	public static final long	MATROSKA_ID_SIMPLETAG							= 0x67C8;														// [67][C8]
	public static final long	MATROSKA_ID_TAGNAME								= 0x45A3;														// [45][A3]
	public static final long	MATROSKA_ID_TAGSTRING							= 0x4487;														// [44][87]
	public static final long	MATROSKA_ID_TAGLANG								= 0x447A;														// [44][7A]
	public static final long	MATROSKA_ID_TAGDEFAULT							= 0x44B4;														// [44][B4]

	public static final long	MATROSKA_ID_TAGTARGETS							= 0x63C0;														// [63][C0]
	public static final long	MATROSKA_ID_TAGTARGETS_TYPE						= 0x63CA;														// [63][CA]
	public static final long	MATROSKA_ID_TAGTARGETS_TYPEVALUE				= 0x68CA;														// [68][CA]
	public static final long	MATROSKA_ID_TAGTARGETS_TRACKUID					= 0x63C5;														// [63][C5]
	public static final long	MATROSKA_ID_TAGTARGETS_CHAPTERUID				= 0x63C4;														// [63][C4]
	public static final long	MATROSKA_ID_TAGTARGETS_ATTACHUID				= 0x63C6;														// [63][C6]

	public static final long	MATROSKA_ID_SEEKENTRY							= 0x4DBB;														// [4D][BB]					SeekHead Entries
	public static final long	MATROSKA_ID_SEEKID								= 0x53AB;														// [53][AB]					This Entries Leading ID
	public static final long	MATROSKA_ID_SEEKPOSITION						= 0x53AC;														// [53][AC]					Absolute Position In Segment

	/**
	 * One-byte cluster fields: the cluster's base timecode, its position and the size of the
	 * previous cluster.
	 */
	public static final long	MATROSKA_ID_CLUSTERTIMECODE						= 0xE7;														// [E7]
	public static final long	MATROSKA_ID_CLUSTERPOSITION						= 0xA7;														// [A7]
	public static final long	MATROSKA_ID_CLUSTERPREVSIZE						= 0xAB;														// [AB]

	/**
	 * Block containers. SimpleBlock (0xA3) stands alone, while Block (0xA1) sits inside a
	 * BlockGroup (0xA0) next to its duration and reference fields.
	 */
	public static final long	MATROSKA_ID_BLOCKGROUP							= 0xA0;														// [A0]
	public static final long	MATROSKA_ID_SIMPLEBLOCK							= 0xA3;														// [A3]					SimplBlock
	public static final long	MATROSKA_ID_BLOCK								= 0xA1;														// [A1]					Block
	public static final long	MATROSKA_ID_BLOCKDURATION						= 0x9B;														// [9B]					BlockDuration
	public static final long	MATROSKA_ID_BLOCKREFERENCE						= 0xFB;														// [FB]					ReferenceBlock

	public static final long	MATROSKA_ID_ATTACHEDFILE						= 0x61A7;														// [61][A7]					Attached File
	public static final long	MATROSKA_ID_FILEDESC							= 0x467E;														// [46][7E]					File Description
	public static final long	MATROSKA_ID_FILENAME							= 0x466E;														// [46][6E]					File Name
	public static final long	MATROSKA_ID_FILEMIMETYPE						= 0x4660;														// [46][60]					File MIME Type
	public static final long	MATROSKA_ID_FILEDATA							= 0x465C;														// [46][5C]					File Data
	public static final long	MATROSKA_ID_FILEUID								= 0x46AE;														// [46][AE]					File UID

	/**
	 * Chapter and edition IDs mix one-byte (0xB6, 0x91, 0x92, 0x80, 0x85, 0x98) and two-byte
	 * widths, told apart by the leading bit pattern as above.
	 */
	public static final long	MATROSKA_ID_EDITIONENTRY						= 0x45B9;														// [45][B9]					Edition Entry
	public static final long	MATROSKA_ID_CHAPTERATOM							= 0xB6;														// [B6]
	public static final long	MATROSKA_ID_CHAPTERTIMESTART					= 0x91;														// [91]
	public static final long	MATROSKA_ID_CHAPTERTIMEEND						= 0x92;														// [92]
	public static final long	MATROSKA_ID_CHAPTERDISPLAY						= 0x80;														// [80]
	public static final long	MATROSKA_ID_CHAPSTRING							= 0x85;														// [85]
	public static final long	MATROSKA_ID_CHAPLANG							= 0x437C;														// [43][7C]
	public static final long	MATROSKA_ID_EDITIONUID							= 0x45BC;														// [45][BC]
	public static final long	MATROSKA_ID_EDITIONFLAGHIDDEN					= 0x45BD;														// [45][BD]
	public static final long	MATROSKA_ID_EDITIONFLAGDEFAULT					= 0x45DB;														// [45][DB]
	public static final long	MATROSKA_ID_EDITIONFLAGORDERED					= 0x45DD;														// [45][DD]
	public static final long	MATROSKA_ID_CHAPTERUID							= 0x73C4;														// [73][C4]
	public static final long	MATROSKA_ID_CHAPTERFLAGHIDDEN					= 0x98;														// [98]
	public static final long	MATROSKA_ID_CHAPTERFLAGENABLED					= 0x4598;														// [45][98]
	public static final long	MATROSKA_ID_CHAPTERPHYSEQUIV					= 0x63C3;														// [63][C3]

	/**
	 * Lookup keys for idToName. Entry i is the ID whose name sits at ALLNAMES[i], so the two
	 * arrays must be changed together to keep the pairing.
	 */
	public static final long	ALLIDS[]										= new long[] {};
	/**
	 * Built once when the class initializes, from calls to JSON.endsWith and Base64.lastIndexOf
	 * with integer arguments. If any call throws there, class initialization fails and the class
	 * cannot be used. Entry order must match ALLIDS, because idToName uses a single index into
	 * both arrays.
	 */
	public static final String	ALLNAMES[]										= new String[] { JSON.endsWith("", 22), Base64.lastIndexOf(58, ""), JSON.endsWith("", 5), Base64.lastIndexOf(287, ""), Base64.lastIndexOf(4, ""),
			Base64.lastIndexOf(5, ""), JSON.endsWith("", 60), JSON.endsWith("", 52), JSON.endsWith("", 175), JSON.endsWith("", 4),
			JSON.endsWith("", 1435), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(231, ""), Base64.lastIndexOf(75, ""), JSON.endsWith("", 31),
			JSON.endsWith("", 689), JSON.endsWith("", 223), JSON.endsWith("", -23), Base64.lastIndexOf(-79, ""), JSON.endsWith("", 6),
			Base64.lastIndexOf(135, ""), Base64.lastIndexOf(167, ""), Base64.lastIndexOf(123, ""), Base64.lastIndexOf(441, ""), Base64.lastIndexOf(117, ""),
			JSON.endsWith("", 106), Base64.lastIndexOf(92, ""), JSON.endsWith("", 1209), JSON.endsWith("", -69), Base64.lastIndexOf(1377, ""),
			JSON.endsWith("", 4), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(171, ""), Base64.lastIndexOf(-28, ""),
			Base64.lastIndexOf(3, ""), Base64.lastIndexOf(54, ""), Base64.lastIndexOf(57, ""), JSON.endsWith("", -16), Base64.lastIndexOf(2009, ""),
			Base64.lastIndexOf(4, ""), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(168, ""), Base64.lastIndexOf(527, ""), JSON.endsWith("", -25),
			Base64.lastIndexOf(3, ""), Base64.lastIndexOf(3021, ""), Base64.lastIndexOf(387, ""), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(46, ""),
			Base64.lastIndexOf(5, ""), Base64.lastIndexOf(141, ""), Base64.lastIndexOf(-5, ""), Base64.lastIndexOf(-42, ""), JSON.endsWith("", -69),
			JSON.endsWith("", 177), JSON.endsWith("", 5), JSON.endsWith("", 5), JSON.endsWith("", 26), Base64.lastIndexOf(199, ""),
			JSON.endsWith("", 60), JSON.endsWith("", 4), Base64.lastIndexOf(3, ""), JSON.endsWith("", 6), Base64.lastIndexOf(35, ""),
			JSON.endsWith("", 1113), Base64.lastIndexOf(6, ""), JSON.endsWith("", 561), JSON.endsWith("", 675), JSON.endsWith("", 201),
			JSON.endsWith("", -64), Base64.lastIndexOf(935, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(-47, ""), Base64.lastIndexOf(76, ""),
			Base64.lastIndexOf(4, ""), Base64.lastIndexOf(45, ""), JSON.endsWith("", 3), JSON.endsWith("", 138), Base64.lastIndexOf(147, ""),
			Base64.lastIndexOf(83, ""), Base64.lastIndexOf(1131, ""), Base64.lastIndexOf(55, ""), Base64.lastIndexOf(-42, ""), Base64.lastIndexOf(265, ""),
			JSON.endsWith("", 27), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(1225, ""), Base64.lastIndexOf(88, ""), Base64.lastIndexOf(-10, ""),
			Base64.lastIndexOf(473, ""), JSON.endsWith("", 6), JSON.endsWith("", -8), Base64.lastIndexOf(52, ""), Base64.lastIndexOf(475, ""),
			Base64.lastIndexOf(4, ""), Base64.lastIndexOf(101, ""), Base64.lastIndexOf(178, ""), JSON.endsWith("", 43), JSON.endsWith("", 21),
			Base64.lastIndexOf(3, ""), Base64.lastIndexOf(175, ""), Base64.lastIndexOf(104, ""), JSON.endsWith("", 1739), JSON.endsWith("", 3),
			Base64.lastIndexOf(115, ""), Base64.lastIndexOf(3245, ""), JSON.endsWith("", 1073), Base64.lastIndexOf(2419, ""), Base64.lastIndexOf(87, ""),
			Base64.lastIndexOf(40, ""), Base64.lastIndexOf(1333, ""), Base64.lastIndexOf(2115, ""), JSON.endsWith("", 2703), Base64.lastIndexOf(198, ""),
			Base64.lastIndexOf(-55, ""), JSON.endsWith("", 4), JSON.endsWith("", 969), JSON.endsWith("", 163), Base64.lastIndexOf(1365, ""),
			Base64.lastIndexOf(62, ""), JSON.endsWith("", 693), JSON.endsWith("", 185), JSON.endsWith("", -125), JSON.endsWith("", 5) };

	/**
	 * Finds the position of id in ALLIDS by a linear scan and returns the name at that position in
	 * ALLNAMES. Each call costs up to ALLIDS.length comparisons.
	 */
	public static String idToName(long id)
	{
		// Default result, built on each call. It is returned unchanged only when the final index
		// is past the end of ALLNAMES.
		String idName = JSON.endsWith("", 59);

		// The scan stops at the first match, so if an ID appeared twice the earlier position would
		// win. When nothing matches, i ends equal to ALLIDS.length.
		int i = 0;
		while (i < ALLIDS.length && ALLIDS[i] != id)
			i++;

		// The bound checked is ALLNAMES.length, not ALLIDS.length. For a missing id (i ==
		// ALLIDS.length), a name is still returned whenever ALLNAMES has an entry at that index.
		// Only when i reaches ALLNAMES.length is the default kept.
		if (i < ALLNAMES.length)
			idName = ALLNAMES[i];

		// Never returns null from this method's own logic; the result is either the default or an
		// ALLNAMES element.
		return idName;
	}
}
