/*
 * The server's read-write lock type, adding nothing to ReadWriteLock.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
