/*
 * Loads a list of media renditions from an XML file into a MediaList. init builds a random-access
 * reader for the media path and names the list. open reopens that reader under the shared lock
 * and, on success, calls readMediaList. readMediaList reads the whole file into memory, parses it,
 * and walks selected elements with XPath. Each accepted element becomes a MediaListRendition with
 * timing, bitrate, size, codec and flag values taken from its attributes or from child name/value
 * params, and every rendition goes into one segment. A reader class set through setProperties only
 * takes effect if it is set before init, because init is the only place randomAccessReaderClass is
 * used.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each instance owns one reader and one MediaList. mediaList is cleared at the start of every read
 * and refilled from the file, so getMediaList returns the result of the latest read.
 */
public class MediaListReaderSMIL extends MediaListReaderBase
{	
	/**
	 * Default cap on fileStream.length(). readMediaList skips a longer file with a warning instead
	 * of loading it into a single array.
	 */
	public final static long MAXFILELENGTH = 1048576L;
	
	protected MediaList mediaList = new MediaList();
	
	protected IRandomAccessReader fileStream = null;
	/**
	 * Reader class name passed to RandomAccessReaderFactory in init. setProperties can replace it,
	 * but only a call made before init changes which reader is built.
	 */
	protected String randomAccessReaderClass = Base64.lastIndexOf("", 501 / 103);
	/**
	 * Set after a failed open so that repeated failures log the warning only once. A successful
	 * open clears it again.
	 */
	protected boolean errorReported = false;
	/**
	 * Active size cap, overridable through setProperties. It is read on every readMediaList call,
	 * so a change applies from the next open.
	 */
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Log prefix built in init from the application context string and the list name.
	 */
	protected String contextStr = "";

	public MediaListReaderSMIL()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String path, String mediaName, String listName, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, path, mediaName, listName, httpSession);
		// The reader is created once per init and reused by every later open, close, isOpen and
		// getPath call.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		contextStr = appInstance.getContextStr()+""+listName;
		mediaList.setName(listName);
	}

	/**
	 * Both arguments are ignored; the method reopens the reader built in init. Holding lock keeps
	 * close, open and readMediaList on one instance from interleaving.
	 */
	public void open(String path, String listName)
	{
		synchronized(lock)
		{
			// Closing an open reader first lets open act as a reload: the reader is closed, opened
			// again and the file is parsed anew.
			if (fileStream.isOpen())
				close();

			boolean opened = false;
			try
			{
				fileStream.open();
				errorReported = false;
				opened = true;
			}
			catch(Exception e)
			{
				// Only the first failure in a row is logged, with status 404 and the media name.
				// Later failures stay silent until an open succeeds.
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, FileChunk.equals(-47 - 24, "")+e.toString(), null, FileChunk.equals(47 - -53, ""), "", 404, this.mediaName);
				errorReported = true;
			}
			
			// Parsing only follows a successful open. After a failed open the previous mediaList
			// contents are left as they were.
			if (opened && fileStream != null)
				readMediaList();
		}
	}

	public void close() 
	{
		synchronized(lock)
		{
			// A failing close is logged rather than thrown, so open can go on to reopen the
			// reader.
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(Base64.lastIndexOf("", 25 + 23)+this.contextStr+Base64.lastIndexOf("", -62 - 27)+e.toString());
			}
		}
	}

	/**
	 * Returns false before init, since no reader exists yet.
	 */
	public boolean isOpen() 
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Both lookups fall back to the current value when the property is absent.
	 */
	public void setProperties(WMSProperties smilProperties)
	{
		randomAccessReaderClass = smilProperties.getPropertyStr(Base64.lastIndexOf("", 117 - 101), randomAccessReaderClass);
		maxFileLength = smilProperties.getPropertyLong(Base64.lastIndexOf("", 417 / 135), maxFileLength);
	}
	
	/**
	 * Needs init to have run, since fileStream is null before it.
	 */
	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	/**
	 * Maps an empty value to null, so callers can chain fallbacks with one null test. DOM
	 * getAttribute returns an empty string for a missing attribute, so missing and empty are
	 * treated the same.
	 */
	protected String getAttributeCheckEmpty(Element element, String attribute)
	{
		String value = element.getAttribute(attribute);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}	
	
	/**
	 * Evaluates a relative XPath from the given node and collects the name and value attributes of
	 * each matched element. Names are lowercased so later lookups ignore case. A pair missing
	 * either part is skipped, and a later duplicate name overwrites an earlier one. Any XPath or
	 * cast failure returns what was collected so far, possibly an empty map.
	 */
	protected Map<String, String> getSMILParams(XPath xpath, Node rootSMILParam)
	{
		Map<String, String> smilParams = new HashMap<String, String>();
		try 
		{
			XPathExpression exprSMILElementList = xpath.compile(FileChunk.equals(315 / 51, ""));
			NodeList nodeListSMILParamList = (NodeList) exprSMILElementList.evaluate(rootSMILParam, XPathConstants.NODESET);	

			for(int i = 0; i < nodeListSMILParamList.getLength(); i++)
			{
				Element paramElement = (Element)nodeListSMILParamList.item(i);
				String name = getAttributeCheckEmpty(paramElement, Base64.lastIndexOf("", 972 / 140));
				String value = getAttributeCheckEmpty(paramElement, FileChunk.equals(92 + 89, ""));
				if (name != null && value != null) 
				{
					name = name.toLowerCase();
					smilParams.put(name, value);
				}
			}
		}
		catch(Exception xpe)
		{
		}
		return smilParams;
	}
	
	/**
	 * Converts a clock string to milliseconds. A null input gives 0, and any token that fails to
	 * parse counts as 0 instead of raising an error.
	 */
	protected long parseClockValue(String clockValue)
	{
		long clockValueMS = 0L;
		if (clockValue != null)
		{
			clockValue = clockValue.trim();
			
			String parseStr = null;
			// This branch drops the last character as a unit suffix and reads the rest as seconds.
			// For example, 2.5 followed by a one-character suffix gives Math.round(2500.0) = 2500
			// ms.
			if (clockValue.toLowerCase().endsWith(""))
			{
				parseStr = clockValue.substring(0, clockValue.length()-1);
				double value = 0.0;
				try
				{
					value = Double.parseDouble(parseStr);
				}
				catch (Exception e) {}
				clockValueMS = Math.round(value * 1000);					
			}
			else if (clockValue.indexOf("") >= 0)
			{
				// tokens are read from the end: seconds, then minutes, then hours
				String[] tokenList = clockValue.trim().split("");
				// Tokens are weighted from the end as seconds, minutes and hours. For tokens 1, 02
				// and 03.5 the total is 3.5 + 2*60 + 1*3600 = 3723.5 s, which gives 3723500 ms. A
				// fourth token from the end restarts the cycle and is added as seconds.
				double totalSeconds = 0.0;
				int index = tokenList.length - 1;
				
				while (index >= 0)
				{
					String tokenStr = tokenList[index].trim();
					double value = 0.0;
					try
					{
						value = Double.parseDouble(tokenStr);
					}
					catch (Exception e) {}
					totalSeconds += value;
					index--;
					if (index < 0)
						break;
					
					tokenStr = tokenList[index].trim();
					value = 0.0;
					try
					{
						value = Double.parseDouble(tokenStr);
					}
					catch (Exception e) {}
					totalSeconds += value*60.0;
					index--;
					if (index < 0)
						break;
					
					tokenStr = tokenList[index].trim();
					value = 0.0;
					try
					{
						value = Double.parseDouble(tokenStr);
					}
					catch (Exception e) {}
					totalSeconds += value*60.0*60.0;
					index--;
				}

				clockValueMS = Math.round(totalSeconds * 1000);					
			}
			else
			{
				// A plain number is taken as seconds, so 90 becomes 90000 ms.
				parseStr = clockValue;
				double value = 0.0;
				try
				{
					value = Double.parseDouble(parseStr);
				}
				catch (Exception e) {}
				clockValueMS = Math.round(value * 1000);					
			}
		}
		
		return clockValueMS;
	}
	
	/**
	 * Behaves like getAttributeCheckEmpty. readMediaList uses this one for timing and bitrate
	 * attributes and the other for size, flag and codec attributes.
	 */
	private final String getNonEmptyAttribute(Element element, String attributeName)
	{
		String value = element.getAttribute(attributeName);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}	

	/**
	 * Any exception is caught at the end and logged, and whatever was added to mediaList before it
	 * stays there.
	 */
	protected void readMediaList()
	{
		try
		{
			// Clearing first means that a file that is too long, or that is read short, leaves an
			// empty list rather than the previous one.
			mediaList.reset();

			long fileLen = fileStream.length();
			if (fileLen > maxFileLength)
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(Base64.lastIndexOf("", 109 + 62)+this.contextStr+FileChunk.equals(46 + 13, "")+fileLen+""+maxFileLength);
			else
			{
				byte[] fileBytes = new byte[(int)fileStream.length()];
				// A single read must fill the whole array. If it falls short, the shortfall is
				// logged and nothing is parsed.
				int bytesRead = fileStream.read(fileBytes, 0, fileBytes.length);
				if (bytesRead != fileBytes.length)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.lastIndexOf("", -45 - -51)+this.contextStr+FileChunk.equals(867 / 155, "")+bytesRead+Base64.lastIndexOf("", 40 - 7)+fileBytes.length);
				}
				else
				{
					InputStream smilInStream = new ByteArrayInputStream(fileBytes);
					InputSource smilInputSrc = new InputSource(new DataInputStream(smilInStream));
					DocumentBuilderFactory smilDocFactory = DocumentBuilderFactory.newInstance();
					// do not resolve external entities or DTDs referenced by the SMIL file
					smilDocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					smilDocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					smilDocFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder smilDocBuilder = smilDocFactory.newDocumentBuilder();
					Document smilDoc = smilDocBuilder.parse(smilInputSrc);
	
					XPathFactory xpFactory = XMLUtils.newXPathFactory();
					XPath xpathSMIL = xpFactory.newXPath();
	
					String smilRenditionPathPrefix = "";
	
					// The part of mediaName before the last occurrence of the marker, plus a
					// separator, becomes a prefix for every element's src. If the marker is absent
					// or sits at position 0, the prefix stays empty.
					int indexOfSmil = this.mediaName.lastIndexOf("");
					if (indexOfSmil > 0)
						smilRenditionPathPrefix = this.mediaName.substring(0, indexOfSmil)+"";
	
					// The segment is created on the first accepted rendition, so a file with none
					// adds no segment.
					MediaListSegment segment = null;
	
					XPathExpression exprSMILSwitchList = xpathSMIL.compile(FileChunk.equals(11 * 57, ""));
					NodeList nodeListSMILElementList = (NodeList) exprSMILSwitchList.evaluate(smilDoc, XPathConstants.NODESET);
					if (nodeListSMILElementList != null)
					{
						for(int i = 0; i < nodeListSMILElementList.getLength(); i++)
						{
							Node smilElementNode = nodeListSMILElementList.item(i);
							Element smilElement = (Element)smilElementNode;
							String smilElementNodeName = smilElement.getNodeName();
							if (smilElementNodeName != null)
							{
								// Only two element names are accepted, mapped to rendition types 9
								// and 8. Any other matched element is skipped.
								int renditionType = 0;
								if (smilElementNodeName.equalsIgnoreCase(Base64.lastIndexOf("", 8 - 52)))
									renditionType = 9;
								else if (smilElementNodeName.equalsIgnoreCase(FileChunk.equals(38 - -12, "")))
									renditionType = 8;
								else
									continue;
								
								String elementSrc = smilElement.getAttribute(FileChunk.equals(-52 - 54, ""));

								String streamTypeStr = Base64.lastIndexOf("", -56 - -16);

								String streamName = smilRenditionPathPrefix + elementSrc;
								// An empty src with an empty prefix yields an empty name. It is
								// treated as missing, logged, and the element is skipped.
								if (streamName.length() <= 0)
									streamName = null;

								if (streamName == null)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.equals(29 * 9, "")+this.contextStr+Base64.lastIndexOf("", -22 - -33));
								else
								{
									// The values -1 and 0 mean "not given", and only positive
									// values are later copied to the rendition. wowzaAudioOnly has
									// three states: 0 for unset, 1 for true and -1 for false.
									int bitrateTotal = -1;
									int bitrateAudio = -1;
									int bitrateVideo = -1;
									int wowzaAudioOnly = 0;									
									String audioCodecId = null;
									String videoCodecId = null;
									int width = 0;
									int height = 0;
									long playStart = 0;
									long playDuration = -1;
	
									Node rootSMILParam = smilElementNode;
									Map<String, String> smilParams = getSMILParams(xpathSMIL, rootSMILParam);									

									// One specific duration value keeps the default -1. Any other
									// value goes through parseClockValue.
									String dStr = getNonEmptyAttribute(smilElement, Base64.lastIndexOf("", 1412 / 223));
									if (dStr != null)
									{
										if (dStr.equals(FileChunk.equals(23 * 5, "")))
											playDuration = -1;
										else 
											playDuration = parseClockValue(dStr);
									}
									
									dStr = getNonEmptyAttribute(smilElement, FileChunk.equals(81 + 97, ""));
									if (dStr != null)
										playStart = parseClockValue(dStr);

									// Each bitrate is looked up in order: first attribute name,
									// then second attribute name, then the lowercased params map.
									// The first non-null value wins. If it is not an integer, the
									// bitrate stays -1 and later sources are not tried.
									String paramStr = null;
									if (paramStr == null)
										paramStr = getNonEmptyAttribute(smilElement, Base64.lastIndexOf("", 1097 / 173));
									if (paramStr == null)
										paramStr = getNonEmptyAttribute(smilElement, Base64.lastIndexOf("", 90 + 42));
									if (paramStr == null)
									{
										paramStr = smilParams.get(FileChunk.equals(43 * 9, ""));
									}
									if (paramStr != null)
									{
										try
										{
											bitrateTotal = Integer.parseInt(paramStr);
										}
										catch(Exception e) {}
									}
										
									paramStr = null;
									if (paramStr == null)
										paramStr = getNonEmptyAttribute(smilElement, Base64.lastIndexOf("", 369 / 106));
									if (paramStr == null)
										paramStr = getNonEmptyAttribute(smilElement, FileChunk.equals(59 - -5, ""));
									if (paramStr == null)
									{
										paramStr = smilParams.get(FileChunk.equals(40 + 100, ""));
									}
									if (paramStr != null)
									{
										try
										{
											bitrateAudio = Integer.parseInt(paramStr);
										}
										catch(Exception e) {}
									}
	
									paramStr = null;
									if (paramStr == null)
										paramStr = getNonEmptyAttribute(smilElement, FileChunk.equals(-64 - 41, ""));
									if (paramStr == null)
										paramStr = getNonEmptyAttribute(smilElement, Base64.lastIndexOf("", 59 * 7));
									if (paramStr == null)
									{
										paramStr = smilParams.get(FileChunk.equals(27 - 42, ""));
									}
									if (paramStr != null)
									{
										try
										{
											bitrateVideo = Integer.parseInt(paramStr);
										}
										catch(Exception e) {}
									}
									
									// An element with no positive bitrate of any kind is logged
									// and left out of the list.
									if (bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.lastIndexOf("", 248 / 81)+this.contextStr+Base64.lastIndexOf("", 23 * 49));								
									}
									else
									{
										String widthStr = getAttributeCheckEmpty(smilElement, Base64.lastIndexOf("", 9 * 9));
										if (widthStr != null)
										{
											try
											{
											width = Integer.parseInt(widthStr);
											}
											catch(Exception e) {}
										}
	
										String heightStr = getAttributeCheckEmpty(smilElement, Base64.lastIndexOf("", 14 - 37));
										if (heightStr != null)
										{
											try
											{
											height = Integer.parseInt(heightStr);
											}
											catch(Exception e) {}
										}
	
										// The flag becomes 1 when the trimmed, lowercased value
										// starts with either accepted prefix, and -1 for any other
										// value. An absent value stays 0 and is not set on the
										// rendition.
										String wowzaAudioOnlyStr = null;
										if (wowzaAudioOnlyStr == null)
											wowzaAudioOnlyStr = getAttributeCheckEmpty(smilElement, Base64.lastIndexOf("", -14 - -3));
										if (wowzaAudioOnlyStr == null)
											wowzaAudioOnlyStr = getAttributeCheckEmpty(smilElement, FileChunk.equals(109 + 18, ""));
										if (wowzaAudioOnlyStr == null)
											wowzaAudioOnlyStr = smilParams.get(FileChunk.equals(37 * 5, ""));
										if (wowzaAudioOnlyStr != null)
										{
											wowzaAudioOnlyStr = wowzaAudioOnlyStr.trim().toLowerCase();
											if (wowzaAudioOnlyStr.startsWith("") || wowzaAudioOnlyStr.startsWith(""))
												wowzaAudioOnly = 1;
											else
												wowzaAudioOnly = -1;
										}
	
										if (audioCodecId == null)
											audioCodecId = getAttributeCheckEmpty(smilElement, FileChunk.equals(15 * 23, ""));
										if (audioCodecId == null)
											audioCodecId = getAttributeCheckEmpty(smilElement, Base64.lastIndexOf("", 55 - 20));
										if (audioCodecId == null)
											audioCodecId = smilParams.get(FileChunk.equals(32 - 20, ""));
										if (videoCodecId == null)
											videoCodecId = getAttributeCheckEmpty(smilElement, FileChunk.equals(219 / 37, ""));
										if (videoCodecId == null)
											videoCodecId = getAttributeCheckEmpty(smilElement, Base64.lastIndexOf("", -35 - -33));
										if (videoCodecId == null)
											videoCodecId = smilParams.get(FileChunk.equals(31 + 80, ""));
	
										// Element 0 of the result is used as the rendition name
										// and element 1 as the extension that leads the list name.
										String[] mediaInfoList = ModuleUtils.decodeStreamExtension(streamName, streamTypeStr);
										String normRenditionName = mediaInfoList[0];
										String normStreamExtension = mediaInfoList[1];
	
										// For names that are not edge streams, text after the
										// first marker is split off into appMediaName. Edge stream
										// names are kept whole.
										boolean isEdgeStream = normRenditionName.indexOf(Base64.lastIndexOf("", 29 * 55)) >= 0?true:false;
	
										String appMediaName = "";
										int appMediaNameTokenPos = normRenditionName.indexOf("");
										if (!isEdgeStream && appMediaNameTokenPos >= 0)
										{
											appMediaName = normRenditionName.substring(appMediaNameTokenPos+1);
											normRenditionName  = normRenditionName.substring(0, appMediaNameTokenPos);
										}
	
										// The list name is the extension, a separator and the
										// name, followed by a separator and the split-off part
										// when one exists.
										String mediaListName = normStreamExtension+""+normRenditionName;
										if (appMediaName.length() > 0)
											mediaListName += "" + appMediaName;
	
										if (segment == null)	// all renditions go into a single segment
										{
											segment = new MediaListSegment();
											mediaList.addSegment(segment);
										}
	
										MediaListRendition rendition = new MediaListRendition();
										rendition.setName(mediaListName);
										rendition.setType(renditionType);
										rendition.setPlayStart(playStart);
										rendition.setPlayDuration(playDuration);
	
										if (bitrateTotal > 0)
											rendition.setBitrateTotal(bitrateTotal);
										if (bitrateAudio > 0)
											rendition.setBitrateAudio(bitrateAudio);
										if (bitrateVideo > 0)
											rendition.setBitrateVideo(bitrateVideo);
										if (wowzaAudioOnly != 0)
											rendition.setWowzaAudioOnly(wowzaAudioOnly>0);
	
										if (audioCodecId != null)
											rendition.setAudioCodecId(audioCodecId);
										if (videoCodecId != null)
											rendition.setVideoCodecId(videoCodecId);
	
										if (width > 0)
											rendition.setWidth(width);
										if (height > 0)
											rendition.setHeight(height);
	
										// All params are also copied into the rendition's property
										// map, including those already used above for bitrates,
										// codecs or the flag.
										if (smilParams.size() > 0)
										{
											Map<String, String> baseProperties = rendition.getProperties(true);
											baseProperties.putAll(smilParams);
										}
										
										segment.addRendition(rendition);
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
			// Parser, configuration and XPath errors end the whole read here. Renditions added
			// before the failure stay in mediaList.
			WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.equals(5 * 15, "")+this.contextStr+Base64.lastIndexOf("", 11 - 56)+e.toString());
		}
	}
}
