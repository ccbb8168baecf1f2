/*
 * Base for readers that open a named media list at a path and return it as a MediaList. init
 * stores the application instance, stream, paths, names and HTTP session in protected fields for
 * subclasses, which implement setProperties, open, isOpen, getMediaList and close.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * The base of readers of media lists (a file that names the renditions of a stream).
 */
public abstract class MediaListReaderBase
{
	/**
	 * Object for subclasses to synchronize on; this base class never locks it.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpSession = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected String listName = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String listName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.listName = listName;
		this.httpSession = httpSession;
		// The extension is taken from the stream only, so with a null stream it stays null, or
		// keeps its earlier value if init runs again.
		if (stream != null)
			this.mediaExtension = stream.getExt();
	}

	public abstract void setProperties(WMSProperties properties);

	public abstract void open(String path, String listName);

	public abstract boolean isOpen();

	public abstract MediaList getMediaList();

	public abstract void close();
}
