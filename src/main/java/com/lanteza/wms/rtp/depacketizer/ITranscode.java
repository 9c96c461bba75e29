package com.lanteza.wms.rtp.depacketizer;

// the type of RTPDePacketizerMPEGTS's transcoder field, which nothing sets or calls
public interface ITranscode
{
}
