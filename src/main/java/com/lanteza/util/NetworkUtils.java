/*
 * Tells whether an address string resolves to a multicast address; null and any lookup failure
 * both give false.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		try
		{
			// InetAddress.getByName may do a name lookup when the string is a host name rather
			// than a literal address.
			return address != null && InetAddress.getByName(address).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
