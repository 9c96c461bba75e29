/*
 * Reset hook that ThreadPool calls on a worker thread after each task.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
