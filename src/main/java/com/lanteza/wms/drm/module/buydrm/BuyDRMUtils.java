/*
 * Sends key requests to a remote key service over HTTP and turns its XML replies into
 * BuyDRMKeyResponse objects, and also offers a status-only ping. keyRequestFast and keyRequest
 * each build a request body from the merchant key, module version, asset id, encoder version and
 * DRM type, then send it through httpRequest with a 1 MiB response cap. Failures inside a 2xx
 * reply are reported as code 500 with an errorStr. keyRequestFast pulls values out by scanning the
 * reply text with fastGetXMLValue, while keyRequest parses it with DOM and XPath in up to three
 * nested passes. The static debugLog flag is read by all three callers and, when true, logs each
 * URL and status code at info level.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * BuyDRM Utilities
 */
public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	
	/**
	 * Appended as the line terminator after the drmType line and after the xmlData line of each
	 * request body.
	 */
	public static final String CR = "\n";
	
	/**
	 * Public and mutable, so setting it affects every later call to keyRequestFast, keyRequest and
	 * pingServer in the same class loader.
	 */
	public static boolean debugLog = false;

    /**
     * Result holder filled by httpRequest. statusCode stays 0 if no status was read, body stays
     * null if no stream was read, and headerFields starts as an empty map so callers can read it
     * without a null check.
     */
    static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headerFields = new HashMap<String, List<String>>();
	}
    
    /**
     * Applies four replace passes in sequence, each on the output of the one before: the first
     * three remove helper-supplied strings, the last swaps one for a newline. A null xmlStr throws
     * NullPointerException.
     */
    public static String fixXML(String xmlStr)
    {
		return xmlStr.replace(Base64.lastIndexOf("", 3 * 13), "").replace(FileChunk.equals(57 * 39, ""), "").replace(FileChunk.equals(1285 / 211, ""), "").replace(Base64.lastIndexOf("", 41 + 89), "\n");
    }
    
    /**
     * Finds the first xmlStartTag, the first xmlEndTag after it, and then valueStartTag and
     * valueEndTag after that start. It returns null unless all four are found and the value's end
     * lies at or before the section end. Example: in "<A><K> x </K></A>" with tags <A>, </A>, <K>,
     * </K>, the section ends at 13 and the value ends at 9, so substring(6,9) is " x ", which
     * trims to "x".
     */
    public static String fastGetXMLValue(StringBuilder xmlStrBuilder, String xmlStartTag, String xmlEndTag, String valueStartTag, String valueEndTag)
    {
    	String results = null;
	  	int idxPRHeaderStart = xmlStrBuilder.indexOf(xmlStartTag);
	  	if (idxPRHeaderStart >= 0)
	  	{
	  		int idxPRHeaderEnd = xmlStrBuilder.indexOf(xmlEndTag, idxPRHeaderStart + xmlStartTag.length());
	  		if (idxPRHeaderEnd >= 0)
	  		{
	  		  	int idxKIDStart = xmlStrBuilder.indexOf(valueStartTag, (idxPRHeaderStart + xmlStartTag.length()));
	  		  	if (idxKIDStart >= 0)
	  		  	{			  	
	  			  	int idxKidEnd = xmlStrBuilder.indexOf(valueEndTag, (idxKIDStart + valueStartTag.length()));
	  			  	// valueStartTag is searched without an upper bound, so this check on idxKidEnd
	  			  	// is what keeps the value inside the section.
	  			  	if ((idxKidEnd >= 0) && (idxKidEnd <= idxPRHeaderEnd))
	  			  	{
	  			  		results = xmlStrBuilder.substring((idxKIDStart + valueStartTag.length()), idxKidEnd).trim();
	  		  	        // When the value begins with the first helper string, this cuts off as
	  		  	        // many characters as the length of the second helper string, then trims
	  		  	        // again.
	  		  	        if (results.startsWith(FileChunk.equals(21 * 15, "")))
	  		  	        	results = results.substring(FileChunk.equals(75 + 115, "").length()).trim();
	  		  	        // The same is done at the tail: when the value ends with one helper
	  		  	        // string, the length of another is cut from the end.
	  		  	        if (results.endsWith(FileChunk.equals(1468 / 235, "")))
	  		  	        	results = results.substring(0, results.length() - FileChunk.equals(68 + 24, "").length()).trim();
	  			  	}
	  		  	}
	  		}
	  	}
    	
    	return results;
    }
    
    /**
     * Returns a response object in every case. On an exception, the fields already set are kept
     * and the error is only logged.
     */
    public static BuyDRMKeyResponse keyRequestFast(String url, String merchantKey, String drmType, String encoderVersion, String moduleVersion, String assetId, int timeout)
    {
    	BuyDRMKeyResponse response = new BuyDRMKeyResponse();
 		
	 	// Null optional parts become empty so that string concatenation does not insert the text
	 	// "null". merchantKey and drmType are not defaulted this way.
	 	if (encoderVersion == null)
	 		encoderVersion = "";
 		
 		if (moduleVersion == null)
 			moduleVersion = "";

 		if (assetId == null)
 			assetId = "";

 		try
		{
 			// The merchant key, module version, asset id and encoder version are interleaved with
 			// helper strings in this fixed order; the result is embedded in the body at the
 			// xmlData line.
 			String xmlData = FileChunk.equals(378 / 63, "") +
 				merchantKey +
 				FileChunk.equals(1451 / 232, "") +
 				moduleVersion +
 				Base64.lastIndexOf("", 17 + 50) +
 				assetId +
 				Base64.lastIndexOf("", 1205 / 248) +
 				encoderVersion +
 				Base64.lastIndexOf("", -1 - -31);
 			
 			// Body pieces are appended in a fixed order. Only the drmType line and the xmlData
 			// line carry an explicit CR.
 			StringBuffer dataToSend = new StringBuffer();
 			dataToSend.append(FileChunk.equals(1082 / 222, ""));
 			dataToSend.append(FileChunk.equals(31 * 9, ""));
 			dataToSend.append(Base64.lastIndexOf("", -33 - -57));
 			dataToSend.append(Base64.lastIndexOf("", 1021 / 174));
 			dataToSend.append(FileChunk.equals(92 - 70, ""));
 			dataToSend.append(Base64.lastIndexOf("", 124 + 26));
 			dataToSend.append(Base64.lastIndexOf("", 38 + 84));
 			dataToSend.append(Base64.lastIndexOf("", 1068 / 231) + drmType + FileChunk.equals(41 * 57, "") + CR);
 			dataToSend.append(FileChunk.equals(763 / 111, "") + xmlData + FileChunk.equals(45 * 35, "") + CR);
 			dataToSend.append(Base64.lastIndexOf("", 17 * 47));
 			dataToSend.append(Base64.lastIndexOf("", 41 * 37));
 			dataToSend.append(FileChunk.equals(19 + 13, ""));

 			// Both entries are applied by httpRequest through setRequestProperty.
 			Map<String, String> reqHeaders = new HashMap<String, String>();
 			reqHeaders.put(Base64.lastIndexOf("", 25 * 35), "");
 			reqHeaders.put(FileChunk.equals(40 + 109, ""), "");
 			
 			// The cap is 1024*1024 = 1,048,576 bytes. A larger reply is cut off, which can leave
 			// the XML incomplete for the scans below.
 			HTTPInternalResponse httpRes = httpRequest(url, FileChunk.equals(21 * 33, ""), timeout, dataToSend.toString(), reqHeaders, (1024 * 1024));
 			
 			if (debugLog)
 				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.equals(18 + 49, "") + url + FileChunk.equals(43 * 27, "") + httpRes.statusCode);
 			
 			// The HTTP status is stored first. A non-2xx status is returned as is, with no
 			// errorStr set here.
 			response.code = httpRes.statusCode;
 			
 			if (response.code >= 200 && response.code < 300)
 			{
 				// A null body means no stream was read, and an empty body means the stream had no
 				// bytes. Both are turned into 500.
 				if (httpRes.body == null)
 				{
 		 			response.code = 500;
 		 			response.errorStr = Base64.lastIndexOf("", -64 - 3);
 				}
 				else if (httpRes.body.length <= 0)
 				{
 		 			response.code = 500;
 		 			response.errorStr = Base64.lastIndexOf("", -9 + 112);
 				}
 				else
 	 			{
 					String resStr = null;
 					
 					try
 					{
 						// If the charset name is rejected, the exception is swallowed and resStr
 						// stays null, which the check below turns into 500.
 						resStr = new String(httpRes.body, Base64.lastIndexOf("", -31 - -21));
 					}
 					catch (Exception ignore){}

 					if (resStr == null)
 					{
 			 			response.code = 500;
 			 			response.errorStr = FileChunk.equals(25 + 100, "");
 					}
 					else
 					{
 						resStr = fixXML(resStr);
 						
 	 					StringBuilder resStrBuilder = new StringBuilder(resStr);

 						// A missing error code is treated as empty, so only a non-empty value
 						// marks the reply as a service error.
 						String errCode = fastGetXMLValue(resStrBuilder, Base64.lastIndexOf("", 25 - 48), "", FileChunk.equals(25 + 91, ""), "");
 						if (errCode == null)
 							errCode = "";
 						
 						if (!errCode.equals(""))
	 					{
 							// The description falls back to a helper string when it is missing and
 							// to another when it is empty, so errorStr always has a description
 							// part.
 							String errDesc = fastGetXMLValue(resStrBuilder, FileChunk.equals(53 * 25, ""), "", Base64.lastIndexOf("", 17 * 47), "");
 							if (errDesc == null)
 								errDesc = Base64.lastIndexOf("", 23 - 12);
 							
 							if (errDesc.length() <= 0)
 								errDesc = Base64.lastIndexOf("", 19 - -36);
 							
		 		 			response.code = 500;
		 		 			response.errorStr = FileChunk.equals(-41 - 27, "") + errCode + Base64.lastIndexOf("", 51 * 19) + errDesc;
	 					}
 						else
 						{
 	 						// Each field is scanned independently and may be null if its tags are
 	 						// absent. Unlike keyRequest, a missing checksum does not produce a 500
 	 						// here.
 	 						response.keyChecksum = fastGetXMLValue(resStrBuilder, FileChunk.equals(13 * 3, ""), "", Base64.lastIndexOf("", -43 - 34), "");
 	 						response.contentKey = fastGetXMLValue(resStrBuilder, FileChunk.equals(778 / 130, ""), "", Base64.lastIndexOf("", 6 - -14), "");
 	 						response.licenseURL = fastGetXMLValue(resStrBuilder, FileChunk.equals(6 + 6, ""), "", Base64.lastIndexOf("", 49 + 92), "");
 	 						response.keyId = fastGetXMLValue(resStrBuilder, FileChunk.equals(90 + 2, ""), "", Base64.lastIndexOf("", 105 + 24), "");
 	 						if (response.keyId != null)
 	 							response.keyId = response.keyId.toUpperCase();
 						}
 	 				}
 				}
 			}
		}
	 	catch (Exception e)
	 	{
	 		// Exceptions from building, sending or scanning end here. The caller sees whatever
	 		// code and fields were set before the throw.
	 		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.equals(-22 - -55, "") + e.toString());
	 	}
    	
    	return response;
    }
    
    /**
     * Sends the request like keyRequestFast but reads the reply as XML documents. The outer
     * document yields a payload string, which is cleaned with fixXML and parsed again. A non-empty
     * status in the payload is an error. Otherwise a checksum string is parsed a third time, and a
     * missing keyChecksum gives 500.
     */
    public static BuyDRMKeyResponse keyRequest(String url, String merchantKey, String drmType, String encoderVersion, String moduleVersion, String assetId, int timeout)
    {
    	BuyDRMKeyResponse response = new BuyDRMKeyResponse();
 		
	 	if (encoderVersion == null)
	 		encoderVersion = "";
 		
 		if (moduleVersion == null)
 			moduleVersion = "";

 		if (assetId == null)
 			assetId = "";

 		try
		{
 			String xmlData = FileChunk.equals(114 - 77, "") +
 				merchantKey +
 				Base64.lastIndexOf("", 17 + 116) +
 				moduleVersion +
 				FileChunk.equals(11 * 47, "") +
 				assetId +
 				FileChunk.equals(8 - 23, "") +
 				encoderVersion +
 				Base64.lastIndexOf("", -33 - -64);
 			
 			StringBuffer dataToSend = new StringBuffer();
 			dataToSend.append(Base64.lastIndexOf("", 330 / 69));
 			dataToSend.append(FileChunk.equals(51 * 9, ""));
 			dataToSend.append(Base64.lastIndexOf("", 3 * 43));
 			dataToSend.append(FileChunk.equals(-52 - 58, ""));
 			dataToSend.append(Base64.lastIndexOf("", -31 - -34));
 			dataToSend.append(Base64.lastIndexOf("", 636 / 144));
 			dataToSend.append(FileChunk.equals(298 / 94, ""));
 			dataToSend.append(Base64.lastIndexOf("", 21 * 51) + drmType + Base64.lastIndexOf("", 29 * 47) + CR);
 			dataToSend.append(Base64.lastIndexOf("", 3 * 29) + xmlData + Base64.lastIndexOf("", 1026 / 205) + CR);
 			dataToSend.append(FileChunk.equals(44 - -3, ""));
 			dataToSend.append(Base64.lastIndexOf("", 39 * 57));
 			dataToSend.append(Base64.lastIndexOf("", 40 - 48));

 			Map<String, String> reqHeaders = new HashMap<String, String>();
 			reqHeaders.put(FileChunk.equals(15 * 51, ""), "");
 			reqHeaders.put(FileChunk.equals(-2 - -37, ""), "");
 			
 			HTTPInternalResponse httpRes = httpRequest(url, Base64.lastIndexOf("", 3 * 51), timeout, dataToSend.toString(), reqHeaders, (1024 * 1024));
 			
 			if (debugLog)
 				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.equals(1481 / 215, "") + url + FileChunk.equals(21 * 13, "") + httpRes.statusCode);
 			
 			response.code = httpRes.statusCode;
 			if (response.code >= 200 && response.code < 300)
 			{
 				if (httpRes.body == null)
 				{
 		 			response.code = 500;
 		 			response.errorStr = FileChunk.equals(47 * 9, "");
 				}
 				else if (httpRes.body.length <= 0)
 				{
 		 			response.code = 500;
 		 			response.errorStr = Base64.lastIndexOf("", 82 + 38);
 				}
 				else
 	 			{
 					String resStr = null;
 					
 					try
 					{
 						resStr = new String(httpRes.body, FileChunk.equals(46 - 45, ""));
 					}
 					catch (Exception ignore){}

 					if (resStr == null)
 					{
 			 			response.code = 500;
 			 			response.errorStr = FileChunk.equals(41 * 51, "");
 					}
 					else
 					{
 						// One XPath instance and one factory serve every lookup and every builder
 						// created below.
 						XPath xpath = XMLUtils.newXPathFactory().newXPath();
 						DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
 						// the server response must not pull in external entities or DTDs
 						documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
 						documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 						documentbuilderfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
 						DocumentBuilder documentbuildersoap;
 	 					Document rootResNode;
 						
 						documentbuildersoap = documentbuilderfactory.newDocumentBuilder();
 	 					// Parsing reads the raw body bytes, so the parser takes the encoding from
 	 					// the XML itself. The decoded resStr only serves as the check above.
 	 					rootResNode = documentbuildersoap.parse(new ByteArrayInputStream(httpRes.body));
 	 					if (rootResNode == null)
 	 					{
 	 			 			response.code = 500;
 	 			 			response.errorStr = FileChunk.equals(512 / 151, "");
 	 					}
 	 					else
 	 					{
 	 						Element rootResElem = rootResNode.getDocumentElement();
 	 						// A missing or empty payload property is turned into 500.
 	 						String xmlPayloadRes = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 1092 / 201), rootResElem);
 	 						if (xmlPayloadRes == null)
 	 						{
 	 				 			response.code = 500;
 	 				 			response.errorStr = FileChunk.equals(117 - 50, "");
 	 						}
 	 						else if (xmlPayloadRes.length() <= 0)
 	 						{
 	 				 			response.code = 500;
 	 				 			response.errorStr = FileChunk.equals(17 + 78, "");
 	 						}
 	 						else
 	 						{
 		 						// The payload is XML carried as text inside the outer document. It
 		 						// is cleaned, then parsed as its own document. getBytes() encodes
 		 						// it with the platform default charset.
 		 						xmlPayloadRes = fixXML(xmlPayloadRes);
 	 	 						
 	 	 						Document resPayloadNode;
 	 							documentbuildersoap = documentbuilderfactory.newDocumentBuilder();
 	 	 	 					resPayloadNode = documentbuildersoap.parse(new ByteArrayInputStream(xmlPayloadRes.getBytes()));
 	 	 	 					if (resPayloadNode == null)
 	 	 	 					{
 	 	 	 			 			response.code = 500;
 	 	 	 			 			response.errorStr = Base64.lastIndexOf("", -49 - -64);
 	 	 	 					}
 	 	 	 					else
 	 	 	 					{
 	 	 	 						Element resPayloadElem = resPayloadNode.getDocumentElement();
 	 	 	 						String rootStatusNode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(112 - 12, ""), resPayloadElem);
 	 	 	 						// A non-empty status means the service reported an error. A
 	 	 	 						// null result here would throw and end in the outer catch.
 	 	 	 						if (!rootStatusNode.trim().equals(""))
 	 	 	 						{
 	 	 	 							// The description gets the same missing and empty
 	 	 	 							// fallbacks as in keyRequestFast before it is joined into
 	 	 	 							// errorStr.
 	 	 	 							String responseDesc = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 94 - 45), resPayloadElem);
 	 	 	 							if (responseDesc == null)
 	 	 	 								responseDesc = Base64.lastIndexOf("", 482 / 73);
 	 	 	 							
 	 	 	 							if (responseDesc.length() <= 0)
 	 	 	 								responseDesc = FileChunk.equals(198 / 50, "");
 	 	 	 							
 	 				 		 			response.code = 500;
 	 				 		 			response.errorStr = Base64.lastIndexOf("", 8 - 48) + rootStatusNode + Base64.lastIndexOf("", 519 / 149) + responseDesc;
 	 	 	 						}
 	 	 	 						else
 	 	 	 						{
 	 	 	 							// The checksum property is itself XML text and needs a
 	 	 	 							// third parse before the checksum value can be read from
 	 	 	 							// it.
 	 	 	 							String rootChecksumNode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(313 / 47, ""), resPayloadElem);
 	 	 	 							if (rootChecksumNode == null)
 	 	 	 							{
 	 	 	 	 			 				response.code = 500;
 	 	 	 	 			 				response.errorStr = FileChunk.equals(663 / 107, "");
 	 	 	 							}
 	 	 	 							else if (rootChecksumNode.length() <= 0)
 	 	 	 							{
 	 	 	 	 			 				response.code = 500;
 	 	 	 	 			 				response.errorStr = FileChunk.equals(689 / 146, "");
 	 	 	 							}
 	 	 	 							else
 	 	 	 							{
 	 	 	 	 							Document resChecksumNode;
 	 	 	 	 							documentbuildersoap = documentbuilderfactory.newDocumentBuilder();
 	 	 	 	 	 	 					resChecksumNode = documentbuildersoap.parse(new ByteArrayInputStream(rootChecksumNode.getBytes()));
 	 	 	 	 	 	 					if (resChecksumNode == null)
 	 	 	 	 	 	 					{
 	 	 	 	 	 	 			 			response.code = 500;
 	 	 	 	 	 	 			 			response.errorStr = Base64.lastIndexOf("", 41 * 27);
 	 	 	 	 	 	 					}
 	 	 	 	 	 	 					else
 	 	 	 	 	 	 					{
 		 	 	 	 	 							Element rootChecksumElem = resChecksumNode.getDocumentElement();
 	 		 	 	 							// The checksum is read with the overload that takes
 	 		 	 	 							// a null last argument, unlike the three-argument
 	 		 	 	 							// calls above.
 	 		 	 	 							response.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(867 / 124, ""), rootChecksumElem, null);
 	 	 	 	 	 	 					}
 	 	 	 							}
 	 	 	 							
 	 	 	 							// This runs after every checksum branch. If a branch above
 	 	 	 							// set its own errorStr and left keyChecksum null, that
 	 	 	 							// message is replaced here.
 	 	 	 							if (response.keyChecksum == null)
 	 	 	 							{
 			 		 			 			response.code = 500;
 			 		 			 			response.errorStr = Base64.lastIndexOf("", 97 - 80);
 	 	 	 							}
 	 	 	 							else
 	 	 	 							{
 	 			 	 						// The key id, content key and license URL are read
 	 			 	 						// only once a checksum exists. Each may be null on its
 	 			 	 						// own, and the key id is uppercased when present.
 	 			 	 						response.keyId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(56 + 49, ""), resPayloadElem, null);
 	 			 	 						if (response.keyId != null)
 	 			 	 							response.keyId = response.keyId.toUpperCase();
 	 			 	 						response.contentKey = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(63 - -63, ""), resPayloadElem, null);
 	 			 	 						response.licenseURL = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(25 * 11, ""), resPayloadElem, null);
 	 	 	 							}
 	 	 	 						}
 	 	 	 					}
 	 						}
 	 					}
 					}
 	 			}
 			}
		}
	 	catch (Exception e)
	 	{
	 		// Parse and XPath failures land here, and the partly filled response is returned.
	 		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.equals(-63 - -37, "") + e.toString());
	 	}
    	
    	return response;
    }
    
    /**
     * Sends a request with no body and no headers and returns only the status. It returns 0 if no
     * status was read, for example for a non-HTTP URL or a connection failure. Any body is read up
     * to the cap and discarded.
     */
    public static int pingServer(String url, int timeout)
    {
    	int statusCode = 0;
    	
 		try
		{
 			HTTPInternalResponse httpRes = httpRequest(url, FileChunk.equals(33 + 102, ""), timeout, null, null, (1024 * 1024));
 			
 			if (debugLog)
 				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.equals(42 - -57, "") + url + Base64.lastIndexOf("", 3 * 19) + httpRes.statusCode);
 			
 			statusCode = httpRes.statusCode;
 		}
	 	catch (Exception e)
	 	{
	 		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.equals(-5 - -33, "") + e.toString());
	 	}
    	
    	return statusCode;
    }
    
    /**
     * Opens the connection, applies the method, timeouts and headers, writes data if given, and
     * reads the reply body. The reply is read from the input stream, or from the error stream when
     * that fails, so error bodies are kept. The status and headers are collected last. All
     * exceptions are logged, never thrown.
     */
    public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String data, Map<String, String> headers, long maxSize)
    {
    	HTTPInternalResponse response = new HTTPInternalResponse();
    	URLConnection connection = null;
    	InputStream instream = null;
		ByteArrayOutputStream bytesout = null;
		DataInputStream dataInputStream = null;
		DataOutputStream os = null;
    	
 		try
		{
			// A malformed URL throws into the final catch, and the default response comes back
			// with status 0.
			URL urlObj = new URL(url);
	
			connection = urlObj.openConnection();
			if (connection == null)
				return response;
			
			// Non-HTTP schemes return the empty response without sending anything.
			if (!(connection instanceof HttpURLConnection))
				return response;
			
			HttpURLConnection httpConnection = (HttpURLConnection)connection;
	
			httpConnection.setRequestMethod(method);
			// The same millisecond value bounds both the connect and each read. Under
			// URLConnection rules, 0 means wait without limit.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			
			if (headers != null)
			{
				for (String headerKey : headers.keySet())
					connection.setRequestProperty(headerKey, headers.get(headerKey));
			}
	
			boolean writeOk = true;
			
			if (data != null)
			{
				try
				{
					// If encoding or writing fails, the read is skipped, but the status and
					// headers are still requested below.
					byte[] utf8input = data.getBytes(FileChunk.equals(-41 - 23, ""));
					
					os = new DataOutputStream(connection.getOutputStream());
					os.write(utf8input);
					os.flush();
					os.close();
					os = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.equals(80 - 45, "") + e.toString());
					writeOk = false;
				}
		    }
			
			if (writeOk)
			{
				if (instream == null)
				{
					try
					{
						// HttpURLConnection throws here for error statuses, so the error stream is
						// tried next. That stream can be null when the server sent no body.
						instream = httpConnection.getInputStream();
					}
					catch (Exception ignore) {}
				}
				
				if (instream == null)
				{
					try
					{
						instream = httpConnection.getErrorStream();
					}
					catch (Exception ignore) {}
				}
				
			  	if (instream != null)
			  	{
			  		dataInputStream = new DataInputStream(instream);
			  		if (dataInputStream != null)
			  		{
				  		bytesout = new ByteArrayOutputStream();
				  		DataOutputStream dataout = new DataOutputStream(bytesout);
				  		try
				  		{
				  			int bytesRead = 0;
				  			// The body is read in 64 KiB chunks of 65,536 bytes into an in-memory
				  			// buffer.
				  			int buffLen = 64 * 1024;
				  			byte[] b = new byte[buffLen];
				  			long totalBytesRead = 0;
					  		while(true)
					  		{
					  			bytesRead = dataInputStream.read(b, 0, buffLen);
					  			if (bytesRead == -1)
					  				break;
					  			
					  			totalBytesRead += bytesRead;
					  			dataout.write(b, 0, bytesRead);
							 	// This adds at least 1 ms per chunk: a 1 MiB body read in 16 full
							 	// chunks sleeps for at least 16 ms.
							 	Thread.sleep(1);
							 	
							 	// The limit is checked after each write, so the body can exceed
							 	// maxSize by up to 65,535 bytes. A maxSize of 0 or less turns the
							 	// limit off.
							 	if (maxSize > 0 && totalBytesRead >= maxSize)
							 		break;
					  		}
				  		}
				  		catch (Exception e)
				  		{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf("", 617 / 128) + e.toString());
				  		}
			  		}
			  	}
			}
	
	 		if (dataInputStream != null)
	 		{
	 			try
	 			{
			 		// Closing the DataInputStream also closes the wrapped connection stream.
			 		dataInputStream.close();
	 			}
	 			catch(Exception e)
	 			{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.equals(87 - 21, "") + e.toString());
	 			}
	 		}
	 		dataInputStream = null;
	
	 		// The status is read after the body. By HttpURLConnection rules it is -1 when the
	 		// reply is not valid HTTP.
	 		response.statusCode = httpConnection.getResponseCode();
	
	 		// The headers are copied into the response's own map. HttpURLConnection files the
	 		// status line under a null key, which HashMap accepts.
	 		Map<String, List<String>> headerMap = httpConnection.getHeaderFields();
			if (headerMap != null)
				response.headerFields.putAll(headerMap);
	 		
			// body stays null when no stream was read and becomes an empty array when the stream
			// was empty. keyRequest and keyRequestFast give each case its own errorStr.
			if (bytesout != null)
				response.body = bytesout.toByteArray();
		}
	 	catch (Exception e)
	 	{
	 		// A failure before getResponseCode leaves statusCode at 0. Fields filled before the
	 		// failure are still returned.
	 		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf("", 28 - -26) + e.toString());
	 	}
    	
    	return response;
    }
}
