/*
 * ReentrantReadWriteLock behind the server's WMSReadWriteLock type, with no added behaviour.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;
}
