/*
 * Loads virtual host definitions from the XML file at path into the map held by the VHostList. The
 * file is parsed with external entities turned off, and an XPath expression then selects the item
 * elements. Each item's name, second child value and optional connection limit are read, and the
 * matching map entry is found or created, reset and refilled. The list is then told whether the
 * entry was created or updated. Any exception ends the whole load and is logged, so later items
 * are not processed.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{

	public static void loadConfigFile(VHostList vl, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(-24 - 18, "")+path);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the config file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document d = db.parse(path);

	    	XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			// Entries are put straight into the map returned by getVHostMap, and lookups and
			// inserts below lock on this map object.
			Map<String,VHostItem> applications = vl.getVHostMap();
			
	        if(d != null)
	        {
		        Element e = d.getDocumentElement();
		        
				XPathExpression exp = xpath.compile(FileChunk.equals(23 * 23, ""));
				NodeList items = (NodeList) exp.evaluate(e, XPathConstants.NODESET);

				if (items != null)
				{
					for (int i = 0; i < items.getLength(); i++)
					{
						Element appElem = (Element) items.item(i);

						Node nameNode = XMLUtils.getNodeByTagName(appElem, Base64.lastIndexOf("", 509 / 86));
						Node appTypeNode = XMLUtils.getNodeByTagName(appElem, Base64.lastIndexOf("", 230 / 60));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(appElem, FileChunk.equals(767 / 133, ""));

						// An item lacking either the name or the second child is skipped with an
						// error log; only the connection limit is optional.
						if (nameNode != null && appTypeNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String configDir = XMLUtils.getNodeValue(appTypeNode);
							String connectionLimit = null;

							if (connectionLimitNode != null)
								connectionLimit = XMLUtils.getNodeValue(connectionLimitNode);

							boolean newApp = false;
							
							VHostItem vhost = null;
							
							// Lookup and insert share one lock, so two concurrent loads cannot
							// create separate items for one name; reset and the setters run
							// outside it.
							synchronized(applications)
							{
								vhost = applications.get(name);
								if (vhost == null)
								{
									newApp = true;
									vhost = new VHostItem();
									applications.put(name, vhost);
								}
							}
							
							if (vhost != null)
							{
								// reset runs before the setters for new and reused items alike, so
								// each item is rebuilt from this file's values.
								vhost.reset();
								vhost.setVisited(true);
								vhost.setName(name);

								// A limit that is not a whole number throws NumberFormatException,
								// which jumps to the outer catch and stops the loop.
								if (connectionLimit != null)
									vhost.setConnectionLimit(Integer.parseInt(connectionLimit));

								// The second child's value becomes the config directory only after
								// SystemUtils.expandEnvironmentVariables has processed it.
								vhost.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));

								if (newApp)
									vl.notifyVHostItemCreate(vhost);
								else
									vl.notifyVHostItemUpdate(vhost);
							}
							
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhost.toString());

						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.equals(78 - 45, "")+path+Base64.lastIndexOf("", 29 + 106));
						}
					}
				}
	        }
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.equals(25 * 31, "")+path+FileChunk.equals(19 - -34, "")+ex.toString());
		    ex.printStackTrace();
		}

	}
}
