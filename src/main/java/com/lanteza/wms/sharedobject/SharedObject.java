/*
 * Keeps a named, versioned set of slots shared by connected clients, and turns its changes into
 * binary messages queued on each client's response list. Every change to a slot bumps the object's
 * version and stamps the slot with that version, so getClientUpdates can send a client only slots
 * newer than the version it last saw, then record the new version for that client. Deleted slots
 * stay in the map as tombstones until purge drops them, and clear records its version so lagging
 * clients get a clear event first. Slot data and the version are guarded by rwLock, while client
 * membership and the reference count use activeLock, which becomes the parent's lock once
 * setParent is called. Persistent objects are loaded from an XML file on construction and written
 * back by flush when the last reference goes.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Slots carry an operation code: 3 is stamped by setSlotValue and 10 by deleteSlot and clear.
 * Every method that lists or counts slots keeps only code 3, so deleted slots are hidden without
 * being removed from the map.
 */
public class SharedObject implements ISharedObject {
    /**
     * Indexes into the two-element array returned by getAccess.
     */
    public static final int READACCESS = 0;
    public static final int WRITEACCESS = 1;
    /**
     * Slot name to ISharedObjectSlot, including deleted slots kept as tombstones; guarded by
     * rwLock.
     */
    private Map slots = new HashMap();
    /**
     * Object-wide change counter; each set, delete or clear adds one, and the new value is stamped
     * on the changed slot as its soVersion.
     */
    private int version = 0;
    private boolean persistent = false;
    private String name;
    private List slotListeners = new ArrayList();
    /**
     * Versions at which clear ran, appended in rising order; getClientUpdates reads only the last
     * entry.
     */
    private List clearVersions = new ArrayList();
    private String storageDir = null;
    /**
     * Reentrant, so a method holding the write lock may call getSlot, putSlot, setName and other
     * methods that take this lock again on the same thread.
     */
    private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
    private ISharedObjects parent = null;
    /**
     * Client id as Integer to SharedObjectClient, which stores the version last sent to that
     * client; guarded by activeLock, not rwLock.
     */
    private Map clients = new HashMap();
    /**
     * Counts clients added plus acquire calls, less removals and release calls; landing on zero
     * triggers flush for persistent objects and removal from the parent.
     */
    private int refCount = 0;
    /**
     * Lock for clients and refCount; starts as rwLock and is switched to the lock handed out by
     * the parent in setParent. Methods copy it into a local first so lock and unlock always hit
     * the same object even if setParent runs in between.
     */
    private WMSReadWriteLock activeLock = null;

    /**
     * Non-persistent constructor: no storage directory and nothing is loaded.
     */
    public SharedObject(String name) {
        this.initialize(name, false, (String)null);
        this.activeLock = this.rwLock;
    }

    /**
     * When persistent is true, initialize reads any saved state from the file resolved from name
     * and storageDir, which may replace the name and version and add slots.
     */
    public SharedObject(String name, boolean persistent, String storageDir) {
        this.initialize(name, persistent, storageDir);
        this.activeLock = this.rwLock;
    }

    /**
     * Runs under the write lock so load, which takes the same lock again, sees the fields set
     * first. Any failure, including a name rejected by resolveFilePath, is only logged and leaves
     * an object with no slots.
     */
    private final void initialize(String name, boolean persistent, String storageDir) {
        this.rwLock.writeLock().lock();

        try {
            this.name = name;
            this.persistent = persistent;
            this.storageDir = storageDir;
            if(this.persistent) {
                this.load();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(11 * 31, "") + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    /**
     * Counts only live slots, those whose last operation is 3; tombstones from deleteSlot or clear
     * are skipped, so after setting two slots and deleting one of them the result is 1.
     */
    public int size() {
        int size = 0;
        this.rwLock.readLock().lock();

        try {
            Iterator it = this.slots.keySet().iterator();

            while(it.hasNext()) {
                String key = (String)it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
                if(slot.getLastOperation() == 3) {
                    ++size;
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(35 * 11, "") + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        return size;
    }

    /**
     * Drops tombstones, slots whose last operation is 10, stamped with an soVersion strictly below
     * the given version, and returns how many were removed. With tombstones at versions 3 and 7,
     * purge(7) removes only the first; live slots are never removed.
     */
    public int purge(int version) {
        int purged = 0;
        this.rwLock.writeLock().lock();

        try {
            // Keys are gathered first and removed afterwards because removing from a HashMap while
            // iterating its key set would make the iterator fail.
            List toRemove = new ArrayList();
            Iterator it = this.slots.keySet().iterator();

            while(it.hasNext()) {
                String key = (String)it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
                if(slot.getSoVersion() < version && slot.getLastOperation() == 10) {
                    toRemove.add(key);
                }
            }

            if(toRemove.size() > 0) {
                Iterator removeIt = toRemove.iterator();

                while(removeIt.hasNext()) {
                    String key1 = (String)removeIt.next();
                    this.slots.remove(key1);
                    ++purged;
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 1699 / 249) + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

        return purged;
    }

    /**
     * Turns every live slot into a tombstone with its own version step, then takes one more
     * version and records it in clearVersions. From version 4 with two live slots, the slots get 5
     * and 6, and 7 is recorded as the clear version.
     */
    public void clear() {
        this.rwLock.writeLock().lock();

        try {
            Iterator it = this.slots.keySet().iterator();

            while(it.hasNext()) {
                String key = (String)it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
                if(slot.getLastOperation() == 3) {
                    // Each slot gets its own new version, so a client behind it but not behind the
                    // clear version would still receive a delete event for it.
                    ++this.version;
                    slot.setLastOperation(10);
                    slot.setLastClientId(0);
                    slot.incSlotVersion();
                    slot.setSoVersion(this.version);
                    slot.setData((byte[])null);
                    this.notifySlotDelete(slot);
                }
            }

            // The clear version is one above every tombstone just made, so a client raised to it
            // by getClientUpdates skips those deletes and gets the single clear event instead.
            ++this.version;
            this.clearVersions.add(new Integer(this.version));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(68 + 80, "") + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    /**
     * The list is new, but it holds the same slot objects that are in the map.
     */
    public List<ISharedObjectSlot> getSlots() {
        ArrayList list = new ArrayList();
        this.rwLock.readLock().lock();

        try {
            Iterator it = this.slots.keySet().iterator();

            while(it.hasNext()) {
                String key = (String)it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
                if(slot.getLastOperation() == 3) {
                    list.add(slot);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", -60 - 4) + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        return list;
    }

    /**
     * Names of live slots only, in the HashMap's iteration order, which is not defined.
     */
    public List<String> getSlotNames() {
        ArrayList list = new ArrayList();
        this.rwLock.readLock().lock();

        try {
            Iterator it = this.slots.keySet().iterator();

            while(it.hasNext()) {
                String key = (String)it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
                if(slot.getLastOperation() == 3) {
                    list.add(key);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 142 / 39) + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        return list;
    }

    /**
     * Unlike containsSlot, this also returns tombstones, so callers wanting live slots must check
     * getLastOperation.
     */
    public ISharedObjectSlot getSlot(String name) {
        Object slot = null;
        this.rwLock.readLock().lock();

        try {
            slot = (ISharedObjectSlot)this.slots.get(name);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 55 * 45) + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        return (ISharedObjectSlot)slot;
    }

    /**
     * Stores the slot as given without touching versions or listeners; an existing entry under the
     * name is replaced.
     */
    public void putSlot(String name, ISharedObjectSlot slot) {
        this.rwLock.writeLock().lock();

        try {
            this.slots.put(name, slot);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(578 / 131, "") + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    /**
     * Snapshot of the clients at call time; later joins and leaves do not change the returned
     * list.
     */
    public List<SharedObjectClient> getClients() {
        ArrayList socs = new ArrayList();
        WMSReadWriteLock curRWLock = this.activeLock;
        curRWLock.readLock().lock();

        try {
            socs.addAll(this.clients.values());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(30 + 76, "") + e.toString());
        } finally {
            curRWLock.readLock().unlock();
        }

        return socs;
    }

    /**
     * Membership is keyed by client id, so two IClient objects with the same id count as one
     * client.
     */
    public boolean isClient(IClient client) {
        boolean isClient = false;
        WMSReadWriteLock curRWLock = this.activeLock;
        curRWLock.readLock().lock();

        try {
            Integer clientId = new Integer(client.getClientId());
            isClient = this.clients.containsKey(clientId);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-30 - 10, "") + e.toString());
        } finally {
            curRWLock.readLock().unlock();
        }

        return isClient;
    }

    /**
     * Adding an id already present changes nothing; otherwise refCount grows by one.
     */
    public void addClient(IClient client) {
        boolean added = false;
        WMSReadWriteLock curRWLock = this.activeLock;
        curRWLock.writeLock().lock();

        try {
            Integer clientId = new Integer(client.getClientId());
            if(!this.clients.containsKey(clientId)) {
                this.clients.put(clientId, new SharedObjectClient(client));
                ++this.refCount;
                added = true;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(37 - -11, "") + e.toString());
        } finally {
            curRWLock.writeLock().unlock();
        }

        // Client registration and the parent's connect notice run after the lock is released, and
        // only when this call actually added the client.
        if(added) {
            ((Client)client).registerSharedObject(this);
        }

        if(added && this.parent != null) {
            ((SharedObjects)this.parent).notifySharedObjectConnect(this, client);
        }

    }

    /**
     * A client not present is ignored. When the count falls to zero the object is flushed if
     * persistent and taken out of the parent's registry while still under the lock; the client and
     * parent callbacks follow after unlock, with the destroy notice last.
     */
    public void removeClient(IClient client) {
    	boolean removed = false;
        boolean refCountZero = false;
        WMSReadWriteLock curRWLock = this.activeLock;
        curRWLock.writeLock().lock();

        try {
            Integer clientId = new Integer(client.getClientId());
            if(this.clients.containsKey(clientId)) {
                this.clients.remove(new Integer(client.getClientId()));
                --this.refCount;
                removed = true;
                // Flush takes rwLock itself; once a parent is set that is a different lock from
                // the activeLock held here.
                if(this.refCount == 0 && this.persistent) {
                    this.flush();
                }

                if(this.refCount == 0) {
                    refCountZero = true;
                    if(this.parent != null) {
                        ((SharedObjects)this.parent).removeInternal(this.getName());
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 16 - 48) + e.toString());
        } finally {
            curRWLock.writeLock().unlock();
        }

        if(removed) {
            ((Client)client).unregisterSharedObject(this);
        }

        if(removed && this.parent != null) {
            ((SharedObjects)this.parent).notifySharedObjectDisconnect(this, client);
        }

        if(refCountZero && this.parent != null) {
            ((SharedObjects)this.parent).notifySharedObjectDestroy(this);
        }

    }

    /**
     * Adds a reference not tied to any client; each call must be matched by release, or the count
     * never reaches zero and the object is neither flushed nor removed from its parent.
     */
    public void acquire() {
        WMSReadWriteLock curRWLock = this.activeLock;
        curRWLock.writeLock().lock();

        try {
            ++this.refCount;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(30 - -8, "") + e.toString());
        } finally {
            curRWLock.writeLock().unlock();
        }

    }

    /**
     * Same zero-count handling as removeClient: flush when persistent, removal from the parent
     * under the lock, then the destroy notice after unlock. The check fires only when the count
     * lands exactly on zero, so calls must match earlier acquire or addClient calls.
     */
    public void release() {
        boolean refcountZero = false;
        WMSReadWriteLock curRWLock = this.activeLock;
        curRWLock.writeLock().lock();

        try {
            --this.refCount;
            if(this.refCount == 0 && this.persistent) {
                this.flush();
            }

            if(this.refCount == 0) {
                refcountZero = true;
                if(this.parent != null) {
                    ((SharedObjects)this.parent).removeInternal(this.getName());
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 1237 / 222) + e.toString());
        } finally {
            curRWLock.writeLock().unlock();
        }

        if(refcountZero && this.parent != null) {
            ((SharedObjects)this.parent).notifySharedObjectDestroy(this);
        }

    }

    /**
     * Read under activeLock, the same lock that guards its updates.
     */
    public int getRefCount() {
        int refcount = 0;
        WMSReadWriteLock curRWLock = this.activeLock;
        curRWLock.readLock().lock();

        try {
            refcount = this.refCount;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(59 * 23, "") + e.toString());
        } finally {
            curRWLock.readLock().unlock();
        }

        return refcount;
    }

    public boolean isPersistent() {
        boolean persistent = false;
        this.rwLock.readLock().lock();

        try {
            persistent = this.persistent;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(306 / 64, "") + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.rwLock.writeLock().lock();

        try {
            this.persistent = persistent;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 580 / 94) + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    public int getVersion() {
        int version = 0;
        this.rwLock.readLock().lock();

        try {
            version = this.version;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 623 / 196) + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        return version;
    }

    /**
     * load uses this to restore the saved counter; it does not change any slot's soVersion.
     */
    public void setVersion(int version) {
        this.rwLock.writeLock().lock();

        try {
            this.version = version;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 456 / 143) + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    /**
     * Server-side delete: the null client records client id 0 on the tombstone.
     */
    public void deleteSlot(String slotName) {
        this.deleteSlot((IClient)null, slotName);
    }

    /**
     * Alias for containsSlot, with the same live-slot check.
     */
    public boolean containsProperty(String slotName) {
        return this.containsSlot(slotName);
    }

    /**
     * True only for a slot that exists and whose last operation is a set; a tombstoned name
     * returns false.
     */
    public boolean containsSlot(String slotName) {
        boolean contains = false;
        this.rwLock.readLock().lock();

        try {
            ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);
            if(slot != null && slot.getLastOperation() == 3) {
                contains = true;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(21 * 21, "") + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        return contains;
    }

    /**
     * Takes one version step and marks the slot as a tombstone rather than removing it, so
     * getClientUpdates can still send the delete. Deleting a missing name does nothing and keeps
     * the version; deleting an already-deleted slot bumps the version and notifies listeners
     * again.
     */
    public void deleteSlot(IClient client, String slotName) {
        this.rwLock.writeLock().lock();

        try {
            // getSlot re-takes rwLock as a reader while this thread holds the writer, which the
            // reentrant lock allows.
            ISharedObjectSlot slot = this.getSlot(slotName);
            if(slot != null) {
                ++this.version;
                slot.setLastOperation(10);
                slot.setLastClientId(client == null?0:client.getClientId());
                slot.incSlotVersion();
                slot.setSoVersion(this.version);
                slot.setData((byte[])null);
                this.notifySlotDelete(slot);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(636 / 187, "") + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    /**
     * Returns the slot's data with no check of its last operation, so a tombstone's data is
     * returned as well.
     */
    public AMFData getProperty(String slotName) {
        AMFData data = null;
        this.rwLock.readLock().lock();

        try {
            ISharedObjectSlot slot = this.getSlot(slotName);
            if(slot != null) {
                data = slot.getData();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 657 / 148) + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        return data;
    }

    /**
     * The typed setters wrap the value in an AMFDataItem and go through setSlotValue with a null
     * client, so server-side writes are stamped with client id 0.
     */
    public void setProperty(String slotName, boolean value) {
        this.setProperty(slotName, (AMFData)(new AMFDataItem(value)));
    }

    public void setProperty(String slotName, Date date) {
        this.setProperty(slotName, (AMFData)(new AMFDataItem(date)));
    }

    public void setProperty(String slotName, double number) {
        this.setProperty(slotName, (AMFData)(new AMFDataItem(number)));
    }

    public void setProperty(String slotName, long number) {
        this.setProperty(slotName, (AMFData)(new AMFDataItem(number)));
    }

    public void setProperty(String slotName, int number) {
        this.setProperty(slotName, (AMFData)(new AMFDataItem(number)));
    }

    public void setProperty(String slotName, String string) {
        this.setProperty(slotName, (AMFData)(new AMFDataItem(string)));
    }

    public void setProperty(String slotName, AMFData data) {
        this.setSlotValue((IClient)null, slotName, data);
    }

    /**
     * The shorter overloads all lead into the five-argument setSlotValue; when a byte buffer is
     * given it wins over an AMFData value.
     */
    public void setSlotValue(IClient client, String slotName, AMFData data) {
        this.setSlotValue(client, slotName, (byte[])null, data, (AMFDataContextDeserialize)null);
    }

    public void setSlotValue(IClient client, String slotName, byte[] data) {
        this.setSlotValue(client, slotName, data, (AMFData)null, (AMFDataContextDeserialize)null);
    }

    public void setSlotValue(IClient client, String slotName, byte[] buffer, AMFDataContextDeserialize deserializeContext) {
        this.setSlotValue(client, slotName, buffer, (AMFData)null, deserializeContext);
    }

    public void setSlotValue(IClient client, String slotName, byte[] buffer, AMFData data) {
        this.setSlotValue(client, slotName, buffer, data, (AMFDataContextDeserialize)null);
    }

    /**
     * Creates the slot on first write, then takes a version step and marks the slot live with the
     * writer's id, or 0 for server writes. A non-null buffer is stored through the deserialize
     * context; data is used only when buffer is null. Listeners are called while the write lock is
     * still held, so other threads cannot read or write slots until they return.
     */
    public void setSlotValue(IClient client, String slotName, byte[] buffer, AMFData data, AMFDataContextDeserialize deserializeContext) {
        this.rwLock.writeLock().lock();

        try {
            ISharedObjectSlot slot = this.getSlot(slotName);
            if(slot == null) {
                slot = new SharedObjectSlot(slotName);
                this.putSlot(slotName, (ISharedObjectSlot)slot);
            }

            if(slot != null) {
                ++this.version;
                slot.setLastOperation(3);
                // The id lets getClientUpdates send the writer event type 5 without data, instead
                // of the full type 4 event with data that other clients get.
                slot.setLastClientId(client != null?client.getClientId():0);
                slot.incSlotVersion();
                slot.setSoVersion(this.version);
                if(buffer != null) {
                    slot.setData(buffer, deserializeContext);
                } else {
                    slot.setData(data);
                }

                this.notifySlotSetValue(slot);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(15 * 17, "") + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    /**
     * Builds a one-off error message from its arguments alone, without touching any instance: an
     * optional leading zero byte when the client's object encoding is above 0, the client-side
     * name, version 0, a flags word, a zero word, then event type 7 carrying refName and a fixed
     * error string. The packet is wrapped in a ResponseFunction and queued on the client.
     */
    public static void writeError(IClient client, String clientSOName, boolean persistent, String refName, boolean locked) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        String CONS_ERROR = Base64.lastIndexOf(27 + 85, "");
        int packetObjectEncoding = client.getObjectEncoding();

        try {
            if(packetObjectEncoding > 0) {
                out.write(0);
            }

            out.writeUTF(clientSOName);
            out.writeInt(0);
            int flags = 0;
            // Flags add up: locked contributes 20 and persistent 2, so a locked persistent object
            // sends 22.
            if(locked) {
                flags += 20;
            }

            if(persistent) {
                flags += 2;
            }

            out.writeInt(flags);
            out.writeInt(0);
            // Event length covers both writeUTF payloads, each string plus its 2-byte length
            // prefix; a 5-character refName and a 10-character error string give 10+2+5+2 = 19.
            int eventLen = CONS_ERROR.length();
            eventLen += 2;
            eventLen += refName.length();
            eventLen += 2;
            out.writeByte(7);
            out.writeInt(eventLen);
            out.writeUTF(refName);
            out.writeUTF(CONS_ERROR);
            WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf(-13 - -58, "") + refName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(58 + 88, "") + e.toString());
        }

        // Packet creation sits outside the try, so if writing fails midway the bytes written so
        // far are still queued.
        byte[] packetData = buffer.toByteArray();
        ResponseFunction resp = new ResponseFunction(client);
        resp.createSOMessage(packetData, packetObjectEncoding);
        ((Client)client).getRespFunctions().add(resp);
    }

    /**
     * Reply to a failed slot set: header with the current version and persistent flag 2 or 0, then
     * event type 9 naming the slot, then the same type 7 error event as writeError. The read lock
     * keeps version and persistent steady while the header is written.
     */
    public void writeSetValueError(IClient client, String clientSOName, boolean clientSOLocked, String slotName, String refName) {
        ByteArrayOutputStream event = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(event);
        String CONS_ERROR = JSON.endsWith("", 59 * 61);
        int packetObjectEncoding = client.getObjectEncoding();
        this.rwLock.readLock().lock();

        try {
            if(packetObjectEncoding > 0) {
                out.write(0);
            }

            out.writeUTF(clientSOName);
            out.writeInt(this.version);
            if(this.persistent) {
                out.writeInt(2);
            } else {
                out.writeInt(0);
            }

            out.writeInt(0);
            // The slot event carries only the name, so its length is the name plus the 2-byte
            // prefix writeUTF adds.
            int eventLen = slotName.length();
            eventLen += 2;
            out.writeByte(9);
            out.writeInt(eventLen);
            out.writeUTF(slotName);
            eventLen = CONS_ERROR.length();
            eventLen += 2;
            eventLen += refName.length();
            eventLen += 2;
            out.writeByte(7);
            out.writeInt(eventLen);
            out.writeUTF(refName);
            out.writeUTF(CONS_ERROR);
            WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.endsWith("", 47 - 26) + refName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", -14 - -47) + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        byte[] packetData = event.toByteArray();
        ResponseFunction resp = new ResponseFunction(client);
        resp.createSOMessage(packetData, packetObjectEncoding);
        ((Client)client).getRespFunctions().add(resp);
    }

    /**
     * Reply to a failed delete: after the header it resends the slot's name and current serialized
     * value as event type 4, then appends the type 7 error event. When the slot does not exist,
     * only the error event follows the header.
     */
    public void writeDeleteError(IClient client, String clientSOName, boolean clientSOLocked, String slotName, String refName) {
        ByteArrayOutputStream event = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(event);
        String CONS_ERROR = Base64.lastIndexOf(1 + 76, "");
        int packetObjectEncoding = client.getObjectEncoding();
        this.rwLock.readLock().lock();

        try {
            if(packetObjectEncoding > 0) {
                out.write(0);
            }

            out.writeUTF(clientSOName);
            out.writeInt(this.version);
            if(this.persistent) {
                out.writeInt(2);
            } else {
                out.writeInt(0);
            }

            out.writeInt(0);
            int eventLen = 0;
            ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);
            if(slot != null) {
                AMFData data = slot.getData();
                byte[] dataBuffer = null;
                if(data != null) {
                    dataBuffer = this.serializeData(data, packetObjectEncoding);
                }

                // slotEventLen starts from eventLen, which is 0 here, so it ends as name length +
                // 2 + serialized data length; a 4-character name with 12 data bytes gives 18.
                int slotEventLen = eventLen;
                eventLen = slotName.length();
                eventLen += 2;
                if(dataBuffer != null) {
                    eventLen += dataBuffer.length;
                }

                slotEventLen = slotEventLen + eventLen;
                out.writeByte(4);
                out.writeInt(slotEventLen);
                out.writeUTF(slotName);
                if(dataBuffer != null) {
                    out.write(dataBuffer);
                }
            }

            eventLen = CONS_ERROR.length();
            eventLen += 2;
            eventLen += refName.length();
            eventLen += 2;
            out.writeByte(7);
            out.writeInt(eventLen);
            out.writeUTF(refName);
            out.writeUTF(CONS_ERROR);
            WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.endsWith("", -61 - -56) + refName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 2 - -62) + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        byte[] packetData = event.toByteArray();
        ResponseFunction resp = new ResponseFunction(client);
        resp.createSOMessage(packetData, packetObjectEncoding);
        ((Client)client).getRespFunctions().add(resp);
    }

    /**
     * Sends a client every slot change newer than the version recorded for it, in one message,
     * then records the current version for that client. Nothing is sent when the client lacks read
     * access or is already at the current version. The client record is fetched under activeLock
     * and the slots read under rwLock, taken one after the other, never nested.
     */
    public void getClientUpdates(IClient client) {
        boolean recordsFound = false;
        SharedObjectClient soc = null;
        ByteArrayOutputStream buffer = null;
        int packetObjectEncoding = client.getObjectEncoding();
        // One serialize context is shared by every slot in this message, with its target encoding
        // set to the client's encoding.
        AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
        serializeContext.setTargetEncoding(packetObjectEncoding);
        WMSReadWriteLock curRWLock = this.activeLock;
        curRWLock.readLock().lock();

        try {
            Integer clientKey = new Integer(client.getClientId());
            soc = (SharedObjectClient)this.clients.get(clientKey);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 55 + 2) + e.toString());
        } finally {
            curRWLock.readLock().unlock();
        }

        this.rwLock.readLock().lock();

        try {
            boolean[] access = getAccess(client, this.name);
            // Read access comes from getAccess on this object's name; write access is not checked
            // here.
            if(access[0] && this.version != soc.getVersion()) {
                int clientVersion = soc.getVersion();
                int clientId = client.getClientId();
                int latestClearVersion = -1;
                int listSize = this.clearVersions.size();
                if(listSize > 0) {
                    latestClearVersion = ((Integer)this.clearVersions.get(listSize - 1)).intValue();
                }

                boolean newClient = false;
                boolean sendClear = false;
                // A stored version of -1 marks a client that has never received updates; it gets
                // the initial header and all live slots but no delete events.
                if(clientVersion == -1) {
                    newClient = true;
                }

                // When a clear happened after the client's version, the client is raised to the
                // clear version and sent a clear event first, so slots tombstoned by that clear
                // are not sent one by one. Client at 5, clear recorded at 8: a tombstone stamped 6
                // is skipped, a slot set at 9 is sent.
                if(!newClient && latestClearVersion > clientVersion) {
                    clientVersion = latestClearVersion;
                    sendClear = true;
                }

                buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                // recordsFound is false on this first pass, so the header is always written once;
                // setting it true afterwards also makes the message eligible for sending below.
                if(!recordsFound) {
                    if(packetObjectEncoding > 0) {
                        out.write(0);
                    }

                    out.writeUTF(this.name);
                    out.writeInt(this.version);
                    int flags;
                    // New clients get flag 32, plus 2 when persistent, then event 11 with zero
                    // length, and for non-persistent objects an extra event 8 with zero length.
                    if(newClient) {
                        WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.endsWith("", 166 / 36));
                        flags = 32;
                        if(this.persistent) {
                            flags += 2;
                        }

                        out.writeInt(flags);
                        out.writeInt(0);
                        out.writeByte(11);
                        out.writeInt(0);
                        if(!this.persistent) {
                            out.writeByte(8);
                            out.writeInt(0);
                        }
                    } else {
                        WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.endsWith("", 54 - 55));
                        if(this.persistent) {
                            out.writeInt(2);
                        } else {
                            out.writeInt(0);
                        }

                        out.writeInt(0);
                    }

                    recordsFound = true;
                }

                // Event 8 with zero length is the same event the new-client header writes for
                // non-persistent objects, sent here after a clear.
                if(sendClear) {
                    out.writeByte(8);
                    out.writeInt(0);
                }

                Iterator it = this.slots.keySet().iterator();

                while(it.hasNext()) {
                    String slotName = (String)it.next();
                    ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);
                    // Only slots stamped after the client's version, possibly raised above, go
                    // out; the map's order decides event order.
                    if(slot.getSoVersion() <= clientVersion) {
                        continue;
                    }

                    // Event type per slot: 4 with data by default, 5 with no data when the live
                    // slot was last set by this same client, 9 with no data for a tombstone.
                    int eventType = 4;
                    switch(slot.getLastOperation()) {
                    case 3:
                        if(slot.getLastClientId() == clientId) {
                            eventType = 5;
                        }
                        break;
                    case 10:
                        eventType = 9;
                        break;
                    default:
                        break;
                    }

                    // Length is the name plus its 2-byte prefix, plus serialized data for type 4
                    // only; a slot "score" with 9 data bytes gives 5+2+9 = 16.
                    int dataSize = slotName.length();
                    dataSize += 2;
                    byte[] dataBuffer = null;
                    if(eventType == 4) {
                        AMFData data = slot.getData();
                        dataBuffer = null;
                        if(data != null) {
                            dataBuffer = this.serializeDataWithContext(data, packetObjectEncoding, serializeContext);
                        }

                        if(dataBuffer != null) {
                            dataSize += dataBuffer.length;
                        } else {
                            dataSize += 0;
                        }
                    }

                    // new clients are not told about deleted slots
                    if(!newClient || eventType != 9) {
                        out.writeByte(eventType);
                        out.writeInt(dataSize);
                        out.writeUTF(slotName);
                        if(dataBuffer != null) {
                            out.write(dataBuffer);
                        }
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 473 / 103) + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        // The client's version is set to the object's current version under rwLock's write lock,
        // taken after the read lock is released; sending happens only when a message was built.
        if(buffer != null && recordsFound) {
            if(soc != null) {
                this.rwLock.writeLock().lock();

                try {
                    soc.setVersion(this.version);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(23 * 39, "") + e.toString());
                } finally {
                    this.rwLock.writeLock().unlock();
                }
            }

            byte[] packetData = buffer.toByteArray();
            ResponseFunction resp = new ResponseFunction(client);
            resp.createSOMessage(packetData, packetObjectEncoding);
            ((Client)client).getRespFunctions().add(resp);
        }

    }

    /**
     * Same as removeClient, including the reference drop and possible flush.
     */
    public void disconnect(IClient client) {
        this.removeClient(client);
    }

    public String getName() {
        String name = null;
        this.rwLock.readLock().lock();

        try {
            name = this.name;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-27 - -41, "") + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        return name;
    }

    /**
     * load calls this with the name stored in the file, so the in-memory name can change to the
     * saved one.
     */
    public void setName(String name) {
        this.rwLock.writeLock().lock();

        try {
            this.name = name;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-65 - 54, "") + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    /**
     * Converts Java values to AMF with AMFUtils and broadcasts them as a handler call to every
     * client.
     */
    public void send(String handlerName, Object... params) {
        AMFData[] _params = AMFUtils.convertParams(params);
        this.sendInternal(handlerName, _params);
    }

    /**
     * Broadcast with no arguments and object encoding 0, so no leading zero byte is written.
     */
    public void send(String handlerName) {
        this.broadcast(handlerName, (byte[])null, 0);
    }

    private final void broadcast(String handler, byte[] buffer, int packetObjectEncoding) {
        this.broadcastData(handler, buffer, packetObjectEncoding, (AMFDataContextDeserialize)null);
    }

    /**
     * Builds a single handler-call message and queues a separate ResponseFunction carrying the
     * same bytes on every client in a snapshot taken under activeLock. The body is the header,
     * event type 6, its length, a marker byte 2, the handler name and the already serialized
     * argument bytes.
     */
    private final void broadcastData(String handler, byte[] buffer, int packetObjectEncoding, AMFDataContextDeserialize deserializeContext) {
        // Initial capacity guess only: 64 bytes of headroom plus the handler and argument sizes;
        // the stream grows if needed.
        int dataLen = 64;
        dataLen += handler.length();
        int bufferLen = buffer == null?0:buffer.length;
        dataLen += bufferLen;
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream(dataLen);
        DataOutputStream dataOut = new DataOutputStream(dataBuffer);
        ArrayList socs = new ArrayList();
        WMSReadWriteLock curRWLock = this.activeLock;
        curRWLock.readLock().lock();

        try {
            socs.addAll(this.clients.values());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(11 * 17, "") + e.toString());
        } finally {
            curRWLock.readLock().unlock();
        }

        try {
            if(packetObjectEncoding > 0) {
                dataOut.write(0);
            }

            dataOut.writeUTF(this.name);
            dataOut.writeInt(this.version);
            if(this.persistent) {
                dataOut.writeInt(2);
            } else {
                dataOut.writeInt(0);
            }

            dataOut.writeInt(0);
            dataOut.writeByte(6);
            // 3 counts the marker byte 2 and the 2-byte writeUTF prefix; handler "chat" with 20
            // argument bytes gives 3+4+20 = 27.
            int eventLen = 3;
            eventLen += handler.length();
            eventLen += buffer == null?0:buffer.length;
            dataOut.writeInt(eventLen);
            dataOut.writeByte(2);
            dataOut.writeUTF(handler);
            if(buffer != null) {
                dataOut.write(buffer);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(1051 / 174, "") + e.toString());
        }

        if(socs != null) {
            byte[] packetData = dataBuffer.toByteArray();

            Iterator it = socs.iterator();
            while(it.hasNext()) {
                SharedObjectClient soc = (SharedObjectClient)it.next();
                ResponseFunction resp = new ResponseFunction(soc.getClient());
                resp.createSOMessage(packetData, packetObjectEncoding);
                soc.getClient().getRespFunctions().add(resp);
            }
        }

    }

    /**
     * Lowest object encoding among current clients, so one serialized message is readable by each
     * of them; with encodings 3, 0 and 3 it returns 0, and with no clients it falls back to 0.
     */
    private final int getMinObjectEncoding() {
        int us = -1;
        Iterator it = this.getClients().iterator();

        while(it.hasNext()) {
            SharedObjectClient c = (SharedObjectClient)it.next();
            int clientEncoding = c.getClient().getObjectEncoding();
            if(us == -1) {
                us = clientEncoding;
            } else if(clientEncoding < us) {
                us = clientEncoding;
            }
        }

        if(us == -1) {
            us = 0;
        }

        return us;
    }

    private final byte[] serializeData(AMFData data, int packetObjectEncoding) {
        return this.serializeDataWithContext(data, packetObjectEncoding, (AMFDataContextSerialize)null);
    }

    /**
     * A null context gets a fresh one targeting the given encoding. When the target is above 0 and
     * AMFData.triggerAMF3Switch accepts the value, byte 17 is written first and the context
     * switched to object encoding 3 for this value; it is reset to 0 afterwards, so a context
     * shared across slots starts each value the same way. Failures are logged and yield null,
     * which callers treat as no data.
     */
    private final byte[] serializeDataWithContext(AMFData data, int packetObjectEncoding, AMFDataContextSerialize serializeContext) {
        byte[] dataBuffer = null;

        try {
            if(serializeContext == null) {
                serializeContext = AMFData.createContextSerialize(0);
                serializeContext.setTargetEncoding(packetObjectEncoding);
            }

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            if(serializeContext.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data)) {
                dataOut.write(17);
                serializeContext.setObjectEncoding(3);
            }

            data.serialize(dataOut, serializeContext);
            serializeContext.setObjectEncoding(0);
            dataBuffer = byteOut.toByteArray();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-57 - 10, "") + e.toString());
        }

        return dataBuffer;
    }

    /**
     * Packs the arguments into one AMFDataList and serializes it at the lowest client encoding
     * before broadcasting; a null params array sends an empty list.
     */
    public void sendInternal(String handlerName, AMFData[] params) {
        AMFDataList dreqdata = new AMFDataList();
        if(params != null) {
            for(int encodingType = 0; encodingType < params.length; ++encodingType) {
                dreqdata.add(params[encodingType]);
            }
        }

        int objectEncoding = this.getMinObjectEncoding();
        AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
        serializeContext.setTargetEncoding(objectEncoding);
        byte[] messageData = this.serializeDataWithContext(dreqdata, objectEncoding, serializeContext);
        this.broadcast(handlerName, messageData, objectEncoding);
    }

    public void sendInternal(IClient fromClient, String handlerName, byte[] params) {
        this.sendInternal(fromClient, handlerName, params, (AMFDataContextDeserialize)null);
    }

    /**
     * Relays bytes already encoded by the sending client, so the message is tagged with that
     * client's object encoding for all recipients.
     */
    public void sendInternal(IClient fromClient, String handlerName, byte[] params, AMFDataContextDeserialize deserializeContext) {
        this.broadcastData(handlerName, params, fromClient.getObjectEncoding(), deserializeContext);
    }

    /**
     * The listener list is guarded by its own monitor, separate from both read-write locks.
     */
    public void addSlotListener(ISharedObjectSlotNotify listener) {
        synchronized(this.slotListeners) {
            this.slotListeners.add(listener);
        }
    }

    public void removeSlotListener(ISharedObjectSlotNotify listener) {
        synchronized(this.slotListeners) {
            this.slotListeners.remove(listener);
        }
    }

    /**
     * Copies the list under its monitor and calls listeners outside it, so a listener may add or
     * remove listeners during the callback without breaking the iteration. A listener exception
     * stops the remaining listeners and reaches the caller, which in setSlotValue is logged.
     */
    public void notifySlotSetValue(ISharedObjectSlot slot) {
        Object listeners = null;
        synchronized(this.slotListeners) {
            listeners = new ArrayList(this.slotListeners);
        }

        Iterator it = ((ArrayList)listeners).iterator();

        while(it.hasNext()) {
            ISharedObjectSlotNotify re = (ISharedObjectSlotNotify)it.next();
            re.onSlotSetValue(this, slot);
        }

    }

    /**
     * Same copy-then-call pattern; clear and deleteSlot call it while holding the write lock.
     */
    public void notifySlotDelete(ISharedObjectSlot slot) {
        Object listeners = null;
        synchronized(this.slotListeners) {
            listeners = new ArrayList(this.slotListeners);
        }

        Iterator it = ((ArrayList)listeners).iterator();

        while(it.hasNext()) {
            ISharedObjectSlotNotify re = (ISharedObjectSlotNotify)it.next();
            re.onSlotDelete(this, slot);
        }

    }

    public String getStorageDir() {
        String storageDir = null;
        this.rwLock.readLock().lock();

        try {
            storageDir = this.storageDir;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(61 * 33, "") + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

        return storageDir;
    }

    public void setStorageDir(String storageDir) {
        this.rwLock.writeLock().lock();

        try {
            this.storageDir = storageDir;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(45 * 13, "") + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    /**
     * Compares canonical paths, which resolve "..", links and relative parts; the base gets a
     * trailing separator so base "/data/so" rejects "/data/so2/x". An IOException counts as
     * outside.
     */
    private static boolean isWithinDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the storage file path from the name and a fixed suffix, under storageDir or, when
     * that is null, relative to the working directory, since new File("") resolves there. The path
     * must stay inside that base or IllegalArgumentException is thrown; a name that splits into
     * several segments also has each intermediate directory checked and created.
     */
    private final String resolveFilePath() {
        String[] so = this.getName().replace("", "").split(JSON.endsWith("", 11 * 57));
        String filePath;
        if(this.storageDir == null) {
            filePath = this.getName() + "" + Base64.lastIndexOf(748 / 184, "");
        } else {
            filePath = this.storageDir + File.separatorChar + this.getName() + "" + JSON.endsWith("", 65 + 73);
        }

        File fileBaseDir = this.storageDir == null ? new File("") : new File(this.storageDir + File.separatorChar);
        if(!isWithinDir(fileBaseDir, new File(filePath))) {
            throw new IllegalArgumentException("Invalid shared object name: " + this.getName());
        }

        String dirname;
        if(so.length > 1) {
            dirname = this.storageDir == null?"":this.storageDir;
            File dirBaseDir = new File(dirname + File.separatorChar);

            // create the intermediate directories of the shared object name
            for(int i = 0; i < so.length - 1; ++i) {
                // For segments a, b, c this creates base/a then base/a/b, leaving the last segment
                // to the file name. Existing directories are kept and a failed mkdir is ignored
                // here, so the error shows only when the file itself is opened.
                dirname = dirname + File.separatorChar + so[i];
                File file = new File(dirname);
                if(!isWithinDir(dirBaseDir, file)) {
                    throw new IllegalArgumentException("Invalid shared object name: " + this.getName());
                }

                if(!file.exists()) {
                    try {
                        file.mkdir();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return filePath;
    }

    /**
     * Writes the whole object as text lines only when persistent: fixed header lines, the name and
     * version, then every slot, tombstones included, wrapped in fixed lines and written by
     * SharedObjectSlot.flush, then closing lines. Only fields are read, so the read lock is taken.
     * Any failure, such as a name rejected by resolveFilePath, is logged.
     */
    public void flush() {
        this.rwLock.readLock().lock();

        try {
            if(this.persistent) {
                PrintWriter writer = new PrintWriter(this.resolveFilePath());
                writer.println(Base64.lastIndexOf(43 * 27, ""));
                writer.println(Base64.lastIndexOf(357 / 73, ""));
                writer.println(Base64.lastIndexOf(17 - 42, ""));
                writer.println(JSON.endsWith("", 658 / 108) + this.getName() + Base64.lastIndexOf(-15 - -55, ""));
                writer.println(JSON.endsWith("", 29 * 63) + this.version + Base64.lastIndexOf(11 * 29, ""));
                writer.println(Base64.lastIndexOf(44 + 47, ""));
                Iterator it = this.slots.keySet().iterator();

                while(it.hasNext()) {
                    writer.println(JSON.endsWith("", 61 - 26));
                    String key = (String)it.next();
                    SharedObjectSlot value = (SharedObjectSlot)this.slots.get(key);
                    value.flush(writer, JSON.endsWith("", 16 + 36));
                    writer.println(JSON.endsWith("", 3 * 59));
                }

                writer.println(Base64.lastIndexOf(721 / 190, ""));
                writer.println(Base64.lastIndexOf(-1 - -64, ""));
                writer.println(JSON.endsWith("", 55 * 45));
                writer.close();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.endsWith("", 642 / 160) + e.toString());
        } finally {
            this.rwLock.readLock().unlock();
        }

    }

    /**
     * Parses the saved XML file if it exists, with external general and parameter entities turned
     * off. Name and version are set from the file, and each element matched by the XPath
     * expression becomes a slot via SharedObjectSlot.load, with null results skipped. Loaded slots
     * are added to those already present rather than replacing them.
     */
    public void load() {
        this.rwLock.writeLock().lock();

        try {
            File file = new File(this.resolveFilePath());
            if(file.exists()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(file);
                XPathFactory xPathFactory = XMLUtils.newXPathFactory();
                XPath xPath = xPathFactory.newXPath();
                if(document != null) {
                    Element rootElement = document.getDocumentElement();
                    JSON.endsWith("", 928 / 145);
                    Node header = XMLUtils.getNodeByTagName(rootElement, JSON.endsWith("", 17 * 25));
                    Node nameNode = XMLUtils.getNodeByTagName(rootElement, Base64.lastIndexOf(53 * 7, ""));
                    Node versionNode = XMLUtils.getNodeByTagName(rootElement, JSON.endsWith("", 27 * 59));
                    if(header == null || nameNode == null || versionNode == null) {
                        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(-62 - -46, "") + file + JSON.endsWith("", 17 * 45));
                        // Returning inside try still runs finally, so the write lock is released
                        // and nothing has been changed.
                        return;
                    }

                    XMLUtils.getNodeValue(header);
                    String soName = XMLUtils.getNodeValue(nameNode);
                    String soVersion = XMLUtils.getNodeValue(versionNode);
                    this.setName(soName);
                    // A non-numeric version throws NumberFormatException after the name has
                    // already been changed; the exception is logged.
                    this.setVersion(Integer.parseInt(soVersion));
                    XPathExpression expr = xPath.compile(Base64.lastIndexOf(-82 + 84, ""));
                    NodeList nsNodes = (NodeList)expr.evaluate(rootElement, XPathConstants.NODESET);
                    if(nsNodes != null) {
                        for(int j = 0; j < nsNodes.getLength(); ++j) {
                            Element node = (Element)nsNodes.item(j);
                            SharedObjectSlot so = SharedObjectSlot.load(node);
                            if(so != null) {
                                this.slots.put(so.getName(), so);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-30 - -33, "") + e.toString());
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    public void close() {
    }

    /**
     * Exposes rwLock's write lock so callers can make several operations appear as one; each lock
     * must be paired with unlock on the same thread, and methods here still run for that thread
     * because the lock is reentrant. It does not cover activeLock.
     */
    public void lock() {
        this.rwLock.writeLock().lock();
    }

    public void unlock() {
        this.rwLock.writeLock().unlock();
    }

    /**
     * Methods that already copied the old activeLock into a local finish under it, while later
     * calls use the new one.
     */
    public void setParent(ISharedObjects _parent) {
        this.parent = _parent;
        if(this.parent != null) {
            this.activeLock = ((SharedObjects)this.parent).getLock();
        } else {
            this.activeLock = this.rwLock;
        }

    }

    public ISharedObjects getParent() {
        return this.parent;
    }

	/*
	 * getAccess(), used for sending shared objects to valid clients
	 *
	 * This function breaks down the two different access string lists (read
	 * access list and write access list) into separate strings
	 * and compares the shared object name (so_name) to see if it starts with any
	 * of the access strings. If there matches in one of the lists all the client
	 * requests will be accepted for the access method.
	 *
	 * Parameters: - IClient client this instance is the client that is checking
	 * the access list - String so_name this is the name of the shared object
	 */
    public static boolean[] getAccess(IClient client, String so_name) {
        boolean result[] = new boolean[2];
        int i = 0;

        String read_temp = "", write_temp = "";
        String[] read_items = null, write_items = null;
        String strAccessRead = client.getSharedObjectReadAccess();
        String strAccessWrite = client.getSharedObjectWriteAccess();

        // If the access list is blank, the client has access
        // to all shared objects
        if (strAccessRead.equals("")) {
            result[READACCESS] = true;
        } else {
            if (strAccessRead.equals("")) {
                result[READACCESS] = false;
            } else {
                result[READACCESS] = false;
                // Items are trimmed and blank ones skipped, and the first item that prefixes
                // so_name grants access. With items "chat" and " game ", name "gameRoom" is
                // allowed and "lobby" is denied; being a prefix match, "chat" also grants
                // "chatter".
                read_items = strAccessRead
                        .split(Base64.lastIndexOf(-59 - -36, ""));
                for (i = 0; i < read_items.length; i++) { // loop
                    read_temp = read_items[i].trim(); // eliminate the spaces
                                                      // before or after the
                                                      // string
                    if (read_temp.length() > 0) { // make sure the string is
                                                  // longer than 0
                        if (so_name.startsWith(read_temp)) {
                            result[READACCESS] = true;
                            break;
                        }
                    }
                }
            }
        }

        if (strAccessWrite.equals("")) {
            result[WRITEACCESS] = true;
        } else {
            if (strAccessWrite.equals("")) {
                result[WRITEACCESS] = false;
            } else {
                result[WRITEACCESS] = false;
                // Write access follows the same rule with its own list; getClientUpdates uses only
                // the read result.
                write_items = strAccessWrite.split(JSON.endsWith("", 322 / 47));
                for (i = 0; i < write_items.length; i++) {
                    write_temp = write_items[i].trim();
                    if (write_temp.length() > 0) {
                        if (so_name.startsWith(write_temp)) {
                            result[WRITEACCESS] = true;
                            break;
                        }
                    }
                }
            }
        }

        // The two flags are independent; read them with READACCESS and WRITEACCESS.
        return result;
    }
}
