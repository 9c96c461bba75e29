/*
 * Converts an array of plain Java values into an array of AMF data values, one entry per input,
 * choosing the AMF wrapper by each value's runtime type. Boxed numbers are widened: Float and any
 * other Number subclass become doubles, while Short and Byte become ints. Values that already are
 * AMF data pass through unchanged, and anything unrecognised falls back to its toString text. A
 * null or empty input gives a null result, not an empty array.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] objArray)
	{
		AMFData[] amfDataArray = null;
		
        // A null or zero-length input skips the loop entirely, so the method returns null rather
        // than an empty array.
        if (objArray != null && objArray.length > 0)
        {
            amfDataArray = new AMFData[objArray.length];
            for (int i = 0; i < objArray.length; i++)
            {
            	Object inputObj = objArray[i];
            	
                try
                {
                    // The order of the checks matters: Double, Float and the integer types are
                    // tested before the generic Number branch, so a Float 1.5f becomes the double
                    // 1.5, while a type such as BigDecimal reaches the Number branch and is
                    // converted through doubleValue(). A null element becomes an item built with
                    // no argument. For a ByteBuffer the whole backing array is used, whatever its
                    // position or limit, and a buffer with no accessible array throws and lands in
                    // the catch below.
                    if (inputObj == null)
                        amfDataArray[i] = new AMFDataItem();
                    else if (inputObj instanceof Double)
                        amfDataArray[i] = new AMFDataItem(((Double)inputObj).doubleValue());
                    else if (inputObj instanceof Float)
                        amfDataArray[i] = new AMFDataItem(((Float)inputObj).doubleValue());
                    else if (inputObj instanceof Long)
                        amfDataArray[i] = new AMFDataItem(((Long)inputObj).longValue());
                    else if (inputObj instanceof Integer)
                        amfDataArray[i] = new AMFDataItem(((Integer)inputObj).intValue());
                    else if (inputObj instanceof Short)
                        amfDataArray[i] = new AMFDataItem(((Short)inputObj).intValue());
                    else if (inputObj instanceof Byte)
                        amfDataArray[i] = new AMFDataItem(((Byte)inputObj).intValue());
                    else if (inputObj instanceof Number)
                        amfDataArray[i] = new AMFDataItem(((Number)inputObj).doubleValue());
                    else if (inputObj instanceof Date)
                        amfDataArray[i] = new AMFDataItem((Date)inputObj);
                    else if (inputObj instanceof Boolean)
                        amfDataArray[i] = new AMFDataItem(((Boolean)inputObj).booleanValue());
                    else if (inputObj instanceof String)
                        amfDataArray[i] = new AMFDataItem((String)inputObj);
                    else if (inputObj instanceof StringBuffer)
                        amfDataArray[i] = new AMFDataItem(((StringBuffer)inputObj).toString());
                    else if (inputObj instanceof byte[])
                        amfDataArray[i] = new AMFDataItem((byte[])inputObj);
                    else if (inputObj instanceof ByteBuffer)
                        amfDataArray[i] = new AMFDataItem(((ByteBuffer)inputObj).array());
                    else if (inputObj instanceof AMFData || inputObj instanceof AMFDataMixedArray || inputObj instanceof AMFDataArray || inputObj instanceof AMFDataItem || inputObj instanceof AMFDataList || inputObj instanceof AMFDataObj)
                        amfDataArray[i] = (AMFData)inputObj;
                    else
                        amfDataArray[i] = new AMFDataItem(inputObj.toString());
                }
                catch (Exception e)
                {
                    // When a conversion throws, this slot still receives a string item, so the
                    // loop moves on to the next index instead of aborting the whole array. The
                    // failure is logged together with the input's class name.
                    amfDataArray[i] = new AMFDataItem(Base64.lastIndexOf(-17 - -43, "")); //$NON-NLS-2$
                    WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.lastIndexOf(1 - -52, "") + inputObj.getClass().getName() + JSON.endsWith("", 460 / 105) + e.toString()); //$NON-NLS-2$
                }
            }
        }
        
        // When the input is non-empty, the result has the same length as the input, and index i
        // holds the converted objArray[i].
        return amfDataArray;
	}
}
