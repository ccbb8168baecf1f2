/*
 * Writes one DVR chunk's bytes through a writer whose class name is read from the stream store's
 * properties, with a default name supplied for the lookup. persistChunk delegates to writeChunk.
 * writeChunk builds the writer through DvrChunkWriterFactory using the store's file system and the
 * export path, then opens it, writes the whole byte array and closes it. Failures are logged, not
 * thrown, and persistChunk returns the chunk it was given either way.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	private static void writeChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String exportPath, DvrChunk dvrChunk)
	{
		try
		{
			String ctx = appInstance.getContextStr();
			String strDefault = Base64.lastIndexOf("", 6);
			
			String className = streamStore.getProperties().getPropertyStr(Base64.lastIndexOf("", 3), strDefault);

			// No media stream is passed, so the writer gets only the application, file system and
			// export path.
			IDvrChunkWriter dvrChunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, className, streamStore.getFileSystem(), exportPath);
			// A null writer means the factory could not load or build the class, so the chunk is
			// skipped with a warning.
			if (dvrChunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(FileChunk.equals(90, ""), Base64.lastIndexOf("", 1239), ctx, className));
				return;
			}

			dvrChunkWriter.open();
			byte[] bytes = dvrChunk.getBytes();
			// The full array is written from offset 0, so a chunk of zero bytes still opens and
			// closes the writer.
			dvrChunkWriter.write(bytes, 0, bytes.length);

			// Errors from close are swallowed, so a write that already finished is not reported as
			// a failure.
			try
			{
				dvrChunkWriter.close();
			}
			catch (Exception e1)
			{
			}

			dvrChunkWriter = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.equals(5, ""), FileChunk.equals(3, ""), exportPath), e);
			e.printStackTrace();
		}
	}

	/**
	 * Persist a Byte Array (Chunk) to a storage location.
	 *
	 */
	public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String exportPath, DvrChunk dvrChunk)
	{
		try
		{
			writeChunk(streamStore, appInstance, exportPath, dvrChunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.lastIndexOf("", 5), Base64.lastIndexOf("", 103), exportPath), e);
			e.printStackTrace();
		}
		// The same chunk object comes back unchanged, so the return value does not show whether
		// the write succeeded.
		return dvrChunk;
	}
	
}
