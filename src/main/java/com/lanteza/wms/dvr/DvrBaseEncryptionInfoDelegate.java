/*
 * Finds the encryption info for one rendition of a manifest entry. Only DvrManifestChunkEntry
 * entries carry an encryption holder; any other entry, or a null or empty holder, yields null. The
 * chunkIndex, appCtx and store arguments are not used.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int rendition,int chunkIndex,DvrManifestEntry entry,IHTTPStreamerApplicationContext appCtx,IDvrStreamStore store)
	{
		IDvrEncryptionInfo encryptionInfo = null;
		
		if(entry instanceof DvrManifestChunkEntry)
		{
			DvrEncryptionInfoHolder encryptionInfoHolder = ((DvrManifestChunkEntry)entry).getEncryptions();
			if(encryptionInfoHolder==null||encryptionInfoHolder.isEmpty())
			{
				encryptionInfo = null;
			}
			else
			{
				// Whatever the holder maps to this rendition is returned unchanged, including a
				// null result.
				encryptionInfo = encryptionInfoHolder.getEncryption(rendition);
			}
		}
		
		return encryptionInfo;
	}

}
