/*
 * Builds a program table from the complete list of PAT sections. Each section must have table_id 0
 * and a valid CRC, or the constructor throws. The 8 header bytes are skipped and 4-byte entries
 * are read up to the CRC. transportStreamId and version come from the last section read, and a
 * program number seen again replaces its earlier entry.
 */
package com.lanteza.wms.transport.mpeg2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the program association table (ISO/IEC 13818-1 2.4.4.3): program number -> PID of its program map table
public class ProgramAssociationTable
{
	public static final int TABLE_ID = 0x00;

	public int transportStreamId = -1;
	public int version = -1;
	public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>();

	public class ProgramEntry
	{
		public int programNo = -1;
		public int pmtPID = -1;

		public ProgramEntry(int programNo, int pmtPID)
		{
			this.programNo = programNo;
			this.pmtPID = pmtPID;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof ProgramEntry))
				return false;
			ProgramEntry entry = (ProgramEntry)obj;
			return entry.programNo == programNo && entry.pmtPID == pmtPID;
		}

		@Override
		public int hashCode()
		{
			// Equal entries have equal fields and so equal hashes, which keeps this consistent
			// with equals.
			return (programNo << 13) ^ pmtPID;
		}

		@Override
		public String toString()
		{
			return "program:" + programNo + " pmtPID:0x" + Integer.toHexString(pmtPID);
		}
	}

	public ProgramAssociationTable(List<MPEG2Section> sections)
	{
		for (MPEG2Section section : sections)
		{
			if (section.getTableID() != TABLE_ID)
				throw new IllegalArgumentException("not a PAT section: table_id " + section.getTableID());
			if (!section.isCRCValid())
				throw new IllegalArgumentException("PAT section CRC mismatch");

			transportStreamId = section.getTableIDExtension();
			version = section.getVersion();
			section.skip(8);
			int end = section.getLength() - 4;
			// Each entry is a 2-byte program number followed by 2 bytes holding a 13-bit PID, and
			// the loop stops before the 4 CRC bytes. Example: length 16 gives end 12, so there is
			// one entry at offsets 8 to 11.
			while (section.getPosition() + 4 <= end)
			{
				int programNo = section.readInt(2, 0xffff);
				int pid = section.readInt(2, 0x1fff);
				programs.put(programNo, new ProgramEntry(programNo, pid));
			}
		}
	}

	@Override
	public String toString()
	{
		return "PAT version:" + version + " " + programs.values();
	}
}
