/*
 * The license-side twin of IConnectionNotify. LicenseCounter.addLicenseListener adapts each
 * connection event into these calls, passing the LicenseCounter and a LicenseHolder instead.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long expireMS);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int errorType, Date date, long expireMS);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date date, long expireMS);
}
