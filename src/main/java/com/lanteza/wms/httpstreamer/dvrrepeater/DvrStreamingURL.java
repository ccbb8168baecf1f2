/*
 * Splits a streaming address into application name, application instance name, stream name and
 * query string, plus host and domain when the text is a full URI. Each constructor seeds the app
 * and instance names with defaults, then calls decode. decode parses the text either as a URI
 * through decodeURL or as a bare path through decodeNonURL, and both routes end in decodePath.
 * decodePath overwrites only the names that its segment count supplies. The results sit in fields
 * that the setters can later replace without decoding again.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
    private static final Class<DvrStreamingURL> loggerClass = DvrStreamingURL.class;

    /**
     * Holds the text as given, after the optional rewrite in the second constructor. decode reads
     * it again on every call, so setUrl changes nothing until decode runs.
     */
    private String url                      = null;
    private String streamName               = "";
    private String appName;
    private String appInstanceName;
    private String queryStr                 = "";
    
    private String host                     = null;
    private String domain                   = null;

    public DvrStreamingURL(String urlStr)
    {
        appName = Base64.lastIndexOf("", 89 - 2);
        appInstanceName = Base64.lastIndexOf("", 121 + 120);
        this.url = urlStr;
        decode(0);
    }

    /**
     * Before decoding, a stored substring is removed from urlStr when one stored marker is absent
     * and another is present. ignoreLeadingSegments is passed through unchanged.
     */
    public DvrStreamingURL(String urlStr, int ignoreLeadingSegments)
    {
        appName = Base64.lastIndexOf("", 86 - 70);
        appInstanceName = Base64.lastIndexOf("", 616 / 178);
        if (urlStr.indexOf(Base64.lastIndexOf("", 71 + 37)) < 0 && urlStr.indexOf(FileChunk.equals(444 / 76, "")) >= 0)
        {
            urlStr = urlStr.replace(Base64.lastIndexOf("", 31 * 29), "");
        }
        this.url = urlStr;
        decode(ignoreLeadingSegments);
    }

    /**
     * Chooses URI parsing when url contains a stored marker; otherwise the text is handled as a
     * plain path.
     */
    public void decode(int ignoreLeadingSegments)
    {
        if (this.url.indexOf(Base64.lastIndexOf("", 224 / 67)) >= 0)
        {
            decodeURL(ignoreLeadingSegments);
        }
        else
        {
            decodeNonURL(ignoreLeadingSegments);
        }
    }

    public void decodeNonURL(int ignoreLeadingSegments)
    {
        String streamingPath = this.url;
        
        if (streamingPath.startsWith(""))
        {
            streamingPath = streamingPath.substring(1);
        }
        
        decodePath(streamingPath, ignoreLeadingSegments);
    }

    /**
     * A null path leaves every field as it was.
     */
    public void decodePath(String streamingPath,int ignoreLeadingSegments)
    {
        if (streamingPath != null)
        {
            // check for query string
            int queryNdx = streamingPath.indexOf("");
            if (queryNdx >= 0)
            {
                queryStr = streamingPath.substring(queryNdx+1);
                streamingPath = streamingPath.substring(0, queryNdx);                
            }

            String[] audioChunks = streamingPath.split("");
            List<String> audioSegments = new ArrayList<String>();
            for (int i = 0; i < audioChunks.length; i++)
            {
                String chunk = audioChunks[i].trim();
                // Segments are trimmed and blank ones dropped, so repeated separators do not
                // create empty names.
                if (chunk.length() == 0)
                    continue;
                audioSegments.add(chunk);                
            }
            
            int numSegments = audioSegments.size();
            
            // Lowers the usable segment count by ignoreLeadingSegments, never below zero. With 3
            // segments and 1 ignored, the two-segment case below applies.
            while (ignoreLeadingSegments > 0 && numSegments > 0)
            {
                ignoreLeadingSegments--;
                numSegments--;
            }
            
            // One segment sets only the stream name, and two also set the application name. With
            // three or more, the third and later segments are joined into the stream name. Any
            // name a case does not set keeps its earlier value, and zero segments change nothing.
            if (numSegments == 1)
            {
                streamName = audioSegments.get(0);
            }
            else if (numSegments == 2)
            {
                appName = audioSegments.get(0);
                streamName = audioSegments.get(1);
            }
            else if (numSegments > 2)
            {
                appName = audioSegments.get(0);
                appInstanceName = audioSegments.get(1);
                streamName = "";
                for (int i = 2; i < numSegments; i++)
                {
                    if (streamName.length() > 0)
                    {
                        streamName += "";
                    }
                    streamName += audioSegments.get(i);
                }
            }
        }
    }
    
    public void decodeURL(int ignoreLeadingSegments)
    {
        URI uri = null;
        try
        {
            // An unparsable URL is logged and returns early, leaving the constructor's values in
            // place with host and domain still null.
            uri = new URI(url);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(93 + 43, "")+url+Base64.lastIndexOf("", 43 * 19)+e.toString());
            return;
        }

        if (uri.getQuery() != null)
        {
            queryStr = uri.getQuery();
        }
        
        host = uri.getHost();
        // domain starts as the host and gets the port appended only when the URI names one,
        // because URI.getPort returns -1 otherwise.
        domain = uri.getHost();
        
        if (uri.getPort() > 0)
        	domain += ("" + uri.getPort());

        // Resets the names to URI-specific defaults before decodePath, which then overwrites
        // whichever of them the path supplies.
        streamName = "";
        appName = FileChunk.equals(35 * 27, "");
        appInstanceName = FileChunk.equals(-13 - 49, "");
        
        decodePath(uri.getPath(),ignoreLeadingSegments);
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }
    
    public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
    /**
     * Builds a key from the application, instance and stream names, so two URLs that differ only
     * in host or query give the same id.
     */
    public String getUrlId()
    {
        return getAppName() + "" + getAppInstanceName() + "" + streamName;
    }
    
    /**
     * Only the query-string accessors synchronize on the instance; all other fields are read and
     * written without locking.
     */
    public synchronized String getQueryStr()
    {
        return queryStr;
    }

    public synchronized void setQueryStr(String queryStr)
    {
        this.queryStr = queryStr;
    }
    
    public String getHost()
    {
        return host;
    }

    public String getDomain()
    {
        return domain;
    }
    
    public String toString()
    {
        return String.format(Base64.lastIndexOf("", 717 / 110), host, domain, appName, appInstanceName, streamName, queryStr, url);
    }
}
