/*
 * Loads a debug server's configuration from an XML file. The file is parsed with entity expansion
 * disabled, one XPath expression selects property nodes under the root, and
 * XMLUtils.loadConfigProperies copies them into the DebugServer's own WMSProperties.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	/**
	 * Load debugger server file and load properties
	 * @param debugServer debugger server
	 * @param configFile filename for the configuration properties
	 */
	public static void loadConfigFile(DebugServer debugServer, File configFile)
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
			dom = docBuilder.parse(configFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (dom != null)
			{
				Element rootNode = dom.getDocumentElement();		
				// Properties are added to the object returned by getProperties, so the debug
				// server sees them without a further call. Nothing is cleared first.
				String propertyXPathString = FileChunk.equals(21 * 9, "");

				XPathExpression xPathExpression = xpath.compile(propertyXPathString);

				WMSProperties props = debugServer.getProperties();
						
				NodeList propNodes = (NodeList) xPathExpression.evaluate(rootNode, XPathConstants.NODESET);
				if(propNodes!=null)
				{
					XMLUtils.loadConfigProperies(propNodes, props);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a missing file or a bad expression, is only logged with the
			// file name. The properties are left as they were, or only partly filled.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.equals(501 / 139, "") + configFile + FileChunk.equals(17 * 55, "") + e.toString());
			e.printStackTrace();
		}
	}

}
