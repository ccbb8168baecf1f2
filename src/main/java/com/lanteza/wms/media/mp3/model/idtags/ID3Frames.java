/*
 * Holds ID3v2 frames in a map keyed by each frame's getMapIdStr(), so putting a frame whose key is
 * already present replaces the earlier frame. Every read or write of the map synchronizes on one
 * lock object, which getLock() exposes so callers can hold it across several calls. serialize()
 * sizes one buffer from getSize() plus 10 bytes each for an optional header and footer. It then
 * writes the header, the frames back to back in HashMap iteration order (not insertion order), and
 * the footer. Header and footer share one layout: three marker bytes, a two-byte version, a flag
 * byte and a four-byte tag size.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection of ID3v2 frames 
 */
public class ID3Frames {
	
	/**
	 * 0x0400 fills the two version bytes of both the header and the footer.
	 */
	public static final int ID3HEADER_VERSION = 0x0400;
	/**
	 * 3 marker bytes + 2 version bytes + 1 flag byte + 4 size bytes = 10, which is exactly what
	 * serializeHeader and serializeFooter write.
	 */
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;

	public static final int ID3HEADERFLAGS_DEFAULT = 0x00;
	/**
	 * These bits are OR'd into the single flag byte; serialize() sets FOOTERPRESENT itself
	 * whenever a footer is requested.
	 */
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;
	
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();
	
	public ID3Frames()
	{}
	
	/**
	 * Java monitors are reentrant, so a caller holding this lock can still call the synchronized
	 * methods below.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}
	
	public boolean isEmpty()
	{
		boolean ret = true;
		synchronized(lock)
		{
			ret = frames.size() <= 0;    	
		}
		return ret;
	}
	
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frames.put(frame.getMapIdStr(), frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame ret = null;
		synchronized(lock)
		{
			ret = frames.remove(frame.getMapIdStr());
		}
		return ret;
	}
	
	/**
	 * Returns a new list copied under the lock; changing the list does not touch the collection,
	 * but the frame objects in it are shared.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			ret.addAll(frames.values());
		}
		return ret;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(frames.keySet());
		}
		return ret;
	}
	
	/**
	 * The total must equal the bytes serializeTags writes, because serialize() allocates its
	 * buffer from this value.
	 */
	public int getSize()
	{
		int ret = 0;
		synchronized(lock)
		{
			for(IID3V2Frame frame : frames.values())
			{
				ret += frame.getSize();
			}    	
		}
		return ret;    	
		
	}

	/**
	 * Returns the bytes written; if a frame throws, the loop stops, the error is logged and the
	 * count so far is returned.
	 */
	public int serializeTags(byte[] data, int offset)
	{
		int ret = 0;
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame frame : frames.values())
				{
					ret += frame.serialize(data, offset+ret);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.equals(230 / 45, "")+e.toString());
			}
		}
		return ret;
	}
	
	/**
	 * Returns 10 on success, or fewer if writing fails partway.
	 */
	public static int serializeHeader(byte[] data, int offset, int headerFlags, int tagsSize)
	{
		int ret = 0;
		try
		{
			System.arraycopy(FileChunk.equals(244 / 59, "").getBytes(), 0, data, offset+ret, 3);
			ret += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset+ret, 2);
			ret += 2;
			data[offset+ret] = (byte)(headerFlags&0xFF);
			ret++;
			// tagsSize counts only the frame bytes, excluding header and footer.
			ID3V2Utils.intToByteArraySafeSync(tagsSize, data, offset+ret, 4);
			ret += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.equals(286 / 53, "")+e.toString());
		}
		return ret;
	}

	public static int serializeFooter(byte[] data, int offset, int headerFlags, int tagsSize)
	{
		int ret = 0;
		try
		{
			System.arraycopy(FileChunk.equals(117 - 36, "").getBytes(), 0, data, offset+ret, 3);
			ret += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset+ret, 2);
			ret += 2;
			data[offset+ret] = (byte)(headerFlags&0xFF);
			ret++;
			ID3V2Utils.intToByteArraySafeSync(tagsSize, data, offset+ret, 4);
			ret += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf("", 5 * 21)+e.toString());
		}
		return ret;
	}

	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}

	public byte[] serialize(boolean useHeader, boolean useFooter, int headerFlags)
	{
		byte[] ret = null;
		synchronized(lock)
		{
			try
			{
				// The flag is set before the header is written, so header and footer carry the
				// same flags, e.g. 0x80 becomes 0x90.
				if (useFooter)
					headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;
				int tagsSize = getSize();
				// Example: frames totalling 100 bytes with both header and footer give a 120-byte
				// buffer.
				int bufSize = tagsSize + (useHeader?ID3HEADER_SIZE:0) + (useFooter?ID3FOOTER_SIZE:0);
				ret = new byte[bufSize];
				int offs = 0;
				if (useHeader)
					offs += serializeHeader(ret, offs, headerFlags, tagsSize);
				offs += serializeTags(ret, offs);
				if (useFooter)
					offs += serializeFooter(ret, offs, headerFlags, tagsSize);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.equals(92 - 46, "")+e.toString());
				e.printStackTrace();
			}
		}
		// This is null only if an exception occurs before allocation; otherwise it is the buffer,
		// possibly only partly filled.
		return ret;
	}
}
