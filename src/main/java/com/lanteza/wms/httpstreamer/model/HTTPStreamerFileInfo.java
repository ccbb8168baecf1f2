/*
 * Carries a file's name, its size in bytes and a length value, as given by the caller.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		String ext = null;
		// Text after the last dot, or null with no dot or no name: "a.b.mp4" gives "mp4", and
		// "movie." gives an empty string.
		int pos = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (pos >= 0)
			ext = fileName.substring(pos + 1);
		return ext;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
