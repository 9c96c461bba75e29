/*
 * Drives LiveMediaStreamReceiver as an RTMP client against a scripted origin. Each test gets a
 * fresh receiver whose session is a proxy that records every written buffer; it feeds hand-built
 * server bytes through onData and checks those writes and the audio passed to the test stream. The
 * first test follows the order the receiver needs: C0C1, then C2 and connect after S0S1S2,
 * createStream after the connect result, play after the createStream result, and audio on the
 * played stream id. The other tests cover chunk reassembly across reads, extended timestamps and
 * the ping reply.
 */
package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stream-to-stream media caster playing a stream of an RTMP origin: handshake, connect, createStream, play,
 * and the origin's audio published into the caster's stream.
 */
public class LiveMediaStreamReceiverTest
{
	private static final String VHOST = "livemediastreamreceivertest";
	private static File home = null;
	private static IVHost vhost = null;

	private IApplicationInstance appInstance = null;
	private LiveMediaStreamReceiver receiver = null;
	private AudioStream stream = null;
	/**
	 * Every buffer the proxy session is asked to write, in order. Index 0 is the client handshake
	 * sent by startHandshake, since each test starts with a new receiver.
	 */
	private List<byte[]> written = new ArrayList<byte[]>();

	// the caster's stream as far as this test looks: the audio handed to it
	static class AudioStream extends MediaStreamDisconnected
	{
		ByteArrayOutputStream audio = new ByteArrayOutputStream();

		public void addAudioData(byte[] data, int offset, int size)
		{
			audio.write(data, offset, size);
		}
	}

	/**
	 * One virtual host for the class, rooted in a temp directory that holds a live application
	 * folder created before init.
	 */
	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "live").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "live").delete();
		home.delete();
	}

	@Before
	public void startReceiver()
	{
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		stream = new AudioStream();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());

		receiver = new LiveMediaStreamReceiver();
		receiver.setAppInstance(appInstance);
		receiver.setStream(stream);
		LiveMediaStreamURL url = new LiveMediaStreamURL();
		url.setDomain("127.0.0.1");
		url.setApplication("origin");
		url.setStreamName("camera");
		receiver.setURL(url);

		// A dynamic proxy stands in for the network session. Write calls copy the buffer's
		// remaining bytes into written, methods returning boolean answer false, and every other
		// call returns null.
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[]{IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("write"))
				{
					ByteBuffer buffer = (ByteBuffer)args[0];
					byte[] bytes = new byte[buffer.remaining()];
					buffer.get(bytes);
					written.add(bytes);
				}
				return method.getReturnType() == boolean.class ? (Object)false : null;
			}
		});
		receiver.startHandshake(session);
	}

	// one message in a single chunk (fmt 0)
	private static byte[] message(int csid, int type, int timecode, int streamId, byte[] payload)
	{
		// Builds a 12 byte type 0 header: a one byte basic header with fmt 0 (so csid must be
		// below 64), 3 byte big-endian timestamp and length, the type id, and a 4 byte
		// little-endian message stream id. The payload follows in one piece.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(csid);
		out.write(timecode >> 16);
		out.write(timecode >> 8);
		out.write(timecode);
		out.write(payload.length >> 16);
		out.write(payload.length >> 8);
		out.write(payload.length);
		out.write(type);
		out.write(streamId);
		out.write(streamId >> 8);
		out.write(streamId >> 16);
		out.write(streamId >> 24);
		out.write(payload, 0, payload.length);
		return out.toByteArray();
	}

	// the AMF body of a message the caster wrote (128 byte chunks)
	private static AMFDataList command(byte[] message)
	{
		// Byte 7 of the header is the type id, 20 for an AMF0 command.
		assertEquals(20, message[7]);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// p walks the bytes after the 12 byte header while n counts payload bytes. After every 128
		// payload bytes, the 1 byte fmt 3 header that starts the next chunk is skipped.
		for (int p = 12, n = 0; p < message.length; p++, n++)
		{
			if (n > 0 && n % 128 == 0)
				p++;
			body.write(message[p]);
		}
		byte[] bytes = body.toByteArray();
		return new AMFDataList(bytes, 0, bytes.length);
	}

	private static AMFDataList result(double txn, AMFDataItem value)
	{
		// Holds '_result', the transaction id being answered, an empty item in place of the
		// command object, then the returned value.
		AMFDataList result = new AMFDataList();
		result.add("_result");
		result.add(txn);
		result.add(new AMFDataItem());
		result.add(value);
		return result;
	}

	private void receive(byte[] bytes)
	{
		receiver.onData(ByteBuffer.wrap(bytes));
	}

	private byte[] handshake()
	{
		// S0, S1 and S2 in one buffer: version byte 3, then two 1536 byte blocks filled from a
		// fixed seed, so every run sends the same bytes.
		byte[] s0s1s2 = new byte[1 + 2 * 1536];
		new Random(7).nextBytes(s0s1s2);
		s0s1s2[0] = 3;
		return s0s1s2;
	}

	@Test
	public void playsTheOriginStreamIntoItsStream()
	{
		// C0 and C1 go out in a single write: version 3 and 1536 bytes.
		assertEquals(1537, written.get(0).length);
		assertEquals(3, written.get(0)[0]);

		byte[] s0s1s2 = handshake();
		receive(s0s1s2);
		byte[] s1 = new byte[1536];
		System.arraycopy(s0s1s2, 1, s1, 0, 1536);
		// C2 must echo S1.
		assertArrayEquals(s1, written.get(1));

		AMFDataList connect = command(written.get(2));
		assertEquals("connect", connect.getString(0));
		AMFDataObj params = (AMFDataObj)connect.get(2);
		assertEquals("origin", params.getString("app"));
		// No port was set on the URL, and tcUrl carries 1935.
		assertEquals("rtmp://127.0.0.1:1935/origin", params.getString("tcUrl"));

		// Answering transaction 1, the connect, makes the receiver send createStream.
		receive(message(3, 20, 0, 0, result(1, new AMFDataItem()).serialize()));
		assertEquals("createStream", command(written.get(3)).getString(0));

		// The createStream result hands back stream id 5.
		receive(message(3, 20, 0, 0, result(2, new AMFDataItem(5)).serialize()));
		AMFDataList play = command(written.get(4));
		assertEquals("play", play.getString(0));
		assertEquals("camera", play.getString(3));
		// Byte 8 is the low byte of the little-endian message stream id, so play goes out on
		// stream 5.
		assertEquals(5, written.get(4)[8]);

		byte[] audio = {(byte)0xaf, 1, 0x21, 0x10, 4, 0x60};
		// Audio (type 8) on stream 5 at timecode 1000 must reach the stream byte for byte.
		receive(message(4, 8, 1000, 5, audio));
		assertArrayEquals(audio, stream.audio.toByteArray());
		assertEquals(1000, stream.getAudioTC());
	}

	@Test
	public void joinsMessagesSplitIntoChunksAndReads()
	{
		receive(handshake());

		// Set Chunk Size (type 1) on chunk stream 2 with value 64. It is received before the split
		// message so that message is cut at 64 bytes.
		byte[] setChunkSize = message(2, 1, 0, 0, new byte[]{0, 0, 0, 64});
		byte[] audio = new byte[150];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte)i;
		// 150 bytes in chunks of 64: a header, 64 bytes, then fmt 3 headers (0xc4) before each further chunk
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		byte[] first = message(4, 8, 40, 1, audio);
		chunks.write(first, 0, 12 + 64);
		chunks.write(0xc4);
		chunks.write(audio, 64, 64);
		chunks.write(0xc4);
		chunks.write(audio, 128, 22);
		byte[] bytes = chunks.toByteArray();

		receive(setChunkSize);
		// The first 30 bytes hold only part of the first chunk, so no audio may be handed on yet.
		receive(Arrays.copyOfRange(bytes, 0, 30));
		assertEquals(0, stream.audio.size());
		receive(Arrays.copyOfRange(bytes, 30, bytes.length));
		assertArrayEquals(audio, stream.audio.toByteArray());
		assertEquals(40, stream.getAudioTC());
	}

	@Test
	public void joinsChunksOfAMessageWithAnExtendedTimestamp()
	{
		receive(handshake());

		byte[] audio = new byte[150];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte)i;
		// a timestamp past 24 bits (about 4.7 hours): 0xffffff in the header, then 4 bytes of extended timestamp
		// after it and after each fmt 3 header of the same message
		byte[] extended = {1, 0, 0, 0};
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		// Only the 12 byte header is taken from message(), with the timestamp field at 0xffffff.
		// The payload then follows in chunks at the default size of 128: 128 bytes, then 22.
		chunks.write(message(4, 8, 0xffffff, 1, audio), 0, 12);
		chunks.write(extended, 0, 4);
		chunks.write(audio, 0, 128);
		chunks.write(0xc4);
		chunks.write(extended, 0, 4);
		chunks.write(audio, 128, 22);

		receive(chunks.toByteArray());
		assertArrayEquals(audio, stream.audio.toByteArray());
		// The extended timestamp bytes 01 00 00 00, read big-endian, are 0x1000000.
		assertEquals(0x1000000, stream.getAudioTC());
	}

	@Test
	public void answersAPing()
	{
		receive(handshake());
		int before = written.size();
		// User control (type 4) event 6 with 4 timestamp bytes.
		receive(message(2, 4, 0, 0, new byte[]{0, 6, 1, 2, 3, 4}));
		byte[] pong = written.get(before);
		assertEquals(4, pong[7]);
		// The reply is type 4 event 7 carrying the same 4 bytes.
		assertArrayEquals(new byte[]{0, 7, 1, 2, 3, 4}, Arrays.copyOfRange(pong, 12, 18));
	}
}
