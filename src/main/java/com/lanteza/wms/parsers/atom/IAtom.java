/*
 * Contract for a parsed atom tree: id, raw payload, total length, and an ordered child list with
 * lookup and removal by id or by id plus payload prefix. It also holds string ids that callers
 * compare against getId; matching is exact, case-sensitive string equality.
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
	/**
	 * The trailing space keeps this id four characters long, the width AtomBytesToTree reads.
	 */
	public static final String ATOM_ID_URL =  "url ";
	
	public static final String ATOM_ID_IODS = "iods";

	public String getId();
	public byte[] getData();
	public int getDataLen();
	/**
	 * For EmptyAtomHolder this is the sum of the children's lengths.
	 */
	public int getAtomLength();
	
	public void setData(byte[] bytes);

	public List<IAtom> getAtoms();
	public void addAtom(IAtom atom);
	public IAtom getAtom(String atomId);
	/**
	 * In AtomBase, null atomData matches nothing and empty atomData matches by id alone.
	 */
	public IAtom getAtom(String atomId, byte[] atomData);
	/**
	 * Removes at most one child, the first that matches.
	 */
	public void removeAtom(String atomId, byte[] atomData);
	public void removeAtom(String atomId);
}
