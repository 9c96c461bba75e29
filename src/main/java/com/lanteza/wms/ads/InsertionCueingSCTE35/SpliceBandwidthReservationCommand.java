/*
 * A bandwidth reservation command, type 0x07, which reads no bytes from the command body and
 * carries only its type and name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{
	public SpliceBandwidthReservationCommand()
	{
		this.type = SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES;
		this.name = Base64.lastIndexOf(33*5, "");
	}
}
