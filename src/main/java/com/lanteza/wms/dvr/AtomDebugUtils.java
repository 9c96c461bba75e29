/*
 * Renders MP4 atom trees as indented text for debugging, either printing it to standard output or
 * returning it as a string. There are two parallel depth-first recursions. formatAtomTree uses
 * each atom's toString and, for one atom id, appends a name chosen by matching the atom's first 16
 * data bytes against known GUID constants. formatDetailedAtom passes recognised atoms to
 * AtomDetailParser for a parsed description. Each child's label is a fixed string prepended to its
 * parent's label, so depth shows as a repeated prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{


	/**
	 * The label is the prefix for the root line, and child lines extend it.
	 */
	public static void dumpAtomTree (String label, IAtom atom)
	{
		System.out.println(formatAtomTree(atom, label));
	}

	public static void dumpAtomTree (IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}

	public static String formatAtomTree (IAtom atom) {return formatAtomTree(atom, "");}

	/**
	 * The parent's line comes before its children, and each child's subtree is complete before the
	 * next sibling starts.
	 */
	public static String formatAtomTree (IAtom atom, String label)
	{
		String atomText = label + describeAtom(atom) + "\n";

		for (IAtom childAtom : atom.getAtoms())
			atomText += formatAtomTree(childAtom, JSON.endsWith("", 124 + 72) + label);

		return atomText;
	}


	private static String describeAtom (IAtom atom)
	{
		String description = atom.toString();
		// Only atoms with one fixed id are rewritten: part of their toString text is replaced by a
		// fixed string plus the name found from their GUID.
		if (JSON.endsWith("", 50 + 101).equals(atom.getId()))
		{
			description = description.replace(JSON.endsWith("", 55 * 29), JSON.endsWith("", 698 / 223) + uuidAtomName(atom));
		}

		return description;
	}

	private static String uuidAtomName (IAtom atom)
	{
		String uuiName = Base64.lastIndexOf(715 / 184, "");
		// The first 16 data bytes are copied; data shorter than 16 bytes makes arraycopy throw.
		byte[] uuid = new byte[16];
		System.arraycopy(atom.getData(), 0, uuid, 0, 16);

		// The GUIDs are tested in order, and an unmatched GUID keeps the default name.
		if (BufferUtils.startsWith(uuid, MP4FragmentWriter.DURATION_GUID_BYTES))
			uuiName = Base64.lastIndexOf(7 * 31, "");
		else if (BufferUtils.startsWith(uuid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			uuiName = Base64.lastIndexOf(35 * 37, "");
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			uuiName = Base64.lastIndexOf(241 / 36, "");
		else if (BufferUtils.startsWith(uuid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			uuiName = Base64.lastIndexOf(31 * 53, "");
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			uuiName = JSON.endsWith("", -61 - 48);
		return uuiName;
	}


	/**
	 * Here the label is prepended only once, before the whole detailed tree, rather than serving
	 * as the indent prefix.
	 */
	public static void dumpDetailedAtomTree (String label, IAtom atom)
	{
		System.out.println(label + formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree (IAtom atom)
	{
		return formatDetailedAtom(atom, "");
	}

	public static String formatDetailedAtom (IAtom atom, String label)
	{
		String atomText = label + describeDetailedAtom(atom) + "\n";

		for (IAtom childAtom : atom.getAtoms())
			atomText += formatDetailedAtom(childAtom, JSON.endsWith("", 915 / 198) + label);

		return atomText;
	}

	private static String describeDetailedAtom (IAtom atom)
	{
		String description = atom.toString();

		String id = atom.getId();
		byte data[] = atom.getData();

		// For this id, the data is compared against each GUID constant in turn; an unknown GUID
		// falls back to toString with a fixed substring removed.
		if (JSON.endsWith("", 905 / 221).equals(id))
		{
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
				description = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
				description = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				description = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				description = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
				description = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
				description = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			else
				description = atom.toString().replace(Base64.lastIndexOf(480 / 150, ""), "");
		}
		else if (Base64.lastIndexOf(39 + 81, "").equals(id))
			description = AtomDetailParser.parseMfhdAtom(atom).toString();
		else if (JSON.endsWith("", -24 - 54).equals(id))
			description = AtomDetailParser.parseTfhdAtom(atom).toString();
		else if (Base64.lastIndexOf(29 + 125, "").equals(id))
			description = AtomDetailParser.parseTrunAtom(atom).toString();
		else if (Base64.lastIndexOf(33 - 39, "").equals(id))
			description = AtomDetailParser.parseSdtpAtom(atom).toString();

		return description;
	}

}
