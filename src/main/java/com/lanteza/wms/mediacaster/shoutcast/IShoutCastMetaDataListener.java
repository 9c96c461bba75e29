package com.lanteza.wms.mediacaster.shoutcast;

/**
 * Registration point for IShoutCastMetaDataNotify listeners; removing a listener returns a
 * boolean.
 */
public interface IShoutCastMetaDataListener
{
	void addMetaDataListener(IShoutCastMetaDataNotify listener);
	boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
