/*
 * Builds a MediaList for a named stream by loading, through reflection, the reader class that the
 * vhost's media readers define for the lowercased extension, then having it open the file under
 * the application's storage path. The reader gets a disconnected stream and a fresh property set,
 * so nothing is taken from a live stream.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;

public class MediaListUtils
{
	// reads the media list file of a stream with the media list reader that the vhost names for its
	// extension; null where there is no such reader or the file can't be opened
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaListReaderBase reader = null;
		try
		{
			MediaReaderItem mediaReaderItem = appInstance.getVHost().getMediaReaders().getMediaReaderDef(streamExt.toLowerCase());
			if (mediaReaderItem == null)
				return null;
			// The class named by the definition must have a no-argument constructor and be a
			// MediaListReaderBase. Otherwise the exception is caught below, logged, and null is
			// returned.
			reader = (MediaListReaderBase)Class.forName(mediaReaderItem.getBaseClass()).newInstance();

			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(appInstance.getStreams(), 0, new WMSProperties());
			// The disconnected stream carries the requested name and extension, so the reader sees
			// the same stream identity a playback would.
			stream.setName(streamName, null, streamExt, null, 0, -1, 1);

			WMSProperties props = new WMSProperties();
			// Both sources are merged into one new property set, the reader definition's first and
			// then the application instance's.
			WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
			WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
			reader.setProperties(props);

			String basePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, basePath, streamName, streamName, httpSession);
			reader.open(basePath, streamName);
			if (!reader.isOpen())
				return null;
			return reader.getMediaList();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error(e.toString());
			return null;
		}
		finally
		{
			// Runs after the return value has been computed, so getMediaList is read before the
			// reader closes; the reader is closed on every path once it has been created.
			if (reader != null)
				reader.close();
		}
	}
}
