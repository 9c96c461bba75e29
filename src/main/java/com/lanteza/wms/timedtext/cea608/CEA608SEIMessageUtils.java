package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

// Finds the CEA-608 caption messages among a frame's SEI messages.
public class CEA608SEIMessageUtils
{
	// a registered user data message (payload type 4) with the ATSC caption prefix and user data type 3 (cc_data)
	public static boolean isCEA608Caption(H264SEIMessage message)
	{
		if (message.getPayloadType() != 4)
			return false;
		byte[] prefix = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		byte[] buffer = message.getPayloadBuffer();
		int offset = message.getPayloadOffset();
		// The payload must reach the byte after the prefix, which holds the user data type checked
		// below.
		if (message.getPayloadLen() <= prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buffer[offset + i] != prefix[i])
				return false;
		}
		return buffer[offset + prefix.length] == 3;
	}

	public static void removeCEA608Captions(H264SEIMessages messages)
	{
		// Runs backwards, so removing a message does not shift the ones still to be checked.
		for (int i = messages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(messages.getMessage(i)))
			{
				messages.removeMessage(i);
				// Marked modified only when a caption message was removed.
				messages.setModified(true);
			}
		}
	}
}
