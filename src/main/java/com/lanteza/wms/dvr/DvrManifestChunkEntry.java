/*
 * Represents one chunk entry of a DVR manifest, carrying an optional chunk artifact and an
 * optional encryption holder, and turns it into either a binary record or a text manifest line.
 * serialize writes the shared header, then the artifact strings, then a length-prefixed encryption
 * block, in the same order that DvrManifestEntryFactory reads back for types 8, 9 and 18. The text
 * line joins the base class's common prefix, the stop time, the artifact text and the encryption
 * text, and an absent artifact or holder adds an empty string.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> loggerClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact artifact;
	/**
	 * May be null. Null is written as a zero length and read back as null. A non-null holder is
	 * always written with its own version byte and count, so it comes back as a holder even when
	 * it has no entries.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		// Delegates with a null holder, so such an entry writes a zero-length encryption block.
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);

		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return this.artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions(){
		return this.encryptions;
	}
	
	public void serialize(DataOutputStream outStream)
	{
		byte[] buffer = null;
		try
		{
			outStream.writeByte(SERIALIZE_CURRENT_VERSION); //version
			outStream.writeInt(type);
			outStream.writeInt(index);
			outStream.writeLong(dvrStart);
			outStream.writeLong(dvrStop);
			outStream.writeLong(packetTime);
			outStream.writeLong(utcTime);
			// Each length comes from String.length(), and writeBytes emits one byte per char, so
			// the prefix matches the bytes written. A null artifact writes three zero ints, which
			// the factory reads as no container, no artifact and size 0. Example: with no artifact
			// and no encryptions, the record is 41 header bytes (1+4+4+4*8) plus 16, which is 57
			// bytes.
			if (artifact != null)
			{
				outStream.writeInt(artifact.container.length());
				outStream.writeBytes(artifact.container);
				outStream.writeInt(artifact.artifact.length());
				outStream.writeBytes(this.artifact.artifact);
				outStream.writeInt(this.artifact.size);
			}
			else
			{
				outStream.writeInt(0);
				outStream.writeInt(0);
				outStream.writeInt(0);
			}
			if (encryptions != null){
				// An empty holder still serializes to 5 bytes (version byte plus a zero count), so
				// the length written here is 5, not 0.
				buffer = encryptions.serialize();
				outStream.writeInt(buffer.length);
				outStream.write(buffer);
			}else{
				outStream.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// The error is logged and swallowed, so the bytes written before the failure stay in
			// the stream and the caller gets no exception.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -17 - -62) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		final String fStop = String.format(Base64.lastIndexOf(127 - 16, ""), JSON.endsWith("", 59 * 11), this.dvrStop);
		final String fArtifact = getArtifactsTextRepresentation();
		final String fEncryption = getEncryptionsTextRepresentation();
		String line = getCommonInitialTextRepString() + fStop + fArtifact + fEncryption + JSON.endsWith("", -47 - -57);
		return line;
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String result = ""; 
        // Only a non-null, non-empty holder is rendered, as its binary form encoded with Base64.
        if (encryptions != null && !encryptions.isEmpty()){
        	result = String.format(JSON.endsWith("", 205 / 37), Base64.lastIndexOf(-3 - -40, ""), Base64.encodeBytes(encryptions.serialize()));
        }
        return result;
	}

	protected String getArtifactsTextRepresentation()
	{
		String result = ""; 
		if (this.artifact != null)
			result = String.format(JSON.endsWith("", 568 / 84), JSON.endsWith("", -39 - -7), this.artifact.size, JSON.endsWith("", -53 - 36), this.artifact.artifact);
		
		return result;
	}

	public String toString()
	{
		// The argument list includes the duration, computed as stop minus start, next to the raw
		// UTC time and its formatted form.
		return String.format(JSON.endsWith("", 48 + 98),
				Base64.lastIndexOf(929 / 196, ""), 
				this.type,
				this.index,
				this.dvrStart,
				this.dvrStop,
				this.dvrStop - this.dvrStart,
				this.packetTime,
				this.utcTime,
				DebugUtils.formatUtcTime(utcTime)

				);
	}

}
