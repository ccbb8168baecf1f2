/*
 * Process-wide registry handing out one password-file reader per absolute path. Each reader is
 * created on first request and kept, so all callers naming a file share its cached contents and
 * reload checks.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The password files in use, one reader for each path.
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keying on the absolute path makes a relative and an absolute name for the same location
		// share one reader.
		String path = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(path);
		if (passwordFile == null)
			passwordFiles.put(path, passwordFile = new AuthenticationPasswordFile(file));
		return passwordFile;
	}
}
