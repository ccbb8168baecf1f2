/*
 * Parses a media reader configuration file and fills the given MediaReaderList with one
 * MediaReaderItem per reader element, keyed by name. Each reader needs a name and a URI; the
 * description, file extension, content type and extra properties are optional. The properties
 * expression is evaluated relative to each reader node, so readers do not share settings. Failures
 * are logged, and any readers already added stay in the list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	public static void loadConfigFile(MediaReaderList mediaReaderList, String filePath)
    {
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(15*61,"")+filePath);

		try
        {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	Document doc = builder.parse(filePath);
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();
        	
    		// Both XPath strings are compiled once per file and reused for every reader node in
    		// the loop.
    		String MediaReadersXMLPath = Base64.lastIndexOf("",-2-(-45));
    		String MediaReaderExtraConfigXMLPath = Base64.lastIndexOf("",23*37);

    		if (doc != null)
        	{
	        	Element inputFile = doc.getDocumentElement();

				XPathExpression MediaReadersXPathExpression = xpath.compile(MediaReadersXMLPath);
				XPathExpression propertiesXPathExpression = xpath.compile(MediaReaderExtraConfigXMLPath);
				NodeList mediaReaderNodeList = (NodeList)MediaReadersXPathExpression.evaluate(inputFile, XPathConstants.NODESET);
				if (mediaReaderNodeList != null)
				{
					for(int i=0; i<mediaReaderNodeList.getLength(); i++)
					{
						Node mediaReaderNode = mediaReaderNodeList.item(i);
						Element mediaReaderElement = (Element)mediaReaderNode;
						Node mediaReaderNameNode = XMLUtils.getNodeByTagName(mediaReaderElement, FileChunk.equals(21*49, ""));
						Node mediaReaderUriNode = XMLUtils.getNodeByTagName(mediaReaderElement, Base64.lastIndexOf("",51*41));
		
						// Entries lacking a name or a URI are skipped without a log message.
						if (mediaReaderNameNode != null && mediaReaderUriNode != null)
						{
							String mediaReaderName = XMLUtils.getNodeValue(mediaReaderNameNode);
							String mediaReaderUri = XMLUtils.getNodeValue(mediaReaderUriNode);
							
							MediaReaderItem mediaReader = new MediaReaderItem(mediaReaderName, mediaReaderUri);
							// The item is stored before its optional fields are set, so it stays
							// registered even if a later step throws; a duplicate name replaces
							// the earlier item.
							mediaReaderList.getMediaReaderDefs().put(mediaReaderName, mediaReader);
		
							Element mediaReaderDescriptionNode = (Element)XMLUtils.getNodeByTagName(mediaReaderElement, Base64.lastIndexOf("",423/68));
							if (mediaReaderDescriptionNode != null)
								mediaReader.setDescription(XMLUtils.getNodeValue(mediaReaderDescriptionNode));
		
							Element mediaReaderFileExtensionNode = (Element)XMLUtils.getNodeByTagName(mediaReaderElement, Base64.lastIndexOf("",76+95));
							if (mediaReaderFileExtensionNode != null)
								mediaReader.setFileExtension(XMLUtils.getNodeValue(mediaReaderFileExtensionNode));
							
							Element mediaReaderContentTypeNode = (Element)XMLUtils.getNodeByTagName(mediaReaderElement, Base64.lastIndexOf("",51-(-35)));
							if (mediaReaderContentTypeNode != null)
							{
								String contentTypeStr = XMLUtils.getNodeValue(mediaReaderContentTypeNode);
								
								// Content type defaults to 1 and becomes 2 only when the text
								// matches the compared value, ignoring case; any other text keeps
								// 1.
								int contentType = 1;
								if(contentTypeStr.equalsIgnoreCase(Base64.lastIndexOf("",76+77)))
									contentType = 2;
								
								mediaReader.setContentType(contentType);
							}

							WMSProperties props = mediaReader.getProperties();
							
							NodeList propertyNodeList = (NodeList)propertiesXPathExpression.evaluate(mediaReaderNode, XPathConstants.NODESET);
							if (propertyNodeList != null)
								XMLUtils.loadConfigProperies(propertyNodeList, props);
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReader.toString());
						}
					}
				}
				else
				{
		        	// Logged when the reader query yields no node list, naming both the file and
		        	// the expression that was used.
		        	WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.equals(31-8, "")+filePath+FileChunk.equals(-6-(-26), "")+MediaReadersXMLPath+FileChunk.equals(-54-20, ""));
				}
			}
        }
        catch(Exception e)
        {
        	// The outer catch ends the whole load, so any readers after the failing one are not
        	// added.
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf("",105+74)+filePath+FileChunk.equals(559/125, "")+e.toString());
        	e.printStackTrace();
        }
    }
    

}
