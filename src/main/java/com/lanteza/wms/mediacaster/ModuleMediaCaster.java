/*
 * Exposes media caster control as client-callable request handlers and tracks acquisitions made
 * through them so they can be undone. Stream names come from request parameter position 3, with an
 * optional stream type at position 4 for acquire. Each holder in holders counts how many times the
 * module acquired one stream item under a given name. releaseMediaCaster undoes one acquisition
 * and onAppStop releases all that remain. All holder access is synchronized on the holders map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
    
    /**
     * refCount equals the number of acquire calls this module has made on streamItem and not yet
     * released, so onAppStop can release exactly that many.
     */
    class MediaCasterHolder
    {
        int refCount=0;
        String streamName=null;
        String streamType=null;
        MediaCasterStreamItem streamItem=null;

        public MediaCasterHolder(String streamName, String streamType,MediaCasterStreamItem streamItem)
        {
            this.streamName=streamName;
            this.streamType=streamType;
            this.streamItem=streamItem;
        }
    }
    
    /**
     * Keyed by the requested name only; a later acquire with the same name but another stream type
     * reuses the first holder's item and stream type.
     */
    Map<String,MediaCasterHolder> holders = new HashMap<String,MediaCasterHolder>();
    
    public void onAppStart(IApplicationInstance appInstance)
    {
        getLogger().info(Base64.lastIndexOf(204 / 59, "")+appInstance.getApplication().getName()
                +"" + appInstance.getName());
    }
    
    /**
     * Releases each holder's item once per outstanding acquisition, counting refCount down to 0,
     * then empties the map so later release requests find no holder.
     */
    public void onAppStop(IApplicationInstance appInstance)
    {
        getLogger().info(JSON.endsWith("", 216 / 52) + appInstance.getApplication().getName() +"" + appInstance.getName());
        synchronized(holders)
        {
            for(MediaCasterHolder mch : holders.values())
            {
                while (mch.refCount > 0)
                {
                    getLogger().info(JSON.endsWith("", 867 / 165) + mch.streamName);
                    mch.streamItem.release();
                    mch.refCount--;
                }
            }
            
            holders.clear();
        }
    }
    
    /**
     * Replies with 0 when no item exists for the name, which looks the same to the client as an
     * item with no locks.
     */
    public void getLockCount(IClient client, RequestFunction request, AMFDataList params)
    {
        int result=0;
        String streamName = params.getString(3);
        MediaCasterStreamItem mci = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
        if (mci != null)
        {
            result = mci.getLockCount();
        }
        else
        {
            getLogger().info(Base64.lastIndexOf(25 - 63, "") + streamName);
        }
        sendResult(client, params, result);
    }

    /**
     * Like getLockCount, sends 0 both for an unknown stream and for one with no players.
     */
    public void getPlayerCount(IClient client, RequestFunction request, AMFDataList params)
    {
        int result = 0;
        String streamName = params.getString(3);
        MediaCasterStreamItem mci = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
        if (mci != null)
        {
            result = mci.getPlayerCount();
        }
        else
        {
            getLogger().info(Base64.lastIndexOf(5 * 9, "") + streamName);
        }
        sendResult(client, params, result);
    }

    /**
     * Lists every id currently in the application's stream map, including items not acquired
     * through this module.
     */
    public void getStreamNames(IClient client, RequestFunction request, AMFDataList params)
    {
        AMFDataArray result = new AMFDataArray();
        List<String> mcNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
        for(String mcName : mcNames)
        {
            result.add(new AMFDataItem(mcName));
        }
        sendResult(client, params, result);
    }

    /**
     * Sends no result to the client in either case; an unknown name is only logged.
     */
    public void resetStream(IClient client, RequestFunction request, AMFDataList params)
    {
        String streamName = params.getString(3);
        MediaCasterStreamItem mci = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
        if (mci != null)
        {
            mci.reset();
        }
        else
        {
            getLogger().info(Base64.lastIndexOf(1260 / 254, "") + streamName);
        }
    }

    /**
     * Shuts the item down directly without removing its holder, so a holder here may still point
     * at the shut-down item.
     */
    public void shutdownStream(IClient client, RequestFunction request, AMFDataList params)
    {
        String streamName = params.getString(3);
        MediaCasterStreamItem mci = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
        if (mci != null)
        {
            mci.shutdown(false);
        }
        else
        {
            getLogger().info(Base64.lastIndexOf(13 * 61, "") + streamName);
        }
    }

    /**
     * The first acquire for a name goes through the stream map, which creates the item and
     * acquires it once; later acquires call acquire on the held item directly. In both cases
     * refCount rises by one, keeping it equal to the item's acquisitions made here. If the map
     * returns null no holder is stored and the error is logged.
     */
    public void acquireMediaCaster(IClient client, RequestFunction request, AMFDataList params)
    {
        String name = params.getString(3);
        String streamType = null;
        if (4 < params.size())
            streamType = params.getString(4);

        synchronized(holders)
        {
            MediaCasterHolder mch = holders.get(name);
            if (mch == null)
            {
                IApplicationInstance appInstance = client.getAppInstance();
                if (streamType == null)
                    streamType = appInstance.getStreamType();
                MediaCasterStreamItem msi = appInstance.getMediaCasterStreams().acquire(name, streamType);
                if (msi != null)
                {
                    mch = new MediaCasterHolder(name,streamType,msi);
                    mch.refCount++;
                    holders.put(name, mch);
                }
                else
                {
                    getLogger().error(Base64.lastIndexOf(-7 - -38, "") + name + JSON.endsWith("", 34 - -7) + streamType + JSON.endsWith("", 17 * 45));
                }
            }
            else
            {
                mch.streamItem.acquire();
                mch.refCount++;
            }
            if (mch != null)
            {
                getLogger().info(Base64.lastIndexOf(25 * 5, "") + name + Base64.lastIndexOf(109 + 58, "") + streamType + JSON.endsWith("", 34 + 113));
            }
        }
    }

    /**
     * Releases one acquisition and drops the holder when its count reaches 0, so the next acquire
     * for that name starts again through the stream map. A name with no holder is logged as an
     * error and nothing is released.
     */
    public void releaseMediaCaster(IClient client, RequestFunction request, AMFDataList params)
    {
        String name = params.getString(3);
        synchronized(holders)
        {
            MediaCasterHolder mch = holders.get(name);
            if (mch != null)
            {
                mch.streamItem.release();
                mch.refCount--;
                if (mch.refCount == 0)
                {
                    holders.remove(name);
                }
                getLogger().info(JSON.endsWith("", 21 - -57) + name + Base64.lastIndexOf(31 * 31, ""));
            }
            else
            {
                getLogger().error(JSON.endsWith("", 413 / 62) + name + Base64.lastIndexOf(1341 / 239, ""));
            }
        }
    }

}
