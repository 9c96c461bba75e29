/*
 * Declares what a network connection object must offer. Callers make remote calls whose results
 * arrive through listener objects instead of return values. The connection tracks its registered
 * and published media streams, chunk sizes and object encoding, and keeps leftover bytes and
 * partial request functions between packets. It also exposes hooks for idle handling, pings,
 * validation and I/O counters, but sets no call order itself.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public ResponseFunctions getRespFunctions();

	/**
	 * The result of the connect attempt reaches the caller only through resultListener, since the
	 * method returns nothing.
	 */
	public void connect(String url, int clientId, int nsid, INetConnectionCallResult resultListener);

	/**
	 * Extra call arguments are passed as varargs after the AMFDataObj that carries the connect
	 * information.
	 */
	public void callConnect(INetConnectionCallResult resultListener, AMFDataObj connectInfoObj, Object... args);

	public void call(String url, INetConnectionCallResult resultListener, Object... args);

	/**
	 * This overload is the same as the URL-only call, but also ties the call to a given media
	 * stream.
	 */
	public void call(String url, IMediaStream stream, INetConnectionCallResult resultListener, Object... args);

	public MediaStreamMap getStreams();

	public void setStreams(MediaStreamMap streams);

	public int getHandshake();

	public void setHandshake(int handshake);

	public INetConnectionCallResult getHandshakeResult();

	public void setHandshakeResult(INetConnectionCallResult handshakeResult);

	public byte[] getLeftOverData();

	public int getLeftOverCID();

	/**
	 * This overload also records a chunk id, which getLeftOverCID reads back. The three-argument
	 * form takes no such id.
	 */
	public void setLeftOverData(byte[] leftOverData, int offset, int length, int leftOverCID);

	public void setLeftOverData(byte[] leftOverData, int offset, int length);

	public void clearLeftOverData();

	public boolean isLeftOverData();

	/**
	 * The map is raw, with no type parameters. Entries added through addPartialFunction use an
	 * Integer chunk id as the key and a RequestFunction as the value.
	 */
	public Map getPartialFunctions();

	public void setPartialFunctions(Map partialFunctions);

	public void clearPartialFunctions();

	public void addPartialFunction(Integer partialFunctionCID, RequestFunction requestFunction);

	/**
	 * A raw List, so callers must cast its elements themselves.
	 */
	public List getReqAMFObjs();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public int getSendChunkSize();

	public void setSendChunkSize(int sendChunkSize);

	public String getStreamType();

	public void setStreamType(String streamType);

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public NetConnectionCallResults getCallResults();

	public void handleCallback(RequestFunction requestFunction);

	public void unregisterCallback(String method);

	public void registerCallback(String method, INetConnectionCallback callbackResult);

	public void close();

	public IApplicationInstance getAppInstance();

	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public void packetComplete();

	public AMFObj getResponseAMFObj(int callerType);

	public INetConnectionIdle getIdleHandler();

	public void setIdleHandler(INetConnectionIdle idleHandler);

	public int getIdleFrequency();

	public void setIdleFrequency(int idleFrequency);

	/**
	 * Returns an int id. handlePingResult takes an int id and a boolean status, so a returned id
	 * can be matched to a later result.
	 */
	public int ping(INetConnectionPingResult pingCallback);

	public void handlePingResult(int pingId, boolean status);

	public void checkPingTimeout();

	public void doIdle();

	public long getLastIdlePingTime();

	public void setLastIdlePingTime(long lastIdlePingTime);

	public void checkLastIdlePing();

	public long getTotalInBytes();

	public long getNextConfirmBytesReceived();

	public void setNextConfirmBytesReceived(long l);

	/**
	 * Returns a long, the same type that getNextConfirmBytesReceived and
	 * setNextConfirmBytesReceived use.
	 */
	public long incrementNextConfirmBytesReceived();

	/**
	 * Encoding is set and read as an int through setObjectEncoding and getObjectEncoding. These
	 * two boolean checks test for specific encodings.
	 */
	public boolean isObjectEncodingAMF3();

	public boolean isObjectEncodingAMF0();

	public void setObjectEncoding(int objEncode);

	public int getObjectEncoding();

	public int getRespAFMIndex(IMediaStream stream);

	/**
	 * The audio, video and data response objects are each looked up per stream, in the same way as
	 * getRespAFMIndex.
	 */
	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public void removePublishStreams(IMediaStream stream);

	/**
	 * A raw List holding the streams managed by addPublishStreams and removePublishStreams.
	 */
	public List getPublishStreams();

	public void addPublishStreams(IMediaStream stream);

	public INetConnectionPublisher getPublishHandler();

	public void setPublishHandler(INetConnectionPublisher publishHandler);

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	public IOPerformanceCounter getTotalIOPerformanceCounter();

	public IOPerformanceCounter getMediaIOPerformanceCounter();

	public void sendMediaStreamBufferTime(IMediaStream stream, int bufferTime);

	public int getLiveRepeaterCapabilities();

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities);

	public int getProtocol();

	public void setProtocol(int protocol);

	/**
	 * The session is held through a plain getter and setter pair, so the value may be absent until
	 * setWowzSession is called.
	 */
	public WOWZSession getWowzSession();

	public void setWowzSession(WOWZSession wowzSession);
}
