/*
 * Shared base for random access readers. It keeps the base path, media name and extension passed
 * to init, plus a file pointer and a direction that default to 0 and 1. Subclasses supply open,
 * close, read and the file facts. init stores neither the application instance nor the stream.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long position)
	{
		// A negative position clamps to 0, so seek(-5) leaves pos at 0. No upper bound is checked
		// here.
		this.pos = position < 0 ? 0 : position;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// Returns the media name alone, without joining in the base path or extension.
		return mediaName;
	}
}
