/*
 * The license-side twin of IConnectionValidator, reached through
 * LicenseCounter.setLicenseValidator.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] lcBytes);
}
