package com.lanteza.wms.dvr.io;

import com.lanteza.io.DirectTextFileReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Reads a text file of a DVR file system on local disk.
 */
public class DvrTextFileReader extends DirectTextFileReader implements IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name)
	{
		super.init(appInstance, stream, fileSystem.getBasePath(), name);
	}
}
