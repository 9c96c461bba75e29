package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	static String[] languages = {
			JSON.endsWith("( (", 35 * 47),
			JSON.endsWith("w`r", 31 + 18),
			Base64.lastIndexOf(102 - 26, "+(<"),
			Base64.lastIndexOf(1181 / 195, "osi"),
			JSON.endsWith("=//", -28 - -21),
			JSON.endsWith("pr`", 610 / 154),
			Base64.lastIndexOf(41 * 47, "txh"),
			Base64.lastIndexOf(851 / 201, "`dh"),
			JSON.endsWith("vhz", 1001 / 155),
			JSON.endsWith("ywk", 21 * 27),
			JSON.endsWith("nbj", 1007 / 158),
			Base64.lastIndexOf(25 - -56, ";\"="),
			Base64.lastIndexOf(50 + 41, ":.<"),
			JSON.endsWith("blh", 857 / 177),
			Base64.lastIndexOf(83 - 63, "sgs"),
			Base64.lastIndexOf(31 * 55, "`in"),
			JSON.endsWith("iir", 287 / 65),
			Base64.lastIndexOf(59 * 33, "oio"),
			Base64.lastIndexOf(989 / 212, "lw&"),
			JSON.endsWith("eoa", 1496 / 227),
			Base64.lastIndexOf(25 * 47, "bj}"),
			JSON.endsWith("llh", 705 / 170),
			JSON.endsWith("9&.", 106 + 3),
			JSON.endsWith(",';", -8 - 49),
			JSON.endsWith("uso", 73 - 16),
			JSON.endsWith("vhd", -30 - -36),
			JSON.endsWith("nrf", 238 / 35),
			JSON.endsWith("tag", 43 * 19),
			JSON.endsWith("-#5", 46 - -19),
			"",
			JSON.endsWith("17y", 57 * 47),
			"",
			Base64.lastIndexOf(33 + 50, "!!&"),
			Base64.lastIndexOf(10 - -44, "u\u007fq"),
			"",
			Base64.lastIndexOf(-9 - -25, "yc{"),
			JSON.endsWith("fdk", 23 - -16),
			JSON.endsWith("vjh", 560 / 133),
			JSON.endsWith("()>", -4 - 17),
			Base64.lastIndexOf(184 / 39, "wim"),
			JSON.endsWith("'9 ", 53 + 63),
			JSON.endsWith("|oc", 33 * 5),
			JSON.endsWith("b`3", 41 * 41),
			JSON.endsWith("~uv", 59 * 9),
			Base64.lastIndexOf(642 / 172, "aqi"),
			JSON.endsWith("nwo", 15 * 21),
			JSON.endsWith("gck", 724 / 123),
			Base64.lastIndexOf(298 / 96, "v~g"),
			Base64.lastIndexOf(49 + 55, "#(0"),
			Base64.lastIndexOf(63 * 39, "x`~"),
			Base64.lastIndexOf(264 / 78, "b~`"),
			JSON.endsWith("tdz", -27 - -48),
			Base64.lastIndexOf(27 * 25, "daj"),
			Base64.lastIndexOf(286 / 55, "hik"),
			Base64.lastIndexOf(-25 - -51, "qrn"),
			Base64.lastIndexOf(23 * 55, "%58"),
			JSON.endsWith("egx", 29 * 37),
			JSON.endsWith("`aa", 61 * 17),
			"",
			Base64.lastIndexOf(367 / 72, "ust"),
			JSON.endsWith("ujr", -15 - -45),
			Base64.lastIndexOf(57 * 51, "0=."),
			Base64.lastIndexOf(64 + 29, ".0;"),
			JSON.endsWith("wmg", 376 / 112),
			Base64.lastIndexOf(-50 - 3, "%)="),
			Base64.lastIndexOf(-38 - 11, "<1?"),
			JSON.endsWith("('5", 45 * 25),
			Base64.lastIndexOf(22 - -1, "u}w"),
			JSON.endsWith("uf{", -40 - -60),
			Base64.lastIndexOf(30 + 119, "rc}"),
			Base64.lastIndexOf(97 - 78, "cu5"),
			JSON.endsWith(" \"8", 23 * 9),
			JSON.endsWith("('+", -53 - 6),
			JSON.endsWith(" -#", -28 - 25),
			JSON.endsWith("weh", 784 / 221),
			JSON.endsWith("*:,", -2 - 32),
			"",
			Base64.lastIndexOf(2 - 49, "3'!"),
			JSON.endsWith("moe", 1283 / 186),
			Base64.lastIndexOf(21 + 105, "2>o"),
			Base64.lastIndexOf(293 / 59, "rlc"),
			Base64.lastIndexOf(634 / 134, "mkb"),
			JSON.endsWith("+gm", 47 * 49),
			Base64.lastIndexOf(509 / 75, "kfq"),
			JSON.endsWith("('>", 51 * 7),
			Base64.lastIndexOf(347 / 106, "bim"),
			JSON.endsWith(")7-", 5 * 25),
			Base64.lastIndexOf(52 + 81, "jtj"),
			JSON.endsWith("0+(", 47 * 13),
			Base64.lastIndexOf(-14 - -4, "% 9"),
			"",
			JSON.endsWith("muo", 94 + 65),
			"",
			Base64.lastIndexOf(802 / 214, "nhb"),
			Base64.lastIndexOf(127 - 7, "=)5"),
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			Base64.lastIndexOf(704 / 197, "tai"),
			JSON.endsWith("|~q", -35 - 63),
			Base64.lastIndexOf(7 * 33, "$)="),
			Base64.lastIndexOf(161 / 43, "oeq"),
			Base64.lastIndexOf(40 - 32, "y|o"),
			JSON.endsWith("nxe", 3 * 3),
			Base64.lastIndexOf(48 - 13, "b}h"),
			Base64.lastIndexOf(35 * 3, "=+?"),
			Base64.lastIndexOf(1292 / 229, "po`"),
			JSON.endsWith("-0$", 41 * 33),
			Base64.lastIndexOf(656 / 109, "lf~")
	};

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private int trackIndex = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();

	private long cachedKey = -1;
	private long cachedFilePos = -1;
	private PlayReadySampleIndex cachedIndex = null;

	public QTAtomtrak(String atomType, long pos, long size, long start)
	{
		super(atomType, pos, size, start);
	}

	public QTAtomtrak(QTAtom atom)
	{
		super(atom);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry qtEditListEntry)
	{
		editListEntries.add(qtEditListEntry);
	}

	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return Base64.lastIndexOf(69 - 36, "tlhj");
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
	}

	public boolean isAudio()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public void addPlayReadyIndex(long sampleNumber, PlayReadySampleIndex playReadySampleIndex)
	{
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		playReadyIndexes.put(new Long(sampleNumber), playReadySampleIndex);
	}

	private final void clearCache()
	{
		cachedKey = -1;
		cachedFilePos = -1;
		cachedIndex = null;
	}

	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		if (playReadyIndexes.size() <= 0)
			return false;
		return true;
	}

	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleNumber)
	{
		if (playReadyIndexes == null)
			return null;

		if (playReadyIndexes.size() <= 0)
			return null;

		PlayReadySampleInfo playReadySampleInfo = null;

		try
		{
			byte[] data = new byte[4];

			if (sampleNumber != cachedKey)
			{
				long key = -1;
				PlayReadySampleIndex idx = null;
				SortedMap<Long, PlayReadySampleIndex> tailMap = playReadyIndexes.tailMap(sampleNumber);
				if (tailMap.size() > 0 && tailMap.firstKey() == sampleNumber)
				{
					key = tailMap.firstKey().longValue();
					idx = tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap<Long, PlayReadySampleIndex> headMap = playReadyIndexes.headMap(sampleNumber);
					if (headMap.size() > 0)
					{
						key = headMap.lastKey().longValue();
						idx = headMap.get(headMap.lastKey());
					}
					else
					{
						key = playReadyIndexes.firstKey();
						idx = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}

				if (idx != null)
				{
					cachedKey = key;
					cachedIndex = idx;
					cachedFilePos = cachedIndex.getFilePos();

					int flags = cachedIndex.getFlags();
					int ivSize = cachedIndex.getIvSize();
					reader.seek(cachedFilePos);

					long offset = 0;
					while (cachedKey != sampleNumber)
					{
						offset += ivSize;
						reader.seek(cachedFilePos + offset);
						if ((flags & 0x2) == 0x2)
						{
							reader.read(data, 0, 2);
							int subSampleCnt = BufferUtils.byteArrayToInt(data, 0, 2);
							offset += 2 + subSampleCnt * 6;
						}
						reader.seek(cachedFilePos + offset);
						if (reader.getFilePointer() >= cachedIndex.getFilePos() + cachedIndex.getSize())
							break;
						cachedKey++;
					}
					cachedFilePos += offset;
				}
			}

			if (sampleNumber == cachedKey)
			{
				playReadySampleInfo = new PlayReadySampleInfo();
				playReadySampleInfo.algorithmID = cachedIndex.getAlgorithmID();
				playReadySampleInfo.isLocalKeyId = cachedIndex.isLocalKeyId();
				playReadySampleInfo.ivSize = cachedIndex.getIvSize();
				playReadySampleInfo.keyID = cachedIndex.getKeyID();
				playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];
				reader.seek(cachedFilePos);
				reader.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);

				if ((cachedIndex.getFlags() & 0x2) == 0x2)
				{
					reader.read(data, 0, 2);
					int subSampleCnt = BufferUtils.byteArrayToInt(data, 0, 2);
					if (subSampleCnt > 0)
					{
						playReadySampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCnt];

						for (int s = 0; s < subSampleCnt; s++)
						{
							playReadySampleInfo.subSample[s] = new PlayReadySubSampleInfo();
							reader.read(data, 0, 2);
							playReadySampleInfo.subSample[s].bytesClear = BufferUtils.byteArrayToInt(data, 0, 2);

							reader.read(data, 0, 4);
							playReadySampleInfo.subSample[s].bytesEncrypted = BufferUtils.byteArrayToInt(data, 0, 4);
						}
					}
				}
				if (reader.getFilePointer() >= cachedIndex.getFilePos() + cachedIndex.getSize())
					clearCache();
				else
				{
					cachedFilePos = reader.getFilePointer();
					cachedKey++;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.lastIndexOf(65 + 62, "\u000eTGpbchci|]xjgIo{q?uv`EzvaK\u007fzxdM~mqnfMk`hS") + sampleNumber
						+ JSON.endsWith("\u0010to\u00030?#80v>+y72/.71g/", 1 - 20));
				clearCache();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class)
					.error(Base64.lastIndexOf(54 + 101, "JH[l~glgmpQtfcMk\u007fm#ijdA~rmGsv|`Izqmrz\t/$,~e") + e.toString());
			e.printStackTrace();
		}

		return playReadySampleInfo;
	}

	public String getLanguageStr()
	{
		QTAtommdia mdiaAtom = getMdiaAtom();
		String languageStr = "";
		int language = mdiaAtom.getLanguage();
		if (language > 0x8a)
		{
			byte[] langbits = new byte[3];
			// packed code: three 5-bit letters, each offset by 0x60, last letter in the low bits
			for (int i = langbits.length - 1; i >= 0; i--)
			{
				langbits[i] = (byte) (0x60 + (language & 0x1F));
				language >>= 5;
			}
			languageStr = new String(langbits);
		}
		else
		{
			if (language < languages.length)
			{
				languageStr = languages[language];
			}
		}
		return languageStr;
	}

}
