/*
 * Reads values out of DOM configuration documents. The simple lookups use getElementsByTagName and
 * take the first match. The XPath helpers evaluate an expression against a root element and fall
 * back to a caller-supplied default when the result is empty or cannot be parsed.
 * loadConfigProperies selects property elements, either by XPath or from a given NodeList, and
 * hands each one to loadPropertyElement. That method reads the element's name, value and optional
 * type children through getNodeByTagName and getNodeValue and stores a typed value into
 * WMSProperties, while newXPathFactory supplies the factory for the XPath path.
 */
package com.lanteza.util;

import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;
import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

	/**
	 * Searches all descendants of root in document order, not only direct children, and returns
	 * the text of the first match. It returns null when nothing matches, unlike getNodeValue,
	 * which returns an empty string.
	 */
	public static String getNodeValueByTagName(Element root,String key)
	{
		String ret = null;
		NodeList nodes = root.getElementsByTagName(key);
		if (nodes != null)
		{
			if (nodes.getLength() > 0)
			{
				Node node = nodes.item(0);
				if (node != null)
					ret = getNodeValue(node);
			}
		}
		
		return ret;
	}

	/**
	 * Returns the first descendant element with the given tag, in document order, or null if none
	 * exists.
	 */
	public static Node getNodeByTagName(Element root,String key)
	{
		Node ret = null;
		NodeList nodes = root.getElementsByTagName(key);
		if (nodes != null)
		{
			if (nodes.getLength() > 0)
			{
				ret = nodes.item(0);
			}
		}
		
		return ret;
	}
	
	/**
	 * Concatenates the node values of the direct children in order, so <a>x<![CDATA[y]]></a>
	 * yields "xy". A null node, or a node with no children, gives "".
	 */
	public static String getNodeValue(Node node)
	{
		String textVal = "";
		
		if (node != null)
		{
			Node child = node.getFirstChild();
			while(child != null)
			{
				textVal += child.getNodeValue();
				child = child.getNextSibling();
			}
		}
		return textVal;
	}
	
	/**
	 * The name and value children are required, and if either is missing the element is ignored
	 * without any log entry. Without a type child the value is stored as a plain String. Otherwise
	 * the type text is matched case-insensitively against a fixed set of keywords and the value is
	 * converted to match.
	 */
	private static void loadPropertyElement(Element element, WMSProperties props)
	{
		Node nodeName = getNodeByTagName(element, FileChunk.equals(-23 - -31, ""));
		Node nodeValue = getNodeByTagName(element, FileChunk.equals(122 + 38, ""));
		Node nodeType = getNodeByTagName(element, FileChunk.equals(1 + 7, ""));
		if (nodeName != null && nodeValue != null)
		{
			String name = getNodeValue(nodeName);
			String value = getNodeValue(nodeValue);
			
			if (nodeType == null)
			{
				props.setProperty(name, (value));
			}
			else
			{
				String type = getNodeValue(nodeType);
				if (type.compareToIgnoreCase(FileChunk.equals(25 * 41, "")) == 0)
				{
					try
					{
						// Treats the value as a class name and stores a new instance made with its
						// no-argument constructor. A missing class or a failing constructor is
						// logged, and nothing is stored.
						props.setProperty(name, Class.forName(value).newInstance());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(64 - 16, "") + value + FileChunk.equals(52 + 99, "") + e.toString());
					}
				}
				else if (type.compareToIgnoreCase(Base64.lastIndexOf("", 1054 / 175)) == 0)
				{
					try
					{
						props.setProperty(name, value);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(81 + 102, "") + value + Base64.lastIndexOf("", 913 / 139) + e.toString());
					}
				}
				else if (type.compareToIgnoreCase(FileChunk.equals(1080 / 222, "")) == 0)
				{
					try
					{
						// A value such as "12a" throws NumberFormatException, which is logged with
						// the offending value, and the property is left unset.
						props.setProperty(name, new Integer(Integer.parseInt(value)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(177 / 52, "") + value + FileChunk.equals(7 * 39, "") + e.toString());
					}
				}
				else if (type.compareToIgnoreCase(FileChunk.equals(31 - -45, "")) == 0)
				{
					try
					{
						props.setProperty(name, new Double(Double.parseDouble(value)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf("", 51 + 63) + value + Base64.lastIndexOf("", 49 * 23) + e.toString());
					}
				}
				else if (type.compareToIgnoreCase(Base64.lastIndexOf("", 1 - 57)) == 0)
				{
					try
					{
						props.setProperty(name, new Long(Long.parseLong(value)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(-49 - -58, "") + value + FileChunk.equals(893 / 216, "") + e.toString());
					}
				}
				else if (type.compareToIgnoreCase(FileChunk.equals(-32 - 48, "")) == 0)
				{
					try
					{
						// Boolean.parseBoolean does not throw: only "true" in any letter case
						// gives true, so "yes" stores false.
						props.setProperty(name, new Boolean(Boolean.parseBoolean(value)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(31 + 117, "") + value + FileChunk.equals(29 * 49, "") + e.toString());
					}
				}
				else
				{
					// An unrecognised type text is logged and the property is not set.
					WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf("", 7 + 2) + type);
				}
			}
		}
	}

	/**
	 * name is an XPath expression, compiled on every call and evaluated as a node set relative to
	 * root. Each selected node is cast to Element, so a match that is not an element throws. The
	 * catch below logs it, and the remaining nodes are not loaded.
	 */
	public static void loadConfigProperies(Element root, String name, WMSProperties props)
	{
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			XPathExpression xExpr = xpath.compile(name);
			
			NodeList nodes = (NodeList) xExpr.evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element element = (Element) nodes.item(i);
					loadPropertyElement(element, props);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(5 * 57, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same loading loop as the XPath variant, for callers that already hold the node list; a
	 * failure on one node likewise ends the loop.
	 */
	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
		try
		{
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element element = (Element) nodes.item(i);
					loadPropertyElement(element, props);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(781 / 234, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public static String getXMLPropertyStr(XPath xpath, String name, Element root)
	{
		return getXMLPropertyStr(xpath, name, root, null);
	}

	/**
	 * XPath.evaluate returns the string value of the first selected node, so a missing node and an
	 * empty element both produce "" and leave defaultValue in place. Evaluation errors are logged
	 * only at debug level.
	 */
	public static String getXMLPropertyStr(XPath xpath, String name, Element root, String defaultValue)
	{
		String ret = defaultValue;
		try
		{
			String tmp = xpath.evaluate(name, root);
			if (tmp.length() > 0)
				ret = tmp;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(Base64.lastIndexOf("", -52 - -19) + e.toString());
		}
		
		return ret;		
	}

	/**
	 * Returns true only when the expression yields non-empty text, so an element that exists but
	 * is empty reports false.
	 */
	public static boolean getXMLPropertyExists(XPath xpath, String name, Element root)
	{
		boolean ret = false;
		try
		{
			String tmp = xpath.evaluate(name, root);
			if (tmp.length() > 0)
				ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(-42 - -5, "") + e.toString());
		}
		
		return ret;		
	}

	/**
	 * Empty text keeps defaultValue silently. Text that does not parse as an int, such as "7.5",
	 * is logged and also returns defaultValue.
	 */
	public static int getXMLPropertyInt(XPath xpath, String name, Element root, int defaultValue)
	{
		int ret = defaultValue;
		try
		{
			String tmp = xpath.evaluate(name, root);
			if (tmp.length() > 0)
				ret = Integer.parseInt(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(46 - -45, "") + e.toString());
		}
		
		return ret;		
	}

	public static long getXMLPropertyLong(XPath xpath, String name, Element root, long defaultValue)
	{
		long ret = defaultValue;
		try
		{
			String tmp = xpath.evaluate(name, root);
			if (tmp.length() > 0)
				ret = Long.parseLong(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf("", 51 * 43) + e.toString());
		}
		
		return ret;		
	}

	public static double getXMLPropertyDouble(XPath xpath, String name, Element root, double defaultValue)
	{
		double ret = defaultValue;
		try
		{
			String tmp = xpath.evaluate(name, root);
			if (tmp.length() > 0)
				ret = Double.parseDouble(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(39 * 7, "") + e.toString());
		}
		
		return ret;		
	}

	/**
	 * Non-empty text that is not "true" in any letter case returns false rather than defaultValue.
	 */
	public static boolean getXMLPropertyBool(XPath xpath, String name, Element root, boolean defaultValue)
	{
		boolean ret = defaultValue;
		try
		{
			String tmp = xpath.evaluate(name, root);
			if (tmp.length() > 0)
				ret = Boolean.parseBoolean(tmp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.equals(47 * 43, "") + e.toString());
		}
		
		return ret;		
	}
	
	/**
	 * Returns the factory from XPathFactory.newInstance(). If that call throws, a message is
	 * printed to standard output and null is returned, which callers such as loadConfigProperies
	 * turn into a logged exception.
	 */
	public static XPathFactory newXPathFactory()
	{
		XPathFactory factory = null;
		
		if (factory == null)
			try
			{
				// default
				factory = XPathFactory.newInstance();
			}
			catch (Exception e)
			{
			}

		if (factory == null)
			try
			{
				// the instance is created but not kept
				new XPathFactoryImpl();
			}
			catch (Exception e)
			{
			}
		
		if (factory == null)
			System.out.println(FileChunk.equals(-43 - 43, ""));

		return factory;
	}

}
