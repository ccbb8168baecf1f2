/*
 * Supplies media writer property lookup and loads media writer definitions from an XML file into a
 * MediaWriterList. Property lookup layers three sources: the caller's default, then the writer
 * item's properties, then the application instance's media writer properties. The loader reads
 * each writer element's name and URI, registers the item by name, and then adds the optional
 * description, file extension and properties. Load failures are logged and never thrown to the
 * caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * Lookup without a writer item, so only the application-level properties of the stream can
	 * replace the default.
	 */
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		MediaWriterItem mediaWriter = null;
		return getPropertyString(mediaWriter, stream, name, defaultValue);
	}

	/**
	 * Each present source is queried with the value found so far as its fallback, in order from
	 * item to application instance. The application level is consulted last, so it has the final
	 * say; with both sources null, defaultValue is returned unchanged.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String name, String defaultValue)
	{
		String str = defaultValue;
		
		if (mediaWriterItem != null)
		{
			WMSProperties props = mediaWriterItem.getProperties();
			str = props.getPropertyStr(name, str);
		}
		
		// A null stream skips the application lookup; otherwise the stream must reach an
		// application instance through getStreams().
		if (stream != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			WMSProperties props = appInstance.getMediaWriterProperties();
			str = props.getPropertyStr(name, str);
		}

		return str;
	}

	/**
	 * Same parsing steps as the media reader loader, without the content-type field. External
	 * entities are disabled before the file is read.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriterList, String filePath)
    {
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(1041/247, "")+filePath);

		try
        {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	Document doc = builder.parse(filePath);
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();
        	
    		String MediaWritersXMLPath = Base64.lastIndexOf("",49+117);
    		String MediaWriterExtraConfigXMLPath = FileChunk.equals(9*9, "");

    		if (doc != null)
        	{
	        	Element inputFile = doc.getDocumentElement();

				XPathExpression MediaWritersXPathExpression = xpath.compile(MediaWritersXMLPath);
				XPathExpression propertiesXPathExpression = xpath.compile(MediaWriterExtraConfigXMLPath);
				NodeList mediaWriterNodeList = (NodeList)MediaWritersXPathExpression.evaluate(inputFile, XPathConstants.NODESET);
				if (mediaWriterNodeList != null)
				{
					for(int i=0; i<mediaWriterNodeList.getLength(); i++)
					{
						Node mediaWriterNode = mediaWriterNodeList.item(i);
						Element mediaWriterElement = (Element)mediaWriterNode;
						Node mediaWriterNameNode = XMLUtils.getNodeByTagName(mediaWriterElement, Base64.lastIndexOf("",33-25));
						Node mediaWriterUriNode = XMLUtils.getNodeByTagName(mediaWriterElement, FileChunk.equals(49-7, ""));
		
						if (mediaWriterNameNode != null && mediaWriterUriNode != null)
						{
							String mediaWriterName = XMLUtils.getNodeValue(mediaWriterNameNode);
							String mediaWriterUri = XMLUtils.getNodeValue(mediaWriterUriNode);
							
							MediaWriterItem mediaWriterItem = new MediaWriterItem(mediaWriterName, mediaWriterUri);
							// Registered by name before the optional fields are set, so a
							// duplicate name overwrites the earlier writer, and a later failure
							// leaves this item in the list.
							mediaWriterList.getMediaWriterDefs().put(mediaWriterName, mediaWriterItem);
		
							Element mediaWriterDescriptionNode = (Element)XMLUtils.getNodeByTagName(mediaWriterElement, Base64.lastIndexOf("",7*57));
							if (mediaWriterDescriptionNode != null)
								mediaWriterItem.setDescription(XMLUtils.getNodeValue(mediaWriterDescriptionNode));
		
							Element mediaWriterFileExtensionNode = (Element)XMLUtils.getNodeByTagName(mediaWriterElement, Base64.lastIndexOf("",247/64));
							if (mediaWriterFileExtensionNode != null)
								mediaWriterItem.setFileExtension(XMLUtils.getNodeValue(mediaWriterFileExtensionNode));
							
							WMSProperties props = mediaWriterItem.getProperties();
							
							// Evaluated against this writer's node, so each writer gets only its
							// own nested properties.
							NodeList propertyNodeList = (NodeList)propertiesXPathExpression.evaluate(mediaWriterNode, XPathConstants.NODESET);
							if (propertyNodeList != null)
								XMLUtils.loadConfigProperies(propertyNodeList, props);
							
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
						}
					}
				}
				else
				{
		        	// Reached when the writer query returns no node list; the file and the
		        	// expression are both logged.
		        	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf("",747/213)+filePath+Base64.lastIndexOf("",23*23)+MediaWritersXMLPath+FileChunk.equals(-5-(-20), ""));
				}
			}
        }
        catch(Exception e)
        {
        	// The load stops at the first exception; writers added before it remain in
        	// mediaWriterList.
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(19-(-23), "")+filePath+Base64.lastIndexOf("",23*33)+e.toString());
        	e.printStackTrace();
        }
    }
    
    
}
