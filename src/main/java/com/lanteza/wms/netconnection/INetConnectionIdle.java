/*
 * Lets an owner react to idle time on the session and to the session opening and closing, each
 * time with its connection.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession session);

	public void onSessionOpened(INetConnection netConnection, IoSession session);

	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
