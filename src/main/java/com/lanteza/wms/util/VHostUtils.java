/*
 * Reads XML configuration into a virtual host and its network ports, HTTP providers, HTTP streamer
 * adapters, RTP datagram settings, startup streams and tag maps. loadConfigFile is the main entry
 * point: it parses one file, then calls the element-level loaders in a fixed order, and each of
 * them fills an object the caller already holds or returns a new one. loadHostPortList and the two
 * loadHostPort methods build HostPort objects, which in turn pull in SSL settings, socket settings
 * and HTTP providers. Every loader catches its own exceptions and logs them, so a bad section
 * leaves defaults or partial results rather than stopping the caller. Tag names and XPath
 * expressions all come from lookup helper calls.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostUtils 
{
	/**
	 * Resets per-thread state only on VHostWorkerThread instances; on any other thread the call
	 * does nothing.
	 */
	public static void clearLoggingContext()
	{
    	Thread thread = Thread.currentThread();
    	if (thread == null)
    		return;
    	// The cast below uses Thread.currentThread() again, which is the same thread that passed
    	// this instanceof test.
    	if (!(thread instanceof VHostWorkerThread))
    		return;
    	((VHostWorkerThread)Thread.currentThread()).clear();
	}
	
	/**
	 * Creates one HTTP provider from a provider element and registers it on the given port. The
	 * provider class name is read from a child tag and instantiated through its no-argument
	 * constructor. An empty or missing class name returns quietly, with no log and no provider.
	 * Any class-loading, cast or constructor failure reaches the outer catch, so nothing is added
	 * to the port.
	 */
	public static void loadHTTPProvider(Element elemNode, IVHost vhost, HostPort httpportNode)
	{
		try
		{
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			
			org.w3c.dom.Node nodeProviderClass = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",1447/243));

			if(nodeProviderClass==null)
				return;
        	String providerClassStr = XMLUtils.getNodeValue(nodeProviderClass);
        	if(providerClassStr==null)
        		return;
        	// Trimming first means a class name written with surrounding whitespace still loads,
        	// and a whitespace-only value counts as empty.
        	providerClassStr = providerClassStr.trim();
        	if(providerClassStr.length() <=0)
        		return;
        	
        	Class providerClass = Class.forName(providerClassStr);
        	if(providerClass==null)
        	{
		        WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(312/51,"")+providerClassStr+Base64.lastIndexOf("",43*31));	
		        return;
        	}

			// Needs a public no-argument constructor. A class that does not implement
			// IHTTPProvider fails this cast with ClassCastException, which the outer catch logs.
			IHTTPProvider httpprovider = (IHTTPProvider)providerClass.newInstance();
			if(httpprovider==null)
			{
		        WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf("",41-(-29))+providerClassStr+FileChunk.equals(2-17,""));
		        return;
			}

			// Properties are loaded in their own try block. If this step fails, the error is
			// logged and the provider is still registered, just without its properties.
			try
	    	{
				String propertiesnodeName = Base64.lastIndexOf("", -30-(-60));
				WMSProperties props = new WMSProperties();
				XMLUtils.loadConfigProperies(elemNode, propertiesnodeName, props);
				httpprovider.setProperties(props);

	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(-47-(-46),"")+e.toString());
	    		e.printStackTrace();
	    	}
			
			// Only IHTTPProvider2 providers get request filters and an authentication method. The
			// provider's current value is passed as the default, so a missing tag leaves what the
			// provider already had.
			if (httpprovider instanceof IHTTPProvider2)
			{
				String xmlPropertyRequestFilters = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("",1091/242), elemNode, ((IHTTPProvider2)httpprovider).getRequestFilters());
				((IHTTPProvider2)httpprovider).setRequestFilters(xmlPropertyRequestFilters);
				
				String xmlPropertyAuthenicationMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("",23*41), elemNode, ((IHTTPProvider2)httpprovider).getAuthenticationMethod());
				((IHTTPProvider2)httpprovider).setAuthenticationMethod(xmlPropertyAuthenicationMethod);
			}
			
			// The provider is added to the port before init() runs. Any init() failure is logged
			// by the outer catch, but the provider stays registered on the port.
			httpportNode.addHttpProvider(httpprovider);
			if(httpprovider instanceof IHTTPProvider2)
				((IHTTPProvider2)httpprovider).init();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(-60-27,"")+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Copies optional datagram socket settings from child tags into an existing
	 * RTPUDPDatagramConfig. All eight tags are looked up first, then each one that is present is
	 * applied on its own. A value that fails to parse is logged and skipped, and the rest are
	 * still applied, so the config keeps its prior value for that field.
	 */
	public static void loadDatagramConfig(Element elemNode, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{

			org.w3c.dom.Node nodeReuseAddress = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",31+34));
			org.w3c.dom.Node nodeMulticastBindToAddr = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(703/105,""));
			org.w3c.dom.Node nodeMulticastNetworkInterface = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",86-46));
			org.w3c.dom.Node nodeReceiveBufferSize = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(29*15,""));
			org.w3c.dom.Node nodeSendBufferSize = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",22+86));
			org.w3c.dom.Node nodeTrafficClass = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(63+20,""));
			org.w3c.dom.Node nodeMulticastTimeout = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",106-1));
			org.w3c.dom.Node nodeMaxPacketSize = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",17+16));

			if(nodeReuseAddress!=null)
			{
				String datagramReuseAddress = XMLUtils.getNodeValue(nodeReuseAddress);
	        	try
	        	{
	        		// Boolean.parseBoolean never throws: only "true" in any letter case gives
	        		// true, and any other text, including null, gives false. For boolean fields
	        		// the catch is therefore only reached if the setter itself throws.
	        		datagramConfig.setReuseAddress(Boolean.parseBoolean(datagramReuseAddress));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(53*15,"")+datagramReuseAddress+FileChunk.equals(34-20,"")+e.toString());
	        	}        	

			}
			
			if(nodeMulticastBindToAddr!=null)
			{
				String datagramMulticastBindToAddr = XMLUtils.getNodeValue(nodeMulticastBindToAddr);
	        	try
	        	{
	        		datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(datagramMulticastBindToAddr));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",1565/250)+datagramMulticastBindToAddr+FileChunk.equals(35+67,"")+e.toString());
	        	}        	

			}
			
			if(nodeMulticastNetworkInterface!=null)
			{
				String datagramMulticastNetworkInterface = XMLUtils.getNodeValue(nodeMulticastNetworkInterface);
				// Unlike the numeric fields, the interface address is trimmed, and a blank value
				// leaves the config untouched instead of being set to an empty string.
				if(datagramMulticastNetworkInterface!=null)
				{
					datagramMulticastNetworkInterface = datagramMulticastNetworkInterface.trim();
					if(datagramMulticastNetworkInterface.length()>0)
					{
						datagramConfig.setMulticastInterfaceAddress(datagramMulticastNetworkInterface);
					}
				}
			}
			
			if(nodeReceiveBufferSize!=null)
			{
				String datagramReceiveBufferSize = XMLUtils.getNodeValue(nodeReceiveBufferSize);
	        	try
	        	{
	        		// Integer.parseInt rejects null, surrounding spaces and values outside the int
	        		// range. For example, " 65536" fails because of the leading space, and the
	        		// failure is logged by the catch below.
	        		datagramConfig.setReceiveBufferSize(Integer.parseInt(datagramReceiveBufferSize));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",53*53)+datagramReceiveBufferSize+FileChunk.equals(-50-(-56),"")+e.toString());
	        	}        	
			}
			
			if(nodeSendBufferSize!=null)
			{
				String datagramSendBufferSize = XMLUtils.getNodeValue(nodeSendBufferSize);
	        	try
	        	{
	        		datagramConfig.setSendBufferSize(Integer.parseInt(datagramSendBufferSize));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",491/124)+datagramSendBufferSize+FileChunk.equals(5*45,"")+e.toString());
	        	}        	
			}
			
			if(nodeTrafficClass!=null)
			{
				String datagramTrafficClass = XMLUtils.getNodeValue(nodeTrafficClass);
	        	try
	        	{
	        		datagramConfig.setTrafficClass(Integer.parseInt(datagramTrafficClass));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",49*25)+datagramTrafficClass+Base64.lastIndexOf("",37+106)+e.toString());
	        	}
			}
			
			if(nodeMulticastTimeout!=null)
			{
				String datagramMulticastTimeout = XMLUtils.getNodeValue(nodeMulticastTimeout);
	        	try
	        	{
	        		datagramConfig.setMulticastTimeout(Integer.parseInt(datagramMulticastTimeout));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",141/38)+datagramMulticastTimeout+Base64.lastIndexOf("",482/71)+e.toString());
	        	}
			}
			
			if(nodeMaxPacketSize!=null)
			{
				String maxPacketSize = XMLUtils.getNodeValue(nodeMaxPacketSize);
	        	try
	        	{
	        		datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(maxPacketSize));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(43+3,"")+maxPacketSize+Base64.lastIndexOf("",-35-32)+e.toString());
	        	}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",155/34)+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Applies optional TCP socket options from child tags to an existing HostPortConfig. Each tag
	 * is handled the same way as in loadDatagramConfig: present tags are parsed and applied one by
	 * one, and a parse failure is logged without stopping the rest. The vhost parameter is not
	 * read here.
	 */
	public static void loadHostPortConfig(Element elemNode, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			
			org.w3c.dom.Node nodeReuseAddress = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(43*3,""));
			org.w3c.dom.Node nodeReceiveBufferSize = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",55*63));
			org.w3c.dom.Node nodeSendBufferSize = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(61-25,""));
			org.w3c.dom.Node nodeTrafficClass = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(103-11,""));
			org.w3c.dom.Node nodeKeepAlive = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(9+87,""));

			org.w3c.dom.Node nodeOOBInline = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",707/121));
			org.w3c.dom.Node nodeSoLinger = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",97+48));
			org.w3c.dom.Node nodeTcpNoDelay = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(17-(-36),""));
			org.w3c.dom.Node nodeAcceptorBackLog = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(11-(-49),""));
			org.w3c.dom.Node nodeConnectionTimeout = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",23*53));
			
			// The acceptor backlog is applied before the other options. Each option has its own
			// setter, and no value depends on another, so the order has no effect on the result.
			if(nodeAcceptorBackLog!=null)
			{
				String sAcceptorBackLog = XMLUtils.getNodeValue(nodeAcceptorBackLog);
	        	try
	        	{
	        		hostPortConfig.setAcceptorBackLog(Integer.parseInt(sAcceptorBackLog));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",9*17)+sAcceptorBackLog+Base64.lastIndexOf("",212/54)+e.toString());
	        	}        	
			}
			
			
			
			if(nodeReuseAddress!=null)
			{
				String datagramReuseAddress = XMLUtils.getNodeValue(nodeReuseAddress);
	        	try
	        	{
	        		hostPortConfig.setReuseAddress(Boolean.parseBoolean(datagramReuseAddress));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(371/96,"")+datagramReuseAddress+FileChunk.equals(45*9,"")+e.toString());
	        	}        	
			}
			
			if(nodeReceiveBufferSize!=null)
			{
				String datagramReceiveBufferSize = XMLUtils.getNodeValue(nodeReceiveBufferSize);
	        	try
	        	{
	        		hostPortConfig.setReceiveBufferSize(Integer.parseInt(datagramReceiveBufferSize));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",190/42)+datagramReceiveBufferSize+FileChunk.equals(1029/231,"")+e.toString());
	        	}        	
			}
			
			if(nodeSendBufferSize!=null)
			{
				String datagramSendBufferSize = XMLUtils.getNodeValue(nodeSendBufferSize);
	        	try
	        	{
	        		hostPortConfig.setSendBufferSize(Integer.parseInt(datagramSendBufferSize));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(659/153,"")+datagramSendBufferSize+FileChunk.equals(9+94,"")+e.toString());
	        	}        	
			}
			
			if(nodeTrafficClass!=null)
			{
				String datagramTrafficClass = XMLUtils.getNodeValue(nodeTrafficClass);
	        	try
	        	{
	        		hostPortConfig.setTrafficClass(Integer.parseInt(datagramTrafficClass));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",110/32)+datagramTrafficClass+FileChunk.equals(5-32,"")+e.toString());
	        	}
			}
			
			if(nodeKeepAlive!=null)
			{
				String datagramKeepAlive = XMLUtils.getNodeValue(nodeKeepAlive);
	        	try
	        	{
	        		hostPortConfig.setKeepAlive(Boolean.parseBoolean(datagramKeepAlive));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",11*59)+datagramKeepAlive+Base64.lastIndexOf("",135/44)+e.toString());
	        	}        	
			}
			
			if(nodeOOBInline!=null)
			{
				String datagramOOBInline = XMLUtils.getNodeValue(nodeOOBInline);
	        	try
	        	{
	        		hostPortConfig.setOobInline(Boolean.parseBoolean(datagramOOBInline));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(509/106,"")+datagramOOBInline+Base64.lastIndexOf("",2-23)+e.toString());
	        	}        	
			}

			// Parsed as an int and passed to setSoLinger unchanged; what a negative or zero value
			// means is left to HostPortConfig.
			if(nodeSoLinger!=null)
			{
				String sSoLinger = XMLUtils.getNodeValue(nodeSoLinger);
	        	try
	        	{
	        		hostPortConfig.setSoLinger(Integer.parseInt(sSoLinger));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",19*17)+sSoLinger+FileChunk.equals(1409/233,"")+e.toString());
	        	}        	
			}

			if(nodeTcpNoDelay!=null)
			{
				String sTcpNoDelay = XMLUtils.getNodeValue(nodeTcpNoDelay);
	        	try
	        	{
	        		hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(sTcpNoDelay));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",71+35)+sTcpNoDelay+FileChunk.equals(23*41,"")+e.toString());
	        	}        	
			}

			// The connection timeout is read into a variable named after TCP no-delay, but it is
			// parsed and applied only to setConnectionTimeout.
			if(nodeConnectionTimeout!=null)
			{
				String sTcpNoDelay = XMLUtils.getNodeValue(nodeConnectionTimeout);
	        	try
	        	{
	        		hostPortConfig.setConnectionTimeout(Integer.parseInt(sTcpNoDelay));
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",35*9)+sTcpNoDelay+FileChunk.equals(91+69,"")+e.toString());
	        	}        	
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(10-24,"")+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Builds an SSL configuration from an SSL element. It returns null when either the key store
	 * path tag or the key store password tag is missing, and the caller then leaves the port
	 * without SSL. Type, protocol and algorithm are set only when their tags exist, so the
	 * HostPortSSLConfig defaults cover the rest.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element elemNode, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;
		try
		{
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			
			org.w3c.dom.Node nodeStorePath = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",759/190));
			org.w3c.dom.Node nodeStorePass = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(5*31,""));

			org.w3c.dom.Node nodeStoreType = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",59*61));
			org.w3c.dom.Node nodeStoreSSLProtocol = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",61*61));
			org.w3c.dom.Node nodeStoreAlgorithm = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",98-90));

			org.w3c.dom.Node nodeStoreCipherSuite = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",49*21));
			org.w3c.dom.Node nodeStoreSSLProtocols = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",774/121));
			
			// Both tags are checked before any object is created, so a half-specified key store
			// yields null rather than a config that is missing its password or path.
			if(nodeStorePath==null || nodeStorePass==null)
				return null;
			
			// Once this object exists, any later exception is logged by the catch and the partly
			// filled object is still returned, not null.
			hostPortSSLConfig = new HostPortSSLConfig();
			
			String keyStorePath = XMLUtils.getNodeValue(nodeStorePath);
    		String keyStorePass = XMLUtils.getNodeValue(nodeStorePass);

    		hostPortSSLConfig.setKeyStorePath(keyStorePath);
    		hostPortSSLConfig.setKeyStorePass(keyStorePass);

    		if(nodeStoreType!=null)
    			hostPortSSLConfig.setKeyStoreType(XMLUtils.getNodeValue(nodeStoreType));
    		
    		if(nodeStoreSSLProtocol!=null)
    			hostPortSSLConfig.setSSLProtocol(XMLUtils.getNodeValue(nodeStoreSSLProtocol));

    		if(nodeStoreAlgorithm!=null)
    			hostPortSSLConfig.setAlgorithm(XMLUtils.getNodeValue(nodeStoreAlgorithm));

    		
    		if(nodeStoreCipherSuite!=null)
    		{
    			String xmlPropertyCipherSuite = XMLUtils.getNodeValue(nodeStoreCipherSuite);
    			// The cipher-suite value is split, each piece is trimmed, and blank pieces are
    			// dropped. The array is set only if at least one non-blank suite remains, so an
    			// all-blank value keeps the default suites.
    			if(xmlPropertyCipherSuite.length()>0)
    			{
    				String cipherSuites[] = xmlPropertyCipherSuite.split("");
    	    		
    	    		List<String> allFounddecoderNames = new ArrayList<String>();
    	    		for(int c=0;c<cipherSuites.length;c++)
    	    		{
    	    			String cipherSuite = cipherSuites[c].trim();
    	    			if(cipherSuite.length()>0)
    	    			{
    	    				allFounddecoderNames.add(cipherSuite);
    	    			}
    	    		}
    	    		
    	    		if(allFounddecoderNames.size()>0)
    					hostPortSSLConfig.setCipherSuites(allFounddecoderNames.toArray(new String[allFounddecoderNames.size()]));
    			}
    		}
    		
    		// The protocols list follows the same split, trim and drop-blank steps as the cipher
    		// suites, and is set only when one or more names remain.
    		if(nodeStoreSSLProtocols!=null)
    		{
				String xmlPropertyProtocols = XMLUtils.getNodeValue(nodeStoreSSLProtocols);
				if(xmlPropertyProtocols.length()>0)
				{
				
					String protocols[] = xmlPropertyProtocols.split("");
		    		
		    		List<String> allFounddecoderNames = new ArrayList<String>();
		    		for(int c=0;c<protocols.length;c++)
		    		{
		    			String protocol = protocols[c].trim();
		    			if(protocol.length()>0)
		    			{
		    				allFounddecoderNames.add(protocol);
		    			}
		    		}
		    		
		    		if(allFounddecoderNames.size()>0)
		    			hostPortSSLConfig.setProtocols(allFounddecoderNames.toArray(new String[allFounddecoderNames.size()]));
				}
    		}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(33*21,"")+e.toString());
			e.printStackTrace();
		}
		return hostPortSSLConfig;
	}
	
	/**
	 * Builds a HostPort from a port element. A port number of zero or more overrides the port tag,
	 * and a negative one, such as -1, means the port tag is parsed instead. The element must have
	 * at least one of the two address tags and a port tag; otherwise an error is logged and null
	 * is returned. After the HostPort is created, any exception, such as a non-numeric port or
	 * processor count, is logged and the partly built object is returned.
	 */
	public static HostPort loadHostPort(Element elemNode, IVHost vhost, int portnumber)
	{
		HostPort hostPortNode = null;
		try
		{
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			
			org.w3c.dom.Node nodeIPAddress = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(970/191,""));
			org.w3c.dom.Node nodeIPAddress2 = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",1001/242));
			org.w3c.dom.Node nodePort = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",1419/226));
			org.w3c.dom.Node nodeClass = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(31*29,""));
			org.w3c.dom.Node nodeSSL = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(1024/205,""));
			org.w3c.dom.Node nodeProcessorCount = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(37-(-50),""));
			org.w3c.dom.Node nodeHttpStreamerNames = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",33*23));
			
        	if((nodeIPAddress==null && nodeIPAddress2==null) || nodePort==null)
        	{
		        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",361/59));	
        	}
        	else
        	{
				String hostPort = XMLUtils.getNodeValue(nodeIPAddress);
				String ipAddress = XMLUtils.getNodeValue(nodeIPAddress2);
				String port = XMLUtils.getNodeValue(nodePort);
				String sslFactoryClassStr = XMLUtils.getNodeValue(nodeClass);
				String processorCountStr = XMLUtils.getNodeValue(nodeProcessorCount);
				String hostPortHttpStreamerNames = XMLUtils.getNodeValue(nodeHttpStreamerNames);
            
				hostPortNode = new HostPort();
				// If both address tags are present, the second one wins and is stored as an IP
				// address. The first is used only on its own and is stored as a domain name. Both
				// are passed through environment-variable expansion first.
				if(nodeIPAddress2!=null)
				{
					if(ipAddress!=null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostPortNode.setIpAddress(ipAddress);
				}
				else if(nodeIPAddress!=null)
				{
					if(hostPort!=null)
						hostPort = SystemUtils.expandEnvironmentVariables(hostPort);
					hostPortNode.setDomainName(hostPort);
				}
				

				// The streamer-name list is cleaned by two replace calls, then split, and each
				// trimmed, non-blank name is added as an adapter ID on the port. The names are
				// only stored here; they are not checked against the vhost's adapters.
				if(hostPortHttpStreamerNames!=null)
				{
            		hostPortHttpStreamerNames = hostPortHttpStreamerNames.replace("","");
            		hostPortHttpStreamerNames = hostPortHttpStreamerNames.replace("","");
            		String httpStreamerArray[] = hostPortHttpStreamerNames.split(FileChunk.equals(116+42,""));
            		
            		for(int sc=0;sc<httpStreamerArray.length;sc++)
            		{
            			String httpStreamerStr = httpStreamerArray[sc].trim();
            			if(httpStreamerStr.length()>0)
            				hostPortNode.addHTTPStreamerAdapterID(httpStreamerStr);
            		}
				}

				// loadHostPortList passes each listed port number here, so one element can produce
				// several HostPorts that differ only in port. The String overload passes -1 so the
				// element's own port tag is used.
				if(portnumber>=0)
					hostPortNode.setPort(portnumber);
				else
					hostPortNode.setPort(Integer.parseInt(port));
				
				// The SSL factory class name is stored as read and is not loaded here. A missing
				// class tag still reaches this setter with whatever getNodeValue returns for it.
				hostPortNode.setSslFactoryClass(sslFactoryClassStr);

				if(nodeSSL!=null)
				{
					// The SSL child is cast to Element. If loadHostPortSSLConfig returns null
					// because the path or password is missing, the port simply has no SSL config.
					HostPortSSLConfig hostPortSSLConfig = loadHostPortSSLConfig((Element)nodeSSL, vhost);
					if(hostPortSSLConfig!=null)
	            		hostPortNode.setSSLConfig(hostPortSSLConfig);
				}
				
				if(processorCountStr!=null && processorCountStr.length()>0)
					hostPortNode.setProcessorCount(Integer.parseInt(processorCountStr));
				

				org.w3c.dom.Node nodeHostPortConfig= XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",594/118));
				Element elemHostPortConfig = (Element)nodeHostPortConfig;
				// Socket options are written into the HostPort's own configuration object instead
				// of a new one, so any option the element leaves out keeps the HostPort default.
				HostPortConfig hostPortConfig = hostPortNode.getConfiguation();
				if(elemHostPortConfig!=null && hostPortConfig!=null)
					VHostUtils.loadHostPortConfig(elemHostPortConfig, vhost, hostPortConfig);


				// Every provider element matched under this port is loaded and added to this
				// HostPort, in document order. A failing provider is logged inside
				// loadHTTPProvider and does not stop the ones after it.
				NodeList nodesHTTPProviders = (NodeList) xpath.compile(Base64.lastIndexOf("",94-40)).evaluate(elemNode, XPathConstants.NODESET);
				if(nodesHTTPProviders!=null)
				{
					for(int hpc=0;hpc<nodesHTTPProviders.getLength();hpc++)
					{
						org.w3c.dom.Node nodeHTTPProvider= nodesHTTPProviders.item(hpc);
						Element elemHTTPProvider = (Element)nodeHTTPProvider;
	            		VHostUtils.loadHTTPProvider(elemHTTPProvider, vhost, hostPortNode);
					}
				}
        	}			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(66+49,"")+e.toString());
			e.printStackTrace();
		}
		return hostPortNode;
	}

	/**
	 * hostPortId is an XPath expression, not an ID. Only the first matching node is used. It is
	 * loaded with a null vhost and port -1, so the port comes from its own tag. If nothing
	 * matches, the method returns null.
	 */
	public static HostPort loadHostPort(Element elemNode, IVHost vhost, String hostPortId)
	{
		HostPort hostPortNode = null;
		try
		{
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			
			org.w3c.dom.Node nodeRequestProcessorClient = (org.w3c.dom.Node) xpath.compile(hostPortId).evaluate(elemNode, XPathConstants.NODE);
			if(nodeRequestProcessorClient!=null)
				hostPortNode = VHostUtils.loadHostPort((Element)nodeRequestProcessorClient, null, -1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",793/129)+e.toString());
			e.printStackTrace();
		}
		return hostPortNode;
	}

	/**
	 * Adds HostPorts to the vhost's list for every element matched by the hostPortListName XPath.
	 * Each element's port-list value may hold several numbers, and each valid number yields its
	 * own HostPort built from that same element. For example, a value with two numbers adds two
	 * entries that share address, SSL and providers but differ in port.
	 */
	public static void loadHostPortList(Element elemNode, String hostPortListName, IVHost vhost)
	{
		try
		{
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();

			NodeList nodesHostPort = (NodeList) xpath.compile(hostPortListName).evaluate(elemNode, XPathConstants.NODESET);
			if(nodesHostPort!=null)
			{
				for(int hpl=0;hpl<nodesHostPort.getLength();hpl++)
				{
					org.w3c.dom.Node portListNode = nodesHostPort.item(hpl);
					Element elemPortList = (Element)portListNode;
					
					org.w3c.dom.Node nodePortList = XMLUtils.getNodeByTagName(elemPortList, FileChunk.equals(116+58,""));
					if(nodePortList!=null)
					{
						String allPorts = XMLUtils.getNodeValue(nodePortList);
				
						String[] portNumbers = allPorts.split("");
						for(int p=0;p<portNumbers.length;p++)
						{
							String sPortNumber = portNumbers[p].trim();
							// Blank pieces are skipped before parsing, so separators at either end
							// or next to each other add no entries.
							if(sPortNumber.length()<=0)
								continue;
							
							int nPortNumber = -1;
							try
							{
								nPortNumber = Integer.parseInt(sPortNumber);
							}
							catch (Exception e)
							{
								
							}
							// A piece that fails to parse keeps the -1 start value and is dropped
							// here without any log, and so is a negative number.
							if(nPortNumber>=0)
							{
								HostPort hostPort = VHostUtils.loadHostPort(elemPortList, null, nPortNumber);
								// The result of loadHostPort is added even when it is null, such
								// as when the element lacks an address or port tag.
								vhost.getHostPortsList().add(hostPort);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",381/126)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the named XML file and reads one boolean property from its root element, with false
	 * as the default. A missing file, a parse error or a missing property all give false; errors
	 * are also logged.
	 */
	public static boolean doesApplicationExist(String filename)
	{
		boolean doesExist = false;
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("",56-4)+filename);
        
        try
        {
    		// External general and parameter entities are turned off before parsing, so the parser
    		// does not load outside entity content while reading the file.
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
    		Document document = builder.parse(filename);

    		XPathFactory xpathfactory = XMLUtils.newXPathFactory();
    		XPath xpath = xpathfactory.newXPath();
    		
    		if(document!=null)
    		{
    			Element nodeRoot = document.getDocumentElement();
    			
    			doesExist = XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf("",83-16), nodeRoot, false);
    		}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",100-37)+filename+FileChunk.equals(11*53,"")+e.toString());
			e.printStackTrace();
        }
        return doesExist;

	}
	
	/**
	 * Returns the node values of all elements matched by one XPath under the root of the named
	 * file, in document order. On any error it logs and returns what was collected so far, which
	 * is an empty list if parsing failed.
	 */
	public static List getApplicationFolders(String filename)
	{
		List<String> applicationNames = new ArrayList<String>();
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("",-59+90)+filename);
        
        try
        {
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
    		Document document = builder.parse(filename);

    		XPathFactory xpathfactory = XMLUtils.newXPathFactory();
    		XPath xpath = xpathfactory.newXPath();
    		
    		if(document!=null)
    		{
    			Element rootElem = document.getDocumentElement();
    			NodeList nodesApplicationList = (NodeList) xpath.compile(Base64.lastIndexOf("",5-62)).evaluate(rootElem, XPathConstants.NODESET);
    			if(nodesApplicationList!=null)
    			{
    				for(int a=0;a<nodesApplicationList.getLength();a++)
    					applicationNames.add(XMLUtils.getNodeValue(nodesApplicationList.item(a)));
    			}

    			
    		}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",630/145)+filename+Base64.lastIndexOf("",47-53)+e.toString());
			e.printStackTrace();
        }
        return applicationNames;

	}

	/**
	 * Creates an HTTP streamer adapter from an adapter element. The element must name both the
	 * adapter and an HTTP streamer, and that streamer must already be defined in the vhost's HTTP
	 * streamer list, because the adapter class comes from that definition's base class. Any
	 * missing piece is logged and null is returned.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element elemNode, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapterNode = null;
		try
		{
			org.w3c.dom.Node nodeAdapterName = XMLUtils.getNodeByTagName(elemNode, FileChunk.equals(202/57,""));
			org.w3c.dom.Node nodeHttpStreamerName = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",23-36));
			if(nodeAdapterName==null || nodeHttpStreamerName==null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(109-21,""));
				return httpStreamerAdapterNode;
			}
			
			String adapterName = XMLUtils.getNodeValue(nodeAdapterName);
			String httpStreamerName = XMLUtils.getNodeValue(nodeHttpStreamerName);

			HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpStreamerName);
			if(httpStreamerItem==null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",-17-(-2))+httpStreamerName);
				return httpStreamerAdapterNode;
			}
			String httpStreamerBaseClass = httpStreamerItem.getBaseClass();
			// Class loading and instantiation have their own catch, so a bad base class is logged
			// with its name and the method returns null instead of failing through the outer
			// catch.
			try
			{
				Class taskClass = Class.forName(httpStreamerBaseClass);
				if(taskClass!=null)
					httpStreamerAdapterNode = (IHTTPStreamerAdapter)taskClass.newInstance();
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",89+24)+httpStreamerBaseClass);
			}
			catch(Exception e)
			{
	        	WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(32+31,"")+httpStreamerBaseClass+Base64.lastIndexOf("",1062/194)+e.toString());
			}
			if(httpStreamerAdapterNode!=null)
			{
				// The adapter element's properties are read into a fresh WMSProperties object, and
				// nothing is applied unless instantiation succeeded.
				String propertiesnodeName = Base64.lastIndexOf("",-57-29);
				WMSProperties props = new WMSProperties();
				XMLUtils.loadConfigProperies(elemNode, propertiesnodeName, props);

				httpStreamerAdapterNode.setID(adapterName);
				httpStreamerAdapterNode.setHTTPStreamerItem(httpStreamerItem);
				httpStreamerAdapterNode.setVHost(vhost);
				
				// The streamer definition's properties are applied first, then the adapter
				// element's own properties, so what the adapter ends up with follows that order of
				// the two setProperties calls.
				httpStreamerAdapterNode.setProperties(httpStreamerItem.getProperties());
				httpStreamerAdapterNode.setProperties(props);
				
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(39*55,"")+e.toString());
			e.printStackTrace();
		}
		return httpStreamerAdapterNode;
	}

	/**
	 * Loads every adapter element matched by the adapterListName XPath and registers each
	 * successfully built adapter under its ID. Elements that fail are skipped, so later ones are
	 * still registered.
	 */
	public static void loadHTTPStreamerAdapters(Element elemNode, String adapterListName, IVHost vhost)
	{
		try
		{
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();

			NodeList nodesAdapterList = (NodeList) xpath.compile(adapterListName).evaluate(elemNode, XPathConstants.NODESET);
			if(nodesAdapterList!=null)
			{
				for(int al=0;al<nodesAdapterList.getLength();al++)
				{
					org.w3c.dom.Node adapterListNode = nodesAdapterList.item(al);
					Element elemAdapterList = (Element)adapterListNode;
					
					IHTTPStreamerAdapter httpStreamerAdapterNode = VHostUtils.loadHTTPStreamerAdapter(elemAdapterList,vhost);
					if(httpStreamerAdapterNode!=null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapterNode.getID(), httpStreamerAdapterNode);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(39-5,"")+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Builds a StartupStream from an element that must have three child tags: application name,
	 * media caster type and stream name. If any of them is missing, an error is logged and null is
	 * returned. Values are stored exactly as read.
	 */
	public static StartupStream loadStartupStream(Element elemNode, IVHost vhost)
	{
		StartupStream startupStreamNode = null;
		try
		{
			org.w3c.dom.Node nodeName = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",55*29));
			org.w3c.dom.Node nodeType = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",84-43));
			org.w3c.dom.Node nodeStreamName = XMLUtils.getNodeByTagName(elemNode, Base64.lastIndexOf("",41*13));
			if(nodeName==null || nodeType==null || nodeStreamName==null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(17*33,""));
				return startupStreamNode;
			}
			String name = XMLUtils.getNodeValue(nodeName);
			String type = XMLUtils.getNodeValue(nodeType);
			String streamName = XMLUtils.getNodeValue(nodeStreamName);
			startupStreamNode = new StartupStream();
			startupStreamNode.setApplicationName(name);
			startupStreamNode.setMediaCasterType(type);
			startupStreamNode.setStreamName(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",31*17)+e.toString());
			e.printStackTrace();
		}
		return startupStreamNode;
	}
	
	/**
	 * Parses the named file and adds a StartupStream to the vhost for every matched element that
	 * loads. Elements missing a required tag are logged and skipped. A parse error logs and adds
	 * nothing.
	 */
	public static void loadStartupStreams(IVHost vhost, String filename)
	{
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(487/110,"")+filename);
        
        try
        {
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
    		Document document = builder.parse(filename);

    		XPathFactory xpathfactory = XMLUtils.newXPathFactory();
    		XPath xpath = xpathfactory.newXPath();
    		
    		if(document!=null)
    		{
    			Element rootElem = document.getDocumentElement();

    			NodeList nodesStartupStreams = (NodeList) xpath.compile(Base64.lastIndexOf("",236/39)).evaluate(rootElem, XPathConstants.NODESET);
    			if(nodesStartupStreams!=null)
    			{
    				for(int ss=0;ss<nodesStartupStreams.getLength();ss++)
    				{
    					org.w3c.dom.Node startupStreamNode = nodesStartupStreams.item(ss);
    					Element elemStartupStream = (Element)startupStreamNode;
    					
    					StartupStream startupStream = VHostUtils.loadStartupStream(elemStartupStream, vhost);
    					if(startupStream!=null)
    						vhost.addStartupStream(startupStream);
    				}
    					
    			}
    			
    			
    		}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("",68-50)+filename+Base64.lastIndexOf("",25*11)+e.toString());
			e.printStackTrace();
        }
	}

	
	
	/**
	 * Parses the vhost configuration file and applies it to the vhost in a fixed order:
	 * properties, port lists, admin port, HTTP streamer adapters, RTP datagram settings, socket
	 * options and then numeric tuning values. Any exception that reaches the outer catch stops the
	 * rest of the sequence, so later settings keep their prior values.
	 */
	public static void loadConfigFile(IVHost vhost, String filename)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(37*29,"")+filename);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(filename);

			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();

			if(document!=null)
			{
    			Element rootElem = document.getDocumentElement();

    			//load vhost properties
    			XMLUtils.loadConfigProperies(rootElem, FileChunk.equals(497/89,""), vhost.getProperties());

    			//load standard ports
    			loadHostPortList(rootElem, Base64.lastIndexOf("",23*41), vhost);
				
				//load admin port
        		HostPort adminPortNode = VHostUtils.loadHostPort(rootElem, vhost, FileChunk.equals(23*61,""));
        		// The admin port comes from the first node matched by its XPath. If none matches,
        		// null is passed to the setter.
        		vhost.setAdminInterfaceHostPort(adminPortNode);

				
				//load all http streamer configurations
				loadHTTPStreamerAdapters(rootElem, FileChunk.equals(599/116,""), vhost);

				//load rtp config
				vhost.getRTPContext();
				// The incoming and outgoing datagram sections are optional. Each one that is found
				// is applied to the vhost's existing config object, so settings it leaves out keep
				// their defaults.
				org.w3c.dom.Node rtpConfigIncomingNode = null;
				org.w3c.dom.Node rtpConfigOutgoingNode = null;
				
        		org.w3c.dom.Node nodeTest = (org.w3c.dom.Node)xpath.compile(FileChunk.equals(1286/193,"")).evaluate(rootElem, XPathConstants.NODE);
        		if(nodeTest!=null)
        		{
        			rtpConfigIncomingNode = nodeTest;
        			Element elemDatagramConfig = (Element)rtpConfigIncomingNode;
        			loadDatagramConfig(elemDatagramConfig, vhost.getRTPDatagramConfigIncoming());
        		}

        		nodeTest = (org.w3c.dom.Node)xpath.compile(FileChunk.equals(296/96,"")).evaluate(rootElem, XPathConstants.NODE);
        		if(nodeTest!=null)
        		{
        			rtpConfigOutgoingNode = nodeTest;
        			Element elemDatagramConfig = (Element)rtpConfigOutgoingNode;
        			loadDatagramConfig(elemDatagramConfig,vhost.getRTPDatagramConfigOutgoing());
        		}
        		
				// Each getXMLPropertyInt call here passes the vhost's current value as the
				// default, so a missing tag leaves that setting as it was.
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(8+76,""), rootElem, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(712/141,""), rootElem, vhost.getNetConnectionIdleFrequency()));

				
				
        		org.w3c.dom.Node nodeHostPortConfig = (org.w3c.dom.Node)xpath.compile(Base64.lastIndexOf("",1294/225)).evaluate(rootElem, XPathConstants.NODE);
        		if(nodeHostPortConfig!=null)
        		{
        			Element elemHostPortConfig = (Element)nodeHostPortConfig;
        			loadHostPortConfig(elemHostPortConfig, vhost,vhost.getNetConnectionHostPortConfig());
        		}
				
				
				// If a class path is found, it is set through a cast to the concrete VHost. An
				// IVHost of any other type throws ClassCastException into the outer catch, which
				// skips every setting below.
				String byteArrayOutputStreamBaseClass = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("",32+47), rootElem);
				if(byteArrayOutputStreamBaseClass!=null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClass);
	
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",120-55), rootElem, vhost.getKeepAliveTimeout()));
				
				// When the combined pool-size property exists, it is split evenly between handler
				// and transport pools using integer division. For example, 9 gives 4 to each, and
				// a value that reads as the default 0 gives 0 to both. Otherwise the two separate
				// properties are read, each defaulting to the current size.
				if(XMLUtils.getXMLPropertyExists(xpath, Base64.lastIndexOf("",448/74), rootElem))
				{
					int nCorePoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",176/55), rootElem, 0);
					vhost.setCoreHandlerPoolSize(nCorePoolSize/2);
					vhost.setCoreTransportPoolSize(nCorePoolSize/2);
				}
				else
				{
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",37*11), rootElem, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",43-(-61)), rootElem, vhost.getCoreHandlerPoolSize()));
				}
				
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",819/177), rootElem, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",43*41), rootElem, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",1045/215), rootElem, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",33*33), rootElem, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(-52-49,""), rootElem, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",19*31), rootElem, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(25-(-43),""), rootElem, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(24+44,""), rootElem, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(91-75,""), rootElem, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",1078/165), rootElem, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",864/179), rootElem, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(127+116,""), rootElem, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",47*51), rootElem, vhost.getMaximumSetBufferTime()));
				
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, FileChunk.equals(56-(-18),""), rootElem, vhost.isStartStarupStreams()));

				// The UDP transport manager's four processor counts are each read with the
				// manager's current count as the default.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(718/103,""), rootElem, udpTransportManager.getUnicastIncomingProcessorCount()));
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(348/90,""), rootElem, udpTransportManager.getUnicastOutgoingProcessorCount()));
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(-23-(-58),""), rootElem, udpTransportManager.getMulticastIncomingProcessorCount()));
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("",-53-(-32)), rootElem, udpTransportManager.getMulticastOutgoingProcessorCount()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(1056/231,"")+filename+FileChunk.equals(-50-(-24),"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills tagMap from the named XML file. Each matched element that has both a property tag and
	 * a value tag becomes a small map holding both strings, keyed in tagMap by the value text.
	 * Elements missing either tag are skipped.
	 */
	public static void loadMP3TagMap(Map tagMap, String filename)
	{
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(38+28,"")+filename);
        
        try
        {
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
    		Document document = builder.parse(filename);

    		XPathFactory xpathfactory = XMLUtils.newXPathFactory();
    		XPath xpath = xpathfactory.newXPath();
    		
    		String xPathStr = FileChunk.equals(-45-46,"");
    		if(document!=null)
    		{
    			Element rootElem = document.getDocumentElement();

    			NodeList nodesRequestProcessorClient = (NodeList) xpath.compile(xPathStr).evaluate(rootElem, XPathConstants.NODESET);
    			if(nodesRequestProcessorClient!=null)
    			{
    				for(int rpc=0;rpc<nodesRequestProcessorClient.getLength();rpc++)
    				{
    					Element requestProcessorClientNode = (Element)nodesRequestProcessorClient.item(rpc);
    					org.w3c.dom.Node nodeProperty= XMLUtils.getNodeByTagName(requestProcessorClientNode, FileChunk.equals(25*23,""));
    					org.w3c.dom.Node nodeValue= XMLUtils.getNodeByTagName(requestProcessorClientNode, FileChunk.equals(661/104,""));
    	        		if(nodeProperty!=null && nodeValue!=null)
    	        		{
    	        			String sProperty = XMLUtils.getNodeValue(nodeProperty);
    			            String sValue = XMLUtils.getNodeValue(nodeValue);
    			            Map<String,Object> requestProcessorClientClassProps = new HashMap<String,Object>();
    			            requestProcessorClientClassProps.put(FileChunk.equals(81-13,""), sProperty);
    			            requestProcessorClientClassProps.put(FileChunk.equals(95+58,""), sValue);
    			            // The first element for a given value wins: later elements with the
    			            // same value text are ignored, and entries already in tagMap before
    			            // this call are kept.
    			            if(!tagMap.containsKey(sValue))
    			            {
    			            	WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.lastIndexOf("",122+77)+sProperty+""+sValue);
    			            	tagMap.put(sValue, requestProcessorClientClassProps);
    			            }
    	        		}
    				}
    			}
    			else
    			{
    				// This error is logged only when the XPath evaluation itself returns null; a
    				// query that matches no elements gives an empty list and logs nothing.
    				WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf("",5*49)+filename+Base64.lastIndexOf("",11-(-18))+xPathStr+Base64.lastIndexOf("",-65-2));
    			}
    		}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf("",221/35)+filename+FileChunk.equals(7*51,"")+e.toString());
			e.printStackTrace();
        }
	}
	

}
