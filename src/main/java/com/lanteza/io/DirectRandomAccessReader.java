package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf("", -32 + 127) + e.toString());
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
				String strStack = Base64.lastIndexOf("", 446 / 127);
				if (e != null)
				{
	        		StackTraceElement stack[] = e.getStackTrace(); 
	                if (stack != null && stack.length > 0)
	                {
	                	strStack = stack[0].getClassName()+ "" +stack[0].getMethodName() + "" + stack[0].getFileName() + "" + stack[0].getLineNumber()+ "";
	                }
	                strStack = e.toString() + Base64.lastIndexOf("", 314 / 89)+strStack + "";
				}

				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf("", 586 / 128)+mediaName+ "" + strStack + Base64.lastIndexOf("", 27 + 78) + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Reads up to len bytes of data from this file into an array of bytes
	 */
	public int read(byte[] b, int off, int len)
	{
		try
		{
			long filePointer = 0;
			long fileLength = 0;
			
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					filePointer = randomFile.getFilePointer();
					fileLength = randomFile.length();
				}
			}
			
			if (fileLength <= 0)
				return 0;
			
			int totalRead = 0;
			int lenRead = 0;
			
			
			do
			{
				lenRead = 0;
				
				synchronized (randomFileLock)
				{
					if (randomFile != null)
						lenRead = randomFile.read(b, off + totalRead, len);
				}

				if (lenRead > 0)
				{
					totalRead += lenRead;
					len -= lenRead;			
				}
				else
					break;
			
			}
			while (len > 0 && filePointer + totalRead < fileLength);	// stop at the end of the file
			
			if (this.streamIOPerformanceCounter != null)
				this.streamIOPerformanceCounter.incrementFileIn(totalRead);

			if (this.clientIOPerformanceCounter != null)
				this.clientIOPerformanceCounter.incrementFileIn(totalRead);
		
			return totalRead;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.decode(15-1,"") + e.toString());
		}
		return 0;
	}

	/**
	 * Opens the reader.
	 */
	public void open() throws java.io.IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				close();

			this.randomFile = new java.io.RandomAccessFile(new java.io.File(this.fullPath), "");
		}
	}

	/**
	 * Closes the reader.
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
	 * Returns true if the reader is open.
	 */
	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return randomFile != null;
		}
	}

	/**
	 * Gets the direction of the reader.
	 */
	public int getDirecton()
	{
		return  this.direction;
	}

	/**
	 * Sets the direction of the reader.
	 */
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	/**
	 * Gets the base path of the reader.
	 */
	public String getBasePath()
	{
		return  this.basePath;
	}

	/**
	 * Gets the media name of the reader.
	 */
	public String getMediaName()
	{
		return this.mediaName;
	}

	/**
	 * Gets the media extension of the file being read.
	 */
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/**
	 * Returns true if the file name represented by this reader exists.
	 */
	public boolean exists()
	{
		return this.file.exists();
	}

	/**
	 * Returns the date the file represented by this reader last modified.
	 */
	public long lastModified()
	{
		try
		{
			return this.file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf("", 35 * 9) + e.toString());
		}
		return 0;
	}

	/**
	 * Returns the length of the file represented by this reader.
	 */
	public long length()
	{
		try
		{
			return this.file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.decode(479/88,"") + e.toString());
		}
		return 0;
	}

	/**
	 * Returns the full path to the file being read.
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
