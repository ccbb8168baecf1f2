/*
 * An HTTP streaming adapter tied to a virtual host and a streamer definition: canHandle tests a
 * URI path, service answers a request over a MINA session, and shutdownSession ends a streaming
 * session for an application instance, with idle frequency and properties alongside.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();

	public String getID();

	public void setID(String id);

	public String getAdapterName();

	public WMSProperties getProperties();

	public void setProperties(WMSProperties properties);

	public HTTPStreamerItem getHTTPStreamerItem();

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	public boolean canHandle(String uriPath);

	public int getIdleFrequency();

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);

	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}
