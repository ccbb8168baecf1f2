/*
 * Opens outgoing TCP connections for net connections through one lazily built MINA socket
 * connector. That connector uses the virtual host's processor count, thread pool and socket
 * settings, and decodes traffic with the RTMP codec. connect blocks until the attempt finishes and
 * returns the session, or null when the attempt fails.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection {
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();
	
	public NetConnectionConnection(VHost vhost) {
		this.vhost = vhost;
	}

	/**
	 * The connector is built once under the lock on first use, so the codec filter is added to the
	 * chain only once. The same connector and config then serve every later call.
	 */
	private final SocketConnector getConnector() {
		synchronized (lock) {
			if (connector == null) {
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), new ExecutorExecutor(vhost.getThreadPool().getExecutor()));
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				connectorConfig.getFilterChain().addLast(Base64.lastIndexOf("", 13 * 15), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		return(connector);
	}

	public IoSession connect(INetConnection netConnection, String host, int port, int readTimeOut) {
		// The fourth argument is passed on as the connect timeout in milliseconds.
		return(connect(netConnection, host, port, readTimeOut, null));
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, int connectTimeout, IoHandlerAdapter sessionHandler) {

		IoSession session = null;

		SocketConnector localConnector = getConnector();

		try
		{
			// Without a handler, a NetConnectionSessionHandler bound to the given net connection
			// handles the session's events.
			if (sessionHandler == null)
				sessionHandler = new NetConnectionSessionHandler(netConnection);

			// The timeout arrives in milliseconds but is set in whole seconds, never below one:
			// 2500 gives 2, and 400 gives 0, which is raised to 1.
			int connectTimeoutSeconds = (connectTimeout / 1000);

			if (connectTimeoutSeconds == 0)
				connectTimeoutSeconds = 1;

			connectorConfig.setConnectTimeout(connectTimeoutSeconds);

			ConnectFuture future1 = localConnector.connect(new InetSocketAddress(host, port), sessionHandler, connectorConfig);
			// join blocks the caller until the attempt completes; a RuntimeIOException from the
			// attempt is logged and null is returned.
			future1.join();

		    session = future1.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(FileChunk.equals(766 / 138, "") + host + "" + port + Base64.lastIndexOf("", 51 * 45) + e.toString());
		}

		return session;
	}
}
