/*
 * Builds a movie fragment's atoms by hand and has AtomBytesToTree read them into a tree.
 * AtomDetailParser then decodes each child in turn, and AtomTreeToBytes must write the tree back
 * byte for byte.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class AtomDetailParserTest
{
	/**
	 * Each atom is a 4-byte big-endian size that counts its own 8-byte header, then the type's
	 * bytes, then the body, so type must be four single-byte characters.
	 */
	static byte[] atom(String type, byte[] body)
	{
		return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes()).put(body).array();
	}

	/**
	 * A fragment as the fragment writer lays it out (mfhd, tfhd, trun with duration/size/offset per
	 * sample, sdtp, a uuid duration atom) read back into a tree, parsed field by field and written back.
	 */
	@Test
	public void testFragmentAtoms()
	{
		byte[] uuid = new byte[16];
		uuid[0] = 0x11;
		byte[] bytes = ByteBuffer.allocate(200)
				.put(atom("mfhd", ByteBuffer.allocate(8).putInt(0).putInt(7).array()))
				.put(atom("tfhd", ByteBuffer.allocate(8).putInt(0).putInt(2).array()))
				.put(atom("trun", ByteBuffer.allocate(32).putInt(0xb00).putInt(2).putInt(40).putInt(100).putInt(80).putInt(40).putInt(50).putInt(0).array()))
				.put(atom("sdtp", new byte[]{0, 0, 0, 0, 0x24, 0x14}))
				.put(atom("uuid", ByteBuffer.allocate(36).put(uuid).putInt(0x01000000).putLong(900).putLong(800).array()))
				.array();
		// Sizes traced: 16 + 16 + 40 (trun's 32-byte body) + 14 + 44 = 130 of the 200 buffer
		// bytes, and the zero tail is cut off here.
		int length = 16 + 16 + 40 + 14 + 44;
		byte[] fragment = new byte[length];
		System.arraycopy(bytes, 0, fragment, 0, length);

		IAtom root = new AtomBytesToTree().bytesToAtoms(fragment);
		assertEquals(5, root.getAtoms().size());
		assertEquals(7, AtomDetailParser.parseMfrdAtom(root.getAtoms().get(0)).sequence);
		assertEquals(2, AtomDetailParser.parseTfhdAtom(root.getAtoms().get(1)).trackId);
		TrunData trun = AtomDetailParser.parseTrunAtom(root.getAtoms().get(2));
		assertEquals(2, trun.records.size());
		assertEquals(40, trun.records.get(0).duration);
		assertEquals(100, trun.records.get(0).size);
		assertEquals(80, trun.records.get(0).ctts);
		assertEquals(50, trun.records.get(1).size);
		assertArrayEquals(new byte[]{0x24, 0x14}, AtomDetailParser.parseSdtpAtom(root.getAtoms().get(3)).data);
		UUIDDurationData duration = AtomDetailParser.parseUUIDDurationAtom(root.getAtoms().get(4));
		assertEquals(900, duration.startTime);
		assertEquals(800, duration.duration);

		assertEquals(length, root.getAtomLength());
		assertArrayEquals(fragment, new AtomTreeToBytes().toBytes(root));
	}
}
