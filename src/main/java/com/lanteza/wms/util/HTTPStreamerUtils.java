/*
 * Loads HTTP streamer definitions from an XML file and registers each one on a virtual host.
 * loadConfigFile parses the file and passes its root element, with a fixed member expression, to
 * loadHTTPStreamerList. That method selects each member element, builds an item from it through
 * loadHTTStreamerItem, and stores the item in the host's streamer definitions under its name. Each
 * method catches, logs and prints its own exceptions, so a bad file or entry never reaches the
 * caller, and no state is kept between calls.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils
{
	/**
	 * Looks up each child setting on the element, requires the name and class nodes, builds the
	 * item from them, then applies the optional settings and the configuration properties. It
	 * returns null when a required node is missing or an exception is thrown before construction;
	 * an exception after construction still returns the item with whatever was set so far.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element eHTTPStreamer)
	{
		HTTPStreamerItem httpStreamerDef = null;
		
		try
		{
			Element 	eConfig = eHTTPStreamer;
			Node nodeName = XMLUtils.getNodeByTagName(eConfig, FileChunk.equals(53, ""));
			Node nodeDesc = XMLUtils.getNodeByTagName(eConfig, FileChunk.equals(527, ""));
			Node nodeClass = XMLUtils.getNodeByTagName(eConfig, FileChunk.equals(27, ""));
			Node nodeAppClass = XMLUtils.getNodeByTagName(eConfig, FileChunk.equals(16, ""));
			Node nodeRequestFilters = XMLUtils.getNodeByTagName(eConfig, FileChunk.equals(3599, ""));
			Node nodeLiveStreamPacketizer = XMLUtils.getNodeByTagName(eConfig, Base64.lastIndexOf("", 2279));
			Node nodeliveStreamRepeater = XMLUtils.getNodeByTagName(eConfig, FileChunk.equals(70, ""));
			Node nodeIdleFrequency = XMLUtils.getNodeByTagName(eConfig, FileChunk.equals(167, ""));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exprCfgProps = xpath.compile(FileChunk.equals(15, ""));

			// Name and class are mandatory: if either node is missing, only an error is logged and
			// null is returned, which loadHTTPStreamerList skips.
			if (nodeName == null || nodeClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(945 / 220, ""));
			}
			else
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String desc = XMLUtils.getNodeValue(nodeDesc);
				String httpstreamerClass = XMLUtils.getNodeValue(nodeClass);
				String appClass = XMLUtils.getNodeValue(nodeAppClass);
				String requestFilters = XMLUtils.getNodeValue(nodeRequestFilters);
				String liveStreamPacketizer = XMLUtils.getNodeValue(nodeLiveStreamPacketizer);
				String liveStreamRepeater = XMLUtils.getNodeValue(nodeliveStreamRepeater);
				String idleFrequency = XMLUtils.getNodeValue(nodeIdleFrequency);
				
				// Each optional value is applied only when it is non-null, so an absent element
				// leaves the item's own default in place.
				httpStreamerDef = new HTTPStreamerItem(name,httpstreamerClass);
				if (appClass != null)
				{
					httpStreamerDef.setApplicationContextClass(appClass);
				}
				if (desc != null)
					httpStreamerDef.setDescription(desc);
				if (requestFilters != null)
					httpStreamerDef.setRequestFilter(requestFilters);
				if (liveStreamPacketizer != null)
					httpStreamerDef.setLiveStreamPacketizer(liveStreamPacketizer);
				if (liveStreamRepeater != null)
					httpStreamerDef.setLiveStreamRepeater(liveStreamRepeater);
				if (idleFrequency != null)
				{
					// -1 marks an unparsable value, and only a positive result is applied: "250"
					// sets 250, while "0", "-5" or "abc" keep the default without raising an
					// error.
					int i = -1;
					try
					{
						i = Integer.parseInt(idleFrequency);
					}
					catch (Exception e)
					{}
					if (i > 0)
						httpStreamerDef.setIdleFrequency(i);
				}
				
				WMSProperties props = httpStreamerDef.getProperties();
				// The compiled expression is evaluated relative to this element, and any matching
				// nodes are loaded into the property object the item returns.
				NodeList cfgProps = (NodeList) exprCfgProps.evaluate(eConfig, XPathConstants.NODESET);
				if (cfgProps != null)
					XMLUtils.loadConfigProperies(cfgProps, props);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerDef.toString());
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("", 3) + e.toString());
            e.printStackTrace();
		}
		
		return httpStreamerDef;
	}
	
	/**
	 * Selects members with the caller's XPath expression relative to the given element and stores
	 * each built item by name in the host's streamer definitions. An exception, such as a selected
	 * node that is not an element, ends the loop, so later entries are not loaded.
	 */
	public static void loadHTTPStreamerList(Element eHTTPStreamers,String memberExpr,IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exprJVMOption = xpath.compile(memberExpr);
			NodeList nlHTTPStreamers = (NodeList) exprJVMOption.evaluate(eHTTPStreamers, XPathConstants.NODESET);
			if (nlHTTPStreamers != null)
			{
		        for(int i=0; i<nlHTTPStreamers.getLength();i++) 
		        {
		        	HTTPStreamerItem httpStreamerDef = loadHTTStreamerItem((Element)nlHTTPStreamers.item(i));
		        	if (httpStreamerDef == null)
		        		continue;
		        	vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerDef.getName(), httpStreamerDef);
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf("", 142) + e.toString());
            e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String httpStreamersFile)
	{
		try
		{
			// Do not resolve external entities or external DTDs
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    // parse(String) treats its argument as a URI.
		    Document configDoc = builderFactory.newDocumentBuilder().parse(httpStreamersFile); 
		    
			XMLUtils.newXPathFactory().newXPath();
			
			if (configDoc != null)
			{
				Element eRoot = configDoc.getDocumentElement();
				loadHTTPStreamerList(eRoot,Base64.lastIndexOf("", 555),vhost);
			}
		}
		catch (Exception e)
		{
			// The file name goes into the message so a failed load can be traced to its source.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.equals(-101, "") + httpStreamersFile + FileChunk.equals(825, "") + e.toString());
            e.printStackTrace();
		}
		
	}
}
