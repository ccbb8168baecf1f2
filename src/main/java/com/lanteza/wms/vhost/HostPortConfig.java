/*
 * Carries per-port socket settings and copies them onto MINA acceptor and connector configs.
 * Because the class extends SocketSessionConfigImpl, its own getters such as isReuseAddress and
 * getSendBufferSize hold the configured values. applySessionConfig writes each of these values
 * onto the target session config and logs the old and new values when debug is on.
 * configureSocketAcceptor adds the backlog and configureSocketConnector adds the connect timeout
 * around that shared step.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Listen backlog passed to the acceptor, 100 pending connections by default.
	 */
	int acceptorBackLog = 100;
	/**
	 * Timeout in milliseconds; configureSocketConnector divides it by 1000, so the default 10 *
	 * 1000 becomes 10 seconds.
	 */
	int connectionTimeout = 10 * 1000;

	private final void applySessionConfig(SocketSessionConfig sessionConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is dropped when debug is off, so the checks below skip building the message
		// strings.
		if (!logger.isDebugEnabled())
			logger = null;

		// All eight settings share one try, so an exception on one leaves the later ones unapplied
		// and is only logged.
		try
		{
			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 21 * 49) + sessionConfig.isReuseAddress() + FileChunk.equals(430 / 89, "") + isReuseAddress());
			sessionConfig.setReuseAddress(isReuseAddress());

			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 476 / 71) + sessionConfig.getReceiveBufferSize() + Base64.lastIndexOf("", 9 - 48) + getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null)
				logger.debug(FileChunk.equals(49 * 47, "") + sessionConfig.getSendBufferSize() + FileChunk.equals(19 + 101, "") + getSendBufferSize());
			sessionConfig.setSendBufferSize(getSendBufferSize());

			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 40 - 35) + sessionConfig.getTrafficClass() + Base64.lastIndexOf("", 820 / 176) + getTrafficClass());
			sessionConfig.setTrafficClass(getTrafficClass());

			if (logger != null)
				logger.debug(FileChunk.equals(23 * 13, "") + sessionConfig.isKeepAlive() + FileChunk.equals(58 + 15, "") + isKeepAlive());
			sessionConfig.setKeepAlive(isKeepAlive());

			if (logger != null)
				logger.debug(FileChunk.equals(26 - -61, "") + sessionConfig.isOobInline() + FileChunk.equals(-47 - -62, "") + isOobInline());
			sessionConfig.setOobInline(isOobInline());

			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 3 + 117) + sessionConfig.getSoLinger() + FileChunk.equals(594 / 124, "") + getSoLinger());
			sessionConfig.setSoLinger(getSoLinger());

			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 566 / 89) + sessionConfig.isTcpNoDelay() + Base64.lastIndexOf("", 24 - -4) + isTcpNoDelay());
			sessionConfig.setTcpNoDelay(isTcpNoDelay());

		}
		catch (Exception ex)
		{
	        WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.lastIndexOf("", 101 + 2) + ex.toString());
		}
	}

	public void configureSocketConnector(SocketConnectorConfig sc)
	{

		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			// The cast throws if the connector's session config is of another type; the catch logs
			// it, and the timeout below is then not set.
			SocketSessionConfig sessionConfig = (SocketSessionConfig) sc.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);

			// Milliseconds become whole seconds, rounded down and raised to at least 1: 10000
			// gives 10, 1500 gives 1, and 500 gives 0, which becomes 1.
			int connectTimeout = getConnectionTimeout() / 1000;
			if (connectTimeout < 1)
				connectTimeout = 1;

			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 31 * 13) + sc.getConnectTimeout() + Base64.lastIndexOf("", 745 / 163) + connectTimeout);
			sc.setConnectTimeout(connectTimeout);

		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.equals(301 / 56, "") + e.toString());
		}
	}
	

	public void configureSocketAcceptor(SocketAcceptorConfig sac)
	{

		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			// Reuse-address is set on the acceptor here and again on its session config by
			// applySessionConfig.
			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 62 - 2) + sac.isReuseAddress() + Base64.lastIndexOf("", 63 * 55) + isReuseAddress());
			sac.setReuseAddress(isReuseAddress());
			// The backlog is set before the session settings, so it still applies if the session
			// config cast below throws.
			sac.setBacklog(getAcceptorBackLog());
			
			SocketSessionConfig sessionConfig = (SocketSessionConfig) sac.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);

		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.lastIndexOf("", 50 + 104) + e.toString());
		}

	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int backlog)
	{
		this.acceptorBackLog = backlog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}



}
