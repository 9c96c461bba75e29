/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.lanteza.wms.server;

public class LicensingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
