/*
 * Builds DVR recorder and store definitions from XML and registers them with a vhost.
 * loadConfigFile parses the file and runs two XPath queries on the root, recorders first and
 * stores second. Each list loader builds one definition per matched element and puts it, keyed by
 * name, into the vhost's recorder or store definitions. The item loaders return null instead of
 * throwing when a required element is missing or reading fails early, so the list loaders skip
 * that element and go on.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	/**
	 * Used by every method here as the logger category.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";
	
	public  static DvrStoreItem loadDvrStoreItem(Element storeItem)
	{
		DvrStoreItem storeDef = null;
		
		try
		{
			// A store needs only a name element. The description is optional, and properties are
			// read relative to this element.
			Element domNode = storeItem;
			Node nameNode = XMLUtils.getNodeByTagName(domNode, Base64.lastIndexOf("", -36 - -14));
			Node descNode = XMLUtils.getNodeByTagName(domNode, Base64.lastIndexOf("", 63 * 47));

			String propertyXPathString = FileChunk.equals(63 * 13, "");
			// Compiled before the name check, so a compile error is caught and logged even for an
			// element that would be skipped.
			XPathExpression xPathExpression = XMLUtils.newXPathFactory().newXPath().compile(propertyXPathString);
			
			if(nameNode!=null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String desc = XMLUtils.getNodeValue(descNode);
				
				storeDef = new DvrStoreItem(name);
				if(desc!=null)
					storeDef.setDescription(desc);
				
				WMSProperties props = storeDef.getProperties();
				
				NodeList propNodes = (NodeList) xPathExpression.evaluate(domNode, XPathConstants.NODESET);
				if(propNodes!=null)
				{
					XMLUtils.loadConfigProperies(propNodes, props);
				}
				
				WMSLoggerFactory.getLogger(CLASS).debug(storeDef.toString());
			}
			else
			{
				// With no name, no definition is built and null is returned, so the list loader
				// adds nothing for this element.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 3 - 49));
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 908 / 164) +e.toString());
			e.printStackTrace();
		}
		
		return storeDef;
	}

	public  static DvrRecorderItem loadDvrRecorderItem(Element recorderItem)
	{
		DvrRecorderItem recordDef = null;
		
		try
		{
			Element domNode = recorderItem;
			Node nameNode = XMLUtils.getNodeByTagName(domNode, FileChunk.equals(63 * 15, ""));
			Node descNode = XMLUtils.getNodeByTagName(domNode, FileChunk.equals(63 - 49, ""));
			Node providerNode = XMLUtils.getNodeByTagName(domNode, Base64.lastIndexOf("", 43 - -34));

			String propertyXPathString = FileChunk.equals(37 - -18, "");
			XPathExpression xPathExpression = XMLUtils.newXPathFactory().newXPath().compile(propertyXPathString);
			
			// Both the name and the provider element are required. The provider's text becomes the
			// second constructor argument.
			if(nameNode!=null && providerNode!=null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String desc = XMLUtils.getNodeValue(descNode);
				String output = XMLUtils.getNodeValue(providerNode);
								
				recordDef = new DvrRecorderItem(name, output);
				if(desc!=null)
					recordDef.setDescription(desc);
				
				WMSProperties props = recordDef.getProperties();
				
				NodeList propNodes = (NodeList) xPathExpression.evaluate(domNode, XPathConstants.NODESET);
				if(propNodes!=null)
				{
					XMLUtils.loadConfigProperies(propNodes, props);
				}
				
				WMSLoggerFactory.getLogger(CLASS).debug(recordDef.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", -43 - 21));
			}
			
		}
		catch (Exception e)
		{
			// A failure after the definition is created still returns it, holding whatever
			// properties were loaded before the error.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 253 / 57) +e.toString());
			e.printStackTrace();
		}
		
		
		return recordDef;
	}
	
	
	public static void loadDvrRecorderList(Element rootNode, String xPathString, IVHost vhost)
	{
		try
		{
			// The caller supplies the expression, which is evaluated from rootNode. A bad
			// expression ends the whole call with only a log entry.
			XPathExpression xPathExpression = XMLUtils.newXPathFactory().newXPath().compile(xPathString);
			NodeList configNodes = (NodeList) xPathExpression.evaluate(rootNode, XPathConstants.NODESET);

			if(configNodes!=null)
			{
				for(int i=0;i<configNodes.getLength();i++)
				{
					// A failure inside one item is handled by loadDvrRecorderItem and the loop
					// goes on. A matched node that is not an element throws here and ends the
					// loop.
					Element item = (Element)configNodes.item(i);
					DvrRecorderItem recordDef = loadDvrRecorderItem(item);
					if(recordDef!=null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(recordDef.getName(), recordDef);
				}
			}
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(19 * 19, "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
	public static void loadDVRStoreList(Element rootNode, String xPathString, IVHost vhost)
	{
		try
		{
			XPathExpression xPathExpression = XMLUtils.newXPathFactory().newXPath().compile(xPathString);
			NodeList configNodes = (NodeList) xPathExpression.evaluate(rootNode, XPathConstants.NODESET);

			if(configNodes!=null)
			{
				for(int i=0;i<configNodes.getLength();i++)
				{
					Element item = (Element)configNodes.item(i);
					// Same flow as the recorder list, but store definitions go into the vhost's
					// store list.
					DvrStoreItem storeDef = loadDvrStoreItem(item);
					if(storeDef!=null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(storeDef.getName(), storeDef);
				}
			}
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(1 - 47, "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Load a configuration file for a vhost
	 * @param vhost vhost for the specified configuration
	 * @param fileName configuration file 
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
			dom = docBuilder.parse(fileName);

			XMLUtils.newXPathFactory().newXPath();
			
			if (dom != null)
			{
				Element rootNode = dom.getDocumentElement();	
				// Recorders are loaded before stores. A failure in one list is caught inside its
				// loader, so the other list still loads.
				loadDvrRecorderList(rootNode, FileChunk.equals(42 + 115, ""), vhost);
				loadDVRStoreList(rootNode, FileChunk.equals(25 * 15, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(33 + 60, "") + fileName + FileChunk.equals(114 + 120, "") + e.toString());
			e.printStackTrace();
		}
		
	}

}
