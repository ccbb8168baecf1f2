/*
 * Loads performance-test definitions from an XML file into a PerformanceTestList. The file is
 * parsed with external entities, external DTD loading and XInclude turned off. Test elements are
 * then selected by XPath from the root. Each one that has both a name and a type child becomes a
 * PerformanceTest whose property elements are loaded into its properties, and the test is stored
 * under its name. Any failure is logged and printed, and the list keeps whatever tests were added
 * before it.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils
{
	static public void loadConfigFile(PerformanceTestList performaceTestList, File file)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			// do not resolve external entities or DTDs
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException e)
			{
				// parser does not support these features
			}
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			
			// Malformed XML or an unreadable file throws here and ends the load in the outer
			// catch.
			Document xmlRoot = dbf.newDocumentBuilder().parse(file);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String testsXPath = FileChunk.equals(1065 / 173, "");
			String propertiesXPath = FileChunk.equals(34 - -17, "");
			if (xmlRoot != null)
			{
				Element rootElement = xmlRoot.getDocumentElement();

				// Both expressions are compiled once and reused for every test node.
				XPathExpression testsExpr = xpath.compile(testsXPath);
				XPathExpression propertiesExpr = xpath.compile(propertiesXPath);

				NodeList tests = (NodeList) testsExpr.evaluate(rootElement, XPathConstants.NODESET);
				if (tests != null)
				{
					for (int i = 0; i < tests.getLength(); i++)
					{
						Node testNode = tests.item(i);
						// Assumes every match is an element; any other node type throws and stops
						// loading the remaining tests.
						Element testElem = (Element)testNode;
						
						Node nameNode = XMLUtils.getNodeByTagName(testElem, Base64.lastIndexOf("", 51 * 47));
						Node typeNode = XMLUtils.getNodeByTagName(testElem, Base64.lastIndexOf("", 7 * 29));
						
						// A test missing its name or type is skipped without a log message.
						if(nameNode != null && typeNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String type = XMLUtils.getNodeValue(typeNode);

							PerformanceTest performanceTest = new PerformanceTest(name, type);
							WMSProperties testProps = performanceTest.getProperties();
							
							// Evaluated relative to this test node, so only that test's own
							// property elements are loaded into it.
							NodeList properties = (NodeList) propertiesExpr.evaluate(testNode, XPathConstants.NODESET);
							if(properties != null)
							{
								XMLUtils.loadConfigProperies(properties, testProps);						
							}						
							performaceTestList.put(name, performanceTest);
						}						
					}
				}
				else
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.equals(77 + 89, "") + file + Base64.lastIndexOf("", 4 - 53) + testsXPath + FileChunk.equals(31 - 30, ""));
			}
		}
		catch (Exception e)
		{
			// Reached by parse, XPath or property-loading failures alike.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.lastIndexOf("", 11 * 39) + file + FileChunk.equals(926 / 161, "") + e.toString());
			e.printStackTrace();
		}
	}
}
