package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DirectRandomAccessWriter implements IRandomAccessWriter2 
{
	private static final Class<DirectRandomAccessWriter> CLASS = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected java.io.File file = null;
	protected java.io.RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;

	protected com.lanteza.util.IOPerformanceCounter streamIOPerformanceCounter = null;
	protected com.lanteza.util.IOPerformanceCounter clientIOPerformanceCounter = null;

	public void init(com.lanteza.wms.application.IApplicationInstance appInstance, com.lanteza.wms.stream.IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;

		this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = this.file.getAbsolutePath();
	}

	/**
	 * Returns the offset from the beginning of the file, in bytes, at which the next read or write occurs.  
	 */
	public long getFilePointer()
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.decode(50 - -11, "") + e.toString());
		}

		return 0;
	}

	/**
	 * Sets the file-pointer offset, measured from the beginning of this file, at which the next read or write occurs. 
	 */
	public void seek(long position)
	{
		try
		{
			if (position < 0)
				position = 0;

			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(position);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				String strStack = Base64.lastIndexOf("", 63*7);
				if (e != null)
				{
	        		StackTraceElement stack[] = e.getStackTrace(); 
	                if (stack != null && stack.length > 0)
	                {
	                	strStack = stack[0].getClassName()+ "" +stack[0].getMethodName() + "" + stack[0].getFileName() + "" + stack[0].getLineNumber()+ "";
	                }
	                strStack = e.toString() + FileChunk.decode(3 - -64, "")+strStack + "";
				}

				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.decode(53 * 35, "")+mediaName+ "" + strStack + FileChunk.decode(43 + 6, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Writes bytes to the file at the current position.
	 */
	public void write(byte[] b, int off, int len)
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					this.randomFile.write(b, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", -38 - -30) + e.toString());
		}
	}

	/**
	 * Opens the writer.
	 */
	public void open() throws java.io.IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				close();

			this.randomFile = new java.io.RandomAccessFile(new java.io.File(this.fullPath), Base64.lastIndexOf("", 7 * 11));
		}
	}

	/**
	 * Closes the writer.
	 */
	public void close() throws java.io.IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();

			randomFile = null;
		}
	}

	/**
	 * Returns true if the writer is open.
	 */
	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return randomFile != null;
		}
	}

	/**
	 * Gets the direction of the writer.
	 */
	public int getDirecton()
	{
		return  this.direction;
	}

	/**
	 * Sets the direction of the writer.
	 */
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	/**
	 * Gets the base path of the writer.
	 */
	public String getBasePath()
	{
		return  this.basePath;
	}

	/**
	 * Gets the media name of the writer.
	 */
	public String getMediaName()
	{
		return this.mediaName;
	}

	/**
	 * Gets the media extension of the file being written.
	 */
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/**
	 * Returns true if the file name represented by this writer exists.
	 */
	public boolean exists()
	{
		return this.file.exists();
	}

	/**
	 * Returns the date the file represented by this writer last modified.
	 */
	public long lastModified()
	{
		try
		{
			return this.file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.decode(53 + 39, "") + e.toString());
		}
		return 0;
	}

	/**
	 * Returns the lengths of the file represented by this writer.
	 */
	public long length()
	{
		try
		{
			return this.file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 1418/222) + e.toString());
		}
		return 0;
	}

	/**
	 * Returns the full path to the file being written.
	 */
	public String getPath()
	{
		return this.fullPath;
	}

	/**
	 * Sets the client io performance counter.
	 * 
	 * @param clientIOPerformanceCounter The client io performance counter.
	 */
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}

	/**
	 * Sets the stream io performance counter.
	 * 
	 * @param streamIOPerformanceCounter The stream io performance counter.
	 */
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}

}
