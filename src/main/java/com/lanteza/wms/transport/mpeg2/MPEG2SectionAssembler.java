/*
 * Turns the payloads of one PID's transport packets into whole PSI sections, and a null
 * sectionBuffer means no section is open. Each packet first passes any adaptation field to the
 * listeners, then has its continuity counter checked. A packet with PUSI set finishes the open
 * section with the bytes before its pointer target and starts new sections after it; other packets
 * only extend an open section. Listeners are asked once whether they want a section, and a
 * complete wanted section goes to every listener with its continuity error flag.
 */
package com.lanteza.wms.transport.mpeg2;

import java.util.ArrayList;
import java.util.List;

// gathers the PSI sections carried by the packets of one PID and hands each one to the listeners that want it
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	/**
	 * Number of bytes to gather before calling headerNotify, never below 3 so that section_length
	 * is known. A value of 8 lets listeners see the version and section numbers.
	 */
	private int headerLengthMin = 3;
	/**
	 * Stays -1 until the first payload packet arrives, so the first counter is never flagged.
	 */
	private int continuityCounter = -1;
	private byte[] sectionBuffer = null;
	private int sectionLen = 0;
	private boolean headerChecked = false;
	private boolean wanted = false;
	private boolean ccError = false;

	public void setHeaderLengthMin(int headerLengthMin)
	{
		this.headerLengthMin = Math.max(3, headerLengthMin);
	}

	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet)
	{
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			AdaptationField adaptationField = packet.adaptationFieldRead();
			if (adaptationField != null)
			{
				// Listeners are iterated over a copy, so a listener can add or remove listeners
				// while it is being notified.
				for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
					listener.adaptationHeader(adaptationField);
			}
		}
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) == 0)
			return;

		// a repeated packet carries nothing new, a gap spoils the section being gathered
		if (continuityCounter >= 0)
		{
			// A packet with the same counter as the last payload packet is dropped whole.
			if (packet.continuityCounter == continuityCounter)
				return;
			// Example: after counter 15, counter 0 is expected next; counter 2 instead sets
			// ccError, but only while a section is open. That section is still completed and
			// delivered with the flag set.
			if (packet.continuityCounter != ((continuityCounter + 1) & 0x0f) && sectionBuffer != null)
				ccError = true;
		}
		continuityCounter = packet.continuityCounter;

		if (packet.PUSI)
		{
			// pointer_field: the bytes before the new section end the current one
			int pointer = packet.payloadRead();
			// available is taken after the pointer byte, so consumed below counts only the bytes
			// that went to the old section.
			int available = packet.payloadAvailable();
			if (sectionBuffer != null)
				append(packet, Math.min(pointer, available));
			// A section still open here is dropped unfinished, because a new one starts at the
			// pointer.
			sectionBuffer = null;
			int consumed = available - packet.payloadAvailable();
			// Example: pointer 10 with the old section needing 4 gives consumed 4, and the other 6
			// bytes are skipped; with no section open, consumed is 0 and all 10 bytes are skipped.
			packet.payloadSkip(Math.min(pointer - consumed, packet.payloadAvailable()));
			while (packet.payloadAvailable() > 0)
			{
				// Mark and reset peek at the table_id without consuming it, because the section
				// bytes start with it.
				packet.payloadMark();
				int tableId = packet.payloadRead();
				packet.payloadReset();
				// 0xff is stuffing, so the rest of the payload holds no section.
				if (tableId == 0xff)
					break;
				startSection();
				append(packet, packet.payloadAvailable());
				// A section still open has run past this packet and continues in later packets;
				// otherwise another section may follow in the same payload.
				if (sectionBuffer != null)
					break;
			}
		}
		else if (sectionBuffer != null)
		{
			append(packet, packet.payloadAvailable());
		}
	}

	private void startSection()
	{
		sectionBuffer = new byte[3];
		sectionLen = 0;
		headerChecked = false;
		wanted = false;
		ccError = false;
	}

	// adds up to count payload bytes to the current section; hands it on once complete
	private void append(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int count)
	{
		while (count > 0 && sectionBuffer != null)
		{
			// The 3-byte header is gathered first, then the rest up to the full length from
			// section_length. Example: section_length 13 gives a total of 16, so after 3 bytes
			// another 13 are needed.
			int needed = (sectionLen < 3 ? 3 : totalLength()) - sectionLen;
			int n = Math.min(needed, count);
			// The buffer starts at 3 bytes and grows once to the full size after the header is
			// known.
			if (sectionLen + n > sectionBuffer.length)
			{
				byte[] newBuffer = new byte[totalLength()];
				System.arraycopy(sectionBuffer, 0, newBuffer, 0, sectionLen);
				sectionBuffer = newBuffer;
			}
			packet.payloadRead(sectionBuffer, sectionLen, n);
			sectionLen += n;
			count -= n;

			// This runs once per section, as soon as headerLengthMin bytes are in (or the whole
			// section, if it is shorter) and at least 3 bytes are present.
			if (!headerChecked && sectionLen >= Math.min(headerLengthMin, totalLength()) && sectionLen >= 3)
			{
				headerChecked = true;
				MPEG2Section header = new MPEG2Section(sectionBuffer, sectionLen);
				for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
					wanted |= listener.headerNotify(header);
			}

			if (sectionLen >= 3 && sectionLen == totalLength())
			{
				// Unwanted sections are still read through and then dropped, so the stream stays
				// aligned.
				if (wanted)
				{
					MPEG2Section section = new MPEG2Section(sectionBuffer, sectionLen);
					for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
						listener.sectionNotify(section, ccError);
				}
				// Setting null closes the section, which ends this loop and lets the caller's loop
				// start the next section.
				sectionBuffer = null;
			}
		}
	}

	private int totalLength()
	{
		return 3 + (((sectionBuffer[1] & 0x0f) << 8) | (sectionBuffer[2] & 0xff));
	}
}
