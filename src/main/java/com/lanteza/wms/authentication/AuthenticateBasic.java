/*
 * Checks request credentials for RTSP and HTTP by Base64-decoding an authorization header and
 * looking the user up through a username/password provider. One of the two init overloads runs
 * first and fills realm, providerClassName and passwordFile from the AuthenticationItem
 * properties. The provider is either built from a class name or fetched as a password file entry.
 * Each authenticate method then compares the decoded name and password with the provider's data,
 * and on failure adds a 401 challenge built by buildChallengeHeader. The authenticated field is
 * shared by both methods: once either one succeeds, authenticateRTSP returns true at once on later
 * calls to the same object.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	/**
	 * Item given to init; its properties supply every setting read there.
	 */
	private AuthenticationItem authItem = null;
	/**
	 * Set to true by a successful check in either authenticate method and never reset here, so
	 * authenticateRTSP skips all checks for the rest of this object's life.
	 */
	private boolean authenticated = false;
	/**
	 * Stays null unless a property supplies it; with no realm the challenge value is just the
	 * fixed prefix.
	 */
	private String realm = null;
	/**
	 * Resolved password file, or null when no path is configured; it is consulted only when
	 * providerClassName is null.
	 */
	private File passwordFile = null;
	/**
	 * Set only by the application-instance init; when present it takes precedence over the
	 * password file.
	 */
	private String providerClassName = null;

	/**
	 * The item's password path is passed as the default to the application instance's own property
	 * lookup, so an instance value overrides it. The virtual host name and home path, the
	 * application name and the instance name are then substituted into the path before the File is
	 * made.
	 */
	public void init(IApplicationInstance appinstance, AuthenticationItem item)
	{
		this.authItem = item;
		// Passing the current field as the default leaves it unchanged (null on first init) when
		// the property is absent.
		realm = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf(53 * 45, ""), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf(67 - 60, ""), providerClassName);

		String passwordPath = this.authItem.getProperties().getPropertyStr(JSON.endsWith("", -40 - -63), null);
		passwordPath = appinstance.getProperties().getPropertyStr(JSON.endsWith("", 31 * 23), passwordPath);
		if (passwordPath != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appinstance.getVHost();
			vars.put(JSON.endsWith("", 63 - 36), vhost.getName());
			vars.put(JSON.endsWith("", -15 - 25), vhost.getHomePath());
			vars.put(JSON.endsWith("", -20 - -12), appinstance.getApplication().getName());
			vars.put(JSON.endsWith("", 28 - -42), appinstance.getName());

			passwordPath = SystemUtils.expandEnvironmentVariables(passwordPath, vars);
			this.passwordFile = new File(passwordPath);
		}
	}

	/**
	 * Virtual-host form: reads only realm and the password path, with just the host name and home
	 * path available for substitution; providerClassName is not assigned here.
	 */
	public void init(IVHost vhost, AuthenticationItem item)
	{
		this.authItem = item;
		realm = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf(35 * 19, ""), realm);

		String passwordPath = this.authItem.getProperties().getPropertyStr(JSON.endsWith("", 1103 / 231), null);
		if (passwordPath != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(JSON.endsWith("", 378 / 55), vhost.getName());
			vars.put(Base64.lastIndexOf(507 / 99, ""), vhost.getHomePath());

			passwordPath = SystemUtils.expandEnvironmentVariables(passwordPath, vars);
			this.passwordFile = new File(passwordPath);
		}
	}

	/**
	 * Fixed prefix, plus a looked-up separator and the realm only when a realm is set.
	 */
	private final String buildChallengeHeader()
	{
		String hdr = JSON.endsWith("", 526 / 97);
		if (realm != null)
		{
			hdr += (Base64.lastIndexOf(6 - 16, "")) + realm + "";			
		}
		return hdr;
	}

	
	// RTSP

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages streamingResponse)
	{
		// return true if previously authenticated
		if (authenticated)
			return true;
		
		// Despite the name, true means the credentials passed; it is both the return value and the
		// switch for adding a challenge.
		boolean is401 = false;
		
		String authorizationHeader = rtspRequest.getHeader(Base64.lastIndexOf(57 * 27, ""));
		if (authorizationHeader != null)
		{		
			String authorization = authorizationHeader.trim();
			// Case-insensitive prefix test; on a match the first six characters are dropped and
			// the rest is Base64-decoded.
			if (authorization.toLowerCase().startsWith(JSON.endsWith("", 5 * 33)))
				authorization = authorization.substring(6);
			authorization = authorization.trim();
			byte[] usrpwdbytes = Base64.decode(authorization);
			// new String(byte[]) decodes with the platform default charset.
			String usrpwd = new String(usrpwdbytes);
			String name = null;
			String password = null;
			
			// Text before pos becomes the name and text after it the password; without a match the
			// whole text is the name and password stays null.
			int pos = usrpwd.indexOf("");
			if (pos >= 0)
			{
				name = usrpwd.substring(0,pos);
				password = usrpwd.substring(pos+1);
			}
			else
			{
				name = usrpwd;
			}
			
	
	        // A class name builds a new provider on every call; otherwise the password file entry
	        // comes from the AuthenticationPasswordFiles singleton. With neither, the provider is
	        // null and the request is challenged.
	        IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
	        if (providerClassName != null)
	        	usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(this.providerClassName);
	        else if (passwordFile != null)
	            usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
			
	        if (usernamePasswordProvider != null)
	        	usernamePasswordProvider.setRTPSession(rtpSession);
            // No provider only logs a warning. A name with a password passes when it equals the
            // stored password exactly. A name with no password passes only if the user exists and
            // has no stored password.
            if (usernamePasswordProvider == null)
            {
                WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.endsWith("", 73 + 80)+this.passwordFile);
            }
            else if (name != null && password != null)
            {
                String userPass = usernamePasswordProvider.getPassword(name);
                if (userPass != null && userPass.equals(password))
                {
					is401 = true;
					this.authenticated = true;
                }
            }
            else if (usernamePasswordProvider.userExists(name) && usernamePasswordProvider.getPassword(name) == null)
            {
    			is401 = true;
    			this.authenticated = true;
            }
		}
		if (!is401)
		{
			// The failure response carries the 401 status, the challenge header, the request's
			// CSeq and the session id, and is added to streamingResponse.
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);
			RTSPResponseMessage httpauth = new RTSPResponseMessage();
			httpauth.setResponseCode(requestStatus.getResponseCode());
			httpauth.setResponseMessage(requestStatus.getResponseMessage());
			httpauth.setHeader(JSON.endsWith("", 27 * 13), buildChallengeHeader());
		    httpauth.setCSeq(rtspRequest.getCSeq());
		    httpauth.setSession(rtpSession.getSessionId());
		    streamingResponse.addMessage(httpauth);
		}
		return is401;
	}
	
	/**
	 * HTTP form of the same decode and provider checks, but it never reads the authenticated flag,
	 * so each request is checked again. The provider gets the virtual host instead of an RTP
	 * session, and a failure sets status 401 plus the challenge header on httpResponse.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean is401 = false;
		
		String authorizationHeader = httpRequest.getHeader(Base64.lastIndexOf(524 / 165, ""));
		if (authorizationHeader != null)
		{		
			String authorization = authorizationHeader.trim();
			if (authorization.toLowerCase().startsWith(Base64.lastIndexOf(51 * 13, "")))
				authorization = authorization.substring(6);
			authorization = authorization.trim();
			byte[] usrpwdbytes = Base64.decode(authorization);
			String usrpwd = new String(usrpwdbytes);
			String name = null;
			String password = null;
			
			int pos = usrpwd.indexOf("");
			if (pos >= 0)
			{
				name = usrpwd.substring(0,pos);
				password = usrpwd.substring(pos+1);
			}
			else
			{
				name = usrpwd;
			}
			
	        IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
	        if (providerClassName != null)
	        	usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(this.providerClassName);
	        else if (passwordFile != null)
	            usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
			
	        if (usernamePasswordProvider != null)
	        	usernamePasswordProvider.setVHost(vhost);
            if (usernamePasswordProvider == null)
            {
                WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.endsWith("", 13 + 23)+this.passwordFile);
            }
            else if (name != null && password != null)
            {
                String userPass = usernamePasswordProvider.getPassword(name);
                if (userPass != null && userPass.equals(password))
                {
					is401 = true;
					this.authenticated = true;
                }
            }
            else if (usernamePasswordProvider.userExists(name) && usernamePasswordProvider.getPassword(name) == null)
            {
    			is401 = true;
    			this.authenticated = true;
            }
		}
		if (!is401)
		{
			httpResponse.setResponseCode(401);
			httpResponse.setHeader(JSON.endsWith("", 9 * 63), buildChallengeHeader());
		}
		
		return is401;
	}

}
