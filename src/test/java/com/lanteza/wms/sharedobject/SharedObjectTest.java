/*
 * Drives shared objects as a client would: it encodes shared object messages (type 19), runs them
 * through RequestProcessFunctions, and checks the resulting slots, clients, queued updates and
 * persisted file. One vhost is created over a temporary home for the whole class and shared by all
 * tests. Each test connects a new client to the chat application's _definst_ instance and uses its
 * own object name, so the objects do not collide.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shared objects as a client uses them: a shared object message (use, set a slot, send) carried out
 * by RequestProcessFunctions, the updates sent back, and a persistent object flushed to its file.
 */
public class SharedObjectTest
{
	private static final String VHOST = "sharedobjecttest";
	private static File home = null;
	private static IVHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory("sharedobjecttest").toFile();
		// Creates the chat folder under the home; the tests use the application named chat.
		new File(home, "chat").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
	}

	@AfterClass
	public static void stopVHost() throws Exception
	{
		VHostSingleton.shutdown(VHOST);
		// Sorting the paths in reverse order deletes files before the directories that hold them.
		Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
	}

	/**
	 * One event is encoded as a type byte, a 4-byte big-endian length and the data. For example,
	 * event(1, new byte[0]) gives 01 00 00 00 00.
	 */
	private static byte[] event(int type, byte[] data) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(type);
		out.writeInt(data.length);
		out.write(data);
		return bytes.toByteArray();
	}

	/**
	 * The header is the name as writeUTF (a 2-byte length, then the bytes), then three ints, the
	 * middle one 2 for persistent and 0 otherwise, followed by the events. For example, "room"
	 * with one empty event is 6 + 12 + 5 = 23 bytes, which also becomes the function's size.
	 */
	private static RequestFunction soMessage(String name, boolean persistent, byte[]... events) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(persistent ? 2 : 0);
		out.writeInt(0);
		for (byte[] event : events)
			out.write(event);
		byte[] data = bytes.toByteArray();
		RequestFunction function = new RequestFunction();
		function.setType(19);
		function.setSize(data.length);
		function.addData(data, 0, data.length);
		return function;
	}

	private static Client connect(IApplicationInstance appInstance)
	{
		// Each call creates a new client with id -1, bound to the given application instance.
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		return client;
	}

	@Test
	public void useSetSendAndPersist() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("chat").getAppInstance("_definst_");
		Client client = connect(appInstance);

		ByteArrayOutputStream change = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(change);
		// The slot change is encoded as the slot name in writeUTF form, followed by the
		// AMF-serialized value.
		out.writeUTF("msg");
		out.write(new AMFDataItem("hello").serialize());
		AMFDataList send = new AMFDataList();
		send.add("onMsg");
		send.add("hi all");
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		// The three events are applied in order, 1, 3, then 6 (use, set the slot, send), matching
		// the class description.
		functions.add(soMessage("room", false, event(1, new byte[0]), event(3, change.toByteArray()), event(6, send.serialize())));
		RequestProcessFunctions.processFunctions(vhost, client, functions);

		// false selects the non-persistent holder, which is where "room" was created.
		SharedObject room = (SharedObject)appInstance.getSharedObjects(false).get("room");
		assertNotNull(room);
		assertEquals(1, room.getClients().size());
		assertEquals("hello", ((SharedObjectSlot)room.getSlot("msg")).getData().getValue());
		// the send event was broadcast to the clients of the object
		assertTrue(client.getRespFunctions().isPending());

		// a persistent object writes its slots (AMF3, Base64) to its file
		ISharedObjects persistentObjects = appInstance.getSharedObjects(true);
		// The storage directory must be set before the object is created and flushed, so the file
		// lands at home/scores as checked below.
		persistentObjects.setStorageDir(home.getAbsolutePath());
		functions.clear();
		functions.add(soMessage("scores", true, event(1, new byte[0]), event(3, change.toByteArray())));
		RequestProcessFunctions.processFunctions(vhost, client, functions);
		ISharedObject scores = persistentObjects.get("scores");
		assertNotNull(scores);
		scores.flush();
		File file = new File(home, "scores");
		assertTrue(file.exists());
		String content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The expected value bytes are Base64-encoded with the same encoder and looked for as a
		// substring, so the rest of the file's content does not matter.
		assertTrue(content.contains(Base64.encodeBytes(new byte[] { 17, 6, 11, 'h', 'e', 'l', 'l', 'o' })));
	}

	@Test
	public void newClientOfAnEmptyObjectGetsUseSuccessAndClear() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("chat").getAppInstance("_definst_");
		Client client = connect(appInstance);
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		functions.add(soMessage("lobby", false, event(1, new byte[0])));
		RequestProcessFunctions.processFunctions(vhost, client, functions);
		// Clears the responses queued by the use event, so the output holds only the updates from
		// getClientUpdates.
		client.getRespFunctions().clear();

		// the update for a new client ends with use-success (11) and clear (8), each with no data
		((SharedObject)appInstance.getSharedObjects(false).get("lobby")).getClientUpdates(client);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		client.getRespFunctions().output(sent, 128);
		byte[] bytes = sent.toByteArray();
		// Each event uses the same layout as event(): a type byte and a zero 4-byte length.
		// Math.max keeps the range valid if fewer than 10 bytes were written.
		assertEquals("[11, 0, 0, 0, 0, 8, 0, 0, 0, 0]", Arrays.toString(Arrays.copyOfRange(bytes, Math.max(0, bytes.length - 10), bytes.length)));
	}

	@Test
	public void objectMadeBeforeItsHolderTakesClients() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("chat").getAppInstance("_definst_");
		Client client = connect(appInstance);
		// a module makes a shared object itself and lets a client use it before the object is put in a holder
		SharedObject board = new SharedObject("board", false, null);
		board.addClient(client);
		assertEquals(1, board.getClients().size());
	}
}
