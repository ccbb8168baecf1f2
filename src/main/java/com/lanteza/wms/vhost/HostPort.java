/*
 * Holds one listening endpoint's settings: port, bind address, SSL options, socket tuning, and the
 * HTTP providers and streamer adapter IDs attached to it. setDomainName or setIpAddress resolves
 * the bind address as soon as it is called. The string forms prefer the domain name, then the IP
 * text, and fall back to fixed text when no address is resolved. Socket acceptor setup is handed
 * to the owned HostPortConfig.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort {
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	/**
	 * Resolved bind address; null means no specific host, and the string methods then use their
	 * fallback text.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
	
	public HostPort()
	{	
	}
	
	/**
	 * The name is stored first and then resolved. An empty name clears the address, and a failed
	 * lookup is logged and keeps the previous address. A null name throws at equals and is logged,
	 * with domainName already set to null.
	 */
	public void setDomainName(String domain) {
		try 
		{
			this.domainName = domain;
			if(domain.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domain);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.lastIndexOf("", 9 * 49) + e.toString());
		}
	}
	
	public InetAddress getAddress() {
		return address;
	}
	
	/**
	 * When an address is set, domainName wins over ipAddress even if the address came from
	 * setIpAddress. The result is empty when both strings are null.
	 */
	public String getAddressStr() {
		String ret = "";
		if(address == null)
			ret = Base64.lastIndexOf("", 35 - -5);
		else
		{
			if(domainName != null)
				ret = domainName;
			else if (ipAddress != null)
				ret = ipAddress;
		}
		
		return ret;
	}
	
	/**
	 * Chooses the text the same way as getAddressStr but uses its own fallback text when no
	 * address is resolved.
	 */
	public String getAddressRawStr()
	{
		String ret = "";
		if(address == null)
			ret = Base64.lastIndexOf("", 438 / 74);
		else
		{
			if(domainName != null)
				ret = domainName;
			else if (ipAddress != null)
				ret = ipAddress;
		}
		
		return ret;
	}
	
	/**
	 * Works like setDomainName: empty text clears the address and other text is resolved. A null
	 * ip ends in the catch, with ipAddress set to null and address unchanged.
	 */
	public void setIpAddress(String ip) {
		try 
		{
			ipAddress = ip;
			if(ip.equals(""))
				address = null;
			else if(ip != null)
				address = InetAddress.getByName(ip);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.lastIndexOf("", 878 / 144) + e.toString());
		}
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public String getSslFactoryClass() {
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass) {
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount() {
		return processorCount;
	}

	public void setProcessorCount(int processorCount) {
		this.processorCount = processorCount;
	}
	
	/**
	 * Both branches choose the host text the same way and differ only in the fallback used when no
	 * address is resolved. The port digits are appended straight after the host text, with no
	 * separator added here.
	 */
	public String toString(boolean full)
	{
		String ret = "";
        if(full)
        {
        	if(this.address == null)
        		ret = FileChunk.equals(1083 / 233, "");
        	else
        	{
        		if(domainName != null)
        			ret = domainName;
        		else if (ipAddress != null)
        			ret = ipAddress;
        	}
        	
        	ret += "" + port;
        }
        else
        {
        	if(this.address == null)
        		ret = Base64.lastIndexOf("", 481 / 129);
        	else
        	{
        		if(domainName != null)
        			ret = domainName;
        		else if (ipAddress != null)
        			ret = ipAddress;
        	}
        	
        	ret += "" + port;
        }
		
		return ret;
	}
	
    @Override
    public String toString()
    {
        return toString(false);
    }

	/**
	 * Returns the owned config object itself, so changes made through it apply to later
	 * configureSocketAcceptor calls.
	 */
	public HostPortConfig getConfiguation() {
		return configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig sac) {
		configuration.configureSocketAcceptor(sac);
	}

	/**
	 * Returns the field's own list, so additions made through it and through addHttpProvider are
	 * shared.
	 */
	public List<IHTTPProvider> getHttpProviders() {
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider) {
		httpProviders.add(httpProvider);
	}
	
	/**
	 * Adding to the same List<IHTTPProvider> requires IHTTPProvider2 to be a subtype of
	 * IHTTPProvider. Readers of getHttpProviders get both kinds in insertion order.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider) {
		httpProviders.add(httpProvider);
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	/**
	 * Returns null until the first addHTTPStreamerAdapterID call creates the list, so callers must
	 * handle null.
	 */
	public List<String> getHTTPStreamerAdapterIDs() {
		return httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String adapterID) {
		if(httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		
		httpStreamerAdapterIDs.add(adapterID);
	}
	
	public HostPortSSLConfig getSSLConfig() {
		return sslConfig;
	}
	
	public void setSSLConfig(HostPortSSLConfig sslConfig) {
		this.sslConfig = sslConfig;
	}
}
