/*
 * init publishes a clientless stream under the caster id, resolves the source URL and queues a
 * Reconnector on the host's handler pool, which waits and then opens a connection. When the
 * session opens, SessionHandler sends the handshake. onData finishes the handshake, sends connect
 * and splits the incoming bytes into chunks, then messages. Command replies drive connect, then
 * createStream, then play, and audio, video and data messages are fed into the published stream. A
 * closed session queues another reconnect while a URL is set; shutdown clears the URL to end that
 * loop. The session, the parse state and the URL are shared across threads under the inherited
 * lock.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

// The stream-to-stream media caster: it plays a live stream of another server over RTMP and publishes what comes
// in as a stream of this application instance.
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterDataReceiver
{
	/**
	 * Size of each of C1, S1 and S2; C0 and S0 are one extra byte.
	 */
	public static final int HANDSHAKESIZE = 1536;
	/**
	 * Incoming chunks use this size until the peer sends a set-chunk-size message; outgoing
	 * messages always use it.
	 */
	public static final int DEFAULTCHUNKSIZE = 128;
	/**
	 * Transaction ids sent with connect and createStream; handleCommand matches _result replies by
	 * these values.
	 */
	public static final int TXN_CONNECT = 1;
	public static final int TXN_CREATESTREAM = 2;

	/**
	 * Per-chunk-stream state: header values that later compressed headers reuse, plus the message
	 * being assembled. message is null between messages, and level counts the bytes filled so far.
	 */
	class ChunkStream
	{
		long timecode = 0;
		long delta = 0;
		int length = 0;
		int type = 0;
		int streamId = 0;
		byte[] message = null;
		int level = 0;
		boolean extended = false;
	}

	class SessionHandler extends MediaCasterSessionHandler
	{
		SessionHandler()
		{
			super(LiveMediaStreamReceiver.this, LiveMediaStreamReceiver.this);
		}

		@Override
		public void sessionOpened(IoSession session)
		{
			super.sessionOpened(session);
			startHandshake(session);
		}
	}

	/**
	 * The delay is at least 100 ms. Any exception, including an interrupt during the sleep, is
	 * logged and ends the attempt.
	 */
	class Reconnector implements Runnable
	{
		public void run()
		{
			try
			{
				int delay = Math.max(getReconnectDelay(System.currentTimeMillis()), 100);
				Thread.sleep(delay);
				connect();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).error(getContextStr() + " " + e.toString());
			}
		}
	}

	/**
	 * While null, connect does nothing and sessionClosed does not reconnect.
	 */
	private LiveMediaStreamURL url = null;
	private SessionHandler sessionHandler = new SessionHandler();
	/**
	 * Keeps at most one Reconnector queued; connect clears it as it starts, so a failed attempt
	 * can queue the next one.
	 */
	private boolean reconnectPending = false;

	private IoSession session = null;
	private boolean handshakeDone = false;
	/**
	 * Received bytes not yet parsed. A chunk that has not fully arrived stays here until a later
	 * onData call completes it.
	 */
	private byte[] inBuffer = new byte[0];
	private int inChunkSize = DEFAULTCHUNKSIZE;
	private Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();
	/**
	 * Counts every byte received on the session, handshake included, for acknowledgements;
	 * windowAckSize keeps its default until the peer sends a type 5 message.
	 */
	private long bytesIn = 0;
	private long lastAckBytes = 0;
	private long windowAckSize = 2500000;

	public LiveMediaStreamReceiver()
	{
		mediaCasterType = MEDIACASTERTYPE_LIVEREPEATER;
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String mediaCasterExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, mediaCasterExt);

		LiveMediaStreamContext context = new LiveMediaStreamContext();
		context.loadSettings(getProperties());
		// The properties fall back to the inherited timeout values when they are not set.
		setStreamTimeout(context.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(context.reconectWaitTime.get(reconnectWaitTime));

		MediaStreamMap streams = appInstance.getStreams();
		// The stream is created and published before any connection exists, so it exists under the
		// caster id even while the source is unreachable.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setName(mediaCasterId);
		stream.setExt(mediaCasterExt);
		streams.notifyPlayPublish(stream);
		stream.startPublishing();
		stream.notifyActionPublish(mediaCasterId, false, false);
		setStream(stream);

		String source = ((ApplicationInstance)appInstance).internalResolveStreamAlias(mediaCasterDef.idStringToName(mediaCasterId), this);
		setURL(LiveMediaStreamURL.decodeSingleURL(source, true));
		// A URL that cannot be decoded leaves url null, and then no connection is ever attempted.
		if (url != null)
			scheduleReconnect();
	}

	// the origin this caster plays from
	public void setURL(LiveMediaStreamURL url)
	{
		synchronized(lock)
		{
			this.url = url;
		}
	}

	private void scheduleReconnect()
	{
		// The check and the set happen together under the lock, so a connect failure and a close
		// racing each other queue only one Reconnector. The pool call is made outside the lock.
		synchronized(lock)
		{
			if (reconnectPending)
				return;
			reconnectPending = true;
		}
		getVHost().getHandlerThreadPool().execute(new Reconnector());
	}

	private void connect()
	{
		LiveMediaStreamURL connectURL = null;
		// Takes a snapshot of url, so a shutdown that clears it afterwards does not affect this
		// attempt.
		synchronized(lock)
		{
			reconnectPending = false;
			connectURL = url;
		}
		if (connectURL == null)
			return;

		long connectTime = System.currentTimeMillis();
		setConnectLastAttempt(connectTime);
		resetStreamTimeout();
		((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(this);

		// Rounds the millisecond timeout up to whole seconds: 1500 gives 2 and 0 gives 0.
		int timeout = (getMediaCasterDef().getConnectionTimeout() + 999) / 1000;
		IoSession newSession = ((VHost)getVHost()).getMediaCasterConnection().connect(sessionHandler, connectURL.getDomain(), connectURL.getPort(), timeout);
		// A failed connect queues another attempt, so retries go on until the URL is cleared.
		if (newSession == null)
		{
			((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(this);
			scheduleReconnect();
			return;
		}
		setConnectLastSuccess(connectTime);
		addSession(newSession);
		((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(this);
	}

	// C0 and C1 of the RTMP handshake
	public void startHandshake(IoSession session)
	{
		// A new session starts from its first byte, so all parse and acknowledgement state is
		// reset before any reply can arrive.
		synchronized(lock)
		{
			this.session = session;
			handshakeDone = false;
			inBuffer = new byte[0];
			inChunkSize = DEFAULTCHUNKSIZE;
			chunkStreams.clear();
			bytesIn = 0;
			lastAckBytes = 0;
		}

		byte[] c0c1 = new byte[HANDSHAKESIZE + 1];
		new Random().nextBytes(c0c1);
		// C0 is version 3; C1 then holds the time in seconds, big-endian, four zero bytes, and
		// random bytes for the rest.
		c0c1[0] = 3;
		int time = (int)(System.currentTimeMillis() / 1000);
		c0c1[1] = (byte)(time >> 24);
		c0c1[2] = (byte)(time >> 16);
		c0c1[3] = (byte)(time >> 8);
		c0c1[4] = (byte)time;
		for (int i = 5; i < 9; i++)
			c0c1[i] = 0;
		write(c0c1);
	}

	public void onData(ByteBuffer data)
	{
		// The bytes are copied out of the MINA buffer before locking; each call then builds a new
		// array of the unparsed bytes plus the new ones.
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);

		synchronized(lock)
		{
			byte[] buffer = new byte[inBuffer.length + bytes.length];
			System.arraycopy(inBuffer, 0, buffer, 0, inBuffer.length);
			System.arraycopy(bytes, 0, buffer, inBuffer.length, bytes.length);
			inBuffer = buffer;
			bytesIn += bytes.length;

			int pos = 0;
			if (!handshakeDone)
			{
				// S0, S1 and S2; C2 echoes S1
				if (inBuffer.length < 1 + 2 * HANDSHAKESIZE)
					return;
				byte[] c2 = new byte[HANDSHAKESIZE];
				System.arraycopy(inBuffer, 1, c2, 0, HANDSHAKESIZE);
				write(c2);
				handshakeDone = true;
				pos = 1 + 2 * HANDSHAKESIZE;
				// connect is sent right after C2, in the same locked step, so it always follows
				// the handshake.
				sendConnect();
			}

			int used = 0;
			// Parses whole chunks until one is incomplete; the leftover bytes are kept for the
			// next call.
			while ((used = readChunk(pos)) > 0)
				pos += used;

			byte[] rest = new byte[inBuffer.length - pos];
			System.arraycopy(inBuffer, pos, rest, 0, rest.length);
			inBuffer = rest;

			// Acknowledges with the total byte count on chunk stream 2 once a full window has
			// arrived since the last acknowledgement. With the default window, the first ack goes
			// out on the call that brings bytesIn to 2500000 or more.
			if (bytesIn - lastAckBytes >= windowAckSize)
			{
				lastAckBytes = bytesIn;
				writeMessage(2, 3, 0, 0, int32(bytesIn));
			}
		}

		IMediaStream stream = getStream();
		// Counts one message per onData call, however many chunks it held.
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesIn(bytes.length, 1);
	}

	// reads one chunk at pos; returns the bytes it took, or 0 when the chunk is not all there yet
	private int readChunk(int pos)
	{
		int avail = inBuffer.length - pos;
		if (avail < 1)
			return 0;
		int b0 = inBuffer[pos] & 0xff;
		// The top two bits give the header format and the low six bits the chunk stream id; 0 and
		// 1 mean the id continues in one or two more bytes.
		int fmt = b0 >> 6;
		int csid = b0 & 0x3f;
		int p = pos + 1;
		if (csid == 0 || csid == 1)
		{
			if (avail < (csid == 0 ? 2 : 3))
				return 0;
			// Extended ids add 64, and the second byte is the high byte: bytes 0x10 0x02 give 64 +
			// 16 + 512 = 592.
			int id = 64 + (inBuffer[p++] & 0xff);
			if (csid == 1)
				id += (inBuffer[p++] & 0xff) * 256;
			csid = id;
		}

		// Message header sizes for formats 0 to 3; format 3 takes every field from the chunk
		// stream's state.
		int headerSize = fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
		if (inBuffer.length - p < headerSize)
			return 0;

		ChunkStream cs = chunkStreams.get(csid);
		// A new ChunkStream is put in the map only once the whole chunk is present, so an
		// incomplete chunk leaves the state as it was and is parsed again later.
		if (cs == null)
			cs = new ChunkStream();

		// The time field is absolute in format 0 and a delta in formats 1 and 2; format 3 repeats
		// the last delta.
		long time = headerSize > 0 ? uint(p, 3) : cs.delta;
		int length = fmt <= 1 ? (int)uint(p + 3, 3) : cs.length;
		int type = fmt <= 1 ? inBuffer[p + 6] & 0xff : cs.type;
		// The message stream id is little-endian, unlike the other header fields.
		int streamId = fmt == 0 ? (int)(uint(p + 7, 1) | (uint(p + 8, 1) << 8) | (uint(p + 9, 1) << 16) | (uint(p + 10, 1) << 24)) : cs.streamId;
		p += headerSize;
		// 0xffffff marks a 4-byte extended timestamp. Format 3 inherits the flag and skips those 4
		// bytes without reading them.
		boolean extended = headerSize > 0 ? time == 0xffffff : cs.extended;
		if (extended)
		{
			if (inBuffer.length - p < 4)
				return 0;
			if (headerSize > 0)
				time = uint(p, 4);
			p += 4;
		}

		// Takes the smaller of the chunk size and the bytes still missing from the message: a
		// 300-byte message at chunk size 128 arrives as 128, 128 and 44.
		int chunkLength = Math.min(inChunkSize, length - (cs.message == null ? 0 : cs.level));
		if (inBuffer.length - p < chunkLength)
			return 0;

		chunkStreams.put(csid, cs);
		cs.extended = extended;
		if (cs.message == null)
		{
			// Format 0 sets the timecode outright; other formats add their delta to the previous
			// timecode.
			cs.timecode = fmt == 0 ? time : cs.timecode + time;
			if (fmt != 0)
				cs.delta = time;
			cs.length = length;
			cs.type = type;
			cs.streamId = streamId;
			cs.message = new byte[length];
			cs.level = 0;
		}
		System.arraycopy(inBuffer, p, cs.message, cs.level, chunkLength);
		cs.level += chunkLength;
		p += chunkLength;

		// A complete message is detached before it is handled, so the next chunk on this id starts
		// a new message; handling runs inside onData's lock.
		if (cs.level >= cs.length)
		{
			byte[] message = cs.message;
			cs.message = null;
			handleMessage(cs.type, cs.timecode, message);
		}
		return p - pos;
	}

	private void handleMessage(int type, long timecode, byte[] message)
	{
		switch (type)
		{
			case 1:
				// Set chunk size: the top bit is masked off and the new size applies to the next
				// chunk read.
				inChunkSize = (int)(uint(message, 0, 4) & 0x7fffffff);
				break;
			case 4:
				// ping request: answer with a ping response carrying the same time
				if (message.length >= 6 && uint(message, 0, 2) == 6)
				{
					byte[] pong = new byte[6];
					pong[1] = 7;
					System.arraycopy(message, 2, pong, 2, 4);
					writeMessage(2, 4, 0, 0, pong);
				}
				break;
			case 5:
				// Changes how often onData sends acknowledgements.
				windowAckSize = uint(message, 0, 4);
				break;
			case 20:
				handleCommand(new AMFDataList(message, 0, message.length));
				break;
			case 8:
			case 9:
			case 15:
			case 18:
				// Types 8 and 9 are audio and video; 15 and 18 are data messages. Any other type
				// is dropped.
				handleMedia(type, timecode, message);
				break;
			default:
				break;
		}
	}

	private void handleCommand(AMFDataList command)
	{
		String name = command.getString(0);
		// A command with no transaction id is treated as transaction 0, which matches neither
		// expected reply.
		int txn = command.size() > 1 ? (int)command.getDouble(1) : 0;
		if ("_result".equals(name) && txn == TXN_CONNECT)
		{
			AMFDataList createStream = new AMFDataList();
			createStream.add("createStream");
			createStream.add((double)TXN_CREATESTREAM);
			createStream.add(new AMFDataItem());
			writeMessage(3, 20, 0, 0, createStream.serialize());
		}
		else if ("_result".equals(name) && txn == TXN_CREATESTREAM)
		{
			// The new stream id is at index 3 of the createStream reply; play is sent on that
			// stream, on chunk stream 8.
			int streamId = (int)command.getDouble(3);
			AMFDataList play = new AMFDataList();
			play.add("play");
			play.add(0.0);
			play.add(new AMFDataItem());
			play.add(url.getStreamName());
			play.add(-1000.0);
			writeMessage(8, 20, 0, streamId, play.serialize());
		}
		else if ("_error".equals(name))
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(getContextStr() + " " + command.toString());
			// Closing the session leads, through sessionClosed, to a reconnect while a URL is set.
			forceReset();
		}
	}

	private void handleMedia(int type, long timecode, byte[] message)
	{
		IMediaStream stream = getStream();
		// Empty messages are skipped and do not mark the stream as running.
		if (stream == null || message.length == 0)
			return;

		// Each message goes into the stream as one whole packet, with its absolute timecode.
		switch (type)
		{
			case 8:
				stream.setAudioTC(timecode, true);
				stream.setAudioSize(message.length);
				stream.startAudioPacket();
				stream.addAudioData(message, 0, message.length);
				break;
			case 9:
				stream.setVideoTC(timecode, true);
				stream.setVideoSize(message.length);
				stream.startVideoPacket();
				stream.addVideoData(message, 0, message.length);
				break;
			default:
				stream.setDataType(type);
				stream.setDataTC(timecode, true);
				stream.setDataSize(message.length);
				stream.startDataPacket();
				stream.addDataData(message, 0, message.length);
				break;
		}
		setStreamRunning(true);
	}

	private void sendConnect()
	{
		String app = url.getApplication();
		// The instance name is appended to the application path only when it is set and non-empty,
		// and tcUrl uses the same path.
		if (url.getAppInstance() != null && url.getAppInstance().length() > 0)
			app += "/" + url.getAppInstance();

		AMFDataObj params = new AMFDataObj();
		params.put("app", app);
		params.put("flashVer", "LNX 9,0,124,2");
		params.put("tcUrl", "rtmp://" + url.getDomain() + ":" + url.getPort() + "/" + app);
		params.put("fpad", false);
		params.put("capabilities", 15.0);
		params.put("audioCodecs", 3191.0);
		params.put("videoCodecs", 252.0);
		params.put("videoFunction", 1.0);

		AMFDataList connect = new AMFDataList();
		connect.add("connect");
		connect.add((double)TXN_CONNECT);
		connect.add(params);
		writeMessage(3, 20, 0, 0, connect.serialize());
	}

	// one RTMP message as chunks of the default chunk size
	private void writeMessage(int csid, int type, long timecode, int streamId, byte[] data)
	{
		// Every message goes out with a format 0 header and a one-byte basic header, so csid must
		// be between 2 and 63, and the timecode is not extended. The space allowed is 12 header
		// bytes, the data, and one byte per 128 data bytes. For 256 bytes that is 270, of which
		// 269 are used; the copy below trims the array to the bytes used.
		byte[] out = new byte[12 + data.length + data.length / DEFAULTCHUNKSIZE];
		int p = 0;
		out[p++] = (byte)csid;
		p = put(out, p, timecode, 3);
		p = put(out, p, data.length, 3);
		out[p++] = (byte)type;
		for (int i = 0; i < 4; i++)
			out[p++] = (byte)(streamId >> (8 * i));
		for (int offset = 0; offset < data.length; offset += DEFAULTCHUNKSIZE)
		{
			// Each continuation chunk gets a one-byte format 3 header.
			if (offset > 0)
				out[p++] = (byte)(0xc0 | csid);
			int len = Math.min(DEFAULTCHUNKSIZE, data.length - offset);
			System.arraycopy(data, offset, out, p, len);
			p += len;
		}
		byte[] message = new byte[p];
		System.arraycopy(out, 0, message, 0, p);
		write(message);
	}

	private void write(byte[] data)
	{
		// Reads the field once; data written while there is no session is dropped.
		IoSession writeSession = session;
		if (writeSession != null)
			writeSession.write(ByteBuffer.wrap(data));
	}

	/**
	 * Writes the low size bytes of value big-endian; uint reads them back the same way, unsigned.
	 */
	private static int put(byte[] out, int p, long value, int size)
	{
		for (int i = size - 1; i >= 0; i--)
			out[p++] = (byte)(value >> (8 * i));
		return p;
	}

	private static byte[] int32(long value)
	{
		byte[] out = new byte[4];
		put(out, 0, value, 4);
		return out;
	}

	private long uint(int pos, int size)
	{
		return uint(inBuffer, pos, size);
	}

	private static long uint(byte[] data, int pos, int size)
	{
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | (data[pos + i] & 0xff);
		return value;
	}

	public void sessionOpened(IoSession session)
	{
	}

	public void sessionClosed(IoSession session)
	{
		boolean reconnect = false;
		synchronized(lock)
		{
			// Only the current session's close, with a URL still set, triggers a reconnect, so the
			// close that shutdown causes does not.
			reconnect = isCurrentSession(session) && url != null;
			removeSession(session);
			if (this.session == session)
				this.session = null;
		}
		setStreamRunning(false);
		if (reconnect)
		{
			resetStreamTimecodes();
			scheduleReconnect();
		}
	}

	private void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		// Timecodes are reset only for streams that implement IMediaStreamTimecodeControl.
		if (stream instanceof IMediaStreamTimecodeControl)
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
	}

	@Override
	public void forceReset()
	{
		// Only closes the session; whether a reconnect follows is decided in sessionClosed.
		IoSession lastSession = getLastSession();
		if (lastSession != null)
			lastSession.close();
	}

	// a stream that sent nothing for the stream timeout is connected again
	@Override
	public boolean doWatchdog()
	{
		if (!validateMediaCaster() || streamTimeout <= 0)
			return false;

		IMediaStream stream = getStream();
		// The sequence number of the last packet shows whether anything new arrived; with no
		// packets it is -1, which counts as no progress.
		long lastSeq = stream == null || stream.getPlayPackets().size() == 0 ? -1 : stream.getLastPacket().getSeq();
		long now = System.currentTimeMillis();
		boolean timedOut = false;
		synchronized(lock)
		{
			if (lastSeq >= 0 && lastSeq != streamLastSeq)
			{
				streamLastSeq = lastSeq;
				streamMissingTime = -1;
			}
			else if (streamMissingTime < 0)
				streamMissingTime = now;
			else if (now - streamMissingTime > streamTimeout)
				timedOut = true;
		}
		// resetMediaCaster can refuse the reset, and then the session stays open.
		if (timedOut && resetMediaCaster())
		{
			setStreamTimeoutLastReset(now);
			forceReset();
		}
		return false;
	}

	public void shutdown(boolean immediate)
	{
		synchronized(lock)
		{
			// Clearing the URL first stops the coming close, and any queued Reconnector, from
			// connecting again.
			url = null;
		}
		forceReset();

		IMediaStream stream = getStream();
		if (stream != null)
		{
			// Closes and unpublishes the stream, then removes it from the application's streams so
			// the caster id can be published again.
			stream.close();
			stream.publish();
			stream.stopPublishing();
			stream.notifyActionUnPublish(stream.getName(), false, false);
			appInstance.getStreams().removeStream(stream.getSrc());
			setStream(null);
		}
	}

	// the origin is played whether or not anyone plays this stream
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
}
