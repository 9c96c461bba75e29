/*
 * Represents a metadata event in the DVR manifest, holding the event time, an optional chunk
 * artifact and an optional raw data payload. It writes itself to a stream in a versioned binary
 * layout and builds a text form for the manifest. The null artifact and the null or empty payload
 * are written as zero lengths, so the layout keeps a fixed order of fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;
	
	/**
	 * Left null when the event has no chunk artifact.
	 */
	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public DvrManifestOnMetadataEntry(int index, long dvrTime, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		// Fixes the entry type at 0 and passes the same dvrTime to both time arguments of the base
		// class.
		super(0, index, dvrTime, dvrTime, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	@Override
	public void serialize(DataOutputStream baos)
	{
		try 
		{
			// Version 2 layout: type, index, dvrStart, packetTime, utcTime, then the artifact
			// block, then the data block.
			baos.writeByte(2); //version
			baos.writeInt(type);
			baos.writeInt(index);
			baos.writeLong(dvrStart);
			baos.writeLong(packetTime);
			baos.writeLong(utcTime);
			
	        if (artifact != null)
	        {
	            // writeBytes writes one byte per char, so the length() prefix equals the number of
	            // bytes written for that string.
	            int len = artifact.container.length();
	            baos.writeInt(len);
	            baos.writeBytes(artifact.container);
	            len = artifact.artifact.length();
	            baos.writeInt(len);
	            baos.writeBytes(artifact.artifact);
	            baos.writeInt(artifact.size);
	        }
	        else
	        {
	        	// A null artifact writes three zero ints: container length, artifact length and
	        	// size. A reader sees empty strings and size 0.
	        	baos.writeInt(0);
	        	baos.writeInt(0);
	        	baos.writeInt(0);
	        }

	        // Null and zero-length data both write a single 0 length, so the two cases cannot be
	        // told apart when read back.
	        if (data != null && data.length > 0)
	        {
			    baos.writeInt(data.length);
			    baos.write(data);
	        }
	        else
			{
	        	baos.writeInt(0);
	        }

		}
		catch (Exception e)
		{
			// Errors are logged only, and the stream may stay partly written.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -40 - -27) + e.toString());
            e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{	
		// This text uses dvrStop, while the binary form stores dvrStart.
		String dvrStartText = String.format(Base64.lastIndexOf(1621 / 253, ""), Base64.lastIndexOf(63 * 63, ""), dvrStop);

		String artifactsText = getArtifactsTextRepresentation();
		String dataText = String.format(JSON.endsWith("", 53 * 31), JSON.endsWith("", 47 * 45), encodeBytes(data));
		String endTag = Base64.lastIndexOf(14 + 35, "");
		return getCommonInitialTextRepString() + dvrStartText + artifactsText + dataText + endTag;
	}
	
	/**
	 * Protected so subclasses can supply their own artifact text; returns an empty string when
	 * there is no artifact.
	 */
	protected String getArtifactsTextRepresentation()
	{
		String artifactsText = "";

        if (artifact != null)
        {
        	artifactsText = String.format(Base64.lastIndexOf(248 / 38, ""), Base64.lastIndexOf(35 * 25, ""), artifact.size, Base64.lastIndexOf(136 / 31, ""), artifact.artifact);
        }
        
        return artifactsText;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(23 * 5, ""),  JSON.endsWith("", 68 + 121), type, index, dvrStart, artifact, data != null ? data.length : 0);
	}
}
