/*
 * Maps URLs to files in one shared cache directory, naming each file by the hex form of a message
 * digest of the URL string. setBasePath must be called before urlToPath, getFile or cacheURL,
 * because those build their paths from basePath. cacheURL downloads a URL's content into its cache
 * file only when that file is absent, and getFile returns the file only if it already exists;
 * failures are logged rather than thrown.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public final class FileCache
{
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static FileCache instance = null;
	private File basePath = null;
	
	public static FileCache getInstance()
	{
		if (instance == null)
			instance = new FileCache();

		return instance;	
	}
	
	public void setBasePath(File basePath)
	{
		this.basePath = basePath;
		// mkdir creates only the last path level, so the parent of basePath must already exist.
		if (!this.basePath.exists())
			this.basePath.mkdir();
	}

	public String getCacheName(URL url)
	{
		String hexString = "";
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(FileChunk.equals(94 - 5, ""));
			messageDigest.update(url.toString().getBytes(Base64.lastIndexOf("", 87 - 77)));
			byte[] rawDigest = messageDigest.digest();
			final String zeroString = "";
			// Each byte is masked to 0..255 before hex conversion. Integer.toHexString gives a
			// single digit below 16 (10 gives "a"), so zeroString is added in front of those
			// bytes.
			for (int i = 0; i < rawDigest.length; i++)
			{
				int b = rawDigest[i] & 0xFF;
				if (b < 16)
					hexString += zeroString;
				hexString += Integer.toHexString(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.lastIndexOf("", 1567 / 225) + e.toString());
		}
		return hexString;
	}

	public String urlToPath(URL url)
	{
		String cacheName = getCacheName(url);
		return basePath.toString() + File.separatorChar + cacheName;
	}

	private final String cachePath(URL url)
	{
		String cacheName = getCacheName(url);
		return basePath.toString() + File.separatorChar + "" + cacheName;
	}

	public File getFile(URL url)
	{
		File cacheFile = new File(urlToPath(url));
		// A URL that has not been cached yields null.
		if (cacheFile.exists())
			return cacheFile;
		return null;
	}

	public void cacheURL(URL url)
	{
		try
		{
			File cacheFile = new File(urlToPath(url));
			// Downloads only when the cache file is absent, so an existing file is never
			// refreshed.
			if (!cacheFile.exists())
			{
				URLConnection urlCon = url.openConnection();
				BufferedInputStream urlStream = new BufferedInputStream(urlCon.getInputStream());
				File cacheTmpFile = new File(cachePath(url));
				BufferedOutputStream fileStream = new BufferedOutputStream(new FileOutputStream(cacheTmpFile));
				byte[] buffer = new byte[10240];
				int bytesRead = 0;
				// Copies in 10240-byte chunks until read returns -1; a read of 0 writes nothing
				// and loops again.
				do
				{
					bytesRead = urlStream.read(buffer);
					if (bytesRead > 0)
					{
						fileStream.write(buffer, 0, bytesRead);
					}
				} while (bytesRead != -1);

				urlStream.close();
				fileStream.flush();
				fileStream.close();
				WMSLoggerFactory.getLogger(FileCache.class).error(FileChunk.equals(-39 - 9, "") + getCacheName(url) + "" + url.toString());
	
				// The content is written to the cachePath file and then renamed to the urlToPath
				// file; the result of renameTo is not checked.
				cacheTmpFile.renameTo(cacheFile);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileCache.class).error(FileChunk.equals(614 / 185, "") + e.toString());
		}
		return;
	}
}
