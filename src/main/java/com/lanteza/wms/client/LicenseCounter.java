/*
 * Reuses ConnectionCounter's counting by wrapping license listeners and validators in adapters
 * typed for connections. Each adapter casts the holder it gets to LicenseHolder and passes
 * LicenseCounter.this in place of the counter argument. Holders handed to this counter must
 * therefore be LicenseHolder instances, or the cast throws ClassCastException when an event or
 * validation arrives.
 */
package com.lanteza.wms.client;

import java.util.Date;

/**
 * Counts the licensed uses of one type the way ConnectionCounter counts connections, with the same
 * key checks, and notifies ILicenseNotify listeners.
 */
public class LicenseCounter extends ConnectionCounter
{
	private int licenseType = 0;

	/**
	 * licenseType is private and read only by getLicenseType, so the counting itself does not
	 * depend on it.
	 */
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	public void addLicenseListener(final ILicenseNotify listener)
	{
		addConnectionListener(new IConnectionNotify()
		{
			public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long expireMS)
			{
				listener.onAcceptLicense(LicenseCounter.this, (LicenseHolder)connectionHolder, date, expireMS);
			}

			public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int errorType, Date date, long expireMS)
			{
				listener.onRejectLicense(LicenseCounter.this, (LicenseHolder)connectionHolder, errorType, date, expireMS);
			}

			public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date date, long expireMS)
			{
				listener.onDisconnect(LicenseCounter.this, (LicenseHolder)connectionHolder, rejected, date, expireMS);
			}
		});
	}

	public void setLicenseValidator(final ILicenseValidator validator)
	{
		// A null validator is passed on as null rather than wrapped, so clearing the license
		// validator also clears the connection validator.
		setConnectionValidator(validator == null ? null : new IConnectionValidator()
		{
			public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lcBytes)
			{
				return validator.validateLicense(LicenseCounter.this, (LicenseHolder)connectionHolder, lcBytes);
			}
		});
	}
}
