/*
 * Checks whether a byte range holds a well-formed Speex stream by walking it bit by bit.
 * validatePacket calls validateFrame repeatedly on one shared bit reader, and each call consumes
 * one frame along with any wideband layers and inband signals around it. Frame sizes come from the
 * skip tables, which are indexed by the mode and submode bits read from the stream.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	final public static int SPEEX_MODES_NARROWBAND                  = 0;
	final public static int SPEEX_MODES_WIDEBAND                    = 1;
	final public static int SPEEX_MODES_ULTRAWIDEBAND               = 2;

	final public static int SPEEX_SAMPLESPERFRAME_WIDEBAND 			= 320;
	final public static int SPEEX_SAMPLEFREQUENCY_WIDEBAND 			= 16000;
	final public static int SPEEX_CHANNELS_MONO 					= 1;
	
	final public static int NB_SUBMODES                             = 16;
	final public static int NB_SUBMODE_BITS                         = 4;

	final public static int SB_SUBMODES                             = 8;
	final public static int SB_SUBMODE_BITS                         = 3;
	
	/**
	 * Bit counts indexed by the 4-bit inband code; WB_SKIP_TABLE and NB_SKIP_TABLE are indexed by
	 * the 3-bit wideband submode and the 4-bit narrowband mode.
	 */
	final public static int INBAND_SKIP_TABLE[] = {};
	
	final public static int WB_SKIP_TABLE[] = {};

	final public static int NB_SKIP_TABLE[] = {};
	
	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;
	
	/**
	 * Returns GOODFRAME after one narrowband frame and the wideband layers that follow it,
	 * ENDSEQUENCE on a terminator, and ERROR when a field is invalid or bits run short. It leaves
	 * the reader at the next frame.
	 */
	public static int validateFrame(IBitReader br)
	{
		int goodFrame = 0;
		
		if (br.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;
		
		while (true)
		{
			if (br.remaining() < 5)
				break;
			
			int badSkip = 0;
			int mode = 0;
			int wb_submode = 0;
            
			while (br.remaining() >= 4)
            {
            	/* read "wideband_bit" */
                int wb = br.getInt(1);
                if (wb == 0) break;

                // get mode specific skip
            	wb_submode = br.getInt(SB_SUBMODE_BITS);
            	// A negative table entry marks a submode that cannot occur, so the frame is
            	// rejected.
            	int c = WB_SKIP_TABLE[wb_submode];
            	if (c < 0)
            		return VALIDFRAMERESULT_ERROR;

                // The table gives the whole layer size; the 1 wideband bit and 3 submode bits
                // already read are subtracted before skipping.
                c -= 1 + SB_SUBMODE_BITS;
				if (br.remaining() < c)
					return VALIDFRAMERESULT_ERROR;
				
				br.skip(c);
                badSkip++;
                // At most two wideband layers may come one after another; a third one is rejected.
                if (badSkip > 2)
                	return VALIDFRAMERESULT_ERROR;
                
                if (br.remaining() < 1)
            		break;
            	// A 0 next bit means no further wideband layer follows; that bit is left unread.
            	if (br.peekInt(1) == 0)
                	break;
            	
            	/* Was a corrupted frame, try again */
            }
			
			// The narrowband frame was counted on an earlier pass, so the layers just skipped
			// complete it.
			if (goodFrame > 0)
			{
            	return VALIDFRAMERESULT_GOODFRAME;
			}
            
			if (br.remaining() < 4)
				return VALIDFRAMERESULT_ERROR;
			
			mode = br.getInt(NB_SUBMODE_BITS);
            if (mode == 15)
            {
            	/* We found a terminator */
            	return VALIDFRAMERESULT_ENDSEQUENCE;
            }
            else if (mode == 14)
            {
            	/* Inband Signal */
            	if (br.remaining() < 4)
    				return VALIDFRAMERESULT_ERROR;
    			
            	int m = br.getInt(4);
            	int skip = INBAND_SKIP_TABLE[m];
				if (br.remaining() < skip)
					return VALIDFRAMERESULT_ERROR;
				
				br.skip(skip);
				
				continue;
            }
            else if (mode == 13)
            {
            	/* Inband CustomInBand */
            	if (br.remaining() < 5)
    				return VALIDFRAMERESULT_ERROR;
    			
            	int m = br.getInt(5);
            	// The 5-bit value is a byte count, and shifting by 3 turns it into bits: 3 bytes
            	// skips 24 bits.
            	int skip = m<<3;
				if (br.remaining() < skip)
					return VALIDFRAMERESULT_ERROR;
				
				br.skip(skip);
            	
            	continue;
            }
            else if (mode > 8)
            {
            	/* Invalid mode */
            	return VALIDFRAMERESULT_ERROR;
            }
            
        	// Only modes 0 to 8 get here, since 9 to 12 are rejected above. The 5 bits already
        	// read (1 wideband bit and 4 mode bits) are subtracted from the table size.
        	int c = NB_SKIP_TABLE[mode] - 5;
			if (br.remaining() < c)
				return VALIDFRAMERESULT_ERROR;
			
			br.skip(c);
            goodFrame++;
            
            // Running out of bits or a 0 next bit ends the frame; a 1 bit sends the outer loop
            // back to read wideband layers.
            if (br.remaining() < 1)
        		return VALIDFRAMERESULT_GOODFRAME;
        	if (br.peekInt(1) == 0)
            	return VALIDFRAMERESULT_GOODFRAME;
        	
		}
        // Reached only when fewer than 5 bits remain at the top of the outer loop.
        return VALIDFRAMERESULT_OK;
	}
		
	public static boolean validatePacket(byte[] data, int offset, int size)
	{
		boolean ret = true;
		try
		{			
			IBitReader br = new BitReaderFast(data, offset, size);

			int framesFound = 0;
			boolean isLastPacket = false;

			while (true)
			{
				// Fewer than 43 bits ends the walk. Up to 8 leftover bits count as padding and
				// keep the packet valid, and more than that fails it.
				if (br.remaining() < 43)
				{
					ret = br.remaining() <= 8;
					break;
				}
				
				int res = SpeexUtils.validateFrame(br);
				// An end-of-sequence result does not stop the walk; frames after it are still
				// checked.
				if (res == VALIDFRAMERESULT_ENDSEQUENCE)
				{
					isLastPacket = true;
				}
				else if (res == VALIDFRAMERESULT_ERROR)
				{
					ret = false;
					break;
				}
				else if (res == VALIDFRAMERESULT_GOODFRAME)
				{
					framesFound++;
				}
			}
		}
		catch(Exception e)
		{
			// The exception is logged, and the value ret holds at that point is returned.
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.lastIndexOf(2-30, "") + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
}
