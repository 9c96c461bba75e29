package com.lanteza.wms.util;

// called by an idle worker on each of its rounds
public interface IIdleNotify
{
	public void onIdle(long currentTime);
}
