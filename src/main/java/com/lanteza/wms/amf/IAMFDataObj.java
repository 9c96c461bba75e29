/*
 * Field access by name on an AMF data object: get, put with an AMFData or a String value, and
 * remove.
 */
package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String name);
	public void put(String name, AMFData data);
	public void put(String name, String value);
	public AMFData remove(String name);
}
