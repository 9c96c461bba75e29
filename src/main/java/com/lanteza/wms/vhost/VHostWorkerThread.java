/*
 * A thread that carries the current host, client and application instance, used to route logging
 * for the work it runs. If no host is given at construction, the thread owns its host slot:
 * setClient fills it from the client, and reset or clear empties it again. A host passed in at
 * construction survives both. getLogContext caches a label built from this context, and setClient
 * and setAppInstance drop the cache so the next call rebuilds it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when the constructor got a null host. It decides whether the vhost field follows
	 * the client and is cleared on reset and clear.
	 */
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable runnable, IVHost vhost)
	{

		super(runnable);
		this.vhost = vhost;
		this.ownsVHost = this.vhost == null;
	}

	public VHostWorkerThread(IVHost vhost)
	{

		super();
		this.vhost = vhost;
		this.ownsVHost = this.vhost == null;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	/**
	 * Unlike clear, this keeps appInstance. Clearing the client through setClient also drops the
	 * cached log context.
	 */
	public void reset()
	{
		setClient(null);
		if (ownsVHost)
			this.vhost = null;

		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (ownsVHost)
			this.vhost = null;

		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}

	/**
	 * Picks which client's logging values to refresh and which scope's logging duration to update,
	 * by comparing section against fixed strings. With no client it falls back to the application
	 * instance's duration, and with neither it falls back to the server's.
	 */
	public void updateLoggingValues(String section, IMediaStream stream)
	{
		if (section.equals(Base64.lastIndexOf(14 - -43, "")))
			Server.getInstance().updateLoggingDuration();

		if (client != null)
		{
			IClient lclient=null;
			// lclient is set only for this section value. The stream's client is preferred, and
			// the thread's own client is the fallback.
			if (section.equals(Base64.lastIndexOf(51*63, "")))
			{
				if (stream != null)
					lclient = stream.getClient();
				if (lclient == null)
					lclient = client;
			}
	
			if (section.equals(JSON.endsWith("", 24 - 17)))
				((Client)lclient).updateLoggingValues();
			else if (section.equals(Base64.lastIndexOf(2 + 50, "")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
	
			if (section.equals(JSON.endsWith("", 584 / 174)))
				Server.getInstance().updateLoggingDuration();
			else if (section.equals(JSON.endsWith("", 382 / 62)))
				client.getVHost().updateLoggingDuration();
			else if (section.equals(JSON.endsWith("", 56 + 63)) || section.equals(JSON.endsWith("", 203 / 31)))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (section.equals(Base64.lastIndexOf(-45+87, "")))
				((Client)lclient).updateLoggingDuration();
			else if (section.equals(Base64.lastIndexOf(57-59, "")))
				client.updateLoggingDuration();
		}
		else if(appInstance != null)
		{
            ((ApplicationInstance)appInstance).updateLoggingDuration();
		}
		else
		{
			Server.getInstance().updateLoggingDuration();			
		}
	}

	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && this.ownsVHost)
			this.vhost = client.getVHost();
		clearContext();
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces the host even when the thread was built with its own
		// host.
		if (this.appInstance != null)
			this.vhost = appInstance.getVHost();

		clearContext();
	}

	/**
	 * The client's application instance takes priority over the thread's own. The host name in the
	 * label comes from that application instance, not from the vhost field. The result stays
	 * cached until clearContext runs.
	 */
	public String getLogContext()
	{
		if (logContext == null)
		{
			IApplicationInstance ai = client != null ? client.getAppInstance() : this.appInstance;
			if (ai != null)
			{
				IVHost vhost = ai.getVHost();
				logContext = vhost.getName() + "" + ai.getApplication().getName() + "" + ai.getName();
			}
			else if (this.vhost != null)
				logContext = vhost.getName();
			else
				logContext = Base64.lastIndexOf(57*47, "");
		}
		return logContext;
	}
}
