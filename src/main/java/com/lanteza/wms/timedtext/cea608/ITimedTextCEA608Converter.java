/*
 * Interface for converters that are given a context through init and turn one language's caption
 * entries from a timed text representation into CEA-608 caption data.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext ctx);
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> entries);
}
