/*
 * Contract for a character writer over a named media item. init supplies the application instance,
 * stream, base path and name, and open follows. The append flag is exposed through isAppend and
 * setAppend. Writes accept whole or partial char arrays and strings. The writer reports its path,
 * existence, modification time and length.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws java.io.IOException;
	public void close() throws java.io.IOException;
	public boolean isOpen();
	public boolean isAppend();
	public void setAppend(boolean append);
	public void write(char[] cbuf) throws java.io.IOException;
	public void write(char[] cbuf, int off, int len) throws java.io.IOException;
	public void write(String str) throws java.io.IOException;
	public void write(String str, int off, int len) throws java.io.IOException;
	public String getBasePath();
	public String getMediaName();
	public String getPath();
	public boolean exists();
	public long lastModified();
	public long length();
}
