package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the bytes of a DVR chunk to a file of a DVR file system on local disk.
 */
public class DvrFileChunkWriter implements IDvrChunkWriter
{
	protected File file = null;
	protected FileOutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name)
	{
		this.file = new File(fileSystem.getBasePath(), name);
	}

	public void open() throws IOException
	{
		close();
		this.out = new FileOutputStream(this.file);
	}

	public void write(byte[] buf, int off, int len) throws IOException
	{
		if (this.out != null)
			this.out.write(buf, off, len);
	}

	public void close() throws IOException
	{
		if (this.out != null)
			this.out.close();
		this.out = null;
	}
}
