/*
 * Round-trips AMF command data through serialize and the AMFDataList byte constructor, in plain
 * AMF0 and with objects switched to AMF3. Also checks the AMF3 variable-length integer reader,
 * AMFPacket filling and cloning, and the 24 bit timecode of AMFObj.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;

public class AMFDataTest
{
	private static AMFDataList roundTrip(AMFDataList list, int objectEncoding)
	{
		// The serialize context holds the target encoding; 3 makes objects go out as AMF3.
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);
		return new AMFDataList(list.serialize(context, null));
	}

	private static AMFDataList command()
	{
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("objectEncoding", 3);
		obj.put("fpad", false);
		obj.put("when", new Date(1234567890000L));
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem("a"));
		array.add(new AMFDataItem(2.5));
		obj.put("list", array);
		list.add(obj);
		list.add(new AMFDataItem());
		return list;
	}

	private static void assertCommand(AMFDataList list)
	{
		assertEquals(4, list.size());
		assertEquals("connect", list.getString(0));
		assertEquals(1, list.getInt(1));
		AMFDataObj obj = list.getObject(2);
		assertEquals("live", obj.getString("app"));
		assertEquals(3, obj.getInt("objectEncoding"));
		assertEquals(false, ((AMFDataItem)obj.get("fpad")).booleanValue());
		assertEquals(new Date(1234567890000L), ((AMFDataItem)obj.get("when")).getValue());
		AMFDataArray array = (AMFDataArray)obj.get("list");
		assertEquals("a", array.get(0).getValue());
		assertEquals(2.5, ((AMFDataItem)array.get(1)).doubleValue(), 0);
		// The empty item is written as type 5, the AMF0 null marker.
		assertEquals(5, list.getType(3));
	}

	@Test
	public void amf0RoundTrip()
	{
		AMFDataList list = command();
		byte[] bytes = list.serialize();
		// "connect" as an AMF0 string, then the number 1
		assertArrayEquals(new byte[] { 2, 0, 7, 'c', 'o', 'n', 'n', 'e', 'c', 't', 0, 0x3f, (byte)0xf0, 0, 0, 0, 0, 0, 0 }, java.util.Arrays.copyOf(bytes, 19));
		assertCommand(new AMFDataList(bytes));
	}

	@Test
	public void amf3RoundTripSwitchesAtObjects()
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] bytes = command().serialize(context, null);
		// the object is announced by the AMF3 switch (17) then written as an AMF3 object (10)
		assertEquals(17, bytes[19]);
		assertEquals(10, bytes[20]);
		assertCommand(new AMFDataList(bytes));
	}

	@Test
	public void amf3ReferencesAndIntegers()
	{
		AMFDataObj shared = new AMFDataObj();
		shared.put("name", "name");
		AMFDataArray array = new AMFDataArray();
		array.add(shared);
		array.add(shared);
		array.add(new AMFDataItem(-5));
		array.add(new AMFDataItem(300000));
		AMFDataList list = new AMFDataList();
		list.add(array);
		AMFDataArray read = (AMFDataArray)roundTrip(list, 3).get(0);
		// AMF3 writes the second use of an object as a reference, so reading it back gives the
		// same instance twice.
		assertSame(read.get(0), read.get(1));
		assertEquals("name", ((AMFDataObj)read.get(0)).getString("name"));
		assertEquals(-5, ((AMFDataItem)read.get(2)).intValue());
		assertEquals(300000, ((AMFDataItem)read.get(3)).intValue());
	}

	@Test
	public void amf3IntegerEncoding()
	{
		ByteBuffer buffer = ByteBuffer.wrap(new byte[] { (byte)0x81, 0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff });
		// 0x81 sets the continuation bit and carries 1, and 0x00 ends the value: (1 << 7) | 0 =
		// 128. Four 0xff bytes give 7 + 7 + 7 + 8 = 29 one bits, 0x1fffffff.
		assertEquals(128, AMF3Utils.deserializeInt(buffer));
		assertEquals(0x1fffffff, AMF3Utils.deserializeInt(buffer));
	}

	@Test
	public void packetFillsUntilComplete()
	{
		AMFPacket packet = new AMFPacket(9, 1, 5);
		// addData returns the bytes still missing: 5 - 3 = 2, then 0 once the next call supplies
		// them. The third byte offered by that call is not taken.
		assertEquals(2, packet.addData(new byte[] { 0x17, 0, 0 }, 0, 3));
		assertEquals(0, packet.addData(new byte[] { 9, 0, 0, 0 }, 1, 3));
		assertArrayEquals(new byte[] { 0x17, 0, 0, 0, 0 }, packet.getData());
		assertEquals(0x17, packet.getFirstByte());
		assertTrue(packet.isVideo());
		// The clone has its own data array, so writing 0x27 into it leaves the original's first
		// byte at 0x17.
		AMFPacket copy = packet.clone(true);
		copy.getData()[0] = 0x27;
		assertEquals(0x17, packet.getFirstByte());
		copy.truncatePacket(2);
		assertEquals(2, copy.getDataBuffer().limit());
	}

	@Test
	public void chunkStreamTimecodeWrapsAt24Bits()
	{
		AMFObj obj = new AMFObj(5, 0);
		obj.setAbsTimecodeShort(0xFFFFF0L);
		// Moving from 0xFFFFF0 to 0x10 is taken as a 24 bit wrap, so the absolute timecode gains
		// 0x1000000 and becomes 0x1000010. incAbsTimecode then adds to the full value.
		obj.setAbsTimecodeShort(0x10L);
		assertEquals(0x1000010L, obj.getAbsTimecode());
		obj.incAbsTimecode(5);
		assertEquals(0x1000015L, obj.getAbsTimecode());
	}
}
