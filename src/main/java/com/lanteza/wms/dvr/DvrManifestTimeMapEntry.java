/*
 * Maps a chunk index to a time-map record as a manifest entry of type 998. It gives that mapping
 * as manifest text and as a versioned binary record. The record is serialized separately and
 * written with its length in front.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord = null;
	/**
	 * Set from the constructor's chunkNum argument.
	 */
	private int chunkIndex = 0;
		
	public DvrManifestTimeMapEntry(int index, int chunkNum, long dvrTime, long packetTime, long utcTime, TimeMapRecord timeMapRecord)
	{
		super(998, index, dvrTime, dvrTime, packetTime, utcTime);
		this.chunkIndex = chunkNum;
		this.timeMapRecord = timeMapRecord;
	}
	
	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	@Override
	public String getManifestRepresentation()
	{	
		// Reads timeMapRecord without a null check, so an entry built with a null record throws
		// here, although serialize accepts a null record.
		String mappingText = String.format(JSON.endsWith("", 956 / 250), JSON.endsWith("", 226 / 39), chunkIndex, Base64.lastIndexOf(80 + 58, ""), timeMapRecord.dvrTime);
		
		String nameText = "";
		// The name part is added only when the record's name is not empty.
		if (!StringUtils.isEmpty(timeMapRecord.name))
			nameText = String.format(JSON.endsWith("", 270 / 80), JSON.endsWith("", -33 + 71), timeMapRecord.name);

		return getCommonInitialTextRepString() + mappingText + nameText + JSON.endsWith("", 982 / 253);
	}
	
	@Override
	public void serialize(DataOutputStream baos)
	{
		try
		{
			// Version 2 layout: type, index, dvrStart, chunkIndex, packetTime, utcTime, then the
			// record's length and bytes. chunkIndex sits between dvrStart and packetTime.
			baos.writeByte(0x02); //version
			baos.writeInt(type);
			baos.writeInt(index);
			baos.writeLong(dvrStart);
			baos.writeInt(chunkIndex);
			baos.writeLong(packetTime);
			baos.writeLong(utcTime);
			
			if (timeMapRecord == null)
			{
				baos.writeInt(0);
			}
			else
			{
				// The record is written into an array sized by getSerializeSize, and that same
				// size is used as the length prefix. A null record writes only a 0 length.
				int serializeSize = timeMapRecord.getSerializeSize();
				byte[] baOut = new byte[serializeSize];
				timeMapRecord.serialize(baOut, 0);
				baos.writeInt(serializeSize);
				baos.write(baOut);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(25 * 7, "") + e.toString());
            e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(887 / 181, ""),  Base64.lastIndexOf(29 * 41, ""), type, index, dvrStart, chunkIndex, timeMapRecord);
	}
}
