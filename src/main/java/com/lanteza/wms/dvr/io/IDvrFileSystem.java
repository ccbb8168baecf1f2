/*
 * Declares the storage operations used by DVR code: a file system created under a base path and
 * name, containers inside it, and artifacts addressed by name or by container and name, with
 * existence checks, listing, deletion, renaming and size.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Slash separator for names; DvrLocalFileSystem resolves names through java.io.File rather
	 * than this constant.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String fileSystemName);
	public String getBasePath();
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean doesStreamContainerExist(String name);
	public String[] listContainers();
	public String[] listContainerArtifacts(String container);
	public boolean createContainer(String name);
	public boolean exists(String name);
	public boolean exists(String container, String name);
	public boolean delete(String name);
	public boolean delete(String container, String name);
	public boolean rename(String oldName, String newName);
	public long getSize(String name);
}
