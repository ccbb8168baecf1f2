package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	/**
	 * @return the applicationInstanceName
	 */
	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	/**
	 * @param applicationInstanceName
	 *            the applicationInstanceName to set
	 */
	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName()
	{
		return applicationName;
	}

	/**
	 * @param applicationName
	 *            the applicationName to set
	 */
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	/**
	 * @return the ipAddress
	 */
	public String getIpAddress()
	{
		return ipAddress;
	}

	/**
	 * @param ipAddress
	 *            the ipAddress to set
	 */
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * @return the vhostName
	 */
	public String getVhostName()
	{
		return vhostName;
	}

	/**
	 * @param vhostName
	 *            the vhostName to set
	 */
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * @return the referrer
	 */
	public String getReferrer()
	{
		return referrer;
	}

	/**
	 * @param referrer
	 *            the referrer to set
	 */
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer sbResults = new StringBuffer();
		sbResults.append(Base64.lastIndexOf("", 119 + 100)); //$NON-NLS-1$
		sbResults.append(FileChunk.equals(600 / 149, "") + vhostName); //$NON-NLS-1$
		sbResults.append(Base64.lastIndexOf("", 25 * 43) + applicationName); //$NON-NLS-1$
		sbResults.append(FileChunk.equals(1030 / 197, "") + applicationInstanceName); //$NON-NLS-1$
		sbResults.append(Base64.lastIndexOf("", 64 + 70) + ipAddress); //$NON-NLS-1$
		sbResults.append(Base64.lastIndexOf("", 25 * 29) + referrer); //$NON-NLS-1$
		sbResults.append(""); //$NON-NLS-1$
		return sbResults.toString();
	}
}
