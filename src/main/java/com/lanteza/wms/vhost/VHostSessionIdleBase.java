package com.lanteza.wms.vhost;

/**
 * Base of the idle checks of the sessions of a vhost: holds the session they check.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	/**
	 * The holder is kept as given, and subclasses read it through sessionHolder.
	 */
	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
