/*
 * Copies each finished recording to a path built from a configurable pattern. onAppStart registers
 * the module as a media-writer listener and loads four settings from the application properties.
 * onWriteComplete then fills a variable map from the stream's virtual host, application and
 * instance, expands the pattern and prepares the target folder. It then versions or deletes any
 * file already at the target, copies the recording there and can delete the source. Each of these
 * steps catches and logs its own exception, so a failure in one does not stop the steps after it.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * While this stays null, onWriteComplete does nothing, so copying is off until the property is
	 * set.
	 */
	String destinationPattern = null;
	String fileExtension = null;
	boolean versionExistingFiles = true;
	boolean deleteSourceFile = false;

	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.lastIndexOf("", 574 / 149)+appInstance.getContextStr());

		// Each lookup passes the field's current value as the fallback, so the initial field
		// values act as defaults when a property is absent.
		WMSProperties props = appInstance.getProperties();
		destinationPattern = props.getPropertyStr(Base64.lastIndexOf("", 422 / 93), destinationPattern);
		fileExtension = props.getPropertyStr(FileChunk.equals(310 / 61, ""), fileExtension);
		versionExistingFiles = props.getPropertyBoolean(Base64.lastIndexOf("", 61 * 27), versionExistingFiles);
		deleteSourceFile = props.getPropertyBoolean(FileChunk.equals(175 / 45, ""), deleteSourceFile);
	}
		
	/**
	 * When no extension is configured, the stream's own extension is lowercased and used as a key
	 * into the virtual host's media reader definitions, and that definition's file extension is
	 * returned; otherwise the configured value is returned unchanged.
	 */
	private final String resolveFileExtension(IMediaStream stream, String ext)
	{
		if (ext == null)
		{
			String ft = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ft).getFileExtension();
		}
		
		return ext;
	}
	
	public void onWriteComplete(IMediaStream stream, File outFile)
	{
		if (destinationPattern != null)
		{
			// The stream name is passed through toValidFilename before it is used as the target
			// file name.
			String filename = FileUtils.toValidFilename(stream.getName());
			String ext = resolveFileExtension(stream, fileExtension);
			
			// These entries are the variables that expandEnvironmentVariables can substitute into
			// the destination pattern.
			Map<String, String> varMap = new HashMap<String, String>();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			varMap.put(FileChunk.equals(26 + 44, ""), vhost.getName());
			varMap.put(FileChunk.equals(67 + 22, ""), vhost.getHomePath());
			varMap.put(Base64.lastIndexOf("", 104 + 80), appInstance.getApplication().getName());
			varMap.put(FileChunk.equals(78 + 87, ""), appInstance.getName());
			varMap.put(FileChunk.equals(33 * 33, ""), filename);
			
			String destStr = SystemUtils.expandEnvironmentVariables(destinationPattern, varMap);
			// If the pattern lacks this token, the sanitized stream name and resolved extension
			// are appended, so the pattern only names a location.
			if (destinationPattern.indexOf(Base64.lastIndexOf("", 120 + 5)) < 0)
				destStr += "" + filename + "" + ext;
			File destFile = new File(destStr);
			
			getLogger().info(FileChunk.equals(125 - 31, "") + outFile + FileChunk.equals(1031 / 188, "") + destFile);

			try
			{
				File parentFile = destFile.getParentFile();
				parentFile.mkdirs();
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.lastIndexOf("", -19 - 16) + destFile + FileChunk.equals(-61 - 58, "") + e.toString());
			}

			// An existing target is either passed to FileUtils.versionFile or deleted before the
			// copy, depending on versionExistingFiles.
			try
			{
				if (destFile.exists())
				{
					if (versionExistingFiles)
						FileUtils.versionFile(destFile);
					else
						destFile.delete();
				}
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.lastIndexOf("", 19 * 47) + destFile + FileChunk.equals(951 / 143, "") + e.toString());
			}
			
			try
			{
				// The recording is copied, not renamed, so the source stays in place unless
				// deleteSourceFile removes it below.
				FileUtils.copyFile2(outFile, destFile);
			}
			catch (Exception e)
			{
				getLogger().warn(FileChunk.equals(28 + 125, "") + destFile + FileChunk.equals(689 / 228, "") + e.toString());
			}

			try
			{
				// The source is deleted only if the target exists after the copy, so a failed copy
				// does not lose the recording.
				if (deleteSourceFile && destFile.exists())
					outFile.delete();
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.lastIndexOf("", 7 + 105) + destFile + Base64.lastIndexOf("", -19 - -59) + e.toString());
			}
		}
	}

	/**
	 * FLV metadata callbacks are accepted but ignored.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String,Object> mdMap)
	{
	}

}
