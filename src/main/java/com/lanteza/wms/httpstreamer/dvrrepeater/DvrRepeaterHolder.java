/*
 * Encodes and decodes the control messages of a DVR repeater: start, end, reset, a full manifest,
 * added or removed manifest entries, store state, the DVR window, and free text messages. A sender
 * builds a holder through a constructor or factory, with addEntriesToRepeaterHolders splitting
 * large entry lists, then calls serialize to get a framed byte block. A receiver passes those
 * bytes to deserialize, which rebuilds a holder with the matching field set. Both sides must agree
 * on the key, because the payload is transformed with it on the way out and the reverse transform
 * is applied with it on the way in.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> loggerClass = DvrRepeaterHolder.class;

	/**
	 * Message type codes. serialize writes the code as the first payload byte and deserialize
	 * switches on it to choose which body to read, so each value must fit in a signed byte; 100
	 * does.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int REPEATER_MSG = 100;
	
	public static final String PING_MSG = "";
	
	/**
	 * Only deserialize assigns this. Holders built locally keep zero, and serialize still writes
	 * that zero into the payload.
	 */
	private long timecode = 0;
	private long sequence = 0;
	/**
	 * Decides which of the payload fields below is meaningful. Each typed constructor fills just
	 * one of manifest, manifestEntries, entryRanges, state or dvrWindow.
	 */
	private int repeaterType = 0;
	private String repeaterMessage = null;
	
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	private int dvrWindow = 0;
	
	/**
	 * The no-argument form leaves type 0, which matches no case in serialize or deserialize, so
	 * only the common header fields would travel until a type and body are set.
	 */
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	/**
	 * The list is kept by reference. addEntriesToRepeaterHolders passes subList views, so changes
	 * to the source list before serialize is called show up here.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, int dvrWindow)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reads bit 0 of the fourth byte without decoding anything. That byte is the encryption flag
	 * serialize places after the two-byte length and the version byte. Inputs shorter than 4 bytes
	 * report false, and an exception such as an out-of-range offset is caught and also reports
	 * false.
	 */
	public static boolean sniffForEncryption(byte[] data, int offset, int dlen)
	{
		boolean bEncrypted = false;
		
		try
		{
			if (dlen >= 4)
			{
				int isEncrypted = data[offset + 3];
				bEncrypted = (isEncrypted & 0x01) == 0x01;
			}
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 61 + 92) + ex.toString());
			ex.printStackTrace();
			bEncrypted = false;
		}
		
		return bEncrypted;
	}
	
	/**
	 * Reverses serialize. It reads a two-byte payload length, a version byte and the encryption
	 * flag byte, then passes the payload through decryptPayload with the given key. After that it
	 * reads the type, timecode, sequence, stream name and the type-specific body. It returns an
	 * empty holder when dlen is under 4 or the length field exceeds the data, and null when any
	 * read or nested deserialize throws, so callers must handle both outcomes.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int offset, int dlen, String key)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		try
		{
			if (dlen >= 4)
			{
				int dloff = 0;
				int hlen = BufferUtils.byteArrayToInt(data, offset + dloff, 2);
				dloff += 2;
				if (hlen > dlen - dloff)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-41 - 38, "") + hlen + "" + dlen);
				}
				else
				{
					// The version is read only to advance the cursor; it does not change how the
					// payload is parsed.
					int version = BufferUtils.byteArrayToInt(data, offset + dloff, 1);
					dloff += 1;
					int isEncrypted = data[offset + dloff];
					dloff += 1;
					// This flag does not drive decryption. Whether the payload is transformed back
					// depends only on whether key is empty.
					boolean bEncrypted = (isEncrypted & 0x01) == 0x01;
					
					byte[] content1 = new byte[hlen];
					System.arraycopy(data, offset + dloff, content1, 0, hlen);
					byte[] content2 = decryptPayload(content1, key);

					ByteArrayInputStream bais = null;
					DataInputStream dis = null;
					
					bais = new ByteArrayInputStream(content2);
					dis = new DataInputStream(bais);
					// The read order must match the write order in serialize exactly: type byte,
					// timecode, sequence, then the stream name in DataOutputStream's modified
					// UTF-8 form.
					repeaterHolder.repeaterType = (int)dis.readByte();
					repeaterHolder.timecode = dis.readLong();
					repeaterHolder.sequence = dis.readLong();
					repeaterHolder.versionedStreamName = dis.readUTF();
					
					// Types without a case here, and the start, end and reset types, carry no
					// body, so only the common fields are set for them.
					switch (repeaterHolder.repeaterType)
					{
						case REPEATER_INITIAL_MANIFEST:
						{
							// readLength throws on a length larger than the remaining bytes, and
							// the catch below then returns null. A zero length leaves manifest
							// null.
							int dlen2 = readLength(dis);
							if (dlen2 > 0)
							{
								byte[] data2 = new byte[dlen2];
								dis.read(data2);
								repeaterHolder.manifest = new DvrInternalManifest();
								repeaterHolder.manifest.deserialize(data2);
							}
							break;
						}
						case REPEATER_ADD_MANIFEST_ENTRIES:
						{
							// Each entry is length-prefixed, and an entry of length zero is
							// skipped, so the list can hold fewer than numberOfEntries items. For
							// example, a count of 3 with lengths 40, 0 and 52 gives two entries. A
							// count of zero leaves manifestEntries null rather than empty.
							int numberOfEntries = dis.readInt();
							if (numberOfEntries > 0)
							{
								List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
								for(int i = 0; i < numberOfEntries; i++)
								{
									int dlen2 = readLength(dis);
									if (dlen2 > 0)
									{
										byte[] data2 = new byte[dlen2];
										dis.read(data2);
										DvrManifestEntry manifestEntry = DvrManifestEntryFactory.deserialize(data2);
										manifestEntries.add(manifestEntry);
									}
								}
								repeaterHolder.manifestEntries = manifestEntries;
							}
							break;
						}
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
						{
							int dlen2 = readLength(dis);
							if (dlen2 > 0)
							{
								byte[] data2 = new byte[dlen2];
								dis.read(data2);
								repeaterHolder.entryRanges = new DvrManifestEntryRangeGroup();
								repeaterHolder.entryRanges.deserialize(data2);
							}
							break;
						}
						case REPEATER_STATE_INFO:
						{
							int dlen2 = readLength(dis);
							if (dlen2 > 0)
							{
								byte[] data2 = new byte[dlen2];
								dis.read(data2);
								repeaterHolder.state = DvrStreamStoreState.deserialize(data2);
							}
							break;
						}
						case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
						{
							// The window is a bare int with no length prefix, matching the single
							// writeInt in serialize.
							int dvrWindow = dis.readInt();
							repeaterHolder.dvrWindow = dvrWindow;
							break;
						}
						case REPEATER_MSG:
						{
							String repeaterMessage = dis.readUTF();
							repeaterHolder.repeaterMessage = repeaterMessage;
							break;
						}
						case REPEATER_START:
						{
							break;
						}
						case REPEATER_END:
						{
							break;
						}
						case REPEATER_RESET:
						{
							break;
						}
					}
				}			
			}
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 478 / 89) + ex.toString());
			// Any failure, including a length rejected by readLength, discards the partly filled
			// holder.
			repeaterHolder = null;
		}
		
		return repeaterHolder;
	}
	
	/**
	 * Unkeyed form: the payload is parsed as read, with no transform applied.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int offset, int dlen)
	{
		return deserialize(data, offset, dlen, null);
	}

	/**
	 * Guards the buffer allocations that follow. For example, a length of 500 with 200 bytes left
	 * throws here instead of allocating a 500-byte buffer.
	 */
	private static int readLength(DataInputStream dis) throws IOException
	{
		int len = dis.readInt();
		if (len > dis.available())
			throw new IOException("Length " + len + " exceeds remaining data " + dis.available());
		return len;
	}
	
	/**
	 * Builds a free text message with sequence 0 and the default stream name from the no-argument
	 * constructor.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}


	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		holder.sequence = sequence;
		return holder;
	}

	static private final int MANIFEST_ENTRY_BATCH_SIZE = 100;

	/*
	 * Splits the entries into holders of at most MANIFEST_ENTRY_BATCH_SIZE entries each.
	 */
	static public void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> holders, List<DvrManifestEntry> entries)
	{
		// A null or empty list adds no holder at all.
		if (entries == null || entries.isEmpty())
			return;
		int entriesCount = entries.size();
		for (int i = 0; i < entriesCount; i += MANIFEST_ENTRY_BATCH_SIZE)
		{
			// Example: 250 entries give index ranges 0–100, 100–200 and 200–250, so three holders,
			// all with the same sequence and stream name.
			int toIdx = Math.min(i + MANIFEST_ENTRY_BATCH_SIZE, entriesCount);
			DvrRepeaterHolder batchHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES,
					sequence,
					versionedStreamName,
					entries.subList(i, toIdx));
			holders.add(batchHolder);
		}
	}
	
	/**
	 * Builds the payload (type byte, timecode, sequence, stream name, then a body chosen by
	 * repeaterType) and runs it through encryptPayload. It then frames the result as a two-byte
	 * length, version byte 1, the encryption flag and the payload, and stores the framed bytes in
	 * header with hoffset 0. On an exception it logs and returns the result with only timecode and
	 * type set, leaving header, hoffset and hlen unassigned.
	 */
	public DvrRepeaterHolderSerialized serialize(String key)
	{
		DvrRepeaterHolderSerialized repeaterHolderS = new DvrRepeaterHolderSerialized();
		
		repeaterHolderS.timecode = timecode;
		// Every case in the switch below overwrites this with
		// REPEATER_DVR_STORE_INITIAL_ATTRIBUTES. The value set here therefore survives only for
		// types not listed there, such as REPEATER_RESET.
		repeaterHolderS.type = repeaterType;
		
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		ByteArrayOutputStream baos2 = null;
		DataOutputStream dos2 = null;

		try
		{
			// The flag comes from the same empty-key test that encryptPayload uses, so it tells
			// the receiver whether the payload bytes were transformed.
			byte isEncrypted = 0;
			if (!StringUtils.isEmpty(key))
				isEncrypted = 1;

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeByte((int)repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
			switch (repeaterType)
			{
				case REPEATER_INITIAL_MANIFEST:
				{
					repeaterHolderS.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					byte[] data = null;
					// A missing manifest is sent as length zero, which deserialize reads back as
					// no manifest.
					if (manifest == null)
					{
						int dlen2 = 0;
						dos.writeInt(dlen2);
					}
					else
					{
						data = manifest.serialize(true);
						int dlen2 = data.length;
						dos.writeInt(dlen2);
						dos.write(data);
					}
					break;
				}
				case REPEATER_ADD_MANIFEST_ENTRIES:
				{
					repeaterHolderS.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					// A null or empty list is sent as count zero, which deserialize turns into a
					// null list.
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						int numberOfEntries = 0;
						dos.writeInt(numberOfEntries);
					}
					else
					{
						int numberOfEntries = manifestEntries.size();
						dos.writeInt(numberOfEntries);
						for (DvrManifestEntry manifestEntry : manifestEntries)
						{
							byte[] data = manifestEntry.serialize();
							int dlen2 = data.length;
							dos.writeInt(dlen2);
							dos.write(data);
						}
					}
					break;
				}
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
				{
					repeaterHolderS.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					byte[] data = null;
					if (entryRanges == null)
					{
						int dlen2 = 0;
						dos.writeInt(dlen2);
					}
					else
					{
						data = entryRanges.serialize();
						int dlen2 = data.length;
						dos.writeInt(dlen2);
						dos.write(data);
					}
					break;
				}
				case REPEATER_STATE_INFO:
				{
					repeaterHolderS.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					byte[] data = null;
					if (state != null)
					{
						data = state.serialize();
						int dlen2 = data.length;
						dos.writeInt(dlen2);
						dos.write(data);
					}
					break;
				}
				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				{
					repeaterHolderS.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeInt(dvrWindow);
					break;
				}
				case REPEATER_MSG:
				{
					repeaterHolderS.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeUTF(repeaterMessage);
					break;
				}
				case REPEATER_START:
				{
					repeaterHolderS.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
				case REPEATER_END:
				{
					repeaterHolderS.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				}
				case REPEATER_INITIAL_MANIFEST_END:
				{
					repeaterHolderS.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				}
			}

			// Only the payload is transformed. The four-byte frame prefix written next stays
			// readable, which is what lets sniffForEncryption inspect the flag.
			byte[] data = encryptPayload(baos, key);
			
			baos2 = new ByteArrayOutputStream();
			dos2 = new DataOutputStream(baos2);
			dos2.writeShort((int)data.length);
			dos2.writeByte((int)1); // version
			dos2.writeByte(isEncrypted);
			dos2.write(data);
			
			data = baos2.toByteArray();
			repeaterHolderS.header = data;
			repeaterHolderS.hoffset = 0;
			repeaterHolderS.hlen = data.length;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -57 - 61) + ex.toString());
			ex.printStackTrace();			
		}

		return repeaterHolderS;
	}
	
	/**
	 * An empty key returns the buffered bytes unchanged; otherwise the whole payload goes through
	 * the key transform.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream baos, String key)
	{
		byte[] data = null;
		if (!StringUtils.isEmpty(key))
			data = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), key);
		else
			data = baos.toByteArray();
		return data;
	}
	
	/**
	 * Mirror of encryptPayload, chosen by the same empty-key test. A receiver without a key hands
	 * the bytes to the parser exactly as they arrived.
	 */
	private static byte[] decryptPayload(byte[] data, String key)
	{
		byte[] decdata = null;
		if (!StringUtils.isEmpty(key))
			decdata = CupertinoEncInfo.encryptionKeyToRepeaterKey(data, key);
		else
			decdata = data;
		return decdata;
	}
	
	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getRepeaterMessage()
	{
		return this.repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}

	public int getDVRWindow()
	{
		return dvrWindow;
	}
	
	/**
	 * Gives each known type a label for logging; an unknown code keeps the initial default label.
	 */
	public static String repeaterTypeToString(int type)
	{
		String str = JSON.endsWith("", 7 * 43);
		switch (type)
		{
			case REPEATER_START:
				str = JSON.endsWith("", 1211 / 204);
				break;
			case REPEATER_END:
				str = Base64.lastIndexOf(23 + 41, "");
				break;
			case REPEATER_RESET:
				str = Base64.lastIndexOf(603 / 103, "");
				break;
			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				str = Base64.lastIndexOf(68 + 24, "");
				break;
			case REPEATER_INITIAL_MANIFEST:
				str = JSON.endsWith("", 32 - 2);
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				str = JSON.endsWith("", 113 - 65);
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				str = Base64.lastIndexOf(1257 / 183, "");
				break;
			case REPEATER_STATE_INFO:
				str = JSON.endsWith("", 877 / 138);
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				str = JSON.endsWith("", 27 * 39);
				break;
			case REPEATER_MSG:
				str = JSON.endsWith("", 837 / 250);
				break;
		}
		return str;
		}
	
	/**
	 * Reports the number of manifest entries rather than the entries themselves, and 0 when the
	 * list is null.
	 */
	public String toString()
	{
		return String.format(Base64.lastIndexOf(64 + 9, ""),
				sequence,
				timecode,
				repeaterTypeToString(repeaterType),
				repeaterMessage,
				versionedStreamName,
				manifestEntries==null?0:manifestEntries.size(),
				dvrWindow);
	}
}
