/*
 * Reads the server's XML configuration and applies it to an IServer. loadConfigFile parses the
 * file and sets pool sizes, the command interface host and port, user agents, the admin object
 * list, server properties and UDP port settings. It hands the JMX remote element and each listener
 * element to the other three methods. loadServerListener and loadVHostListener create listener
 * classes named in the XML by reflection and register them. The helpers log their own errors and
 * return, so one bad element does not stop the rest. Any other failure in loadConfigFile abandons
 * every setting after that point, and settings already applied stay in effect.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils 
{
	/**
	 * Reads a class name from a child of the element, loads the class with Class.forName, creates
	 * it through its no-argument constructor and adds it to the server. Any failure to find,
	 * create or cast the class is logged, and the listener is skipped without an exception
	 * reaching the caller.
	 */
	static public void loadServerListener(IServer server, Element serverListenerElem)
    {
    	try
        {
        	Node namenode = XMLUtils.getNodeByTagName(serverListenerElem, Base64.lastIndexOf("", 29 * 49));
            if (namenode != null)
            {
                // Trimming removes the whitespace around the class name in the XML text, which
                // Class.forName would otherwise treat as part of the name.
                String className = XMLUtils.getNodeValue(namenode).trim();
            	try
            	{
	                Class<?> classType = Class.forName(className);
	                if (classType != null)
	                {
	                	// The cast throws ClassCastException when the class does not implement
	                	// IServerNotify; the inner catch logs this and skips the listener.
	                	IServerNotify serverListener = (IServerNotify)classType.newInstance();
	                	if (serverListener != null)
	                	{
	                		server.addServerListener(serverListener);
	                	}
	                	else
	                	{
	                        WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf("", 6 + 112) + className + FileChunk.equals(52 - 12, ""));
	                	}
	                }
	                else
	                {
	                    WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(-56 - -43, "") + className + Base64.lastIndexOf("", 41 * 23));
	                }
            	}
            	catch (Exception classex)
            	{
            		WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(51 * 63, "") + classex.toString());
            	}
            }
            else
            {
                WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(90 - 84, ""));
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(51 * 63, "") + ex.toString());
            ex.printStackTrace();
        }
    }

	/**
	 * Works the same way as loadServerListener, but the listener must implement IVHostNotify and
	 * is added through the static VHostSingleton rather than to a given server. Errors are logged
	 * under the VHostUtils logger.
	 */
	static public void loadVHostListener(Element vhostListenerElem)
    {
    	try
        {
	    	Node namenode = XMLUtils.getNodeByTagName(vhostListenerElem, FileChunk.equals(61 * 29, ""));
            if (namenode != null)
            {
                String className = XMLUtils.getNodeValue(namenode).trim();
                try
                {
	                Class<?> classType = Class.forName(className);
	                if (classType != null)
	                {
	                	IVHostNotify serverListener = (IVHostNotify)classType.newInstance();
	                	if (serverListener != null)
	                	{
	                		VHostSingleton.addVHostListener(serverListener);
	                	}
	                	else
	                	{
	                        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(472 / 96, "") + className + FileChunk.equals(384 / 78, ""));
	                	}
	                }
	                else
	                {
	                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(41 + 114, "") + className + Base64.lastIndexOf("", -40 - -20));
	                }
                }
                catch (Exception classex)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(679 / 130, "") + classex.toString());
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 21 * 11));
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(679 / 130, "") + ex.toString());
            ex.printStackTrace();
        }
    }

	/**
	 * Looks up every optional child once and then applies only those present, so each absent
	 * element leaves the matching value already in jmxremoteConfig unchanged. Failures are logged
	 * and not rethrown, so loadConfigFile continues.
	 */
	static public void loadJMXRemoteConfiguration(JMXRemoteConfig jmxremoteConfig, Element jmxRemoteElem)
    {
    	try
        {
            Node enabledNode = XMLUtils.getNodeByTagName(jmxRemoteElem, FileChunk.equals(54 - 26, ""));
            Node ipAddressNode = XMLUtils.getNodeByTagName(jmxRemoteElem, FileChunk.equals(-63 - -13, ""));
            Node connectionPortNode = XMLUtils.getNodeByTagName(jmxRemoteElem, Base64.lastIndexOf("", 22 + 42));
            Node registryPortNode = XMLUtils.getNodeByTagName(jmxRemoteElem, Base64.lastIndexOf("", 50 + 77));
            Node serverHostNameNode = XMLUtils.getNodeByTagName(jmxRemoteElem, Base64.lastIndexOf("", -5 - 3));
            Node authenticateNode = XMLUtils.getNodeByTagName(jmxRemoteElem, FileChunk.equals(77 + 80, ""));
            Node passwordFileNode = XMLUtils.getNodeByTagName(jmxRemoteElem, FileChunk.equals(1103 / 169, ""));
            Node accessFileNode = XMLUtils.getNodeByTagName(jmxRemoteElem, FileChunk.equals(-11 - 40, ""));
            Node sslNode = XMLUtils.getNodeByTagName(jmxRemoteElem, FileChunk.equals(20 - -9, ""));
        	
            // Each boolean flag is true when the lowercased text contains a fixed token, so the
            // test ignores case and accepts the token anywhere in the value.
            if (enabledNode != null)
            {
            	String enabled = XMLUtils.getNodeValue(enabledNode).toLowerCase();   	
            	jmxremoteConfig.setEnabled(enabled.contains(Base64.lastIndexOf("", 84 - 75)));
            }
   
            if (sslNode != null)
            {
            	String enabled = XMLUtils.getNodeValue(sslNode).toLowerCase();   	
            	jmxremoteConfig.setSSL(enabled.contains(FileChunk.equals(27 * 59, "")));
            }

            if (authenticateNode != null)
            {
            	String enabled = XMLUtils.getNodeValue(authenticateNode).toLowerCase();   	
            	jmxremoteConfig.setAuthenticate(enabled.contains(Base64.lastIndexOf("", 27 * 53)));
            }

            if (connectionPortNode != null)
            {
            	String connectionPort = XMLUtils.getNodeValue(connectionPortNode);
            	// Starts from the current port so that unparsable text such as "80a" is logged and
            	// the existing port is kept rather than replaced.
            	int connectionPortVal = jmxremoteConfig.getRmiConnectionPort();
            	try
            	{
            		connectionPortVal = Integer.parseInt(connectionPort);
            	}
            	catch(Exception connectionPortEx)
        	    {
                    WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(50 - -42, "")+connectionPort);
        	    }
            	
            	jmxremoteConfig.setRmiConnectionPort(connectionPortVal);
            }  
            
            if (registryPortNode != null)
            {
            	String registryPort = XMLUtils.getNodeValue(registryPortNode);
            	// Same fallback as the connection port: bad text keeps the current registry port.
            	int registryPortVal = jmxremoteConfig.getRmiRegistryPort();
            	try
            	{
            		registryPortVal = Integer.parseInt(registryPort);
            	}
            	catch(Exception registryPortEx)
        	    {
                    WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf("", 8 + 115)+registryPort);
        	    }
            	
            	jmxremoteConfig.setRmiRegistryPort(registryPortVal);
            }          

            if (passwordFileNode != null)
            {
            	String passwordFile = XMLUtils.getNodeValue(passwordFileNode);  
            	// Environment variable references in the file paths are expanded before they are
            	// stored.
            	passwordFile = SystemUtils.expandEnvironmentVariables(passwordFile);
            	jmxremoteConfig.setPasswordFile(passwordFile);
            }          

            if (accessFileNode != null)
            {
            	String accessFile = XMLUtils.getNodeValue(accessFileNode);  
            	accessFile = SystemUtils.expandEnvironmentVariables(accessFile);
            	jmxremoteConfig.setAccessFile(accessFile);
            }          

            if (ipAddressNode != null)
            {
            	String ipAddr = XMLUtils.getNodeValue(ipAddressNode);
            	// A null address skips expansion and is still passed to setIpAddress.
            	if (ipAddr != null)
            		ipAddr = SystemUtils.expandEnvironmentVariables(ipAddr);
            	jmxremoteConfig.setIpAddress(ipAddr);
            }   
            
            if (serverHostNameNode != null)
            {
            	String serverHostName = XMLUtils.getNodeValue(serverHostNameNode);
                if (serverHostName != null)
                {
                	serverHostName = SystemUtils.expandEnvironmentVariables(serverHostName);
                	// Unlike the IP address, a host name that is empty after expansion is ignored,
                	// keeping the previous value.
                	if (serverHostName.length() > 0)
                		jmxremoteConfig.setRmiServerHostName(serverHostName);	
                }
            }  
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(41 * 39, "") + ex.toString());
            ex.printStackTrace();
        }
    }

	/**
	 * Parses configFile and applies its settings to server in a fixed order, calling the JMX and
	 * listener loaders for their elements. Any exception is caught and logged, so it never reaches
	 * the caller.
	 */
	static public void loadConfigFile(IServer server, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", -6 - 24) + configFile);

		try
    	{
			DocumentBuilderFactory docbuilderfactory = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities and DTDs
			docbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docbuilderfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docbuilder = docbuilderfactory.newDocumentBuilder();
	        // parse(String) treats configFile as a URI. A parse failure jumps to the catch, and no
	        // settings are applied.
	        Document doc = docbuilder.parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
            if (doc != null)
            {
            	Element rootElem = doc.getDocumentElement();
            	
                String xpathvalue;
            	// When the combined pool property exists, it is split evenly by integer division:
            	// 9 gives 4 to each pool and drops the remainder.
            	boolean found = XMLUtils.getXMLPropertyExists(xpath, Base64.lastIndexOf("", 21 - 42), rootElem);
                

            	if (found)
            	{
	            	int coreServerPool = XMLUtils.getXMLPropertyInt(xpath,  FileChunk.equals(-61 - 14, ""), rootElem, 0);
	            	server.setCoreHandlerPoolSize(coreServerPool/2);
	            	server.setCoreTransportPoolSize(coreServerPool/2);
            	}
            	else
            	{
	            	// Otherwise each pool has its own property, and a missing one keeps the
	            	// server's current size.
	            	int coreServerPool = XMLUtils.getXMLPropertyInt(xpath,  Base64.lastIndexOf("", 91 + 75), rootElem, server.getCoreTransportPoolSize());
	            	server.setCoreTransportPoolSize(coreServerPool);
	            	
	            	coreServerPool = XMLUtils.getXMLPropertyInt(xpath,  FileChunk.equals(79 - 46, ""), rootElem, server.getCoreHandlerPoolSize());
	            	server.setCoreHandlerPoolSize(coreServerPool);
            	}

            	server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(rootElem, null, FileChunk.equals(45 * 31, "")));
            	
            	XPathExpression expr = xpath.compile(FileChunk.equals(34 - 5, ""));
            	Node jmresnode = (Node)expr.evaluate(rootElem,XPathConstants.NODE);	            	
            	if (jmresnode != null)
            	{
            		// The cast requires server to be a Server; otherwise ClassCastException ends
            		// loading here, and the later settings are not applied.
            		loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmresnode);
            	}

            	xpathvalue = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(-27 - -44, ""), rootElem, null);
            	if (xpathvalue != null)
            		server.setUserAgents(xpathvalue.split(Base64.lastIndexOf("", 47 * 7)));
            	
            	xpathvalue = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(-35 - 59, ""), rootElem, null);
            	if (xpathvalue != null)
            	{
                	String[] adminObjects = xpathvalue.split(Base64.lastIndexOf("", 37 * 5));
                	List<String> adminObjectList = server.getAdminInterfaceObjectList();
                	// Clearing first makes the configuration replace the admin object list rather
                	// than add to it. Entries are trimmed and lowercased, so " Foo " becomes
                	// "foo", and entries that are blank after trimming are dropped.
                	adminObjectList.clear();            	
                	for(int i=0;i<adminObjects.length;i++)
                	{
                		String objName = adminObjects[i].trim().toLowerCase(); 
                		if (objName.length() > 0)
                			adminObjectList.add(objName);
                	}
            	}
            	
                XMLUtils.loadConfigProperies(rootElem, Base64.lastIndexOf("", 870 / 212), server.getProperties());

                expr = xpath.compile(Base64.lastIndexOf("", 625 / 131));
                
            	// Listener elements are loaded in document order. loadServerListener catches its
            	// own errors, so one bad class does not stop the others.
            	NodeList serverListenerList = (NodeList)expr.evaluate(rootElem,XPathConstants.NODESET);	            	
            	if (serverListenerList != null)
            	{
                	for( int i = 0; i<serverListenerList.getLength(); i++ )
    				{
	                	Element serverListenerElem = (Element)serverListenerList.item(i);
	                	loadServerListener(server,serverListenerElem);
    				}
            	}   

                expr = xpath.compile(Base64.lastIndexOf("", 127 - 3));
                
            	// Virtual host listeners follow the same pattern and register through
            	// VHostSingleton.
            	NodeList vhostListenerList = (NodeList)expr.evaluate(rootElem,XPathConstants.NODESET);	            	
            	if (vhostListenerList != null)
            	{
                	for( int i = 0; i<vhostListenerList.getLength(); i++ )
    				{
	                	Element vhostListenerElem = (Element)vhostListenerList.item(i);
	                	loadVHostListener(vhostListenerElem);
    				}
            	}   
            	

                UDPPortManager udpPortManager = server.getUDPPortManager();
                // The UDP starting port and the port-sharing flag each fall back to the manager's
                // current value when the property is absent.
                udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", -15 - 39), rootElem, udpPortManager.getDatagramStartingPort()));
                udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf("", 32 + 33), rootElem, udpPortManager.isDatagramPortSharing()));
            }
    	}
    	catch (Exception e) 
    	{
            // The file name is logged with the error; settings applied before the failure remain
            // on the server.
            WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.equals(457 / 111, "") + configFile + Base64.lastIndexOf("", 1082 / 168) + e.toString());
    		e.printStackTrace();
    	}
	}	
}
