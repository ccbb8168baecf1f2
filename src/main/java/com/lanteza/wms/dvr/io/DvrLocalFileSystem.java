/*
 * Maps the DVR file system onto java.io.File. init fixes a root folder (basePath joined with
 * fileSystemName), and the name-based methods resolve their argument under that root through
 * getFile. Containers are the root's sub folders, and artifacts are entries inside a container.
 * Failures are reported as false, an empty array or a size of 0.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DVR file system on local disk: the folder fileSystemName under basePath; containers are its sub folders.
 */
public class DvrLocalFileSystem implements IDvrFileSystem
{
	protected IApplicationInstance appInstance = null;
	protected File root = null;

	public void init(IApplicationInstance appInstance, String basePath, String fileSystemName)
	{
		this.appInstance = appInstance;
		// Replacing null with an empty child name keeps a null fileSystemName from reaching the
		// File constructor, which rejects a null child.
		this.root = new File(basePath, fileSystemName == null ? "" : fileSystemName);
	}

	protected File getFile(String name)
	{
		// A null or empty name means the root itself, so for example listContainerArtifacts("")
		// lists the root's entries.
		return (name == null || name.length() == 0) ? this.root : new File(this.root, name);
	}

	public String getBasePath()
	{
		return this.root.getPath();
	}

	public boolean doesFileSystemExist()
	{
		return this.root.isDirectory();
	}

	public boolean createFileSystem()
	{
		return this.root.isDirectory() || this.root.mkdirs();
	}

	public boolean deleteFileSystem()
	{
		return deleteTree(this.root);
	}

	/**
	 * Depth-first: children go before their folder, because File.delete fails on a non-empty
	 * directory. Only the folder's own result is returned, so a child that cannot be deleted makes
	 * the parent's delete report false as well.
	 */
	private final boolean deleteTree(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				deleteTree(child);
		}
		return file.delete();
	}

	public boolean doesStreamContainerExist(String name)
	{
		return getFile(name).exists();
	}

	public String[] listContainers()
	{
		// listFiles returns null when the root is missing or not a folder, which is why an empty
		// array is returned here.
		File[] files = this.root.listFiles();
		if (files == null)
			return new String[0];
		List<String> names = new ArrayList<String>();
		for (File file : files)
		{
			if (file.isDirectory())
				names.add(file.getName());
		}
		// Only sub folders count as containers; plain files under the root are left out, and names
		// are sorted for a stable order.
		Collections.sort(names);
		return names.toArray(new String[names.size()]);
	}

	public String[] listContainerArtifacts(String container)
	{
		String[] names = getFile(container).list();
		return names == null ? new String[0] : names;
	}

	public boolean createContainer(String name)
	{
		File file = getFile(name);
		return file.isDirectory() || file.mkdirs();
	}

	public boolean exists(String name)
	{
		return getFile(name).exists();
	}

	public boolean exists(String container, String name)
	{
		return new File(getFile(container), name).exists();
	}

	// removes an artifact or an empty container; the file system itself goes only through deleteFileSystem
	private final boolean deleteEntry(File file)
	{
		// Comparing absolute paths keeps a null or empty name, which getFile maps to the root,
		// from deleting the root folder. A non-empty folder also stays, because File.delete fails
		// on it.
		return !file.getAbsoluteFile().toPath().equals(this.root.getAbsoluteFile().toPath()) && file.delete();
	}

	public boolean delete(String name)
	{
		return deleteEntry(getFile(name));
	}

	public boolean delete(String container, String name)
	{
		return deleteEntry(new File(getFile(container), name));
	}

	public boolean rename(String oldName, String newName)
	{
		// Both names resolve under the root, and renameTo's boolean is passed back as is.
		return getFile(oldName).renameTo(getFile(newName));
	}

	public long getSize(String name)
	{
		// A null name gives 0 here instead of the root's size; folders and missing files also give
		// 0.
		File file = (name == null) ? null : getFile(name);
		return (file == null || !file.isFile()) ? 0 : file.length();
	}

	@Override
	public String toString()
	{
		return getBasePath();
	}
}
