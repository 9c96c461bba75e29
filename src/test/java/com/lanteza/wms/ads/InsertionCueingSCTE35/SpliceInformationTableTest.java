/*
 * Builds SCTE-35 splice_info_sections byte by byte, wraps them in transport stream packets on one
 * PID and runs them through MPEG2MPTS. A listener records each parsed table and each logged error.
 * Each test compares the fields of the parsed command with the bytes it wrote, and one breaks a
 * continuity counter so the damaged section is not reported.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * SCTE-35 cues in an MPEG-TS: the demuxer hands the packets of the cue PID to a SITAssembler, which gathers the
 * splice information section and hands the parsed table to the stream listener.
 */
public class SpliceInformationTableTest
{
	/**
	 * Cue PID; its 13 bits are split over header bytes 1 and 2 in packets().
	 */
	private static final int PID = 0x1f0;

	// the listener the demuxer reports to (the RTP MPEG-TS depacketizer logs the tables it gets)
	static class Listener implements IMPEG2StreamListener
	{
		List<SpliceInformationTable> sits = new ArrayList<SpliceInformationTable>();
		List<String> errors = new ArrayList<String>();

		public void sitAvailable(SpliceInformationTable sit)
		{
			sits.add(sit);
		}

		public void logError(String s)
		{
			errors.add(s);
		}

		public void patAvailable(ProgramAssociationTable pat)
		{
		}

		public void pmtAvailable(ProgramMapTable pmt)
		{
		}

		public void adaptationFieldAvailable(AdaptationField adaptationField)
		{
		}

		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet, int payLen, MPEG2PESPacket.PESHeader pesHeader)
		{
		}

		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet, int payLen, MPEG2PESPacket.PESHeader pesHeader)
		{
		}

		public boolean logThrottleDoLog()
		{
			return true;
		}

		public void logWarn(String s)
		{
		}

		public void logInfo(String s)
		{
		}

		public void logDebug(String s)
		{
		}
	}

	// a splice_insert: event 0x10, out of network, splice at PTS 0x1_2345_6789, a 30 s break that returns by itself
	private static byte[] spliceInsert()
	{
		// 0x7f leaves cancel clear. 0xef sets out of network, program splice and duration, but not
		// immediate. 0xff then 0x23456789 is time_specified plus PTS bit 32. 0xfe then 0x002932e0
		// is auto return with 2700000 ticks, 30 s at 90 kHz. Program 1 and avail 0 of 0 follow.
		return bytes(0x00, 0x00, 0x00, 0x10, 0x7f, 0xef, 0xff, 0x23, 0x45, 0x67, 0x89, 0xfe, 0x00, 0x29, 0x32, 0xe0, 0x00, 0x01, 0x00, 0x00);
	}

	// splice_info_section: pts_adjustment 0x8000_0000, tier 0xfff, the command, avail descriptors, CRC
	private static byte[] section(int commandType, byte[] command, int descriptors)
	{
		// One avail descriptor: tag 0, length 8, the CUEI identifier and a 4 byte provider avail
		// id, 10 bytes in all.
		byte[] descriptor = bytes(0x00, 0x08, 'C', 'U', 'E', 'I', 0x00, 0x00, 0x01, 0x23);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int loopLength = descriptors * descriptor.length;
		// section_length counts the bytes after its own field. For the splice insert with 20
		// descriptors this gives 1+5+1+3+1+20+2+200+4 = 237, a 240 byte section.
		int sectionLength = 1 + 5 + 1 + 3 + 1 + command.length + 2 + loopLength + 4;
		out.write(0xfc);
		// The syntax and private indicators are clear and the reserved bits set, then come the top
		// 4 of the 12 section_length bits.
		out.write(0x30 | (sectionLength >> 8));
		out.write(sectionLength & 0xff);
		out.write(0x00);
		// Not encrypted, algorithm 0, and a 33 bit pts_adjustment of 0x80000000; bit 32 is the low
		// bit of the first byte.
		out.write(bytes(0x00, 0x80, 0x00, 0x00, 0x00), 0, 5);
		out.write(0xff);
		// This 0xff and the high nibble of the next byte form tier 0xfff. That byte's low nibble
		// starts the 12 bit splice_command_length.
		out.write(0xff);
		out.write(0xf0 | (command.length >> 8));
		out.write(command.length & 0xff);
		out.write(commandType);
		out.write(command, 0, command.length);
		out.write(loopLength >> 8);
		out.write(loopLength & 0xff);
		for (int i = 0; i < descriptors; i++)
			out.write(descriptor, 0, descriptor.length);
		out.write(bytes(0x12, 0x34, 0x56, 0x78), 0, 4);
		return out.toByteArray();
	}

	// the section in transport stream packets of the cue PID: a pointer field, then the section over full payloads
	private static byte[] packets(byte[] section)
	{
		// The payload is a zero pointer_field followed by the section, rounded up to whole 184
		// byte payloads. 240 + 1 bytes need 2 packets, so the descriptor loop crosses into the
		// second packet.
		int count = (section.length + 1 + 183) / 184;
		byte[] ts = new byte[count * MPEG2MPTS.TS_PACKETLEN];
		java.util.Arrays.fill(ts, (byte)0xff);
		byte[] payload = new byte[section.length + 1];
		System.arraycopy(section, 0, payload, 1, section.length);
		for (int p = 0; p < count; p++)
		{
			int o = p * MPEG2MPTS.TS_PACKETLEN;
			ts[o] = 0x47;
			// payload_unit_start_indicator (0x40) is set only on the first packet, the one holding
			// the pointer_field. The low bits hold the top of the PID.
			ts[o + 1] = (byte)((p == 0 ? 0x40 : 0x00) | (PID >> 8));
			ts[o + 2] = (byte)PID;
			// 0x10 means payload only with no adaptation field. The low nibble is the continuity
			// counter, counting from 0.
			ts[o + 3] = (byte)(0x10 | p);
			System.arraycopy(payload, p * 184, ts, o + 4, Math.min(184, payload.length - p * 184));
		}
		return ts;
	}

	private static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte)values[i];
		return b;
	}

	private static Listener demux(byte[] ts) throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		mpts.startStreamSCTE(PID);
		mpts.processNewBuffer(ts, 0, ts.length);
		return listener;
	}

	@Test
	public void spliceInsertIsAssembledFromItsPacketsAndParsed() throws Exception
	{
		Listener listener = demux(packets(section(SpliceCommand.SPLICE_COMMAND_INSERT, spliceInsert(), 20)));
		// The logged errors serve as the failure message, so a parse problem shows why no table
		// came out.
		assertEquals(listener.errors.toString(), 1, listener.sits.size());

		SpliceInformationTable sit = listener.sits.get(0);
		assertEquals(0x80000000L, sit.ptsAdjustment);
		assertEquals(0xff, sit.cwIndex);
		assertEquals(SpliceCommand.SPLICE_COMMAND_INSERT, sit.command.type);
		SpliceEvent event = ((SpliceInsertCommand)sit.command).event;
		assertEquals(0x10, event.eventID);
		assertFalse(event.cancel);
		assertTrue(event.outOfNetwork);
		assertTrue(event.programSplice);
		assertFalse(event.spliceImmediate);
		assertTrue(event.spliceTime.timeSpecified);
		assertEquals(0x123456789L, event.spliceTime.pts);
		assertTrue(event.breakDuration.autoReturn);
		assertEquals(30 * 90000L, event.breakDuration.duration);
		assertEquals(1, event.programID);
		// the descriptor loop is read after the whole command (the section spans two packets)
		assertEquals(1, sit.spliceDescriptors.size());
		assertEquals(8, sit.spliceDescriptors.get(0).length);
	}

	@Test
	public void spliceInsertUnsignedFieldsAreReadUnsigned() throws Exception
	{
		// component 0x85 at PTS 0x5a, a break of 0x0_9000_0000, program 0x9001, avail 200 of 201
		Listener listener = demux(packets(section(SpliceCommand.SPLICE_COMMAND_INSERT, bytes(0x00, 0x00, 0x00, 0x11, 0x7f, 0xaf, 0x01, 0x85, 0xfe, 0x00, 0x00, 0x00, 0x5a, 0xfe, 0x90, 0x00, 0x00, 0x00, 0x90, 0x01, 0xc8, 0xc9), 1)));
		assertEquals(listener.errors.toString(), 1, listener.sits.size());
		SpliceEvent event = ((SpliceInsertCommand)listener.sits.get(0).command).event;
		assertEquals(0x9001, event.programID);
		assertEquals(200, event.availNum);
		assertEquals(201, event.availsExpected);
		assertEquals(0x90000000L, event.breakDuration.duration);
		assertEquals(0x5aL, event.componentSplices.get(0x85).spliceTime.pts);
	}

	@Test
	public void immediateComponentSpliceInsertCarriesNoComponentTimes() throws Exception
	{
		// component mode, splice_immediate_flag set: components 0x01 and 0x02 are tags only; program 2
		Listener listener = demux(packets(section(SpliceCommand.SPLICE_COMMAND_INSERT, bytes(0x00, 0x00, 0x00, 0x12, 0x7f, 0x9f, 0x02, 0x01, 0x02, 0x00, 0x02, 0x00, 0x00), 1)));
		assertEquals(listener.errors.toString(), 1, listener.sits.size());
		SpliceEvent event = ((SpliceInsertCommand)listener.sits.get(0).command).event;
		assertTrue(event.spliceImmediate);
		assertFalse(event.programSplice);
		assertEquals(2, event.componentSplices.size());
		assertEquals(null, event.componentSplices.get(0x02).spliceTime);
		assertEquals(2, event.programID);
		assertEquals(1, listener.sits.get(0).spliceDescriptors.size());
	}

	@Test
	public void timeSignalAndNullCommands() throws Exception
	{
		// A time_signal is one splice_time. 0xff sets time_specified and PTS bit 32, so 0x5a
		// becomes 0x10000005a.
		SpliceInformationTable sit = demux(packets(section(SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL, bytes(0xff, 0x00, 0x00, 0x00, 0x5a), 1))).sits.get(0);
		SpliceTime time = ((SpliceTimeSignalCommand)sit.command).time;
		assertEquals(0x10000005aL, time.pts);
		assertEquals(1, sit.spliceDescriptors.size());

		// A splice_null has no command bytes. The table then has no command object but still reads
		// its descriptors.
		sit = demux(packets(section(SpliceCommand.SPLICE_COMMAND_NULL, new byte[0], 1))).sits.get(0);
		assertEquals(null, sit.command);
		assertEquals(1, sit.spliceDescriptors.size());
	}

	@Test
	public void aLostPacketDropsTheSection() throws Exception
	{
		byte[] ts = packets(section(SpliceCommand.SPLICE_COMMAND_INSERT, spliceInsert(), 20));
		// The second packet carries counter 1 (0x11), and 0x13 gives it counter 3. That gap marks
		// a lost packet, and the half-assembled section yields no table.
		ts[MPEG2MPTS.TS_PACKETLEN + 3] = 0x13;
		assertEquals(0, demux(ts).sits.size());
	}
}
