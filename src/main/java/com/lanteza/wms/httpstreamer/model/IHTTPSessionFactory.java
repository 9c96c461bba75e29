/*
 * Declares one factory method that returns an HTTP streaming session instance.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	IHTTPStreamerSession createHTTPSessionInstance();
}
