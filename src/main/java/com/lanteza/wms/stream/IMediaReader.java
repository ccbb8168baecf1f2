/*
 * Contract for a reader that opens a media file and writes its packets out for a stream.
 * MediaReaderFactory creates an instance and calls setMediaReaderItem and then setProperties
 * before returning it. A reader is then given an application instance, stream, extension, base
 * path and name, opened, positioned with rewind or seek, and made to write packets;
 * getStreamPosition and setStreamPosition let a caller keep a position and put it back.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties props);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public void close();
	public boolean isOpen();
	public List getMetadata();
	public void rewind();
	/**
	 * The result is a PlaylistSeekResult that carries both the landed position and timecode and a
	 * separate video position and timecode.
	 */
	public PlaylistSeekResult seek(long desiredTimecode, int flags);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	/**
	 * currentSize is an array, so the reader can write updated sizes into the caller's elements.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] currentSize, FastPlaySettings fastPlaySettings, boolean videoKeyFrame);
	/**
	 * Same parameters as the key-frame write, except that zeroTimecode takes the place of the
	 * key-frame flag; currentSize is again an array the reader can update for the caller.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] currentSize, FastPlaySettings fastPlaySettings, boolean zeroTimecode);
	/**
	 * Variant that works on a list of packets instead of a stream, an output stream and the three
	 * AMF headers.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] currentSize, FastPlaySettings fastPlaySettings);
	public int sendZeroLengthPacket(int type, int chunkStreamId, boolean singleMode, IMediaStream stream, OutputStream out, AMFObj header, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] currentSize, boolean sendFirstZeroTimecodePacket);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
}
