/*
 * Parses a file built from nested size-prefixed boxes into a QTMediaContainer and its atom
 * objects. The walk starts with the top-level scan in parseQTMediaContainer and goes down through
 * track, media, sample-table and sample-description boxes, plus fragment boxes and their
 * per-sample run data. Each parser starts with the reader just past a header from readAtomHeader,
 * loops over child headers until their sizes reach its own data size, hands known types to the
 * next parser and skips the rest with skipBytesLong. QTParseContext carries shared state through
 * the whole parse: which track kinds to keep, a running track index, and an optional index reader
 * whose buffer threshold decides whether large tables are loaded now or read later. Fragment
 * parsing finds tracks through the container's getMoovAtom, so track data is only available to
 * fragments that come after the box handled by parseAtommoov.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static members. Every parse method expects the reader to sit at the first byte of a
 * box's data, right after readAtomHeader consumed the header, and most of them end by seeking past
 * the whole data region.
 */
public class QTUtils {
	public static final boolean debug = false;
	/**
	 * Length in bytes of the key ID read from fragment-level and track-level protection boxes. It
	 * sizes the kidData arrays in parseAtomtraf and parseAtomsinf.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	
	/**
	 * Compared with Arrays.equals against the 16-byte UUIDs read from extension boxes. Only on a
	 * match does the matching parser read the protection fields that follow.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	public static final byte[] UUID_FRAGBOX   = {};
	public static final byte[] UUID_PROTECTIONBOX = {};
	
	/**
	 * Moves the pointer relative to where it is now by seeking to current position plus skipBytes,
	 * so a negative count moves backward. Any exception is printed to standard output and
	 * swallowed. The caller then goes on from wherever the pointer was left and never learns that
	 * the skip failed.
	 */
	public static void skipBytesLong(IRandomAccessReader fp, long skipBytes) {
		try {
			fp.seek(fp.getFilePointer() + skipBytes);
		} catch (Exception e) {
			System.out.println(Base64.lastIndexOf(59 * 27, "") + e.toString());
		}
	}

	/**
	 * Guards the allocations made from sizes read out of the file. A negative size, or one larger
	 * than the enclosing box's data size, throws before any array is created. For example, a size
	 * of 5000 inside a 4000-byte box is rejected.
	 */
	private static void checkBoxSize(long size, long maxSize) throws Exception {
		if (size < 0 || size > maxSize)
			throw new Exception("Invalid box size: " + size + " (max " + maxSize + ")");
	}

	/**
	 * Same relative seek and swallow-and-print behaviour as the IRandomAccessReader overload, for
	 * plain RandomAccessFile callers.
	 */
	public static void skipBytesLong(RandomAccessFile fp, long skipBytes) {
		try {
			fp.seek(fp.getFilePointer() + skipBytes);
		}catch(Exception e) {
			System.out.println(Base64.lastIndexOf(67 - 19, "") + e.toString());
		}
	}

	/**
	 * Reads one box header at the current pointer: a 4-byte size, a 4-byte type and, when the size
	 * field is 1, an 8-byte size that replaces it. The returned QTAtom records where the header
	 * began, the total box size and how many header bytes were consumed. The pointer is left at
	 * the first data byte, which every parse method below relies on.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader fp) throws Exception {
		Object mediaBoxData = null;

		try {
			long atomPos = fp.getFilePointer();
			int atomType = 0;
			
			byte magic[] = new byte[4];
			fp.read(magic, 0, 4);
			long size = BufferUtils.byteArrayToLong(magic, 0, 4);
			// atomType counts header bytes consumed rather than a type. It becomes 8 after the
			// size and type fields, or 16 when the extended size is present, and is passed to
			// QTAtom as the header length.
			atomType += 4;

			fp.read(magic, 0, 4);
			atomType += 4;

			String boxType = new String(magic, Base64.lastIndexOf(709 / 200, ""));
			
			// a size of 1 means a 64-bit size follows the type
			if (size == 1) {
				byte title[] = new byte[8];
				fp.read(title, 0, 8);
				size = BufferUtils.byteArrayToLong(title, 0, 8);
				// With an extended size the header is 16 bytes long. For example, size field 1
				// followed by an 8-byte value of 65536 yields size 65536 with 16 header bytes.
				atomType += 8;
			}

			return new QTAtom(boxType, atomPos, size, atomType);

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Same header layout as the IRandomAccessReader version, but readFully throws EOFException
	 * when the file ends before 4 or 8 bytes are available, instead of returning a partial header.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile fp) throws Exception {
		Object mediaBoxData = null;

		try {
			long atomPos = fp.getFilePointer();
			int atomType = 0;
			
			byte magic[] = new byte[4];
			fp.readFully(magic, 0, 4);
			long size = BufferUtils.byteArrayToLong(magic, 0, 4);
			atomType += 4;

			fp.readFully(magic, 0, 4);
			atomType += 4;

			String boxType = new String(magic, JSON.endsWith("", 6 + 97));
			
			if (size == 1) {
				byte title[] = new byte[8];
				fp.readFully(title, 0, 8);
				size = BufferUtils.byteArrayToLong(title, 0, 8);
				atomType += 8;
			}

			return new QTAtom(boxType, atomPos, size, atomType);

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Scans sizeAtom bytes of top-level boxes from the current pointer. One type goes to
	 * parseAtommoov, one to parseAtommoof, and one has its data offset recorded as the media
	 * payload position; every other type is skipped. A scan that ends without the box handled by
	 * parseAtommoov throws, and flush is called only after every top-level box has been visited.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader fp, long sizeAtom, QTParseContext parseContext) throws Exception {
		Object mediaData = null;

		try {
			// The container remembers the position where the scan starts and the total region size
			// passed in.
			QTMediaContainer mediaContainer = new QTMediaContainer(Base64.lastIndexOf(36 + 125, ""), fp.getFilePointer(), sizeAtom, 0);

			// setFlag turns to 1 once the box parsed by parseAtommoov is seen. If it is still 0
			// after the loop, the method throws.
			int setFlag = 0;
			boolean moofFound = false;
			QTAtommoof atomMoof = null;
			// mdatFileOffset stays -1 until a payload box has been seen. At the first fragment,
			// mdatBeforeMoof captures whether one was seen by then, which fixes how offsets are
			// paired with fragments for the rest of the scan.
			long mdatFileOffset = -1;
			boolean mdatBeforeMoof = false;

			QTAtom qtAtom;
			long readPos = 0;
			while (readPos < sizeAtom) {
				// Fewer than 8 remaining bytes cannot hold a box header. For example, with
				// sizeAtom 100 and readPos 96 the scan stops instead of reading past the region.
				if ((sizeAtom - readPos) < 8) break;
				qtAtom = readAtomHeader(fp);
				if (qtAtom == null) break;
				if (qtAtom.isType(Base64.lastIndexOf(122 - 52, ""))) {
					mediaContainer.setMoovAtom(parseAtommoov(fp,qtAtom,parseContext));
					setFlag = 1;
				}
				else if (qtAtom.isType(JSON.endsWith("", -58 - -12))) {
					atomMoof = parseAtommoof(fp, qtAtom, parseContext, mediaContainer);
					// remember whether the media data came before the first fragment
					if (!moofFound) {
						mdatBeforeMoof = mdatFileOffset >= 0;
					}
					moofFound = true;
					// When payload data came before the first fragment, each fragment is paired at
					// once with the most recently seen payload offset.
					if (mdatBeforeMoof && atomMoof != null) {
						atomMoof.setMdatFileOffset(mdatFileOffset, mediaContainer);
					}
					mediaContainer.setFragmented(true);
				}
				else if (qtAtom.isType(Base64.lastIndexOf(55 * 3, ""))) {
					// The pointer is past the header, so this is the start of the payload bytes.
					// It is recorded before the payload is skipped.
					mdatFileOffset = fp.getFilePointer();
					// When fragments come first, each payload box is paired with the fragment just
					// before it. For a layout of fragment, payload, fragment, payload, each
					// fragment gets the payload that follows it.
					if (!mdatBeforeMoof && atomMoof != null) {
						atomMoof.setMdatFileOffset(mdatFileOffset, mediaContainer);
					}
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else {
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				// readPos advances by the whole box including its header. A size of zero or less
				// would never advance the loop, so it throws right after the addition.
				readPos += qtAtom.getSize();
				if (qtAtom.getSize() <= 0) throw new Exception(JSON.endsWith("", 2 + 25) + qtAtom.getSize());
			}

			if (setFlag == 0) {
				throw new Exception(Base64.lastIndexOf(565 / 176, ""));
			}

			mediaContainer.flush();

			return mediaContainer;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Walks the children of a user-data box with 4-byte sizes only, no extended sizes, until
	 * dataSize bytes are accounted for. Three child types are handled: one whose entries are only
	 * skipped, one whose entries become payload-type settings or raw data stored by type, and one
	 * read whole as text for setName. All others are skipped.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext) throws Exception {
		Object mediaBoxData = null;

		try {
			QTAtomudta atomMdia = new QTAtomudta(parentAtom);
			
			byte title[] = new byte[4];

			long startFP = fp.getFilePointer();
			long readSize = 0;
			long dataSize = parentAtom.getDataSize();
			
			while (readSize < dataSize) {
				
				fp.read(title, 0, 4);
				readSize += 4;
				int size = BufferUtils.byteArrayToInt(title);
				// A size of 4 or less cannot cover its own type field, so the walk stops. The seek
				// after the loop still leaves the pointer at the end of the parent box.
				if (size <= 4)
					break;

				fp.read(title, 0, 4);
				readSize += 4;
				String boxType = new String(title, JSON.endsWith("", 94 + 10));

				if (boxType.equals(JSON.endsWith("", 57 + 101))) {
					// Each entry in this child is an 8-byte header followed by hinfSize - 8 bytes
					// that are skipped. readPos counts bytes inside the child so the loop ends
					// when size - 8 bytes are consumed.
					int readPos = 0;
					while (readPos < size - 8) {
						fp.read(title, 0, 4);
						readPos += 4;
						int hinfSize = BufferUtils.byteArrayToInt(title);
	
						fp.read(title, 0, 4);
						readPos += 4;
						String hinfBoxType = new String(title, JSON.endsWith("", 1390 / 233));
						
						if (hinfSize < 0 || hinfSize > parentAtom.getDataSize()) throw new Exception(JSON.endsWith("", 62 - -3) + hinfSize + "" + parentAtom.getDataSize());

						skipBytesLong(fp, hinfSize - 8);
						readPos += hinfSize - 8;
					}
					// Only size - 8 is added because the child's 8 header bytes were already
					// counted when they were read.
					readSize += size - 8;
				}
				else if (boxType.equals(JSON.endsWith("", 47 * 15))) {
					int readPos = 0;
					while (readPos < size - 8) {
						fp.read(title, 0, 4);
						readPos += 4;
						int hinfSize = BufferUtils.byteArrayToInt(title);
	
						fp.read(title, 0, 4);
						readPos += 4;
						String hinfBoxType = new String(title, JSON.endsWith("", 60 + 67));

						if (hinfSize < 0 || hinfSize > parentAtom.getDataSize()) throw new Exception(Base64.lastIndexOf(55 - -1, "") + hinfBoxType + JSON.endsWith("", 8 + 22) + hinfSize + "" + parentAtom.getDataSize());

						// This entry holds a 4-byte payload type, one byte that is read and
						// dropped, then a name filling the rest. The name length is hinfSize - 13
						// (8 header + 4 type + 1), so hinfSize 20 gives a 7-byte name.
						if (hinfBoxType.equals(Base64.lastIndexOf(29 * 25, ""))) {
							
							fp.read(title, 0, 4);
							readPos += 4;

							int paytType = BufferUtils.byteArrayToInt(title);
							
							fp.read(title, 0, 1);
							readPos += 1;

							byte paytStr[] = new byte[hinfSize - 13];
							fp.read(paytStr, 0, hinfSize - 13);
							readPos += hinfSize - 13;
							String paytName = new String(paytStr, JSON.endsWith("", 1284 / 194));

							atomMdia.setPaytType(paytType);
							atomMdia.setPaytStr(paytName);
						}
						else {
							if (hinfSize < 0 || hinfSize  > parentAtom.getDataSize()) {
								throw new Exception(JSON.endsWith("", 53 - -9) + hinfBoxType + Base64.lastIndexOf(36 - -50, "") + hinfSize + "" + parentAtom.getDataSize());
							}							
							
							// Other entries are stored whole as hinfSize - 8 raw bytes under their
							// 4-character type. The values decoded below are not stored anywhere
							// else.
							byte hinfData[] = new byte[hinfSize - 8];
							fp.read(hinfData, 0, hinfSize - 8);
							readPos += hinfSize - 8;

							atomMdia.addHinfData(hinfBoxType, hinfData);

							if (hinfBoxType.equals(JSON.endsWith("", 5 * 59))) {
								int t = BufferUtils.byteArrayToInt(hinfData);
								int packType = BufferUtils.byteArrayToInt(hinfData, 4);
							}
							else if ((hinfSize - 8) == 4) {
								int val = BufferUtils.byteArrayToInt(hinfData);
							}
							else if ((hinfSize - 8) == 8) {
								long val = BufferUtils.byteArrayToLong(hinfData, 0, 8);
							}
						}

					}
					readSize += size - 8;
				}
				else if (boxType.equals(JSON.endsWith("", 233 / 51))) {
					// The child size is bounded by the parent's data size before size - 8 bytes
					// are allocated for the name.
					checkBoxSize(size, dataSize);
					byte utf8Data[] = new byte[size - 8];
					fp.read(utf8Data, 0, size - 8);
					readSize += size - 8;

					String name = new String(utf8Data, Base64.lastIndexOf(49 * 3, ""));
					atomMdia.setName(name);
				}
				else {
					skipBytesLong(fp, size - 8);
					readSize += size - 8;
				}
			}

			// Rewinding to the data start and skipping the full data size leaves the pointer at
			// the end of this box even when the loop broke early or an entry was misread.
			fp.seek(startFP);
			skipBytesLong(fp, parentAtom.getDataSize());

			return atomMdia;

		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds a fragment object and walks its children. One child type goes to parseAtomtraf, which
	 * fills this fragment's per-track data and the container's per-track sample tables. Every
	 * other child is skipped.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext, QTMediaContainer mediaContainer) throws Exception {
		Object mediaBoxData = null;

		try {
			QTAtommoof atomMoof = new QTAtommoof(parentAtom);
			
			// The recorded offset is the data start, just after an 8-byte header. parseAtomtraf
			// subtracts 8 from it to get the fragment's own start when a run has no explicit base
			// offset.
			atomMoof.setMoofFileOffset(fp.getFilePointer());
			long dataSize = parentAtom.getDataSize();

			long readSize = 0;
			while (readSize < dataSize) {
				QTAtom qtAtom = readAtomHeader(fp);
				if (qtAtom == null) break;

				if (qtAtom.isType(Base64.lastIndexOf(352 / 90, ""))) {
					parseAtomtraf(fp, qtAtom, parseContext, atomMoof, mediaContainer);
				}
				else if (qtAtom.isType(JSON.endsWith("", -5 - 22))) {
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else {
					skipBytesLong(fp, qtAtom.getDataSize());
				}

				readSize += qtAtom.getSize();
				if (qtAtom.getSize() <= 0) throw new Exception(JSON.endsWith("", 24 - -31) + qtAtom.getSize());
			}

			return atomMoof;
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds a QTAtommfhd from the header alone and moves the pointer past the box data without
	 * reading any of it.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext) throws Exception {
		Object mediaBoxData = null;

		try {
			QTAtommfhd atomMfhd = new QTAtommfhd(parentAtom);
			
			byte[] data = new byte[4];
			long dataSize = parentAtom.getDataSize();

			fp.seek(fp.getFilePointer());
			skipBytesLong(fp,parentAtom.getDataSize());

			return atomMfhd;
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Parses one track fragment. A header child binds the fragment's per-track record and the
	 * container's per-track sample data by track ID and reads optional defaults. Run children
	 * append per-sample durations, sizes, sync flags and composition offsets, plus one chunk and
	 * its file offset. A per-byte dependency child adds sync samples for the video track, and a
	 * UUID child records a protection sample index. The run, dependency and UUID branches use
	 * fragmentMfhdData set by the header branch, so the header child must come first.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader fp, QTAtom atomTraf, QTParseContext parseContext, QTAtommoof atomMoof, QTMediaContainer mediaContainer) throws Exception {
		Object mediaBoxData = null;
		
		try {
			QTAtomtraf atomTraF = new QTAtomtraf(atomTraf);
			byte dataTemp[] = new byte[4];
			long dataSize = atomTraf.getDataSize();

			QTFragmentMfhdData fragmentMfhdData = null;
			QTFragmentTrakData fragmentTrakData = null;

			QTAtomtrak	atomTrak = null;
			QTAtomstbl mediaChunkInfo = null;

			long readSize = 0;
			while (readSize < dataSize) {
				QTAtom qtAtom = readAtomHeader(fp);
				if (qtAtom == null) break;
				// Each reading branch rewinds to this data start and skips the full data size, so
				// the next sibling is found no matter how many optional fields were read.
				long fileOffsetStart = fp.getFilePointer();

				if (qtAtom.isType(Base64.lastIndexOf(37 * 53, ""))) {
					fp.read(dataTemp, 0, 4);
					// The flags are the low 3 bytes of the first word; the leading byte is
					// ignored. The track ID in the next word selects both records.
					int tfhdFlags = BufferUtils.byteArrayToInt(dataTemp, 1, 3);
					fp.read(dataTemp, 0, 4);
					int trakid = BufferUtils.byteArrayToInt(dataTemp, 0, 4);

					fragmentMfhdData = atomMoof.getFragmentTrakData(trakid);
					fragmentTrakData = mediaContainer.getFragmentTrakData(trakid);
					// startSampleOffset is the number of samples the track already had before this
					// fragment. Local sample numbers in runs and dependency bytes are added to it
					// to get track-wide sample numbers.
					fragmentMfhdData.startSampleOffset = fragmentTrakData.getCurrentSample();

					QTAtommoov atomMoov = mediaContainer.getMoovAtom();
					if (atomMoov != null)
					{
						atomTrak = atomMoov.getTrackById(trakid);
						if (atomTrak != null)
							mediaChunkInfo = atomTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					}

					// Optional fields sit in the order of their flag bits, and each is read only
					// when its bit is set: 0x01 an 8-byte base data offset, 0x02 a description
					// index, 0x08 a default duration, 0x10 a default size, 0x20 default flags.
					// These checks must stay in this order to match the bytes.
					if ((tfhdFlags & 0x01) == 0x01) {
						byte long_data[] = new byte[8];
						fp.read(long_data, 0, 8);
						fragmentMfhdData.base_data_offset = BufferUtils.byteArrayToLong(long_data);
					}
					if ((tfhdFlags & 0x02) == 0x02) {
						fp.read(dataTemp, 0, 4);
						fragmentMfhdData.sample_description_index = BufferUtils.byteArrayToInt(dataTemp, 0, 4);

					}
					if ((tfhdFlags & 0x08) == 0x08) {
						fp.read(dataTemp, 0, 4);
						fragmentMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(dataTemp, 0, 4);

					}
					if ((tfhdFlags & 0x10) == 0x10) {
						fp.read(dataTemp, 0, 4);
						fragmentMfhdData.default_sample_size = BufferUtils.byteArrayToInt(dataTemp, 0, 4);
					}
					if ((tfhdFlags & 0x20) == 0x20) {
						fp.read(dataTemp, 0, 4);
						fragmentMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(dataTemp, 0, 4);
					}

					fp.seek(fileOffsetStart);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else if (qtAtom.isType(JSON.endsWith("", 887 / 160))) {
					fp.read(dataTemp, 0, 4);
					// The run flags are likewise the low 3 bytes of the first word. They decide
					// which optional fields and per-sample columns follow.
					int trunFlags = BufferUtils.byteArrayToInt(dataTemp, 1, 3);
					int data_offset = 0;
					int first_sample_flags = 0;

					fp.read(dataTemp, 0, 4);
					int sample_count = BufferUtils.byteArrayToInt(dataTemp, 0, 4);

					// The track's sample count grows before the samples are read, so a later
					// fragment's header branch sees the updated total as its startSampleOffset.
					fragmentTrakData.incCurrentSample(sample_count);

					// Bit 0x01 adds a signed-looking 4-byte data offset and bit 0x04 adds flags
					// for the first sample only. When a bit is clear, the value stays 0.
					if ((trunFlags & 0x01) == 0x01) {
						fp.read(dataTemp, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(dataTemp, 0, 4);
					}
					if ((trunFlags & 0x04) == 0x04) {
						fp.read(dataTemp, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(dataTemp, 0, 4);
					}

					int sample_duration = 0;
					int sample_size = 0;
					int sample_flags = 0;
					// Each sample row holds up to four 4-byte columns in fixed order: duration
					// (0x100), size (0x200), flags (0x400) and composition offset (0x800). A
					// missing column falls back to the header default, or to 0 for the composition
					// offset, and every sample appends one value to each list.
					for (int j = 0; j < sample_count; j++) {
						sample_duration = fragmentMfhdData.default_sample_duration;
						if ((trunFlags & 0x100) == 0x100) {
							fp.read(dataTemp, 0, 4);
							sample_duration = BufferUtils.byteArrayToInt(dataTemp, 0, 4);
						}

						fragmentTrakData.addTimeToSample(sample_duration);

						sample_size = fragmentMfhdData.default_sample_size;
						if ((trunFlags & 0x200) == 0x200) {
							fp.read(dataTemp, 0, 4);
							sample_size = BufferUtils.byteArrayToInt(dataTemp, 0, 4);
						}

						fragmentTrakData.addSampleSize(sample_size);

						sample_flags = fragmentMfhdData.default_sample_flags;
						// The first-sample override applies only to sample 0 and only with bit
						// 0x04. A per-sample flags column (0x400) is read afterwards and still
						// wins.
						if ((j == 0) && ((trunFlags & 0x04) == 0x04)) {
							sample_flags = first_sample_flags;
						}
						if ((trunFlags & 0x400) == 0x400) {
							fp.read(dataTemp, 0, 4);
							sample_flags = BufferUtils.byteArrayToInt(dataTemp, 0, 4);
						}
						// Bits 24-25 of the sample flags are taken as the dependency value, and 2
						// marks a sync sample. With 100 samples before this fragment, 30 from an
						// earlier run in it and j = 4, the sync sample number is 134.
						int sample_depends_on = (sample_flags >> 24) & 3;
						if (sample_depends_on == 2) {
							fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + fragmentMfhdData.trunSampleOffset + j);
						}

						int sample_composition_time_offset = 0;
						if ((trunFlags & 0x800) == 0x800) {
							fp.read(dataTemp, 0, 4);
							sample_composition_time_offset = BufferUtils.byteArrayToInt(dataTemp, 0, 4);
						}
						fragmentTrakData.addCTTS(sample_composition_time_offset);
					}
					// trunSampleOffset grows so that a second run in the same fragment continues
					// numbering where the first stopped.
					fragmentMfhdData.trunSampleOffset += sample_count;
					// Each run is recorded as one chunk holding sample_count samples with the
					// current description index.
					fragmentTrakData.addChunk(sample_count, fragmentMfhdData.sample_description_index);

					// When the header gave no positive base offset but the run has a positive data
					// offset, the fragment start is used as the base. For example, data starting
					// at 1008 gives base 1000, and data_offset 500 yields chunk offset 1500. A
					// non-positive sum records no offset and sets doFileoffset instead.
					long base_data_offset = fragmentMfhdData.base_data_offset;
					if ((data_offset > 0) && (base_data_offset <= 0)) {
						base_data_offset = atomMoof.getMoofFileOffset() - 8;
					}

					if ((base_data_offset + data_offset) > 0) {
						fragmentTrakData.addChunkFileOffset(base_data_offset + data_offset);
					}
					else {
						fragmentMfhdData.doFileoffset = true;
					}
					fp.seek(fileOffsetStart);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else if (qtAtom.isType(Base64.lastIndexOf(552 / 95, ""))) {
					// The first 4 bytes are read and discarded before the per-sample bytes.
					fp.read(dataTemp, 0, 4);

					// The track defaults to video. When the atom returned by getMoovAtom exists,
					// the track at index trakId - 1 is compared with its first video track, and
					// only a match scans the dependency bytes.
					boolean isVideo = true;
					QTAtommoov atomMoov = mediaContainer.getMoovAtom();
					if (atomMoov != null)
					{
						QTAtomtrak	atomTrak2 = atomMoov.getTrak(fragmentMfhdData.trakId - 1);
						if (atomTrak2 != null)
							isVideo = atomTrak2.equals(atomMoov.getVideoTrack(0));
					}

					if (isVideo)
					{
						// After the 4 bytes already read, one byte remains per sample. The count
						// is bounded by the enclosing fragment's data size before allocation.
						int dataSize2 = (int) qtAtom.getDataSize() - 4;
						checkBoxSize(dataSize2, atomTraf.getDataSize());
						byte[] data2 = new byte[dataSize2];
						fp.read(data2,0,dataSize2);
						for(int i=0; i<dataSize2; i++)
						{
							// Bits 4-5 of each byte are the dependency value. For example, byte
							// 0x20 gives (0x20 >> 4) & 3 = 2, so sample startSampleOffset + i
							// becomes a sync sample.
							int sample_depends_on = (data2[i]>>4) & 0x03;
							if (sample_depends_on == 2) {
								fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + i);
							}
						}
					}
					
					fp.seek(fileOffsetStart);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else if (qtAtom.isType(Base64.lastIndexOf(-53 - -38, ""))) {
					// The data begins with a 16-byte UUID, one byte read and dropped, then 3 bytes
					// of flags that decide whether per-fragment key fields are present.
					byte[] uuid = new byte[16];
					fp.read(uuid,0,uuid.length);

					fp.read(dataTemp, 0, 1);

					fp.read(dataTemp, 0, 3);
					int IVAndKeyIdPresentBitFlag = BufferUtils.byteArrayToInt(dataTemp,0,3);

					if (Arrays.equals(UUID_FRAGBOX,uuid))
					{
						PlayReadySampleIndex playReadyIndex = new PlayReadySampleIndex();
						playReadyIndex.setFlags(IVAndKeyIdPresentBitFlag);

						// With flag bit 0x1 set, the box carries its own 3-byte algorithm ID,
						// 1-byte IV size and 16-byte key ID, and the index is marked as having a
						// local key. Otherwise these come from the PlayReadyTrackInfo stored on
						// the track's sample table by parseAtomsinf, when there is one.
						if ((IVAndKeyIdPresentBitFlag & 0x000001) == 0x000001) {
							fp.read(dataTemp,0,3);
							int algorithmID = BufferUtils.byteArrayToInt(dataTemp,0,3);

							fp.read(dataTemp, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(dataTemp,0,1);

							byte kidData[] = new byte[PLAYREADY_KEYIDSIZE];
							fp.read(kidData, 0, kidData.length);

							playReadyIndex.setAlgorithmID(algorithmID);
							playReadyIndex.setIvSize(ivSize);
							playReadyIndex.setKeyID(kidData);
							playReadyIndex.setLocalKeyId(true);
						}
						else
						{
							if (mediaChunkInfo != null) {
								PlayReadyTrackInfo playReadyTrackInfo = mediaChunkInfo.getPlayReadyTrackInfo();
								if (playReadyTrackInfo != null) {
									playReadyIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
									playReadyIndex.setIvSize(playReadyTrackInfo.getIvSize());
									playReadyIndex.setKeyID(playReadyTrackInfo.getKeyID());
								}
							}
						}
						
						// One more 4-byte field is read and discarded. The index body itself
						// starts after it.
						fp.read(dataTemp, 0, 4);
	
						// The index entries are not read here. Their file position and remaining
						// length are stored for later reads. For example, data size 200 with 44
						// bytes consumed since the data start gives indexSize 156.
						long filePosition = fp.getFilePointer();
						int indexSize = (int) (qtAtom.getDataSize() - (filePosition-fileOffsetStart));
	
						playReadyIndex.setFilePos(filePosition);
						playReadyIndex.setSize(indexSize);
	
						// The index is keyed by the fragment's first track-wide sample. The
						// context's reference count goes up for each stored index, as it does for
						// every deferred-read table created in this file.
						if (atomTrak != null)
						{
							atomTrak.addPlayReadyIndex(fragmentMfhdData.startSampleOffset,playReadyIndex);
							parseContext.incIndexRefCount();
						}
					}
					
					fp.seek(fileOffsetStart);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else {
					skipBytesLong(fp, qtAtom.getDataSize());
				}
	
				readSize += qtAtom.getSize();
				if (qtAtom.getSize() <= 0) throw new Exception(JSON.endsWith("", 55 * 31) + qtAtom.getSize());
			}

			return atomTraF;
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Walks the children of the top-level track container. Tracks go to parseAtomtrak, user data
	 * to parseAtomudta, and a UUID child may yield protection system data. Every track adds
	 * exactly one slot in file order, and a disabled audio or video track adds null, so a slot
	 * index still matches the track's position, which parseAtomtraf relies on through
	 * getTrak(trakId - 1).
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext) throws Exception {
		Object mediaBoxData = null;
		
		try {
			QTAtommoov atomMoov = new QTAtommoov(parentAtom);
			long dataSize = parentAtom.getDataSize();

			long readSize = 0;
			while (readSize < dataSize) {
				QTAtom qtAtom = readAtomHeader(fp);
				if (qtAtom == null) break;
				long fileOffsetStart = fp.getFilePointer();
				if (qtAtom.isType(JSON.endsWith("", -64 - -12))) {
					QTAtomtrak atomTrak = parseAtomtrak(fp,atomMoov,qtAtom,parseContext);
					
					if(atomTrak.isAudio())
					{
						if(parseContext.isParseAudioTrack())	// skip the track if audio parsing is disabled
							atomMoov.addTrak(atomTrak);
						else
							atomMoov.addTrak(null);
					}
					else if(atomTrak.isVideo())
					{
						if(parseContext.isParseVideoTrack())	// skip the track if video parsing is disabled
							atomMoov.addTrak(atomTrak);
						else
							atomMoov.addTrak(null);
					}
					else	// neither audio nor video
					{
						atomMoov.addTrak(atomTrak);
					}
				}
				else if (qtAtom.isType(JSON.endsWith("", 11 - 33))) {
					QTAtomudta	atomUdta = parseAtomudta(fp,qtAtom,parseContext);
					atomMoov.setUdtaAtom(atomUdta);
				}
				else if (qtAtom.isType(JSON.endsWith("", -41 - 62))) {
					// The child data begins with a 16-byte UUID followed by a 4-byte field that is
					// read and not used.
					byte[] uuid = new byte[16];
					fp.read(uuid,0,uuid.length);

					byte[] data = new byte[4];
					fp.read(data,0,4);

					// Only a matching UUID is parsed further: a 16-byte system ID, a 4-byte
					// length, then that many bytes of extra data. A length of 0 or less leaves the
					// extra data null, and a larger one is bounded by this box's data size first.
					if (Arrays.equals(uuid,UUID_PROTECTIONBOX))
					{
						byte playreadyGuid[] = new byte[16];
						
						fp.read(playreadyGuid, 0, playreadyGuid.length);

						fp.read(data, 0, 4);
						int playreadyKidSize = BufferUtils.byteArrayToInt(data,0,4);

						byte[] playreadySystemKid = null;
						if (playreadyKidSize > 0)
						{
							checkBoxSize(playreadyKidSize, qtAtom.getDataSize());
							playreadySystemKid = new byte[playreadyKidSize];
							fp.read(playreadySystemKid,0,playreadyKidSize);
						}

						PlayReadyMediaInfo playReadMediaInfo = new PlayReadyMediaInfo();
						playReadMediaInfo.setSystemId(playreadyGuid);
						playReadMediaInfo.setExtraData(playreadySystemKid);
						atomMoov.setPlayReadyInfo(playReadMediaInfo);
					}

					// Rewinding to the data start and skipping the full data size moves past the
					// box whether or not the UUID matched.
					fp.seek(fileOffsetStart);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else {
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				readSize += qtAtom.getSize();
				if (qtAtom.getSize() <= 0) throw new Exception(Base64.lastIndexOf(56 - -12, "") + qtAtom.getSize());
			}

			return atomMoov;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Walks one track's children, handing media, user-data, track-header and edit boxes to their
	 * parsers and skipping the rest.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader fp, QTAtommoov	parentAtom, QTAtom	mediaBox, QTParseContext parseContext) throws Exception {
		Object mediaBoxData = null;

		try {
			QTAtomtrak atomTrak = new QTAtomtrak(mediaBox);

			QTAtom qtAtom;
			long dataSize = mediaBox.getDataSize();

			long readSize = 0;
			while (readSize < dataSize) {
				qtAtom = readAtomHeader(fp);
				if (qtAtom == null) break;
				if (qtAtom.isType(JSON.endsWith("", 54 + 104))) {
					QTAtommdia atomMdia = parseAtommdia(fp,qtAtom,parseContext);
					atomTrak.setMdiaAtom(atomMdia);
				}
				else if (qtAtom.isType(JSON.endsWith("", -2 - -27))) {
					QTAtomudta	atomUdta = parseAtomudta(fp,qtAtom,parseContext);
					atomTrak.setUdtaAtom(atomUdta);
				}
				else if (qtAtom.isType(JSON.endsWith("", 52 + 9))) {
					// The track is registered in the parent by its header track ID while its
					// children are still being parsed. Later lookups by getTrackById in
					// parseAtomtraf therefore return this same object, with its media data added
					// afterwards.
					QTAtomtkhd atomTkhd = parseAtomtkhd(fp,qtAtom,parseContext);
					atomTrak.setTkhdAtom(atomTkhd);
					int trakId = (int) atomTkhd.getTrackId();
					atomTrak.setTrackId(trakId);
					// The running index comes from the context, so it counts every track that has
					// a header across the whole parse. That includes tracks that parseAtommoov
					// later replaces with null.
					atomTrak.setTrackIndex(parseContext.getAndIncTrackIndex());
					parentAtom.putTrack(trakId,atomTrak);
				} 
				else if (qtAtom.isType(JSON.endsWith("", -32 - -2))) {
					parseAtomedts(fp,qtAtom,atomTrak,parseContext);
				} 
				else {
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				readSize += qtAtom.getSize();
				if (qtAtom.getSize() <= 0) throw new Exception(JSON.endsWith("", 37 * 25) + qtAtom.getSize());
			}

			return atomTrak;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Reads edit-list entries into the track. The finally block seeks back to the data start and
	 * skips the full data size, so the pointer ends at the box end even when a read throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader fp, QTAtom atomEdts, QTAtomtrak atomTrak, QTParseContext parseContext) throws Exception {
		Object mediaBoxData = null;
		long fpStart = fp.getFilePointer();

		try {
			QTAtomedts atomEdst = new QTAtomedts(atomEdts);

			byte data[] = new byte[8];

			QTAtom qtAtom;
			long dataSize = atomEdts.getDataSize();

			long readSize = 0;
			while (readSize < dataSize) {
				qtAtom = readAtomHeader(fp);
				if (qtAtom == null) break;
				if (qtAtom.isType(Base64.lastIndexOf(13 * 27, ""))) {

					fp.read(data, 0, 1);
					// The version byte selects the field width used for every entry of this list.
					int version = data[0] & 0xFF;
					fp.read(data,0,3);
					int flags = BufferUtils.byteArrayToInt(data,0,3);

					fp.read(data,0,4);
					int nEditEntries = BufferUtils.byteArrayToInt(data,0,4);

					// version 1 holds 64-bit durations and media times
					int fieldSize = (version == 1) ? 8 : 4;
					for(int i=0; i<nEditEntries; i++)
					{
						QTEditListEntry editListEntry = new QTEditListEntry();
						
						fp.read(data,0,fieldSize);
						// The 8-byte scratch buffer fits both widths. Version 1 reads 8-byte
						// duration and media time, any other version reads 4 bytes each.
						editListEntry.trackDuration = BufferUtils.byteArrayToLong(data,0,fieldSize);

						fp.read(data,0,fieldSize);
						editListEntry.mediaTime = (int)BufferUtils.byteArrayToLong(data,0,fieldSize);

						// media rate is a 16.16 fixed point value
						fp.read(data,0,4);
						// For example, a raw rate of 0x00018000 gives 98304 / 65536 = 1.5.
						editListEntry.mediaRate = (double)BufferUtils.byteArrayToInt(data,0,4) / 65536.0d;
						
						atomTrak.addEditListEntry(editListEntry);
					}
				}
				else {
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				readSize += qtAtom.getSize();
				if (qtAtom.getSize() <= 0) throw new Exception(Base64.lastIndexOf(-62 - 45, "") + qtAtom.getSize());
			}

			return atomEdst;

		} catch (Exception e) {
			throw e;
		}
		finally {
			fp.seek(fpStart);
			skipBytesLong(fp,atomEdts.getDataSize());
		}
	}

	/**
	 * Reads the track header fields into a QTAtomtkhd. The loop body runs at most once: parseAtom
	 * is cleared and break ends the loop after the first pass, so the loop condition only stops an
	 * empty box from being read. The finally block restores the pointer to the box end.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader fp, QTAtom atomTkhd, QTParseContext parseContext) throws Exception {
		Object mediaBoxData = null;
		long fpStart = fp.getFilePointer();

		try {
			QTAtomtkhd atomtkhd = new QTAtomtkhd(atomTkhd);

			byte dataTemp[] = new byte[4];
			byte longTemp[] = new byte[8];

			boolean parseAtom = true;

			long readSize = 0;
			while (readSize < atomTkhd.getDataSize()) {

				if (parseAtom)
				{
					fp.read(dataTemp, 0, 1);
					int version = dataTemp[0] & 0xFF;

					fp.read(dataTemp, 0, 3);
					atomtkhd.setFlags(BufferUtils.byteArrayToInt(dataTemp, 0, 3));
					
					// Any version above 0 uses 8-byte creation time, modification time and
					// duration. Version 0 uses 4-byte fields. In both, the track ID is 4 bytes and
					// is followed by 4 skipped bytes.
					if (version > 0) {
						fp.read(longTemp, 0, 8);
						long creationTime = BufferUtils.byteArrayToLong(longTemp, 0, 8);
						atomtkhd.setCreationTime(creationTime);

						fp.read(longTemp, 0, 8);
						long modificationTime = BufferUtils.byteArrayToLong(longTemp, 0, 8);
						atomtkhd.setModificationTime(modificationTime);

						fp.read(dataTemp, 0, 4);
						long trackId = BufferUtils.byteArrayToLong(dataTemp, 0, 4);
						atomtkhd.setTrackId(trackId);

						fp.seek(fp.getFilePointer() + 4);

						fp.read(longTemp, 0, 8);
						long duration = BufferUtils.byteArrayToLong(longTemp, 0, 8);
						atomtkhd.setDuration(duration);
					} else {
						fp.read(dataTemp, 0, 4);
						long creationTime = BufferUtils.byteArrayToLong(dataTemp, 0, 4);
						atomtkhd.setCreationTime(creationTime);

						fp.read(dataTemp, 0, 4);
						long modificationTime = BufferUtils.byteArrayToLong(dataTemp, 0, 4);
						atomtkhd.setModificationTime(modificationTime);

						fp.read(dataTemp, 0, 4);
						long trackId = BufferUtils.byteArrayToLong(dataTemp, 0, 4);
						atomtkhd.setTrackId(trackId);

						fp.seek(fp.getFilePointer() + 4);

						fp.read(dataTemp, 0, 4);
						long duration = BufferUtils.byteArrayToLong(dataTemp, 0, 4);
						atomtkhd.setDuration(duration);
					}

					// After the duration, 8 bytes are skipped before the 2-byte layer, alternate
					// group and volume values. Then 2 more bytes and a 36-byte block are skipped
					// before the width and height.
					fp.seek(fp.getFilePointer() + 8);

					fp.read(dataTemp, 0, 2);
					int layer = BufferUtils.byteArrayToInt(dataTemp, 0, 2);
					atomtkhd.setLayer(layer);

					fp.read(dataTemp, 0, 2);
					int alternateGroup = BufferUtils.byteArrayToInt(dataTemp, 0, 2);
					atomtkhd.setAlternateGroup(alternateGroup);

					fp.read(dataTemp, 0, 2);
					int volume = BufferUtils.byteArrayToInt(dataTemp, 0, 2);
					atomtkhd.setVolume(volume);

					fp.seek(fp.getFilePointer() + 2);

					fp.seek(fp.getFilePointer() + 36);

					fp.read(dataTemp, 0, 4);
					// Width and height are stored as 16.16 fixed point, and the shift keeps the
					// integer part. For example, 0x01400000 >> 16 = 320.
					long width = BufferUtils.byteArrayToLong(dataTemp, 0, 4) >> 16;
					atomtkhd.setTrackWidth(width);

					fp.read(dataTemp, 0, 4);
					long height = BufferUtils.byteArrayToLong(dataTemp, 0, 4) >> 16;
					atomtkhd.setTrackHeight(height);

					parseAtom = false;
				}

				break;
			}

			return atomtkhd;

		} catch (Exception e) {
			throw e;
		}
		finally {
			fp.seek(fpStart);
			skipBytesLong(fp,atomTkhd.getDataSize());
		}
	}

	/**
	 * Walks a media box. One child gives the timescale, duration and language, one gives a
	 * 4-character subtype, and one goes to parseAtomminf. The branches that read fields rewind to
	 * fpData and skip the full data so they end at the next sibling.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader fp, QTAtom atomMdia, QTParseContext parseContext) throws Exception {
		Object mediaBoxData = null;

		try {
			QTAtommdia atommdia = new QTAtommdia(atomMdia);
			
			QTAtom qtAtom;
			byte data[] = new byte[4];
			long dataSize = atomMdia.getDataSize();

			long readSize = 0;
			while (readSize < dataSize) {
				qtAtom = readAtomHeader(fp);
				if (qtAtom == null) break;
				long fpData = fp.getFilePointer();

				if (qtAtom.isType(Base64.lastIndexOf(31 * 15, ""))) {
					fp.read(data, 0, 1);
					int version = data[0] & 0xFF;

					// After the version byte, 3 flag bytes are skipped, then two time fields: 16
					// bytes for version 1, 8 bytes otherwise. The timescale follows as 4 bytes.
					fp.seek(fp.getFilePointer() + 3);

					if (version == 1) {
						fp.seek(fp.getFilePointer() + 16);
					} else {
						fp.seek(fp.getFilePointer() + 8);
					}

					fp.read(data, 0, 4);
					long timeScale = BufferUtils.byteArrayToLong(data, 0, 4);

					// The duration width follows the version, 8 bytes for version 1 and 4
					// otherwise. The 2-byte language value is stored as read.
					long duration = 0;
					if (version == 1) {
						byte longTemp[] = new byte[8];
						fp.read(longTemp, 0, 8);
						duration = BufferUtils.byteArrayToLong(longTemp, 0, 8);
					} else {
						fp.read(data, 0, 4);
						duration = BufferUtils.byteArrayToLong(data, 0, 4);
					}

					atommdia.setTimescale(timeScale);
					atommdia.setDuration(duration);

					fp.read(data, 0, 2);
					int language = BufferUtils.byteArrayToInt(data, 0, 2);

					atommdia.setLanguage(language);

					fp.seek(fpData);

					skipBytesLong(fp, qtAtom.getDataSize());
				} else if (qtAtom.isType(JSON.endsWith("", 7 - 13))) {
					// The subtype is the 4 bytes at offset 8 within the box data.
					fp.seek(fpData + 8);
					fp.read(data, 0, 4);
					String subType = new String(data, Base64.lastIndexOf(491 / 122, ""));
					atommdia.setSubType(subType);

					fp.seek(fpData);

					skipBytesLong(fp, qtAtom.getDataSize());
				} else if (qtAtom.isType(Base64.lastIndexOf(45 * 37, ""))) {
					QTAtomminf atomminf = parseAtomminf(fp, qtAtom, parseContext);
					atommdia.setMinfAtom(atomminf);
				} else {
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				readSize += qtAtom.getSize();
				if (qtAtom.getSize() <= 0) throw new Exception(JSON.endsWith("", 1144 / 216) + qtAtom.getSize());
			}

			return atommdia;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Makes two passes over the media-information children. The first pass records a media type
	 * string from whichever type-identifying child is present; if several appear, the last one
	 * wins. The second pass parses the sample table with that type. Two passes are needed because
	 * parseAtomstbl takes the type as an argument and the identifying child may come after the
	 * sample table.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader fp, QTAtom atomMinf, QTParseContext parseContext) throws Exception {
		Object mediaBoxData = null;

		try {
			QTAtomminf atomminf = new QTAtomminf(atomMinf);
			long fpStart = fp.getFilePointer();

			QTAtom qtAtom;
			long dataSize = atomMinf.getDataSize();

			// first pass determines the media type, second pass parses the sample table
			long readSize = 0;
			while (readSize < dataSize) {
				qtAtom = readAtomHeader(fp);
				if (qtAtom.isType(JSON.endsWith("", 55 * 59))) {
					atomminf.setMinfType(JSON.endsWith("", -59 - -18));
				} else if (qtAtom.isType(JSON.endsWith("", -41 - 53))) {
					atomminf.setMinfType(Base64.lastIndexOf(7 + 31, ""));
				} else if (qtAtom.isType(JSON.endsWith("", 43 * 37))) {
					atomminf.setMinfType(Base64.lastIndexOf(-35 - -49, ""));
				} else if (qtAtom.isType(Base64.lastIndexOf(25 * 37, ""))) {
					atomminf.setMinfType(JSON.endsWith("", 699 / 135));
				} else if (qtAtom.isType(JSON.endsWith("", 121 - 71))) {
					atomminf.setMinfType(JSON.endsWith("", 35 * 57));
				}

				// The first pass only looks at types, so every child is skipped, including the one
				// parsed in the second pass.
				skipBytesLong(fp, qtAtom.getDataSize());

				readSize += qtAtom.getSize();
				if (qtAtom.getSize() <= 0) throw new Exception(JSON.endsWith("", 23 * 55) + qtAtom.getSize());
			}

			// Rewinding to the first child lets the second pass see the same children again.
			fp.seek(fpStart);
			readSize = 0;

			while (readSize < dataSize) {
				qtAtom = readAtomHeader(fp);
				if (qtAtom == null) break;
				if (qtAtom.isType(JSON.endsWith("", 358 / 84))) {
					QTAtomstbl mediaChunkInfo = parseAtomstbl(fp, qtAtom, atomminf.getMinfType(), parseContext);
					atomminf.setStblAtom(mediaChunkInfo);
				} else {
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				readSize += qtAtom.getSize();
				if (qtAtom.getSize() <= 0) throw new Exception(JSON.endsWith("", 51 + 65) + qtAtom.getSize());
			}

			return atomminf;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Parses the sample table's children. Each table child skips 4 bytes, reads an entry count and
	 * computes the table size as count times entry size, bounded by this box's data size. If the
	 * context has an index reader and the table is larger than the index buffer size, a buffer
	 * that reads from the file on demand is created. Otherwise the bytes are loaded now into a
	 * direct buffer.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader fp, QTAtom atomStbl, String minfType, QTParseContext parseContext) throws Exception {
		Object mediaBoxData = null;

		try {
			QTAtomstbl atomstbl = new QTAtomstbl(atomStbl);

			QTAtom qtAtom;
			byte data[] = new byte[4];
			byte longTemp[] = new byte[8];
			long dataSize = atomStbl.getDataSize();

			long readSize = 0;
			while (readSize < dataSize) {
				qtAtom = readAtomHeader(fp);
				if (qtAtom == null) break;
				if (qtAtom.isType(Base64.lastIndexOf(45 + 35, ""))) {
					// boxPos marks the data start. Each branch ends by seeking back to it and
					// skipping the full data size, which covers both the lazy case, where the
					// table bytes were never read, and the loaded case.
					long boxPos = fp.getFilePointer();
					fp.seek(fp.getFilePointer() + 4);
					fp.read(data, 0, 4);
					int timeToSamplesEntries = BufferUtils.byteArrayToInt(data);
					if(timeToSamplesEntries > 0)
					{
						int timeToSamplesEntrySize = 8;
						// Entries are 8 bytes holding two 4-byte values. For example, 1000 entries
						// need 8000 bytes, which with an index buffer size of 4096 and an index
						// reader present produces the lazy buffer.
						int timeToSamplesSize = timeToSamplesEntries * timeToSamplesEntrySize;
						// A negative product from a bad or overflowing count, or a table larger
						// than the sample table itself, throws before any allocation.
						if (timeToSamplesSize < 0 || timeToSamplesSize > atomStbl.getDataSize()) throw new Exception(JSON.endsWith("", 412 / 74) + qtAtom + JSON.endsWith("", 41 - 22) + timeToSamplesSize + "" + atomStbl.getDataSize());
						
						IRandomAccessReader indexReader = parseContext.getIndexFilePtr();
						int fastInfoThresholdSize = parseContext.getIndexBufferSize();

						IFastIntBuffer timeToSamples = null;

						// large tables are read on demand through the index reader
						if (indexReader != null && timeToSamplesSize > fastInfoThresholdSize )
						{
							timeToSamples = new FastIntBuffer();
							timeToSamples.setName(minfType + Base64.lastIndexOf(76 + 115, ""));
							timeToSamples.setEntrySize(timeToSamplesEntrySize);
							timeToSamples.setDataSize(timeToSamplesEntrySize / 2);
							timeToSamples.setBufferSize(fastInfoThresholdSize);
							timeToSamples.setRandomAccessReader(indexReader);
							// The lazy buffer starts at the current pointer, which is the first
							// table entry because no entries have been read.
							timeToSamples.setRandomAccessReaderStartPos(fp.getFilePointer());
							timeToSamples.setTotalSize(timeToSamplesSize);
							timeToSamples.allocateBuffer();
							// Each lazy buffer counts one more reference on the context, the same
							// counter used for fragment sample indexes.
							parseContext.incIndexRefCount();
						}
						else
						{
							timeToSamples = new FastIntDirect();
							timeToSamples.setName(minfType + Base64.lastIndexOf(-2 - -43, ""));
							timeToSamples.setEntrySize(timeToSamplesEntrySize);
							timeToSamples.setDataSize(timeToSamplesEntrySize / 2);
							byte[] timeToSamplesData = new byte[timeToSamplesSize];
							fp.read(timeToSamplesData, 0, timeToSamplesData.length);
							timeToSamples.setData(timeToSamplesData);
						}

						atomstbl.setTimeToSample(timeToSamples);
					}
					fp.seek(boxPos);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else if (qtAtom.isType(JSON.endsWith("", 43 - 40))) {
					long boxPos = fp.getFilePointer();
					fp.seek(fp.getFilePointer() + 4);
					fp.read(data, 0, 4);
					int syncSampleEntries = BufferUtils.byteArrayToInt(data);
					// A count of zero is replaced by the number of 4-byte entries that fit after
					// the 8 bytes already read. For example, data size 48 gives (48 - 8) / 4 = 10
					// entries.
					if (syncSampleEntries == 0) {
						syncSampleEntries = (int) ((qtAtom.getDataSize() - 8) / 4);
					}

					if(syncSampleEntries > 0)
					{
						int syncSampleEntrySize = 4;
						int syncSampleSize = syncSampleEntries * syncSampleEntrySize;
						
						IRandomAccessReader indexReader = parseContext.getIndexFilePtr();
						int fastInfoThresholdSize = parseContext.getIndexBufferSize();
						
						if (syncSampleSize < 0 || syncSampleSize > atomStbl.getDataSize()) throw new Exception(Base64.lastIndexOf(866 / 140, "") + qtAtom + JSON.endsWith("", 563 / 97) + syncSampleSize + "" + atomStbl.getDataSize());
						if (indexReader != null && syncSampleSize > fastInfoThresholdSize )
						{
							IFastLongBuffer syncSamples = null;
	
							syncSamples = new FastLongBuffer();
							syncSamples.setName(minfType + JSON.endsWith("", 24 + 85));
							syncSamples.setEntrySize(syncSampleEntrySize);
							syncSamples.setDataSize(syncSampleEntrySize);
							syncSamples.setBufferSize(fastInfoThresholdSize);
							syncSamples.setRandomAccessReader(indexReader);
							syncSamples.setRandomAccessReaderStartPos(fp.getFilePointer());
							syncSamples.setTotalSize(syncSampleSize);
							syncSamples.allocateBuffer();
							// Only the lazy sync-sample buffer calls generateIndex after
							// allocation. The loaded buffer just takes its bytes.
							syncSamples.generateIndex();
							parseContext.incIndexRefCount();
	
							atomstbl.setSyncSamples(syncSamples);
						}
						else
						{
							IFastLongBuffer syncSamples = null;

							syncSamples = new FastLongDirect();
							syncSamples.setName(minfType + JSON.endsWith("", 63 - 48));
							syncSamples.setEntrySize(syncSampleEntrySize);
							syncSamples.setDataSize(syncSampleEntrySize);
							byte[] syncSamplesData = new byte[syncSampleSize];
							fp.read(syncSamplesData, 0, syncSamplesData.length);
							syncSamples.setData(syncSamplesData);
	
							atomstbl.setSyncSamples(syncSamples);
						}
					}
					
					fp.seek(boxPos);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else if (qtAtom.isType(JSON.endsWith("", 217 / 38))) {
					long boxPos = fp.getFilePointer();
					fp.seek(fp.getFilePointer() + 4);

					fp.read(data, 0, 4);
					int sampleToChunkEntries = BufferUtils.byteArrayToInt(data);
					if(sampleToChunkEntries > 0)
					{
						// Entries are 12 bytes holding three 4-byte values. Beyond that, this
						// branch follows the same lazy-or-loaded choice as the other tables.
						int sampleToChunkEntrySize = 12;
						int sampleToChunkSize = sampleToChunkEntries * sampleToChunkEntrySize;
	
						IRandomAccessReader indexReader = parseContext.getIndexFilePtr();
						int fastInfoThresholdSize = parseContext.getIndexBufferSize();
						
						IFastIntBuffer sampleToChunks = null;

						if (sampleToChunkSize < 0 || sampleToChunkSize > atomStbl.getDataSize()) throw new Exception(JSON.endsWith("", 86 - 53) + qtAtom + JSON.endsWith("", 240 / 35) + sampleToChunkSize + "" + atomStbl.getDataSize());
						if (indexReader != null && sampleToChunkSize > fastInfoThresholdSize )
						{
							sampleToChunks = new FastIntBuffer();
							sampleToChunks.setName(minfType + JSON.endsWith("", 1317 / 247));
							sampleToChunks.setEntrySize(sampleToChunkEntrySize);
							sampleToChunks.setDataSize(sampleToChunkEntrySize / 3);
							sampleToChunks.setBufferSize(fastInfoThresholdSize);
							sampleToChunks.setRandomAccessReader(indexReader);
							sampleToChunks.setRandomAccessReaderStartPos(fp.getFilePointer());
							sampleToChunks.setTotalSize(sampleToChunkSize);
							sampleToChunks.allocateBuffer();
							parseContext.incIndexRefCount();
	
							atomstbl.setSampleToChunk(sampleToChunks);
						}
						else
						{
							sampleToChunks = new FastIntDirect();
							sampleToChunks.setName(minfType + JSON.endsWith("", 53 * 5));
							sampleToChunks.setEntrySize(sampleToChunkEntrySize);
							sampleToChunks.setDataSize(sampleToChunkEntrySize / 3);
							byte[] sampleToChunksData = new byte[sampleToChunkSize];
							fp.read(sampleToChunksData, 0, sampleToChunksData.length);
							sampleToChunks.setData(sampleToChunksData);
	
							atomstbl.setSampleToChunk(sampleToChunks);
						}
					}
					
					fp.seek(boxPos);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else if (qtAtom.isType(Base64.lastIndexOf(-41 - -26, ""))) {
					long boxPos = fp.getFilePointer();
					fp.seek(fp.getFilePointer() + 4);
					fp.read(data, 0, 4);
					int sampleSizeOverall = BufferUtils.byteArrayToInt(data);

					// a non-zero value means all samples share one size
					if (sampleSizeOverall != 0) {
						atomstbl.setSampleSize(sampleSizeOverall);
					} else {
						fp.read(data, 0, 4);
						int sampleSizeNum = BufferUtils.byteArrayToInt(data);

						int entrySize = 4;
						int sampleSizeSize = sampleSizeNum * entrySize;
						if (sampleSizeSize < 0 || sampleSizeSize > atomStbl.getDataSize()) throw new Exception(JSON.endsWith("", 204 / 56) + qtAtom + JSON.endsWith("", 3 * 15) + sampleSizeSize + "" + atomStbl.getDataSize());

						if(sampleSizeNum > 0)
						{
							IRandomAccessReader indexReader = parseContext.getIndexFilePtr();
							int fastInfoThresholdSize = parseContext.getIndexBufferSize();
							
							IFastIntBuffer sampleSizes = null;
		
							if (indexReader != null && sampleSizeSize > fastInfoThresholdSize )
							{
								sampleSizes = new FastIntBuffer();
								sampleSizes.setName(minfType + Base64.lastIndexOf(61 * 63, ""));
								sampleSizes.setEntrySize(entrySize);
								sampleSizes.setDataSize(entrySize);
								sampleSizes.setBufferSize(fastInfoThresholdSize);
								sampleSizes.setRandomAccessReader(indexReader);
								sampleSizes.setRandomAccessReaderStartPos(fp.getFilePointer());
								sampleSizes.setTotalSize(sampleSizeSize);
								sampleSizes.allocateBuffer();
								parseContext.incIndexRefCount();
		
								atomstbl.setSampleSizes(sampleSizes);
								// The sample count is set only together with a sizes table, from
								// the count read in this box.
								atomstbl.setSampleCount(sampleSizeNum);
							}
							else
							{
								sampleSizes = new FastIntDirect();
								sampleSizes.setName(minfType + JSON.endsWith("", 37 * 49));
								sampleSizes.setEntrySize(entrySize);
								sampleSizes.setDataSize(entrySize);
								byte[] sampleSizesData = new byte[sampleSizeSize];
								fp.read(sampleSizesData, 0, sampleSizesData.length);
								sampleSizes.setData(sampleSizesData);
		
								atomstbl.setSampleSizes(sampleSizes);
								atomstbl.setSampleCount(sampleSizeNum);
							}
						}
					}

					fp.seek(boxPos);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else if (qtAtom.isType(JSON.endsWith("", 50 + 21)) || qtAtom.isType(JSON.endsWith("", 45 + 82))) {
					long boxPos = fp.getFilePointer();
					fp.seek(fp.getFilePointer() + 4);
					fp.read(data, 0, 4);
					int chunkOffsetsNum = BufferUtils.byteArrayToInt(data);

					// Two child types share this branch. The type tested here uses 8-byte offsets
					// and the other uses 4-byte offsets, which changes both the table size and the
					// entry size given to the buffer.
					int entrySize = qtAtom.isType(JSON.endsWith("", 830 / 124)) ? 8 : 4;

					if(chunkOffsetsNum > 0)
					{
						int chunkOffsetSize = chunkOffsetsNum * entrySize;

						IRandomAccessReader indexReader = parseContext.getIndexFilePtr();
						int fastInfoThresholdSize = parseContext.getIndexBufferSize();

						if (chunkOffsetSize < 0 || chunkOffsetSize > atomStbl.getDataSize()) throw new Exception(Base64.lastIndexOf(32 + 22, "") + qtAtom + Base64.lastIndexOf(23 + 47, "") + chunkOffsetSize + "" + atomStbl.getDataSize());
	
						IFastLongBuffer chunkOffsets = null;

						if (indexReader != null && chunkOffsetSize > fastInfoThresholdSize )
						{
							chunkOffsets = new FastLongBuffer();
							chunkOffsets.setName(minfType + JSON.endsWith("", 76 + 8));
							chunkOffsets.setEntrySize(entrySize);
							chunkOffsets.setDataSize(entrySize);
							chunkOffsets.setBufferSize(fastInfoThresholdSize);
							chunkOffsets.setRandomAccessReader(indexReader);
							chunkOffsets.setRandomAccessReaderStartPos(fp.getFilePointer());
							chunkOffsets.setTotalSize(chunkOffsetSize);
							chunkOffsets.allocateBuffer();
							parseContext.incIndexRefCount();
	
							atomstbl.setChunkOffsets(chunkOffsets);
						}
						else
						{
							chunkOffsets = new FastLongDirect();
							chunkOffsets.setName(minfType + JSON.endsWith("", 44 - 9));
							chunkOffsets.setEntrySize(entrySize);
							chunkOffsets.setDataSize(entrySize);
							byte[] chunkOffsetsData = new byte[chunkOffsetSize];
							fp.read(chunkOffsetsData, 0, chunkOffsetsData.length);
							chunkOffsets.setData(chunkOffsetsData);
	
							atomstbl.setChunkOffsets(chunkOffsets);
						}
					}
					

					fp.seek(boxPos);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else if (qtAtom.isType(JSON.endsWith("", 53 * 59))) {
					long boxPos = fp.getFilePointer();
					fp.seek(fp.getFilePointer() + 4);
					fp.read(data, 0, 4);
					int entries = BufferUtils.byteArrayToInt(data);
					for (int i = 0; i < entries; i++) {
						int readData = 0;

						fp.read(data, 0, 4);
						readData += 4;
						int sampleDescrByteSize = BufferUtils.byteArrayToInt(data);

						fp.read(data, 0, 4);
						readData += 4;
						String dataTypeStr = new String(data, Base64.lastIndexOf(14 - -13, ""));

						atomstbl.addDataType(dataTypeStr);

						// dataPos is the first byte after the entry's size and type. The entry
						// loop seeks to dataPos + sampleDescrByteSize - 8 to reach the next entry,
						// whatever each branch read.
						long dataPos = fp.getFilePointer();

						AVCCData avccData = null;
						ESDSData esdsData = null;
						
						if (dataTypeStr.equals(Base64.lastIndexOf(44 - -56, ""))) {
							QTTX3GData qttx3gdata = new QTTX3GData();
							fp.read(data, 0, 4);
							readData += 4;
							qttx3gdata.reserved1 = BufferUtils.byteArrayToInt(data, 0, 4);
							fp.read(data, 0, 2);
							readData += 2;
							qttx3gdata.reserved2 = BufferUtils.byteArrayToInt(data, 0, 2);
							fp.read(data, 0, 2);
							readData += 2;
							qttx3gdata.dataRefIndex = BufferUtils.byteArrayToInt(data, 0, 2);
							fp.read(data, 0, 4);
							readData += 4;
							qttx3gdata.displayFlags = BufferUtils.byteArrayToInt(data, 0, 4);
							fp.read(data, 0, 1);
							readData += 1;
							qttx3gdata.justificationHoriz = BufferUtils.byteArrayToInt(data, 0, 1);
							fp.read(data, 0, 1);
							readData += 1;
							qttx3gdata.justificationVert = BufferUtils.byteArrayToInt(data, 0, 1);
							fp.read(data, 0, 4);
							readData += 4;
							qttx3gdata.backgroundColor = BufferUtils.byteArrayToLong(data, 0, 4);
							for (int j = 0; j < qttx3gdata.textBox.length; j++) {
								fp.read(data, 0, 2);
								readData += 2;
								qttx3gdata.textBox[j] = BufferUtils.byteArrayToInt(data, 0, 2);
							}

							fp.read(data, 0, 2);
							readData += 2;
							qttx3gdata.startChar = BufferUtils.byteArrayToInt(data, 0, 2);

							fp.read(data, 0, 2);
							readData += 2;
							qttx3gdata.endChar = BufferUtils.byteArrayToInt(data, 0, 2);

							fp.read(data, 0, 2);
							readData += 2;
							qttx3gdata.fontId = BufferUtils.byteArrayToInt(data, 0, 2);

							fp.read(data, 0, 1);
							readData += 1;
							qttx3gdata.faceStyleFlags = BufferUtils.byteArrayToInt(data, 0, 1);

							fp.read(data, 0, 1);
							readData += 1;
							qttx3gdata.fontSize = BufferUtils.byteArrayToInt(data, 0, 1);

							fp.read(data, 0, 4);
							readData += 4;
							qttx3gdata.textColor = BufferUtils.byteArrayToLong(data, 0, 4);

							// An optional font table is parsed only when at least 8 bytes of the
							// entry remain after the fixed text fields. It holds a 4-byte size, a
							// 4-character type and a 2-byte font count.
							if ((sampleDescrByteSize - readData) >= 8) {
								
								fp.read(data, 0, 4);
								readData += 4;
								int ftab = BufferUtils.byteArrayToInt(data);

								fp.read(data, 0, 4);
								readData += 4;
								String ftb = new String(data, Base64.lastIndexOf(45 * 27, ""));

								fp.read(data, 0, 2);
								readData += 2;
								int fontCount = BufferUtils.byteArrayToInt(data, 0, 2);

								for (int k = 0; k < fontCount; k++) {
									
									// A font that fails to read is logged with the client ID and
									// the loop goes on to the next font instead of aborting the
									// whole sample table.
									try {
										QTTX3GFont tx3gFont = new QTTX3GFont();
										fp.read(data, 0, 2);
										readData += 2;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(data, 0, 2);

										fp.read(data, 0, 1);
										readData += 1;
										int fontNameLength = BufferUtils.byteArrayToInt(data, 0, 1);

										byte fontNameData[] = new byte[fontNameLength];
										fp.read(fontNameData, 0, fontNameLength);
										tx3gFont.fontName = new String(fontNameData, JSON.endsWith("", -56 - -39));
										
										qttx3gdata.fonts.put(new Integer(tx3gFont.fontId), tx3gFont);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.lastIndexOf(686 / 216, "") + parseContext.getClientId() + Base64.lastIndexOf(-37 - 16, "") + e.toString());
									}
								}
							}

							atomstbl.setTX3GData(qttx3gdata);
						}

						// The labeled block lets a child-box loop leave the whole media-type
						// section with break sampleEntry when fewer than 8 bytes of the entry
						// remain. That jump skips the warning logged after the loop.
						sampleEntry: {
							if (minfType.equals(JSON.endsWith("", 35 * 17))) {
								// This branch skips 24 bytes, then reads 2-byte width and height,
								// two 16.16 resolutions reduced to their integer parts, 4 skipped
								// bytes and a 2-byte frame count. The width and height also serve
								// as display size until codec data replaces them.
								fp.seek(fp.getFilePointer() + 24);
								readData += 24;
		
								fp.read(data, 0, 2);
								readData += 2;
								int width = BufferUtils.byteArrayToInt(data, 0, 2);

								fp.read(data, 0, 2);
								readData += 2;
								int height = BufferUtils.byteArrayToInt(data, 0, 2);
		
								fp.read(data, 0, 4);
								readData += 4;
								int horiz = BufferUtils.byteArrayToInt(data, 0, 4) >> 16;
								
								fp.read(data, 0, 4);
								readData += 4;
								int vert = BufferUtils.byteArrayToInt(data, 0, 4) >> 16;
								
								fp.seek(fp.getFilePointer() + 4);
								readData += 4;
		
								fp.read(data, 0, 2);
								readData += 2;
								
								int frameCount = BufferUtils.byteArrayToInt(data, 0, 2);
								
								atomstbl.setFrameWidth(width);
								atomstbl.setFrameHeight(height);
								atomstbl.setDisplayWidth(width);
								atomstbl.setDisplayHeight(height);

								atomstbl.setHorizontalResolution(horiz);
								atomstbl.setVerticalResolution(vert);
								atomstbl.setFramesPerSample(frameCount);
								
								// The 32 and then 4 skipped bytes bring the pointer to the entry's
								// nested child boxes, and readData counts them so the
								// remaining-bytes check stays correct.
								fp.seek(fp.getFilePointer() + 32);
								readData += 32;
		
								fp.seek(fp.getFilePointer() + 4);
								readData += 4;
		
								int loops = 0;
								int boxSize;
								String boxType;
								do {
									if ((sampleDescrByteSize - readData) < 8) {
										break sampleEntry;
									}
									
									fp.read(data, 0, 4);
									readData += 4;
									
									boxSize = BufferUtils.byteArrayToInt(data);
		
									fp.read(data, 0, 4);
									readData += 4;
									boxType = new String(data, Base64.lastIndexOf(821 / 145, ""));
									
									long boxPos2 = fp.getFilePointer();
									// A warning is logged when a single entry reaches 100 child
									// boxes. The loop itself continues.
									if (++loops == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf(236 / 39, "") + fp.getPath() + JSON.endsWith("", 1016 / 211) + boxType + "" + loops + JSON.endsWith("", 28 - 25) + minfType);
									}
									
									if (boxType.equals(Base64.lastIndexOf(-32 - -38, ""))) {
										long boxPos3 = fp.getFilePointer();
										if (boxSize < 0 || boxSize > atomStbl.getDataSize()) throw new Exception(Base64.lastIndexOf(21 - 35, "") + boxType + JSON.endsWith("", -30 - 53) + boxSize + "" + atomStbl.getDataSize());
										// The whole child payload is kept. The pointer then goes
										// back to payload byte 1 to read profile, profile
										// compatibility and level one byte each.
										byte avccData2[] = new byte[boxSize - 8];
										fp.read(avccData2, 0, boxSize - 8);
										int avccByte = 1;
										
										// profile, profile compatibility and level follow the first byte
										fp.seek(boxPos3 + avccByte);

										fp.read(data, 0, 1);
										int avcProfile = BufferUtils.byteArrayToInt(data, 0, 1);

										fp.read(data, 0, 1);
										int avcProfileCompat = BufferUtils.byteArrayToInt(data, 0, 1);

										fp.read(data, 0, 1);
										int avcLevel = BufferUtils.byteArrayToInt(data, 0, 1);

										avccData = new AVCCData();
										avccData.setAvccBytes(avccData2);
										avccData.setAvcLevel(avcLevel);
										avccData.setAvcProfile(avcProfile);
										avccData.setAvcProfileCompat(avcProfileCompat);

										try
										{
											if (avccData2 != null) {
												// A decoded frame rate or display size replaces the
												// values from the entry only when positive. Any
												// decoding exception is ignored, leaving the entry's
												// own values in place.
												H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(avccData2, 0);
												if (h264Info != null) {
													if (h264Info.frameRate > 0) {
														atomstbl.setFrameRate(h264Info.frameRate);
													}
													if (h264Info.displayWidth > 0 && h264Info.displayHeight > 0) {
														atomstbl.setDisplayWidth(h264Info.displayWidth);
														atomstbl.setDisplayHeight(h264Info.displayHeight);
													}
												}
											}
										} catch (Exception e) {
										}
									}
									else if (boxType.equals(JSON.endsWith("", 882 / 162))) {
										// A synthetic header is built at the child's start with an
										// 8-byte header length so parseAtomsinf can treat the
										// child like any box it is given.
										QTAtom qtAtom2 = new QTAtom(boxType,fp.getFilePointer()-8,boxSize,8);
										QTAtomsinf atomsinf = parseAtomsinf(fp, qtAtom2, minfType, parseContext);
										atomstbl.setSinfAtom(atomsinf);
									}
									
									// Each child ends at boxPos2 + boxSize - 8, whatever the
									// branch read. A child size of 8 or less ends the loop.
									fp.seek(boxPos2 + boxSize - 8);
									readData += boxSize - 8;
								} while ((boxSize - 8) > 0);
								WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("", 11 + 97) + fp.getPath() + JSON.endsWith("", 43 * 45) + minfType + "" + boxType);
								
							} else if (minfType.equals(JSON.endsWith("", 20 + 74))) {
								// This branch skips 8 bytes, reads a 2-byte version, skips 6, then
								// reads 2-byte channel count, sample size, compression ID, packet
								// size and sample rate. The 2 bytes after the rate are read and
								// discarded.
								fp.seek(fp.getFilePointer() + 8);
								readData += 8;

								fp.read(data, 0, 2);
								readData += 2;
								int soundVersion = BufferUtils.byteArrayToInt(data, 0, 2);

								fp.seek(fp.getFilePointer() + 6);
								readData += 6;

								fp.read(data, 0, 2);
								readData += 2;
								
								int audioChannels = BufferUtils.byteArrayToInt(data, 0, 2);

								fp.read(data, 0, 2);
								readData += 2;
								int sampleSize = BufferUtils.byteArrayToInt(data, 0, 2);

								fp.read(data, 0, 2);
								readData += 2;
								int compressionId = BufferUtils.byteArrayToInt(data, 0, 2);

								fp.read(data, 0, 2);
								readData += 2;
								int packetSize = BufferUtils.byteArrayToInt(data, 0, 2);

								fp.read(data, 0, 2);
								readData += 2;
								int sampleRate = BufferUtils.byteArrayToInt(data, 0, 2);

								fp.read(data, 0, 2);
								readData += 2;

								// Version 1 adds 16 more bytes, which are skipped. Version 2 adds
								// a 36-byte extension whose 4-byte channel count replaces the
								// earlier one. The rest is skipped as 36 - 16 = 20 bytes, since 16
								// were read by hand.
								if (soundVersion == 1) {
									fp.seek(fp.getFilePointer() + 16);
									readData += 16;
								} else if (soundVersion == 2) {
									
									int readData2 = 0;
									// the version 2 extension is 36 bytes long
									int extensionSize = 36;
									
									fp.seek(fp.getFilePointer() + 4);
									readData2 += 4;
									readData += 4;
		
									fp.read(longTemp, 0, 8);
									readData2 += 8;
									readData += 8;
									long longVal = BufferUtils.byteArrayToLong(longTemp, 0, 8);
									double sampleRateDouble = Double.longBitsToDouble(longVal);
		
									fp.read(data, 0, 4);
									readData2 += 4;
									readData += 4;
									audioChannels = BufferUtils.byteArrayToInt(data, 0, 4);
		
									fp.seek(fp.getFilePointer() + extensionSize - readData2);
									readData += extensionSize - readData2;
								}

								// The sample rate stored is the 2-byte value read earlier. The
								// 8-byte value from a version 2 extension is not stored.
								atomstbl.setAudioChannels(audioChannels);
								atomstbl.setSampleRate(sampleRate);

								int loops = 0;
								String boxType;
								int boxSize;
								do {
									if ((sampleDescrByteSize - readData) < 8) {
										break sampleEntry;
									}
									
									fp.read(data, 0, 4);
									readData += 4;
									
									boxSize = BufferUtils.byteArrayToInt(data);
		
									fp.read(data, 0, 4);
									readData += 4;
									boxType = new String(data, JSON.endsWith("", 835 / 215));
									
									long boxPos2 = fp.getFilePointer();
									if (++loops == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf(27 * 41, "") + fp.getPath() + Base64.lastIndexOf(452 / 109, "") + boxType + "" + loops + JSON.endsWith("", -24 - -9) + minfType);
									}
									
									if (boxType.equals(Base64.lastIndexOf(13 * 37, ""))) {
										esdsData = MP4Utils.readESDSData(fp);
									}
									else if (boxType.equals(Base64.lastIndexOf(59 + 50, ""))) {
										checkBoxSize(boxSize, atomStbl.getDataSize());
										byte data2[] = new byte[boxSize - 8];
										fp.read(data2, 0, boxSize - 8);
										atomstbl.setDAC3Data(data2);
									}
									else if (boxType.equals(JSON.endsWith("", 629 / 179))) {
										checkBoxSize(boxSize, atomStbl.getDataSize());
										byte data2[] = new byte[boxSize - 8];
										fp.read(data2, 0, boxSize - 8);
										atomstbl.setDEC3Data(data2);
									}
									else if (boxType.equals(JSON.endsWith("", 19 + 63))) {
										// This child wraps further boxes, which are scanned one
										// level deeper for the same three types as the outer loop.
										// A nested size of 8 or less ends the inner scan.
										int readData2 = 0;
										int boxSize2;
										do {
											if ((boxSize - readData2) < 8) {
												break;
											}
											fp.read(data, 0, 4);
											readData2 += 4;
											boxSize2 = BufferUtils.byteArrayToInt(data);

											fp.read(data, 0, 4);
											readData2 += 4;
											String boxType2 = new String(data, JSON.endsWith("", 327 / 82));
											
											long boxPos3 = fp.getFilePointer();
											if (boxType2.equals(Base64.lastIndexOf(-39 - 41, ""))) {
												esdsData = MP4Utils.readESDSData(fp);
											}
											else if (boxType2.equals(Base64.lastIndexOf(565 / 112, ""))) {
												checkBoxSize(boxSize2, atomStbl.getDataSize());
												byte data2[] = new byte[boxSize2 - 8];
												fp.read(data2, 0, boxSize2 - 8);
												atomstbl.setDAC3Data(data2);
											}
											else if (boxType2.equals(Base64.lastIndexOf(-36 - -34, ""))) {
												checkBoxSize(boxSize2, atomStbl.getDataSize());
												byte data2[] = new byte[boxSize2 - 8];
												fp.read(data2, 0, boxSize2 - 8);
												atomstbl.setDEC3Data(data2);
											}
											fp.seek(boxPos3+boxSize2-8);
											readData2 += boxSize2 - 8;
										} while ((boxSize2 - 8) > 0);
									}
									else if (boxType.equals(JSON.endsWith("", 106 - 49))) {
										QTAtom qtAtom2 = new QTAtom(boxType,fp.getFilePointer()-8,boxSize,8);
										QTAtomsinf atomsinf = parseAtomsinf(fp, qtAtom2, minfType, parseContext);
										atomstbl.setSinfAtom(atomsinf);
									}
									

									fp.seek(boxPos2 + boxSize - 8);
									readData += boxSize - 8;
								} while ((boxSize - 8) > 0);
								WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("", 807 / 212) + fp.getPath() + Base64.lastIndexOf(875 / 151, "") + minfType + "" + boxType);
							}
						}

						// One element is added per sample description whenever the media type
						// matches, null when no codec box was found, so list positions follow
						// entry order.
						if (minfType.equals(Base64.lastIndexOf(-5 - -53, ""))) {
							atomstbl.addAVCCData(avccData);
						}
						
						if (minfType.equals(Base64.lastIndexOf(35 * 31, ""))) {
							atomstbl.addESDSData(esdsData);
						}
						
						// An entry size of 8 or less cannot advance to a new entry, so the
						// description loop stops after logging a warning.
						fp.seek(dataPos + sampleDescrByteSize - 8);
						if ((sampleDescrByteSize - 8) <= 0) {
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("", 1041 / 197) + fp.getPath() + Base64.lastIndexOf(-7 - -57, ""));
							break;
						}
						
					}

					fp.seek(boxPos);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else if (qtAtom.isType(JSON.endsWith("", 63 * 25))) {
					long boxPos = fp.getFilePointer();
					// This child's data minus 8 bytes is loaded from the data start and viewed as
					// 8-byte entries of two 4-byte values. It is bounded by the sample table's
					// data size first.
					int dataSize2 = (int) qtAtom.getDataSize() - 8;
					if (dataSize2 < 0 || dataSize2 > atomStbl.getDataSize()) throw new Exception(Base64.lastIndexOf(1 - 36, "") + qtAtom + Base64.lastIndexOf(-32 - 45, "") + dataSize2 + "" + atomStbl.getDataSize());
					byte[] data2 = new byte[dataSize2];
					fp.read(data2,0,data2.length);

					IFastIntBuffer cttsValues = new FastIntDirect();
					cttsValues.setData(data2);
					cttsValues.setEntrySize(8);
					cttsValues.setDataSize(4);

					atomstbl.setCttsValues(cttsValues);

					fp.seek(boxPos);
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				else {
					skipBytesLong(fp, qtAtom.getDataSize());
				}
				readSize += qtAtom.getSize();
				if (qtAtom.getSize() <= 0) throw new Exception(Base64.lastIndexOf(606 / 144, "") + qtAtom.getSize());
			}
			return atomstbl;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Walks protection-scheme children and gathers what it finds into one PlayReadyTrackInfo,
	 * created only when a field is actually found. One child gives a data type string of up to 4
	 * bytes. Another wraps a UUID box, which supplies algorithm ID, IV size and key ID when its
	 * UUID matches UUID_TRACKBOX.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader fp, QTAtom atomSinf, String minfType, QTParseContext parseContext) throws Exception {
		Object mediaBoxData = null;

		try {
			QTAtomsinf atomsinf = new QTAtomsinf(atomSinf);
			
			long fpStart = fp.getFilePointer();
			
			long dataSize = atomSinf.getDataSize();
			long readCount=0;
			long atomSize;
			
			byte buffer[] = new byte[4];
			
			PlayReadyTrackInfo playReadyTrackInfo = null;
			
			while(readCount<dataSize)
			{
				QTAtom qtAtom2;
				
				// fpPos is the child's header start. After handling, the loop seeks back to it and
				// skips atomSize, the full size including the header, so the next header is read
				// correctly whatever was consumed.
				long fpPos = fp.getFilePointer();
			
				qtAtom2 = readAtomHeader(fp);
				if(qtAtom2 == null)
					break;
				
				atomSize = qtAtom2.getSize();
				// A non-positive size throws before it is used, since it would otherwise keep the
				// loop on the same child forever.
				if(atomSize <= 0)
					throw new Exception(JSON.endsWith("", 83 + 7) + atomSize);
				
				if(qtAtom2.isType(Base64.lastIndexOf(92 + 54, "")))
				{
					// Only payloads of 4 bytes or fewer fit the scratch buffer and are read as the
					// data type string. Longer ones are left unread and skipped.
					if (qtAtom2.getDataSize() <= 4) {
						fp.read(buffer, 0, (int)qtAtom2.getDataSize());
						String dataFormat = null;
						try {
							dataFormat=new String(buffer,0,(int)qtAtom2.getDataSize());
						} catch (Exception e) {
						}
						
						if(dataFormat != null) {
							if(playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setDataType(dataFormat);
						}
					}	
				}
				else if(qtAtom2.isType(Base64.lastIndexOf(-6 - -13, "")))
				{
					
				}
				else if(qtAtom2.isType(JSON.endsWith("", 66 + 60)))
				{
					// Only the first nested box of this child is examined. It must match the
					// expected type, then its 16-byte UUID and a 4-byte field are read before the
					// UUID comparison.
					QTAtom qtAtom3 = readAtomHeader(fp);
					if(qtAtom3 == null)
						break;
					if(qtAtom3.isType(JSON.endsWith("", 25 * 17)))
					{
						byte uuidGuid[] = new byte[16];
						fp.read(uuidGuid,0,16);
						fp.read(buffer, 0, 4);
						if(Arrays.equals(UUID_TRACKBOX, uuidGuid))
						{	
							// The key fields are a 3-byte algorithm ID, a 1-byte IV size and a
							// 16-byte key ID. parseAtomtraf uses them when a fragment's sample
							// index carries no key of its own.
							fp.read(buffer,0,3);
							int algorithmID = BufferUtils.byteArrayToInt(buffer,0,3);
							
							fp.read(buffer, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(buffer,0,1);
							
							byte kidData[] = new byte[PLAYREADY_KEYIDSIZE];
							fp.read(kidData, 0, kidData.length);
							
							if(playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setAlgorithmID(algorithmID);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(kidData);
						}
					}
				}
				
				readCount+=atomSize;
				fp.seek(fpPos);
				skipBytesLong(fp,atomSize);
			}
			
			if(playReadyTrackInfo != null)
				atomsinf.setPlayReadyTrackInfo(playReadyTrackInfo);
			
			return atomsinf;
		} catch (Exception e) {
			throw e;
		}
	}
}
