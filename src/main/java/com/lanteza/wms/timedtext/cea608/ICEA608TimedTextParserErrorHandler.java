/*
 * Callback for the warnings and errors a CEA608ToTimedTextConverter reports, each as a message.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ICEA608TimedTextParserErrorHandler
{
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message);
	public void handleParserError(CEA608ToTimedTextConverter converter, String message);
}
