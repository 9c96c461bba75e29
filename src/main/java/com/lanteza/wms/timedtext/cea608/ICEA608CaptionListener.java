/*
 * Callback contract through which CEA608LiveDecoder delivers finished captions and XDS packets,
 * passing itself so listeners know the source decoder.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(CEA608LiveDecoder liveDecoder, ArrayList<TimedTextEntry> captions);
	public void onXDSAdded(CEA608LiveDecoder liveDecoder, ArrayList<XDSCommand> packets);
}
