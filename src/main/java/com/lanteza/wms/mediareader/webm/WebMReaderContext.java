/*
 * Holds the listener that WebMReaderParser reports tracks to. It starts as a base listener that
 * ignores every call until replaced.
 */
package com.lanteza.wms.mediareader.webm;

// what a parse reports to
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
