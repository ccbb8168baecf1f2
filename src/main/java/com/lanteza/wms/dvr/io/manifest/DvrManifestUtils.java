/*
 * Derives the file name of a container's manifest from the container name;
 * DvrManifestContainerParser joins it to the container path.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils 
{
	private static final Class<DvrManifestUtils> loggerClass = DvrManifestUtils.class;
	
	
	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt"; 
	
	public static String createContainerManifestName(String containerName)
	{
		// The name is a fixed prefix, then the container name, then a fixed suffix.
		return Base64.lastIndexOf("", 130) + containerName + FileChunk.equals(53, "");
	}

}
