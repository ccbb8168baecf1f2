/*
 * Checks that FileUtils.copyFile copies the bytes and leaves neither the source nor the
 * destination open. It scans the process's descriptor links under /proc/self/fd for either file's
 * real path, and the test is skipped where that directory doesn't exist.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copyLeavesNeitherFileOpen() throws Exception
	{
		// the process's open files are listed by the system
		Assume.assumeTrue(new File("/proc/self/fd").isDirectory());
		byte[] data = {1, 2, 3, 4, 5};
		File src = folder.newFile("in.bin");
		Files.write(src.toPath(), data);
		// The destination doesn't exist yet, so reading it back also shows that copyFile created
		// it.
		File dest = new File(folder.getRoot(), "out.bin");

		FileUtils.copyFile(src, dest);
		assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
		assertFalse(isOpen(src));
		assertFalse(isOpen(dest));
	}

	private static boolean isOpen(File file) throws IOException
	{
		// toRealPath resolves any links in the temporary folder's path, so it compares equal to
		// the absolute targets the descriptor links point to.
		Path path = file.toPath().toRealPath();
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
		{
			for (Path fd : fds)
			{
				try
				{
					// Each entry is a symbolic link to the file that descriptor has open.
					if (path.equals(Files.readSymbolicLink(fd)))
						return true;
				}
				catch (IOException e)
				{
					// the listing's own handle is gone by the time it is read
				}
			}
		}
		return false;
	}
}
