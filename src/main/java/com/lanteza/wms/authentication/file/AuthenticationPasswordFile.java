/*
 * Serves passwords from a file held in memory, reading the file again on a lookup whenever its
 * modification time or length differs from the last read. Both lookups go through the synchronized
 * getPasswords. A reload builds a new map and swaps it in, never changing the old one, so a map
 * already returned stays as it was.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A password file: one "username password" pair a line, lines starting with # are comments.
 * A name with no password has none. The file is read again when it changes.
 */
public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	private File file = null;
	/**
	 * -1 matches no stamp that File returns, so the first lookup always reads the file.
	 */
	private long lastModified = -1;
	private long lastLength = -1;
	private Map<String, String> passwords = new HashMap<String, String>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	private synchronized Map<String, String> getPasswords()
	{
		long modified = file.lastModified();
		long length = file.length();
		if (modified == lastModified && length == lastLength)
			return passwords;
		lastModified = modified;
		lastLength = length;

		Map<String, String> newPasswords = new HashMap<String, String>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// Splits at the first run of whitespace. "alice  two words" gives name alice and
				// password "two words". A line with only a name maps to null, so userExists is
				// true while getPassword returns null.
				String[] parts = line.split("\\s+", 2);
				newPasswords.put(parts[0], parts.length > 1 ? parts[1].trim() : null);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile.read[" + file + "]: " + e.toString());
			// A failed read of an existing file keeps the previous map and clears the stamps, so
			// the next lookup tries again. If the file is gone, control falls through to the empty
			// new map, and every user disappears.
			if (file.exists())
			{
				lastModified = -1;
				lastLength = -1;
				return passwords;
			}
		}
		finally
		{
			try { if (reader != null) reader.close(); } catch (Exception e) { }
		}
		passwords = newPasswords;
		return passwords;
	}

	public String getPassword(String username)
	{
		return getPasswords().get(username);
	}

	public boolean userExists(String username)
	{
		return getPasswords().containsKey(username);
	}

	/**
	 * Neither setter is used here; the file alone decides.
	 */
	public void setVHost(IVHost vhost)
	{
	}

	public void setRTPSession(RTPSession rtpSession)
	{
	}
}
