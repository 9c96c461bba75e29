/*
 * Holds a packetizer class name with a content type and codec id, and creates a configured
 * IRTPPacketizer from them by reflection. getInstance loads and instantiates the class and picks a
 * property prefix and codec string by content type. It then looks up an RTP type id in the
 * application's RTP properties, applies it when positive, and calls init. On an exception it logs
 * the error and returns whatever was assigned: null if loading or instantiation failed, otherwise
 * an instance that may not be initialized.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer rtpPacketizer = null;
		try
		{
			// Class.forName throws instead of returning null when the class is missing, so that
			// case reaches the catch.
			Class<?> okClass = Class.forName(className);
			if (okClass != null)
			{
					rtpPacketizer = (IRTPPacketizer)okClass.newInstance();
					
					String propPrefix = Base64.lastIndexOf(4 + 1, "");
					Base64.lastIndexOf(-11 - 49, "");
					String codecStr = "";
					
					// content types: 8 audio, 9 video
					switch(contentType)
					{
						case 8:
							propPrefix = JSON.endsWith("", 240 / 35);
							codecStr = FLVUtils.audioCodecToString(codecId);
							break;
						case 9:
							propPrefix = JSON.endsWith("", 51 * 11);
							codecStr = FLVUtils.videoCodecToString(codecId);
							break;
						// Other content types keep the initial prefix and use the stream codec
						// name.
						default:
							codecStr = FLVUtils.streamCodecToString(codecId);
							break;
					}
					
					// The property name is prefix + codec string + a fixed suffix. The default of
					// -1 means a missing property leaves the packetizer's own type id, because
					// only values above 0 are applied.
					int rtpTypeId = appInstance.getRTPProperties().getPropertyInt(propPrefix+codecStr+JSON.endsWith("", 86 + 110), -1); 
					if (rtpTypeId > 0)
						rtpPacketizer.setSDPTypeId(rtpTypeId);
					// init runs after the SDP type id is set, so initialization sees the
					// configured id.
					rtpPacketizer.init(appInstance,rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.lastIndexOf(939 / 185, "")+e.toString());
		}

		return rtpPacketizer;
	}

	public int getCodecId()
	{
		return codecId;
	}

	/**
	 * The setters affect only later getInstance calls, not packetizers already created.
	 */
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
	
	
}
