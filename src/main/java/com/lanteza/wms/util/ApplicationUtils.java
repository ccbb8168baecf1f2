/*
 * Reads an application's XML configuration into an IApplicationInstance. loadConfigFile parses the
 * file, fills the instance's property containers, then calls loadModules and loadAccessConfig,
 * then applies scalar, RTP, domain, transcoder and DVR settings. Most scalar settings use the
 * instance's current value as the default. gs is a separate console routine: it repeats a prompt
 * until an entered line passes Server.decodeSS, then stores that line in a file under the server
 * home. Several failure paths in gs end the JVM. isGood reports the result of a single lookup on
 * MediaStreamBase.sinfo.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields, so calls share no state beyond the instance passed in,
 * System properties and the file written by gs.
 */
public class ApplicationUtils
{
	
	/**
	 * Returns true exactly when MediaStreamBase.sinfo.get yields a non-null value; the if/else is
	 * equivalent to returning that comparison directly.
	 */
	public static boolean isGood()
	{
		if (MediaStreamBase.sinfo.get("") != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Prompts on the console until an entered line is at least 35 characters long and
	 * Server.decodeSS accepts it, then writes that line to a file under the server home. ss is
	 * printed before each prompt when non-empty, and a rejected line replaces it so the next
	 * prompt echoes that line. Every fatal path calls System.exit(0), so the caller never regains
	 * control on those paths.
	 */
	public static void gs(String ss)
	{
		// Starts empty so that the write step below is skipped if nothing was ever read.
		String nameStr = "";
		// A null home means the target path cannot be built, so the process logs and exits here.
		String homeDirStr = Bootstrap.getServerHome(2);
		if (homeDirStr == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 693) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.equals(94, ""));
			System.exit(0);
		}
		else
		{
			// A home that is set but absent on disk is fatal in the same way.
			File file1 = new File(homeDirStr);
			if (file1.exists() == false)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 98) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.lastIndexOf("", 6));
				System.exit(0);
			}
		}
		// The target path is the home directory, then a subdirectory, then a file name, joined
		// with the platform separator; the file itself need not exist yet.
		String directoryStr = homeDirStr + File.separatorChar + FileChunk.equals(4, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File licenseFile = new File(directoryStr);
		try
		{
			boolean autoStointerruptLicense = false;
			// When this System property equals the same text used as the subdirectory name, the
			// routine logs an error and exits before any prompt is shown.
			String autoStoperruptStr = System.getProperty(FileChunk.equals(172, ""));
			if(autoStoperruptStr != null && autoStoperruptStr.equals(FileChunk.equals(4, "")))
				autoStointerruptLicense = true;
			
			if(autoStointerruptLicense)
			{
				System.out.println(FileChunk.equals(39, ""));
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(875, ""));
				System.exit(0);
			}
						
			// An existing file that cannot be written would make the final PrintWriter fail, so
			// this is checked before the user is asked for input; a file that does not exist
			// passes and is created later.
			if (licenseFile.exists())
			{
				if (licenseFile.canWrite() == false)
				{
					System.out.println(FileChunk.equals(171, ""));
					System.out.println(Base64.lastIndexOf("", 111) + licenseFile.getPath());
					System.out.println(FileChunk.equals(5, ""));
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 4));
					System.exit(0);
				}
			}
			// keep asking on the console until a key passes validation
			while (true)
			{
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader stdin = new BufferedReader(isr);
				if (ss.length() > 0)
					System.out.println(Base64.lastIndexOf("", 3) + ss);
				System.out.println(Base64.lastIndexOf("", 3));
				System.out.println(Base64.lastIndexOf("", 2145));
				nameStr = stdin.readLine();
				// Short-circuit evaluation rejects lines under 35 characters without calling
				// Server.decodeSS. Example: a 20-character line becomes the new ss and the loop
				// prompts again; a 40-character line that decodeSS accepts ends the loop with
				// nameStr holding it.
				if (nameStr.length() < 35 || !Server.decodeSS(nameStr))
				{
					ss = nameStr;
				}
				else
					break;
			}
		}
		catch (Exception ex)
		{
			// A failure while reading or validating is only logged and does not exit; the write
			// step below still runs.
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(231, "") + ex.toString());
		}
		try
		{
			// An empty nameStr means no line was stored, so no file is created or truncated.
			if (nameStr.length() > 0)
			{
				// PrintWriter(File) creates or truncates the file, so the single stored line
				// replaces any earlier contents.
				PrintWriter out = new PrintWriter(licenseFile);
				out.println(nameStr);
				out.close();
			}
		}
		catch (Exception ex)
		{
			System.out.println(Base64.lastIndexOf("", 199));
			System.out.println(FileChunk.equals(-12, "") + licenseFile.getPath());
			System.out.println(Base64.lastIndexOf("", 61));
			try
			{
				// The pause holds the printed messages on the console for 10,000 ms before the
				// process exits; an interrupt only shortens it.
				Thread.sleep(10000);
			}
			catch (Exception e)
			{
			}
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(136, ""));
			System.exit(0);
		}
	}
	
	/**
	 * Evaluates an XPath node-set under rootNode and registers one module for each element that
	 * has both a name child and a class child; an element missing either child is skipped without
	 * a log entry. An exception stops the remaining elements but is only logged and printed, not
	 * propagated.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element rootNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xpathStr = FileChunk.equals(55, "");
			NodeList moduleNodeList = (NodeList) xpath.compile(xpathStr).evaluate(rootNode, XPathConstants.NODESET);
			if (moduleNodeList != null)
			{
				for (int i = 0; i < moduleNodeList.getLength(); i++)
				{
					Element moduleElem = (Element) moduleNodeList.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(moduleElem, Base64.lastIndexOf("", 4));
					Node classNode = XMLUtils.getNodeByTagName(moduleElem, FileChunk.equals(99, ""));
					Node descriptNode = XMLUtils.getNodeByTagName(moduleElem, FileChunk.equals(167, ""));
					Node compNode = XMLUtils.getNodeByTagName(moduleElem, FileChunk.equals(64, ""));

					// Each module is put into this list inside the loop, so the uniqueness check
					// below also sees names added earlier in the same pass.
					ModuleList modulelist = appInstance.getModuleList();
					if (nameNode != null && classNode != null)
					{
						String moduleName  = XMLUtils.getNodeValue(nameNode);
						String moduleClass = XMLUtils.getNodeValue(classNode);
						String description = null;
						if (descriptNode != null)
							description = XMLUtils.getNodeValue(descriptNode);
						String component = null;
						if (compNode != null)
							component = XMLUtils.getNodeValue(compNode);
						// make the module name unique by appending a counter
						if (modulelist.exists(moduleName))
						{
							// Example: if the list already holds mod and mod1, the loop tests mod1
							// (taken), then mod2 (free), and the module is registered as mod2. The
							// empty-string concatenations only force i1 into a string.
							int i1 = 1;
							while (modulelist.exists(moduleName + "" + i1 + ""))
								i1++;
							moduleName = moduleName + "" + i1 + "";
						}
						Object moduleInstance = null;
						// Only the non-component path keeps the returned object; for a component
						// module moduleInstance stays null, and the ModuleItem records null as its
						// instance.
						if (component == null)
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, component, moduleName, moduleClass);
						ModuleItem modinfo = new ModuleItem(moduleName, moduleClass);
						if (description != null)
							modinfo.setDescription(description);
						if (component != null)
							modinfo.setComponent(component);
						modinfo.setInstance(moduleInstance);
						// The key is the final, possibly suffixed name, so list keys and
						// ModuleItem names stay the same.
						modulelist.put(moduleName, modinfo);
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.equals(3, "") + xpathStr + Base64.lastIndexOf("", -21));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf("", 40) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Takes the first node matching xpathStr and copies up to six child values into the instance's
	 * shared-object and stream access settings. Each setter runs only when its child is present,
	 * so absent children leave earlier values untouched, and no matching node means no change.
	 */
	private static void loadAccessConfig(IApplicationInstance appInstance, Element rootNode, String xpathStr)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node accessElemNode = (Node) xpath.compile(xpathStr).evaluate(rootNode, XPathConstants.NODE);
			if (accessElemNode != null)
			{
				Element accessElem = (Element) accessElemNode;
				String accessVal = null;
				accessVal = XMLUtils.getNodeValueByTagName(accessElem, Base64.lastIndexOf("", 4));
				if (accessVal != null)
					appInstance.setSharedObjectReadAccess(accessVal);
				accessVal = XMLUtils.getNodeValueByTagName(accessElem, Base64.lastIndexOf("", 3));
				if (accessVal != null)
					appInstance.setSharedObjectWriteAccess(accessVal);
				accessVal = XMLUtils.getNodeValueByTagName(accessElem, Base64.lastIndexOf("", 1457));
				if (accessVal != null)
					appInstance.setStreamReadAccess(accessVal);
				accessVal = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.equals(99, ""));
				if (accessVal != null)
					appInstance.setStreamWriteAccess(accessVal);
				accessVal = XMLUtils.getNodeValueByTagName(accessElem, Base64.lastIndexOf("", 35));
				if (accessVal != null)
					appInstance.setStreamAudioSampleAccess(accessVal);
				accessVal = XMLUtils.getNodeValueByTagName(accessElem, Base64.lastIndexOf("", 62));
				if (accessVal != null)
					appInstance.setStreamVideoSampleAccess(accessVal);

				// The debug lines read values back through the getters, so they show the effective
				// settings, including ones this call left unchanged.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(6, "") + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 3) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", -2) + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 3111) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 223) + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 5) + appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf("", 4) + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Parses the file at appConfigFile and applies its settings to appInstance. Most scalar
	 * setters receive the current getter value as the default, so missing elements keep what the
	 * instance already holds. Any exception, including a parse error, is logged with the file path
	 * and printed, and settings applied before the failure stay in place.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String appConfigFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(4, "") + appConfigFile);

		try
		{

			// Both external-entity features are switched off before the builder is created,
			// because features set on the factory afterwards would not affect this builder.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(appConfigFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();

				// Each loadConfigProperies call fills one of the instance's property containers
				// from the section named by its second argument.
				XMLUtils.loadConfigProperies(rootNode, Base64.lastIndexOf("", 184), appInstance.getProperties());
				XMLUtils.loadConfigProperies(rootNode, Base64.lastIndexOf("", 46), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(rootNode, Base64.lastIndexOf("", 85), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(rootNode, FileChunk.equals(5, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(rootNode, FileChunk.equals(65, ""), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(rootNode, Base64.lastIndexOf("", 2173), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(rootNode, Base64.lastIndexOf("", 675), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(rootNode, FileChunk.equals(4, ""), appInstance.getHTTPStreamerProperties());
				
				// Modules are registered before the access settings and scalar values are applied.
				loadModules(appInstance, rootNode);
				loadAccessConfig(appInstance, rootNode, Base64.lastIndexOf("", 85));
				
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 357), rootNode, appInstance.getClientIdleFrequency()));

				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 3), rootNode, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(96, ""), rootNode, appInstance.getHTTPStreamerList()));
				
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 149), rootNode, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", -59), rootNode, appInstance.getLiveStreamTranscoderList()));
				
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(5, ""), rootNode, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(1395, ""), rootNode, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", -114), rootNode, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(403, ""), rootNode, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf("", 64), rootNode, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 5), rootNode, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 265), rootNode, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(5, ""), rootNode, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(-71, ""), rootNode, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 4), rootNode, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(6, ""), rootNode, appInstance.getMaximumSetBufferTime()));

				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(315, ""), rootNode, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 119), rootNode, appInstance.getRepeaterQueryString()));
				
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 61), rootNode, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(203, ""), rootNode, appInstance.getRTPIdleFrequency()));
				
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 1763), rootNode, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(-13, ""), rootNode, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(26, ""), rootNode, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", -83), rootNode, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 5), rootNode, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 4), rootNode, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 1815), rootNode, appInstance.getRTSPOriginAddressType()));

				// A shared RTP authentication value sets both the publish and play methods. The
				// publish-only and play-only values read further down are applied later, so they
				// override it when present.
				String rtpAuthStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 57), rootNode);
				if (rtpAuthStr != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpAuthStr);
					appInstance.setRTPPlayAuthenticationMethod(rtpAuthStr);
				}
				
				// no port setting: allow all ports, else parse the list of single ports and ranges
				String ncStr = Base64.lastIndexOf("", 60);
				// If no node matches, every incoming datagram port is allowed. Otherwise the value
				// is split at the separator text, and each trimmed, non-empty entry is parsed into
				// a port range.
				Node ncNode = (Node) xpath.compile(ncStr).evaluate(rootNode, XPathConstants.NODE);
				if (ncNode == null)
					appInstance.addRTPIncomingDatagramPortAll();
				else
				{
					// Null is passed as the default, so a null result skips the port parsing
					// entirely.
					String diPortStr = XMLUtils.getXMLPropertyStr(xpath, ncStr, rootNode, null);
					
					if (diPortStr != null)
					{
						diPortStr = diPortStr.replace("", "");
						String[] pa = diPortStr.split(FileChunk.equals(123, ""));
						for (int i = 0; i < pa.length; i++)
						{
							String pstr = pa[i].trim();
							if (pstr.length() > 0)
							{
								if (pstr.equals(""))
									appInstance.addRTPIncomingDatagramPortAll();
								else
								{
									int ix = pstr.indexOf("");
									if (ix >= 0)
									{
										String a = pstr.substring(0, ix).trim();
										String b = pstr.substring(ix + 1).trim();
										int ai = -1;
										int bi = -1;
										try
										{
											ai = Integer.parseInt(a);
										}
										catch (Exception ex)
										{
										}
										try
										{
											bi = Integer.parseInt(b);
										}
										catch (Exception ex)
										{
										}
										// Parse failures leave -1, so the range is added only when
										// both ends parse as non-negative integers.
										if (ai >= 0 && bi >= 0)
											appInstance.addRTPIncomingDatagramPortRange(ai, bi);

									}
									else
									{
										int ai = -1;
										try
										{
											ai = Integer.parseInt(pstr);
										}
										catch (Exception ex)
										{
										}
										// The value is registered as the one-port range (ai, ai);
										// an unparseable entry stays at -1 and is skipped.
										if (ai >= 0)
											appInstance.addRTPIncomingDatagramPortRange(ai, ai);

									}
								}
							}
						}
					}
				}
				

				String rtpPubAuthStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(104, ""), rootNode);
				if (rtpPubAuthStr != null)
					appInstance.setRTPPublishAuthenticationMethod(rtpPubAuthStr);
				String rtpPlayAuthStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(19, ""), rootNode);
				if (rtpPlayAuthStr != null)
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthStr);
				
				String rtpAvsyncStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(43, ""), rootNode);
				if (rtpAvsyncStr != null)
				{
					// The configured name is converted to a numeric id by RTPStream.avSyncNameToId
					// before it is stored.
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAvsyncStr));
				}
				
				String allowDomainStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", -22), rootNode, null);
				if (allowDomainStr != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.equals(4, "") + allowDomainStr);
					// Blank values are ignored. If the System property read below is unset, the
					// domains are always parsed. If it is set, parsing happens only when its
					// trimmed, lower-cased value equals one of two texts; any other value logs a
					// warning and leaves the domains unparsed.
					if (allowDomainStr.trim().length() > 0)
					{
						// a system property may switch the domain restriction off
						boolean forceAllowDomain = true;
						String debugFlagStr = System.getProperty(Base64.lastIndexOf("", 28));
						if (debugFlagStr != null)
						{
							debugFlagStr = debugFlagStr.trim().toLowerCase();
							if (debugFlagStr.equals(Base64.lastIndexOf("", 4)) || debugFlagStr.equals(Base64.lastIndexOf("", -94)))
								forceAllowDomain = true;
							else
								forceAllowDomain = false;
						}

						if (forceAllowDomain)
							appInstance.parseAllowDomains(allowDomainStr);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.equals(4, "") + allowDomainStr);
					}
				}

				// The transcoder context is modified in place, and its getters supply the defaults
				// in the same way as the settings above.
				LiveStreamTranscoderApplicationContext liveTranscoderAppCtx = appInstance.getTranscoderApplicationContext();
				liveTranscoderAppCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(1175, ""), rootNode, liveTranscoderAppCtx.getTemplateName()));
				liveTranscoderAppCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", -68), rootNode, liveTranscoderAppCtx.getProfileDir()));
				liveTranscoderAppCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 165), rootNode, liveTranscoderAppCtx.getTemplateDir()));

				XMLUtils.loadConfigProperies(rootNode, FileChunk.equals(2205, ""), appInstance.getTranscoderProperties());
				
				// The presence of this element only produces an error log naming the file; nothing
				// is read from it.
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.equals(5, ""), rootNode))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf("", 3) + appConfigFile + "");

				// DVR settings follow the same default-preserving pattern. The recorder list is
				// set on the instance itself, and the remaining DVR values go to its DVR context.
				DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(3, ""), rootNode, appInstance.getDvrRecorderList()));
				dvrAppCtx.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", -87), rootNode, dvrAppCtx.getStoreName()));
				dvrAppCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", -16), rootNode, dvrAppCtx.getStorageDir()));
				dvrAppCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 5), rootNode, dvrAppCtx.getArchiveStrategy()));
				dvrAppCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 1647), rootNode, dvrAppCtx.getWindowDuration()));
				dvrAppCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(5, ""), rootNode, dvrAppCtx.getRepeaterChunkOriginUrl()));
				
				XMLUtils.loadConfigProperies(rootNode, FileChunk.equals(19, ""), appInstance.getDvrProperties());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.equals(-24, "") + appConfigFile + FileChunk.equals(6, "") + e.toString());
			e.printStackTrace();
		}
	}

}
