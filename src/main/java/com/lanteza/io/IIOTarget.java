package com.lanteza.io;

// the reader an IORequest does its work for
public interface IIOTarget
{
	/**
	 * Called from IORequest.run, on an IOScheduler thread when queued through execute.
	 */
	public void executeIORequest();
}
