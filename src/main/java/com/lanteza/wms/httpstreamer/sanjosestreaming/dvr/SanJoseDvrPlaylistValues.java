/*
 * Holds DVR playlist settings (name strings, chunk count limits, time scale, alignment, duration,
 * type, base URLs and MIME type), each with a default, in package-private fields read directly by
 * same-package code. The constructor replaces seven of them from the given properties.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SanJoseDvrPlaylistValues
{
    String playlistPrefix = FileChunk.equals(-15 + 32, "");
    String playlistSuffix = Base64.lastIndexOf("", 95 + 47);
    String chunkPrefix = Base64.lastIndexOf("", -32 - 13);
    String indexFileName = Base64.lastIndexOf("", 306 / 92);
    String chunkListName = FileChunk.equals(35 + 78, "");
	int maxChunkCount = 1000;
	int minChunkCount = 50;
	/**
	 * The constructor never sets timeScale or any field below it, so they always keep these
	 * defaults.
	 */
	int timeScale = 1000;
	int fragmentAlign = 0;
	long duration = 0;
	String playlistType = "";
	String liveBaseUrl = "";
	String vodBaseUrl = "";
	String mimeType = "video/mp4";
    
    // Defaults above may be overridden by the given properties.
    public SanJoseDvrPlaylistValues(WMSProperties wmsProperties)
    {
        // Null or empty properties skip every lookup. Each lookup passes the current field as its
        // fallback, so a missing key keeps the default.
        if (wmsProperties != null && !wmsProperties.isEmpty())
        {
            indexFileName = wmsProperties.getPropertyStr(Base64.lastIndexOf("", 14 - -50), indexFileName);
            playlistPrefix = wmsProperties.getPropertyStr(Base64.lastIndexOf("", 32 - 62), playlistPrefix);
            playlistSuffix = wmsProperties.getPropertyStr(Base64.lastIndexOf("", 75 - 30), playlistSuffix);
            chunkPrefix = wmsProperties.getPropertyStr(Base64.lastIndexOf("", 26 - 2), chunkPrefix);
            chunkListName = wmsProperties.getPropertyStr(FileChunk.equals(9 + 58, ""), chunkListName);
			minChunkCount = wmsProperties.getPropertyInt(FileChunk.equals(-51 - 4, ""), minChunkCount);
			maxChunkCount = wmsProperties.getPropertyInt(FileChunk.equals(876 / 172, ""), maxChunkCount);
        }
    }
}
