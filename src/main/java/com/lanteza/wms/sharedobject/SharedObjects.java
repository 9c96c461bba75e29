/*
 * Registry of shared objects keyed by name, with listeners told when objects are created or
 * destroyed. A read-write lock guards the map: lookups take the read side and changes the write
 * side. Exceptions inside a locked section are logged, a default result is returned and the lock
 * is released in finally. Bulk operations copy the objects under the read lock and then call each
 * one with the lock released. For persistent registries, load walks the storage directory and
 * registers an object for each matching file not yet present.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects {
	
	/**
	 * Every access in this class holds lock, with the read side for lookups and the write side for
	 * changes.
	 */
	private Map<String, ISharedObject> objects = null;
	private boolean persistent = false;
	/**
	 * Guarded by its own monitor rather than lock. The notify methods copy it before calling out,
	 * so a listener may add or remove listeners during a callback without breaking the iteration.
	 */
	private List<ISharedObjectNotify> listeners = null;
	/**
	 * Null until setStorageDir is called. load passes it to new File, which throws on null, so it
	 * must be set before load on a persistent registry.
	 */
	private String storageDir = null;
	private WMSReadWriteLock lock = null;
	
	public SharedObjects()
	{
		objects = new HashMap<String, ISharedObject>();
		persistent = false;
		listeners = new ArrayList<ISharedObjectNotify>();

		storageDir = null;
		lock = new WMSReentrantReadWriteLock();
	}
	
	public SharedObjects(boolean persistent)
	{
		objects = new HashMap<String, ISharedObject>();
		this.persistent = persistent;
		listeners = new ArrayList<ISharedObjectNotify>();

		storageDir = null;
		lock = new WMSReentrantReadWriteLock();
	}

	/**
	 * Returns the very lock the methods here use, so outside code that holds it excludes them.
	 */
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public int size()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(29 * 11, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}
	
	public ISharedObject get(String name)
	{
		ISharedObject ret = null;
		lock.readLock().lock();
		try
		{
			ret =  objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(850 / 239, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

    /**
     * Lookup and insert happen under one write-lock hold, so concurrent callers for the same name
     * all get the same object. Unlike put, it sets the parent inside the lock and sends no create
     * notification.
     */
    public ISharedObject getOrCreate(String soName) 
    {
		ISharedObject ret = null;
    	lock.writeLock().lock();
		try
		{
        	ret =  objects.get(soName);
        	if (ret == null)
        	{
		    	ret = new SharedObject(soName, this.persistent, storageDir);
		    	objects.put(soName, ret);
		    	((SharedObject)ret).setParent(this);
        	}
		}
    	catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", 13 + 22) + e.toString());
        }
        finally
        {
        	lock.writeLock().unlock();
        }

    	return ret;
    }

	public List<String> getObjectNames()
	{
		List<String> ret = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			ret.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(34 - 40, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Any object already stored under the name is replaced without a destroy notification for the
	 * old one. setParent and the create notification run after the lock is released, so listeners
	 * may call back into this registry. The cast requires obj to be a SharedObject.
	 */
	public void put(String name, ISharedObject obj)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, obj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", 1193 / 176) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		((SharedObject)obj).setParent(this);
		
		notifySharedObjectCreate(obj);
	}

	/**
	 * Removes without notifying anyone; returns the removed object, or null when the name was
	 * absent.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject ret = null;
		lock.writeLock().lock();
		try
		{
			ret = objects.get(name);
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(110 + 17, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Listeners hear of destruction only when something was actually removed.
	 */
	public void remove(String name)
	{
		ISharedObject sharedObject = (ISharedObject)removeInternal(name);
		if (sharedObject != null)
			notifySharedObjectDestroy(sharedObject);
	}

	public boolean exists(String name)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.endsWith("", 1039 / 225) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}
	
	/**
	 * containsValue compares with equals and scans every entry, so its cost grows with the
	 * registry size.
	 */
	public boolean exists(ISharedObject obj)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsValue(obj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(272 / 79, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public boolean isPersistent() {
		return persistent;
	}
	
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * The copy lets removeClient, flush, getClientUpdates and disconnect call each object without
	 * holding the lock. Objects added or removed after the copy is taken are not reached by that
	 * pass.
	 */
	private final List<ISharedObject> snapshotObjects()
	{
		List<ISharedObject> sharedObjectList = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			sharedObjectList.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(11 * 3, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return sharedObjectList;
	}

	public void removeClient(IClient client)
	{
		List<ISharedObject> sharedObjectList = snapshotObjects();
		for(ISharedObject sharedObject : sharedObjectList)
			sharedObject.removeClient(client);			
	}

	public void flush()
	{
		List<ISharedObject> sharedObjectList = snapshotObjects();
		for(ISharedObject sharedObject : sharedObjectList)
			sharedObject.flush();						
	}
		
	public void getClientUpdates(IClient client)
	{
		List<ISharedObject> sharedObjectList = snapshotObjects();
		for(ISharedObject sharedObject : sharedObjectList)
			((SharedObject)sharedObject).getClientUpdates(client);						
	}

	public void disconnect(IClient client)
	{
		List<ISharedObject> sharedObjectList = snapshotObjects();
		for(ISharedObject sharedObject : sharedObjectList)
			sharedObject.disconnect(client);			
	}
	
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Listeners are called outside the monitor in registration order. Because there is no catch
	 * here, an exception from one listener stops delivery to the ones after it. The other three
	 * notify methods work the same way.
	 */
	public void notifySharedObjectCreate(ISharedObject sharedObject)
	{
		List l = null;
		synchronized(listeners)
		{
			l = new ArrayList(listeners);
		}
        Iterator i = l.iterator();
        while(i.hasNext()) 
        {
        	ISharedObjectNotify notify = (ISharedObjectNotify)i.next();
        	notify.onSharedObjectCreate(sharedObject);
        }
	}

	public void notifySharedObjectDestroy(ISharedObject sharedObject)
	{
		List l = null;
		synchronized(listeners)
		{
			l = new ArrayList(listeners);
		}
        Iterator i = l.iterator();
        while(i.hasNext()) 
        {
        	ISharedObjectNotify notify = (ISharedObjectNotify)i.next();
        	notify.onSharedObjectDestroy(sharedObject);
        }
	}

	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
		List l = null;
		synchronized(listeners)
		{
			l = new ArrayList(listeners);
		}
        Iterator i = l.iterator();
        while(i.hasNext()) 
        {
        	ISharedObjectNotify notify = (ISharedObjectNotify)i.next();
        	notify.onSharedObjectConnect(sharedObject, client);
        }
	}

	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
		List l = null;
		synchronized(listeners)
		{
			l = new ArrayList(listeners);
		}
        Iterator i = l.iterator();
        while(i.hasNext()) 
        {
        	ISharedObjectNotify notify = (ISharedObjectNotify)i.next();
        	notify.onSharedObjectDisconnect(sharedObject, client);
        }
	}

	/**
	 * Callback for FileUtils.traverseDirectory. The base path is normalized through File.getPath
	 * so its length marks where the relative name starts. Example: with a 5-character base path
	 * and a 20-character file path, substring(6) drops the base and one separator and keeps 14
	 * characters, and cutting the last four leaves a 10-character name.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String basePath = "";
		int basePathLength = 0;
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			basePath = new File(this.owner.getStorageDir()).getPath();
			basePathLength = basePath.length();
		}
		
		public void onFile(File entry)
		{
			if (entry.isFile())
			{
				String fileName = entry.getPath();
				if (fileName.endsWith(JSON.endsWith("", -7 - -4)))
				{
					try
					{
						// strip the storage directory and the 4-character file extension
						fileName = fileName.substring(basePathLength + 1).replace("", "");
						fileName = fileName.substring(0, fileName.length()-4);

						// Names already registered are skipped, so existing objects are not
						// replaced. put then stores the new object and fires the create
						// notification.
						if (!owner.exists(fileName))
						{
							try
							{
								SharedObject sharedObject = new SharedObject(fileName, owner.persistent, owner.getStorageDir());
								owner.put(fileName, sharedObject);
						    	((SharedObject)sharedObject).setParent(owner);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 58 + 22) + e.toString());
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 12 - 57) + e.toString());
					}					
				}
			}
		}
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	/**
	 * Non-persistent registries load nothing; persistent ones scan storageDir recursively.
	 */
	public void load()
	{
		if (!persistent)
			return;

		FileProcessor processor = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), processor);		
	}
}
