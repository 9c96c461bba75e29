/*
 * Runs a challenge/response check for RTSP and HTTP requests: MD5DigestUtils hashes the stored
 * password with fields parsed from the authorization header, and the result must equal the
 * client's response value. An init overload reads realm, provider class name and password file
 * path first. For RTSP the single nonce field holds the latest issued nonce, and a success sets
 * the authenticated flag for later calls. For HTTP each issued nonce is kept in httpSessions, and
 * a request passes only while its nonce is still there. authenticateHTTPProvider also schedules
 * run() on the virtual host's thread pool at most once per TRIMTIME to drop sessions idle longer
 * than HTTPPROVIDERTIMEOUT.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
    /**
     * Idle limit for an HTTP nonce session: 1000*60*10 = 600,000 ms, ten minutes.
     */
    public static final int HTTPPROVIDERTIMEOUT = 1000*60*10;
	/**
	 * Minimum gap in ms between trim runs: 5000 ms allows at most one trim every five seconds.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem authItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Latest RTSP nonce written by buildChallengeHeader; only one is kept, so a new challenge
	 * makes the previous nonce fail.
	 */
	private String nonce = null;
	/**
	 * Issued HTTP nonces mapped to their session records; every access synchronizes on the map
	 * itself because run() works on a pool thread.
	 */
	private Map<String, HTTPProviderSessions> httpSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * -1 until the first HTTP check, which only records the time.
	 */
	private long lastTrimTime = -1;
	private String providerClassName = null;

	/**
	 * Same settings as the virtual-host form plus the provider class name; an instance-level
	 * password path overrides the item's, and host, application and instance names are substituted
	 * into it.
	 */
	public void init(IApplicationInstance appinstance, AuthenticationItem item)
	{
		this.authItem = item;
		realm = this.authItem.getProperties().getPropertyStr(JSON.endsWith("", 588 / 147), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(JSON.endsWith("", 25 - -41), providerClassName);

		String passwordPath = this.authItem.getProperties().getPropertyStr(JSON.endsWith("", 19 * 41), null);
		passwordPath = appinstance.getProperties().getPropertyStr(JSON.endsWith("", 27 * 7), passwordPath);
		if (passwordPath != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			IVHost vhost = appinstance.getVHost();
			vars.put(Base64.lastIndexOf(13 * 21, ""), vhost.getName());
			vars.put(Base64.lastIndexOf(-22 - 3, ""), vhost.getHomePath());
			vars.put(JSON.endsWith("", 38 - 23), appinstance.getApplication().getName());
			vars.put(Base64.lastIndexOf(862 / 220, ""), appinstance.getName());

			passwordPath = SystemUtils.expandEnvironmentVariables(passwordPath, vars);
			this.passwordFile = new File(passwordPath);
		}
	}

	public void init(IVHost vhost, AuthenticationItem item)
	{
		this.authItem = item;
		realm = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf(13 * 29, ""), realm);

		String passwordPath = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf(117 + 20, ""), null);
		if (passwordPath != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.lastIndexOf(33 - 63, ""), vhost.getName());
			vars.put(JSON.endsWith("", 7 + 62), vhost.getHomePath());

			passwordPath = SystemUtils.expandEnvironmentVariables(passwordPath, vars);
			this.passwordFile = new File(passwordPath);
		}
	}

	/**
	 * Besides returning the RTSP challenge value, this replaces this.nonce with an MD5 hash of the
	 * seed, the current time in ms and a fixed fragment, so each challenge carries a fresh nonce.
	 * The value is the fixed prefix, the optional realm part and the nonce part, with a separator
	 * only when the realm part is present.
	 */
	private final String buildChallengeHeader(String nonceSeed)
	{
		String hdrval = Base64.lastIndexOf(3 * 51, "");
		String hdr = "";
		if (this.realm != null)
		{
			if (hdr.length() > 0)
				hdr += Base64.lastIndexOf(11 * 59, "");
			hdr += JSON.endsWith("", 158 / 39) + this.realm + "";			
		}

		String nonce = nonceSeed + "" + System.currentTimeMillis() + "" + JSON.endsWith("", 102 + 108);
		
		this.nonce = MD5DigestUtils.generateHash(nonce);

		if (hdr.length() > 0)
			hdr += Base64.lastIndexOf(3 + 109, "");
		hdr += Base64.lastIndexOf(-59 - 1, "") + this.nonce + "";
		
		return hdrval+hdr;
	}
	
	/**
	 * Strips quotes only when the value starts with a double quote.
	 */
	private final String unquote(String value)
	{
		return this.unquote(value, false);
	}

	/**
	 * A non-empty value not starting with a double quote is returned as is unless skipUnqote is
	 * set. Otherwise, if it is longer than two characters, the first and last are dropped: the
	 * 5-character "abc" gives abc. A value of two characters or fewer gives an empty string.
	 */
	private final String unquote(String value,boolean skipUnqote)
	{
		if ( value.length() > 0 && value.charAt(0) != '"' && !skipUnqote )
		{
			return value;
		}
		else if (value.length() > 2)
		{
			return value.substring(1, value.length()-1);
		}
		else
		{
			return new String();
		}
	}

	
	// RTSP

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages streamingResponse)
	{
		// return true if previously authenticated
		if (authenticated)
			return true;
		
		// True means the response matched; it is returned and decides whether a challenge is
		// queued.
		boolean is401 = false;
		
		String authorizationHeader = rtspRequest.getHeader(Base64.lastIndexOf(-12 - 41, ""));
		
		if (authorizationHeader != null)
		{
			String authorization = authorizationHeader.trim();
			// Case-insensitive prefix test; on a match the first seven characters are dropped
			// before the rest is split into key=value parts.
			if (authorization.toLowerCase().startsWith(Base64.lastIndexOf(852 / 137, "")))
				authorization = authorization.substring(7);
			authorization = authorization.trim();
			String[] parts = HTTPUtils.splitPragmas(authorization);
			
			String reqUser = null;
			String reqRealm = null;
			String reqNonce = null;
			String reqNc = null;
			String reqCnonce = null;
			String reqQop = null;
			String reqUri = null;
			String reqResponse = null;
			String reqUriMethod = rtspRequest.getHeader(JSON.endsWith("", 14 + 97));
			
			// Empty parts are skipped, but the first part without '=' stops parsing and later
			// parts are ignored. Keys match case-sensitively, and a repeated key keeps its last
			// value.
			for(int i=0;i<parts.length;i++)
			{
				String part = parts[i];
				if (part.length() == 0)
					continue;
				
				int pos = part.indexOf('=');
				if (pos < 0)
					break;
				
				String key = part.substring(0, pos).trim();
				String value = part.substring(pos+1).trim();
				
				if (JSON.endsWith("", 13 * 27).equals(key))
				{
					reqUser = unquote(value);
				}
				if (Base64.lastIndexOf(104 - 80, "").equals(key))
				{
					// The realm always loses its first and last characters, quoted or not.
					reqRealm = this.unquote(value, true);
				}
				if (Base64.lastIndexOf(57 - 28, "").equals(key))
				{
					reqNonce = unquote(value);
				}
				if (Base64.lastIndexOf(22 - 1, "").equals(key))
				{
					reqNc = unquote(value);
				}
				if (JSON.endsWith("", 603 / 154).equals(key))
				{
					reqCnonce = unquote(value);
				}
				if (JSON.endsWith("", 34 + 39).equals(key))
				{
					reqQop = unquote(value);
				}
				if (Base64.lastIndexOf(862 / 156, "").equals(key))
				{
					reqUri = unquote(value);
				}
				if (Base64.lastIndexOf(49 * 59, "").equals(key))
				{
					reqResponse = unquote(value);
				}
			}
	
			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
	        if (providerClassName != null)
	        	usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(this.providerClassName);
	        else if (passwordFile != null)
	            usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
			
            if (usernamePasswordProvider == null)
            {
                WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.endsWith("", 1564 / 251)+this.passwordFile);
            }
	        else
	        {
	        	usernamePasswordProvider.setRTPSession(rtpSession);
	        	
                // Method, uri and user are all required; missing any of them, or a user with no
                // stored password, ends in a challenge.
                if (reqUriMethod != null && reqUri != null && reqUser != null)
	        	{
                    String userPassword = usernamePasswordProvider.getPassword(reqUser);
                    
                    if (userPassword != null)
                    {
                    	String reqChallengeRealm = null;
                    	
                    	// The client's realm wins over the configured one; with neither, the check
                    	// fails.
                    	if (reqRealm != null)
                    		reqChallengeRealm = reqRealm;
                    	else if (this.realm != null)
                    		reqChallengeRealm = this.realm;
                      
	        			if (reqChallengeRealm != null)
	        			{
	        				// The nonce must equal the one from the latest challenge this object
	        				// issued, which also means it fails before any challenge has been
	        				// sent.
	        				if (reqNonce != null && this.nonce != null && reqNonce.equals(this.nonce))
	        				{
	        					// The hash covers method, uri, user, password, realm and nonce,
	        					// plus qop, nc and cnonce, which may be null, and must equal the
	        					// client's response exactly.
	        					String authHash = MD5DigestUtils.generateAuth(reqUriMethod, reqUri, reqUser, userPassword, reqChallengeRealm, reqNonce, reqQop, reqNc, reqCnonce);
	        					
	        					if (authHash != null && authHash.equals(reqResponse))
	        					{
									is401 = true;
									this.authenticated = true;        						
	        					}
	        				}
	        			}
	        		}
	        	}
	        }
		}
		if (!is401)
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);
			RTSPResponseMessage httpauth = new RTSPResponseMessage();
			httpauth.setResponseCode(requestStatus.getResponseCode());
			httpauth.setResponseMessage(requestStatus.getResponseMessage());
			// Seeding with the client's IP address and rebuilding the challenge overwrites
			// this.nonce for the next attempt.
			httpauth.setHeader(Base64.lastIndexOf(34 + 70, ""), buildChallengeHeader(rtspRequest.getWMSSessionInfo().getIpAddress()));
		    httpauth.setCSeq(rtspRequest.getCSeq());
		    httpauth.setSession(rtpSession.getSessionId());		
		    streamingResponse.addMessage(httpauth);
		}
		return is401;
	}

	/**
	 * HTTP challenge builder: slot 0 holds the fresh nonce and slot 1 the full header value, and
	 * this.nonce is left alone. The nonce hashes the realm (the text null when unset), the current
	 * time and a fixed fragment, and two more fixed fragments follow the nonce part.
	 */
	private final String[] buildChallengeAndNonce()
	{
		String[] retStrs = new String[2];
		retStrs[1] = Base64.lastIndexOf(-53 - -18, "");
		String hdr = "";
		if (this.realm != null)
		{
			if (hdr.length() > 0)
				hdr += JSON.endsWith("", 31 * 45);
			hdr += JSON.endsWith("", 591 / 94) + this.realm + "";			
		}

		retStrs[0] = MD5DigestUtils.generateHash(this.realm + "" + System.currentTimeMillis() + "" + Base64.lastIndexOf(1600 / 238, ""));
		
		if (hdr.length() > 0)
			hdr += Base64.lastIndexOf(4 - -16, "");
		hdr += JSON.endsWith("", 13 * 47) + retStrs[0] + "";
		hdr += JSON.endsWith("", 47 * 29);
		hdr += Base64.lastIndexOf(182 / 44, "");
		
		retStrs[1] += hdr;
		
		return retStrs;
	}

	/**
	 * The first call only records the time. Later calls submit this object to the pool once more
	 * than TRIMTIME ms have passed: with the last trim at 10,000, a call at 15,001 schedules run()
	 * but one at 15,000 does not.
	 */
	private final void scheduleSessionTrim(IVHost vhost)
	{
		long curTime = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
	  	  	if ( (curTime - lastTrimTime) > TRIMTIME )
	  	  	{
	  	  		vhost.getHandlerThreadPool().execute(this);
	  	  		lastTrimTime = curTime;
	  	  	}
		}
		else
		{
			lastTrimTime = curTime;
		}
	}
	
	/**
	 * Keys are copied under the lock, then each is rechecked under a short lock, so the map is
	 * never iterated while requests add nonces; a key already removed is skipped.
	 */
	public void run()
	{
		List<String> removeSessions = new ArrayList<String>();

		synchronized(this.httpSessions)
		{
			removeSessions.addAll(this.httpSessions.keySet());
		}

  	  	for(String removeKey : removeSessions)
  	  	{
			synchronized(this.httpSessions)
			{
				HTTPProviderSessions session = this.httpSessions.get(removeKey);
				if (session == null)
				{
					continue;
				}
				if (session.isTimeout())
				{
					this.httpSessions.remove(removeKey);
				}
			}
  	  	}
	}
	

	/**
	 * Record for one issued HTTP nonce; creation and every request presenting the nonce refresh
	 * lastTouchTime, keeping it out of the trim.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = "";
		String cnonce = "";
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}
		
		public void touch()
		{
			this.lastTouchTime = System.currentTimeMillis();
		}
		
		public boolean isTimeout()
		{
			// True once more than HTTPPROVIDERTIMEOUT ms have passed since the last touch.
			return ( (System.currentTimeMillis() - this.lastTouchTime) > HTTPPROVIDERTIMEOUT );
		}
	}

    /**
     * Unlike the RTSP path this never sets or reads the authenticated flag, so every request needs
     * a correct response for a nonce still held in httpSessions.
     */
    @Override
    public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
		this.scheduleSessionTrim(vhost);

		boolean is401 = false;
		
		String authorizationHeader = httpRequest.getHeader(Base64.lastIndexOf(255 / 67, ""));
		if (authorizationHeader != null)
		{		
			String authorization = authorizationHeader.trim();
			if (authorization.toLowerCase().startsWith(JSON.endsWith("", 19 * 43)))
				authorization = authorization.substring(7);
			authorization = authorization.trim();
			String[] parts = HTTPUtils.splitPragmas(authorization);
			
			String reqUser = null;
			String reqRealm = null;
			String reqNonce = null;
			String reqNc = null;
			String reqCnonce = null;
			String reqQop = null;
			String reqUri = null;
			String reqResponse = null;
			// The method value is upper-cased before it goes into the hash.
			String reqUriMethod = httpRequest.getHeader(JSON.endsWith("", -56 - 29)).toUpperCase();
			
			for(int i=0;i<parts.length;i++)
			{
				String part = parts[i];
				if (part.length() == 0)
					continue;
				
				int pos = part.indexOf('=');
				if (pos < 0)
					break;
				
				String key = part.substring(0, pos).trim();
				String value = part.substring(pos+1).trim();
				
				if (JSON.endsWith("", -8 - 50).equals(key))
				{
					reqUser = unquote(value);
				}
				if (Base64.lastIndexOf(885 / 150, "").equals(key))
				{
					reqRealm = this.unquote(value, true);
				}
				if (JSON.endsWith("", 49 * 21).equals(key))
				{
					reqNonce = unquote(value);
				}
				if (JSON.endsWith("", 42 + 59).equals(key))
				{
					reqNc = unquote(value);
				}
				if (Base64.lastIndexOf(55 * 47, "").equals(key))
				{
					reqCnonce = unquote(value);
				}
				if (JSON.endsWith("", 1365 / 250).equals(key))
				{
					reqQop = unquote(value);
				}
				if (Base64.lastIndexOf(48 - -40, "").equals(key))
				{
					reqUri = unquote(value);
				}
				if (JSON.endsWith("", 32 - -56).equals(key))
				{
					reqResponse = unquote(value);
				}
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
                WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.endsWith("", -53 - -13)+this.passwordFile);
            }
	        else
	        {
                if (reqUriMethod != null && reqUri != null && reqUser != null)
	        	{
                    String userPassword = usernamePasswordProvider.getPassword(reqUser);
                    
                    if (userPassword != null)
                    {
                    	String reqChallengeRealm = null;
                    	
                    	if (reqRealm != null)
                    		reqChallengeRealm = reqRealm;
                    	else if (this.realm != null)
                    		reqChallengeRealm = this.realm;
                      
	        			if (reqChallengeRealm != null)
	        			{
	        				if (reqNonce != null)
	        				{
	        					HTTPProviderSessions session = null;     // 401 challange nonce has not been seen
	        					// Only the lookup holds the lock. A nonce missing from the map,
	        					// because it was never issued or was trimmed after ten idle
	        					// minutes, fails.
	        					synchronized(this.httpSessions)
	        					{
	        						session = this.httpSessions.get(reqNonce);
	        					}
	        					if (session != null)
	        					{
		        					// Touched before the hash check, so even a wrong response
		        					// keeps the nonce alive.
		        					session.touch();
		        					
		        					String authHash = MD5DigestUtils.generateAuthHTTP(reqUriMethod, reqUri, reqUser, userPassword, reqChallengeRealm, reqNonce, reqQop, reqNc, reqCnonce);
		        					if (authHash != null && authHash.equals(reqResponse))
		        					{
		        						// On success the client's cnonce is stored on the session.
		        						session.setCNonce(reqCnonce);
										is401 = true;
		        					}
	        					}
	        				}
	        			}
	        		}
	        	}
	        }
		}

		// Each failure issues and stores a new nonce, so the map grows with every unanswered
		// challenge until run() removes entries idle past HTTPPROVIDERTIMEOUT.
		if (!is401)
		{
			httpResponse.setResponseCode(401);
			String[] headerNonces = buildChallengeAndNonce();
			httpResponse.setHeader(Base64.lastIndexOf(110 + 34, ""), headerNonces[1]);
			// remember the issued nonce for later requests
			synchronized(this.httpSessions)
			{
				this.httpSessions.put(headerNonces[0], new HTTPProviderSessions(headerNonces[0]));
			}
		}

		return is401;
    }
    
}
