/*
 * Reads the main manifest file of a DVR file system and turns it into a DvrManifestHolder.
 * retrieveManifest creates a text reader through the factory and reads the file fully into a
 * buffer sized from its length. parseManifest takes each direct child element of the XML root as a
 * field named by its tag, with its text content as the value. A missing file system, reader or
 * file, or any read or parse failure, gives null.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextFileReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads a store's main manifest: one XML element whose child elements are its fields.
 */
public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance = null;
	protected IDvrFileSystem fileSystem = null;
	/**
	 * Class name handed to DvrTextReaderFactory; the default is the local-disk reader.
	 */
	protected String readerClass = DvrTextFileReader.class.getName();

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
	}

	public DvrManifestHolder retrieveManifest()
	{
		if (this.fileSystem == null)
			return null;
		try
		{
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(this.appInstance, this.readerClass, this.fileSystem, DvrManifestUtils.MAIN_MANIFEST_FILENAME, null);
			if (reader == null || !reader.exists())
				return null;

			// The buffer is sized from reader.length(). Reading stops when it is full or when a
			// read returns 0 or less, and only the len characters actually read are parsed.
			char[] text = new char[(int)reader.length()];
			reader.open();
			int len = 0;
			try
			{
				while (len < text.length)
				{
					int rc = reader.read(text, len, text.length - len);
					if (rc <= 0)
						break;
					len += rc;
				}
			}
			finally
			{
				// Closing in finally releases the reader even when a read throws; that exception
				// then reaches the outer catch.
				reader.close();
			}
			return parseManifest(new String(text, 0, len));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("retrieveManifest: " + this.fileSystem + ": " + e.toString());
		}
		return null;
	}

	protected DvrManifestHolder parseManifest(String text) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any DOCTYPE declaration, and with it any entity definition, makes the parse fail into
		// the outer catch.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));

		DvrManifestHolder holder = new DvrManifestHolder();
		// Only direct children of the root become fields. Nested markup adds all its descendant
		// text through getTextContent, and a repeated tag keeps its last value.
		for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
				holder.setProperty(node.getNodeName(), node.getTextContent());
		}
		return holder;
	}
}
