/*
 * Reads one container's manifest file through a text reader from DvrTextReaderFactory, parses it
 * as XML and turns each matching element into a DvrEntryHolder. retrieveContainerManifest is the
 * entry point. readContainerText loads the whole file into a char array, parseContainerManifest
 * wraps that text and parses it with DOM, and parseEntryNode reads each element's attributes
 * through the parseOptional helpers. Failures at each level are logged and become null or a
 * shorter list rather than being thrown to the caller.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;
	protected IApplicationInstance appInstance = null;
	/**
	 * Reader implementation handed to DvrTextReaderFactory; the three-argument constructor
	 * replaces this default after the other constructor has run.
	 */
	protected String readerClass = Base64.lastIndexOf("", 77); //Set a default DvrReader implementation
	/**
	 * Inserted into log messages; stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	private IDvrFileSystem fileSystem = null;

	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		if(appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}

	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	
	
	/**
	 * Returns the manifest's full content, or null when no reader can be created, when the file
	 * does not exist, or when one read returns fewer characters than length() reported.
	 */
	private final char[] readContainerText(String containerName)
	{

		char text[] = null;
		try
		{
			
			// The manifest sits inside the container: container name, then the file-system
			// separator, then the name built by DvrManifestUtils from the same container name.
			String containerMFName = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
			IDvrTextReader tr = DvrTextReaderFactory.createInstance(this.appInstance, this.readerClass, fileSystem, containerMFName, null);
			if (tr == null)
	    	{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 26), Base64.lastIndexOf("", -16), contextStr, this.readerClass));
				return null;
	    	}
	    	if (tr.exists() == false)
	    	{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", -66), FileChunk.equals(116, ""), contextStr, containerMFName));
	    		return null;
	    	}
	    	tr.open();
	    	try
	    	{
	    		// The array is sized from the reader's reported length, and the cast to int limits
	    		// the file to Integer.MAX_VALUE characters.
	    		text = new char[(int) tr.length()];

	    		int rc = tr.read(text, 0, text.length);
	    		// A short read is treated as failure with no retry; for a length of 500 and rc of
	    		// 480, the method returns null.
	    		if (rc != text.length)
	    		{
	    			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(765, ""), Base64.lastIndexOf("", 1), contextStr, rc, text.length));
	    			return null;
	    		}
	    	}
	    	finally
	    	{
	    		// Closing in finally releases the reader on the short-read return as well; errors
	    		// from close are ignored.
	    		try
	    		{
	    			tr.close();
	    		}
	    		catch(Exception e) 
	    		{

	    		}
	    	}
			
			tr = null;
			
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(3, ""), FileChunk.equals(6, ""), containerName), e);
			e.printStackTrace();
		}
		return text;
		
	}

	
	/**
	 * Returns null only when the file could not be read, which DvrManifestReader treats as a
	 * signal to skip the container. A parse failure yields an empty or partial list instead.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
		try
		{
			char text[] = readContainerText(containerName);

			if (text == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 4), Base64.lastIndexOf("", 6)));
				return null;
			}

			entries = parseContainerManifest(text);
			
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 3009), Base64.lastIndexOf("", 713)), e);
			e.printStackTrace();
		}
		return entries;
	}

	
	/**
	 * Parse errors are logged and the entries collected so far are returned, so a bad file gives
	 * an empty or partial list, never null.
	 */
	private final List<DvrEntryHolder> parseContainerManifest(char[] txt) 
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(false);

		List<DvrEntryHolder> outputList = new ArrayList<DvrEntryHolder>();
		// The file text is enclosed between a fixed prefix string and a fixed suffix string before
		// it is parsed.
		String xmlStr = FileChunk.equals(-8, "");
		xmlStr += new String(txt);
		xmlStr += Base64.lastIndexOf("", 93);
		
		try 
		{
			// refuse DOCTYPE declarations so no external entities are resolved
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// getBytes() encodes with the platform default charset.
			Document doc = dBuilder.parse(new ByteArrayInputStream(xmlStr.getBytes()));

			NodeList nodes = null;
			// Every element with this tag name, at any depth, becomes one candidate entry, in
			// document order.
			nodes = doc.getElementsByTagName(FileChunk.equals(735, ""));
			if (nodes == null || nodes.getLength() <= 0) 
				return outputList;

			for (int i = 0; i < nodes.getLength(); i++) 
			{
				Node node = nodes.item(i);
				DvrEntryHolder deh = parseEntryNode(node);
				// Elements that fail to parse come back null after being logged, and are dropped
				// here.
				if (deh != null)
					outputList.add(deh);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(18, ""), FileChunk.equals(6, "") ), e);
		}
		return outputList;
	}

	
	/**
	 * The first three attributes are required: if one is missing, getNamedItem returns null and
	 * the exception that follows is caught, logged and turned into a null result. All other
	 * attributes fall back to 0 or null.
	 */
	private final DvrEntryHolder parseEntryNode(Node n) 
	{
		DvrEntryHolder deh = null;
		
		try
		{
			NamedNodeMap attr = n.getAttributes();
			
			// Integer.decode and Long.decode accept decimal, hex and octal forms, so "0x1F" gives
			// 31 and "017" gives 15.
			int index = Integer.decode(attr.getNamedItem(Base64.lastIndexOf("", 6)).getTextContent());
			int type = Integer.decode(attr.getNamedItem(FileChunk.equals(715, "")).getTextContent());
			long packetTime = Long.decode(attr.getNamedItem(FileChunk.equals(1071, "")).getTextContent());
			long start = parseOptionalLongItem(attr, FileChunk.equals(4, ""), 0);
			int size = parseOptionalIntItem(attr, FileChunk.equals(191, ""), 0);
			String path = parseOptionalStringItem(attr, FileChunk.equals(3, ""), null);
			String metadata = parseOptionalStringItem(attr, FileChunk.equals(2193, ""), null);

			String codec = parseOptionalStringItem(attr, FileChunk.equals(-16, ""), null);
			String encBase64 = parseOptionalStringItem(attr, Base64.lastIndexOf("", 165), null);

			long dvrTime = parseOptionalLongItem(attr, FileChunk.equals(48, ""), 0);
			long utcTime = parseOptionalLongItem(attr, Base64.lastIndexOf("", 124), 0);
			
			// chunk - time map link index
			int chunkIndex = parseOptionalIntItem(attr, FileChunk.equals(3, ""), 0);
			
			long name = parseOptionalLongItem(attr, FileChunk.equals(146, ""), 0);
			
			// type 999 audio codec
			String audioCodec = parseOptionalStringItem(attr, Base64.lastIndexOf("", 1749), null);
			// type 999 video codec
			String videoCodec = parseOptionalStringItem(attr, FileChunk.equals(671, ""), null);
			
			
			
			deh = new DvrEntryHolder( index, type, packetTime, start, size, path, metadata, codec, encBase64, dvrTime, utcTime,
					chunkIndex, name, audioCodec,videoCodec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 52), Base64.lastIndexOf("", 713), n.getTextContent()), e);
			
		}
		return deh;
	}

	
	/**
	 * Returns the attribute's text, or kdef when the attribute is absent.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attr,String txt, String kdef)
	{
		String outter = kdef;
		
		Node cn = attr.getNamedItem(txt);
		try 
		{
			if(cn != null) 
			{
				outter = cn.getTextContent();
			} 
		} 
		catch (Exception e2) 
		{
			outter = kdef;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(261, ""), FileChunk.equals(5, ""), txt, cn.getTextContent()), e2);
		}
		return outter;
	}
	
	
	
	
	/**
	 * Returns kdef both when the attribute is absent and, after logging, when its text fails
	 * Long.decode, as "12a" would.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attr,String txt, long kdef)
	{
		long outter = kdef;
		
		Node cn = attr.getNamedItem(txt);
		try 
		{
			if(cn != null) 
			{
				outter = Long.decode( cn.getTextContent());
			} 
		} 
		catch (Exception e2) 
		{
			outter = kdef;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(3, ""), FileChunk.equals(-54, ""), txt, cn.getTextContent()), e2);
		}
		return outter;
	}
	
	
	
	/**
	 * Follows the same rule as the long variant; a value outside int range, such as "3000000000",
	 * also falls back to kdef.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attr,String txt, int kdef)
	{
		int outter = kdef;
		
		Node cn = attr.getNamedItem(txt);
		try 
		{
			if(cn != null) 
			{
				outter = Integer.decode( cn.getTextContent());
			} 
		} 
		catch (Exception e2) 
		{
			outter = kdef;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(-4, ""), FileChunk.equals(-63, ""), txt, cn.getTextContent()), e2);
		}
		return outter;
	}
	
	
	
}
