/*
 * Defines the node type for parsed atom trees: an id, a payload and ordered children, with lookup
 * and removal by id alone or by id plus a payload prefix. The non-empty id constants are four
 * characters each, with url padded by a trailing space.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public static final String ATOM_ID_MOOF = "moof";
	public static final String ATOM_ID_MOOV = "moov";
	public static final String ATOM_ID_MVEX = "mvex";
	public static final String ATOM_ID_TREX = "trex";
	public static final String ATOM_ID_MDIA = "mdia";
	public static final String ATOM_ID_MFHD = "";
	public static final String ATOM_ID_MDHD = "";
	public static final String ATOM_ID_VMHD = "";
	public static final String ATOM_ID_SMHD = "";
	public static final String ATOM_ID_TRAF = "traf";
	public static final String ATOM_ID_TRAK = "trak";
	public static final String ATOM_ID_TFHD = "";
	public static final String ATOM_ID_TKHD = "";
	public static final String ATOM_ID_MVHD = "";
	public static final String ATOM_ID_TRUN = "trun";
	public static final String ATOM_ID_SDTP = "";
	public static final String ATOM_ID_TFDT = "";
	public static final String ATOM_ID_UUID = "uuid";
	public static final String ATOM_ID_MDAT = "mdat";
	public static final String ATOM_ID_FTYP = "ftyp";
	public static final String ATOM_ID_STBL = "";
	public static final String ATOM_ID_STSD = "";
	public static final String ATOM_ID_STYP = "styp";
	public static final String ATOM_ID_SIDX = "sidx";
	public static final String ATOM_ID_STTS = "";
	public static final String ATOM_ID_STSC = "";
	public static final String ATOM_ID_STSZ = "";
	public static final String ATOM_ID_STCO = "stco";
	public static final String ATOM_ID_HDLR = "";
	public static final String ATOM_ID_MINF = "minf";
	public static final String ATOM_ID_DINF = "dinf";
	public static final String ATOM_ID_DREF = "dref";
	public static final String ATOM_ID_URL = "url ";
	public static final String ATOM_ID_IODS = "iods";
	public static final String ATOM_ID_PSSH = "";
	public static final String ATOM_ID_SINF = "sinf";
	public static final String ATOM_ID_SCHI = "schi";
	public static final String ATOM_ID_SCHM = "";
	public static final String ATOM_ID_TENC = "tenc";
	public static final String ATOM_ID_FRMA = "frma";
	public static final String ATOM_ID_SAIZ = "saiz";
	public static final String ATOM_ID_SAIO = "saio";
	public static final String ATOM_ID_SENC = "senc";

	public String getId();
	public byte[] getData();
	public int getDataLen();
	/**
	 * EmptyAtomHolder reports only the sum of its children's lengths here.
	 */
	public int getAtomLength();
	public void setData(byte[] data);
	
	/**
	 * In AtomBase this is the live child list, not a copy.
	 */
	public List<IAtom> getAtoms();
	
	/**
	 * In AtomBase, children keep the order they were added in, and lookups follow that order.
	 */
	public void addAtom(IAtom atom);
	
	public IAtom getAtom(String atomId);
	/**
	 * In AtomBase, null data finds nothing and empty data matches by id alone.
	 */
	public IAtom getAtom(String atomId,byte[] data);
	
	/**
	 * In AtomBase, only the first matching child is removed.
	 */
	public void removeAtom(String atomId,byte[] data);
	public void removeAtom(String atomId);
}
