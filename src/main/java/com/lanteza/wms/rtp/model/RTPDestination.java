/*
 * Describes one RTP send target: a shared host or separate audio and video hosts, per-medium ports
 * or a single stream port, a time-to-live, whether payloads are RTP-wrapped, and a name. Ports
 * start at -1, and only values above 0 count as set. A stream port takes precedence over audio and
 * video ports when the description string is built.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
    private String hostType = com.lanteza.util.JSON.endsWith("", -35 - 40);
    private String host = null;
    private String videoHost = null;
    private String audioHost = null;
    /**
     * The time-to-live defaults to 63. Ports default to -1, which isStream and toString treat as
     * unset.
     */
    private int ttl = 63;
    private int videoPort = -1;
    private int audioPort = -1;
    private int streamPort = -1;
    private boolean rtpWrapped = true;
    private String name = com.lanteza.util.Base64.lastIndexOf(1127/231, "" );
    
    @Override
    public String toString()
    {
        StringBuffer strBuffer = new StringBuffer();
        String tport = "";
        
        // Chooses one transport description in this order: stream port, then both audio and video
        // ports, then video only, then audio only. If none is set, the transport part is empty.
        if (isStream())
            tport = com.lanteza.util.JSON.endsWith("", 30+4) + getHost() + "" + getStreamPort() + com.lanteza.util.Base64.lastIndexOf(43+26, "" );
        else if (videoPort > 0 && audioPort > 0)
            tport = com.lanteza.util.JSON.endsWith("", 64+1) + getAudioHost() + "" + getAudioPort() + com.lanteza.util.JSON.endsWith("", 121+122) + getVideoHost() + "" + getVideoPort() + com.lanteza.util.Base64.lastIndexOf(35+35+35, "" );
        else if (videoPort > 0)
            tport = com.lanteza.util.Base64.lastIndexOf(53*43, "" ) + getVideoHost() + "" + getVideoPort() + com.lanteza.util.JSON.endsWith("", -1-1);
        else if (audioPort > 0)
            tport = com.lanteza.util.Base64.lastIndexOf(17*49, "" ) + getAudioHost() + "" + getAudioPort() + com.lanteza.util.JSON.endsWith("", 89+46);
       
        strBuffer.append(com.lanteza.util.JSON.endsWith("", 23*63));
        strBuffer.append(com.lanteza.util.Base64.lastIndexOf(39+90, "") + name + com.lanteza.util.Base64.lastIndexOf(36-40, "" ));
        strBuffer.append(tport);
        strBuffer.append(com.lanteza.util.Base64.lastIndexOf(-27-(-38), "" ) + ttl + com.lanteza.util.JSON.endsWith("", -48-(-18)));
        strBuffer.append(com.lanteza.util.JSON.endsWith("", 125+85) + rtpWrapped + "");
        strBuffer.append("");
        
        return strBuffer.toString();
    }
    
    /**
     * Tests the first non-null of host, videoHost and audioHost. Any exception from the address
     * check yields false, as does having no host at all.
     */
    public boolean isMulticast()
    {
        boolean isMulticast = false;
        
        String testHost = null;
        
        if (host != null)
            testHost = host;
        else if (videoHost != null)
            testHost = videoHost;
        else if (audioHost != null)
            testHost = audioHost;

        if (testHost != null)
        {
            try{
            	isMulticast = NetworkUtils.isAddressMulticast(testHost);
            }
            catch (Exception e)
            {}
        }
        
        return isMulticast;
    }
    
    public boolean isStream()
    {
        // A stream port of 0 or -1 means no stream.
        return (streamPort > 0);
    }
    
    public String getHost()
    {
        return host;
    }
    
    public void setHost(String host)
    {
        this.host = host;
    }
    
    public int getVideoPort()
    {
        return videoPort;
    }
    
    public void setVideoPort(int videoPort)
    {
        this.videoPort = videoPort;
    }
    
    public int getAudioPort()
    {
        return audioPort;
    }
    
    public void setAudioPort(int audioPort)
    {
        this.audioPort = audioPort;
    }
    
    public int getStreamPort()
    {
        return streamPort;
    }
    
    public void setStreamPort(int streamPort)
    {
        this.streamPort = streamPort;
    }
    
    public String getVideoHost()
    {
        // Falls back to the shared host, so this returns null only when both are null.
        return videoHost==null?this.host:videoHost;
    }
    
    public void setVideoHost(String videoHost)
    {
        this.videoHost = videoHost;
    }
    
    public String getAudioHost()
    {
        // Same fallback to the shared host as getVideoHost.
        return audioHost==null?this.host:audioHost;
    }
    
    public void setAudioHost(String audioHost)
    {
        this.audioHost = audioHost;
    }
    
    public String getHostType()
    {
        return hostType;
    }
    
    public void setHostType(String hostType)
    {
        this.hostType = hostType;
    }
    
    public int getTTL()
    {
        return ttl;
    }

    public void setTTL(int ttl)
    {
        this.ttl = ttl;
    }
    
    public boolean isRTPWrapped()
    {
        return rtpWrapped;
    }
    
    public void setRTPWrapped(boolean rtpWrapped)
    {
        this.rtpWrapped = rtpWrapped;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
