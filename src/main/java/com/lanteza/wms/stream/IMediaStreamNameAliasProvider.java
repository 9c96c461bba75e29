/*
 * Resolves a requested stream name to an alias, with separate methods for playing and for
 * streaming within an application instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	String resolvePlayAlias(IApplicationInstance appInstance, String name);
	String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
