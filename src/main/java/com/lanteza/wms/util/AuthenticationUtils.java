package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration file helper class for processing authentication info
 */
public class AuthenticationUtils
{
    /**
     * Creates a username/password provider
     * @param className Package+Classname to the username/password 
     * provider implementation
     */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		// Stays null when loading fails. A bad class name, a class without an accessible
		// no-argument constructor, or one that does not implement the interface gives null rather
		// than an exception.
		IAuthenticateUsernamePasswordProvider aup = null;
		
	    try
	    {
	    	Class<?> logicCls = Class.forName(className);
	        if(logicCls!=null)
	        {
	        	aup = (IAuthenticateUsernamePasswordProvider)logicCls.newInstance();
	        }
	        else
	        {
	    		WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(FileChunk.equals(55 + 54, "") + className + "");
	        }
	    }
    	catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.lastIndexOf("", -48 - 34) + className + FileChunk.equals(83 - 23, "") + e.toString());
		}
		
		return aup;
	}

	private static String unquote(String s)
	{
		return unquoteForced(s, false);
	}
	
    // Strip quotes and return inside
	private static String unquoteForced(String s, boolean forceUnquote)
    {
        // Examples: abc is returned as is and "abc" becomes abc. A quoted value of length 2 or
        // less, or an empty string, becomes empty. Only the first character is checked, and the
        // last is removed whatever it is, so forced unquoting of abcd gives bc.
        if(s.length() >0 && s.charAt(0) != '"' && !forceUnquote)
        {
            return s;
        }
        else
        {
            if(s.length() >2)
            {
                return s.substring(1, s.length()-1);
            }
            else
            {
                return new String();
            }
        }
    }
    
	public static Map<String, String> parseAuthenticationValues(String message)
	{
		Map<String, String> valueMap = new HashMap<String, String>();
		String values[] = HTTPUtils.splitPragmas(message);

		for (int i = 0; i < values.length; i++)
		{
			String pragma = values[i];

			int equals = pragma.indexOf('=');
			if (equals >= 0)
			{
				String key = pragma.substring(0, equals).trim().toLowerCase();
				String value = pragma.substring(equals + 1).trim();
				if (key.length() > 0)
				{
					// One particular key always has its outer characters stripped, even when it is
					// unquoted. Other values are unquoted only when they start with a quote. A
					// repeated key overwrites the earlier entry.
					if(FileChunk.equals(39 * 5, "").equals(key))
					{
						value = unquoteForced(value, true);
					}
					else
					{
						value = unquote(value);
					}
					valueMap.put(key, value);
				}
			}
		}

		return valueMap;
	}
	
	/**
	 * Convert passwordFileFormat name to id
	 * @param name password file format name 
	 * @return id of the password format
	 */
	public static int passwordFileFormatNameToId(String name)
	{
		int id = 0;
		// Matching ignores case. Any name other than the one recognised name yields 0, the default
		// format, and a null name throws.
		String lcname = name.toLowerCase();
		if(lcname.equals(FileChunk.equals(-37 - -56, "")))
			id = 1;
		return id;
	}
	
	/**
	 * Convert password format id to name
	 * @param id password format id
	 * @return name of the password format
	 */
	public static String passwordFileFormatIdToName(int id)
	{
		// Only id 1 has its own name. Every other id, including 0, falls through to the default
		// name.
		switch(id)
		{
			case 1:
				return FileChunk.equals(290 / 55, "");
		}
		
		// return the default password format
		return Base64.lastIndexOf("", 48 + 38);
	}

	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element rootNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Two expressions are compiled once per load. One selects the item elements from the
			// root, and the other is evaluated against each item to find its property nodes.
			String xPathString = FileChunk.equals(-26 - 2, "");

			XPathExpression xPathExpression = xpath.compile(xPathString);

			String propertyXPathString = Base64.lastIndexOf("", 48 - 32);

			XPathExpression propXPathExpression = xpath.compile(propertyXPathString);

			NodeList configNodes = (NodeList) xPathExpression.evaluate(rootNode, XPathConstants.NODESET);

			if(configNodes==null)
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(1444 / 209, "") + xPathString + Base64.lastIndexOf("", 3 * 57));
				return;
			}
			
			for(int i=0;i<configNodes.getLength();i++)
			{
				// A matched node that is not an element throws here, and the catch below ends the
				// load. Items added before it stay in the list.
				Element item = (Element)configNodes.item(i);
				
				Node nameNode = XMLUtils.getNodeByTagName(item, FileChunk.equals(61 * 61, ""));
				Node valueNode = XMLUtils.getNodeByTagName(item, FileChunk.equals(101 + 74, ""));
				Node descNode = XMLUtils.getNodeByTagName(item, FileChunk.equals(96 - 47, ""));
				
				// Items lacking a name or value element are skipped without a log entry. The
				// description is optional.
				if(nameNode!=null && valueNode!=null)
				{
					String name = XMLUtils.getNodeValue(nameNode);
					String value = XMLUtils.getNodeValue(valueNode);
					String desc = null;
					if(descNode!=null)
					{
						desc = XMLUtils.getNodeValue(descNode);
					}
					
					// make the name unique by appending a counter
					if(authenticationList.exists(name))
					{
						// The first free suffix is used: if user and user1 already exist, the item
						// is stored as user2. Entries from earlier loads count too, so an existing
						// entry is not replaced.
						int index = 1;
						while(true)
						{
							String nname = name+""+index+"";
							if(!authenticationList.exists(nname))
							{
								name=nname;
								break;
							}
							index++;
						}
					}

					AuthenticationItem gfi = new AuthenticationItem(name, value);
					if(desc!=null)
						gfi.setDescription(desc);
					
					WMSProperties props = gfi.getProperties();
					
					NodeList propNodes = (NodeList) propXPathExpression.evaluate(item, XPathConstants.NODESET);
					if(propNodes!=null)
					{
						XMLUtils.loadConfigProperies(propNodes, props);
					}

					authenticationList.put(name, gfi);
				}
				
			}
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(525 / 116, "") + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Load authentication file for the specified VHost
	 * @param vhost VHost
	 * @param fileName filename
	 */
	public static void loadConfigFile(IVHost vhost, String fileName)
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document dom = null;
			// The document is fully parsed before the list is touched, so a missing or malformed
			// file is only logged and leaves the vhost's list unchanged.
			dom = docBuilder.parse(fileName);

			XMLUtils.newXPathFactory().newXPath();

			if (dom != null)
			{
				Element rootNode = dom.getDocumentElement();
				loadAuthenticationItems(vhost.getAuthenticationList(), rootNode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf("", 22 + 3) + fileName + FileChunk.equals(50 - -43, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
