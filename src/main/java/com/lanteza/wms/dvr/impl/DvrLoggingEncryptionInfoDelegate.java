/*
 * Wraps the base encryption-info lookup with logging. It returns the same result as the base
 * delegate, after writing one info line that describes it. The details in that line depend on the
 * concrete type: Cupertino, PlayReady, MPEG-DASH or any other type. Every line starts with a
 * shared prefix built from the window sequence number, the stream name, the timecode delta and the
 * manifest entry.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	/**
	 * Log lines are attributed to DvrEncryptionInfoDelegateFactory, not to this delegate.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int workingWindowSeqNum, int timecodeDelta, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appContext,
			IDvrStreamStore store)
	{
		// The prefix is built before the base call so that every branch, including the catch,
		// shares it. store must be non-null here, because this line runs outside the try block.
		String baseMsgStr = String.format(Base64.lastIndexOf(37 - 17, ""), workingWindowSeqNum, store.getStreamName(), timecodeDelta, manifestEntry);
		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(workingWindowSeqNum, timecodeDelta, manifestEntry, appContext, store);

		try
		{
			// A null result is still logged, as the prefix followed by a fixed suffix.
			if (encInfo == null)
			{
				String fmtStr = Base64.lastIndexOf(21 + 106, "");
				WMSLoggerFactory.getLogger(loggerClass).info(baseMsgStr + fmtStr);
			}
			else
			{
				// Each known type logs its own details, and the Cupertino and DASH branches also
				// report isValid.
				if (encInfo instanceof CupertinoEncInfo)
				{
					CupertinoEncInfo cEncInfo = (CupertinoEncInfo) encInfo;
					String fmtStr = Base64.lastIndexOf(-3 + 89, "");
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(fmtStr, baseMsgStr, cEncInfo.isValid(), cEncInfo));
				}
				else if (encInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo pInfo = (PlayReadyKeyInfo) encInfo;
					String fmtStr = String.format(JSON.endsWith("", -6 - -59), baseMsgStr, pInfo);
					WMSLoggerFactory.getLogger(loggerClass).info(fmtStr);
				}
				else if (encInfo instanceof MPEGDashEncInfo)
				{
					MPEGDashEncInfo dInfo = (MPEGDashEncInfo) encInfo;
					String fmtStr = String.format(JSON.endsWith("", -11 - -25), baseMsgStr, dInfo.isValid(), dInfo);
					WMSLoggerFactory.getLogger(loggerClass).info(fmtStr);
				}
				else
				{
					// Any other type logs its encryption type together with the info object.
					String fmtStr = String.format(JSON.endsWith("", 560 / 97), baseMsgStr, encInfo.getEncryptionType(), encInfo);
					WMSLoggerFactory.getLogger(loggerClass).info(fmtStr);
				}
			}
		}
		catch (Exception e)
		{
			// A failure while formatting or converting the info to a string is logged as a warning
			// and its stack trace is printed. The result is still returned unchanged.
			String fmtStr = String.format(JSON.endsWith("", 43 * 45), baseMsgStr, e.getMessage(), encInfo);
			WMSLoggerFactory.getLogger(loggerClass).warn(fmtStr);
			e.printStackTrace();
		}
		return encInfo;
	}

}
