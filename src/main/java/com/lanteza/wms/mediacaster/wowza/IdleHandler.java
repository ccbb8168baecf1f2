package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionIdle;

import org.apache.mina.common.IoSession;

/**
 * Hands the session events of the repeater's outgoing connection on to its receiver.
 */
public class IdleHandler implements INetConnectionIdle
{
	private LiveMediaStreamReceiver owner = null;

	public IdleHandler(LiveMediaStreamReceiver owner)
	{
		this.owner = owner;
	}

	public void onIdle(INetConnection netConnection, IoSession session)
	{
		// the connection sends its own idle pings (NetConnection.checkLastIdlePing)
	}

	public void onSessionOpened(INetConnection netConnection, IoSession session)
	{
		owner.sessionOpened(session);
	}

	public void onSessionClosed(INetConnection netConnection, IoSession session)
	{
		owner.sessionClosed(session);
	}
}
