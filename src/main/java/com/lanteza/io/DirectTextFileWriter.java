/*
 * Writes character data to a file built from a base path and media name, through one FileWriter
 * guarded by fileLock. Call init first to fix the file; open then creates the writer, either
 * truncating or appending depending on the append flag, and closes any writer already open. Writes
 * made while no writer is open are dropped without error. Write failures are logged and swallowed
 * even though the methods declare IOException, and close releases the writer so isOpen returns
 * false.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;

/**
 * Writes text to any file type.
 */
public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> CLASS = DirectTextFileWriter.class;
	protected com.lanteza.wms.application.IApplicationInstance appInstance;
	protected com.lanteza.wms.stream.IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected java.io.File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected java.io.FileWriter fileWriter = null;
	/**
	 * Only read by open, so a setAppend call takes effect at the next open and does not change a
	 * writer that is already open.
	 */
	protected boolean append = false;
	
	public DirectTextFileWriter()
	{
	}
	
	/**
	 * Initializes the writer.
	 */
	public void init(com.lanteza.wms.application.IApplicationInstance appInstance, com.lanteza.wms.stream.IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.file = new java.io.File(basePath, mediaName);
		this.fullPath = this.file.getAbsolutePath();
	}

	/**
	 * Opens the writer.
	 */
	public void open() throws java.io.IOException
	{
		synchronized (fileLock)
		{
			if (fileWriter != null)
				close();
	
			// FileWriter clears existing content when append is false and adds to the end when it
			// is true; it creates the file if it is missing.
			this.fileWriter = new java.io.FileWriter(this.file.getAbsolutePath(), append);
		}
	}
	
	/**
	 * Closes the writer.
	 */
	public void close() throws java.io.IOException
	{
		synchronized (fileLock)
		{
			if (this.fileWriter != null)
				this.fileWriter.close();
			
			this.fileWriter = null;
		}
	}
	
	/**
	 * Returns true if the writer is open.
	 */
	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return this.fileWriter != null;
		}
	}
	
	/**
	 * Get the base path set to writer.
	 */
	public String getBasePath()
	{
		return  this.basePath;
	}
	
	/**
	 * Get the media name set to writer. 
	 */
	public String getMediaName()
	{
		return this.mediaName;
	}
	
	/**
	 * Returns true if writer file exists.
	 */
	public boolean exists()
	{
		return this.file.exists();
	}
	
	/**
	 * Get the lastModified time from file set to writer.
	 */
	public long lastModified()
	{
		try
		{
			return this.file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.decode(105 + 41, "") + e.toString());
		}
		return 0;
	}
		
	/**
	 * Get the length of file set to writer.
	 */
	public long length()
	{
		try
		{
			return this.file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 415/63) + e.toString());
		}
		return 0;
	}
	
	public String getPath()
	{
		return this.fullPath;
	}
	public void write(byte[] b, int off, int len)
	{
	}
	public boolean isAppend()
	{
		return append;
	}
	public void setAppend(boolean append)
	{
		this.append = append;
	}
	public void write(char[] cbuf) throws IOException
	{
		 // A null cbuf throws NullPointerException here, before the guarded write is reached.
		 write(cbuf, 0, cbuf.length);	
	}
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				// With no open writer the call does nothing, so writing before open or after close
				// loses the data silently.
				if (this.fileWriter != null)
					this.fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			// The exception is caught, logged and printed, so callers never get an IOException
			// back from the FileWriter.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", -66 - -56) + e.toString());
			e.printStackTrace();
		}
	}
	public void write(String str) throws IOException
	{
		write(str, 0, str.length());	
	}
	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				if (this.fileWriter != null)
					this.fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 123 + 24) + e.toString());
			e.printStackTrace();
		}
	}

}
