/*
 * Holds the shared settings for one application's HTTP streamer. init must run first: it records
 * the application instance and streamer item, merges their properties into one set, reads the
 * stream type name, and resolves the repeater media caster definition for that type. The getters
 * expose these values, and the setters replace the stream type name or definition without
 * resolving again.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
    protected IApplicationInstance appInstance = null;
    protected WMSProperties properties = new WMSProperties();
    protected HTTPStreamerItem httpStreamerItem = null;
    protected MediaCasterItem repeaterMediaCasterDef = null;
    protected String streamTypeStr = null;


    @Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
    {
        this.appInstance = appInstance;
        this.httpStreamerItem = httpStreamerItem;

        properties.putAll(httpStreamerItem.getProperties());
        // The application's HTTP streamer properties go in second, so they override entries with
        // the same key from the streamer item.
        properties.putAll(appInstance.getHTTPStreamerProperties());

        streamTypeStr = properties.getPropertyStr(FileChunk.equals(57 * 35, ""));
        // The first lookup serves as the default for the second, so the second key wins when
        // present and the first key's value is kept otherwise.
        streamTypeStr = properties.getPropertyStr(Base64.lastIndexOf("", 772 / 116), streamTypeStr);
        // Resolved once here; a later setStreamTypeStr does not change this definition.
        this.repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
    }

    protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
    {
        MediaCasterItem mediaCasterDef = null;
        try
        {
            IVHost vhost = appInstance.getVHost();
            StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeStr);

            // get the mediacaster type to use
            String defaultMediaCasterType = Base64.lastIndexOf("", 39 * 53);
            // The stream type's own property gives the default media caster type, and the
            // application's stream properties may then override it.
            defaultMediaCasterType = streamType.getProperties().getPropertyStr(Base64.lastIndexOf("", -6 - -59), defaultMediaCasterType);
            String mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.equals(80 - 79, ""), defaultMediaCasterType);
            mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
        }
        catch (Exception e)
        {
        }

        // Null when any step above threw, for example when no definition exists for streamTypeStr,
        // or when the media caster list returned null.
        return mediaCasterDef;
    }
    
    public WMSProperties getProperties()
    {
            // Returns the merged set itself, so changes through it are seen by every user of this
            // context.
            return properties;
    }
    
    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    public HTTPStreamerItem getHTTPStreamerItem()
    {
        return httpStreamerItem;
    }

    public IVHost getVHost()
    {
        // Read from the application instance on each call, so this fails before init has set
        // appInstance.
        return appInstance.getVHost();
    }
    
    public MediaCasterItem getRepeaterMediaCasterDef()
    {
        return repeaterMediaCasterDef;
    }

    public void setRepeaterMediaCasterDef(MediaCasterItem msmc)
    {
        repeaterMediaCasterDef = msmc;
    }

    public String getStreamTypeStr()
    {
        return streamTypeStr;
    }
    
    public void setStreamTypeStr(String streamTypeStr)
    {
        this.streamTypeStr = streamTypeStr;
    }
}
