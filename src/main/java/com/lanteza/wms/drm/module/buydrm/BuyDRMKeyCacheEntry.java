/*
 * Holds the result stored under one cache key, with a timecode that BuyDRMKeyCache reads and
 * writes directly through the protected field to track last use.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheEntry
{
	 /**
	  * Milliseconds of last store or cache hit; -1 until set.
	  */
	 protected long timecode = -1;
	 protected BuyDRMStreamNameMapMatch match = null;
	 protected PlayReadyKeyInfo keyInfo = null;
	 protected String contentId = null;
	 protected String mediaId = null;

	 public BuyDRMKeyCacheEntry()
	 {
	 }

	 public long getTimecode()
	 {
		 return timecode;
	 }

	 public void setTimecode(long timecode)
	 {
		 this.timecode = timecode;
	 }

	 public BuyDRMStreamNameMapMatch getMatch()
	 {
		 return match;
	 }

	 public void setMatch(BuyDRMStreamNameMapMatch match)
	 {
		 this.match = match;
	 }

	 public PlayReadyKeyInfo getKeyInfo()
	 {
		 return keyInfo;
	 }

	 public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	 {
		 this.keyInfo = keyInfo;
	 }

	 public String getContentId()
	 {
		 return contentId;
	 }
	
	 public void setContentId(String contentId)
	 {
		 this.contentId = contentId;
	 }

	 public String getMediaId()
	 {
		 return mediaId;
	 }

	 public void setMediaId(String mediaId)
	 {
		 this.mediaId = mediaId;
	 }
	 
}
