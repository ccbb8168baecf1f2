/*
 * Extends the provider contract with an init step, an authentication method string, request
 * filters and a canHandle check.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
	public boolean canHandle(String lookLike);
	public void setRequestFilters(String filters);
	public String getRequestFilters();
}
