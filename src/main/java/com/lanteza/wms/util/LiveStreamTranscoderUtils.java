/*
 * Loads live stream transcoder definitions from an XML file into a virtual host's transcoder list.
 * loadConfigFile parses the file and hands the root element, with a fixed member expression, to
 * loadLiveStreamTranscoderList. That method first updates the list's maximum concurrent
 * transcodes, then builds one item per selected element through loadLiveStreamTranscoderItem and
 * stores each under its name. Each method catches, logs and prints its own exceptions.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds an item from the name and class values, adds the description when present, and loads
	 * matching configuration property nodes into the item's properties. It returns null if the
	 * name or class node is missing or an exception occurs before the item is created.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element eLiveStreamTranscoder)
	{
		LiveStreamTranscoderItem streamTranscoderDef = null;
		
		try
		{
			Element 	eConfig = eLiveStreamTranscoder;
			Node nodeName = XMLUtils.getNodeByTagName(eConfig, Base64.lastIndexOf("", 3009));
			Node nodeDesc = XMLUtils.getNodeByTagName(eConfig, Base64.lastIndexOf("", -21));
			Node nodeClass = XMLUtils.getNodeByTagName(eConfig, Base64.lastIndexOf("", 85));
			Node nodeAppClass = XMLUtils.getNodeByTagName(eConfig, Base64.lastIndexOf("", 25));
			Node nodeRequestFilters = XMLUtils.getNodeByTagName(eConfig, Base64.lastIndexOf("", 2));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exprCfgProps = xpath.compile(Base64.lastIndexOf("", 1485));

			// Without a name or class, only an error is logged and null is returned, which the
			// list loader skips.
			if (nodeName == null || nodeClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("", 1595));
			}
			else
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String desc = XMLUtils.getNodeValue(nodeDesc);
				String streamTranscoderClass = XMLUtils.getNodeValue(nodeClass);

				streamTranscoderDef = new LiveStreamTranscoderItem(name,streamTranscoderClass);
				
				if (desc != null)
					streamTranscoderDef.setDescription(desc);
				
				// The property expression is evaluated relative to this transcoder element.
				WMSProperties props = streamTranscoderDef.getProperties();
				NodeList cfgProps = (NodeList) exprCfgProps.evaluate(eConfig, XPathConstants.NODESET);
				if (cfgProps != null)
					XMLUtils.loadConfigProperies(cfgProps, props);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(streamTranscoderDef.toString());
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(142, "") + e.toString());
            e.printStackTrace();
		}
		
		return streamTranscoderDef;
	}
	
	public static void loadLiveStreamTranscoderList(Element eLiveStreamTranscoderList,String memberExpr,IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exprJVMOption = xpath.compile(memberExpr);

	        LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
	        // The configured maximum is read from the list element and written back to the list
	        // before any item is loaded, so an exception here leaves every item of the file
	        // unloaded.
	        int max_items = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 77), eLiveStreamTranscoderList, liveStreamTranscoderList.getMaximumConcurrentTranscodes());
            liveStreamTranscoderList.setMaximumConcurrentTranscodes(max_items);
            
			NodeList nlbroadcasters = (NodeList) exprJVMOption.evaluate(eLiveStreamTranscoderList, XPathConstants.NODESET);
			if (nlbroadcasters != null)
			{
		        // A null item is skipped. An exception, such as a selected node that is not an
		        // element, ends the loop, and items stored before it remain.
		        for(int i=0; i<nlbroadcasters.getLength();i++) 
		        {
		        	LiveStreamTranscoderItem streamTranscoderDef = loadLiveStreamTranscoderItem(vhost, (Element)nlbroadcasters.item(i));
		        	if (streamTranscoderDef == null)
		        		continue;
		        	// Items go into the same list object whose maximum was just set, fetched once
		        	// from the host.
		        	liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(streamTranscoderDef.getName(), streamTranscoderDef);
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(159, "") + e.toString());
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
				loadLiveStreamTranscoderList(eRoot,Base64.lastIndexOf("", 6),vhost);
			}
		}
		catch (Exception e)
		{
			// The file name is part of the message so a failed load can be traced to its file.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf("", 6) + broadcastersFile + Base64.lastIndexOf("", 3) + e.toString());
            e.printStackTrace();
		}
		
	}
}
