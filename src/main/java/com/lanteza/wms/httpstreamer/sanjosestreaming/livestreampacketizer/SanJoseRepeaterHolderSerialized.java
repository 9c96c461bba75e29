package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

// a SanJoseRepeaterHolder as sent to an edge: the same header and data blocks as a DVR repeater step
public class SanJoseRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
