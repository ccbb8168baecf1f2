/*
 * Contract for a character reader over a named media item. init supplies the application instance,
 * stream, base path and name, and open follows. read and ready then work like a java.io.Reader,
 * and the reader reports its path, existence, modification time and length.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ITextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws java.io.IOException;
	public int read(char[] cbuf, int off, int len) throws java.io.IOException;
	public boolean ready() throws java.io.IOException;
	public void close() throws java.io.IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public String getPath();
	public boolean exists();
	public long lastModified();
	public long length();
}
