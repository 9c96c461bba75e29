package com.lanteza.wms.media.h264;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public H264SEIMessage removeMessage(int index)
	{
		modified = true;
		return messages.remove(index);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null || packet.getSize() <= 5)
			return null;
		return extractSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitLen);
	}

	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		if (buffer == null || len <= 0 || offset + len > buffer.length)
			return null;
		H264SEIMessages seiMessages = new H264SEIMessages();
		int seiUnitID = 0;
		for (int[] nal : H264Utils.splitNALUnits(buffer, offset, len, nalUnitLen))
		{
			if (nal[1] > 0 && (buffer[nal[0]] & 0x1f) == 6)
				extractSEIMessagesFromSEIUnit(seiMessages, seiUnitID++, buffer, nal[0], nal[1]);
		}
		return seiMessages;
	}

	// buffer holds one SEI NAL unit (with its header byte, without start code or length)
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages seiMessages, int seiUnitID, byte[] buffer, int offset, int len)
	{
		if (len < 2)
			return;
		byte[] rbsp = H264Utils.removeEmulationPrevention(buffer, offset + 1, len - 1);
		int pos = 0;
		while (pos < rbsp.length && (rbsp[pos] & 0xff) != 0x80)
		{
			int payloadType = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
				payloadType += rbsp[pos++] & 0xff;
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;
			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
				payloadSize += rbsp[pos++] & 0xff;
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;
			if (pos + payloadSize > rbsp.length)
				break;
			H264SEIMessage message = new H264SEIMessage(payloadType, rbsp, pos, payloadSize);
			message.setSEIUnitID(seiUnitID);
			seiMessages.addMessage(message);
			pos += payloadSize;
		}
	}

	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		PacketFragmentList nalUnits = injectSEIMessages(data, 5, packet.getSize() - 5, nalUnitLen);
		byte[] newData = new byte[5 + nalUnits.size()];
		System.arraycopy(data, 0, newData, 0, 5);
		System.arraycopy(nalUnits.toByteArray(), 0, newData, 5, nalUnits.size());
		packet.setDataBuffer(newData);
		modified = false;
	}

	// the frame's NAL units with its SEI units replaced by units that hold these messages, placed before the first slice
	public PacketFragmentList injectSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		PacketFragmentList ret = new PacketFragmentList();
		boolean injected = false;
		for (int[] nal : H264Utils.splitNALUnits(buffer, offset, len, nalUnitLen))
		{
			if (nal[1] <= 0)
				continue;
			int nalType = buffer[nal[0]] & 0x1f;
			if (nalType == 6)
				continue;
			if (!injected && nalType >= 1 && nalType <= 5)
			{
				injectUnits(ret, nalUnitLen);
				injected = true;
			}
			addNALUnit(ret, buffer, nal[0], nal[1], nalUnitLen);
		}
		if (!injected)
			injectUnits(ret, nalUnitLen);
		return ret;
	}

	private void injectUnits(PacketFragmentList ret, int nalUnitLen)
	{
		Map<Integer, ByteArrayOutputStream> units = new LinkedHashMap<Integer, ByteArrayOutputStream>();
		for (H264SEIMessage message : messages)
		{
			ByteArrayOutputStream unit = units.get(message.getSEIUnitID());
			if (unit == null)
				units.put(message.getSEIUnitID(), unit = new ByteArrayOutputStream());
			writeFFCoded(unit, message.getPayloadType());
			writeFFCoded(unit, message.getPayloadLen());
			unit.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
		}
		for (ByteArrayOutputStream unit : units.values())
		{
			unit.write(0x80);
			byte[] rbsp = unit.toByteArray();
			byte[] escaped = H264Utils.nalEscape(rbsp, 0, rbsp.length);
			byte[] nalUnit = new byte[escaped.length + 1];
			nalUnit[0] = 6;
			System.arraycopy(escaped, 0, nalUnit, 1, escaped.length);
			addNALUnit(ret, nalUnit, 0, nalUnit.length, nalUnitLen);
		}
	}

	private static void writeFFCoded(ByteArrayOutputStream out, int value)
	{
		while (value >= 255)
		{
			out.write(0xff);
			value -= 255;
		}
		out.write(value);
	}

	private static void addNALUnit(PacketFragmentList ret, byte[] buffer, int offset, int len, int nalUnitLen)
	{
		byte[] size = new byte[nalUnitLen];
		for (int i = 0; i < nalUnitLen; i++)
			size[i] = (byte)((len >> (8 * (nalUnitLen - 1 - i))) & 0xff);
		ret.addPacketFragment(new PacketFragment(size, 0, size.length));
		ret.addPacketFragment(new PacketFragment(buffer, offset, len));
	}
}
