package com.lanteza.wms.http;

/**
 * An HTTP provider that only takes the request paths its filters match and that can ask for
 * authentication.
 */
public interface IHTTPProvider2 extends IHTTPProvider
{
	/**
	 * Runs once filters, authentication method and properties are set, as HTTProvider2Base notes.
	 */
	public void init();
	public boolean canHandle(String path);
	public String getRequestFilters();
	public void setRequestFilters(String requestFilters);
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
}
