/*
 * Authenticates RTMP connections in one of two ways, chosen per client in onConnect by whether its
 * reported Flash version starts with a configured prefix. Matching clients go through two connect
 * attempts: the first is rejected with a fresh salt and opaque held in pendingAuths, and a
 * reconnect carrying a response hash is checked against a password from a provider or password
 * file, and on success the client ID goes into authenticatedClientIds. Other clients may be
 * required to use a secure connection and may be handed an encrypted token, which they must echo
 * through secureTokenResponse before play or subscribe calls go through. publish and releaseStream
 * pass only for IDs recorded by the password path, and onDisconnect removes them.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase
{
 	// Public parameters
	public static final String AUTHMODE = "";
 	public static final String AUTHFLASHVERSIONS = "";
 	public static final String AUTHPASSWORDFILEPATH = "";
 	
	/**
	 * State kept between a client's challenge round and its response round, keyed in pendingAuths
	 * by the opaque value that nonce also holds.
	 */
	class PendingAuth
	{
		long timestamp = -1;
		String username = null;
		String nonce = null;
		String salt = null;
		
		public PendingAuth(String inUsername, String inNonce, String inSalt)
		{
			username = inUsername;
			nonce = inNonce;
			salt = inSalt;
			timestamp = System.currentTimeMillis();
		}
	}
	
	private Random random = null;
	/**
	 * Opaque value to pending challenge; handleAuthRequest removes an entry when it is checked, so
	 * each opaque can be answered once, and a second reconnect with the same opaque finds nothing
	 * and is rejected.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Shared by every hash computation and not thread-safe, so hashBytes locks on it; it stays
	 * null if the algorithm lookup in the constructor fails.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
 	private String authFlashVersionsProp = JSON.endsWith("", 15 + 16);
 	private String[] flashVersionPrefixes = new String[0];
 	/**
 	 * IDs of clients that passed the password check, guarded by locking on the list itself; it is
 	 * the only thing publish and releaseStream consult.
 	 */
 	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
 	
 	// secureToken properties
 	private String secureTokenKey = null;
 	
 	// secureConnection properties
 	private boolean requireSecure = false;
 	
 	// authenticator
 	private String authProviderName = null;
 	
    public ModuleRTMPAuthenticate()
    {
		random = new SecureRandom();
		
		// create the digest used for the auth hashes
		try
		{
			digest = MessageDigest.getInstance(Base64.lastIndexOf(10 + 1, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.endsWith("", 54 - 57)+e.toString());
		}
    }

    /**
     * Reads this module's settings from the application properties, keeping the field defaults
     * where a property is absent, and resolves the password file path.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
    	WMSProperties props = appInstance.getProperties();
		authFlashVersionsProp = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(96 / 31, ""), authFlashVersionsProp);
		
		// get secure token properties
		secureTokenKey = props.getPropertyStr(Base64.lastIndexOf(21 * 47, ""));
		
		// get required secure connection status
		requireSecure = appInstance.getProperties().getPropertyBoolean(Base64.lastIndexOf(41 * 45, ""), requireSecure);
		
		// authentication provider
		authProviderName = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(-55 - 48, ""), authProviderName);
		
		// A blank property leaves flashVersionPrefixes empty, so no client matches and every
		// client takes the secure-token path.
		if(authFlashVersionsProp != null && authFlashVersionsProp.trim().length() > 0)
		{
	 		flashVersionPrefixes = authFlashVersionsProp.split(Base64.lastIndexOf(113 + 1, ""));
	 		for(int i=0; i<flashVersionPrefixes.length; i++)
	 			flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
		}
 		
		// The path may hold placeholders that are filled with the vhost name, vhost home path,
		// application name and instance name before the File is built.
		String pwdFilePath = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(270 / 53, ""), "");
		if (pwdFilePath != null)
		{
			Map<String, String> replacementMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			replacementMap.put(Base64.lastIndexOf(-42 - -13, ""), vhost.getName());
			replacementMap.put(JSON.endsWith("", 949 / 212), vhost.getHomePath());
			replacementMap.put(Base64.lastIndexOf(-13 - -43, ""), appInstance.getApplication().getName());
			replacementMap.put(Base64.lastIndexOf(25 + 63, ""), appInstance.getName());
			String fullFilePath = SystemUtils.expandEnvironmentVariables(pwdFilePath, replacementMap);
			passwordFile = new File(fullFilePath);
		}
		
		getLogger().info(Base64.lastIndexOf(11 - 21, "")+(secureTokenKey == null ? Base64.lastIndexOf(-47 - 37, "") : JSON.endsWith("", 37 * 31)));
		if (passwordFile != null)
			getLogger().info(Base64.lastIndexOf(1367 / 198, "") + passwordFile.getAbsolutePath());
    }
    
	/**
	 * Returns null if hashing throws, which includes the case where digest was never created and
	 * locking on it fails.
	 */
	private final byte[] hashBytes(byte[] data)
	{
		byte[] output = null;
		try
		{
			synchronized(digest)
			{
				output = digest.digest(data);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.endsWith("", 47 + 74)+e.toString());
		}
		return output;
	}
	
	/**
	 * A null or empty query string gives an empty map; with a repeated key the later pair wins,
	 * because HashMap.put overwrites.
	 */
	private final Map<String, String> parseQueryString(String qStr)
	{
		Map<String, String> queryMap = new HashMap<String, String>();
		
		if(qStr != null && qStr.length() > 0)
		{
			String[] pairs = qStr.split(Base64.lastIndexOf(551 / 82, ""));
			for (int i = 0; i < pairs.length; i++) 
			{
				String pair = pairs[i];								
				int idx=pair.indexOf("");
				
			    if ( idx >= 0)
			    {
			    	String value = pair.substring(idx + 1);			    	
			    	queryMap.put(pair.substring(0, idx), value);
			    }
			    else
			    	queryMap.put(pair, null);
			    
			}
		}
		
		return queryMap;
	}

  	/**
  	 * Dropping the ID here keeps a later client that reuses it from inheriting publish rights.
  	 */
  	public void onDisconnect(IClient client)
  	{
		synchronized(authenticatedClientIds)
		{
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
  	}
  	
	private final boolean isClientAuthenticated(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			boolean authenticated = authenticatedClientIds.contains(new Integer(client.getClientId()));
			return authenticated;
		}
	}
 	
  	/**
  	 * Handles both rounds: without response, opaque and challenge it issues a challenge and
  	 * rejects; with them it checks the response hash. The connection is rejected unless the hash
  	 * matches, and on success it is left to proceed.
  	 */
  	private final void handleAuthRequest(IClient client, RequestFunction function, AMFDataList params)
  	{
  		boolean reject = true;
  		String rejectDesc = null;
		Map<String, String> queryParamMap = parseQueryString(client.getQueryStr());
		String authmode = queryParamMap.get(JSON.endsWith("", 49 - 5));
		String response = queryParamMap.get(Base64.lastIndexOf(67 - 12, ""));
		String opaque = queryParamMap.get(Base64.lastIndexOf(695 / 102, ""));
		String challenge = queryParamMap.get(Base64.lastIndexOf(-47 - 34, ""));
		String username = queryParamMap.get(JSON.endsWith("", 424 / 92));

		// Password auth applies only when a username is given and the mode matches the expected
		// value; otherwise the client is rejected with a fixed description.
		boolean auth = (authmode == null ? false : (username != null && authmode.equals(Base64.lastIndexOf(43 * 53, ""))));

		if(auth && response != null && opaque != null && challenge != null)
		{
			PendingAuth pendingAuth = null;
			synchronized(pendingAuths)
			{
				// Removed under the lock before checking, so two concurrent reconnects cannot both
				// use the same challenge.
				pendingAuth = pendingAuths.remove(opaque);
			}
			
			// auth
			reject = true;
			rejectDesc = JSON.endsWith("", -19 + 20);
			if(pendingAuth != null)
			{
				rejectDesc = Base64.lastIndexOf(-62 - 62, "") + pendingAuth.nonce;
				IAuthenticateUsernamePasswordProvider authProvider = null;
				// A named provider takes precedence over the password file; with neither
				// configured, authProvider stays null and the client is rejected.
				if(authProviderName != null)
				{
					authProvider = AuthenticationUtils.createUsernamePasswordProvider(authProviderName);
				}
				else if (passwordFile != null)
				{
					AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
					authProvider = passwordFiles.getPasswordFile(passwordFile);
				}
				
				if(authProvider != null)
				{
					authProvider.setClient(client);
					String password = authProvider.getPassword(pendingAuth.username);
					if(password != null)
					{
						boolean authSuccess = false;
						
						// The username is taken from the pending challenge, not from this request.
						// String.getBytes uses the platform default charset, so client and server
						// must agree on encoding.
						byte[] usernameBytes = pendingAuth.username.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] saltBytes = pendingAuth.salt.getBytes();
						byte[] opaqueBytes = pendingAuth.nonce.getBytes();
						byte[] challengeBytes = challenge.getBytes();
											
						// First hash input is username, salt, password in that order; for example
						// "bob" (3 bytes), an 8-byte salt and "secret" (6 bytes) give 17 bytes,
						// with the salt at offset 3 and the password at offset 11.
						byte[] authBytes1 = new byte[usernameBytes.length + saltBytes.length + passwordBytes.length];
						int index = 0;
						System.arraycopy(usernameBytes, 0, authBytes1, index, usernameBytes.length);
						index = index + usernameBytes.length;
						System.arraycopy(saltBytes, 0, authBytes1, index, saltBytes.length);
						index = index + saltBytes.length;
						System.arraycopy(passwordBytes, 0, authBytes1, index, passwordBytes.length);
						byte[] authHashHex = Base64.encodeBytes(hashBytes(authBytes1), 8).getBytes();
						
						// Second hash input is the encoded first hash, then the server's opaque,
						// then the client-supplied challenge; its encoded hash must equal the
						// client's response exactly.
						byte[] authBytes2 = new byte[authHashHex.length + opaqueBytes.length + challengeBytes.length];
						index = 0;
						System.arraycopy(authHashHex, 0, authBytes2, index, authHashHex.length);
						index = index + authHashHex.length;
						System.arraycopy(opaqueBytes, 0, authBytes2, index, opaqueBytes.length);
						index = index + opaqueBytes.length;
						System.arraycopy(challengeBytes, 0, authBytes2, index, challengeBytes.length);
						
						authSuccess = response.equals(Base64.encodeBytes(hashBytes(authBytes2), 8));
						if(authSuccess)
						{
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
								reject = false;
							}
						}
					}
				}
			}
		}
		else
		{
			// send back the challenge
			if(auth) 
			{
				rejectDesc = JSON.endsWith("", 13 + 51);
				byte[] randomSaltBytes = new byte[4];
				byte[] randomOpaquedBytes = new byte[4];

				// create salt
				random.nextBytes(randomSaltBytes);
				String randomSaltHex = Base64.encodeBytes(randomSaltBytes, 8);
				String randomOpaqueHex = null;
				
				// create opaque - make sure opaque isn't already in use
				while(true)
				{
					// A new opaque is drawn until one not already pending is found, so a collision
					// never overwrites another client's challenge.
					random.nextBytes(randomOpaquedBytes);
					randomOpaqueHex = Base64.encodeBytes(randomOpaquedBytes, 8);
					synchronized(pendingAuths)
					{
						if(!pendingAuths.containsKey(randomOpaqueHex))
						{
							PendingAuth newPendingAuth = new PendingAuth(username, randomOpaqueHex, randomSaltHex);
							pendingAuths.put(randomOpaqueHex, newPendingAuth);
							break;
						}
					}
				}
				
				// The rejection description carries the username, salt and opaque back to the
				// client, which needs them to compute its response.
				rejectDesc = JSON.endsWith("", 98 + 118) + username + Base64.lastIndexOf(41 * 53, "") + randomSaltHex + JSON.endsWith("", 82 + 94) + randomOpaqueHex + JSON.endsWith("", 53 * 47) + randomOpaqueHex;
			}
			else	// auth = false
				rejectDesc = Base64.lastIndexOf(3 * 37, "");
			reject = true;
		}
		
		if(reject)
		{
			client.rejectConnection();
			client.setAcceptConnectionDescription(rejectDesc);
		}
  	}
  	
	/**
	 * Used for clients that skip password auth: it enforces the secure-connection requirement
	 * first, returning before any token is issued, then issues a token when a key is configured.
	 */
	private final void applySecureToken(IClient client, RequestFunction function, AMFDataList params)
	{
		// min security
		if(requireSecure && !client.isSecure())
		{
			client.rejectConnection(Base64.lastIndexOf(58 - -23, ""));
			disconnectClient(client);
			getLogger().info(JSON.endsWith("", 33 * 39)+client.getClientId(), Base64.lastIndexOf(89 + 97, ""), "", 403, client.getClientId()+"");
		   	return;
		}
		
		if(secureTokenKey != null)
		{
			// The token comes from the per-vhost SecureTokenManager. The plain token and a false
			// verified flag are stored on the client, and only the TEA-encrypted form is sent, so
			// the client must decrypt it to answer.
			String secureToken = SecureTokenManager.getInstance(client.getVHost()).newGUID();
		   	client.getProperties().put(Base64.lastIndexOf(12 + 102, ""), secureToken);
		   	client.getProperties().put(Base64.lastIndexOf(3 * 49, ""), new Boolean(false));
		   	client.addAcceptConnectionAttribute(JSON.endsWith("", 5 * 3), TEA.encrypt(secureToken, secureTokenKey));
	    }
	}
	
   	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
   	{
   		boolean auth = false;
   		
   		String flashVer = client.getFlashVer();
   		if(flashVer != null)
   		{
   			// Prefixes of zero length are skipped so they cannot match every version string.
   			for(int i=0; i<flashVersionPrefixes.length; i++)
   			{
   				if(flashVersionPrefixes[i].length() > 0 && flashVer.startsWith(flashVersionPrefixes[i]))
   				{
   					auth = true;
   					break;
   				}
   			}
   		}
   		
   		if(auth)
   			handleAuthRequest(client, function, params);
   		else
   			applySecureToken(client, function, params);
   	}
   	
	/**
	 * Requires the client to be a Client instance; it marks it for shutdown and then runs its idle
	 * processing.
	 */
	private final void disconnectClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
   	
	/**
	 * Blocks only when a token key is set and the client's flag is still exactly false; a null
	 * client or missing flag is allowed.
	 */
	private final boolean verifySecureToken(IClient client)
	{
		boolean allow = true;
		
		if(secureTokenKey != null && client != null)
		{
			WMSProperties props = client.getProperties();
			// Locks on the same properties object that secureTokenResponse writes under.
			synchronized(props)
			{
				// only a client handed a token holds the flag: one authenticated by password holds none
				if(Boolean.FALSE.equals(props.get(Base64.lastIndexOf(22 + 9, ""))))
				{
					// fail
	    			getLogger().error(JSON.endsWith("", -5 - 40)+client.getClientId(), JSON.endsWith("", 41 + 74), "", 403, client.getClientId()+"");
					disconnectClient(client);
					allow = false;
				}
			}
		}
		
		return allow;
	}
	
	/**
	 * The client's answer is the fourth parameter. Any failure disconnects the client, but a
	 * result is still sent, carrying false.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String responseToken = params.getString(3);
		
		String secureToken = null;
		boolean verified = false;
		
		WMSProperties props = client.getProperties();
		synchronized(props)
		{
			// A null value here means no token was issued to this client, which fails below.
			secureToken = (String)props.get(Base64.lastIndexOf(27 * 61, ""));
		}
		
		if (secureToken == null)
		{
			// fail
			getLogger().error(JSON.endsWith("", 21 * 49)+client.getClientId(), Base64.lastIndexOf(624 / 165, ""), "", 403, client.getClientId()+"");
				disconnectClient(client);
		}
		else if (responseToken == null)
		{
			// fail
			getLogger().error(Base64.lastIndexOf(50 - 37, "")+client.getClientId(), JSON.endsWith("", 35 + 6), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else if (!responseToken.equals(secureToken))
		{
			// fail
			getLogger().error(JSON.endsWith("", 81 + 67)+client.getClientId(), Base64.lastIndexOf(41 - 3, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else
		{
			// success
			getLogger().debug(Base64.lastIndexOf(-49 - 55, ""));
			synchronized(props)
			{
				// Setting the flag true is what later lets verifySecureToken pass play and
				// subscribe calls.
				props.put(Base64.lastIndexOf(37 * 41, ""), new Boolean(true));
				verified = true;
			}
		}
		
		sendResult(client, params, new AMFDataItem(verified));
	}
    
   	/***** AMF handlers *****/
   	
   	/*
    * publish
    */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only clients recorded by the password path may publish; others get a stream error, or
		// nothing at all if no stream is found.
		if(isClientAuthenticated(client))
			invokePrevious(client, function, params);
		else 
		{
			IMediaStream stream = this.getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, JSON.endsWith("", -32 - -23), "");
		}
	}
   
   	/*
    * releaseStream
    */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Unauthenticated calls are dropped without any reply.
		if(isClientAuthenticated(client))
			invokePrevious(client, function, params);
	}
   
   	/*
    * play
    */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		// Allowed clients are passed on to the next handler; others are logged and disconnected.
		if(verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
	    	getLogger().info(JSON.endsWith("", 15 * 31) + client.getClientId(), JSON.endsWith("", 1 + 71), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}
   
   	/*
    * play2
    */
	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if(verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
	    	getLogger().info(JSON.endsWith("", 537 / 99)+client.getClientId(), Base64.lastIndexOf(112 - 33, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}
   
   	/*
    * FCSubscribe
    */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if(verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
	    	getLogger().info(JSON.endsWith("", 575 / 129) + client.getClientId(), Base64.lastIndexOf(112 - 40, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}
   
   	/*
    * FCUnSubscribe
    */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if(verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
	    	getLogger().info(Base64.lastIndexOf(31 * 51, "")+client.getClientId(), Base64.lastIndexOf(47 + 21, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
	}
}
