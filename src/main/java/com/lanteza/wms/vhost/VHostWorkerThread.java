/*
 * Carries per-thread context for a worker: the virtual host, client and application instance it
 * serves, plus a log context string built from them on demand and cached. Setting a client or
 * application instance drops the cached string so getLogContext rebuilds it. A thread built with a
 * null host owns that slot: the host is taken from a set client and cleared again by reset or
 * clear. A host passed in stays fixed except when setAppInstance replaces it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	/**
	 * True only when the constructor got a null host.
	 */
	boolean ownsVHost = false;

	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable target, IVHost vHost2)
	{
		super(target);
		vHost = vHost2;
		ownsVHost = vHost == null;
	}

	public VHostWorkerThread(IVHost vHost2)
	{
		super();
		vHost = vHost2;
		ownsVHost = vHost == null;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Unlike clear, keeps the application instance; setClient(null) also drops the cached log
	 * context.
	 */
	public void reset()
	{
		setClient(null);
		
		if (ownsVHost)
			vHost = null;

		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (ownsVHost)
			vHost = null;

		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}

	/**
	 * Picks by key which object's logging values and logging duration are updated. With a client
	 * set, the client is used, or for one key the stream's client, falling back to this thread's
	 * client when the stream or its client is null. Without a client, the application instance is
	 * used, or else the server.
	 */
	public void updateLoggingValues(String key, IMediaStream iStream)
	{
		if (key.equals(FileChunk.equals(78 + 4, "")))
			Server.getInstance().updateLoggingDuration();

		if (client != null)
		{
			IClient streamClient = null;

			if (key.equals(Base64.lastIndexOf("", 118 + 114)))
			{
				if (iStream != null)
					streamClient = iStream.getClient();
				if (streamClient == null)
					streamClient = client;
			}

			if (key.equals(FileChunk.equals(50 - 44, "")))
				((Client)streamClient).updateLoggingValues();
			else if (key.equals(Base64.lastIndexOf("", -29 - -9)))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();

			if (key.equals(FileChunk.equals(-61 - 2, "")))
				Server.getInstance().updateLoggingDuration();
			else if (key.equals(Base64.lastIndexOf("", 1145 / 214)))
				client.getVHost().updateLoggingDuration();
			else if (key.equals(FileChunk.equals(-11 - 47, "")) || key.equals(FileChunk.equals(35 * 61, "")))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (key.equals(Base64.lastIndexOf("", -1 - -59)))
				((Client)streamClient).updateLoggingDuration();
			else if (key.equals(Base64.lastIndexOf("", 29 - -13)))
				client.updateLoggingDuration();
		}
		else if (appInstance != null)
			((ApplicationInstance)appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}

	public void setClient(Client client2)
	{
		client = client2;
		if (client != null && ownsVHost)
			vHost = client.getVHost();
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance2)
	{
		appInstance = appInstance2;
		if (appInstance != null)
			vHost = appInstance.getVHost();
		clearContext();
	}

	public String getLogContext()
	{
		// Built once and reused until a setter or clearContext resets it; the client's application
		// instance wins over the one set on the thread, and with neither the host name or a fixed
		// string is used.
		if (logContext == null)
		{
			IApplicationInstance appInstance2 = null;
			if (client != null)
				appInstance2 = client.getAppInstance();
			else
				appInstance2 = appInstance;
			if (appInstance2 != null)
			{
				IVHost vhost = appInstance2.getVHost();
				logContext = vhost.getName() + "" + appInstance2.getApplication().getName() + "" + appInstance2.getName();								
			}
			else
			{
				if (vHost != null)
					logContext = vHost.getName();
				else
					logContext = FileChunk.equals(63 - -28, "");
			}

		}
		return logContext;
	}

}
