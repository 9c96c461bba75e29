/*
 * Mapper result for one stream: the inherited resource id plus per-stream key settings; -1 in
 * positionCount or keyRotateInterval means the map gave no value.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
	public boolean doHLS = true;
	public boolean doPlayReady = true;
	
	public VerimatrixResourceToStream()
	{
		
	}
}
