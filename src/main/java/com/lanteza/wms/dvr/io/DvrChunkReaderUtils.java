/*
 * Loads a stored chunk into memory by resolving the path against the base path of the store's file
 * system and taking the whole file as the chunk's bytes. A missing file system, a null path, a
 * path that is not a regular file, or a read error each give null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads the bytes of a persisted DVR chunk back from the store's file system.
 */
public class DvrChunkReaderUtils
{
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String path)
	{
		IDvrFileSystem fileSystem = streamStore.getFileSystem();
		if (fileSystem == null || path == null)
			return null;
		try
		{
			File file = new File(fileSystem.getBasePath(), path);
			if (!file.isFile())
				return null;
			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(Files.readAllBytes(file.toPath()));
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkReaderUtils.class).error("retrieveChunk: " + path + ": " + e.toString());
		}
		return null;
	}
}
