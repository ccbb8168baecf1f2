package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Reads text based files.
 */
public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> CLASS = DirectTextFileReader.class;
	protected com.lanteza.wms.application.IApplicationInstance appInstance;
	protected com.lanteza.wms.stream.IMediaStream stream;
	protected String basePath;
    protected String mediaName;
	protected java.io.File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected java.io.FileReader fileReader = null;
	
	public DirectTextFileReader()
	{
	}
	
	/**
	 * Initializes the reader.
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
	 * Opens the reader.
	 */
	public void open() throws java.io.IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				close();
	
			this.fileReader = new java.io.FileReader(this.file);
		}
	}
	
	/**
	 * Reads characters into a portion of an array. 
	 */
	public int read(char[] cbuf, int off, int len) throws java.io.IOException
	{
		synchronized (fileLock)
		{
			if (fileReader == null)
				return 0;
			
			return this.fileReader.read(cbuf, off, len);
		}
	}
	
	/**
	 * Tells whether this stream is ready to be read. 
	 */
	public boolean ready() throws java.io.IOException
	{
		synchronized (fileLock)
		{
			if (fileReader == null)
				return false;
			
			return this.fileReader.ready();
		}
	}
	
	/**
	 * Close reader.
	 */
	public void close() throws java.io.IOException
	{
		synchronized (fileLock)
		{
			if (this.fileReader != null)
				this.fileReader.close();
			
			this.fileReader = null;
		}
	}
	
	/**
	 * Returns true if reader is open.
	 */
	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return this.fileReader != null;
		}
	}
	
	/**
	 * Get the base path set to reader.
	 */
	public String getBasePath()
	{
		return  this.basePath;
	}
	
	/**
	 * Get the media name set to reader. 
	 */
	public String getMediaName()
	{
		return this.mediaName;
	}
	
	/**
	 * Returns true if reader file exists.
	 */
	public boolean exists()
	{
		return this.file.exists();
	}
	
	/**
	 * Get the lastModified time from file set to reader.
	 */
	public long lastModified()
	{
		try
		{
			return this.file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", -52 - -15) + e.toString());
		}
		return 0;
	}
	
	/**
	 * Get the length of file set to reader.
	 */
	public long length()
	{
		try
		{
			return this.file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.decode(37 * 25,"") + e.toString());
		}
		return 0;
	}
	
	public String getPath()
	{
		return this.fullPath;
	}

}
