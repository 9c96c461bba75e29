package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.regex.Pattern;

/**
 * Base of the HTTP providers: its properties, its request filters (paths separated by '|', '*'
 * matches any characters) and the authentication method its requests must pass ("none" for none).
 */
public abstract class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	/**
	 * "*" by default, so a provider accepts every path until filters are set.
	 */
	protected String requestFilters = "*";
	protected String authenticationMethod = "none";
	protected IVHost vhost = null;
	protected HostPort hostPort = null;

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Called once the settings are in; the base has nothing to prepare (filters are matched as requests come).
	 */
	public void init()
	{
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		this.vhost = vhost;
		this.hostPort = hostPort;
	}

	/**
	 * Only hostPort is cleared here.
	 */
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
		this.hostPort = null;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}

	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean canHandle(String path)
	{
		return getMatchingFilter(path) != null;
	}

	/**
	 * Returns the first filter, in listed order, that matches the whole path, or null; a null
	 * filter string matches nothing.
	 */
	private final String getMatchingFilter(String path)
	{
		if (requestFilters == null)
			return null;
		if (path == null)
			path = "";
		// A leading '/' is dropped before matching, so "/live/a" is matched as "live/a".
		if (path.startsWith("/"))
			path = path.substring(1);
		String[] filters = requestFilters.split("\\|");
		for (int i = 0; i < filters.length; i++)
		{
			String filter = filters[i].trim();
			if (filter.length() > 0 && path.matches(Pattern.quote(filter).replace("*", "\\E.*\\Q")))
				return filter;
		}
		return null;
	}

	/**
	 * @param removeMountPoint true: without the part of the path its filter names before the first '*'
	 * @return the request path
	 */
	protected String getPath(IHTTPRequest req, boolean removeMountPoint)
	{
		String path = req.getPath();
		if (path == null)
			path = "";
		String filter = removeMountPoint ? getMatchingFilter(path) : null;
		if (filter != null)
		{
			String mountPoint = filter.indexOf('*') >= 0 ? filter.substring(0, filter.indexOf('*')) : filter;
			String relPath = path.startsWith("/") ? path.substring(1) : path;
			if (relPath.startsWith(mountPoint))
				return relPath.substring(mountPoint.length());
		}
		// Without a removed mount point, the path comes back as given, leading '/' included.
		return path;
	}

	/**
	 * @return true if the request may be answered: no authentication is asked for or it passed
	 *         (else the authentication method has written its challenge into the response)
	 */
	protected boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Null, empty, or "none" in any case means no authentication.
		if (authenticationMethod == null || authenticationMethod.length() == 0 || authenticationMethod.equalsIgnoreCase("none"))
			return true;
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// A method that is unknown or cannot authenticate HTTP providers denies the request after
		// a warning.
		if (authenticate instanceof IAuthenticateHTTPProvider)
			return ((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(vhost, req, resp);
		WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn("HTTProvider2Base.doHTTPAuthentication: authentication method not found: " + authenticationMethod);
		return false;
	}
}
