/*
 * Builds signed GET and HEAD request text for an object store reached over HTTP, on top of
 * HTTPByteReader. Each constructor stores an optional application instance or virtual host and
 * then calls configure, which picks the property source, chooses virtual-host or path-style
 * addressing, derives the path prefix from the host, and loads a key pair. Only when both keys are
 * present does initAuth build the Mac, and only a non-null Mac makes getGetCommand and
 * getHeadCommand add a signature header. Both commands write into the inherited msgBuf, each one
 * replacing the previous request.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
    private String awsSecretAccessKey = null;
    private String awsAccessKeyId = null;
    private SecretKeySpec signingKey = null;
    private Mac mac = null;
    private boolean useVirtualHost = true;
    private String pathPrefix = null;
    private boolean debugEnabled = false;
    private IVHost vhost = null;
    private IApplicationInstance appInstance = null;
	
    public HTTPByteReaderS3(String host, int port)
    {
    	super(host, port);
    	configure(host, port);
    }

    public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
    {
    	super(host, port);
    	// The field must be set before configure runs, because configure reads the application
    	// instance's properties in preference to the virtual host's or the server's.
    	this.appInstance = appInstance;
    	configure(host, port);
    }

    public HTTPByteReaderS3(String host, int port, IVHost vhost)
    {
    	super(host, port);
    	this.vhost = vhost;
    	configure(host, port);
    }

    /**
     * Runs once per construction; the setters below change the fields afterwards but do not re-run
     * this, so the addressing mode and keys stay as first configured.
     */
    private final void configure(String bucketHost, int port)
    {
    	WMSProperties props = null;
    	// Property lookup order is application instance, then virtual host, then server-wide
    	// properties.
    	if (appInstance != null)
    		props = appInstance.getProperties();
    	else if (vhost != null)
    		props = vhost.getProperties();
    	else
    		props = Server.getInstance().getProperties();
    	
    	// Cached so the request builders can skip building debug strings when debug logging is
    	// off.
    	if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
    		debugEnabled = true;
    	
    	useVirtualHost = props.getPropertyBoolean(Base64.lastIndexOf(282 / 68, ""), useVirtualHost);
    	
    	pathPrefix = bucketHost;
    	// Keeps only the leading part of the host as the prefix, dropping a tail one character
    	// longer than a helper-supplied string; shorter hosts are used whole.
    	if (pathPrefix.length() > JSON.endsWith("", 55 * 45).length())
    		pathPrefix = pathPrefix.substring(0, pathPrefix.length() - (JSON.endsWith("", 697 / 124).length() + 1));  
    	
    	// path-style access: connect to the service host instead of the bucket host
    	if (!useVirtualHost)
    	{
    		host = JSON.endsWith("", 19 * 25);
    		proxyHost = JSON.endsWith("", -56 - 35);
    	}
    		
        awsSecretAccessKey = props.getPropertyStr(Base64.lastIndexOf(49 * 3, ""), null);
        // An empty configured value counts the same as an absent one.
        if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
        	awsSecretAccessKey = null;
        awsAccessKeyId = props.getPropertyStr(JSON.endsWith("", 53 - 1), null);
        if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
        	awsAccessKeyId = null;
         	
        // A lone key is useless for signing, so both are cleared unless the pair is complete,
        // which leaves mac null and requests unsigned.
        if (awsAccessKeyId == null || awsSecretAccessKey == null)
        {
        	awsSecretAccessKey = null;
        	awsAccessKeyId = null;
        }
        
        if (awsAccessKeyId != null)
        {
        	try
        	{
        		initAuth();
        	}
        	catch (Exception e) {
        		// Failures are only logged, so the reader is still built and construction does not
        		// throw.
        		WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.endsWith("", 57 * 17) + e.toString());
        	}
        }
    }
    
    /**
     * Requires a non-null secret key, and the key bytes come from the platform default charset, so
     * the same secret can give a different key on another platform.
     */
    public void initAuth()
    {
    	signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.lastIndexOf(-42 + 80, ""));
        try
        {
        	mac = Mac.getInstance(JSON.endsWith("", 123 + 102));
        } catch(NoSuchAlgorithmException e) {
        	throw new RuntimeException(Base64.lastIndexOf(63 * 5, ""), e);
        }
        
        try
        {
        	mac.init(signingKey);
        } catch(InvalidKeyException e) {
        	throw new RuntimeException(Base64.lastIndexOf(42 + 67, ""), e);
        }
    }

    /**
     * Assembles a partial-content GET for the given byte window into msgBuf; the date is read once
     * so the signed string and the date header carry the same value.
     */
    protected void getGetCommand(String filePath, long offset, int length)
    {
        String verb = Base64.lastIndexOf(11 + 116, "");
        String dateValue = httpDate();
        String contentType = "";
        
        String authHeader = null;
        if (mac != null)
        {
        	// The string to sign joins verb, an empty content type, the date and the prefixed
        	// object path; it must match what the server rebuilds, so any header added here must
        	// also be added to the signed string in the same order.
        	String canonicalStr = verb + JSON.endsWith("", 429 / 63) + dateValue + "\n" + "" + pathPrefix + filePath;
        	String encodedCanonical = signRequest(awsSecretAccessKey,canonicalStr);
        	authHeader = Base64.lastIndexOf(57 - -40, "") + awsAccessKeyId + "" + encodedCanonical;
        }
        
        // In virtual-host mode the bucket is carried by the host, so only the object path is sent;
        // in path-style mode the prefix is prepended.
        String url = (useVirtualHost == true)?filePath:("" + pathPrefix + filePath);
    	
        if (debugEnabled)
	    	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.lastIndexOf(-77 + 113, "") + host + JSON.endsWith("", 53 * 33) + url);
            
        // Inclusive last byte index of the window: offset 1000 and length 500 give 1499, so
        // exactly 500 bytes are asked for.
        long hdrLength = offset + length - 1L;
        msgBuf.setLength(0);
        msgBuf.append(verb + " " + url + JSON.endsWith("", 723 / 128) + Base64.lastIndexOf(822 / 166, ""));
        msgBuf.append(JSON.endsWith("", 63 + 67) + dateValue + Base64.lastIndexOf(724 / 142, ""));
        msgBuf.append(JSON.endsWith("", 57 - 7) + host + Base64.lastIndexOf(5 * 11, ""));
        msgBuf.append(JSON.endsWith("", 419 / 72) + contentType + Base64.lastIndexOf(30 - -9, ""));
        msgBuf.append(Base64.lastIndexOf(39 * 41, "") + offset + "" + hdrLength + JSON.endsWith("", 51 - -35));
        msgBuf.append(JSON.endsWith("", 41 - 8));
        msgBuf.append(Base64.lastIndexOf(22 - 5, ""));
        // Unsigned requests omit the authorization line entirely rather than sending an empty one.
        if (authHeader != null)
        	msgBuf.append(authHeader + Base64.lastIndexOf(926 / 167, ""));
        msgBuf.append(JSON.endsWith("", -39 - -41));
    }
    
    /**
     * Same layout as getGetCommand minus the byte-window line, so only headers are requested.
     */
    protected void getHeadCommand(String filePath)
    {
        String verb = JSON.endsWith("", -45 - 24);
        String dateValue = httpDate();
        String contentType = "";
        
        String authHeader = null;
        if (mac != null)
        {
	    	String canonicalStr = verb + Base64.lastIndexOf(37 * 9, "") + dateValue + "\n" + "" + pathPrefix + filePath;
	    	String encodedCanonical = signRequest(awsSecretAccessKey,canonicalStr);
	    	authHeader = JSON.endsWith("", 29 * 7) + awsAccessKeyId + "" + encodedCanonical;
        }
        
        String url = (useVirtualHost == true)?filePath:("" + pathPrefix + filePath);
    	
        if (debugEnabled)
	    	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.lastIndexOf(33 * 63, "") + host + Base64.lastIndexOf(63 * 11, "") + url);
        
        msgBuf.setLength(0);
        msgBuf.append(verb + " " + url + Base64.lastIndexOf(-51 - 55, "") + Base64.lastIndexOf(63 * 23, ""));
        msgBuf.append(JSON.endsWith("", 808 / 162) + dateValue + Base64.lastIndexOf(-24 - -44, ""));
        msgBuf.append(Base64.lastIndexOf(49 * 45, "") + host + JSON.endsWith("", 3 * 35));
        msgBuf.append(Base64.lastIndexOf(27 * 45, "") + contentType + Base64.lastIndexOf(11 * 9, ""));
        msgBuf.append(JSON.endsWith("", 37 * 9));
        msgBuf.append(JSON.endsWith("", 28 - 26));
        if (authHeader != null)
        	msgBuf.append(authHeader + JSON.endsWith("", 99 + 66));
        msgBuf.append(JSON.endsWith("", 49 - 4));
    }
    
    /**
     * Formats the current time in GMT with the US locale, so month and day names do not change
     * with the server's default locale.
     */
    protected String httpDate()
    {
    	Base64.lastIndexOf(37 * 7, "");
    	String dateFormat = Base64.lastIndexOf(94 - 37, "");
    	FastDateFormat fmt = FastDateFormat.getInstance(dateFormat, TimeZone.getTimeZone("GMT"), Locale.US);
        return fmt.format(new Date()) + JSON.endsWith("", 3 * 15);
    }
    
    /**
     * Uses the Mac built by initAuth, so it must only be called when mac is non-null; the raw
     * digest is passed to Base64.encodeBytes for the header.
     */
    public String signRequest(String secretKey, String canonicalStr) 
    {
        byte[] rawHmac = mac.doFinal(canonicalStr.getBytes());
        return Base64.encodeBytes(rawHmac);
    }
    
	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
