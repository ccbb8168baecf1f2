/*
 * Static helpers for expanding ${name} placeholders, registering the Bouncy Castle JCE provider by
 * reflection and converting Unix milliseconds to 64-bit NTP time, plus shared default locale and
 * time zone fields.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static final long NTPEPOCHOFFSET = 2208988800L;	// seconds from 1900-01-01 to 1970-01-01

	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// replaces each ${name} with the map's value, else the system property, else the environment variable
	public static String expandEnvironmentVariables(String str, Map<String, String> vars)
	{
		if (str == null)
			return null;

		StringBuilder ret = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// The closing brace is searched for only after an opening "${"; a "${" with no closing
			// brace ends the loop, and the rest is copied unchanged.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
				break;

			String name = str.substring(start + 2, end);
			String value = vars != null ? vars.get(name) : null;
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);

			ret.append(str, pos, start);
			// An unresolved name keeps its original text, so "a${X}b" with X unset stays "a${X}b".
			ret.append(value != null ? value : str.substring(start, end + 1));
			pos = end + 1;
		}
		ret.append(str.substring(pos));
		return ret.toString();
	}

	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		// The provider is loaded by class name, so its library is only needed when this method
		// runs; if it is absent, this throws.
		Provider provider = (Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance();
		// The check by provider name means repeated calls register it only once.
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
	}

	// 64-bit NTP time: seconds since 1900 in the high word, fraction of a second in the low word
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTPEPOCHOFFSET;
		// Scales the leftover milliseconds to a 32-bit binary fraction: 500 ms gives (500 << 32) /
		// 1000 = 0x80000000, half a second.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}
}
