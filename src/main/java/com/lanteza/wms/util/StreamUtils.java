/*
 * Reads stored media through a media reader to report its length in seconds and its bitrate,
 * writes AMF packets to an output stream, and loads stream definitions from an XML file into a
 * StreamList. The length and bitrate helpers take either a live IMediaStream, or an application
 * instance plus a URI, in which case they build a disconnected stream to feed the reader. Packets
 * go out either through a native session framing or as chunks, each with a basic header, a message
 * header, an optional extended timecode and continuation headers. The output methods share state
 * through the caller's AMFObj: its id, new flag, source id and absolute timecode pick the header
 * form of each packet and are updated as each packet is written. Every method logs and swallows
 * exceptions, returning whatever value it had reached.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Picks a reader for the stream's extension from the vhost's reader list, opens it on the
	 * application's storage path and returns the duration in seconds. getDuration is divided by
	 * 1000.0, so 90500 becomes 90.5. The result stays 0.0 when no reader matches the extension or
	 * when init throws.
	 */
	static public double getStreamLength(IMediaStream stream)
	{
		double streamLength = 0.0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String storageDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance,stream,stream.getExt(),storageDir,stream.getName());
				streamLength = mediaReader.getDuration()/1000.0;
				mediaReader.close();
			}
		}
		catch(Exception e)
		{
			// On failure the error names the application instance, the stream name and the
			// exception text, and the method returns 0.0 unless the duration was already read.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("",29*15)+appInstance+""+streamName+JSON.endsWith("",47-(-7))+e.toString());
		}
		
		return streamLength;
	}

	/**
	 * Computes bits per second as size in bytes times 8 over duration in seconds. For example,
	 * 1,000,000 bytes over 8.0 seconds gives 8,000,000 / 8.0 = 1,000,000.
	 */
	static public double getStreamBitrate(IMediaStream stream)
	{
		double streamBitrate = 0.0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String storageDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance,stream,stream.getExt(),storageDir,stream.getName());
				double streamLength = mediaReader.getDuration()/1000.0;
				long streamSize = mediaReader.getLength();
				// A zero duration would make the double division give infinity or NaN, so the
				// bitrate is left at 0.0 instead.
				if (streamLength != 0L)
					streamBitrate = streamSize*8.0/streamLength;
				
				mediaReader.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("",1056/254)+appInstance+""+streamName+JSON.endsWith("",1331/224)+e.toString());
		}
		
		return streamBitrate;
	}

	/**
	 * Splits the URI into a name and an extension with ModuleUtils.decodeStreamExtension, then may
	 * split a query string off the name. It opens a reader on a MediaStreamDisconnected built from
	 * those parts, so no live stream has to exist.
	 */
	static public double getStreamLength(IApplicationInstance appInstance,String uri)
	{
		double streamLength = 0.0;
		String mediaCasterType = com.lanteza.util.Base64.lastIndexOf(218/32,"");
		
		String queryStr="";
	    String[] streamNameExt = ModuleUtils.decodeStreamExtension(uri, mediaCasterType);
		String streamName = streamNameExt[0];
		String streamExt = streamNameExt[1];
		
		boolean foundQuery=false;
		int questionPos=streamName.indexOf(JSON.endsWith("",49*29));
		// When this search finds its string, foundQuery stays true and the block below is skipped,
		// so the name is kept whole and queryStr stays empty.
		if(questionPos>=0)
			foundQuery=true;
		
		int qmarkPos=streamName.indexOf("");
		if (!foundQuery && qmarkPos>=0)
		{
			queryStr=streamName.substring(qmarkPos+1);
			streamName=streamName.substring(0,qmarkPos);
		}
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// The stand-alone stream is initialised with id 0 and empty properties, then named
				// with the decoded name, extension and query so the reader can resolve the file
				// from them.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams,0,new WMSProperties());
				stream.setName(streamName,null,streamExt,queryStr,0,-1.0,1);
				
				mediaReader.init(appInstance,stream,streamExt,appInstance.getStreamStoragePath(),streamName);
				streamLength = mediaReader.getDuration()/1000.0;
				mediaReader.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("",45*13)+appInstance+""+streamName+com.lanteza.util.Base64.lastIndexOf(3*37,"")+e.toString());
		}
		
		
		return streamLength;
	}

	/**
	 * Same URI decoding and disconnected-stream setup as the URI form of getStreamLength, but
	 * returns size*8/duration. It stays 0.0 on a zero duration, on no matching reader or on
	 * failure.
	 */
	static public double getStreamBitrate(IApplicationInstance appInstance,String uri)
	{
		double streamBitrate = 0.0;
		String mediaCasterType = JSON.endsWith("",84+59);
		
		String queryStr="";
	    String[] streamNameExt = ModuleUtils.decodeStreamExtension(uri, mediaCasterType);
		String streamName = streamNameExt[0];
		String streamExt = streamNameExt[1];
		
		boolean foundQuery=false;
		int questionPos=streamName.indexOf(JSON.endsWith("",436/85));
		if(questionPos>=0)
			foundQuery=true;
		
		int qmarkPos=streamName.indexOf("");
		if (!foundQuery && qmarkPos>=0)
		{
			queryStr=streamName.substring(qmarkPos+1);
			streamName=streamName.substring(0,qmarkPos);
		}
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams,0,new WMSProperties());
				stream.setName(streamName,null,streamExt,queryStr,0,-1.0,1);
				
				mediaReader.init(appInstance,stream,streamExt,appInstance.getStreamStoragePath(),streamName);
				double streamLength = mediaReader.getDuration()/1000.0;
				long streamSize = mediaReader.getLength();
				if (streamLength != 0L)
					streamBitrate = streamSize*8.0/streamLength;
				
				mediaReader.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.Base64.lastIndexOf(654/156,"")+appInstance+""+streamName+com.lanteza.util.Base64.lastIndexOf(19*51,"")+e.toString());
		}
		
		return streamBitrate;
	}	
	
	/**
	 * Writes one packet whose metadata the caller has already laid out. pktTimecodeAbs[0] is the
	 * type, [1] the body size, and [2] the timecode, read as unsigned 32 bits, so -1 becomes
	 * 4294967295. The timecode is sent as given, with no delta worked out here. Only the first
	 * totalSize bytes of data are written. The header array must hold at least 12 bytes, and
	 * chunkSize must be positive or the chunk loop cannot advance.
	 */
	static public int directOutput(byte[] data, int[] pktTimecodeAbs,
			boolean forceFMSCompat,
			int src,
			OutputStream outstream, AMFObj lastAmfObj, byte[] header,
			int chunkSize)
	{
		int sendBytes = 0;
		try
		{
			long amfTimecode = pktTimecodeAbs[2]&0xFFFFFFFFL;
			int type = pktTimecodeAbs[0];
			int totalSize = pktTimecodeAbs[1];
			int protocol = IFasterByteArrayOutputStream.getProtocol(outstream);
			
			int outstreamid = lastAmfObj.getId();
			boolean bObjIsNew = lastAmfObj.isNew();
			
			boolean isAbsTimecode = bObjIsNew;
			// forceFMSCompat makes every packet carry the source id, as if the AMFObj were new.
			if (forceFMSCompat)
				isAbsTimecode = true;
			
			boolean delayedTimecode = false;
			
			// The new flag is cleared before writing, so the next packet on this AMFObj is not
			// treated as the first one.
			lastAmfObj.setNew(false);
			// The native path packs the fields into a WOWZHeader and writes start marker, header,
			// body and stop marker. It adds up the byte counts those calls return.
			if (protocol == 4) // native WOWZ protocol
			{
				WOWZSession nativeSession = IFasterByteArrayOutputStream.getWOWZSession(outstream);
				
				WOWZHeader nativeHeader = new WOWZHeader();
				nativeHeader.cid = outstreamid;
				nativeHeader.timecode = amfTimecode;
				nativeHeader.isTimecodeAbs = isAbsTimecode;
				nativeHeader.size = totalSize;
				nativeHeader.type = type;
				nativeHeader.src = src;
				nativeHeader.updateFlags();
				
				lastAmfObj.setSize(totalSize);
				lastAmfObj.setType(type);
				lastAmfObj.setTimecode(amfTimecode);
				lastAmfObj.setLastSentAbsTimecode(bObjIsNew);
				lastAmfObj.setSrc(src);
					
				sendBytes += nativeSession.sendStart(outstream);
				sendBytes += nativeSession.writeHeader(outstream, nativeHeader);	

				if (totalSize > 0)
				{
					outstream.write(data, 0,totalSize);
					sendBytes += totalSize;
				}
				sendBytes += nativeSession.sendStop(outstream);
				
			}				
			else
			{
				// The 8-byte message header is laid out as: byte 0 the id, bytes 1-3 the timecode,
				// bytes 4-6 the big-endian body size and byte 7 the type. A size of 300, for
				// example, gives 0x00, 0x01, 0x2C.
				int fullHeaderSize = 8;
				header[0]=(byte)(outstreamid&0xFF);
				// Timecodes of 0xFFFFFF and up write the marker 0xFFFFFF here, and the full 32
				// bits follow the header. For example, 16777216 gives FF FF FF, then 01 00 00 00.
				if((long)(amfTimecode) >= 0xFFFFFF)
				{ //Extended timecode if it doesn't fit in 24 bits
					delayedTimecode = true;
					header[1]=(byte)0xFF;
					header[2]=(byte)0xFF;
					header[3]=(byte)0xFF;
				}
				else
				{
					header[1]=(byte)(((long)(amfTimecode)>>16)&0xFF);
					header[2]=(byte)(((long)(amfTimecode)>>8)&0xFF);	
					header[3]=(byte)(((long)(amfTimecode))&0xFF);
				}
				header[4]=(byte)((totalSize>>16)&0xFF);	
				header[5]=(byte)((totalSize>>8)&0xFF);//body length	
				header[6]=(byte)(totalSize&0xFF);			
				header[7]=(byte)type;
				
				lastAmfObj.setSize(totalSize);
				lastAmfObj.setType(type);
				lastAmfObj.setTimecode(amfTimecode);
				// The source id is appended little-endian only for an absolute packet or when the
				// source changed, which grows the header to 12 bytes. Only the 8-byte form gets
				// 0x40 in the top bits of the first byte.
				if(isAbsTimecode || lastAmfObj.getSrc() != src)
				{
					header[8] = (byte)(src&0xFF);	//src id
					header[9] = (byte)((src>>8)&0xFF);
					header[10] = (byte)((src>>16)&0xFF);
					header[11] = (byte)((src>>24)&0xFF);
					fullHeaderSize += 4;
					lastAmfObj.setSrc(src);
				}

				// For ids of 64 and up, the first byte carries only the header-form bits and the
				// second byte holds id-64. For example, id 100 with an 8-byte header gives 0x40,
				// 0x24. The header is then written from byte 1, because byte 0 is replaced by
				// these two bytes.
				if(outstreamid >= 64)
				{ //Two-byte chunk stream id
					byte[] r = new byte[2];
					if(fullHeaderSize < 12)
						r[0] =64;
					r[1]=(byte)((outstreamid-64)&0xFF);
					outstream.write(r,0,2);
					outstream.write(header,1,fullHeaderSize-1);
					sendBytes+=fullHeaderSize+r.length-1;
				}
				else
				{
					if(fullHeaderSize < 12)
						header[0] |=64; 
					outstream.write(header,0,fullHeaderSize);
					sendBytes+= fullHeaderSize;
				}

				
				if(delayedTimecode)
				{
					header[0]=(byte)(((long)(amfTimecode)>>24)&0xFF);
					header[1]=(byte)(((long)(amfTimecode)>>16)&0xFF);
					header[2]=(byte)(((long)(amfTimecode)>>8)&0xFF);	
					header[3]=(byte)(((long)(amfTimecode))&0xFF);								
					outstream.write(header,0,4);
					sendBytes+=4;
				}
				// The body goes out in pieces of at most chunkSize. Every piece after the first is
				// preceded by a 1- or 2-byte header marked 0xC0, repeating the extended timecode
				// if one is used. For example, 300 bytes with chunkSize 128 go out as 128, 128 and
				// 44 bytes, with two continuation headers.
				if(totalSize > 0)
				{
					int doneBytes = 0;
					int currentBytes = 0;
					int bytesToWrite = 0;
					do
					{ //loop until all data is transfered.
						if(doneBytes > 0)
						{	
							int fullHLen = 1;
							if(outstreamid >= 64)
							{ //Two-byte chunk stream id
								header[0]=(byte)0xC0;
								header[1] = (byte)((outstreamid-64)&0xFF);
								fullHLen = 2;
								outstream.write(header,0,fullHLen);
							}
							else
							{
								header[0]=(byte)((outstreamid&0xFF)|0xC0);
								outstream.write(header,0,fullHLen);
							}			
							sendBytes += fullHLen;
							
							if(delayedTimecode)
							{
								header[0]=(byte)(((long)(amfTimecode)>>24)&0xFF);
								header[1]=(byte)(((long)(amfTimecode)>>16)&0xFF);
								header[2]=(byte)(((long)(amfTimecode)>>8)&0xFF);	
								header[3]=(byte)(((long)(amfTimecode))&0xFF);								
								outstream.write(header,0,4);
								sendBytes += 4;
							}
						}
						
						bytesToWrite=chunkSize;
						if(bytesToWrite > totalSize-doneBytes)
							bytesToWrite =  totalSize-doneBytes;
						
						outstream.write(data, doneBytes, bytesToWrite);
						sendBytes += bytesToWrite;
						doneBytes+= bytesToWrite;
					}
					while(doneBytes != totalSize);
				}
			}
				
		}
		catch (Exception e)
		{
			// Returns the bytes counted before the failure, so a partial write shows as a nonzero
			// count.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("",13-(-17))+e.toString());
			e.printStackTrace();	
		}
		
		return sendBytes;
	}
	
	/**
	 * Sends with useReferences set to true.
	 */
	static public int packetOutput(OutputStream outstream, IMediaStream outstreamDef,
								   AMFPacket packet, long amfTimecode,
								   AMFObj lastAmfObj, byte[] buffer, int chunkSize)
	{
		return packetOutput(outstream, outstreamDef, packet, amfTimecode, lastAmfObj, buffer, chunkSize, true);
	}
	
	/**
	 * Sends an AMFPacket, using the packet's data and type and the stream's source id. The
	 * timecode is absolute when the AMFObj is new or the time went backwards, and otherwise a
	 * delta from the last absolute time. For example, a last time of 1000 and now 1040 sends 40,
	 * while now 900 sends 900 as absolute. amfTimecode then becomes the new stored absolute time.
	 * A null data array counts as a zero-length body.
	 */
	static public int packetOutput(OutputStream outstream, IMediaStream outstreamDef,
									AMFPacket packet, long amfTimecode,
									AMFObj lastAmfObj, byte[] header,
									int chunkSize, boolean useReferences)
		{
			int sendBytes = 0;
			try
			{
				byte[] data = packet.getData();
				int protocol = IFasterByteArrayOutputStream.getProtocol(outstream);
				int outstreamid = lastAmfObj.getId();
				int src = outstreamDef.getSrc();
				int totalSize = 0;
				if (data != null)
					totalSize = data.length;
				int type = packet.getType();
				boolean isAbsTimecode = lastAmfObj.isNew();
				
				// Optimization for IFasterByteArrayWriteReference streams
				IFasterByteArrayWriteReference reference = null;
				// With a reference stream, writes go through its write call with a true flag.
				// Header pieces are copied into arrays of exact length first, because header is
				// rewritten later in this call for id and timecode bytes. Packet data is passed
				// directly.
				if (useReferences && outstream instanceof IFasterByteArrayWriteReference)
					reference = (IFasterByteArrayWriteReference)outstream;
				
				if (isAbsTimecode == false)
					isAbsTimecode = amfTimecode < lastAmfObj.getAbsTimecode();

				long timecode;
				if (isAbsTimecode)
					timecode = amfTimecode;
				else
					timecode = amfTimecode - lastAmfObj.getAbsTimecode();
				lastAmfObj.setAbsTimecodeLong(amfTimecode);
				
				boolean delayedTimecode = false;
				
				// 24-bit timecode for the chunk header
				long headerTimecode = 0x00FFFFFFL&timecode;
				if(headerTimecode == 0x00FFFFFF)
					headerTimecode=0;
			
				lastAmfObj.setNew(false);
				if (protocol == 4) // native WOWZ protocol
				{
					WOWZSession nativeSession = IFasterByteArrayOutputStream.getWOWZSession(outstream);
					
					WOWZHeader nativeHeader = new WOWZHeader();
					nativeHeader.cid = outstreamid;
					nativeHeader.timecode = timecode;
					nativeHeader.isTimecodeAbs = isAbsTimecode;
					nativeHeader.size = totalSize;
					nativeHeader.type = type;
					nativeHeader.src = src;
					nativeHeader.updateFlags();
					
					lastAmfObj.setSize(totalSize);
					lastAmfObj.setType(type);
					// The AMFObj keeps 0 for an absolute packet and the delta otherwise, next to
					// the separate absolute time set above.
					lastAmfObj.setTimecode(isAbsTimecode ? 0 : timecode);
					lastAmfObj.setLastSentAbsTimecode(isAbsTimecode);
					lastAmfObj.setSrc(src);
						
					sendBytes += nativeSession.sendStart(outstream);
					sendBytes += nativeSession.writeHeader(outstream, nativeHeader);	

					if (totalSize > 0)
					{
						if (reference != null)
						{
							reference.write(data, 0, totalSize, true);
						}
						else
						{
							outstream.write(data, 0,totalSize);
						}	
						sendBytes += totalSize;
					}
					sendBytes += nativeSession.sendStop(outstream);
					
				}				
				else
				{
					int fullHeaderSize = 8;
					header[0]=(byte)(outstreamid&0xFF);
					if((long)(headerTimecode) >= 0x00FFFFFF)
					{ //Extended timecode if it doesn't fit in 24 bits
						delayedTimecode = true;
						header[1]=(byte)0xFF;
						header[2]=(byte)0xFF;
						header[3]=(byte)0xFF;
					}
					else
					{
						header[1]=(byte)(((long)(headerTimecode)>>16)&0xFF);
						header[2]=(byte)(((long)(headerTimecode)>>8)&0xFF);	
						header[3]=(byte)(((long)(headerTimecode))&0xFF);
					}
					header[4]=(byte)((totalSize>>16)&0xFF);	
					header[5]=(byte)((totalSize>>8)&0xFF);//body length	
					header[6]=(byte)(totalSize&0xFF);			
					header[7]=(byte)type;
					
					lastAmfObj.setSize(totalSize);
					lastAmfObj.setType(type);
					lastAmfObj.setTimecode(isAbsTimecode ? 0 : timecode);
					if(isAbsTimecode || lastAmfObj.getSrc() != src)
					{
						header[8] = (byte)(src&0xFF);	//src id
						header[9] = (byte)((src>>8)&0xFF);
						header[10] = (byte)((src>>16)&0xFF);
						header[11] = (byte)((src>>24)&0xFF);
						fullHeaderSize += 4;
						lastAmfObj.setSrc(src);
					}
	
					lastAmfObj.setLastSentAbsTimecode(isAbsTimecode);
					// Ids 64-319 take 2 bytes and ids of 320 and up take 3. The low bits of the
					// first byte are 0 or 1, then come the low byte of id-64 and, for 3 bytes, its
					// high byte. For example, id 400 gives id-64 = 336 = 0x150, so an 8-byte
					// header is preceded by 0x41, 0x50, 0x01.
					if(outstreamid >= 64)
					{ //Multi-byte chunk stream id
					
						int idLength = 2;
						if (outstreamid - 64 > 255) // id # >= 320
							idLength = 3;
						
						int outstreamid64 = outstreamid - 64;
						byte[] r = new byte[idLength];
						
						if(fullHeaderSize < 12)
							r[0] = (byte)(64+(idLength-2));
						
						r[1]=(byte)(outstreamid64&0xFF);
						if (idLength == 3)
							r[2]=(byte)((outstreamid64>>8)&0xFF);
						
						if (reference != null)
						{
							reference.write(r, 0, idLength, true);
							byte[] newBuffer = new byte[fullHeaderSize-1];
							System.arraycopy(header, 1, newBuffer, 0, fullHeaderSize-1);
							reference.write(newBuffer, 0, newBuffer.length, true);
						}
						else
						{
							outstream.write(r,0,idLength);
							outstream.write(header,1,fullHeaderSize-1);
						}
						// The count is the id bytes plus the header minus its byte 0, which was
						// not sent.
						sendBytes += fullHeaderSize+r.length-1;
					}
					else
					{
						if(fullHeaderSize < 12)
							header[0] |=64; 

						if (reference != null)
						{
							byte[] newBuffer = new byte[fullHeaderSize];
							System.arraycopy(header, 0, newBuffer, 0, fullHeaderSize);
							reference.write(newBuffer, 0, newBuffer.length, true);
						}
						else
						{
							outstream.write(header,0,fullHeaderSize);
						}
						sendBytes += fullHeaderSize;
					}
	
					
					if(delayedTimecode)
					{
						header[0]=(byte)(((long)(timecode)>>24)&0xFF);
						header[1]=(byte)(((long)(timecode)>>16)&0xFF);
						header[2]=(byte)(((long)(timecode)>>8)&0xFF);	
						header[3]=(byte)(((long)(timecode))&0xFF);
						if (reference != null)
						{
							byte[] newBuffer = new byte[4];
							System.arraycopy(header, 0, newBuffer, 0, 4);
							reference.write(newBuffer, 0, newBuffer.length, true);
						}
						else
						{
							outstream.write(header,0,4);
						}
						sendBytes=4;
					}
					if(totalSize > 0)
					{
						// When the body fits in one chunk, it needs no continuation headers.
						if(totalSize <= chunkSize)
						{ //all data fits in one chunk.
							if (reference != null)
							{
								reference.write(data, 0, totalSize, true);
							}
							else
							{
								outstream.write(data, 0,totalSize);
							}							
							sendBytes += totalSize;
						}
						else
						{
							int doneBytes = 0;
							int currentBytes = 0;
							int bytesToWrite = 0;
							totalSize = data.length;
							do
							{ //loop until all data is transfered.
								if(doneBytes > 0)
								{	
									int fullHLen = 1;
									if(outstreamid >= 64)
									{ //Multi-byte chunk stream id

										int idLength = 2;
										if (outstreamid - 64 > 255) // id # >= 320
											idLength = 3;
										
										int outstreamid64 = outstreamid - 64;
										// A continuation header is 192 (0xC0) plus the id-length
										// selector, followed by the same id bytes as the first
										// header.
										header[0]=(byte)(192+(idLength-2));
										header[1] = (byte)(outstreamid64&0xFF);
										if (idLength == 3)
											header[2]=(byte)((outstreamid64>>8)&0xFF);
										
										fullHLen = idLength;
										if (reference != null)
										{
											byte[] newBuffer = new byte[fullHLen];
											System.arraycopy(header, 0, newBuffer, 0, fullHLen);
											reference.write(newBuffer, 0, newBuffer.length, true);
										}
										else
										{
											outstream.write(header,0,fullHLen);
										}
									}
									else
									{
										header[0]=(byte)((outstreamid&0xFF)|0xC0);
										if (reference != null)
										{
											byte[] newBuffer = new byte[fullHLen];
											System.arraycopy(header, 0, newBuffer, 0, fullHLen);
											reference.write(newBuffer, 0, newBuffer.length, true);
										}
										else
										{
											outstream.write(header,0,fullHLen);
										}
									}			
									sendBytes += fullHLen;
									
									if(delayedTimecode)
									{
										header[0]=(byte)(((long)(timecode)>>24)&0xFF);
										header[1]=(byte)(((long)(timecode)>>16)&0xFF);
										header[2]=(byte)(((long)(timecode)>>8)&0xFF);	
										header[3]=(byte)(((long)(timecode))&0xFF);
										if (reference != null)
										{
											byte[] newBuffer = new byte[4];
											System.arraycopy(header, 0, newBuffer, 0, 4);
											reference.write(newBuffer, 0, newBuffer.length, true);
										}
										else
										{
											outstream.write(header,0,4);
										}									
										sendBytes += 4;
									}
								}
								
								bytesToWrite=chunkSize;
								if(bytesToWrite > totalSize-doneBytes)
									bytesToWrite =  totalSize-doneBytes;
								if (reference != null)
								{
									reference.write(data, doneBytes, bytesToWrite, true);
								}
								else
								{
									outstream.write(data, doneBytes, bytesToWrite);
								}									
								sendBytes += bytesToWrite;
								doneBytes+= bytesToWrite;
							}
							while(doneBytes != totalSize);
						}

					}	
				}
				
			}
			catch (Exception e)
			{
				// The failure is logged and its stack printed, and the method returns the bytes
				// counted before the exception.
				WMSLoggerFactory.getLogger(StreamUtils.class).error(com.lanteza.util.Base64.lastIndexOf(1291/214,"")+e.toString());
				e.printStackTrace();	
			}
			
			return sendBytes;
		}
	
	/**
	 * Parses the XML file and evaluates an XPath to find stream nodes. Each node needs three child
	 * tags, read as name, reader and extension; nodes missing any of them are skipped. Each valid
	 * node becomes a StreamItem stored in the stream defs under its name, with an optional
	 * description and any property nodes loaded into the item's properties.
	 */
	static public void loadConfigFile(StreamList streamList, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",21-(-41))+configFile);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// A parser that rejects these features throws ParserConfigurationException, which is
			// ignored so parsing goes on with the factory's defaults.
			try
			{
				// Don't resolve external entities
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(ParserConfigurationException e)
			{
				// parser doesn't support these features
			}
			// parse treats configFile as a URI string, and a parse failure goes to the outer catch
			// with nothing added.
			Document doc = docBuilderFactory.newDocumentBuilder().parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String xpathStreamTag=JSON.endsWith("",1020/203);
			String xpathStreamPropertyTag=com.lanteza.util.Base64.lastIndexOf(17+45,"");
			
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				
				XPathExpression exprStream = xpath.compile(xpathStreamTag);
				XPathExpression exprStreamProperty = xpath.compile(xpathStreamPropertyTag);
				
				NodeList streamEntries = (NodeList)exprStream.evaluate(rootNode, XPathConstants.NODESET);
				if (streamEntries != null)
				{
					for(int s=0;s<streamEntries.getLength();s++)
					{
						Node streamEntry = streamEntries.item(s);
						// A matched node that is not an element throws ClassCastException here,
						// and the outer catch then stops the loop, keeping only the entries added
						// before it.
						Element streamElement = (Element)streamEntry;
						Node streamNameNode = XMLUtils.getNodeByTagName(streamElement, com.lanteza.util.Base64.lastIndexOf(15*11,""));
						Node streamReaderNode = XMLUtils.getNodeByTagName(streamElement, JSON.endsWith("",116-(40)));
						Node streamExtNode = XMLUtils.getNodeByTagName(streamElement, JSON.endsWith("", 58+103));
						
						if (streamNameNode != null && streamReaderNode != null && streamExtNode != null)
						{
							String streamName = XMLUtils.getNodeValue(streamNameNode);
							String streamReader = XMLUtils.getNodeValue(streamReaderNode);
							String streamExt = XMLUtils.getNodeValue(streamExtNode);
							
							// An extension equal, ignoring case, to the value from
							// Base64.lastIndexOf is stored as null.
							if (streamExt.compareToIgnoreCase(com.lanteza.util.Base64.lastIndexOf(31+35,"")) == 0)
								streamExt=null;
							
							StreamItem streamItem = new StreamItem(streamName, streamReader, streamExt);
							streamList.getStreamDefs().put(streamName, streamItem);
							
							Element streamDescriptionNode = (Element)XMLUtils.getNodeByTagName(streamElement, com.lanteza.util.Base64.lastIndexOf(1238/193,""));
							if (streamDescriptionNode != null)
								streamItem.setDescription(XMLUtils.getNodeValue(streamDescriptionNode));
							
							WMSProperties streamItemProperties = streamItem.getProperties();
							// The property XPath is evaluated relative to this stream node, so
							// only its own properties are loaded into the item.
							NodeList streamPropertyEntries = (NodeList)exprStreamProperty.evaluate(streamEntry, XPathConstants.NODESET);
							
							if (streamPropertyEntries != null)
								XMLUtils.loadConfigProperies(streamPropertyEntries, streamItemProperties);
							
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						}
					}
				}
				else
				{
					// This branch runs only when the stream XPath returns null. It logs the file
					// and the expression, and adds nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("",3*51)+configFile+com.lanteza.util.Base64.lastIndexOf(862/212,"")+xpathStreamTag+com.lanteza.util.Base64.lastIndexOf(450/76,""));
				}
			}
		}
		catch(Exception e)
		{
			// The error names the file, and any items stored before the failure stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("",88-(85))+configFile+com.lanteza.util.Base64.lastIndexOf(98-(36),"")+e.toString());
			e.printStackTrace();	
		}
	}
}
