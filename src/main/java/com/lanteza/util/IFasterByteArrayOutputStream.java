/*
 * Abstract OutputStream whose contents can also be taken as a byte array, one MINA ByteBuffer or a
 * list of buffers, with a write that takes a start offset, send type and timestamp, and an encrypt
 * step.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// its users hand it on as an OutputStream, so it is one
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	/**
	 * Unlike OutputStream.write, this write returns an int.
	 */
	public abstract int write(byte[] buf, int off, int len, int startOffset, int sendType, int timestamp);

	public abstract void encrypt(IRTMPEncrypt rtmpEncrypt, boolean doEncrypt);
}
