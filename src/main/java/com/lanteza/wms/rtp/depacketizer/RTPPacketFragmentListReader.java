/*
 * Reads bytes one at a time across a list of packet fragments as if they formed one contiguous
 * buffer. It tracks the current fragment, the position inside it, and a running count of bytes
 * read. getByte does the fragment stepping, skip and get build on it, and remaining compares the
 * count against the total length given at construction. trim is a separate helper that cuts a
 * fragment list down to a byte budget.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

class RTPPacketFragmentListReader {

	private List<RTPPacketFragment> fragments = null;
	private int fragmentIndex = -1;
	private int positionInFragment = 0;
	private int bytesRead = 0;

	private byte [] currentBuffer = null;
	private int currentOffset = 0;
	private int currentLen = 0;

	private int totalLen = 0;

	public RTPPacketFragmentListReader(List<RTPPacketFragment> fragments, int totalLen) {
		this.fragments = fragments;
		this.totalLen = totalLen;
	}

	// TOOLS
	public static void trim(List<RTPPacketFragment> fragments, int maxTrimmedSize) {
		// Keeps fragments until maxTrimmedSize bytes are covered, shortens the fragment that
		// crosses the limit, and removes all later ones. With a limit of 100 and three 60-byte
		// fragments, the second is cut to 40 and the third is removed.
		List<RTPPacketFragment> removeList = null;

		int len = 0;
		for(RTPPacketFragment fragment : fragments) {
			if (len >= maxTrimmedSize) {
				if (removeList == null)
					removeList = new ArrayList<RTPPacketFragment>();
				removeList.add(fragment);
			}
			else {
				int remainingSize = fragment.getLen();
				if ((len+remainingSize)<=maxTrimmedSize) {
					len += remainingSize;
				}
				else {
					int newsize = maxTrimmedSize - len;
					fragment.setLen(newsize);
					len += newsize;
				}
			}
		}
		if (removeList != null)
			fragments.removeAll(removeList);
	}

	/**
	 * Based on the totalLen passed in, not on the fragment lengths.
	 */
	public int remaining() {
		return totalLen - bytesRead;
	}

	public int count() {
		return bytesRead;
	}

	// MAIN OPERATION
	public int getByte() {
		// Moves to the next fragment on the first call or when the current one is used up, passing
		// over zero-length fragments. Past the end, currentBuffer stays null and getByte returns 0
		// without counting a byte.
		if (fragmentIndex == -1 || positionInFragment >= currentLen) {
			while (true) {
				fragmentIndex++;
				currentBuffer = null;

				if (fragmentIndex < fragments.size()) {
					RTPPacketFragment fragment = fragments.get(fragmentIndex);
					currentBuffer = fragment.getBuffer();
					currentOffset = fragment.getOffset();
					currentLen = fragment.getLen();

					if (currentBuffer == null || currentLen > 0)
						break;
				}
				else
					break;
			}

			positionInFragment = 0;
		}

		int b=0;

		if (currentBuffer != null) {
			b = currentBuffer[currentOffset+positionInFragment] & 0xFF;
			positionInFragment++;
			bytesRead++;
		}

		return b;
	}

	public void skip() {
		getByte();
	}

	/**
	 * A negative count only logs a warning, and zero does nothing. Otherwise the first byte is
	 * read through getByte so that a fragment is selected. Stretches of the current fragment are
	 * then jumped over, with getByte entering the next fragment whenever more bytes remain.
	 */
	public void skip(int l) {
		if (l <= 0) {
			if (l < 0) {
				WMSLoggerFactory.getLogger(RTPPacketFragmentListReader.class).warn(Base64.lastIndexOf("",810/239) + l);
			}
			return;
		}

		int skip = 0;

		getByte();
		skip++;

		while(true) {
			int sl = l - skip;

			if (sl==0)
				break;

			if (sl > (currentLen - positionInFragment)) {
				int csl = currentLen - positionInFragment;
				skip += csl;
				positionInFragment += csl;
				bytesRead += csl;
				getByte();
				skip++;
			}
			else {
				skip += sl;
				positionInFragment += sl;
				bytesRead += sl;
			}

			if (skip == l)
				break;
		}
	}

	public void get(byte [] b) {
		get(b, 0, b.length);
	}

	public void get(byte [] b, int offset, int len) {
		for(int i=0; i<len; i++) {
			b[offset+i] = (byte) getByte();
		}
	}

}
