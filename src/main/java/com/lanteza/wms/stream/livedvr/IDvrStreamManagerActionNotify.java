/*
 * Listener callbacks told when a DVR stream manager is created, initialized and destroyed.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify
{
	void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
	void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
