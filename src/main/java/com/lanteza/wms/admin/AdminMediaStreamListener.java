/*
 * Registers each media stream of one application instance in the commons-modeler registry, along
 * with its I/O performance counter, its properties and its player when it has one. It unregisters
 * them all when the stream is destroyed. Names come from streamObjectPrefix, which identifies the
 * stream by its client id and source value under the vhost, application and instance. An enabled
 * flag read once in the constructor gates both hooks, and errors are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
    public static final String MEDIASTREAM_OBJECTNAME = "";
    public static final String MEDIASTREAM_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
    
    public AdminMediaStreamListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
        this.applicationInstance = applicationInstance;
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(41 * 47, "").toLowerCase());
	}
	
	/**
	 * The tail is the client id followed directly by the string form of the source value, with no
	 * separator. For example, client id 7 and source 2 give 72, and a stream without a client
	 * gives just 2.
	 */
	private final String streamObjectPrefix(IMediaStream stream)
	{
        String clientObjectName = stream.getSrc()+"";
        IClient client = stream.getClient();
        if (client!=null)
            clientObjectName=client.getClientId()+""+clientObjectName;
        
		return Base64.lastIndexOf(67 + 119, "")+this.vhost.getName()
			   + JSON.endsWith("", 21 * 19)+URLUtils.encodeValue(application.getName()) + Base64.lastIndexOf(879 / 231, "")+URLUtils.encodeValue(applicationInstance.getName()) + JSON.endsWith("", 11 * 55)+clientObjectName;
	}
	
	/*
	 * IMediaStreamNotify interface
	 */

	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
            if (!enabled)
                return;

			// The prefix is computed once and reused for every component of this stream.
			String streamObject = streamObjectPrefix(stream);
			Registry.getRegistry(null,null).registerComponent(stream,streamObject+Base64.lastIndexOf(101 + 126, ""),stream.getClass().getName());
			Registry.getRegistry(null,null).registerComponent(stream.getMediaIOPerformance(),streamObject+JSON.endsWith("", 15 * 59),stream.getMediaIOPerformance().getClass().getName());
			Registry.getRegistry(null,null).registerComponent(stream.getProperties(),streamObject+ JSON.endsWith("", 9 * 39),stream.getProperties().getClass().getName());
			IMediaStreamPlay player = stream.getPlayer();
			// A stream without a player at creation gets no player entry.
			if (player!=null)
				Registry.getRegistry(null,null).registerComponent(player,streamObject+ Base64.lastIndexOf(13 + 4, ""),player.getClass().getName());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.endsWith("", 40 + 19)+ex.toString());
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
            if (!enabled)
                return;

			// The prefix is recomputed from the stream's state at destroy time, so the names
			// depend on its client and source at that moment, not at creation.
			String streamObject = streamObjectPrefix(stream);
			Registry.getRegistry(null,null).unregisterComponent(streamObject+Base64.lastIndexOf(718 / 107, ""));
			Registry.getRegistry(null,null).unregisterComponent(streamObject+JSON.endsWith("", 21 - 14));
			Registry.getRegistry(null,null).unregisterComponent(streamObject+JSON.endsWith("", -53 - -30));
			// The player check is made again here instead of being remembered from creation.
			if (stream.getPlayer()!=null)
				Registry.getRegistry(null,null).unregisterComponent(streamObject+JSON.endsWith("", 33 - 26));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.lastIndexOf(29 * 55, "")+ex.toString());
		}
	}
}
