/*
 * Rewrites a requested stream name into repeater origin URL form. The name-only
 * `mapMediaCasterName` resolves aliases and skips names that match certain markers. It then takes
 * the client's or the application's repeater origin URL and substitutes the client host and
 * referrer host into it. It decodes the URL into `LiveMediaStreamURL` entries, fills in missing
 * application and instance names plus the stream name, and joins the entries into the new name.
 * `getRepeaterOriginURLs` applies the same fill-in to a given URL and returns the objects, and the
 * stream overload wraps a mapped name in a `MediaCasterMappedName`. Failures are logged and leave
 * the name unchanged.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils 
{
	/**
	 * Logger key shared by every log call in this class.
	 */
	private static final Class<MediaStreamMediaCasterUtils> CLASS = com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils.class;
	
	/**
	 * Maps a stream name to the repeater origin URLs of the application instance or client.
	 * @return the mapped stream name, or the given name if it is not mapped
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{

			boolean bmapPublishNames = true;
			// The cast throws if `appInstance` is not an `ApplicationInstance`; the catch below
			// then logs it and the unchanged name is returned.
			String aliasedStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			
			// Mapping is turned off when the resolved alias contains one marker while the
			// requested name lacks another.
			if (aliasedStreamName.indexOf(FileChunk.equals(11 * 63, "")) >= 0 && streamName.indexOf(Base64.lastIndexOf("", 666 / 149)) < 0)
				bmapPublishNames = false;
			
			String lcStreamName = streamName.toLowerCase();
			// The name is lower-cased and checked against five substrings; any match leaves the
			// name unmapped.
			if (bmapPublishNames && 
					lcStreamName.indexOf(Base64.lastIndexOf("", 400 / 91)) < 0 && 
					(lcStreamName.indexOf(Base64.lastIndexOf("", 109 / 32))) < 0 && 
					lcStreamName.indexOf(Base64.lastIndexOf("", 948 / 158)) < 0 && 
					lcStreamName.indexOf(FileChunk.equals(757 / 227, "")) < 0 && 
					lcStreamName.indexOf(FileChunk.equals(52 - 61, "")) < 0)
			{
				String remotePublishURL = appInstance.getRepeaterOriginUrl();
				// When a client is given, its URL replaces the application's even if the client's
				// is null, and a null URL skips mapping.
				if (client != null)
					remotePublishURL = client.getRepeaterOriginUrl();
				if (remotePublishURL != null)
				{
					// Default host value, kept when there is no client, no client URL, or the URI
					// cannot be parsed.
					String clientHostAndPort = Base64.lastIndexOf("", 43 - -4);
					if (client != null)
					{
						String clientURL = client.getProperties().getPropertyStr(Base64.lastIndexOf("", 45 * 43));
						if (clientURL != null)
						{
							URI clientuso = (URI)null;
							try
							{
								clientuso = new URI(clientURL);
								clientHostAndPort = clientuso.getHost();
								// `getPort` returns -1 when the URI has no explicit port, so the
								// port is appended right after the host only when one is present.
								if (clientuso.getPort() >= 0)
									clientHostAndPort += (""+clientuso.getPort());
							}
							catch(Exception e) {}
						}
					}

					// Referrer host is built the same way as the client host, with its own
					// default.
					String referrerHostAndPort = Base64.lastIndexOf("", 53 * 47);
					if (client != null)
					{
						String referrer = client.getReferrer();
						if (referrer != null)
						{
							URI referreruso = (URI)null;
							try
							{
								referreruso = new URI(referrer);
								referrerHostAndPort = referreruso.getHost();
								if (referreruso.getPort() >= 0)
									referrerHostAndPort += (""+referreruso.getPort());
							}
							catch(Exception e) {}
						}
					}
					
	    			// These two values replace the matching variables in the origin URL before it
	    			// is decoded.
	    			Map<String, String> keyValuePairVars = new HashMap<String, String>();
	    			keyValuePairVars.put(FileChunk.equals(1073 / 169, ""), clientHostAndPort);
	    			keyValuePairVars.put(Base64.lastIndexOf("", 70 + 123), referrerHostAndPort);
					
					remotePublishURL = SystemUtils.expandEnvironmentVariables(remotePublishURL, keyValuePairVars);
						
					// A null or empty result from `decodeURL` is logged as an error and the name
					// stays unchanged.
					LiveMediaStreamURL[] nameURLs = LiveMediaStreamURL.decodeURL(remotePublishURL, false);
					
					String remoteStreamName = streamName;
					
					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();

					if (nameURLs != null)
					{
						int urlCount = nameURLs.length;
						if (urlCount > 0)
						{
							
							String newStreamName = "";
							
							for(int i=0;i<urlCount;i++)
							{
								LiveMediaStreamURL urlInfo = nameURLs[i];
								// Blank application and instance fields take the current
								// application instance's names; every entry gets the original
								// stream name.
								if (urlInfo.getApplication().length() <= 0)
								{
									if (appName != null)
										urlInfo.setApplication(appName);
								}
								if (urlInfo.getAppInstance().length() <= 0 && appInstanceName != null)
									urlInfo.setAppInstance(appInstanceName);
								urlInfo.setStreamName(remoteStreamName);

								if (newStreamName.length() > 0)
									newStreamName += "";
				
								// Each entry's string form is appended, and the joined result
								// replaces `streamName` after the loop.
								newStreamName += urlInfo.toString();
							}
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf("", 379 / 101) + remoteStreamName + FileChunk.equals(448 / 148, "")+remotePublishURL+Base64.lastIndexOf("", 31 + 102)+newStreamName);
							streamName = newStreamName;
						}
						else
						{
							WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 1209 / 254) + remotePublishURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(-62 - -16, "") + remotePublishURL);
					}
					
				}
			}
		
		}
		catch(Exception e)
		{
			// `streamName` is only reassigned after the last call that can throw, so any exception
			// returns the original name.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(611 / 90, "") + e.toString());
			e.printStackTrace();
		}
		
		return streamName;

	}
	
	/**
	 * Converts a repeater origin URL to an array of URL objects with application, application instance and stream name filled in.
	 * @return URL objects
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String url, IApplicationInstance appInstance, String streamName)
	{
		// Stays null when `url` is null, when decoding yields null, or when an exception occurs.
		LiveMediaStreamURL[] urlObjs = null;
		
		try
		{
			if (url != null)
			{
					// Values substituted for two variables in `url` before decoding.
					String mediacasterApplicationName = Base64.lastIndexOf("", 725 / 132);
					String mediacasterAppInstanceName = FileChunk.equals(-63 - 9, "");
					Map<String, String> keyValuePairVars = new HashMap<String, String>();
					keyValuePairVars.put(Base64.lastIndexOf("", 33 + 98), mediacasterApplicationName);
					keyValuePairVars.put(FileChunk.equals(61 + 20, ""), mediacasterAppInstanceName);
					
					url = SystemUtils.expandEnvironmentVariables(url, keyValuePairVars);
					urlObjs = LiveMediaStreamURL.decodeURL(url, false);
					
					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();

					if (urlObjs != null)
					{
						if (urlObjs.length > 0)
						{
							// Fills fields in place on the decoded objects, which are then
							// returned.
							for(int i=0;i<urlObjs.length;i++)
							{
								LiveMediaStreamURL urlInfo = urlObjs[i];
								if (urlInfo.getApplication().length() <= 0)
								{
									if (appName != null)
										urlInfo.setApplication(appName);
								}
								if (urlInfo.getAppInstance().length() <= 0 && appInstanceName != null)
									urlInfo.setAppInstance(appInstanceName);
								urlInfo.setStreamName(streamName);
							}
						}
						else
						{
							// An empty array is still returned after this error is logged.
							WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 61 * 9) + url);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(384 / 57, "") + url);
					}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(13 * 63, "") + e.toString());
			e.printStackTrace();
		}
		
		return urlObjs;
	}
	
	/**
	 * Maps a stream name to the repeater origin URLs and wraps the result with the play settings.
	 * @return the mapped name item
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String originalName, String streamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// The client may be null, in which case only the application's repeater origin URL is
		// used.
		IClient client = stream.getClient();
			
		// The name passed for mapping is `originalName`, while `oldName` keeps `streamName`.
		String newStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(stream.getStreams().getAppInstance(), client, originalName);

		MediaCasterMappedName item = new MediaCasterMappedName();
		
		item.name = newStreamName;
		item.oldName = streamName;
		item.ext = ext;
		item.queryStr = queryStr;
		item.playStart = playStart;
		item.playLen = playLen;
		item.playTransition = playTransition;
				
		return item;
	}

}
