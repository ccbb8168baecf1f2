/*
 * Static file helpers: reading a whole file into memory, copying through FileChannel transfers,
 * deleting a directory tree depth-first, renaming a file to the first free numbered name,
 * rewriting names by string replacement, and walking a tree with a callback. Most methods catch
 * exceptions, log them, and signal failure by returning null or simply returning. copyFile2
 * instead passes IOException on to its caller.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{
	public static byte[] fileToByteArray(File inFile)
	{
		byte[] resultByte = null;
		RandomAccessFile inRaf = null;
		try
		{
			// Reads only when the file exists and its length fits in an int-sized array; in every
			// other case null is returned.
			if (inFile != null && inFile.exists() && inFile.length() <= Integer.MAX_VALUE)
			{
				inRaf = new RandomAccessFile(inFile, "");
				resultByte = new byte[(int) inFile.length()];
				inRaf.read(resultByte);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(820 / 206, "") + inFile + FileChunk.equals(1416 / 237, "") + e.toString());
		}

		// Closing happens outside the first try, so it also runs when reading failed after the
		// file was opened.
		try
		{
			if (inRaf != null)
				inRaf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(11 - 33, "") + inFile + FileChunk.equals(17 + 50, "") + e.toString());
		}

		return resultByte;
	}

	public static String streamNameToValidFilename(String streamName)
	{
		String pathPart = "";
		String namePart = streamName;

		// The text up to and including the last separator match is kept unchanged, and only the
		// final name segment goes through toValidFilename. With no match (idx -1), the whole
		// string is treated as the name.
		int idx = streamName.lastIndexOf("");
		if (idx >= 0)
		{
			pathPart = streamName.substring(0, idx + 1);
			namePart = streamName.substring(idx + 1);
		}
		String newFileName = toValidFilename(namePart);
		return pathPart + newFileName;
	}

	public static String toValidFilename(String inFileName)
	{
		String result = inFileName;

		// Eight replacements run in sequence, each on the output of the one before, so their order
		// affects the result.
		result = result.replace("", "");
		result = result.replace("", "");
		result = result.replace("", "");
		result = result.replace("", "");
		result = result.replace("", "");
		result = result.replace("", "");
		result = result.replace("", "");
		result = result.replace("", "");

		return (result);
	}

	public static void copyFile(File src, File dest)
	{
		try (FileChannel in = (new FileInputStream(src)).getChannel();
			FileChannel out = (new FileOutputStream(dest)).getChannel())
		{
			long size = in.size();
			long pos = 0;
			long offset = 0;

			// transferTo may move fewer bytes than requested, so the loop advances offset and
			// shrinks size until all bytes are copied or a call moves nothing. For example, a
			// 100-byte file copied as 60 and then 40 bytes ends with offset 100 and size 0.
			while (true)
			{
				pos = in.transferTo(offset, size, out);
				if (pos == 0)
					break;
				offset += pos;
				size -= pos;
				if (size <= 0)
					break;
			}
			// force(true) writes both content and metadata to the storage device before
			// try-with-resources closes the channels.
			out.force(true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(5 - -63, "") + ex.toString());
		}
		return;
	}

	public static void copyFile2(File s, File t) throws IOException
	{
		FileChannel in = (new FileInputStream(s)).getChannel();
		FileChannel out = (new FileOutputStream(t)).getChannel();
		try
		{
			// A single transferTo call with no loop. Any exception is rethrown after the finally
			// block has closed both channels.
			in.transferTo(0, in.size(), out);
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	public static boolean deleteDirectory(File dir)
	{
		// Children are removed first, with subdirectories handled recursively, because File.delete
		// fails on a non-empty directory. The returned value reflects only whether dir itself was
		// deleted, so it is false when dir did not exist.
		if (dir.exists())
		{
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					deleteDirectory(files[i]);
				}
				else
				{
					files[i].delete();
				}
			}
		}
		return (dir.delete());
	}

	public static File versionFile(File inFile)
	{
		File newFile = null;

		try
		{
			// Holds the parent directory path, which is used as the prefix of every candidate
			// name.
			String inFileName = inFile.getParent();
			String baseName = inFile.getName();
			String extName = "";

			// When the separator is found, extName takes it and everything after it, and baseName
			// keeps the rest.
			int idx = baseName.lastIndexOf("");
			if (idx >= 0)
			{
				extName = baseName.substring(idx);
				baseName = baseName.substring(0, idx);
			}

			int pnum = 0;
			// Candidates are tried with pnum 0, 1, 2 and so on, placed between the base name and
			// the extension. The first one that does not exist becomes the rename target and is
			// returned; the result of renameTo is not checked.
			while (true)
			{
				File tryFile = new File(inFileName + "" + baseName + "" + pnum + extName);
				if (!tryFile.exists())
				{
					newFile = tryFile;
					inFile.renameTo(tryFile);
					break;
				}
				pnum++;
			}
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.lastIndexOf("", 15 * 3) + e.toString());
		}

		return (newFile);
	}

	/**
	 * Pre-order walk: fileOp.onFile runs on a node before its children. A failure in one callback
	 * is logged and does not stop the walk.
	 */
	public static void traverseDirectory(File file, IFileProcess fileOp)
	{
		try
		{
			fileOp.onFile(file);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(29 * 19, "") + e.toString());
		}

		if (file.isDirectory())
		{
			String[] entries = file.list();
			for (int i = 0; i < entries.length; i++)
			{
				try
				{
					// Each child is resolved relative to file, and its exceptions are caught
					// separately, so one failing subtree does not end the loop over its siblings.
					traverseDirectory(new File(file, entries[i]), fileOp);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.lastIndexOf("", 39 - 35) + e.toString());
				}
			}
		}
	}
}
