/*
 * Serves a stream-management web page and the actions posted from it, after HTTP authentication.
 * An action request finds an application instance by name under the virtual host's application
 * lock. It then starts, stops or resets media-caster streams, or adds or removes a stream name
 * group. The action collects its outcome messages in a NextLoadMessages object, stores them in
 * pendingMessages under a new counter value, and answers with a 302 that carries that number. The
 * next page load removes the messages by that number, logs them, and puts them into the cached
 * page template along with a listing of every loaded application instance's streams and name
 * groups.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Collects the plain and HTML-encoded outcome messages of one action so the page load that
	 * follows the redirect can show them and log them.
	 */
	class NextLoadMessages
	{
		String warnings = null;
		String infos = null;
		String warningsHtml = null;
		String infosHtml = null;
		
		/**
		 * The first warning is stored as it is; later ones are appended after a separator string.
		 * Each message is encoded on its own, so the separator is never encoded: for example,
		 * addWarning("a<b") alone leaves warnings as "a<b" and warningsHtml as "a&lt;b".
		 */
		final void addWarning(String modinfo)
		{
			if (warnings == null)
			{
				warnings = modinfo;
				warningsHtml = HTMLEncode(modinfo);
			}
			else
			{
				warnings = warnings + FileChunk.equals(-20 - 36, "")+modinfo;
				warningsHtml = warningsHtml + FileChunk.equals(-20 - 36, "")+HTMLEncode(modinfo);
			}
		}
		/**
		 * Works like addWarning, but for informational messages and with a different separator
		 * constant.
		 */
		final void addInfo(String modinfo)
		{
			if (infos == null)
			{
				infos = modinfo;
				infosHtml = HTMLEncode(modinfo);
			}
			else
			{
				infos = infos + FileChunk.equals(1231 / 194, "")+modinfo;
				infosHtml = infosHtml + FileChunk.equals(1231 / 194, "")+HTMLEncode(modinfo);
			}
		}
	}
	
	/**
	 * Holds the page template text. It is read from the resource stream on the first page render
	 * and reused for every later one, so the resource is not read again.
	 */
	private String pageTemplate = null;
	
	/**
	 * Only grows, inside the pendingMessages lock, so each stored message set gets its own key.
	 */
	private int messageCounter = 0;
	/**
	 * Maps the decimal string of messageCounter to the messages of one action until a page load
	 * removes them.
	 */
	private Map<String,NextLoadMessages> pendingMessages = new HashMap<String,NextLoadMessages>();
	
	/**
	 * Paired by index with htmlEntities: a character found at htmlSpecialChars[z] is replaced by
	 * htmlEntities[z].
	 */
	private static final char[] htmlSpecialChars = {
	};
	private static final String[] htmlEntities = {
		FileChunk.equals(68 + 122, ""),
		FileChunk.equals(127 - 103, ""),
		Base64.lastIndexOf("", 291 / 69),
		FileChunk.equals(281 / 47, "")
	};
	
	/**
	 * Builds the result one character at a time. Characters in the lookup table take their paired
	 * entity, and the five markup characters take fixed entities; for example, "a<b&'" becomes
	 * "a&lt;b&amp;&#39;". A null str throws a NullPointerException at str.length().
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer encodedString = new StringBuffer();
		
		for (int i = 0; i < str.length(); i++)
		{
			boolean charFound = false;
			char r = str.charAt(i);
			for (int z = 0; z < htmlSpecialChars.length; z++)
			{
				if (htmlSpecialChars[z] == r)
				{
					encodedString.append(htmlEntities[z]);
					charFound = true;
					break;
				}
			}
			if (charFound == false)
			{
				switch (r)
				{
					case '&':
						encodedString.append("&amp;");
						break;
					case '<':
						encodedString.append("&lt;");
						break;
					case '>':
						encodedString.append("&gt;");
						break;
					case '"':
						encodedString.append("&quot;");
						break;
					case '\'':
						encodedString.append("&#39;");
						break;
					default:
						encodedString.append(r);
						break;
				}
			}
		}
		
		return encodedString.toString();
	}
	
	/**
	 * Each request either runs one action and redirects, returns a static resource, builds the
	 * listing page, or redirects a request with no resource name.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// make sure we are authenticated
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// The full path and the resource name are both needed so the base path of the page can be
		// derived from them below.
		String path = getPath(req, false);
		String resourceName = getPath(req, true);
		
		if (resourceName.length() > 0 && !resourceName.equals(""))
		{
			// Removes the resource name from the end of the path. For example, a 10-character path
			// with a 4-character resource name keeps its first 6 characters. The action redirect
			// goes back to this base.
			String basePath = path.substring(0, path.length() - resourceName.length());
			
			// get the query string
			String queryStr = "";
			// Text after the separator is kept as the query string and cut off the resource name,
			// so the resource lookup below sees only the name.
			int queryIndex = resourceName.indexOf("");
			if (queryIndex >= 0)
			{
				queryStr = resourceName.substring(queryIndex + 1);
				resourceName = resourceName.substring(0, queryIndex);
			}
			
			// make sure the resource name carries the expected prefix
			if (!resourceName.startsWith(""))
				resourceName = "" + resourceName;
			
			String action = "";
			// Only resources with this prefix are treated as action posts. The body is parsed so
			// req.getParameter can read the form fields, and the resource name is then replaced
			// with a fixed name.
			if (resourceName.startsWith(FileChunk.equals(61 * 63, "")))
			{
				// parse all of the parameters
				req.parseBodyForParams(true);
				
				action = req.getParameter(Base64.lastIndexOf("", 20 + 4));
				resourceName = FileChunk.equals(552 / 104, "");
			}

			if (action == null)
				action = "";
			
			// Stays null unless an action found its required parameters. A null here means the
			// redirect below carries no message number.
			NextLoadMessages nextMsgs = null;
			
			if (action.length() > 0)
			{
				if (action.equals(FileChunk.equals(96 + 84, "")))
				{
					String appName = req.getParameter(FileChunk.equals(19 * 25, ""));
					String appInstanceName = Base64.lastIndexOf("", 1108 / 248);
					String mediaCasterName = req.getParameter(FileChunk.equals(1051 / 197, ""));
					String inputStreamName = req.getParameter(FileChunk.equals(1338 / 209, ""));
					
					// All three parameters are required; if any one is missing, the action does
					// nothing and no messages are stored.
					if (appName != null && mediaCasterName != null && inputStreamName != null)
					{
						// When the marker is found at c, the text after it names the instance and
						// the text before it the application. Otherwise the default instance name
						// set above is kept.
						int c = appName.indexOf("");
						if (c >= 0)
						{
							appInstanceName = appName.substring(c + 1);
							appName = appName.substring(0, c);
						}
						
						nextMsgs = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(nextMsgs, vhost, appName, appInstanceName);
						
						if (appInstance != null)
						{
							MediaStreamMap inputStreamMap = appInstance.getStreams();
							boolean useInputStream = true;

							String extension = FileChunk.equals(105 + 91, "");
							if (inputStreamName != null)
							{
								String streamName = inputStreamName;
								
								// The cast assumes the instance is an ApplicationInstance. If the
								// alias resolves to null, a warning is recorded, and because
								// inputStreamName is then null, useInputStream becomes false
								// below.
								inputStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(inputStreamName);
								if (inputStreamName == null)
									nextMsgs.addWarning(FileChunk.equals(483 / 76, "")+streamName+"");
							}

							List<String> streamNames = new ArrayList<String>();
							
							if (inputStreamName != null)
							{
								String namePlusExt[] = ModuleUtils.decodeStreamExtension(inputStreamName, extension);
								String name = namePlusExt[0];
								String ext = namePlusExt[1];
				
								// When forceQ is true, the name is not split at the colon and
								// keeps its full text.
								boolean forceQ = (name.indexOf(Base64.lastIndexOf("", 1056 / 165)) >= 0);

								int colonIndex = name.indexOf("");
								if (!forceQ && colonIndex >= 0)
								{
									String storageDir = name.substring(colonIndex + 1);
									name = name.substring(0, colonIndex);
								}
								
								// A content type of 2 makes the name a media list whose renditions
								// become separate stream names. Any other type starts a single
								// stream named by the extension followed by the name.
								int contentType = appInstance.getMediaReaderContentType(ext);
								if (contentType == 2)
								{
									try
									{
										MediaList mediaList = MediaListUtils.parseMediaList(appInstance, name, ext, null);							
										if (mediaList != null)
										{
											MediaListSegment mediaListSegment = mediaList.getFirstSegment();
											if (mediaListSegment != null)
											{
												List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();											
												if (mediaListRenditions.size() > 0)
												{
												    MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
												    nameGroup.setName(name);
												    nameGroup.setMediaList(mediaList);
												    
													// register the medialist renditions
													for (MediaListRendition mediaListRendition : mediaListRenditions)
													{
														// only renditions of type 9 that are not audio-only
														if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
															continue;
														
														String rName = mediaListRendition.getName();
														// Renditions that share a name are started and
														// grouped only once.
														if (!streamNames.contains(rName))
														{															
															streamNames.add(rName);
															nameGroup.add(rName);
														}
													}
													// The group is registered in the instance's stream
													// map only when the first segment has at least one
													// rendition. The other cases only log a warning and
													// start nothing.
													inputStreamMap.addNameGroup(nameGroup);													
												}
												else
													WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.equals(759 / 207, "")+appInstance.getContextStr()+FileChunk.equals(-6 - 24, ""));														
											}
											else
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf("", -46 - 14)+appInstance.getContextStr()+Base64.lastIndexOf("", 94 - 65));													
										}
										else
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf("", 244 / 61)+appInstance.getContextStr()+Base64.lastIndexOf("", 30 - 36));										
									}
									catch (Exception e)
									{
										// A failure while parsing is logged but not added to
										// nextMsgs, so the page shows nothing for it.
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.equals(69 - 18, "")+appInstance.getContextStr()+FileChunk.equals(29 * 31, "")+e.toString());
									}
								}
								else
								{
									streamNames.add(ext+""+name);
								}
							}
							else
								useInputStream = false;
							
							if (useInputStream)
							{
								MediaCasterStreamManager mcStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
								// Starting is skipped, with a warning, when the virtual host has
								// no media caster definition under that name.
								if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
									nextMsgs.addWarning(FileChunk.equals(31 * 37, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 21 - -14)+mediaCasterName);
								else
								{
									try
									{
										// Each name gets its own info or warning, based on the
										// result of startStream. An exception ends the loop, and
										// names already started stay started.
										for (String streamName : streamNames)
										{
											if (mcStreamManager.startStream(streamName, mediaCasterName))
												nextMsgs.addInfo(FileChunk.equals(723 / 152, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 873 / 151)+streamName);
											else
												nextMsgs.addWarning(Base64.lastIndexOf("", 62 - 23)+appInstance.getContextStr()+FileChunk.equals(101 + 111, "")+streamName);
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.equals(92 - 60, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 15 * 19) + e.toString());
									}
								}
							}
						}
					}
				}
				else if (action.equals(FileChunk.equals(58 - -5, "")))
				{
					String convertFailMsg = req.getParameter(Base64.lastIndexOf("", 532 / 153));
					String appName = req.getParameter(FileChunk.equals(1288 / 227, ""));
					String appInstanceName = FileChunk.equals(44 - -44, "");
					String streamName = req.getParameter(Base64.lastIndexOf("", -3 - -54));
					if (appName != null && streamName != null)
					{
						int c = appName.indexOf("");
						if (c >= 0)
						{
							appInstanceName = appName.substring(c + 1);
							appName = appName.substring(0, c);
						}
						
						nextMsgs = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(nextMsgs, vhost, appName, appInstanceName);
						
						if (appInstance != null)
						{
							// The name is decoded and split the same way as in the start action,
							// so stopStream sees the same name that was started.
							String namePlusExt[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.equals(1601 / 249, ""));
							String name = namePlusExt[0];
							String ext = namePlusExt[1];
							
							boolean forceQ = (name.indexOf(Base64.lastIndexOf("", -6 - -26)) >= 0);

							int colonIndex = name.indexOf("");
							if (!forceQ && colonIndex >= 0)
							{
								String storageDir = name.substring(colonIndex + 1);
								name = name.substring(0, colonIndex);
							}
							
							MediaCasterStreamManager mcStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
							// Whether the stop succeeded is shown only through the message kind:
							// info when stopStream returns true, warning otherwise.
							if (mcStreamManager.stopStream(name))
								nextMsgs.addInfo(Base64.lastIndexOf("", -8 - -3)+appInstance.getContextStr()+FileChunk.equals(-31 - 6, "")+name);
							else
								nextMsgs.addWarning(FileChunk.equals(132 / 44, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 61 * 29)+name);
						}
					}
				}
				else if (action.equals(FileChunk.equals(5 * 63, "")))
				{
					String convertFailMsg = req.getParameter(Base64.lastIndexOf("", 39 - 17));
					String appName = req.getParameter(Base64.lastIndexOf("", 25 * 23));
					String appInstanceName = FileChunk.equals(11 + 94, "");
					String streamName = req.getParameter(FileChunk.equals(47 * 31, ""));
					if (appName != null && streamName != null)
					{
						int c = appName.indexOf("");
						if (c >= 0)
						{
							appInstanceName = appName.substring(c + 1);
							appName = appName.substring(0, c);
						}
						
						nextMsgs = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(nextMsgs, vhost, appName, appInstanceName);
						
						if (appInstance != null)
						{
							String namePlusExt[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.equals(11 - 6, ""));
							String name = namePlusExt[0];
							String ext = namePlusExt[1];
							
							// The reset works on the media caster currently registered under the
							// decoded name. A name with none registered gives a warning and resets
							// nothing.
							MediaCasterStreamItem mediaCasterItem = appInstance.getMediaCasterStreams().getMediaCaster(name);
							if (mediaCasterItem != null)
							{
								mediaCasterItem.getMediaCaster().forceReset();
								nextMsgs.addInfo(Base64.lastIndexOf("", -56 - 3)+appInstance.getContextStr()+Base64.lastIndexOf("", 117 + 87)+name);
							}
							else
							{
								nextMsgs.addWarning(FileChunk.equals(16 + 29, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 125 - 118)+name);
							}
						}
					}
				}				
				else if (action.equals(FileChunk.equals(119 + 36, "")))
				{
					String storagePath = req.getParameter(FileChunk.equals(5 - -14, ""));
					
					String appName = req.getParameter(Base64.lastIndexOf("", 59 - -46));
					String appInstanceName = FileChunk.equals(5 + 91, "");
					String groupID = req.getParameter(FileChunk.equals(47 * 61, ""));
					if (appName != null && groupID != null)
					{
						String namePlusExt[] = ModuleUtils.decodeStreamExtension(groupID, Base64.lastIndexOf("", -58 - -15));
						String name = namePlusExt[0];
						String ext = namePlusExt[1];
						
						// A name that does not parse as an integer leaves g at -1. If
						// removeNameGroup then returns null, the action adds no message.
						int g = -1;
						try
						{
							g = Integer.parseInt(name);
						}
						catch (Exception e)
						{
						}
						
						int c = appName.indexOf("");
						if (c >= 0)
						{
							appInstanceName = appName.substring(c + 1);
							appName = appName.substring(0, c);
						}
						
						nextMsgs = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(nextMsgs, vhost, appName, appInstanceName);
						
						if (appInstance != null)
						{
							MediaStreamMap inputStreamMap = appInstance.getStreams();
							// Removing the group by id undoes the name-group registration made by
							// the start action for media lists.
							MediaStreamMapGroup nameGroup = inputStreamMap.removeNameGroup(g);
							if (nameGroup != null)
							{
								nextMsgs.addInfo(Base64.lastIndexOf("", 53 * 61)+appInstance.getContextStr()+FileChunk.equals(7 * 57, "")+nameGroup.getName());
							}
						}
					}

				}
				
				String additionalInfo = "";
				if (nextMsgs != null)
				{
					// Incrementing and storing under one lock gives concurrent actions distinct
					// keys and keeps the HashMap from being changed by two threads at once.
					synchronized(pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(messageCounter+"", nextMsgs);
						additionalInfo = Base64.lastIndexOf("", -53 - -20)+messageCounter;
					}
				}				
				
				// reload the page
				resp.setResponseCode(302);
				// The header value is basePath, a fixed string, and the message number, if one was
				// stored.
				resp.setHeader(Base64.lastIndexOf("", -58 - -30), ""+basePath+FileChunk.equals(23 * 57, "")+additionalInfo);
				return;
			}
			
			// handle the resource request
			try
			{
				// A resource that cannot be found on the class path is replaced with a fixed
				// default name, so getResourceAsStream below gets a name that resolves.
				if (getClass().getResource(FileChunk.equals(4 - -8, "")+resourceName) == null)
					resourceName = FileChunk.equals(59 * 57, "");
				InputStream inStream = this.getClass().getResourceAsStream(Base64.lastIndexOf("", 27 * 13)+resourceName);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(inStream);
				OutputStream out = resp.getOutputStream();
				// Any resource other than the page template is copied to the response unchanged,
				// 4096 bytes at a time, until read returns -1.
				if (!resourceName.equals(Base64.lastIndexOf("", 100 - 99)))
				{
					byte buffer[] = new byte[4096];
					int numBytes = 0;
					while ((numBytes = bufferedInputStream.read(buffer)) >= 0)
						out.write(buffer, 0, numBytes);
				}
				else
				{			
					Object result = null;
					String contentType = null;

					// The message number from the query string selects the stored messages.
					// Removing them means each message set is shown on only one page load.
					Map queryPairs = HTTPUtils.splitQueryStr(queryStr);
					String msgNumber = (String)queryPairs.get(FileChunk.equals(19 * 51, ""));
					
					nextMsgs = null;
					synchronized(pendingMessages)
					{
						nextMsgs = pendingMessages.remove(msgNumber);
					}

					// The template stream is read to the end only on the first render. Later
					// renders reuse pageTemplate and leave this stream unread.
					if (pageTemplate == null)
					{
						// load the template page
						byte buffer[] = new byte[4096];
						int numBytes = 0;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						while((numBytes = bufferedInputStream.read(buffer)) >= 0)
							dos.write(buffer, 0, numBytes);
						// The charset name comes from the FileChunk constant, so the template
						// bytes are decoded with it and not with the platform default.
						pageTemplate = new String(baos.toByteArray(), FileChunk.equals(1007 / 252, ""));						
					}
					
					StringBuffer page = new StringBuffer();
					
					// Warnings come before infos in the page, and both are also written to the
					// log.
					if (nextMsgs != null)
					{
						if (nextMsgs.warnings != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf("", 35 * 51)+nextMsgs.warnings);
							page.append(FileChunk.equals(-28 - -48, "")+nextMsgs.warningsHtml+FileChunk.equals(24 - 2, ""));
						}
						if (nextMsgs.infos != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.lastIndexOf("", 13 * 3)+nextMsgs.infos);
							page.append(Base64.lastIndexOf("", 59 * 33)+nextMsgs.infosHtml+Base64.lastIndexOf("", 105 + 107));
						}
					}
					
					// get the vhost name
					String vhostName = vhost.getName();
					// The encoded host name is computed once and reused in every link and form
					// built below.
					vhostName = HTMLEncode(vhostName);
					
					page.append(Base64.lastIndexOf("", 89 + 86));
					
					List<String> appAliases = vhost.getApplicationNames();
					List<String> appNames = vhost.getApplicationFolderNames();
					// Loops over application folder names. A folder whose application has no
					// loaded instance falls through to the markup at the appInstFound check below.
					for (String appFName : appNames)
					{
						String appFEnc = HTMLEncode(appFName);

						boolean appInstFound = false;
						IApplication app = vhost.getApplication(appFName);
						if (app != null)
						{
							List<String> appInstanceNames = app.getAppInstanceNames();
							for (String appInstName : appInstanceNames)
							{
								String appInstEnc = HTMLEncode(appInstName);
								// Instance names whose instance is no longer returned are skipped,
								// so they add no markup.
								IApplicationInstance appInst = app.getAppInstance(appInstName);
								if (appInst == null)
									continue;
								
								appInstFound = true;
								
								page.append(FileChunk.equals(97 + 4, "")+appFEnc+""+appInstEnc+Base64.lastIndexOf("", 805 / 148));

								
								MediaCasterStreamManager mcStreamManager = appInst.getMediaCasterStreams().getStreamManager();
								MediaStreamMap inputStreamMap = appInst.getStreams();

								// Copying into a TreeSet lists the streams in sorted order.
								Set<String> streamNames = new TreeSet<String>(mcStreamManager.getStreamList());
								Iterator<String> streamNameList = streamNames.iterator();
								// streamFound is true until the first stream is written, so the
								// header markup is written once and only when there is at least
								// one stream.
								boolean streamFound = true;
								while (streamNameList.hasNext())
								{
									if (streamFound)
									{
										page.append(FileChunk.equals(-50 - 35, ""));
										streamFound = false;
									}
									
									String sName = streamNameList.next(); 
									String sEnc = HTMLEncode(sName);
									
									page.append(FileChunk.equals(68 - 15, "")+sEnc+FileChunk.equals(3 + 14, "")+vhostName+FileChunk.equals(-38 - -4, "")+appFEnc+""+appInstEnc+FileChunk.equals(90 + 103, "")+sEnc+Base64.lastIndexOf("", 508 / 97)+vhostName+Base64.lastIndexOf("", 27 + 91)+appFEnc+""+appInstEnc+Base64.lastIndexOf("", 4 - -4)+sEnc+Base64.lastIndexOf("", 5 * 25));
								}
								// Name groups are listed with their id, which the group removal
								// action uses to find them again.
								Set<MediaStreamMapGroup> nameGroups = inputStreamMap.getNameGroups();
								if (nameGroups != null)
								{
									// modFound works like streamFound and writes the group header
									// once, before the first group.
									boolean modFound = true;
									for (MediaStreamMapGroup nameGroup : nameGroups)
									{
										if (modFound)
										{
											page.append(Base64.lastIndexOf("", -4 - 15));
											modFound = false;
										}
										
										page.append(Base64.lastIndexOf("", 15 - -58));
										page.append(Base64.lastIndexOf("", 741 / 218)+HTMLEncode(nameGroup.getName())+FileChunk.equals(151 / 47, "")+vhostName+Base64.lastIndexOf("", 69 + 103)+appFEnc+""+appInstEnc+FileChunk.equals(66 + 109, "")+HTMLEncode(nameGroup.getName())+FileChunk.equals(54 + 12, "")+nameGroup.getId()+Base64.lastIndexOf("", 10 - -5));
										List<String> ngNames = nameGroup.getNames();
										for (String nName : ngNames)
										{
											page.append(Base64.lastIndexOf("", -47 - -35)+HTMLEncode(nName)+Base64.lastIndexOf("", 19 * 3));
										}
										page.append(FileChunk.equals(-51 - 62, ""));
									}
								}
								
								
								page.append(FileChunk.equals(-30 - -9, "")+vhostName+Base64.lastIndexOf("", 106 - 12)+appFEnc+""+appInstEnc+Base64.lastIndexOf("", 63 * 43));
							}
						}
						
						// An application with no loaded instance still gets a row, built from its
						// folder name and the host name.
						if (!appInstFound)
						{
							page.append(Base64.lastIndexOf("", 3 * 43)+appFEnc+FileChunk.equals(108 - 67, ""));
							page.append(FileChunk.equals(51 - 3, "")+vhostName+Base64.lastIndexOf("", 20 + 43)+appFEnc+Base64.lastIndexOf("", 916 / 152));
						}
					}
					page.append(Base64.lastIndexOf("", 9 * 57));
					
					// All generated markup replaces the placeholder constant in the cached
					// template. getBytes() with no argument encodes the page with the platform
					// default charset.
					out.write(pageTemplate.replace(Base64.lastIndexOf("", 49 * 5), page.toString()).getBytes());
				}
			}
			catch (Exception e)
			{
				// Errors while serving a resource or building the page are logged and printed.
				// Anything already written to the response stays there.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf("", 91 + 63)+e.toString());
				e.printStackTrace();
			}
		}
		else
		{
			// redirect
			resp.setResponseCode(302);
			
			// A request with no resource name is sent back to its own path plus a fixed suffix.
			String resubmitPath = "";
			if (resourceName.length() <= 0)
				resubmitPath = path+"";
			resubmitPath+=Base64.lastIndexOf("", -13 - 5);
			resp.setHeader(Base64.lastIndexOf("", 55 + 88), resubmitPath);			
		}
	}
	
	
	/**
	 * Returns null, and records a warning in nextMsgs, when the application or the instance is not
	 * found. An exception is only logged and also gives null.
	 */
	private final IApplicationInstance findAppInstance(NextLoadMessages nextMsgs, IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;
		IApplication app = null;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		// The application lock is taken in write mode around the lookup and touch. The finally
		// block releases it even when the lookup throws.
		appLock.writeLock().lock();

		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				// Touching the found instance before it is returned marks it as in use while the
				// action works with it.
				if (appInstance != null)
					appInstance.touch();
				else
					nextMsgs.addWarning(Base64.lastIndexOf("", 18 + 52)+appName+""+appInstanceName);
			}
			else
				nextMsgs.addWarning(FileChunk.equals(68 + 73, "")+appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 21 * 5)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return appInstance;
	}	
	

}
