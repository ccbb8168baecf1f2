/*
 * Turns a stream into a file under the application instance's stream storage path; the
 * one-argument forms use the stream's own name and extension with no subfolder. Read and write
 * build the same path, and write also creates any missing parent folders.
 */
package com.lanteza.wms.stream;

import java.io.File;

/**
 * Maps a stream to its file in the application instance's stream storage folder:
 * [storage]/[subFolder]/[name].[extension].
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, null, stream.getName(), stream.getExt());
	}

	public File streamToFileForRead(IMediaStream stream, String subFolder, String streamName, String extension)
	{
		return streamToFile(stream, subFolder, streamName, extension);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, null, stream.getName(), stream.getExt());
	}

	public File streamToFileForWrite(IMediaStream stream, String subFolder, String streamName, String extension)
	{
		File file = streamToFile(stream, subFolder, streamName, extension);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		return file;
	}

	private final File streamToFile(IMediaStream stream, String subFolder, String streamName, String extension)
	{
		File folder = new File(stream.getStreams().getAppInstance().getStreamStoragePath());
		// A null or empty subfolder leaves the file directly in the storage folder.
		if (subFolder != null && subFolder.length() > 0)
			folder = new File(folder, subFolder);
		String fileName = streamName;
		// The extension is added only when the name does not already end with it, compared
		// ignoring case: with extension "mp4", "clip.MP4" stays as it is while "clip" becomes
		// "clip.mp4".
		if (extension != null && extension.length() > 0 && !fileName.toLowerCase().endsWith("." + extension.toLowerCase()))
			fileName = fileName + "." + extension;
		return new File(folder, fileName);
	}
}
