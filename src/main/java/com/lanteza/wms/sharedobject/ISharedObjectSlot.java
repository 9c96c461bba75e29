/*
 * Describes one slot of a shared object: its AMF value, the client and operation that last touched
 * it, and a version number. Data can be set as AMFData or as raw bytes, optionally with a
 * deserialize context.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public AMFData getData();
	public int getLastClientId();
	public int getLastOperation();
	public int getSoVersion();
	public void incSlotVersion();
	public void setData(AMFData data);
	public void setData(byte data[]);
	public void setData(byte data[], AMFDataContextDeserialize deserializeContext);
	public void setLastClientId(int lastClientId);
	public void setLastOperation(int lastOperation);
	public void setSoVersion(int soVersion);
}
