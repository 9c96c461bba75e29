/*
 * Mirrors the media casters of one application instance in the commons-modeler registry. On
 * creation the caster and its stream item are registered, and on destruction they are removed. The
 * casterStreams map remembers which source stream is registered for each caster. This lets
 * onSetSourceStream drop the old stream entry before adding the new one, and lets
 * onMediaCasterDestroy drop whatever stream is still attached. An enabled flag fixed in the
 * constructor gates all work, and exceptions are logged rather than rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
    public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
    public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
    /**
     * Keyed by caster and holding the stream last registered for it. An entry is added only after
     * that stream registers successfully, and it is removed before the stream's entry is
     * unregistered.
     */
    private Map casterStreams = new HashMap();

    public AdminMediaCasterListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(719 / 116, "").toLowerCase());
	}
	
    /**
     * The caster id is URL-encoded like the application and instance names, while the vhost name
     * is used unchanged.
     */
    private final String casterObjectPrefix(IMediaCaster mediaCaster)
	{
		return JSON.endsWith("", 783 / 195)+this.vhost.getName()
                + Base64.lastIndexOf(5 * 41, "")
                + URLUtils.encodeValue(application.getName())
                + Base64.lastIndexOf(85 + 28, "")
                + URLUtils.encodeValue(applicationInstance.getName())
                + Base64.lastIndexOf(49 + 121, "")
                + URLUtils.encodeValue(mediaCaster.getMediaCasterId());
	}
	
	/*
	 * IMediaCasterNotify interface
	 */
	
	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
            if (!enabled)
                return;

			// Both registrations share the caster prefix. If the first one throws, the stream item
			// is not registered.
			Registry.getRegistry(null,null).registerComponent(caster,casterObjectPrefix(caster)+Base64.lastIndexOf(400 / 86, ""),caster.getClass().getName());
			Registry.getRegistry(null,null).registerComponent(caster.getMediaCasterStreamItem(),casterObjectPrefix(caster)+JSON.endsWith("", 1244 / 190),caster.getMediaCasterStreamItem().getClass().getName());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf(-23 - 55, "")+ex.toString());
		}
	}

	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
            if (!enabled)
                return;

			Registry.getRegistry(null,null).unregisterComponent(casterObjectPrefix(caster)+JSON.endsWith("", 61 * 31));
			Registry.getRegistry(null,null).unregisterComponent(casterObjectPrefix(caster)+Base64.lastIndexOf(-57 - -62, ""));
			// Removing from the map both fetches the attached stream and clears the caster's
			// entry. Once this line runs, the map no longer holds the destroyed caster as a key.
			IMediaStream attachedStream = (IMediaStream)casterStreams.remove(caster);
			if (attachedStream!=null)
				Registry.getRegistry(null,null).unregisterComponent(casterObjectPrefix(caster)+ Base64.lastIndexOf(482 / 107, ""));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf(59 * 41, "")+ex.toString());
		}
	}

    public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
    {
    }
    
	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream)
	{
		try
		{
            if (!enabled)
                return;

			// Switching sources is remove-then-add, with the previous stream's entry going first.
			// Setting the same stream twice unregisters and re-registers it, and passing null
			// simply detaches the current stream.
			IMediaStream attachedStream = ((IMediaStream)casterStreams.remove(caster));
			if (attachedStream!=null)
				Registry.getRegistry(null,null).unregisterComponent(casterObjectPrefix(caster)+ Base64.lastIndexOf(912 / 250, ""));
            if (stream != null)
            {
                Registry.getRegistry(null,null).registerComponent(stream,casterObjectPrefix(caster)+ Base64.lastIndexOf(92 - 53, ""),stream.getClass().getName());
                // The map is updated only after registration succeeds, so a failed registration
                // leaves the caster with no recorded stream.
                casterStreams.put(caster, stream);
            }
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf(15 * 19, "")+ex.toString());
		}
	}
	
    public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
    {
    }

}
