package com.lanteza.wms.vhost;

/**
 * Base of the idle handlers of a vhost's sessions, one kind per protocol.
 */
public class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
