/*
 * Loads live stream packetizer definitions from an XML file into a virtual host. loadConfigFile
 * parses the file and passes the root element, with a fixed member expression, to
 * loadLiveStreamPacketizerList. That method builds an item per selected element through
 * loadLiveStreamPacketizerItem and stores it under its name in the host's packetizer definitions.
 * Errors are caught and logged at each level, so a failure ends that level's work without reaching
 * the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	/**
	 * Requires the name and class nodes. The other children, when present, set the repeater player
	 * and receiver classes, the repeater flag and the description, and matching configuration
	 * property nodes are loaded into the item's properties. It returns null if a required node is
	 * missing or an exception occurs before the item is created.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element eLiveStreamPacketizer)
	{
		LiveStreamPacketizerItem packDef = null;
		
		try
		{
			Element 	eConfig = eLiveStreamPacketizer;
			Node nodeName = XMLUtils.getNodeByTagName(eConfig, Base64.lastIndexOf("", 6));
			Node nodeDesc = XMLUtils.getNodeByTagName(eConfig, Base64.lastIndexOf("", 80));
			Node nodeClass = XMLUtils.getNodeByTagName(eConfig, FileChunk.equals(125, ""));
			Node nodeRepeater = XMLUtils.getNodeByTagName(eConfig, FileChunk.equals(3, ""));
			Node nodeLiveStreamRepeaterPlayerClass = XMLUtils.getNodeByTagName(eConfig, FileChunk.equals(5, ""));
			Node nodeLiveStreamRepeaterReceiverClass = XMLUtils.getNodeByTagName(eConfig, Base64.lastIndexOf("", 38));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exprCfgProps = xpath.compile(Base64.lastIndexOf("", -10));

			// A missing name or class only logs an error and leaves packDef null, so the list
			// loader skips this entry.
			if (nodeName == null || nodeClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("", 117));
			}
			else
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String desc = XMLUtils.getNodeValue(nodeDesc);
				String packetizerClass = XMLUtils.getNodeValue(nodeClass);
				String repeater = XMLUtils.getNodeValue(nodeRepeater);
				String liveStreamRepeaterPlayerClass = XMLUtils.getNodeValue(nodeLiveStreamRepeaterPlayerClass);
				String liveStreamRepeaterReceiverClass = XMLUtils.getNodeValue(nodeLiveStreamRepeaterReceiverClass);
				
				packDef = new LiveStreamPacketizerItem(name,packetizerClass);
				if (liveStreamRepeaterPlayerClass != null)
					packDef.setLiveRepeaterPlayerClass(liveStreamRepeaterPlayerClass);
				if (liveStreamRepeaterReceiverClass != null)
					packDef.setLiveRepeaterReceiverClass(liveStreamRepeaterReceiverClass);
				// The value is lowercased before the prefix tests, so they ignore case; the item
				// then receives the boolean outcome.
				if (repeater != null)
				{
					repeater = repeater.toLowerCase();	
					packDef.setRepeater(repeater.startsWith("") || repeater.startsWith(""));
				}
				if (desc != null)
					packDef.setDescription(desc);
				
				WMSProperties props = packDef.getProperties();
				// Property nodes are found by evaluating the compiled expression relative to this
				// element, not the whole document.
				NodeList cfgProps = (NodeList) exprCfgProps.evaluate(eConfig, XPathConstants.NODESET);
				if (cfgProps != null)
					XMLUtils.loadConfigProperies(cfgProps, props);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(packDef.toString());
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("", 21) + e.toString());
            e.printStackTrace();
		}
		
		return packDef;
	}
	
	/**
	 * Null items are skipped rather than stored. An exception, for instance a selected node that
	 * is not an element, stops the loop, and items stored before it stay in the host's map.
	 */
	public static void loadLiveStreamPacketizerList(Element eLiveStreamPackList,String memberExpr,IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exprJVMOption = xpath.compile(memberExpr);
			NodeList nlbroadcasters = (NodeList) exprJVMOption.evaluate(eLiveStreamPackList, XPathConstants.NODESET);
			if (nlbroadcasters != null)
			{
		        for(int i=0; i<nlbroadcasters.getLength();i++) 
		        {
		        	LiveStreamPacketizerItem packDef = loadLiveStreamPacketizerItem((Element)nlbroadcasters.item(i));
		        	if (packDef == null)
		        		continue;
		        	vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packDef.getName(), packDef);
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(6, "") + e.toString());
            e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String broadcastersFile)
	{
		try
		{
			// Do not resolve external entities or external DTDs
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    // parse(String) treats the file argument as a URI.
		    Document configDoc = builderFactory.newDocumentBuilder().parse(broadcastersFile); 
		    
			XMLUtils.newXPathFactory().newXPath();
			
			if (configDoc != null)
			{
				Element eRoot = configDoc.getDocumentElement();
				loadLiveStreamPacketizerList(eRoot,FileChunk.equals(89, ""),vhost);
			}
		}
		catch (Exception e)
		{
			// The file name is included so a failed parse can be traced to its source.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf("", -17) + broadcastersFile + FileChunk.equals(49, "") + e.toString());
            e.printStackTrace();
		}
		
	}
}
