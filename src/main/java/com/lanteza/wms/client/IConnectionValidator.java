/*
 * A boolean check made on one connection holder, given its counter and a byte array.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lcBytes);
}
