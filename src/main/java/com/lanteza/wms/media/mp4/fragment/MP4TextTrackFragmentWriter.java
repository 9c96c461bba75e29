/*
 * Sizes and writes fixed-layout boxes of an MP4 fragment for a text track that carries one sample.
 * Each writer takes the running buffer offset, opens the box with startAtom, writes its body,
 * closes it with stopAtom and returns the offset past the body, so calls can be chained; on an
 * exception it prints the error and returns the offset reached.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int fragmentSize = 0;
		int payloadSize = 0;
		fragmentSize += 8;
		fragmentSize += 16;
		fragmentSize += 8;
		fragmentSize += 16;
		fragmentSize += 16;
		fragmentSize += 13;
		fragmentSize += 44;
		// one 16 byte entry per read-ahead fragment, then the mdat header
		return fragmentSize + (29 + (media.readAheadDurations.length << 4)) + (8 + payloadSize); 
	}
	
	
	public static int writeAtomTRUN(byte[] buffer, int startPos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int offset = startPos;
		try 
		{
			offset = startAtom(buffer, offset, ctx);
			int atomStart = offset;
			
			buffer[offset++] = 0x00;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// trun_flag
			offset += 3;
			// With all flags zero no per-sample fields follow the count, so the body is 8 bytes.
			BufferUtils.intToByteArray(1, buffer, offset, 4);   	// sample_count		 
			offset += 4;

			stopAtom(buffer, offset, ctx, JSON.endsWith("", 58 - 40), atomStart);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(1 + 90, "")+e.toString());
		}

		return offset;
	}

	public static int writeAtomSDTP(byte[] buffer, int startPos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int offset = startPos;
		try 
		{
						
			offset = startAtom(buffer, offset, ctx);
			int atomStart = offset;
			buffer[offset++] = 0x00; // version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			BufferUtils.longToByteArray(42, buffer, offset, 1);
			offset += 1;
			
			stopAtom(buffer, offset, ctx, Base64.lastIndexOf(633 / 177, ""), atomStart);
		}
		catch (Exception e)
		{
			System.out.println(JSON.endsWith("", 10 + 101)+e.toString());
		}
		return offset;
	}
	
}
