/*
 * Builds challenge-response authentication hashes by joining credentials and challenges into
 * strings and digesting them, sometimes in two rounds. Every hash goes through one shared
 * MessageDigest that is created on first use. md5Lock is held around both creation and digesting,
 * because one MessageDigest instance must not be used by two threads at once. The generateAuth
 * overloads and generateAuthHTTP differ only in which pieces they join and in what order. If
 * digesting fails, the error is logged and null is returned instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
    /**
     * Created lazily inside md5Lock; the algorithm name is the string that FileChunk.equals
     * returns.
     */
    protected static MessageDigest md5Digest = null;
    protected static Object md5Lock = new Object();
    
	/**
	 * Six-argument form: passes null for authMethod, authNc and authOpaque, so no suffix and no
	 * extra fields are added.
	 */
	public static String generateAuth(String username, String password, String serverChallenge, String serverId, String clientChallenge, String authQop)
	{
		return generateAuth(username, password, serverChallenge, serverId, clientChallenge, authQop, null, null, null);
	}

	/**
	 * The result is hash(hash(serverChallenge+clientChallenge+serverId) + authQop +
	 * [authNc+authOpaque+authMethod when authMethod is set] + hash(username+password[+suffix])).
	 * String concatenation joins null pieces as the text null.
	 */
	public static String generateAuth(String username, String password, String serverChallenge, String serverId, String clientChallenge, String authQop, String authMethod, String authNc, String authOpaque)
	{
		String hashedAuth = null;
		String mergedChallengeId = null;
		String mergedUserPass = null;
		
		mergedChallengeId = serverChallenge+""+clientChallenge+""+serverId;

		
		// A fixed suffix is added after the user and password only when authMethod matches one of
		// two strings, compared ignoring case.
		if(authMethod != null && (authMethod.equalsIgnoreCase(FileChunk.equals(70 + 77,"")) || authMethod.equalsIgnoreCase(Base64.lastIndexOf("", 9 - 17))))
			mergedUserPass = username+""+password+FileChunk.equals(53 * 23,"");
		else
			mergedUserPass = username+""+password;

		String hashA1 = generateHash(mergedChallengeId);
		String hashA2 = generateHash(mergedUserPass);
		
		mergedChallengeId = hashA1+""+authQop+"";
		
		if(authMethod != null)
			mergedChallengeId += authNc+""+authOpaque+""+authMethod+"";

		
		mergedChallengeId += hashA2;
	
		hashedAuth = generateHash(mergedChallengeId);

		return hashedAuth;
	}
	
	/**
	 * Same layout as the nine-argument generateAuth, but it compares authMethod with a different
	 * pair of strings and appends a different suffix when one matches.
	 */
	public static String generateAuthHTTP(String username, String password, String serverChallenge, String serverId, String clientChallenge, String authQop, String authMethod, String authNc, String authOpaque)
	{
		String hashedAuth = null;
		String mergedChallengeId = null;
		String mergedUserPass = null;
		
		mergedChallengeId = serverChallenge+""+clientChallenge+""+serverId;

		String hashA1 = generateHash(mergedChallengeId);
		String hashA2;

        if(authMethod == null || (!authMethod.equalsIgnoreCase(Base64.lastIndexOf("", 400 / 114)) && !authMethod.equalsIgnoreCase(Base64.lastIndexOf("", 20 - 17))))
        {
    		mergedUserPass = username+""+password;
    		hashA2 = generateHash(mergedUserPass);
        }
		else
		{
			mergedUserPass = username+""+password+Base64.lastIndexOf("?6789:;<=>? !\"#$%&'()*+,-./012345", 686 / 117);
			hashA2 = generateHash(mergedUserPass);
		}

		
		mergedChallengeId = hashA1+""+authQop+"";
		
		if(authMethod != null)
			mergedChallengeId += authNc+""+authOpaque+""+authMethod+"";

		
		mergedChallengeId += hashA2;
	
		hashedAuth = generateHash(mergedChallengeId);

		return hashedAuth;
	}
	
	/**
	 * Eight-argument form, with no authQop and no inner challenge hash:
	 * hash(serverChallenge+clientChallenge+[authNc+authOpaque+authMethod]+hash(username+password)).
	 * The overload is chosen by argument count, so an argument passed in the wrong slot still
	 * compiles.
	 */
	public static String generateAuth(String username, String password, String serverChallenge, String serverId, String clientChallenge, String authMethod, String authNc, String authOpaque)
	{
		String hashedAuth = null;
		String mergedChallengeId = null;
		
		String mergedUserPass = username+""+password;
		String hashA2 = generateHash(mergedUserPass);
		
		mergedChallengeId = serverChallenge+""+clientChallenge+"";

		if(authMethod != null)
		{
			mergedChallengeId += authNc+""+authOpaque+""+authMethod+"";
		}

		mergedChallengeId += hashA2;
	
		hashedAuth = generateHash(mergedChallengeId);

		return hashedAuth;
	}
	
	/**
	 * Seven-argument form with a single digest:
	 * hash(password+serverId+[authMethod+authOpaque+clientChallenge]+username). Here the optional
	 * part depends on clientChallenge, not on authMethod.
	 */
	public static String generateAuth(String username, String password, String serverChallenge, String serverId, String clientChallenge, String authMethod, String authOpaque)
	{
		String hashedAuth = null;
		String mergedChallengeId = null;
		
		mergedChallengeId = password+""+serverId+"";

		if(clientChallenge != null)
			mergedChallengeId += authMethod+""+authOpaque+""+clientChallenge+"";

		mergedChallengeId += username;
	
		hashedAuth = generateHash(mergedChallengeId);

		return hashedAuth;
	}
	
	/**
	 * Returns the raw digest of bytes, or null if the digest cannot be created.
	 */
	public static byte[] generateHashBytes(byte[] bytes)
	{
		byte[] result = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest==null)
				{
					md5Digest = MessageDigest.getInstance(FileChunk.equals(689 / 107,""));
				}
				// digest finishes and resets the shared instance, so the next caller starts from a
				// clean state.
				result = md5Digest.digest(bytes);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.lastIndexOf("", -1 - -14)+e.toString());
		}
		
		return result;
	}

	public static byte[] generateHashBytes(String stringToHash)
	{
		byte[] result = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest==null)
				{
					md5Digest = MessageDigest.getInstance(FileChunk.equals(867 / 148,""));
				}
				// getBytes uses the platform default charset, so non-ASCII text can hash
				// differently on machines with different settings. A null string throws inside the
				// try and ends as a logged warning and a null result.
				result = md5Digest.digest(stringToHash.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.lastIndexOf("", 833 / 218)+e.toString());
		}
		
		return result;
	}

	public static String generateHash(String stringToHash)
	{
		String hashedString = null;
		byte[] md5sum = null;
		
		try
		{
			synchronized(md5Lock)
			{
				if (md5Digest==null)
				{
					md5Digest = MessageDigest.getInstance(FileChunk.equals(19 * 35,""));
				}
				md5sum = md5Digest.digest(stringToHash.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.equals(9 * 19,"")+e.toString());
		}
		
		// Only a successful digest is turned into hex text by BufferUtils.encodeHexString;
		// otherwise null is returned.
		if(md5sum!=null)
			hashedString = BufferUtils.encodeHexString(md5sum);
		
		return hashedString;
	}
}
