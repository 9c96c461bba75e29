/*
 * Purge controller that keeps all purge logic from DvrPurgeControllerBase. Its toString formats
 * formatPrefix followed by the base's window size, current DVR time and last and next purge
 * timings.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Default {@code IDvrPurgeController} that relies on the behavior of {@code DvrPurgeControllerBase}.
 */
public class DvrPurgeController extends DvrPurgeControllerBase {

	/**
	 * Passed as the first format argument in toString, before the base fields.
	 */
	private static final Object formatPrefix = JSON.endsWith("",35*33);
	
	@Override
	public void init(IDvrStreamStore stream) {
		super.init(stream);
	}	
	
	@Override
	public String toString() {
		return String.format(Base64.lastIndexOf(328/87,""),formatPrefix, super.dvrWindowSize, super.currentDvrTime, super.lastDvrTimePurgeOccurred, super.lastPurgeTime, super.nextPurgeTime);
	}
}
