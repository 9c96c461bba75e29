/*
 * Reassembles chunked inbound messages from a connection's receive buffer and dispatches each one
 * once it is complete. processNextRequest first joins bytes left over from the previous call to
 * the new data. It then loops one chunk at a time, parsing the chunk header and appending the
 * chunk body to the per-channel AMFObj stored in the connection's reqAMFObjs list. The header is
 * parsed through the WOWZSession when the protocol is 4, or from a header of 1, 4, 8 or 12 bytes
 * otherwise. A full message goes to its media stream, to control handling, or to
 * NetConnectionProcessFunctions. Channel state, left-over bytes and partial functions all live on
 * the connection, so calls must follow receive order.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

/**
 * Holds no state of its own; everything that must outlive a call is read from and written back to
 * the INetConnection argument.
 */
public class NetConnectionProcessData
{

	/**
	 * Logs the client id, then closes; a failure to close is logged and swallowed so the parse
	 * loop can go on to set its error flag and break.
	 */
	private static void closeConnection(INetConnection connection)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.endsWith("", 51 + 19) + connection.getClientId());
		try
		{
			if (connection != null)
				connection.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(-12 - 53, "") + e.toString());
		}
	}

	/**
	 * Parses the newest bufferSize bytes, which sit at the end of buffer (ending at its limit),
	 * and adds the RequestFunctions it builds to responses; buffer is released in the finally
	 * block, so the caller must not touch it afterwards.
	 */
	public static void processNextRequest(INetConnection connection, ByteBuffer buffer, int cid, int bufferSize, List responses)
	{
		try
		{
			byte[] requestBuffer = null;
			int requestBufferOffset = 0;
			int requestBufferLen = 0;

			byte[] leftOverBytes = connection.getLeftOverData();
			int leftOverCID = connection.getLeftOverCID();
			// The slot is cleared before parsing and only refilled at the end if unparsed bytes
			// remain, so stale data is never parsed twice.
			connection.clearLeftOverData();
			
			// Left-over bytes go first in a fresh array with the new bytes behind them; for
			// example, 5 left-over plus 100 new bytes gives a 105-byte array parsed from offset 0.
			if (leftOverBytes != null)
			{
				requestBufferLen = leftOverBytes.length + bufferSize;
				requestBuffer = new byte[requestBufferLen];
				System.arraycopy(leftOverBytes, 0, requestBuffer, 0, leftOverBytes.length);
				buffer.position(buffer.limit()-bufferSize);
				buffer.get(requestBuffer, leftOverBytes.length, bufferSize);
			}
			else
			{

				requestBufferLen = bufferSize;
				try
				{
					// Without left-over bytes the backing array is parsed in place, so
					// requestBufferLen becomes an end index rather than a length; for example,
					// limit 300 and bufferSize 100 give offset 200 and end 300.
					requestBuffer = buffer.array();
					requestBufferOffset = buffer.limit() - bufferSize;
					requestBufferLen += requestBufferOffset;
				}
				catch (Exception e)
				{
				}
				// array() threw, so the new bytes are copied into their own array starting at
				// offset 0.
				if (requestBuffer == null)
				{
					requestBuffer = new byte[bufferSize];
					buffer.position(buffer.limit()-bufferSize);
					buffer.get(requestBuffer);
				}
			}
			
			bufferSize = requestBufferLen - requestBufferOffset;

			// Partial functions parked by the previous call are moved into pendingFunctions and
			// back into responses, and the connection's copy is emptied.
			Map pendingFunctions = new HashMap();
			Map partialFunctions = connection.getPartialFunctions();
			Iterator i = partialFunctions.keySet().iterator();
			while (i.hasNext())
			{
				Integer pf = (Integer) i.next();
				pendingFunctions.put(pf, partialFunctions.get(pf));
				responses.add(partialFunctions.get(pf));
			}
			connection.clearPartialFunctions();			

			List reqAMFObjs = connection.getReqAMFObjs();

			MediaStreamMap streams = connection.getStreams();
			int lastStreamSrc = -1;
			IMediaStream stream = null;

			AMFObjChunk nextChunk = null;
			int chunkSize = 0;

			AMFObj amfObj = null;
			int lastCID = -1;
			int parseCID = -1;

			int receiveChunkSize = connection.getReceiveChunkSize();

			boolean error = false;
			
			int protocol = connection.getProtocol();
			WOWZSession session = connection.getWowzSession();
			
			// Each pass consumes one chunk; requestBufferOffsetSafe marks the chunk start so that
			// an incomplete header or body rolls back and those bytes become left-over data.
			while (true)
			{
				parseCID = -1;
				int nStreamSrc;
				int type;

				//handle partial packet
				int requestBufferOffsetSafe = requestBufferOffset;
				if (protocol == 4)
				{
					WOWZHeader wowzHeader = null;
					// The previous call stopped inside a message body on this channel, so the data
					// continues that body with no header in front.
					if (leftOverCID >= 0)
					{
						parseCID = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						wowzHeader = session.parseHeader(requestBuffer, requestBufferOffset, (requestBufferLen - requestBufferOffset));
						if (wowzHeader == null)
						{
							requestBufferOffset = requestBufferOffsetSafe;
							break;
						}
						int wowzHeaderSize = session.getHeaderSize(wowzHeader.flags);
						// The header plus up to 512 body bytes must all be present, because bodies
						// are handed to the session in slices of at most 512 bytes.
						if (((requestBufferOffset + wowzHeaderSize + Math.min(wowzHeader.size, 512)) > requestBufferLen))
						{
							requestBufferOffset = requestBufferOffsetSafe;
							break;
						}
						requestBufferOffset += wowzHeaderSize;
						
						WOWZProtocolMsgResponse resp = session.handleMessage(wowzHeader,requestBuffer,requestBufferOffset,Math.min(wowzHeader.size, 512));
						// An action of 2 logs the description and closes the connection, but
						// parsing still continues with this message.
						if (resp.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("", 23 * 43) + resp.description);
							closeConnection(connection);
						}
						

						if (wowzHeader.isProtocol)
						{
							resp = session.handleProtocolMessage(wowzHeader,requestBuffer,requestBufferOffset,Math.min(wowzHeader.size, 512));							
							if (resp.action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("", -65 - 22) + resp.description);
								closeConnection(connection);
							}							
							// Protocol messages are consumed entirely by the session and never
							// reach the AMFObj or dispatch logic.
							requestBufferOffset += Math.min(wowzHeader.size, 512);
							continue;
						}

						parseCID = wowzHeader.cid;
					}

					// The channel's AMFObj is looked up only when the channel changes, and the
					// list is padded with nulls first; for example, a list of size 3 and channel 5
					// get nulls at 3, 4 and 5 before index 5 is set.
					if (lastCID != parseCID)
					{
						amfObj = (parseCID < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(parseCID) : (AMFObj) null);
						if (amfObj == null)
						{
							amfObj = new AMFObj(parseCID, connection.getObjectEncoding());
							while (reqAMFObjs.size() <= parseCID)
								reqAMFObjs.add(null);
							reqAMFObjs.set(parseCID, amfObj);
						}
						lastCID = parseCID;
					}

					// A new header resets size, type, source and timecode (absolute or added as a
					// delta) and empties the container; a continuation keeps them.
					if (wowzHeader != null)
					{
						amfObj.setSize(wowzHeader.size);
						amfObj.setType(wowzHeader.type);
						amfObj.setSrc(wowzHeader.src);
						if (wowzHeader.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(wowzHeader.timecode);
						else
							amfObj.incAbsTimecode(wowzHeader.timecode);
						amfObj.clearByteContainer();
					}

					nStreamSrc = amfObj.getSrc();
					type = amfObj.getType();

					int neededChunkSize = amfObj.getSize() - amfObj.getByteContainerLevel();
					
					// More bytes already collected than the declared size means the stream is
					// corrupt; the first time this happens the connection is closed and the loop
					// stops.
					if (neededChunkSize < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", -69 + 90) + neededChunkSize);
						if (!error)
						{
							closeConnection(connection);
							error = true;
							break;
						}
						neededChunkSize = 0;
					}
					
					chunkSize = neededChunkSize;
					// The body runs past the buffer, so only what is here is taken and the channel
					// is remembered so the next call resumes it without a header.
					if (neededChunkSize > (requestBufferLen - requestBufferOffset))
					{
						chunkSize = (requestBufferLen - requestBufferOffset);
						leftOverCID = parseCID;
					}
				}
				else
				{
					byte readHeaderSize = 1;
					byte cbReadType = requestBuffer[requestBufferOffset];
					// The top two bits of the first byte select the header size: 00 gives 12
					// bytes, 01 gives 8, 10 gives 4 and 11 gives 1.
					switch ((cbReadType & 0xC0))
					{
						case 0x00:
							readHeaderSize = 12;
							break;
						case 0x40:
							readHeaderSize = 8;
							break;
						case 0x80:
							readHeaderSize = 4;
							break;
						case 0xC0:
							readHeaderSize = 1;
							break;
						default:
						{
							String dbgVal = Integer.toHexString(requestBuffer[requestBufferOffset] & 0xFF);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(-5 - -10, "") + dbgVal + Base64.lastIndexOf(46 - 18, "") + requestBufferOffset);
							if (!error)
							{
								closeConnection(connection);
								error = true;
							}
							break;
						}
					}

					int readCIDLen = 0;

					// The low six bits are the channel id; 0 or 1 mean the id is in the next one
					// or two bytes plus 64, so a first byte of 0x00 followed by 10 gives channel
					// 74.
					parseCID = (requestBuffer[requestBufferOffset] & 0x3f);
					if (parseCID <= 1)
					{
						requestBufferOffset++;
						readCIDLen += parseCID + 1;
						if ((requestBufferOffset + readCIDLen) > requestBufferLen)
						{
							requestBufferOffset = requestBufferOffsetSafe;
							break;
						}
						parseCID = BufferUtils.byteArrayToInt(requestBuffer, requestBufferOffset, readCIDLen, true);
						parseCID += 64;
						// The offset is left on the last id byte so that the shared increment
						// below steps past it, just as it steps past a one-byte basic header.
						requestBufferOffset += (readCIDLen - 1);
					}

					if (lastCID != parseCID)
					{
						amfObj = (parseCID < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(parseCID) : (AMFObj) null);
						if (amfObj == null)
						{
							amfObj = new AMFObj(parseCID, connection.getObjectEncoding());
							while (reqAMFObjs.size() <= parseCID)
								reqAMFObjs.add(null);
							reqAMFObjs.set(parseCID, amfObj);
						}
						lastCID = parseCID;
					}
					
					if ((requestBufferOffset + readHeaderSize + readCIDLen) > requestBufferLen)
					{
						requestBufferOffset = requestBufferOffsetSafe;
						break;
					}

					requestBufferOffset++;

					long parseTimecode = -1;

					if (readHeaderSize >= 4)
					{
						// A 3-byte timecode of 0xFFFFFF flags an extended 4-byte timecode that
						// follows the rest of the header.
						parseTimecode = BufferUtils.byteArrayToInt(requestBuffer, requestBufferOffset, 3, false);
						amfObj.setLongTimecode(parseTimecode == 0xFFFFFF);
						requestBufferOffset += 3;
					}
					if (readHeaderSize >= 8)
					{
						// Headers of 8 bytes or more also carry a 3-byte body length and a 1-byte
						// message type.
						int bodyLen = BufferUtils.byteArrayToInt(requestBuffer, requestBufferOffset, 3, false);
						requestBufferOffset += 3;
						amfObj.setSize(bodyLen);
						byte bodyType = requestBuffer[requestBufferOffset];
						requestBufferOffset++;
						amfObj.setType(0xFF & bodyType);
					}
					if (readHeaderSize == 12)
					{
						// Only the 12-byte header carries the 4-byte stream source; shorter
						// headers reuse the channel's stored source.
						amfObj.setSrc(BufferUtils.byteArrayToInt(requestBuffer, requestBufferOffset, 4, true));
						requestBufferOffset += 4;
					}

					if (amfObj.isLongTimecode())
					{
						if ((requestBufferOffset + 4) > requestBufferLen)
						{
							requestBufferOffset = requestBufferOffsetSafe;
							break;
						}
						
						parseTimecode = BufferUtils.byteArrayToLong(requestBuffer, requestBufferOffset, 4, false);
						amfObj.setTimecode(parseTimecode);
						requestBufferOffset += 4;
					}

					nStreamSrc = amfObj.getSrc();
					type = amfObj.getType();

					// A chunk body is capped at the negotiated receive chunk size and at the bytes
					// still missing from the message, and the whole chunk must be present or the
					// pass rolls back.
					chunkSize = receiveChunkSize;

					// Headers of 4 bytes or more start a new message, so any previously collected
					// bytes are discarded; a 1-byte header continues the current message.
					if (readHeaderSize >= 4)
						amfObj.clearByteContainer();

					int neededChunkSize = amfObj.getSize() - amfObj.getByteContainerLevel();
					
					if (neededChunkSize < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 426 / 96) + neededChunkSize);
						if (!error)
						{
							closeConnection(connection);
							error = true;
							break;
						}
						neededChunkSize = 0;
					}

					if (chunkSize > neededChunkSize)
						chunkSize = neededChunkSize;

					if ((requestBufferOffset + chunkSize) > requestBufferLen)
					{
						requestBufferOffset = requestBufferOffsetSafe;
						break;
					}

					// A 1-byte header carries no timecode, so the channel's stored value is
					// reused; a 4- or 8-byte header without extension stores its value as the new
					// per-channel timecode.
					if (parseTimecode == -1)
						parseTimecode = amfObj.getTimecode();
					else if (readHeaderSize < 12 && !amfObj.isLongTimecode())
						amfObj.setTimecode(parseTimecode);

					// first chunk of a message: work out its absolute timecode
					if (amfObj.isByteContainerEmpty())
					{
						long prevAbsTimecode = amfObj.getAbsTimecode();
						String timecodeMode = "";
						// An extended timecode replaces the absolute timecode outright.
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(parseTimecode);
							timecodeMode = JSON.endsWith("", -31 - 2);
						}
						else if (readHeaderSize == 12)
						{
							long absTimecode = amfObj.getAbsTimecode();
							long absTimecodeHigh = absTimecode & ~0xFFFFFFL;
							long absTimecodeLow = absTimecode & 0xFFFFFFL;
							// a late 24-bit timecode from before the last rollover keeps the previous upper bits
							if (absTimecodeHigh > 0L && absTimecodeLow <= 250L && parseTimecode >= 16776966L)
							{
								// The upper bits are stepped back one 24-bit period; for example,
								// high 16777216, low 100 and parsed 16777000 give 16777216 -
								// 16777216 + 16777000 = 16777000, and 16776966 is 250 below
								// 16777216.
								long newAbsTimecode = absTimecodeHigh - 16777216L + parseTimecode;
								amfObj.setAbsTimecodeLong(newAbsTimecode);
								timecodeMode = JSON.endsWith("", 13 * 7);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.endsWith("", -8 - -7) + absTimecodeHigh + Base64.lastIndexOf(1 + 34, "") + absTimecodeLow + JSON.endsWith("", 567 / 115) + parseTimecode + Base64.lastIndexOf(113 - 93, "") + newAbsTimecode);
							}
							else
							{
								// The 24-bit value becomes the absolute timecode, and on a channel
								// whose absolute timecode was still 0 it is also stored as the
								// per-channel timecode.
								amfObj.setAbsTimecodeShort(parseTimecode);
								if (prevAbsTimecode == 0L)
									amfObj.setTimecode(parseTimecode);
								timecodeMode = JSON.endsWith("", 56 + 71);
							}
						}
						else
						{
							// Headers of 1, 4 or 8 bytes carry a delta that is added to the
							// running absolute timecode.
							amfObj.incAbsTimecode(parseTimecode);
							timecodeMode = Base64.lastIndexOf(37 + 42, "");
						}
					}
				}


				List chunkList = null;
				boolean handleFunction = false;
				amfObj.addChunk(requestBuffer, requestBufferOffset, chunkSize);
				
				amfObj.incByteContainerLevel(chunkSize);
				// Once the container holds getSize() bytes the message is complete; its first
				// chunk is kept for control parsing and the container and extended flag are reset
				// for the next message.
				handleFunction = amfObj.isByteContainerFull();
				if (handleFunction)
				{
					chunkList = amfObj.getChunks();
					if (chunkList.size() > 0)
						nextChunk = (AMFObjChunk) chunkList.get(0);
					else
						nextChunk = null;
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}

				if (handleFunction)
				{
					// Audio (8), video (9) and data (18, 15) messages with a positive source go to
					// a media stream; the connection's target stream, when set, takes precedence
					// over the stream map, and a lookup happens only when the source changes.
					if (type == 8 || type == 9 || type == 18 || type == 15)
					{
						if (nStreamSrc > 0)
						{
							if (nStreamSrc != lastStreamSrc)
							{
								IMediaStream tmpStream = ((NetConnection) connection).getTargetStream();
								stream = (tmpStream != null ? tmpStream : streams.getStream(connection, nStreamSrc));
							}
							if (stream != null)
							{
								lastStreamSrc = nStreamSrc;

								int setChunkSize = amfObj.getSize();
								if (type == 8)
								{
									stream.setAudioSize(setChunkSize);
									stream.setAudioTC(amfObj.getAbsTimecode());
									stream.startAudioPacket();
								
									Iterator it = chunkList.iterator();
									while (it.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk) it.next();
										stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection) connection).incrementMediaInBytes(chunk.len);
									}
									
								}
								else if (type == 9)
								{
									stream.setVideoSize(setChunkSize);
									stream.setVideoTC(amfObj.getAbsTimecode());
									stream.startVideoPacket();
									
									Iterator it = chunkList.iterator();
									while (it.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk) it.next();
										stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection) connection).incrementMediaInBytes(chunk.len);
									}
								}
								else if (type == 18 || type == 15)
								{
									stream.setDataType(type);
									stream.setDataSize(setChunkSize);									
									stream.setDataTC(amfObj.getAbsTimecode());
									stream.startDataPacket();
									Iterator it = chunkList.iterator();
									while (it.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk) it.next();
										stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
										((NetConnection) connection).incrementMediaInBytes(chunk.len);
									}
								}
							}
							else
							{
								// Resetting the cache forces a fresh lookup for the next message
								// even from the same source.
								lastStreamSrc = -1;
							}
						}
					}
				}

				if (handleFunction)
				{
					// Types 18 and 15 pass this test, so data messages reach both the stream above
					// and the function handling below.
					if (type != 8 && type != 9)
					{
						if (type == 1)
						{
							// The new chunk size is read from the start of the body and stored on
							// the connection; the local copy also governs the remaining chunks
							// parsed in this call.
							if (nextChunk != null)
								receiveChunkSize = BufferUtils.byteArrayToInt(nextChunk.buffer, nextChunk.offset);
							connection.setReceiveChunkSize(receiveChunkSize);
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.lastIndexOf(512 / 158, "") + receiveChunkSize);
						}
						else if (type == 3)
						{
							int bytes = 0;
							if (nextChunk != null)
								bytes = BufferUtils.byteArrayToInt(nextChunk.buffer, nextChunk.offset);
						}
						else if (type == 4)
						{
							// The first two body bytes give the control code; codes 3, 6 and 7 are
							// handled and the rest are ignored.
							int control = 0;
							if (nextChunk != null)
								control = BufferUtils.byteArrayToInt(nextChunk.buffer, nextChunk.offset, 2);

							if (control == 3)
							{
								int streamId = 0;
								int bufferLength = 0;
								if (nextChunk != null)
								{
									streamId = BufferUtils.byteArrayToInt(nextChunk.buffer, nextChunk.offset + 2, 4);
									bufferLength = BufferUtils.byteArrayToInt(nextChunk.buffer, nextChunk.offset + 6, 4);
								}

								// A four-item AMF command (a name, 0.0, null and the buffer
								// length) is built and dispatched at once as a type-20 function on
								// the given stream.
								AMFDataList requestBytes = new AMFDataList();
								requestBytes.add(new AMFDataItem(Base64.lastIndexOf(-59 - -6, "")));
								requestBytes.add(new AMFDataItem(0.0));
								requestBytes.add(new AMFDataItem()); // NULL
								requestBytes.add(new AMFDataItem((double) bufferLength));

								byte[] responseData = requestBytes.serialize();

								RequestFunction function = new RequestFunction();
								function.setSize(responseData.length);
								function.setSrc(streamId);
								function.setType(20);
								function.setTimecode(amfObj.getAbsTimecode());
								function.setWmsNumber(parseCID);
								function.addData(responseData, 0, responseData.length);

								List messages = new ArrayList();
								messages.add(function);
								NetConnectionProcessFunctions.processFunctions(connection, messages);
							}
							else if (control == 6)
							{
								int pingValue = 0;
								if (nextChunk != null)
									pingValue = BufferUtils.byteArrayToInt(nextChunk.buffer, nextChunk.offset + 2, 4);

								// The reply ends with pingValue in big-endian order, so 0x01020304
								// yields final bytes 1, 2, 3, 4; it is queued on the connection's
								// response functions rather than sent here.
								byte[] clientPingResponse = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte)(0xff & (pingValue >> 24)), (byte)(0xff & (pingValue >> 16)), (byte)(0xff & (pingValue >> 8)), (byte)(0xff & pingValue) };

								ResponseFunction respFunction = new ResponseFunction(connection);
								respFunction.addBytes(clientPingResponse);
								connection.getRespFunctions().add(respFunction);
							}
							else if (control == 7)
							{
								int pingValue = 0;
								if (nextChunk != null)
									pingValue = BufferUtils.byteArrayToInt(nextChunk.buffer, nextChunk.offset + 2, 4);

								connection.handlePingResult(pingValue, true);
							}
						}
						else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
						{
							RequestFunction function = (RequestFunction) pendingFunctions.get(new Integer(parseCID));

							// A command of size zero or less is an error; the first occurrence
							// closes the connection and ends the loop.
							if (amfObj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(113 + 49, "") + type + JSON.endsWith("", 699 / 125) + amfObj.getSize());
								if (!error)
								{
									closeConnection(connection);
									error = true;
									break;
								}
								
							}

							if ((function == null) || true)
							{
								// A new RequestFunction takes the message's size, source, type,
								// absolute timecode and channel, is filled with every chunk,
								// handed to processFunctions and then removed from responses and
								// pendingFunctions.
								function = new RequestFunction();
								function.setSize(amfObj.getSize());
								function.setSrc(amfObj.getSrc());
								function.setType(type);
								function.setTimecode(amfObj.getAbsTimecode());
								function.setWmsNumber(parseCID);
								pendingFunctions.put(new Integer(parseCID), function);

								if (amfObj.getSize() > 0)
									responses.add(function);
							}

							if (function != null)
							{
								Iterator it = chunkList.iterator();
								while (it.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk) it.next();
									function.addData(chunk.buffer, chunk.offset, chunk.len);
								}
								if (handleFunction)
								{
									List fMessage = new ArrayList();
									fMessage.add(function);
									NetConnectionProcessFunctions.processFunctions(connection, fMessage);

									responses.remove(function);
									pendingFunctions.remove(new Integer(parseCID));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(433 / 88, ""));
							}
						}
					}
				}

				// The offset moves past the chunk body, and the loop ends once the buffer end is
				// reached.
				requestBufferOffset += chunkSize;

				if (requestBufferOffset >= requestBufferLen)
					break;
			}

			
			// Unparsed bytes are saved with the channel to resume; if everything was consumed
			// mid-body on a protocol-4 channel, only that channel is saved.
			if (requestBufferOffset < requestBufferLen)
			{
				connection.setLeftOverData(requestBuffer, requestBufferOffset, requestBufferLen - requestBufferOffset,leftOverCID);
			}
			else
			{
				if (leftOverCID>=0)
				{
					connection.setLeftOverData(null, 0, 0,leftOverCID);
				}
			}
			
			// Functions still partial are moved from responses onto the connection, keyed by
			// channel, and the next call picks them up again.
			i = responses.iterator();
			while (i.hasNext())
			{
				RequestFunction f = (RequestFunction)i.next();
				if (f.isPartial())
				{
					connection.addPartialFunction(new Integer(f.getWmsNumber()),f);
					i.remove();
				}

			}			

		}
		catch (Exception e)
		{
			// Exceptions are logged and printed, not rethrown, so the caller gets no signal.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.lastIndexOf(30 - 26, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
            buffer.release();
		}

	}
}
