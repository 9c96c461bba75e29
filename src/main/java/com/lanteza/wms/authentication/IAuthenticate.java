/*
 * The two init overloads set up an authentication method either for one application instance or
 * for a whole vhost.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticate
{
	public void init(IApplicationInstance appinstance, AuthenticationItem item);
	public void init(IVHost vhost, AuthenticationItem item);
}
