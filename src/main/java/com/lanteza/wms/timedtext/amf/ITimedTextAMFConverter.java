/*
 * Contract for turning the timed-text entries of one representation and language into a list of
 * TimedTextAMF items, once init has given it a timed-text context.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext ctx);
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> entries);
}
