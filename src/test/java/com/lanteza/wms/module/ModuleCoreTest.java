/*
 * Runs ModuleCore's createStream, getClientID and getStreamLength against a real vhost, started
 * once for the class in a temporary home with live and vod folders, and decodes the reply each one
 * queues on the client. call builds the parameters a client sends, and nextResult takes the
 * client's pending output as one RTMP chunk and reads the AMF list inside it. Results follow the
 * command layout: index 1 echoes the transaction id and index 3 holds the value.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server functions a connected client calls (ModuleCore), their results written as RTMP.
 */
public class ModuleCoreTest
{
	private static final String VHOST = "modulecoretest";
	private static File home = null;
	private static VHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory("modulecoretest").toFile();
		new File(home, "live").mkdirs();
		new File(home, "vod").mkdirs();
		vhost = (VHost)VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "live").delete();
		// The files go first because File.delete fails on a directory that still holds entries.
		for (File file : new File(home, "vod").listFiles())
			file.delete();
		new File(home, "vod").delete();
		home.delete();
	}

	private static AMFDataList call(String name, double id)
	{
		AMFDataList params = new AMFDataList();
		// Command name, transaction id, then an empty item in the command object's place;
		// getStreamLength appends its argument after these three.
		params.add(name);
		params.add(id);
		params.add(new AMFDataItem());
		return params;
	}

	/**
	 * The first message the client would be sent (one chunk with a 12 byte header).
	 */
	private static AMFDataList nextResult(Client client)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, client.getSendChunkSize());
		byte[] bytes = out.toByteArray();
		// Bytes 4 to 6 of a 12 byte type 0 chunk header hold the big-endian message length, and
		// byte 7 holds the message type, 20 for an AMF0 command.
		int size = ((bytes[4] & 0xff) << 16) | ((bytes[5] & 0xff) << 8) | (bytes[6] & 0xff);
		assertEquals(20, bytes[7]);
		return new AMFDataList(bytes, 12, size);
	}

	@Test
	public void createStreamAndGetClientID()
	{
		// a stream type, as the vhost's stream types configuration would name one
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		Client client = (Client)vhost.getClient(-1, true);
		client.init(vhost.getApplication("live").getAppInstance("_definst_"));
		client.setStreamType("live");

		ModuleCore.createStream(client, new RequestFunction(), call("createStream", 2));
		AMFDataList result = nextResult(client);
		assertEquals(2, result.getInt(1));
		// The first stream this client creates gets id 1.
		assertEquals(1, result.getInt(3));

		ModuleCore.getClientID(client, new RequestFunction(), call("getClientID", 3));
		result = nextResult(client);
		assertEquals(3, result.getInt(1));
		assertEquals(client.getClientId(), result.getInt(3));
	}

	@Test
	public void getStreamLengthOfEachStreamInAList() throws Exception
	{
		// an MP3 reader for the default stream extension (its name is hidden, "" here), its files in the vod folder
		MediaReaderItem reader = new MediaReaderItem("mp3", MediaStreamFilePlayTest.FileMP3Reader.class.getName());
		reader.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("", reader);
		IApplicationInstance appInstance = vhost.getApplication("vod").getAppInstance("_definst_");
		// Points the instance's stream storage at vod, where the files below are written, so the
		// names in the request resolve to them.
		appInstance.setStreamStorageDir(new File(home, "vod").getAbsolutePath());
		// ten and twenty 128 kbit/s 44100 Hz stereo frames of 417 bytes: 261 and 522 ms
		byte[] frame = {(byte)0xff, (byte)0xfb, (byte)0x90};
		for (int n = 10; n <= 20; n += 10)
		{
			byte[] bytes = new byte[n * 417];
			for (int i = 0; i < n; i++)
				System.arraycopy(frame, 0, bytes, i * 417, frame.length);
			Files.write(new File(home, "vod/song" + n + ".mp3").toPath(), bytes);
		}
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);

		AMFDataList params = call("getStreamLength", 4);
		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "song10");
		names.put("1", "song20");
		params.add(names);
		ModuleCore.getStreamLength(client, new RequestFunction(), params);
		// The reply's value is an array with one length for each requested name, in the order of
		// the mixed array's keys.
		AMFDataArray lengths = (AMFDataArray)nextResult(client).get(3);
		assertEquals(2, lengths.size());
		// Lengths come back in seconds, and a delta of 0.0 demands exact values: 20 * 1152 / 44100
		// = 0.5224 s shows up as 0.522, the whole milliseconds divided by 1000.
		assertEquals(0.261, ((AMFDataItem)lengths.get(0)).doubleValue(), 0.0);
		assertEquals(0.522, ((AMFDataItem)lengths.get(1)).doubleValue(), 0.0);
	}
}
