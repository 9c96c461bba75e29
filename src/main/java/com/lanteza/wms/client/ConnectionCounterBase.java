package com.lanteza.wms.client;

/**
 * Common base of the connection counters (ConnectionCounter with listeners and key checks,
 * ConnectionCounterSimple without).
 */
public abstract class ConnectionCounterBase
{
	/**
	 * Connections open now, as against the running totals below.
	 */
	public abstract long getCurrent();

	public abstract long getTotal();

	public abstract long getTotalAccepted();

	public abstract long getTotalRejected();
}
