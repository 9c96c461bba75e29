/*
 * Reassembles incoming client bytes into complete messages and dispatches them, carrying partial
 * headers and bodies across calls in per-client state. processNextRequest first joins any bytes
 * saved by the previous call with the new data into one or two ContentChunk views. It then walks
 * each view header by header, appending body bytes to a per-channel AMFObj until the message's
 * declared size is reached. Finished audio, video and data messages go to the client's own stream,
 * control messages adjust chunk size, buffer time or ping state, and function-like messages become
 * RequestFunction objects passed to flushFunction. Unfinished functions and unparsed trailing
 * bytes are stored back on the client so the next call resumes where this one stopped.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Width, in timecode units, below the 24-bit limit 0x1000000 within which a 12-byte-header
	 * timecode arriving just after a wrap is mapped back to the previous cycle instead of jumping
	 * forward.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	
	/**
	 * Logs the client id, then closes the client's I/O session if it has one and removes the
	 * client from the vhost by id; nothing is closed or removed unless both vhost and client are
	 * present.
	 */
	static protected void killConnection(IVHost myVHost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.endsWith("", 1181 / 196)+client.getClientId());
		if (myVHost != null && client != null)
		{
			IoSession myIOSession = client.getIoSession();
			if (myIOSession != null)
			{
				try
				{
					// Close errors are swallowed so that the vhost removal below still runs.
					myIOSession.close();
				}
				catch(Exception e) {}
			}			
			myVHost.removeClient(client.getClientId());
		}		
	}

	/**
	 * Only a function whose data is complete is run: it is wrapped in a one-element list for
	 * processFunctions, removed from flashRequests, and the client is touched to record activity.
	 * A partial function stays in flashRequests so the sweep at the end of processNextRequest can
	 * park it on the client.
	 */
	static public void flushFunction(IVHost myVHost, Client client, List flashRequests, RequestFunction aFunction)
	{
		if (!aFunction.isPartial())
		{
			List<RequestFunction> reqFunctions = new ArrayList<RequestFunction>();
			reqFunctions.add(aFunction);
	
			RequestProcessFunctions.processFunctions(myVHost, client, reqFunctions);
	
			flashRequests.remove(aFunction);
			
			client.touch();
		}
	}
	
	/**
	 * Parses dataLen bytes starting at dataOffset in theData's backing array. Exceptions are
	 * logged rather than thrown, and theData is released on every exit path. flashRequests is both
	 * input and output: parked partial functions are appended to it, and complete ones are removed
	 * as they run.
	 */
	static public void processNextRequest(IVHost myVHost, Client client, ByteBuffer theData, int dataOffset, int dataLen, List flashRequests)
	{
		boolean loggedUnknownType = false;
		try
		{						
			// Left-over state is read and cleared at once; it is only set again at the end of a
			// view if bytes remain unparsed.
			byte[] savedData = client.getLeftOverData(); 
			int savedMissing = client.getLeftOverMissing();
			int leftOverCID = client.getLeftOverCID();
			client.clearLeftOverData();
			
			theData.position(0);
			int hdrStart = dataOffset;
			int dataPos = hdrStart;
			// Offsets below index the backing array directly, starting at dataOffset, so the
			// buffer's position is not used for reading.
			byte[] dataArray = theData.array();
	
			ContentChunk[] dataChunks;
			
			if (savedData != null)
			{
				// When the previous call knew how many body bytes it lacked and they have all
				// arrived, only those are copied. Chunk 0 becomes the saved bytes plus
				// savedMissing new bytes, and chunk 1 views the rest of the array in place.
				// Example: 10 saved, savedMissing 6, dataLen 100 gives a 16-byte chunk 0 and a
				// chunk 1 from hdrStart+6 to hdrStart+100.
				if (savedMissing > 0 && savedMissing <= dataLen)
				{
					// If savedMissing equals dataLen exactly, nothing follows the completed piece,
					// so one view suffices.
					dataChunks = new ContentChunk[(savedMissing < dataLen) ? 2 : 1];
					
					dataChunks[0] = new ContentChunk();
					dataChunks[0].myDataLen = savedData.length + savedMissing;
					dataChunks[0].myData = new byte[dataChunks[0].myDataLen];
					System.arraycopy(savedData, 0, dataChunks[0].myData, 0, savedData.length);
					System.arraycopy(dataArray, hdrStart, dataChunks[0].myData, savedData.length, savedMissing);
					
					if (dataChunks.length > 1)
					{
						dataChunks[1] = new ContentChunk();
						// myDataLen is used as an end offset into the array, not a length, because
						// this view starts at a non-zero index.
						dataChunks[1].myDataLen = hdrStart + dataLen;
						dataChunks[1].myData = dataArray;
						dataChunks[1].index = hdrStart + savedMissing;
					}
				}
				else 
				{
					// Missing count unknown or larger than what arrived: all new bytes are
					// appended to the saved ones, and parsing restarts from the saved header.
					dataChunks = new ContentChunk[1];
					dataChunks[0] = new ContentChunk();
					dataChunks[0].myDataLen = savedData.length + dataLen;
					dataChunks[0].myData = new byte[dataChunks[0].myDataLen];
					System.arraycopy(savedData, 0, dataChunks[0].myData, 0, savedData.length);
					System.arraycopy(dataArray, hdrStart, dataChunks[0].myData, savedData.length, dataLen);
				}
			}
			else
			{
				dataChunks = new ContentChunk[1];
				dataChunks[0] = new ContentChunk();
				dataChunks[0].myDataLen = hdrStart + dataLen;
				dataChunks[0].myData = dataArray;
				dataChunks[0].index = hdrStart;
			}
					
			// Partial functions parked by earlier calls are keyed here by channel id and put back
			// into flashRequests so they take part in this call's flushing and final sweep.
			Map<Integer, RequestFunction> pendingFunctions = new HashMap<Integer, RequestFunction>();
			Map partialFlashFunctions = client.getPartialFunctions();
			Iterator partialFlashFunctionsIterator = partialFlashFunctions.keySet().iterator();
			while (partialFlashFunctionsIterator.hasNext())
			{
				Integer wmsNumber = (Integer)partialFlashFunctionsIterator.next();
				pendingFunctions.put(wmsNumber, (RequestFunction)partialFlashFunctions.get(wmsNumber));
				flashRequests.add((RequestFunction)partialFlashFunctions.get(wmsNumber));
			}
	
			// Cleared because the final sweep re-parks whichever functions are still partial.
			client.clearPartialFunctions();
			// Per-channel message state, indexed by channel id and kept on the client across
			// calls; it grows with null entries on demand.
			List requestObjects = client.getReqAMFObjs();
	
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap mediaStreams = null;
			if (appInstance != null)
				mediaStreams = appInstance.getStreams();
	
			// Local copy, replaced when a chunk-size message arrives and written back to the
			// client then.
			int receiveChunkSize = client.getReceiveChunkSize();
	
			IMediaStream theStream = null;
			int lastStreamId = -1;
	
			AMFObj reqObj = null;
			int prevCid = -1;
	
			int lastAVContainer = -1;
			int bytesRequired = 0;
			
			int protocol = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();
			
			// Each view sets its own array, start index and end bound; a two-view call parses the
			// completed saved piece first.
			for(int pc=0; pc<dataChunks.length; pc++)
			{
				hdrStart = dataChunks[pc].index;
				dataArray = dataChunks[pc].myData;
				dataLen = dataChunks[pc].myDataLen;
	
				dataPos = hdrStart;
	
				int missingBytes;
				// One iteration per chunk header. An incomplete header or body rewinds dataPos to
				// dataStart before breaking, so the tail saved below begins at that header.
				while(true)
				{
					int dataStart = dataPos;
					missingBytes = 0;
					long timecode = -1;
					int headerSize = 0;
					int stream = 0;
					int src = 0;
					int amfType2;
					
					int cid = -1;
					// Protocol 4 headers are parsed by the session object, and each message body
					// is read at most 512 bytes at a time.
					if (protocol == 4)
					{
						WOWZHeader wowzHeader = null;
						// The previous call stopped mid-body on this channel, so the next bytes
						// are body with no header in front.
						if (leftOverCID >= 0)
						{
							cid = leftOverCID;
							leftOverCID = -1;
						}
						else
						{
							wowzHeader = wowzSession.parseHeader(dataArray, dataPos, dataLen - dataPos);
							// A null header means too few bytes for a header; breaking leaves them
							// to be saved as the tail.
							if (wowzHeader == null)
								break;

							headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
							// Waits until the header and the first min(size, 512) body bytes are
							// all present.
							if ((dataPos + headerSize + Math.min(wowzHeader.size, 512)) > dataLen)
								break;
							
							dataPos += headerSize;
							
							// process the message
							WOWZProtocolMsgResponse msgResponse = wowzSession.handleMessage(wowzHeader, dataArray, dataPos, Math.min(wowzHeader.size, 512));
							if (msgResponse.action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 51 * 57)+msgResponse.description);
								killConnection(myVHost, client);
							}
														
							// Protocol-only messages are consumed here and skip straight to the
							// next header; they never reach an AMFObj.
							if (wowzHeader.isProtocol)
							{
								if (wowzSession.handleProtocolMessage(wowzHeader, dataArray, dataPos, Math.min(wowzHeader.size, 512)).action == 2)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(-65 - 10, "")+msgResponse.description);
									killConnection(myVHost, client);
								}
								
								dataPos += Math.min(wowzHeader.size, 512);
								continue;
							}
														
							cid = wowzHeader.cid;
						}

						// On a channel change, the AMFObj for cid is looked up or created.
						// Example: with a list of size 3 and cid 5, nulls are appended at 3, 4 and
						// 5, then index 5 is set.
						if (prevCid != cid)
						{
							reqObj = null;
							if (cid < requestObjects.size())
								reqObj = (AMFObj)requestObjects.get(cid);
							if (reqObj == null)
							{
								reqObj = new AMFObj(cid, client.getObjectEncoding());
								while(requestObjects.size() <= cid)
									requestObjects.add(null);
								requestObjects.set(cid, reqObj);
							}
							prevCid = cid;
						}
						
						// Only a freshly parsed header resets size, type, source and timecode; a
						// body resumed through leftOverCID keeps the values it already had.
						if (wowzHeader != null)
						{
							WOWZHeader msgHeader = wowzHeader;
							reqObj.setSize(msgHeader.size);
							reqObj.setType(msgHeader.type);
							reqObj.setSrc(msgHeader.src);
							if (msgHeader.isTimecodeAbs)
								reqObj.setAbsTimecodeLong(msgHeader.timecode);
							else
								reqObj.incAbsTimecode(msgHeader.timecode);
						}

						src = reqObj.getSrc();
						amfType2 = reqObj.getType();

						// Here stream holds the body bytes still owed for the current message.
						stream = reqObj.getSize() - reqObj.getByteContainerLevel();
						// More body than the declared size is a protocol error: it logs up to 128
						// bytes from the header start as hex, kills the connection and continues
						// with zero bytes.
						if (stream < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.endsWith("", 59 * 37);
							
							String bitsHex = "";
							if (dataStart >= 0)
							{
								int bitsToGet = 128;
								if (bitsToGet > (dataLen-dataStart))
									bitsToGet = (dataLen-dataStart);
								if (bitsToGet > 0)
									bitsHex = BufferUtils.encodeHexString(dataArray, dataStart, bitsToGet);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(1135 / 173, "")+client.getClientId()+""+flashVer+JSON.endsWith("", 47 + 105)+headerSize+""+reqObj.getByteContainerLevel()+""+bitsHex);
							if (!loggedUnknownType)
								loggedUnknownType = true;
							killConnection(myVHost, client);
							stream = 0;
						}

						// The body runs past this buffer, so only the available bytes are taken
						// and the channel is remembered so that the next call resumes it without a
						// header.
						if (stream > (dataLen-dataPos))
						{
							stream = dataLen-dataPos;
							leftOverCID = cid;
						}
					}
					else
					{
						// Get the required number of header bytes
						headerSize = 1;
						
						// The top two bits of the first byte select a total header length of 12,
						// 8, 4 or 1 bytes.
						switch(dataArray[dataPos] & 0xC0)
						{
							case 0x00:
								headerSize = 12;
								break;
							case 0x40:
								headerSize = 8;
								break;
							case 0x80:
								headerSize = 4;
								break;
							case 0xC0:
								headerSize = 1;
								break;
							default:
								{
									String flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = JSON.endsWith("", 5 * 57);
									
									String bitsHex = "";
									if (dataStart >= 0)
									{
										int bitsToGet = 128;
										if (bitsToGet > (dataLen-dataStart))
											bitsToGet = (dataLen-dataStart);
										if (bitsToGet > 0)
											bitsHex = BufferUtils.encodeHexString(dataArray, dataStart, bitsToGet);
									}
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 691 / 209)+client.getClientId()+""+flashVer+JSON.endsWith("", 23 * 47)+(dataArray[dataPos] & 0xC0)+Base64.lastIndexOf(24 - -38, "")+bitsHex);
									if (!loggedUnknownType)
										loggedUnknownType = true;
									killConnection(myVHost, client);
								}
						}
	
						// Chunk stream id; ids 0 and 1 announce one or two extra id bytes
						stream = 0;
						cid = (dataArray[dataPos] & 0x3F);
						if (cid <= 1)
						{
							dataPos++;
							stream += (cid+1);
							if ((dataPos + stream) > dataLen)
							{
								dataPos = dataStart;
								break;
							}
							cid = 64 + BufferUtils.byteArrayToInt(dataArray, dataPos, stream, true);
							// dataPos is left on the last extra id byte. Example: low bits 0 means
							// one extra byte, and a value of 10 there gives cid 74; the later
							// dataPos += 1 then steps past it, as it steps past the single basic
							// byte when there are no extra bytes.
							dataPos += (stream-1);
						}
						
						boolean longTC = false;
						
						// Same lookup-or-create of channel state as in the protocol 4 path.
						if (prevCid != cid)
						{
							reqObj = null;
							if (cid < requestObjects.size())
								reqObj = (AMFObj)requestObjects.get(cid);
							if (reqObj == null)
							{
								reqObj = new AMFObj(cid, client.getObjectEncoding());
								while(requestObjects.size() <= cid)
									requestObjects.add(null);
								requestObjects.set(cid, reqObj);
							}
							prevCid = cid;
						}
						
						// If the rest of the header is not yet here, it rewinds to the header
						// start so the whole header is saved and reparsed next call.
						if ((dataPos + headerSize + stream) > dataLen)
						{
							dataPos = dataStart;
							break;
						}
		
						dataPos += 1;
		
						if (headerSize >= 4)
						{
							// A 3-byte timecode, used as absolute for 12-byte headers and as a
							// delta otherwise; the value 0xFFFFFF flags that a 4-byte extended
							// timecode follows.
							timecode = BufferUtils.byteArrayToInt(dataArray, dataPos, 3, false);
		
							longTC = (timecode == 0xFFFFFFL); 
							reqObj.setLongTimecode(longTC);
							dataPos += 3;
						}
		
						if (headerSize >= 8)
						{
							// stream briefly holds the 3-byte message length; it is overwritten
							// with the chunk body length further down.
							stream = BufferUtils.byteArrayToInt(dataArray, dataPos, 3, false);
							dataPos += 3;
							reqObj.setSize(stream);
							amfType2 = (int)(0xFF & dataArray[dataPos]);
							reqObj.setType(amfType2);
							dataPos += 1;
						}
		
						if (headerSize == 12)
						{
							// The 4-byte source value only appears in 12-byte headers; shorter
							// headers reuse the channel's stored source.
							src = BufferUtils.byteArrayToInt(dataArray, dataPos, 4, true);
							reqObj.setSrc(src);
							dataPos += 4;
						}
		
						// extended timestamp, also present on continuation chunks of the same message
						if (reqObj.isLongTimecode())
						{
							// If the extended timecode is cut off, it rewinds and waits for more
							// bytes.
							if ((dataPos+4) > dataLen)
							{
								dataPos = dataStart;
								break;
							}
							timecode = BufferUtils.byteArrayToLong(dataArray, dataPos, 4, false);
							dataPos += 4;
						}
	
						src = reqObj.getSrc();
						amfType2 = reqObj.getType();
						
						// A chunk body is the receive chunk size clipped to what the message still
						// needs. Example: chunk size 128, message size 300, 256 already buffered
						// leaves 44, so stream becomes 44.
						stream = receiveChunkSize;
	
						// Headers of 4 or more bytes start a new message, so any partly buffered
						// body on this channel is dropped.
						if (headerSize >= 4)
							reqObj.clearByteContainer();
						
						int remainingSize = reqObj.getSize() - reqObj.getByteContainerLevel();
						// A negative remainder gets the same log, hex dump and disconnect as the
						// protocol 4 size check.
						if (remainingSize < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.lastIndexOf(334 / 56, "");
							
							String bitsHex = "";
							if (dataStart >= 0)
							{
								int bitsToGet = 128;
								if (bitsToGet > (dataLen-dataStart))
									bitsToGet = (dataLen-dataStart);
								if (bitsToGet > 0)
									bitsHex = BufferUtils.encodeHexString(dataArray, dataStart, bitsToGet);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(55 * 43, "")+client.getClientId()+""+flashVer+JSON.endsWith("", 23 * 7)+headerSize+""+reqObj.getByteContainerLevel()+""+bitsHex);
							if (!loggedUnknownType)
								loggedUnknownType = true;
							killConnection(myVHost, client);
							remainingSize = 0;
						}
						
						if (stream > remainingSize)
							stream = remainingSize;
	
						// We need more data.  We'll be called again for this laterr
						if ((dataPos + stream) > dataLen)
						{
							// missingBytes counts the body bytes still lacking. Example: stream
							// 128 with 50 bytes after the header gives 78; the saved tail includes
							// the header, and the next call copies just 78 new bytes onto it.
							missingBytes = stream - (dataLen-dataPos);
							dataPos = dataStart;
							break;
						}
						
						// No timecode in this header (1-byte header, not extended) means the
						// channel's stored timecode is reused.
						if (timecode == -1)
						{
							timecode = reqObj.getTimecode();
						}
						else	if (headerSize < 12)
						{
							// For 4- and 8-byte headers the new delta is stored for later 1-byte
							// headers, unless it came from an extended field.
							if (!reqObj.isLongTimecode())
								reqObj.setTimecode(timecode);
						}
	
						// Absolute time is updated once per message, on its first chunk, while the
						// channel's buffer is still empty.
						if (reqObj.isByteContainerEmpty())
						{
							long lastAbsTC = reqObj.getAbsTimecode();
							String tc = "";
							if (reqObj.isLongTimecode())
							{
								reqObj.setAbsTimecodeLong(timecode);
								tc = Base64.lastIndexOf(5 * 11, "");
							}
							else
							{
								if (headerSize == 12)
								{
									long timeMask = 0xFFFFFF;
									long lastAbsTCHigh = lastAbsTC & ~timeMask;
									long lastAbsTCLow = lastAbsTC & timeMask;
									
									// a timecode just below the 24-bit limit right after a wrap belongs to the previous cycle
									if (lastAbsTCHigh > 0 && lastAbsTCLow <= 250 && timecode >= (0x1000000 - TIMEROLLOVERSLOP))
									{
										// Example: last absolute 0x1000010 (high 0x1000000, low
										// 16) and an incoming 0xFFFFF0, which is at least
										// 0x1000000 - 250, give 0x1000000 - 0x1000000 + 0xFFFFF0 =
										// 0xFFFFF0 instead of a value near 0x1FFFFF0.
										long adjTimecode = (lastAbsTCHigh - 0x1000000 + timecode); 
										reqObj.setAbsTimecodeLong(adjTimecode);
										tc = JSON.endsWith("", 692 / 151);
										WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.lastIndexOf(58 - 37, "")+lastAbsTCHigh+Base64.lastIndexOf(1407 / 210, "")+lastAbsTCLow+JSON.endsWith("", 1108 / 196)+timecode+JSON.endsWith("", 813 / 123)+adjTimecode);
									}
									else
									{
										reqObj.setAbsTimecodeShort(timecode);
										// With no earlier absolute time, the same value also seeds
										// the stored timecode that headerless chunks reuse.
										if (lastAbsTC == 0)
											reqObj.setTimecode(timecode);
										tc = JSON.endsWith("", 49 * 49); 
									}
								}
								else
								{
									reqObj.incAbsTimecode(timecode);
									tc = Base64.lastIndexOf(55 + 105, "");
								}
							}
						}
					}

					List chunks = null;
					// A per-client counter bumped once per chunk and stamped on the channel, so
					// channels that stop receiving can be found by how far behind their stamp is.
					long seq = client.incAndGetLastReqChunkCounter();
					AMFObjChunk aChunk = null;

					reqObj.addChunk(dataArray, dataPos, stream);
					reqObj.incByteContainerLevel(stream);
					reqObj.setChunkCounter(seq);
					boolean readFinishedReading = reqObj.isByteContainerFull();
					if (readFinishedReading)
					{
						// The chunk list and its first entry are captured before the container is
						// reset for the next message on this channel.
						chunks = reqObj.getChunks();
		
						if (chunks.size() > 0)
							aChunk = (AMFObjChunk)chunks.get(0);
		
						reqObj.clearByteContainer();
						reqObj.setLongTimecode(false);
					}
		
					long totalBuffered = 0;
					// On every 100th chunk, channels with ids above 63 that hold buffered bytes
					// but did not get this chunk are summed. If the client's limit is positive and
					// the sum exceeds it, the connection is killed. Example: seq 300 and a channel
					// last stamped at 250 give a wait of 50.
					if (seq % 100 == 0)
					{
						long stalledBuffered = 0;
						long maxWaitCounterToReport = 0;
						Iterator i = requestObjects.iterator();
						while (i.hasNext())
						{
							AMFObj obj = (AMFObj)i.next();
							if (obj == null)
								continue;
							long byteContainerLevel = obj.getByteContainerLevel();
							if (byteContainerLevel <= 0)
								continue;
							
							totalBuffered += byteContainerLevel;
	
							if (obj.getChunkCounter() == seq)			// we're currently getting chunks coming in on this channel (id) so ignore errors
								continue;
							
							if (obj.getId() <= 63)			// channels 0-63 are not counted as stalled
								continue;
							
							long waitCounter = seq - obj.getChunkCounter();
		
							if (waitCounter > maxWaitCounterToReport)
								maxWaitCounterToReport = waitCounter;
	
							stalledBuffered += byteContainerLevel;
						}
		
						long maxPendingReadBytes = client.getMaximumPendingReadBytes();
						if (maxPendingReadBytes > 0 && stalledBuffered > maxPendingReadBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.endsWith("", 17 - -52);
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(55 - 43, "")+client.getClientId() + "" + flashVer + JSON.endsWith("", 76 + 50) + amfType2 + Base64.lastIndexOf(25 * 59, "")+reqObj.getSize() + JSON.endsWith("", 886 / 127) + stalledBuffered + "" + maxPendingReadBytes);
							
							killConnection(myVHost, client);
						}
					}
						
					if (readFinishedReading)
					{
						// Message types 8, 9, 18 and 15 with a non-zero source go to a media
						// stream; the lookup is skipped while the source matches the last one
						// found.
						if ((amfType2 == 8 || amfType2 == 9 || amfType2 == 18 || amfType2 == 15) && src > 0)
						{
							if (src != lastStreamId)
								theStream = mediaStreams.getStream(client, src);
							if (theStream != null)
							{
								IClient aMediaClient = theStream.getClient();
								if (aMediaClient != null)
								{
									// A stream owned by a different client is ignored, so a client
									// can only feed its own streams.
									if (aMediaClient.getClientId() != client.getClientId())
									{
										theStream = null;
									}
								}
							}
							if (theStream != null)
							{
								lastStreamId = src;
		
								int amfSize = reqObj.getSize();
		
								if (amfType2 == 8)
								{
									theStream.setAudioSize(amfSize);
									theStream.setAudioTC(reqObj.getAbsTimecode());
									theStream.setHeaderSize(headerSize);
									theStream.startAudioPacket();
									
									for(Iterator i = chunks.iterator(); i.hasNext();)
									{
										AMFObjChunk xChunk = (AMFObjChunk)i.next();
										theStream.addAudioData(xChunk.buffer, xChunk.offset, xChunk.len);
									}
								}
								else if (amfType2 == 9)
								{
									theStream.setVideoSize(amfSize);
									theStream.setVideoTC(reqObj.getAbsTimecode());
									theStream.setHeaderSize(headerSize);
									theStream.startVideoPacket();
									for(Iterator i = chunks.iterator(); i.hasNext();)
									{
										AMFObjChunk xChunk = (AMFObjChunk)i.next();
										theStream.addVideoData(xChunk.buffer, xChunk.offset, xChunk.len);
									}
								}
								else	if (amfType2 == 18 || amfType2 == 15)
								{
									theStream.setDataType(amfType2);
									theStream.setDataSize(amfSize);
									theStream.setDataTC(reqObj.getAbsTimecode());
									theStream.setHeaderSize(headerSize);
									theStream.startDataPacket();
									for(Iterator i = chunks.iterator(); i.hasNext();)
									{
										AMFObjChunk xChunk = (AMFObjChunk)i.next();
										theStream.addDataData(xChunk.buffer, xChunk.offset, xChunk.len);
									}
								}
		
								// Example: a 1000-byte body with a 12-byte header and chunk size
								// 128 counts 1000 + 12 + 7 = 1019 bytes.
								int inBytes = amfSize + headerSize + (amfSize/receiveChunkSize);
								client.incrementMediaInBytes(inBytes);
								theStream.incrementMediaInBytes(inBytes);
		
							}
							else
							{
								lastStreamId = -1;
							}
						}
						
						// Types 18 and 15 also pass this test, so after feeding a stream they are
						// handled below as functions too.
						if (amfType2 != 8 && amfType2 != 9)
						{
							if (amfType2 == 1)
							{
								if (aChunk != null)
								{
									// The first four body bytes give the new receive chunk size; a
									// non-positive value keeps the old one, and the result is
									// stored on the client for later calls.
									int newChunkSize = BufferUtils.byteArrayToInt(aChunk.buffer, aChunk.offset);
									if (newChunkSize > 0)
										receiveChunkSize = newChunkSize;
								}
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (amfType2 == 3)
							{
								// bytes-read report is parsed but not acted on
								if (aChunk != null)
									BufferUtils.byteArrayToInt(aChunk.buffer, aChunk.offset);
							}
							else if (amfType2 == 4)
							{
								if (aChunk != null)
								{
									// The first two body bytes give the control event; event 3
									// carries a 4-byte stream id followed by a 4-byte buffer
									// length.
									int controlType = BufferUtils.byteArrayToInt(aChunk.buffer, aChunk.offset, 2);
									if (controlType == 3)
									{
										int streamID = BufferUtils.byteArrayToInt(aChunk.buffer, aChunk.offset+2, 4);
										int bufferMS = BufferUtils.byteArrayToInt(aChunk.buffer, aChunk.offset+6, 4);
										// Stream 0 sets the client's buffer time. Any other stream
										// gets a synthesized four-value type 20 function addressed
										// to that stream, which is queued and flushed at once.
										if (streamID == 0)
										{
											client.setBufferTime(bufferMS);
										}
										else
										{
											AMFDataList changeBufTime = new AMFDataList();
											changeBufTime.add(new AMFDataItem(JSON.endsWith("", 48 - -17)));
											changeBufTime.add(new AMFDataItem(0.0));
											changeBufTime.add(new AMFDataItem());
											changeBufTime.add(new AMFDataItem((double)bufferMS));
		
											byte[] invokeData = changeBufTime.serialize();
		
											RequestFunction aFunction;
		
											aFunction = new RequestFunction();
											aFunction.setSize(invokeData.length);
											aFunction.setSrc(streamID);
											aFunction.setType(20);
											aFunction.setTimecode(reqObj.getAbsTimecode());
											aFunction.setWmsNumber(cid);
											aFunction.addData(invokeData, 0, invokeData.length);
											flashRequests.add(aFunction);
		
											flushFunction(myVHost, client, flashRequests, aFunction);
										}
									}
									else if (controlType == 6)
									{
										int bytesReceived = BufferUtils.byteArrayToInt(aChunk.buffer, aChunk.offset+2, 4);
										// The queued reply ends with the received 4-byte value
										// echoed back, high byte first.
										byte[] reply = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte)(0xff & (bytesReceived >> 24)), (byte)(0xff & (bytesReceived >> 16)), (byte)(0xff & (bytesReceived >> 8)), (byte)(0xff & bytesReceived) };
										ResponseFunction r = new ResponseFunction(client);
										r.addBytes(reply);
										client.getRespFunctions().add(r);
									}
									else if (controlType == 7)
									{
										int bytesReceived = BufferUtils.byteArrayToInt(aChunk.buffer, aChunk.offset+2, 4);
										// Event 7 hands the 4-byte value to the client's ping
										// handling.
										client.handlePingResult(bytesReceived, true);
									}
								}
							}
							else if (amfType2 == 20 || amfType2 == 17 || amfType2 == 18 ||
									amfType2 == 15 || amfType2 == 19 || amfType2 == 16)
							{
								// Function-like types collect the full message body into a
								// RequestFunction keyed by channel id.
								Integer keyId = new Integer(cid);
								RequestFunction theFunction = (RequestFunction)pendingFunctions.get(keyId);
		
								// A finished function message with no size logs the first chunk as
								// hex and kills the connection.
								if (reqObj.getSize() <= 0)
								{
									String flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = JSON.endsWith("", 49 + 71);
									String bitsHex = "";
									if (dataStart >= 0 && aChunk != null)
										bitsHex = BufferUtils.encodeHexString(aChunk.buffer, aChunk.offset, aChunk.len);
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 51 * 25)+client.getClientId()+""+flashVer+Base64.lastIndexOf(111 - 73, "")+amfType2+JSON.endsWith("", 67 + 108)+reqObj.getSize()+""+bitsHex);
									if (!loggedUnknownType)
										loggedUnknownType = true;
									killConnection(myVHost, client);
								}
		
								boolean wasNull = theFunction == null;
								if (!wasNull)
									wasNull = true;
								if (wasNull)
								{
									theFunction = new RequestFunction();
									theFunction.setSize(reqObj.getSize());
									theFunction.setSrc(reqObj.getSrc());
									theFunction.setType(amfType2);
									theFunction.setTimecode(reqObj.getAbsTimecode());
									theFunction.setWmsNumber(cid);
									theFunction.setHeaderSize(headerSize);
		
									pendingFunctions.put(keyId, theFunction);
		
									// Zero-size functions are created but never queued in
									// flashRequests.
									if (reqObj.getSize() > 0)
										flashRequests.add(theFunction);
								}
		
								if (theFunction != null)
								{
									for(Iterator i = chunks.iterator(); i.hasNext();)
									{
										AMFObjChunk rChunk = (AMFObjChunk)i.next();
										theFunction.addData(rChunk.buffer, rChunk.offset, rChunk.len);
									}
									if (readFinishedReading)
										pendingFunctions.remove(keyId);
									// flushFunction runs the function only if it is no longer
									// partial.
									flushFunction(myVHost, client, flashRequests, theFunction);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 19 * 17));
									if (!loggedUnknownType)
										loggedUnknownType = true;
								}
							}
						}
					}
					// Advances past this chunk's body; reaching the view's end ends parsing of
					// this view.
					dataPos += stream;
					if (dataPos >= dataLen)
						break;
				}
				
				// Unparsed bytes from dataPos, with the missing count and the channel to resume,
				// are saved for the next call. When everything was consumed but a body continues
				// on leftOverCID, only that channel is saved.
				if (dataPos < dataLen)
				{
					client.setLeftOverData(dataArray, dataPos, dataLen-dataPos, missingBytes, leftOverCID);
				}
				else if (leftOverCID >= 0)
					client.setLeftOverData(null, 0, 0, 0, leftOverCID);
			}
	
			// Functions still partial are moved onto the client under their channel number and
			// dropped from flashRequests, to be restored at the start of the next call.
			for (Iterator iter = flashRequests.iterator(); iter.hasNext();) 
			{
				RequestFunction theFunction = (RequestFunction)iter.next();
				if (theFunction.isPartial())
				{
					client.addPartialFunction(new Integer(theFunction.getWmsNumber()),  theFunction);
					iter.remove();
				}
			}
		} 
		catch (Exception e) 
		{
			// Errors are logged with a stack trace and not rethrown, so the caller sees no
			// failure.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 120 - 2)+e.toString());
			e.printStackTrace();
		} 
		finally
		{
			// Runs on every exit path, including after an exception.
			theData.release();
		}
	}
	
	/**
	 * A view over bytes to parse: myData is the array, index the first offset to read, and
	 * myDataLen the end offset, which equals the length only when index is 0.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
}
