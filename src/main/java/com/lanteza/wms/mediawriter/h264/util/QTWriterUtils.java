/*
 * Builds and reopens files made of size-prefixed atoms through a RandomAccessFile. Each atom is
 * opened by startAtom, which reserves an 8-byte header, and closed by stopAtom, which seeks back
 * and fills in the size and type once the body length is known. Container atoms push their body
 * start onto a stack in QTWriterContext in writeStart* and pop it in writeStop*, so start and stop
 * calls must nest exactly. writeMOOVAtom and writeTracks fix the order of the movie header tree.
 * loadForAppend and the loadForAppendParse* chain reread an existing file in two passes
 * (PARSETEMP_OPEN, then PARSETEMP_CLOSE from flushForAppend) so new samples can be appended. Most
 * failures are logged with the context's output path and not rethrown.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Only static members. All per-file state lives in the QTWriterContext and QTWriterContextTrack
 * objects passed in, including the stack of open atom offsets, so one context must be used per
 * output file and its calls made from one thread at a time.
 */
public class QTWriterUtils {

	/**
	 * Pass number 0 of the append parse. loadForAppend runs it on the copied moov; it reads
	 * timescales, durations, handlers, track sizes, sample descriptions and the STTS and STSC
	 * tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Pass number 1 of the append parse. flushForAppend runs it once per loaded track; it
	 * registers the STSS, STSZ, CTTS and chunk offset tables of the old file.
	 */
	public static final int PARSETEMP_CLOSE = 1;


	/**
	 * Chunk size, 49152 bytes, that loadForAppend uses to copy the old moov atom into the temp
	 * file.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;


	/**
	 * Closes an atom opened by startAtom. loc must be the value that startAtom returned, and the
	 * file pointer must sit at the end of the body. The method rewrites the header in place and
	 * leaves the pointer back at the end of the body, so writing can go straight on.
	 */
	public static void stopAtom(RandomAccessFile outFile, QTWriterContext context, String type, long loc)
	{
		try
		{
			long endLoc = outFile.getFilePointer();
			// Body length only, because loc is the offset just past the 8 reserved header bytes.
			long atomSize = endLoc-loc;
			
			byte[] bytes = context.getWorkBuffer();
			// A size of body plus 8 that does not fit in 32 bits needs a 16-byte extended header.
			// That header borrows the 8 bytes that lie just before the reserved ones.
			if (atomSize+8 > 4294967295L)
			{
				// Pointer minus atomSize minus 16 plus 4 equals loc minus 12. That is the type
				// field of the 8-byte atom just before the reserved header.
				outFile.seek(outFile.getFilePointer()-atomSize-16+4);
				byte[] oldBytes = new byte[4];
				outFile.read(oldBytes, 0, 4);
				String oldType = JSON.endsWith("", 29 * 15);
				try{oldType = new String(oldBytes, Base64.lastIndexOf(12 - -37, ""));}catch(Exception e){}
				// Back to loc minus 16, where the 16-byte header will start if the type read above
				// is accepted.
				outFile.seek(outFile.getFilePointer()-8);
				
				// The extended header is written only when the preceding atom's type is one of the
				// two accepted strings. writeNewFileHeader places the empty WIDE atom directly
				// before MDAT for this. Otherwise the pointer returns to the body end, a warning
				// is logged and the header keeps its zero size.
				if (oldType.equals(Base64.lastIndexOf(68 + 61, "")) == false && oldType.equals(Base64.lastIndexOf(995 / 235, "")) == false) {
					outFile.seek(outFile.getFilePointer()+atomSize+16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(17 * 7, "") + context.getOutPath() + JSON.endsWith("", 55 * 5) + oldType);
				}
				else{
					// A size field of 1 marks the extended form, and the 64-bit size counts both
					// header words. Example: a body of 5,000,000,000 bytes with loc 48 gets a
					// header at offset 32 with size 5,000,000,016.
					BufferUtils.intToByteArray(1, bytes, 0, 4);
					System.arraycopy(type.getBytes(), 0, bytes, 4, 4);
					BufferUtils.longToByteArray(atomSize+16, bytes, 8, 8);
					outFile.write(bytes, 0, 16);
					outFile.seek(outFile.getFilePointer()+atomSize);
				}
			}
			else
			{
				// Normal case: seek to loc minus 8 and write a 4-byte size plus type. Example: loc
				// 1008 and end 1108 give body 100, so size 108 is written at 1000 and the pointer
				// returns to 1108.
				outFile.seek(outFile.getFilePointer()-atomSize-8);
				BufferUtils.intToByteArray((int)(atomSize+8), bytes, 0, 4);
				System.arraycopy(type.getBytes(), 0, bytes, 4, 4);
				outFile.write(bytes, 0, 8);
				outFile.seek(outFile.getFilePointer()+atomSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 92 + 115) + context.getOutPath() + Base64.lastIndexOf(61 * 13, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reserves a zeroed 8-byte header and returns the offset of the body start. That value is what
	 * stopAtom expects as loc.
	 */
	public static long startAtom(RandomAccessFile outFile, QTWriterContext context)
	{
		long loc = 0;

		try
		{
			outFile.writeLong(0);
			loc = outFile.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(107 - 51, "") + context.getOutPath() + Base64.lastIndexOf(559 / 154, "") + e.toString());
			e.printStackTrace();
		}

		// Returns 0 if the reserve write failed. A later stopAtom would then compute its seek from
		// a wrong start.
		return loc;
	}

	/**
	 * Writes the file type atom from the context's major brand, brand version and compatible
	 * brands, in that order.
	 */
	public static void writeAtomFTYP(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long loc = startAtom(outFile, context);
	
			outFile.write(context.getMajorBrand().getBytes());
			outFile.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] compatibleBrands = context.getCompatibleBrands();
			int l = compatibleBrands.length;
			// Each brand is written as its raw getBytes() with no padding or length check. Each
			// string's byte length therefore goes straight into the atom.
			for(int i=0;i<l;i++) 
				outFile.write(compatibleBrands[i].getBytes());
	
			stopAtom(outFile, context, JSON.endsWith("", 863 / 216), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(15 * 43, "") + context.getOutPath() + JSON.endsWith("", 70 - 23) + e.toString());
		}
	}

	/**
	 * Writes an 8-byte atom with an empty body. Placed just before MDAT, it gives stopAtom and
	 * writeAppendMDAT the 8 spare bytes they need to switch MDAT to a 16-byte header.
	 */
	public static void writeAtomWIDE(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long loc = startAtom(outFile, context);
	
			stopAtom(outFile, context, Base64.lastIndexOf(31 * 9, ""), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(22 + 87, "") + context.getOutPath() + Base64.lastIndexOf(1299 / 238, "") + e.toString());
		}
	}

	/**
	 * Opens the media data atom and leaves it open on the context stack until writeStopMDAT pops
	 * it at flush time.
	 */
	public static void writeStartMDAT(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long loc = startAtom(outFile, context);
			context.pushStartLoc(loc);
			// The file pointer here equals loc, so the recorded MDAT location is the first byte of
			// sample data.
			context.setMdatLocation(outFile.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 993 / 202) + context.getOutPath() + JSON.endsWith("", 561 / 98) + e.toString());
		}
	}

	/**
	 * In append mode, patches the size of the MDAT atom loaded from the old file so it covers
	 * everything now written after its header start. The file pointer is restored to the data end
	 * afterwards.
	 */
	public static void writeAppendMDAT(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long currentMDAtLoc = outFile.getFilePointer();
			
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			if (mdatAppendAtom != null)
			{
				// Full atom size including the header, because the atom's offset is its header
				// start and the pointer is at the end of the data.
				long newMDATSize = currentMDAtLoc-mdatAppendAtom.getOffset();
				
				// The old atom already has an extended header, so only the 64-bit size at offset
				// plus 8 is rewritten.
				if (mdatAppendAtom.getHeaderSize() > 8)
				{
					outFile.seek(mdatAppendAtom.getOffset() + 8);
					byte[] bytes = new byte[8];
					BufferUtils.longToByteArray(newMDATSize, bytes, 0, 8);
					outFile.write(bytes);
				}
				else if (newMDATSize > 4294967295L) // 32bit MAX
				{
					// Reads the type of the 8-byte atom just before MDAT. Only an accepted type
					// lets the header grow backwards into those bytes.
					outFile.seek(mdatAppendAtom.getOffset() - 4);
					byte[] oldBytes = new byte[4];
					outFile.read(oldBytes, 0, 4);
					String oldType = JSON.endsWith("", 53 * 5);
					try{oldType = new String(oldBytes, Base64.lastIndexOf(80 - 10, ""));}catch(Exception e){}
					byte[] bytes = new byte[16];
					// Back to offset minus 8, where the 16-byte header would begin.
					outFile.seek(outFile.getFilePointer()-8);
					
					if (oldType.equals(Base64.lastIndexOf(60 + 2, "")) == false && oldType.equals(JSON.endsWith("", 16 + 55)) == false) {
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 222 / 50) + context.getOutPath() + JSON.endsWith("", 63 * 43) + oldType);
					}
					else{
						// Because the header now starts 8 bytes earlier, the size is newMDATSize
						// plus 8. Example: offset 40 and data end 5,000,000,040 give a header at
						// 32 with size 5,000,000,008.
						BufferUtils.intToByteArray(1, bytes, 0, 4);
						System.arraycopy(JSON.endsWith("", 121 - 85).getBytes(), 0, bytes, 4, 4);
						BufferUtils.longToByteArray(newMDATSize+8, bytes, 8, 8);
						outFile.write(bytes, 0, 16);
						
					}
				}
				else 
				{
					// The size still fits in 32 bits, so only the 4-byte size field at the atom's
					// start is overwritten.
					outFile.seek(mdatAppendAtom.getOffset());
					byte[] bytes = new byte[4];
					BufferUtils.longToByteArray(newMDATSize, bytes, 0, 4);
					outFile.write(bytes);
				}
			}
			// All three branches move the pointer. This seek puts it back at the data end so later
			// writes, such as the moov, land there.
			outFile.seek(currentMDAtLoc);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 34 - -14) + context.getOutPath() + Base64.lastIndexOf(57 * 19, "") + e.toString());
		}
	}

	/**
	 * Closes MDAT with the offset pushed by writeStartMDAT. Any container still open above it on
	 * the stack would be popped here instead.
	 */
	public static void writeStopMDAT(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			stopAtom(outFile, context, JSON.endsWith("", 1613 / 237), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 1159 / 229) + context.getOutPath() + Base64.lastIndexOf(47 * 27, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens the moov container and pushes its body offset. writeStopMOOV pops it after all tracks
	 * are written.
	 */
	public static void writeStartMOOV(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long loc = startAtom(outFile, context);
			context.pushStartLoc(loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 10 + 16) + context.getOutPath() + Base64.lastIndexOf(316 / 48, "") + e.toString());
		}
	}

	public static void writeStopMOOV(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			stopAtom(outFile, context, Base64.lastIndexOf(-36 - 21, ""), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -37 - -3) + context.getOutPath() + Base64.lastIndexOf(21 * 5, "") + e.toString());
		}
	}

	/**
	 * Writes the movie header, using the context's time, timescale, duration and next track id.
	 */
	public static void writeAtomMVHD(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long loc = startAtom(outFile, context);
	
			long now = context.getTime();
			long duration = context.getDuration();
	
			// Version 1 switches the two times and the duration to 8 bytes. It is chosen only when
			// the duration needs more than 32 bits, for example 4,294,967,296 or more.
			int version = duration >= 0x100000000L ? 1 : 0;
			// Records the version so that writeMOOVAtom can warn once if any header needed the
			// 64-bit layout.
			context.updateHighestAtomVersion(version);
			
			outFile.write(version);									//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0, 3));			//flags (3 bytes)
			//history
			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(now));	
				outFile.write(BufferUtils.longToByteArray(now));	
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(now, 4));	
				outFile.write(BufferUtils.longToByteArray(now, 4));	
			}
			outFile.write(BufferUtils.intToByteArray((int)context.getTimescale()));	//timescale
			if (version > 0)
				outFile.write(BufferUtils.longToByteArray(duration));	
			else
				outFile.write(BufferUtils.longToByteArray(duration, 4));
			// 1 << 16 is 1.0 in 16.16 fixed point, and the volume 1 << 8 below is 1.0 in 8.8.
			outFile.write(BufferUtils.intToByteArray(1 << 16));		//rate (4 bytes)
			outFile.write(BufferUtils.intToByteArray(1 << 8, 2));	//volume (2 bytes) full volume
			outFile.write(BufferUtils.intToByteArray(0, 2));			//reserved (2 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//reserved (4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//reserved (4 bytes)
			//matrix
			outFile.write(BufferUtils.intToByteArray(1 << 16));		//a(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//b(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//u(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//c(4 bytes)
			outFile.write(BufferUtils.intToByteArray(1 << 16));		//d(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//v(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//x(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//y(4 bytes)
			// 1 << 30 is 1.0 in 2.30 fixed point. Together with a and d at 1.0 in 16.16, the
			// matrix is the identity.
			outFile.write(BufferUtils.intToByteArray(1 << 30));		//w(4 bytes)
			//..matrix
			outFile.write(BufferUtils.intToByteArray(0));			//pre define (4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//pre define (4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//pre define (4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//pre define (4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//pre define (4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//pre define (4 bytes)
			// The next track id comes from the context, not from the ids that writeTracks assigns
			// afterwards.
			outFile.write(BufferUtils.intToByteArray(context.getNextTrackId()));		//next track (4 bytes)
	
			stopAtom(outFile, context, JSON.endsWith("", 463 / 107), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -37 - -31) + context.getOutPath() + JSON.endsWith("", -17 - -42) + e.toString());
		}
	}

	/**
	 * Opens a track container. The pushed offset must stay on the stack until writeStopTRAK, with
	 * each inner container's push matched by its own pop first.
	 */
	public static void writeStartTRAK(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			context.pushStartLoc(loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 168 / 50) + context.getOutPath() + Base64.lastIndexOf(39 + 40, "") + e.toString());
		}
	}

	public static void writeStopTRAK(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, JSON.endsWith("", -56 - 36), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(39 * 47, "") + context.getOutPath() + Base64.lastIndexOf(23 * 45, "") + e.toString());
		}
	}

	/**
	 * Writes the track header. trackNum is the zero-based counter from writeTracks, and the
	 * duration is expressed in the movie timescale.
	 */
	public static void writeAtomTKHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track, int trackNum)
	{
		try
		{
			long loc = startAtom(outFile, context);
	
			long now = context.getTime();
			// Asks the track for its duration converted to the context timescale, so it matches
			// the unit in the movie header.
			long duration = track.getDuration(context.getTimescale());
	
			int version = duration >= 0x100000000L ? 1 : 0;
			context.updateHighestAtomVersion(version);
			
			outFile.write(version);									//version (1 byte)
			// Type 0 or 1 gives flags 1|2|4 = 7. Any other type gives 1.
			int flags = 1; // track_enabled
			if (track.getTrackType() == 0 || track.getTrackType() == 1) // video or audio
				flags |= 2 | 4; // track_in_movie, track_in_preview
			outFile.write(BufferUtils.intToByteArray(flags, 3));		//flags (3 bytes)
			//history
			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(now));	
				outFile.write(BufferUtils.longToByteArray(now));	
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(now, 4));	
				outFile.write(BufferUtils.longToByteArray(now, 4));	
			}
			// Track ids start at 1. For example, the first video track written gets id 1.
			outFile.write(BufferUtils.intToByteArray(trackNum+1));	//track number
			outFile.write(BufferUtils.intToByteArray(0));			//reserved (4 bytes)
			if (version > 0)
				outFile.write(BufferUtils.longToByteArray(duration));	
			else
				outFile.write(BufferUtils.longToByteArray(duration, 4));
			outFile.write(BufferUtils.intToByteArray(0));			//reserved (4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//reserved (4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//layer, alternate group (4 bytes)
			outFile.write(BufferUtils.intToByteArray(1 << 8, 2));	//volume (2 bytes) full volume
			outFile.write(BufferUtils.intToByteArray(0, 2));		//reserved (2 bytes)
			//matrix
			outFile.write(BufferUtils.intToByteArray(1 << 16));		//a(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//b(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//u(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//c(4 bytes)
			outFile.write(BufferUtils.intToByteArray(1 << 16));		//d(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//v(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//x(4 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//y(4 bytes)
			outFile.write(BufferUtils.intToByteArray(1 << 30));		//w(4 bytes)
			//..matrix
			if (track.getTrackType() == 0) // video
			{
				int width = track.getWidth();
				int height = track.getHeight();

				// Size in 16.16 fixed point. For example, a width of 1280 is written as 1280 *
				// 65536 = 83,886,080.
				outFile.write(BufferUtils.intToByteArray(width << 16));	
				outFile.write(BufferUtils.intToByteArray(height << 16));	
			}
			else
			{
				outFile.write(BufferUtils.intToByteArray(0));			//width (4 bytes)
				outFile.write(BufferUtils.intToByteArray(0));			//height(4 bytes)
			}
	
			stopAtom(outFile, context, JSON.endsWith("", 272 / 57), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(39 * 27, "") + context.getOutPath() + JSON.endsWith("", 893 / 146) + e.toString());
		}
	}

	public static void writeStartMDIA(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			context.pushStartLoc(loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 104 / 31) + context.getOutPath() + JSON.endsWith("", 45 * 33) + e.toString());
		}
	}

	public static void writeStopMDIA(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, Base64.lastIndexOf(107 - 39, ""), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 19 * 55) + context.getOutPath() + JSON.endsWith("", 17 * 51) + e.toString());
		}
	}

	/**
	 * Writes the media header. Unlike TKHD, the duration here is in the track's own timescale, and
	 * its size alone picks version 0 or 1.
	 */
	public static void writeAtomMDHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
	
			long now = context.getTime();
			long duration = track.getDuration();
	
			int version = duration >= 0x100000000L ? 1 : 0;
			context.updateHighestAtomVersion(version);
			
			outFile.write(version);									//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0, 3));		//flags (3 bytes)
			//history
			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(now));	
				outFile.write(BufferUtils.longToByteArray(now));	
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(now, 4));	
				outFile.write(BufferUtils.longToByteArray(now, 4));	
			}
			// The timescale is stored as a long and narrowed to 4 bytes here.
			outFile.write(BufferUtils.intToByteArray((int)track.getTimescale()));	//units per second
			if (version > 0)
				outFile.write(BufferUtils.longToByteArray(duration));	
			else
				outFile.write(BufferUtils.longToByteArray(duration, 4));
			outFile.write(BufferUtils.intToByteArray(5575, 2));			//language
			outFile.write(BufferUtils.intToByteArray(0, 2));				//quality
	
			stopAtom(outFile, context, JSON.endsWith("", 45 * 25), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 37 * 23) + context.getOutPath() + Base64.lastIndexOf(1 + 63, "") + e.toString());
		}
	}

	/**
	 * Writes the handler atom. The 4-byte handler type depends on track type 0, 1 or any other
	 * value; the component name follows, ended by a zero byte.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			
			outFile.write(0);									//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0, 3));		//flags (3 bytes)
			outFile.write(BufferUtils.intToByteArray(0));			//component type
			switch(track.getTrackType())
			{
			case 0:
				outFile.write(JSON.endsWith("", -66 - -27).getBytes());	
				break;
			case 1:
				outFile.write(JSON.endsWith("", 38 - 58).getBytes());	
				break;
			default:
				outFile.write(JSON.endsWith("", 11 * 15).getBytes());	
				break;
			}
			outFile.write(BufferUtils.intToByteArray(0));			//component manufacturer
			outFile.write(BufferUtils.intToByteArray(0));			//component flags
			outFile.write(BufferUtils.intToByteArray(0));			//component flags mask
			outFile.write(JSON.endsWith("", 82 - 52).getBytes()); //component name
			outFile.write(0);									//end name
	
	
			stopAtom(outFile, context, JSON.endsWith("", -61 - -43), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(145 / 39, "") + context.getOutPath() + Base64.lastIndexOf(86 + 116, "") + e.toString());
		}
	}

	public static void writeStartMINF(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			context.pushStartLoc(loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(85 + 63, "") + context.getOutPath() + JSON.endsWith("", 1311 / 245) + e.toString());
		}
		
	}

	public static void writeStopMINF(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, Base64.lastIndexOf(610 / 125, ""), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(1523 / 229, "") + context.getOutPath() + Base64.lastIndexOf(21 * 7, "") + e.toString());
		}
	}

	public static void writeAtomMINFSMHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			
			outFile.write(0);									//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0,3));			//flags (3 bytes)
			outFile.write(BufferUtils.intToByteArray(0,2));			//balance (2 bytes)
			outFile.write(BufferUtils.intToByteArray(0,2));			//result (2 bytes)
			
			stopAtom(outFile, context, Base64.lastIndexOf(3 * 15, ""), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 7 * 61) + context.getOutPath() + JSON.endsWith("", 119 + 12) + e.toString());
		}
	}

	/**
	 * Writes the video media header with flags 1 and zeroed graphics mode and color.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			
			outFile.write(0);									//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(1,3));			//flags (3 bytes)
			outFile.write(BufferUtils.intToByteArray(0,2));			//graphics mode (2 bytes)
			outFile.write(BufferUtils.intToByteArray(0,2));			//opcolor (6 bytes)
			outFile.write(BufferUtils.intToByteArray(0,2));			//..opcolor
			outFile.write(BufferUtils.intToByteArray(0,2));			//..opcolor
			
			stopAtom(outFile, context, Base64.lastIndexOf(37 - -50, ""), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(813 / 213, "") + context.getOutPath() + Base64.lastIndexOf(110 - 37, "") + e.toString());
		}
	}

	public static void writeAtomMINFNMHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			
			outFile.write(0);									//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0,3));			//flags (3 bytes)
			
			stopAtom(outFile, context, Base64.lastIndexOf(114 - 84, ""), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 43 + 12) + context.getOutPath() + JSON.endsWith("", 13 + 111) + e.toString());
		}
	}

	/**
	 * Writes three nested atoms: an outer container, a table with entry count 1, and one entry
	 * with flags 1. Each is opened with its own local start offset instead of the context stack.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			long loc2 = startAtom(outFile, context);
			
			outFile.write(0);									//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0,3));			//flags (3 bytes)
			outFile.write(BufferUtils.intToByteArray(1));			//entry count
			
			long loc3 = startAtom(outFile, context);
			outFile.write(0);									//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(1,3));			//flags (3 bytes)
			// Closing goes innermost first. stopAtom takes the current pointer as the end of the
			// atom, so every outer atom's size includes the inner ones.
			stopAtom(outFile, context, JSON.endsWith("", 652 / 145), loc3);

			stopAtom(outFile, context, Base64.lastIndexOf(3 * 23, ""), loc2);
			
			stopAtom(outFile, context, Base64.lastIndexOf(1192 / 188, ""), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(105 + 24, "") + context.getOutPath() + JSON.endsWith("", 721 / 195) + e.toString());
		}
	}

	/**
	 * Opens the sample table container. All the table atoms between here and writeStopSTBL end up
	 * inside it.
	 */
	public static void writeStartSTBL(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			context.pushStartLoc(loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 127 + 61) + context.getOutPath() + Base64.lastIndexOf(509 / 75, "") + e.toString());
		}
	}

	public static void writeStopSTBL(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = context.popStartLoc();
			stopAtom(outFile, context,	Base64.lastIndexOf(34 - 18, ""),loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 1606 / 243) + context.getOutPath() + JSON.endsWith("", 9 - 34) + e.toString());
		}
	}

	/**
	 * Writes the sample description table. It holds one entry per codec config, and the entry
	 * layout depends on the track's sample type.
	 */
	public static void writeAtomSTSD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track, int trackNum)
	{
		try
		{
			long loc = startAtom(outFile, context);
			
			outFile.write(0);										//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0, 3));			//flags (3 bytes)
			// The entry count is taken from getCodecConfigCount before the loop runs. Nulls are
			// skipped by the loop, and types 3 and 4 write one entry per data type.
			outFile.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));		//entry count

			int id=0;
			for(QTWriterTrackCodecConfig codecConfig : track.getCodecConfigs())
			{
				if(codecConfig==null)
					continue;
				// A preformatted config already holds a complete entry, header included, and is
				// written verbatim. It does not advance id.
				if (codecConfig.isPreFormatted())
				{
					outFile.write(codecConfig.getBytes());
					continue;
				}
				
				//sample description
				if (track.getSampleType()==3 || track.getSampleType()==4) 
				{
					// Sample types 3 and 4 write, for each data type string, an 8-byte body of
					// reserved bytes and a data reference index. Each entry is closed with that
					// string as its atom type.
					QTWriterTrackCodecConfigData codecConfigData = (QTWriterTrackCodecConfigData)codecConfig;
					for(String dataType : codecConfigData.getDataTypes())
					{
						long loc4 = startAtom(outFile, context);
						outFile.write(BufferUtils.intToByteArray(0));			//reserved (4 bytes)
						outFile.write(BufferUtils.intToByteArray(0,2));			//reserved
						// The data reference index is id + 1, so the first written config uses 1.
						outFile.write(BufferUtils.intToByteArray(id+1,2));					//data reference index
						stopAtom(outFile, context, dataType, loc4);
					}
				}
				else if (track.getSampleType()==0)
				{
					// H264: entry header, then the config's own bytes, then a nested atom holding
					// the decoder configuration.
					QTWriterCodecConfigH264 codecConfigH264 = (QTWriterCodecConfigH264)codecConfig;
					String type = JSON.endsWith("", 45 - 1);
					long loc4 = startAtom(outFile, context);
					outFile.write(BufferUtils.intToByteArray(0));			//reserved (4 bytes)
					outFile.write(BufferUtils.intToByteArray(0,2));			//reserved
					outFile.write(BufferUtils.intToByteArray(id+1,2));					//data reference index
					outFile.write(codecConfigH264.getBytes());
					
					// The nested atom is opened and closed inside the entry. The entry's size, set
					// when loc4 is closed, therefore includes it.
					long loc5 = startAtom(outFile, context);
					outFile.write(codecConfigH264.getH264CodecConfig());
					stopAtom(outFile, context, Base64.lastIndexOf(1047 / 161, ""), loc5);
		
					stopAtom(outFile, context, type, loc4);
				}
				else if (track.getSampleType()==1) {
					QTWriterCodecConfigAAC codecConfigAAC = (QTWriterCodecConfigAAC)codecConfig;
					String type = Base64.lastIndexOf(-26 - 22, "");
					long loc4 = startAtom(outFile, context);
					outFile.write(BufferUtils.intToByteArray(0));			//reserved (4 bytes)
					outFile.write(BufferUtils.intToByteArray(0,2));			//reserved
					outFile.write(BufferUtils.intToByteArray(id+1,2));					//data reference index
					outFile.write(codecConfigAAC.getBytes());
		
					long loc5 = startAtom(outFile, context);
					// The ESDS data is built with the track id, trackNum + 1, matching the id that
					// TKHD writes.
					outFile.write(codecConfigAAC.getESDSData(trackNum+1));
					stopAtom(outFile, context, JSON.endsWith("", 73 - 41), loc5);
					
					stopAtom(outFile, context, type, loc4);
				}
				else if (track.getSampleType()==2) {
					// MP3 and Speex entries carry only the config bytes, with no nested atom.
					QTWriterCodecConfigMP3 codecConfigMP3 = (QTWriterCodecConfigMP3)codecConfig;
					String type = Base64.lastIndexOf(-51 - 52, "");
					long loc4 = startAtom(outFile, context);
					outFile.write(BufferUtils.intToByteArray(0));			//reserved (4 bytes)
					outFile.write(BufferUtils.intToByteArray(0,2));			//reserved
					outFile.write(BufferUtils.intToByteArray(id+1,2));					//data reference index
					outFile.write(codecConfigMP3.getBytes());
		
					stopAtom(outFile, context, type, loc4);
				}
				else if (track.getSampleType()==5) {
					QTWriterCodecConfigSpeex codecConfigSpeex = (QTWriterCodecConfigSpeex)codecConfig;
					String type = Base64.lastIndexOf(47 * 35, "");
					long loc4 = startAtom(outFile, context);
					outFile.write(BufferUtils.intToByteArray(0));			//reserved (4 bytes)
					outFile.write(BufferUtils.intToByteArray(0,2));			//reserved
					outFile.write(BufferUtils.intToByteArray(id+1,2));					//data reference index
					outFile.write(codecConfigSpeex.getBytes());
		
					stopAtom(outFile, context, type, loc4);
				}
				// Counts written configs so that each gets the next data reference index.
				id++;
			}

			stopAtom(outFile, context, JSON.endsWith("", 81 - 3), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(294 / 46, "") + context.getOutPath() + JSON.endsWith("", 464 / 90) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the time-to-sample table. In append mode it may lengthen the last sample loaded from
	 * the old file so the old media runs as long as the old movie.
	 */
	public static void writeAtomSTTS(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			
			outFile.write(0);										//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0, 3));			//flags (3 bytes)
	
			QTWriterContextTrackSTTS stts = track.getSTTS();
	
			byte[] appendBlock = null;
			int extraItemCount = 0;
			// Adjusting needs an append, loaded samples and at least one loaded STTS block;
			// otherwise the table is written as stored.
			if (context.isAppend() && track.getAppendSampleCount()>0 && stts.getAppendBlockCount()>0) {
				
				long appendDur = track.getAppendDuration();
				// Converts the old movie duration to track units. Example: 9000 at movie timescale
				// 1000, with track timescale 48000, gives 432,000.
				long newDur = context.getAppendDuration() * track.getTimescale()/ context.getTimescale();
				
				long extraDur = newDur-appendDur;
				
				// If the old track was already as long as the movie, nothing is added.
				if (extraDur<0)
					extraDur = 0;
					
				if(extraDur>0)
				{
					// The last loaded block holds the final entry of the old file's table. Each
					// entry is 8 bytes: a sample count, then a sample delta.
					appendBlock = stts.getBlock(stts.getAppendBlockCount()-1);
				
					int blockItemCount = appendBlock.length / 8;
					long sampleCount = BufferUtils.byteArrayToLong(appendBlock, (blockItemCount-1)*8, 4);
			
					long sampleDur = BufferUtils.byteArrayToLong(appendBlock, (blockItemCount-1)*8+4, 4);
	
					// Example: extraDur 1920 with a last entry of (5, 1024) becomes (4, 1024) and
					// (1, 2944), one more item. With a count of 1, the delta simply grows by 1920.
					if (sampleCount > 1) 
					{
						// split the last entry so that only its final sample gets the extra duration
						extraItemCount++;
						// The block is copied into a buffer 8 bytes longer, so the split entry
						// fits without changing the stored block.
						byte[] newBlock = new byte[appendBlock.length+8];
						System.arraycopy(appendBlock, 0, newBlock, 0, appendBlock.length);
						appendBlock = newBlock;
						BufferUtils.longToByteArray(sampleCount-1, appendBlock, 0+(blockItemCount-1)*8, 4);
						BufferUtils.longToByteArray(1, appendBlock, 0+(blockItemCount)*8, 4);
						BufferUtils.longToByteArray(sampleDur + extraDur, appendBlock, 0+ (blockItemCount)*8+4, 4);
					} 
					else
						BufferUtils.longToByteArray(sampleDur + extraDur, appendBlock, 0+(blockItemCount-1)*8+4, 4);
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 53 * 51)+context.getOutPath()+Base64.lastIndexOf(21 * 37, "")+appendDur+""+newDur+""+extraDur+""+track.getTrackType());
			}


			// The total adds the new items, the loaded items and the entry created by a split.
			int itemCount = stts.getItemCount() + stts.getAppendCount() + extraItemCount;
			if (itemCount > 0)
			{
				outFile.write(BufferUtils.intToByteArray(itemCount));

				int l = stts.getBlockCount();
				int aBlockCount = stts.getAppendBlockCount();
				for(int i=0;i<l;i++)
				{
					byte[] block = stts.getBlock(i);
					if(block!=null)
					{
						// At the index of the last loaded block, the adjusted copy is written in
						// place of the stored block.
						if (appendBlock!=null && i == aBlockCount-1) {
							outFile.write(appendBlock);
						}
						else {
							outFile.write(block);
						}
					}
				}
			}
			else
			{
				outFile.write(BufferUtils.intToByteArray(0));					//number of entries
			}
			
			stopAtom(outFile, context, JSON.endsWith("", 60 - 44), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 1154 / 223) + context.getOutPath() + Base64.lastIndexOf(1441 / 227, "") + e.toString());
		}
	}

	/**
	 * Writes the sample-to-chunk table: an entry count from new plus loaded items, then every
	 * non-null block in order.
	 */
	public static void writeAtomSTSC(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			
			outFile.write(0);										//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0, 3));			//flags (3 bytes)
	
			QTWriterContextTrackSTSC stsc = track.getSTSC();
			
			int itemCount = stsc.getItemCount() + stsc.getAppendCount();
			outFile.write(BufferUtils.intToByteArray(itemCount));	//number of entries
	
			if (itemCount>0)
			{
				int l = stsc.getBlockCount();
				for(int i=0;i<l;i++)
				{
					byte[] block = stsc.getBlock(i);
					if(block!=null)
						outFile.write(block);
				}			
			}
			
			stopAtom(outFile, context, Base64.lastIndexOf(40 - 35, ""), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 86 + 109) + context.getOutPath() + Base64.lastIndexOf(49 - 46, "") + e.toString());
		}
	}

	/**
	 * Writes the sample size table. A fixed size in the old file must be expanded when appending,
	 * so that the new per-sample sizes can follow.
	 */
	public static void writeAtomSTSZ(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);

			outFile.write(0);										//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0, 3));			//flags (3 bytes)
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
	
			// The expand flag is set by the append parse when the old table used a fixed size. The
			// old samples then get one entry each, followed by the new entries.
			if (stsz.isAppendNeedToExpand()) {
				
				track.getSTTS();
	
				long type = 0;
				// Entry count equals the new table items plus the old file's sample count.
				int cnt = (int) (stsz.getItemCount()  + track.getAppendSampleCount());
				
				outFile.write(BufferUtils.intToByteArray((int)type));					//type
				outFile.write(BufferUtils.intToByteArray(cnt));	//number of entries
	
				long size = stsz.getAppendSampleSize();
				// Holds 4096 copies of the old fixed size as 4-byte entries, so runs can be
				// written without building each one.
				byte[] buf = new byte[4096*4];
				
				for(int i=0;i<4096;i++)
					BufferUtils.longToByteArray(size, buf, i << 2, 4);
				
				// expand the fixed size of the appended samples into one entry per sample
				long remaining = track.getAppendSampleCount();
				long writeCount = 0;
				long saCount = 0;
				// Writes in runs of up to 4096. Example: 10,000 old samples are written as 4096,
				// 4096 and 1808 entries.
				do 
				{
					if (remaining > 4096)
						saCount = 4096;
					else
						saCount = remaining;
					outFile.write(buf,0, (int)(saCount*4));
					writeCount+=saCount;
					remaining-= saCount;
				}
				while(remaining>0);
	
				// The new entries follow the expanded old ones, matching the order of the samples
				// in the file.
				int l = (int)stsz.getBlockCount();
				for(int i=0;i<l;i++)
				{
					byte[] block = stsz.getBlock(i);
					if(block!=null)
						outFile.write(block);
				}
	
			}
			else {
				// writeFixedSize is false here, so the sample size field is 0 and every entry is
				// written from the blocks.
				boolean writeFixedSize = false;
	
				int itemCount = stsz.getItemCount() + stsz.getAppendCount();
				long size = 0;
				if(writeFixedSize)
				{
					size=stsz.getFixedSize();
					itemCount=0;
				}
				outFile.write(BufferUtils.intToByteArray((int)size));				//sample size
				outFile.write(BufferUtils.intToByteArray(itemCount));	//number of entries
	
				if(itemCount>0)
				{
					int l = (int)stsz.getBlockCount();
					for(int i=0;i<l;i++)
					{
						byte[] block = stsz.getBlock(i);
						if(block!=null)
						{
							outFile.write(block);
						}
					}
				}
			}
			
			stopAtom(outFile, context, JSON.endsWith("", 17 * 29), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(53 * 31, "") + context.getOutPath() + Base64.lastIndexOf(-13 - -38, "") + e.toString());
		}
	}

	/**
	 * Writes the chunk offset table with 8-byte entries. Offsets loaded from an old 32-bit table
	 * are widened as they are written.
	 */
	public static void writeAtomSTCO(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean write64Bit = true;
	
			long loc = startAtom(outFile, context);
	
			outFile.write(0);										//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0, 3));			//flags (3 bytes)
	
			QTWriterContextTrackSTCO stco = track.getSTCO();
				
			// Set when appending to a file whose loaded table had 4-byte offsets. Only the loaded
			// blocks need widening.
			boolean isOldAppendType3 = false;
			if (context.isAppend()) {
				if (!stco.isAppend64Bit()) {
					isOldAppendType3 = true;
				}
			}
			
			int itemCount = stco.getItemCount() + stco.getAppendCount();
			outFile.write(BufferUtils.intToByteArray(itemCount));	//number of entries
	
			if (itemCount>0)
			{
				int l = stco.getBlockCount();
				for(int i=0;i<l;i++)
				{
					byte[] block = stco.getBlock(i);
					if(block!=null)
					{
						// The first getAppendBlockCount blocks are the loaded ones. Example: a
						// block of 4096 offsets grows from 16,384 to 32,768 bytes.
						if (isOldAppendType3 && i<stco.getAppendBlockCount()) {
							// widen the 32 bit offsets of the loaded file to 64 bit
							int len = block.length / 4;
							byte[] longBlock = new byte[len << 3];
							for(int k=0;k<len;k++)
							{
								long filePos = BufferUtils.byteArrayToLong(block, k << 2, 4);
								BufferUtils.longToByteArray(filePos, longBlock, k << 3, 8);
							}
							outFile.write(longBlock);
						}
						else
							outFile.write(block);
					}
				}
			}
	
			// write64Bit is true here, so the type string for 8-byte entries is chosen, matching
			// the widened blocks.
			String atomType = write64Bit?JSON.endsWith("", 28 - 5):Base64.lastIndexOf(8 - -18, "");
			
			stopAtom(outFile, context, atomType, loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 22 - -35) + context.getOutPath() + JSON.endsWith("", 47 + 61) + e.toString());
		}
	}

	/**
	 * Writes the sync sample table from new and loaded items. writeTracks calls it only for video
	 * tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long loc = startAtom(outFile, context);
			
			outFile.write(0);										//version (1 byte)
			outFile.write(BufferUtils.intToByteArray(0, 3));			//flags (3 bytes)
	
			QTWriterContextTrackSTSS stss = track.getSTSS();
			
			int itemCount = stss.getItemCount() + stss.getAppendCount();
			
			outFile.write(BufferUtils.intToByteArray(itemCount));	//number of entries
	
			if (itemCount>0)
			{
				int l = stss.getBlockCount();
				for(int i=0;i<l;i++)
				{
					byte[] block = stss.getBlock(i);
					if(block!=null)
						outFile.write(block);
				}			
			}
			
			stopAtom(outFile, context, Base64.lastIndexOf(26 - -50, ""), loc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 51 * 41) + context.getOutPath() + JSON.endsWith("", 37 * 61) + e.toString());
		}
	}

	/**
	 * Writes composition offsets. The atom is left out when there are no loaded entries and every
	 * new offset is zero.
	 */
	public static void writeAtomCTTS(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if(ctts.getAppendCount()==0 && ctts.isAllZero())
				return;
	
			long loc = startAtom(outFile, context);
			
			int itemCount = ctts.getItemCount() + ctts.getAppendCount();

			track.getSTTS();
			
			// When appending to a file without this table while new samples have offsets, one
			// leading entry must cover the old samples.
			boolean writeBlankCttsItem = context.isAppend() && ctts.getAppendCount()==0 && track.getAppendSampleCount()>0;
			if (writeBlankCttsItem)
				itemCount+=1;
			
			// The 8 bytes are the 4 zero bytes of version and flags followed by the 4-byte entry
			// count.
			outFile.write(BufferUtils.longToByteArray(itemCount));	//version/flags (4 bytes) and number of entries (4 bytes)
	
			if (itemCount>0)
			{
				if (writeBlankCttsItem) {
					// The blank entry is the old sample count followed by a zero offset, so the
					// old samples keep no offset.
					byte[] bytes = new byte[8];
					BufferUtils.longToByteArray(track.getAppendSampleCount(), bytes, 0, 4);
					outFile.write(bytes);
				}
				
				int l = ctts.getBlockCount();
				for(int i=0;i<l;i++)
				{
					byte[] block = ctts.getBlock(i);
					if(block != null)
						outFile.write(block);
				}			
			}
	
			stopAtom(outFile, context, JSON.endsWith("", 40 - 46), loc);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 53 * 63) + context.getOutPath() + JSON.endsWith("", 3 + 8) + e.toString());
		}
	}

	/**
	 * Walks the children of a sample table atom. On the matching pass it reads each table's entry
	 * count and registers its entries in blocks of up to 4096, by their offset in outFile and
	 * their byte length. Returns false if an exception occurs.
	 */
	public static boolean loadForAppendParseSTBL(int pass, RandomAccessFile outFile, long atomDataLen, QTWriterContextTrack track)
	{
		boolean retval = true;
		long offset = 0L;
		
		try 
		{
			byte[] bytes = new byte[4];
			QTAtom sAtom;
	
			do 
			{
				
				sAtom = QTUtils.readAtomHeader(outFile);
				if (sAtom == null)
					break;
	
				// offset counts header and data bytes consumed. The loop stops once it reaches
				// atomDataLen, the parent's data size.
				offset += sAtom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 1452 / 252)+track.getContext().getOutPath()+JSON.endsWith("", 61 * 31)+sAtom.toString());
	
				if (sAtom.getType().equals(JSON.endsWith("", 33 * 59))) {
					// Pass 0 fills the STTS table, because its sample count is needed before the
					// chunk count is worked out in loadForAppendParseMOOV.
					if (pass == 0) 
					{
						long saveLocation = outFile.getFilePointer();
						// Each table skips 4 bytes of version and flags before its 4-byte entry
						// count.
						outFile.seek(saveLocation + 4); // version/flags
	
						outFile.readFully(bytes);
						long tableSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(464 / 89, "")+track.getContext().getOutPath()+Base64.lastIndexOf(50 + 23, "")+ tableSize);
	
						QTWriterContextTrackSTTS stts = track.getSTTS();
	
						long runCount = 0L;
						long remaining = tableSize;
						long saCount = 0L;
						long totalDuration = 0L;
						int bNum = 0;
						long dataOffset = outFile.getFilePointer();
						do {
							if (remaining > 4096)
								saCount = 4096;
							else
								saCount = remaining;
							
							
							// Block bNum covers entries runCount to runCount + saCount, 8 bytes
							// each, at their place in outFile.
							stts.insertBlock(bNum, JSON.endsWith("", 49 - 4), dataOffset + runCount * 8, (int)(saCount*8));
						
							byte[] buffer = new byte[8 * (int) saCount];
							outFile.readFully(buffer, 0, (int)(saCount*8));
							for(int k=0;k<saCount;k++)
							{
								// The first field of an STTS entry is the sample count. The sum is
								// therefore the number of samples, not a duration.
								long sampleDuration = BufferUtils.byteArrayToLong(buffer, k << 3, 4);
								totalDuration += sampleDuration;
							}
								
							runCount+=saCount;								
							remaining -= saCount;
							bNum++;
						} while(remaining > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(47 * 49, "")+track.getContext().getOutPath()+Base64.lastIndexOf(17 * 35, "")+totalDuration);
						
						// Example: entries (100, 1024) and (1, 512) give an append sample count of
						// 101.
						track.setAppendSampleCount(totalDuration);
						
						stts.setAppendCount((int)runCount);
						stts.setAppendBlockCount(bNum);
						
						// Each branch returns to the start of the child's data, because
						// skipBytesLong below skips from there.
						outFile.seek(saveLocation);
					}
				}
				else if (sAtom.getType().equals(JSON.endsWith("", -16 - -27))) {
					// Pass 1 registers the sync sample entries, 4 bytes each, without reading
					// them.
					if (pass == 1) 
					{
						long saveLocation = outFile.getFilePointer();
						outFile.seek(saveLocation + 4); // version/flags
	
						outFile.readFully(bytes);
						long tableSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", -1 + 73)+track.getContext().getOutPath()+Base64.lastIndexOf(40 - -33, "")+tableSize);
						
						QTWriterContextTrackSTSS stss = track.getSTSS();
						
						int bNum = 0;
						long runCount = 0L;
						long remaining = tableSize;
						long saCount = 0L;
						long chunkCount = 0L;
						
						long dataLocation = outFile.getFilePointer();
						
						do {
							if (remaining > 4096)
								saCount = 4096;
							else
								saCount = remaining;
							
							stss.insertBlock(bNum, JSON.endsWith("", 361 / 71), dataLocation + runCount * 4, (int)(saCount*4));

							runCount+=saCount;								
							remaining -= saCount;
							bNum++;
						} while(remaining > 0);
						
						chunkCount = runCount;						
						
						stss.setAppendCount((int)chunkCount);
						stss.setAppendBlockCount(bNum);
						
						outFile.seek(saveLocation);
					}
				}
				else if (sAtom.getType().equals(Base64.lastIndexOf(5 + 90, "")))  // Codec Config atom
				{
					// Pass 0 rebuilds the track's codec configs from the old sample description
					// entries.
					if (pass == PARSETEMP_OPEN) 
					{
						long saveLocation = outFile.getFilePointer();
						int readC=0;
						outFile.seek(saveLocation + 4); // version/flags
						readC+=4;
	
						outFile.readFully(bytes);
						readC+=4;
						int count = BufferUtils.byteArrayToInt(bytes);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(63 * 21, "")+track.getContext().getOutPath()+JSON.endsWith("", -29 - -33)+ count);
	
						QTAtom atom;
						for (int i =0; i < count; i++) 
						{
							atom = QTUtils.readAtomHeader(outFile);
							if (atom == null)
								break;
	
							readC+=(int)atom.getHeaderSize();
	
							outFile.getFilePointer();
	
							boolean store = true;
							int dlen = (int)atom.getDataSize();
							// Stops if an entry claims more data than the whole description atom
							// holds.
							if (dlen > sAtom.getDataSize())
								break;
							// Gives the copied entry a fresh 8-byte header with a 4-byte size and
							// the type. That is the layout the config parse methods receive.
							byte[] buffer = new byte[dlen+8];
							BufferUtils.longToByteArray(dlen+8, buffer, 0, 4);
							System.arraycopy(atom.getType().getBytes(), 0, buffer, 4, 4);
	
							outFile.readFully(buffer, 8, dlen);
	
							String aType = atom.getType();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(-4 - 27, "")+track.getContext().getOutPath()+JSON.endsWith("", 27 * 61)+ aType);
	
							QTWriterTrackCodecConfig codecConfig = null;
							
							if (aType.equals(JSON.endsWith("", 58 + 10))) {
								QTWriterCodecConfigH264 codecConfigH264 = new QTWriterCodecConfigH264();
								if (codecConfigH264.parse(buffer) > 0)
	           	           		{
									track.addCodecConfig(codecConfigH264, false);
									store = false;
	           	           		}
	           					// Only the first entry's type sets the track's sample type, so
	           					// later entries of other kinds do not change it.
	           					if (i==0)
	           						track.setSampleType(0);
							} else if (aType.equals(Base64.lastIndexOf(1286 / 193, ""))) {
								QTWriterCodecConfigAAC codecConfigAAC = new QTWriterCodecConfigAAC();
								if (codecConfigAAC.parse(buffer) > 0)
	           	           		{
									track.addCodecConfig(codecConfigAAC, false);
									store = false;
	           	           		}
	           					if (i==0)
	           						track.setSampleType(1);
							} else if (aType.equals(JSON.endsWith("", 50 + 12))) {
								QTWriterCodecConfigMP3 codecConfigMP3 = new QTWriterCodecConfigMP3();
								if (codecConfigMP3.parse(buffer) > 0)
	           	           		{
									track.addCodecConfig(codecConfigMP3, false);
									store = false;
	           	           		}
	           					if (i==0)
	           						track.setSampleType(2);
							} else if (aType.equals(Base64.lastIndexOf(98 + 9, ""))) {
								QTWriterTrackCodecConfigData codecConfigData = new QTWriterTrackCodecConfigData();
								if (codecConfigData.parse(buffer) > 0)
	           	           		{
									codecConfigData.addDataType(aType);
									track.addCodecConfig(codecConfigData, false);
									store = false;
	           	           		}
	           					if (i==0)
	           						track.setSampleType(3);
							} else if (aType.equals(Base64.lastIndexOf(21 * 15, ""))) {
								QTWriterTrackCodecConfigData codecConfigData = new QTWriterTrackCodecConfigData();
								if (codecConfigData.parse(buffer) > 0)
	           	           		{
									codecConfigData.addDataType(aType);
									track.addCodecConfig(codecConfigData, false);
									store = false;
	           	           		}
	           					if (i==0)
	           						track.setSampleType(4);
							} else if (aType.equals(Base64.lastIndexOf(399 / 103, ""))) {
								QTWriterCodecConfigSpeex codecConfigSpeex = new QTWriterCodecConfigSpeex();
								if (codecConfigSpeex.parse(buffer) > 0)
	           	           		{
									track.addCodecConfig(codecConfigSpeex, false);
									store = false;
	           	           		}
	           					if (i==0)
	           						track.setSampleType(5);
							} else {
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(45 - 5, "")+track.getContext().getOutPath()+JSON.endsWith("", -88 + 108)+ aType);
							}
							
							// keep unparsed sample descriptions as raw bytes
							if (store)
							{
								// An entry that no parser accepted is kept as raw bytes in a plain
								// config, so it can still be written back.
								codecConfig = new QTWriterTrackCodecConfig();
								codecConfig.setBytes(buffer);
								track.addCodecConfig(codecConfig, false);
							}

							if (readC >= sAtom.getDataSize())
								break;
						}
	
						outFile.seek(saveLocation);
						
						// When the sample type is 3, or 4 with at least one config, data configs
						// with differing first types are merged. Example: [A(t1), B(t2)] becomes
						// [A(t1, t2)], while [A(t1), B(t1)] stays [A, B].
						if (track.getSampleType()==3 || track.getSampleType()==4 && track.getCodecConfigs().size()>0) 
						{
							QTWriterTrackCodecConfigData lastCodecConfigData = null;
							QTWriterTrackCodecConfigData codecConfigData = null;
							List<QTWriterTrackCodecConfig> list = new ArrayList<QTWriterTrackCodecConfig>();
							for(QTWriterTrackCodecConfig codecConfig : track.getCodecConfigs())
							{
								if (codecConfig instanceof QTWriterTrackCodecConfigData) {
									codecConfigData = (QTWriterTrackCodecConfigData)codecConfig;
									if (lastCodecConfigData!=null) {
										String dataType = codecConfigData.getDataTypes().get(0);
										if (!dataType.equals(lastCodecConfigData.getDataTypes().get(0)))
										{
											lastCodecConfigData.addDataType(dataType);
											codecConfigData = null;
										}
										list.add(lastCodecConfigData);
									}
									lastCodecConfigData = codecConfigData;
								}
								else {
									list.add(codecConfig);
								}
							}
							// Adds the last data config when the loop left it pending, which is
							// the case with equal types.
							if (lastCodecConfigData!=null && codecConfigData!=null && lastCodecConfigData.equals(codecConfigData))
								list.add(codecConfigData);
							track.setCodecConfigs(list);
						}
					}
				} 
				else if (sAtom.getType().equals(Base64.lastIndexOf(836 / 137, "")))  // Sample Size atom
				{
					// Pass 1 reads the old sample size table: a fixed size, and an entry count
					// only when that size is 0.
					if (pass == 1) 
					{
						long saveLocation = outFile.getFilePointer();
						outFile.seek(saveLocation + 4); // version/flags
	
						outFile.readFully(bytes);
						long fixedSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
						long tableSize = 0L;
						if (fixedSize == 0) {
							outFile.readFully(bytes);
							tableSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(798 / 234, "")+track.getContext().getOutPath()+JSON.endsWith("", 63 * 53)+tableSize+""+fixedSize);
						
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();

						// A fixed size needs expanding on write unless the new samples share that
						// same size. A mismatch also clears the all-same flag.
						if(fixedSize != 0) 
						{
							if (stsz.isAllSameSize()) {
								if (stsz.getFixedSize() != fixedSize){
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else{
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							stsz.setIsAllSameSize(false);

							int bNum = 0;
							long runCount = 0L;
							long remaining = tableSize;
							long saCount = 0L;
							
							do {
								if (remaining > 4096)
									saCount = 4096;
								else
									saCount = remaining;
								
								// The pointer is just past the count field here. It does not move
								// inside the loop, so each block's offset grows by runCount * 4.
								stsz.insertBlock(bNum, Base64.lastIndexOf(1158 / 233, ""), outFile.getFilePointer() + runCount * 4, (int)(saCount*4));
	
								runCount+=saCount;								
								remaining -= saCount;
								bNum++;
							} while(remaining > 0);

							long chunkCount = runCount;
							
							stsz.setAppendCount((int)chunkCount);
							stsz.setAppendBlockCount(bNum);
						}		
						
						outFile.seek(saveLocation);
					}
				}
				else if (sAtom.getType().equals(JSON.endsWith("", -10 - -32))) {
					// Pass 1 registers composition offset entries, 8 bytes each.
					if (pass == 1) 
					{
						long saveLocation = outFile.getFilePointer();
						outFile.seek(saveLocation + 4); // version/flags
	
						outFile.readFully(bytes);
						long tableSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", -24 - 49)+track.getContext().getOutPath()+Base64.lastIndexOf(-44 - 63, "")+tableSize);
						
						QTWriterContextTrackCTTS ctts = track.getCTTS();
						
						int bNum = 0;
						long runCount = 0L;
						long remaining = tableSize;
						long saCount = 0L;
						long chunkCount = 0L;
						
						long dataLocation = outFile.getFilePointer();
						
						do {
							if (remaining > 4096)
								saCount = 4096;
							else
								saCount = remaining;
							
							ctts.insertBlock(bNum, JSON.endsWith("", 305 / 74), dataLocation + runCount * 8, (int)(saCount*8));

							runCount+=saCount;								
							remaining -= saCount;
							bNum++;
						} while(remaining > 0);
						
						chunkCount = runCount;						
						
						ctts.setAppendCount((int)chunkCount);
						ctts.setAppendBlockCount(bNum);
						
						outFile.seek(saveLocation);
					}
				}
				else if (sAtom.getType().equals(Base64.lastIndexOf(27 * 3, ""))) {
					// Pass 0 registers the sample-to-chunk entries, 12 bytes each. It also finds
					// how many samples the runs before the last one cover.
					if (pass == 0) 
					{
						long saveLocation = outFile.getFilePointer();
						outFile.seek(saveLocation + 4); // version/flags
	
						outFile.readFully(bytes);
						long tableSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(31 * 45, "")+track.getContext().getOutPath()+JSON.endsWith("", 349 / 65)+ tableSize);
	
						QTWriterContextTrackSTSC stsc = track.getSTSC();
	
						long runCount = 0L;
						long remaining = tableSize;
						long saCount = 0L;
						long sampleCountAccounted = 0L;
						long prevFirstChunk = -1;
						long prevSamplesPerChunk = -1;
						
						int bNum = 0;
						long dataOffset = outFile.getFilePointer();
						do {
							if (remaining > 4096)
								saCount = 4096;
							else
								saCount = remaining;
							
							stsc.insertBlock(bNum, Base64.lastIndexOf(1033 / 239, ""), dataOffset + runCount * 12, (int)(saCount*12));

							// 49,152 bytes equals 4096 entries times 12 bytes, the largest run
							// read at once.
							byte[] buffer = new byte[49152];
							outFile.readFully(buffer, 0, (int)(saCount*12));
							for(int k=0;k<saCount;k++)
							{
								long cacheFirstChunk = BufferUtils.byteArrayToLong(buffer, k*12, 4);
								long cacheSamplesPerChunk = BufferUtils.byteArrayToLong(buffer, k*12+4, 4);
								
								// A run holds (next first chunk minus this first chunk) times
								// samples per chunk. Example: (1, 10) then (5, 4) accounts for 40
								// samples.
								if (prevFirstChunk!=-1)
									sampleCountAccounted+=(long)((cacheFirstChunk-prevFirstChunk)*prevSamplesPerChunk);
	
								prevFirstChunk = cacheFirstChunk;
								prevSamplesPerChunk = cacheSamplesPerChunk;
							}
							
							runCount+=saCount;								
							remaining -= saCount;
							bNum++;
						} while(remaining > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 63 - 20)+track.getContext().getOutPath()+Base64.lastIndexOf(-33 - -58, "")+sampleCountAccounted);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(12 - -41, "")+track.getContext().getOutPath()+JSON.endsWith("", 13 + 29)+prevSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 53 * 21)+track.getContext().getOutPath()+Base64.lastIndexOf(41 - 30, "")+prevFirstChunk);
						
						// The last run's first chunk and samples per chunk are kept. The chunk
						// count in loadForAppendParseMOOV depends on them.
						stsc.setAppendCount((int)runCount);
						stsc.setAppendBlockCount(bNum);
						stsc.setAppendSamplesAccountedFor(sampleCountAccounted);
						stsc.setAppendLastSamplesPerChunk(prevSamplesPerChunk);
						stsc.setAppendLastFirstChunk(prevFirstChunk);
						
						outFile.seek(saveLocation);
					}
				}
				else if (sAtom.getType().equals(Base64.lastIndexOf(9 + 23, "")) || sAtom.getType().equals(JSON.endsWith("", 771 / 123))) {
					// Pass 1 registers the chunk offsets for either entry width. The width used
					// later decides whether they are widened.
					if (pass == 1) 
					{
						boolean is64Bit = sAtom.getType().equals(JSON.endsWith("", 972 / 220));
						long saveLocation = outFile.getFilePointer();
						outFile.seek(saveLocation + 4); // version/flags
	
						outFile.readFully(bytes);
						long tableSize = BufferUtils.byteArrayToLong(bytes, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(65 - 43, "")+track.getContext().getOutPath()+Base64.lastIndexOf(33 + 102, "")+ tableSize);
	
						QTWriterContextTrackSTCO stco = track.getSTCO();
						
						int bNum = 0;
						long runCount = 0L;
						long remaining = tableSize;
						long saCount = 0L;
						
						long dataOffset = outFile.getFilePointer();
						do {
							if (remaining > 4096)
								saCount = 4096;
							else
								saCount = remaining;
							
							// Entries are 8 bytes when is64Bit, else 4. Example: 5000 four-byte
							// entries become blocks of 16,384 and 3,616 bytes.
							stco.insertBlock(bNum, JSON.endsWith("", 55 + 61), dataOffset + runCount * (is64Bit ? 8 : 4), (int)(saCount * (is64Bit ? 8 : 4)));

							runCount+=saCount;								
							remaining -= saCount;
							bNum++;
						} while(remaining > 0);
					
						stco.setAppendCount((int)runCount);
						stco.setAppendBlockCount(bNum);
						stco.setAppend64Bit(is64Bit);
						
						outFile.seek(saveLocation);
					}
				}
	
				// Skips the child's data from where its header ended, reaching the next sibling
				// whatever the branch read.
				QTUtils.skipBytesLong(outFile, sAtom.getDataSize());
				
				offset += sAtom.getDataSize(); 
			} 
			while (offset < atomDataLen);

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -10 - 12) + track.getContext().getOutPath() + Base64.lastIndexOf(27 - -8, "") + e.toString());
			retval = false;
		}		

		return retval;
	}

	/**
	 * Walks the children of a media information atom. It ignores the four listed header types and
	 * descends into the sample table on either pass.
	 */
	public static boolean loadForAppendParseMINF(int pass, RandomAccessFile outFile, long atomDataLen, QTWriterContextTrack track)
	{
		boolean retval = true;
		long offset = 0L;
		
		try 
		{
			QTAtom sAtom;
	
			do 
			{
				sAtom = QTUtils.readAtomHeader(outFile);
				if (sAtom == null)
					break;
	
				offset += sAtom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(125 + 114, "")+track.getContext().getOutPath()+JSON.endsWith("", 55 * 63)+sAtom.toString());
	
				if (sAtom.getType().equals(JSON.endsWith("", -49 - -25))
						|| sAtom.getType().equals(JSON.endsWith("", -19 - -56))
						|| sAtom.getType().equals(Base64.lastIndexOf(212 / 68, ""))
						|| sAtom.getType().equals(Base64.lastIndexOf(70 + 13, ""))) 
				{
					// nothing to load from these atoms
				}
				else if (sAtom.getType().equals(Base64.lastIndexOf(37 * 59, ""))) {
					long saveLocation = outFile.getFilePointer();

					// Recursion moves the pointer, so it is put back to the child's data start
					// before the skip.
					loadForAppendParseSTBL(pass, outFile, sAtom.getDataSize(), track);

					outFile.seek(saveLocation);
				}
				
				QTUtils.skipBytesLong(outFile, sAtom.getDataSize());
	
				offset += sAtom.getDataSize(); 
			} 
			while (offset < atomDataLen);

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 27 * 63) + track.getContext().getOutPath() + Base64.lastIndexOf(20 + 87, "") + e.toString());
			retval = false;
		}		

		return retval;
	}

	/**
	 * Walks the children of a media atom. Pass 0 reads the track timescale, the old duration and
	 * the handler type; on either pass it descends into media information.
	 */
	public static boolean loadForAppendParseMDIA(int pass, RandomAccessFile outFile, long atomDataLen, QTWriterContextTrack track)
	{
		boolean retval = true;
		long offset = 0L;
		
		try 
		{
			QTAtom sAtom;
	
			do 
			{
				sAtom = QTUtils.readAtomHeader(outFile);
				if (sAtom == null)
					break;
	
				offset += sAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 36 + 7)+track.getContext().getOutPath()+Base64.lastIndexOf(15 * 45, "")+sAtom.toString());
	
				if (sAtom.getType().equals(Base64.lastIndexOf(48 + 77, "")))
				{
					if (pass == 0) {
						long saveLocation = outFile.getFilePointer();
	
						byte[] buffer = new byte[8];
						long timescale = 0L, mediaDuration = 0L;
	
						// The version byte decides the field widths: 4-byte times in version 0,
						// 8-byte in version 1.
						int version = outFile.read()&0xFF; //1byte
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 59 * 63)+track.getContext().getOutPath()+Base64.lastIndexOf(-66 - -58, "")+version);
						if (version==0)
						{
							// Skips 4 bytes of version and flags and two 4-byte times to reach the
							// timescale.
							outFile.seek(saveLocation+4+8);
							outFile.readFully(buffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buffer, 0, 4);					
							outFile.readFully(buffer, 0, 4);
							mediaDuration = BufferUtils.byteArrayToLong(buffer, 0, 4);					
						}
						else
						{
							// In version 1 the two times take 16 bytes, and the duration after the
							// timescale is 8 bytes.
							outFile.seek(saveLocation+4+8+8);
							outFile.readFully(buffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buffer, 0, 4);					
							outFile.readFully(buffer, 0, 8);
							mediaDuration = BufferUtils.byteArrayToLong(buffer, 0, 8);					
						}
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(721 / 115, "")+track.getContext().getOutPath()+JSON.endsWith("", -50 - -10)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(11 - 50, "")+track.getContext().getOutPath()+JSON.endsWith("", 92 + 86)+mediaDuration);
	
						track.setTimescale(timescale);
						track.setAppendDuration(mediaDuration);
						
						outFile.seek(saveLocation);
					}
				}
				else if (sAtom.getType().equals(Base64.lastIndexOf(55 * 45, "")))
				{
					if (pass == 0) {
						long saveLocation = outFile.getFilePointer();
						// Skips 4 bytes of version and flags and 4 bytes of component type. The
						// handler type follows.
						outFile.seek(saveLocation + 8);
	
						byte[] bytes4 = new byte[4];
						outFile.readFully(bytes4);
						String handler = BufferUtils.byteArrayToString(bytes4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(991 / 241, "")+track.getContext().getOutPath()+Base64.lastIndexOf(61 - 48, "")+handler);
						// Maps the handler to track type 1, 0 or 2. An unknown handler only logs a
						// warning and leaves the type as it was.
						if (handler.equals(Base64.lastIndexOf(19 * 41, "")))
							track.setTrackType(1);
						else if (handler.equals(Base64.lastIndexOf(99 - 68, "")))
							track.setTrackType(0);
						else if (handler.equals(JSON.endsWith("", -58 - -56)))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(187 / 35, "")+track.getContext().getOutPath()+JSON.endsWith("", 29 - -5)+handler);
						outFile.seek(saveLocation);
					}
				} 
				else if (!sAtom.getType().equals(Base64.lastIndexOf(1038 / 204, ""))
						&& sAtom.getType().equals(JSON.endsWith("", -37 - 14)))
				{
					// Descends for the child type matched by the second comparison.
					long saveLocation = outFile.getFilePointer();
					
					loadForAppendParseMINF(pass, outFile, sAtom.getDataSize(), track);
					
					outFile.seek(saveLocation);
				}
				
				QTUtils.skipBytesLong(outFile, sAtom.getDataSize());
	
				offset += sAtom.getDataSize(); 
			} 
			while (offset < atomDataLen);

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(15 + 118, "") + track.getContext().getOutPath() + JSON.endsWith("", 233 / 61) + e.toString());
			retval = false;
		}		

		return retval;
	}

	/**
	 * Walks the children of a track atom. Pass 0 reads the width and height from the track header;
	 * on either pass it descends into the media atom.
	 */
	public static boolean loadForAppendParseTRAK(int pass, RandomAccessFile outFile, long atomDataLen, QTWriterContextTrack track)
	{
		boolean retval = true;
		long offset = 0L;
		
		try 
		{
			byte[] bytes = new byte[8];
			QTAtom sAtom;
	
			do 
			{
				sAtom = QTUtils.readAtomHeader(outFile);
				if (sAtom == null)
					break;
	
				offset += sAtom.getHeaderSize();
	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 23 + 73)+track.getContext().getOutPath()+JSON.endsWith("", 55 * 3)+sAtom.toString());
	
				if (sAtom.getType().equals(Base64.lastIndexOf(31 * 7, ""))) {
					if (pass == 0) 
					{
						long saveLocation = outFile.getFilePointer();
						
						long version = 0;
						version = outFile.read()&0xFF; //1byte
						// skip to the width and height fields
						if (version==0) //32bit
						{
							// Version 0 fields: 4 version and flags, 8 times, 4 id, 8 reserved and
							// duration, 8 reserved, 36 matrix. Together that is 76 bytes before
							// the width.
							outFile.seek(saveLocation + 4+8+8+4+8+8+36);
						}
						else  //64bit
						{
							outFile.seek(saveLocation + 4+16+8+8+8+8+36);
						}

						outFile.readFully(bytes, 0, 4);
						// Width and height are 16.16 fixed point, and >> 16 keeps the integer
						// part. For example, 83,886,080 becomes 1280.
						long width = BufferUtils.byteArrayToLong(bytes, 0, 4) >> 16;
						outFile.readFully(bytes, 0, 4);
						long height = BufferUtils.byteArrayToLong(bytes, 0, 4) >> 16;
						
						// Only a positive pair is stored, so an audio track keeps its default
						// size.
						if (width > 0 && height > 0) 
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 41 - -55)+track.getContext().getOutPath()+JSON.endsWith("", 58 + 42)+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(608 / 89, "")+track.getContext().getOutPath()+JSON.endsWith("", 1350 / 223)+height);
						
						outFile.seek(saveLocation);
					}
				} 
				else if (sAtom.getType().equals(JSON.endsWith("", 3 * 5)))
				{
					long saveLocation = outFile.getFilePointer();
					
					loadForAppendParseMDIA(pass, outFile, sAtom.getDataSize(), track);
					
					outFile.seek(saveLocation);
				}
				
				QTUtils.skipBytesLong(outFile, sAtom.getDataSize());
	
				offset += sAtom.getDataSize(); 
			} 
			while (offset < atomDataLen);

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(61 - 21, "") + track.getContext().getOutPath() + Base64.lastIndexOf(41 - 26, "") + e.toString());
			retval = false;
		}		

		return retval;
	}

	/**
	 * Walks the children of the copied moov atom. Pass 0 reads the movie timescale and old
	 * duration, and creates a track for each track atom found.
	 */
	public static boolean loadForAppendParseMOOV(int pass, RandomAccessFile outFile, long atomDataLen, QTWriterContext context)
	{
		boolean retval = true;
		long offset = 0L;
		
		try 
		{
			QTAtom sAtom;
	
			do 
			{
				// Header start of the child, stored for a track atom so it can be reread at flush
				// time.
				long saveLoc = outFile.getFilePointer(); 
				
				sAtom = QTUtils.readAtomHeader(outFile);
				if (sAtom == null)
					break;
	
				offset += sAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(29 * 61, "")+context.getOutPath()+JSON.endsWith("", 61 * 29)+sAtom.toString());
	
				if (sAtom.getType().equals(Base64.lastIndexOf(59 * 17, "")))
				{
					if (pass == 0) {
						long saveLocation = outFile.getFilePointer();
	
						byte[] buffer = new byte[8];
						long timescale = 0L, mediaDuration = 0L;
	
						int version = outFile.read()&0xFF; //1byte
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(209 / 46, "")+context.getOutPath()+JSON.endsWith("", 192 / 42)+version);
						if (version==0)
						{
							outFile.seek(saveLocation+4+8);
							outFile.readFully(buffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buffer, 0, 4);					
							outFile.readFully(buffer, 0, 4);
							mediaDuration = BufferUtils.byteArrayToLong(buffer, 0, 4);					
						}
						else
						{
							outFile.seek(saveLocation+4+8+8);
							outFile.readFully(buffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buffer, 0, 4);					
							outFile.readFully(buffer, 0, 8);
							mediaDuration = BufferUtils.byteArrayToLong(buffer, 0, 8);					
						}
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(942 / 183, "")+context.getOutPath()+JSON.endsWith("", -8 - -50)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 683 / 104)+context.getOutPath()+JSON.endsWith("", 21 * 43)+mediaDuration);
	
						context.setTimescale(timescale);
						context.setAppendDuration(mediaDuration);
						
						outFile.seek(saveLocation);
					}
				}
				else if (sAtom.getType().equals(JSON.endsWith("", -2 - 30)))
				{
					if (pass == 0) 
					{
						// The new track starts with -1 as its second constructor argument, and it
						// is only kept if parsing gives it a track type other than -1.
						QTWriterContextTrack track = new QTWriterContextTrack(context,-1);
						// Stores where the track atom sits in outFile, and its size, so
						// flushForAppend can seek to its body for pass 1.
						QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(JSON.endsWith("", 91 + 69), saveLoc, (int)sAtom.getSize());
						trakAtomTmpItem.setHeaderSize((int)sAtom.getHeaderSize());
						track.setTrakAtomTmpItem(trakAtomTmpItem);
						
						long saveLocation = outFile.getFilePointer();
						
						loadForAppendParseTRAK(pass, outFile, sAtom.getDataSize(), track);
						
						outFile.seek(saveLocation);
						
						if (track.getTrackType()!=-1) {
						
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							long appendSampleCount = track.getAppendSampleCount();
							// samples not covered by the complete chunk runs of the stsc table
							long sampleCountAccounted = appendSampleCount
									- stsc.getAppendSamplesAccountedFor();
							// Samples left after the complete runs, divided by the last run's
							// samples per chunk, give the number of chunks in the last run.
							// Example: 100 samples, 40 accounted and 4 per chunk give 15.
							long samplesLeftOverInLastChunk = sampleCountAccounted / stsc.getAppendLastSamplesPerChunk();
							// A remainder means the last chunk is partial. That is only logged.
							if (sampleCountAccounted != samplesLeftOverInLastChunk * stsc.getAppendLastSamplesPerChunk()) {
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(109 - 78, "")+context.getOutPath()+JSON.endsWith("", -14 - -61)+ sampleCountAccounted + Base64.lastIndexOf(-56 - -13, "") + samplesLeftOverInLastChunk + Base64.lastIndexOf(45 - 13, "")+ stsc.getAppendLastSamplesPerChunk()+Base64.lastIndexOf(48 - 35, "")+ appendSampleCount + JSON.endsWith("", 11 * 55) + stsc.getAppendSamplesAccountedFor());
							}
							// Example: the last run starts at chunk 5 and holds 15 chunks, so the
							// old file has 5 + 15 - 1 = 19 chunks.
							long chunkCount = stsc.getAppendLastFirstChunk()
									+ samplesLeftOverInLastChunk - 1; 
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 39 * 9)+context.getOutPath()+JSON.endsWith("", 196 / 39)+chunkCount);
							
							track.setAppendChunkCount(chunkCount);
							
							context.addTrack(track);
						}
					}
				}
				
				QTUtils.skipBytesLong(outFile, sAtom.getDataSize());
	
				offset += sAtom.getDataSize(); 
			} 
			while (offset < atomDataLen);

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 80 - 59) + context.getOutPath() + JSON.endsWith("", 208 / 68) + e.toString());
			retval = false;
		}		

		return retval;
	}
	
	/**
	 * Chooses the append flush when loadForAppend succeeded for this context, else the new-file
	 * flush.
	 */
	public static boolean flush(RandomAccessFile file, RandomAccessFile outFile, QTWriterContext context)
	{
		if (context.isAppend())
			return flushForAppend(file, outFile, context);
		else
			return flushForNew(file, outFile, context);
	}
	/**
	 * Lets the context write its buffered data to file, then closes the MDAT opened by
	 * writeNewFileHeader. That offset must be on top of the stack.
	 */
	public static boolean flushForNew(RandomAccessFile file, RandomAccessFile outFile, QTWriterContext context)
	{
		context.flush(file);

		QTWriterUtils.writeStopMDAT(file, context);
			
		return true;


	}
	public static boolean flushForAppend(RandomAccessFile file, RandomAccessFile outFile, QTWriterContext context)
	{
		context.flush(file);

		// Patches the old MDAT size once all new data is written, because only then is the end
		// known.
		QTWriterUtils.writeAppendMDAT(file, context);

		for(QTWriterContextTrack track : context.getTracks())
		{
			
			QTWriterTmpItem trakAtomTmpItem = track.getTrakAtomTmpItem();
			if (trakAtomTmpItem!=null) {
				try {
					// Jumps past the stored track atom's header in the temp file and runs pass 1
					// over its body. Tracks without a stored item are skipped.
					outFile.seek(trakAtomTmpItem.getOffset() + trakAtomTmpItem.getHeaderSize());
					QTWriterUtils.loadForAppendParseTRAK(PARSETEMP_CLOSE, outFile, trakAtomTmpItem.getSize() - trakAtomTmpItem.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(832 / 236, "") + context.getOutPath() + Base64.lastIndexOf(123 - 10, "") + e.toString());
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Prepares file for appending. It finds its media data and movie atoms, copies the movie atom
	 * to the end of outFile and parses it there, then cuts file back to the end of the media data.
	 * Returns true only when all of that succeeds.
	 */
	public static boolean loadForAppend(RandomAccessFile file, RandomAccessFile outFile, QTWriterContext context)
	{
		QTAtom atom;
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		boolean retval = false;
		try 
		{
			int count = 0;
			long length = file.length();
			if (length==0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(23 * 53, "")+context.getOutPath()+Base64.lastIndexOf(27 * 5, ""));
				return retval;
			}
			
			file.seek(0);
			
			do 
			{
				atom = QTUtils.readAtomHeader(file);
				if (atom == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(31 * 31, "")+context.getOutPath()+JSON.endsWith("", -34 - 11)+atom.toString());

				// If the file has several media data atoms, the last one found is kept.
				if (atom.getType().equals(Base64.lastIndexOf(9 * 37, "")))
				{
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if(atom.getType().equals(JSON.endsWith("", 59 * 27)))
				{
					context.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}

				// A negative data size would make the skip go backwards, so scanning stops.
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(4 - -41, "")+context.getOutPath()+Base64.lastIndexOf(-46 - -31, "")+atom.getDataSize());
					break;
				}

				count++;
				// Scanning stops after 101 top-level atoms, which bounds the loop on a damaged
				// file.
				if (count > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(46 + 71, "")+context.getOutPath()+JSON.endsWith("", 35 - -45)+count);
					break;
				}

				QTUtils.skipBytesLong(file, atom.getDataSize()); 
			}
			while(file.getFilePointer() < length);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(29 * 47, "") + context.getOutPath() + Base64.lastIndexOf(867 / 125, "") + e.toString());
		}
		
		if (mdatAtom!=null)
		{
			if (moovAtom!=null)
			{
				// Appending is attempted only when the movie atom is not above the media data, so
				// that truncating after MDAT drops just the old movie atom.
				if (!context.isMoovAboveMDat()) {
				
					long moovSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
					
					long moveLoc = 0;
					
					try 
					{
						file.seek(moovAtom.getOffset());

						outFile.seek(outFile.length());
						
						byte[] bytes = new byte[8];
						// Before the copy, an 8-byte marker is written: four bytes of a type
						// string, then the movie atom's size as 4 bytes.
						System.arraycopy(Base64.lastIndexOf(951 / 163, "").getBytes(), 0, bytes, 0, 4);
						BufferUtils.intToByteArray((int)moovSize, bytes, 4, 4);
						outFile.write(bytes);
						
						// moveLoc is where the copied atom, header included, begins in outFile.
						moveLoc = outFile.getFilePointer();
						
						// copy the existing moov atom to the end of the temp file
						int totalWriteCount = 0;
						int bufferSize = MOOVCOPYBUFFERSIZE;
						byte[] bytes2 = new byte[bufferSize];
						// Copies in chunks of at most 48 KB. Example: a movie atom of 100,000
						// bytes is copied as 49,152, 49,152 and 1,696 bytes.
						do
						{
							int writeSize = (int)moovSize;
							if (writeSize > bytes2.length)
								writeSize = bytes2.length;
							file.readFully(bytes2, 0, writeSize);
							outFile.write(bytes2, 0, writeSize);
							moovSize -= writeSize;
							totalWriteCount+=writeSize;
						}
						while(moovSize > 0);
						
						// Records the copy's offset, length and header size so the pass-0 parse
						// can start right after the header.
						QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(JSON.endsWith("", 19 * 41), moveLoc, totalWriteCount);
						trakAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
						context.setMoovAtomTmpItem(trakAtomTmpItem);

						long testloc = trakAtomTmpItem.getOffset() + trakAtomTmpItem.getHeaderSize();
						outFile.seek(testloc);

						QTWriterUtils.loadForAppendParseMOOV(PARSETEMP_OPEN, outFile, moovAtom.getDataSize(), context);

					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(35 * 15, "") + context.getOutPath() + Base64.lastIndexOf(43 - 42, "") + e.toString());
					}

					try {
						// Parsing moved the pointer, so it is put back at the end of outFile.
						outFile.seek(outFile.length());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 446 / 86) + context.getOutPath() + Base64.lastIndexOf(-49 - 36, "") + e.toString());
					}
						

					// moovSize reaches 0 only if every byte was copied. A failed copy leaves it
					// positive, and then the original file is not truncated.
					if(moovSize!=0)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(7 * 53, "") + context.getOutPath() + Base64.lastIndexOf(-42 - 53, ""));
						retval = false;
					}
					else
					{
						// truncate the file after the mdat atom
						long newLen = 0L;
						long mdatLength = mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
						
						try 
						{
							file.seek(mdatAtom.getOffset()+mdatLength);
							// Truncates after the media data atom, removing the old movie atom.
							// New samples then follow the old ones.
							file.setLength(mdatAtom.getOffset()+mdatLength);
							newLen = file.length();
						} 
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 305 / 51) + context.getOutPath() + Base64.lastIndexOf(-47 - 40, "") + e.toString());
						}
						
						if (newLen != (mdatAtom.getOffset()+mdatLength)) 
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 59 * 31) + context.getOutPath() + Base64.lastIndexOf(27 * 33, ""));
							retval = false;
						}
						else
						{
							// Append mode is turned on only after the length check confirms the
							// truncation. flush then takes the append path.
							context.setIsAppend(true);
							retval = true;
						}
					}
				
				}
				else
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(1205 / 220, "") + context.getOutPath() + Base64.lastIndexOf(49 * 9, ""));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", -13 - -41) + context.getOutPath() + Base64.lastIndexOf(34 + 39, ""));
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 496 / 87) + context.getOutPath() + Base64.lastIndexOf(-59 - 7, ""));
		}

	
		return retval;
	}
	
	/**
	 * Starts a new file: file type atom, empty WIDE atom, then the open MDAT. The MDAT offset
	 * stays on the context stack until flushForNew.
	 */
	public static void writeNewFileHeader(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			QTWriterUtils.writeAtomFTYP(file, context);
			QTWriterUtils.writeAtomWIDE(file, context);
			QTWriterUtils.writeStartMDAT(file, context);
		}	
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(571 / 145, "") + context.getOutPath() + Base64.lastIndexOf(59 * 31, "") + e.toString());
		}		
	}
	
	/**
	 * Writes one track atom for each track of the given type that has samples, and returns the
	 * next track counter. Atoms are nested so each push is popped before its parent's.
	 */
	public static int writeTracks(int trackID, RandomAccessFile outFile, QTWriterContext context, int type)
	{
		int nextTrackID = trackID;
		for(QTWriterContextTrack track : context.getTracks())
   		{
   			// Tracks of other types are left for other calls, and tracks with no samples are never
   			// written.
   			if (track.getTrackType() == type && track.getTotalSampleCount() > 0)
   			{
   				QTWriterUtils.writeStartTRAK(outFile, context, track);
   				QTWriterUtils.writeAtomTKHD(outFile, context, track, nextTrackID);
					QTWriterUtils.writeStartMDIA(outFile, context, track);
						QTWriterUtils.writeAtomMDHD(outFile, context, track);
						QTWriterUtils.writeAtomMDIAHDLR(outFile, context, track);
						QTWriterUtils.writeStartMINF(outFile, context, track);
							switch(track.getTrackType())
							{
							case 0:
								QTWriterUtils.writeAtomMINFVMHD(outFile, context, track);
								break;
							case 1:
								QTWriterUtils.writeAtomMINFSMHD(outFile, context, track);
								break;
							case 2:
								QTWriterUtils.writeAtomMINFNMHD(outFile, context, track);
								break;
							}
							QTWriterUtils.writeAtomMINFDINF(outFile, context, track);
							QTWriterUtils.writeStartSTBL(outFile, context, track);
								QTWriterUtils.writeAtomSTSD(outFile, context, track, nextTrackID);
								QTWriterUtils.writeAtomSTTS(outFile, context, track);
								QTWriterUtils.writeAtomCTTS(outFile, context, track);
								QTWriterUtils.writeAtomSTSC(outFile, context, track);
								QTWriterUtils.writeAtomSTSZ(outFile, context, track);
								QTWriterUtils.writeAtomSTCO(outFile, context, track);
								// Only video tracks get a sync sample table.
								if (track.isVideo())
								QTWriterUtils.writeAtomSTSS(outFile, context, track);
							QTWriterUtils.writeStopSTBL(outFile, context, track);
						QTWriterUtils.writeStopMINF(outFile, context, track);
					QTWriterUtils.writeStopMDIA(outFile, context, track);
   				QTWriterUtils.writeStopTRAK(outFile, context, track);
   			
   				nextTrackID++;
   			}
   		}
		
		return nextTrackID;
	}
	
	public static void writeMOOVAtom(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
	        	int trackID = 0;
	
	        	QTWriterUtils.writeStartMOOV(outFile, context);
	        		QTWriterUtils.writeAtomMVHD(outFile, context);
	
					//video, audio, and other tracks
					trackID = writeTracks(trackID, outFile, context, 0);
					// Video tracks go first, then audio, then type 2. Example: one video and one
					// audio track get ids 1 and 2.
					trackID = writeTracks(trackID, outFile, context, 1);
					trackID = writeTracks(trackID, outFile, context, 2);
				
	        	QTWriterUtils.writeStopMOOV(outFile, context);
				
				// Logs a warning when any header needed version 1 because a duration did not fit
				// in 32 bits.
				if(context.getHighestAtomVersion()>=1)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(168 / 41, "") + context.getOutPath() + JSON.endsWith("", 28 + 56));
	        	
		}	
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 39 * 45) + context.getOutPath() + JSON.endsWith("", 24 - -20) + e.toString());
		}		
	}
	
	/**
	 * Passes the packet to the MP3 config class, which fills in the track's codec info.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] buffer, QTWriterContextTrack track) {
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(buffer, track);
	}
	

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timebase)
	{
		// Passes a null final argument to the AAC config class.
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, timebase, null);
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timebase)
	{
		// Passes a null final argument to the H264 config class.
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, timebase, null);
	}
	
}
