/*
 * Reads media caster configuration from XML into the virtual host, and resolves stream names
 * through small alias files kept in the application's stream storage folder. The three alias
 * handlers follow the same steps: check the name's suffix, confine the file to the storage folder,
 * take the first line that passes the skip test, and otherwise return the name unchanged.
 * loadConfigFile parses the document, sets the processor count and optional host/port settings on
 * the vhost's MediaCasterSettings, and then hands the root element to loadMediaCasterList.
 * loadMediaCasterList builds each entry through loadMediaCaster and stores it in the vhost's
 * caster map, keyed by name. Errors are logged and never thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * True only when the file resolves to a strict descendant of the storage folder. Both paths
	 * are made absolute and normalized first, so "..", "." and relative segments cannot escape the
	 * folder. For example, with base /data/content, the file /data/content/../etc/x normalizes to
	 * /data/etc/x and is rejected.
	 */
	private static boolean isInStorageFolder(String storagePath, File file)
	{
		// A null storage path becomes Paths.get(""), which resolves to the current working
		// directory rather than throwing.
		Path base = Paths.get(storagePath == null ? "" : storagePath).toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		// The folder itself is excluded, so a stream name that resolves to the base folder is not
		// opened as a file.
		return target.startsWith(base) && !target.equals(base);
	}
	
	/**
	 * Returns the first usable line of the alias file named by streamName, or streamName itself
	 * when the suffix does not match, the file is missing or outside storage, no line qualifies,
	 * or reading fails.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String returnStreamName = streamName;
		
		BufferedReader playAliasFileReader = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.lastIndexOf("",37-(-57))))
			{
				boolean gotStreamName = false;
				String streamStoragePath = appInstance.getStreamStoragePath();
				// The alias file path is the storage path joined directly to the stream name, so
				// the containment check on the next line is what keeps names with path segments
				// inside storage.
				String streamAliasFilePath = streamStoragePath+""+streamName;
				File streamAliasFile = new File(streamAliasFilePath);
				// Containment is tested before exists(), so paths outside storage are never
				// touched on disk.
				if (isInStorageFolder(streamStoragePath, streamAliasFile) && streamAliasFile.exists())
				{
					playAliasFileReader = new BufferedReader(new FileReader(streamAliasFile));

					String line;
					while((line = playAliasFileReader.readLine()) != null)
					{
						line = line.trim();
						// Lines that pass this test, and blank lines after trimming, are skipped;
						// the first other line becomes the result and the scan stops.
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						gotStreamName = true;
						returnStreamName = line;
						break;
					}
					
					// The reader is closed and nulled on the normal path, so the cleanup block
					// below only runs when an exception was thrown after the file was opened.
					playAliasFileReader.close();
					playAliasFileReader = null;

					if (!gotStreamName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.lastIndexOf("",1246/244)+streamName+Base64.lastIndexOf("",1)+streamAliasFilePath);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure leaves returnStreamName at whatever it held, normally the original name,
			// because the exception is thrown before the assignment.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("",45+97)+streamName+FileChunk.equals(47*5, "")+e.toString());
		}				
		
		if (playAliasFileReader != null)
		{
			try
			{
				playAliasFileReader.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(570/181, "")+streamName+Base64.lastIndexOf("",579/186)+e.toString());
			}
			
			playAliasFileReader = null;
		}
		
		return returnStreamName;
	}
	
	/**
	 * Same algorithm as handlePlayAliasFile, but matched against a different suffix: check the
	 * suffix, confine the file to storage, take the first qualifying line, else return the name
	 * unchanged.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String returnStreamName = streamName;

		BufferedReader streamAliasFileReader = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.lastIndexOf("",-7-51)))
			{
				boolean gotStreamName = false;
				String streamStoragePath = appInstance.getStreamStoragePath();
				String streamAliasFilePath = streamStoragePath+""+streamName;
				File streamAliasFile = new File(streamAliasFilePath);
				if (isInStorageFolder(streamStoragePath, streamAliasFile) && streamAliasFile.exists())
				{
					streamAliasFileReader = new BufferedReader(new FileReader(streamAliasFile));

					String line;
					while((line = streamAliasFileReader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						returnStreamName = line;
						gotStreamName = true;
						break;
					}
					
					streamAliasFileReader.close();
					streamAliasFileReader = null;

					if (!gotStreamName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.equals(506/81, "")+streamName+Base64.lastIndexOf("",118+9)+streamAliasFilePath);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("",-60-(-55))+streamName+FileChunk.equals(284/48, "")+e.toString());
		}				
		
		if (streamAliasFileReader != null)
		{
			try
			{
				streamAliasFileReader.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("",47*17)+streamName+Base64.lastIndexOf("",13*17)+e.toString());
			}
			
			streamAliasFileReader = null;
		}
		
		return returnStreamName;
	}
	
	/**
	 * Same algorithm as the other two alias handlers, keyed on its own suffix; the three can be
	 * applied in any order, since each one that does not match returns its input as is.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String returnStreamName = streamName;
		
		BufferedReader repeatAliasFileReader = null;
		try
		{
			if (streamName.toLowerCase().endsWith(FileChunk.equals(-58-(-26), "")))
			{
				boolean gotStreamName = false;
				String streamStoragePath = appInstance.getStreamStoragePath();
				String streamAliasFilePath = streamStoragePath+""+streamName;
				File streamAliasFile = new File(streamAliasFilePath);
				if (isInStorageFolder(streamStoragePath, streamAliasFile) && streamAliasFile.exists())
				{
					repeatAliasFileReader = new BufferedReader(new FileReader(streamAliasFile));

					String line;
					while((line = repeatAliasFileReader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						gotStreamName = true;
						returnStreamName = line;
						break;
					}
					
					repeatAliasFileReader.close();
					repeatAliasFileReader = null;

					if (!gotStreamName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.lastIndexOf("",59*11)+streamName+FileChunk.equals(48+14, "")+streamAliasFilePath);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(31*45, "")+streamName+FileChunk.equals(625/138, "")+e.toString());
		}				
		
		if (repeatAliasFileReader != null)
		{
			try
			{
				repeatAliasFileReader.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(673/215, "")+streamName+Base64.lastIndexOf("",63*31)+e.toString());
			}
			
			repeatAliasFileReader = null;
		}
		
		return returnStreamName;
	}
	
	/**
	 * Builds one MediaCasterItem from a caster element. The name, URI and type children are
	 * required; timeout, keep-alive, description and properties are optional. Returns null when a
	 * required child is missing or an exception is thrown before the item is created.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediaCasterNode)
	{
		MediaCasterItem mediaCaster = null;

		try
		{
			Element mediaCasterElement = mediaCasterNode;
			Node mediaCasterNameNode = XMLUtils.getNodeByTagName(mediaCasterElement, FileChunk.equals(45-16, ""));
			Node mediaCasterUriNode = XMLUtils.getNodeByTagName(mediaCasterElement, Base64.lastIndexOf("",61*45));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(mediaCasterElement, Base64.lastIndexOf("",33*15));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(mediaCasterElement, Base64.lastIndexOf("",18+53));                                                                                                                             
			Node keepAliveNode = XMLUtils.getNodeByTagName(mediaCasterElement, FileChunk.equals(37*21, "")); 
			                                                                                                                                                                                
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The properties expression is compiled before the required-field check, so a bad
			// expression fails the whole entry even if the fields are present.
			XPathExpression propertiesXPathExpression = xpath.compile(Base64.lastIndexOf("",76-54));

			if (mediaCasterNameNode != null && mediaCasterUriNode != null && mediaCasterTypeNode != null)
			{
				String mediaCasterName = XMLUtils.getNodeValue(mediaCasterNameNode);
				String mediaCasterUri = XMLUtils.getNodeValue(mediaCasterUriNode);
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeNode);
				mediaCaster = new MediaCasterItem(mediaCasterName, mediaCasterUri, mediaCasterType);

				if (connectionTimeoutNode != null)
				{
					String scriptName = XMLUtils.getNodeValue(connectionTimeoutNode);
					// A non-numeric timeout is logged and skipped, and the item keeps whatever
					// default its constructor set; the keep-alive below is handled the same way.
					try {mediaCaster.setConnectionTimeout(Integer.parseInt(scriptName));} catch(Exception e) {WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("",3*5)+e.toString());}
				}
				
				if (keepAliveNode != null)
				{
					String scriptName = XMLUtils.getNodeValue(keepAliveNode);
					try {mediaCaster.setKeepAliveTime(Integer.parseInt(scriptName));} catch(Exception e) {WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("",43*51)+e.toString());}
				}
				
				Element descriptionNode = (Element)XMLUtils.getNodeByTagName(mediaCasterElement, FileChunk.equals(9*63, ""));
				if (descriptionNode != null)
					mediaCaster.setDescription(XMLUtils.getNodeValue(descriptionNode));
				
				WMSProperties props = mediaCaster.getProperties();
				// Evaluated relative to this caster element, so only that caster's own properties
				// are loaded.
				NodeList propertyNodeList = (NodeList)propertiesXPathExpression.evaluate(mediaCasterElement, XPathConstants.NODESET);
				if (propertyNodeList != null)
					XMLUtils.loadConfigProperies(propertyNodeList, props);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCaster.toString());
			}
			else
			{
				// Any one missing required child rejects the entry; the method returns null and
				// the caller skips it.
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("",55*17));
			}
		}
		catch(Exception e)
		{
			// If the failure happens after the item is constructed, for example while evaluating
			// properties, the partly filled item is still returned.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(64+69, "")+e.toString());
			e.printStackTrace();
		}
		
		return mediaCaster;
	}
	
	/**
	 * Evaluates the given XPath against inputFile and registers each resulting caster in the vhost
	 * map under its name, so a later entry with the same name replaces an earlier one.
	 */
	public static void loadMediaCasterList(Element inputFile, String MediaCastersXMLPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpe = xpath.compile(MediaCastersXMLPath);
			NodeList MediaCasterNodeList = (NodeList)xpe.evaluate(inputFile, XPathConstants.NODESET);
			if (MediaCasterNodeList != null)
			{
				for(int i=0; i<MediaCasterNodeList.getLength(); i++)
				{
					Node MediaCasterNode = MediaCasterNodeList.item(i);
				
					// Each matched node is cast to Element; a non-element match throws, and the
					// outer catch ends the loop, keeping the entries already added.
					MediaCasterItem mediaCaster = loadMediaCaster((Element)MediaCasterNode);
					if (mediaCaster == null)
						continue;
					
					// Add the loaded mediaCaster to the vhost mediaCaster list
					vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(), mediaCaster);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(97-38, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the caster configuration file at filePath into the vhost; a parse or lookup failure is
	 * logged and leaves earlier settings in place.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
    {
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("",123+44)+filePath);

		try
        {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off before parsing, so the
			// document cannot pull in outside files or URLs.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	Document doc = builder.parse(filePath);
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();
        	
        	if (doc != null)
        	{
	        	Element propertiesElem = doc.getDocumentElement();

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();				
				// The current processor count is passed as the fallback, so a missing element
				// leaves the existing value unchanged.
				mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(55*55, ""), propertiesElem, mediaCasterSettings.getMediaCasterProcessorCount()));
				Node mediaCasterHostPort = (Node) xpath.compile(FileChunk.equals(-40-11, "")).evaluate(propertiesElem, XPathConstants.NODE);
				// Host/port settings are loaded only when that element exists; otherwise the
				// existing host/port config object is left alone.
				if (mediaCasterHostPort != null)
					VHostUtils.loadHostPortConfig((Element)mediaCasterHostPort, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());

				loadMediaCasterList(propertiesElem, FileChunk.equals(33*31, ""), vhost);
			 }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.equals(176/53, "")+filePath+FileChunk.equals(17-20, "")+e.toString());
        	e.printStackTrace();
        }
    }
}
