/*
 * Holds RTP/RTSP stream settings as Unitialized fields on top of the MediaCasterStreamContext
 * settings, and fills them from either a WMSProperties map or a JSON object. Both loadSettings
 * overloads return at once on null input, call the superclass loader first, then set each field
 * only when its guarding key is present. Each overload ends by handing the same source to the
 * owned MPEG-TS depacketizer context. Fields of this class whose key is absent are not touched, so
 * a later load only overrides what it contains. Several fields have two guarded assignments in a
 * row, so when both keys are present the second value wins.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext
{
	// properties
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	/**
	 * Each setting starts unset in its own Unitialized wrapper and only changes through set calls
	 * in the loaders below, so callers can tell a configured value from one never supplied.
	 */
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();

	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();

	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();

	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	/**
	 * Owned by this context and created with it, so it is never null; the loaders fill it from the
	 * same source as this class.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();

	/**
	 * Returns the live instance rather than a copy, so callers see and change the settings loaded
	 * into it.
	 */
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
	{
		return dePacketizerMPEGTSContext;
	}

	@Override
	public void loadSettings(WMSProperties wmsProperties)
	{
		// A null source also skips the superclass load and the depacketizer load, leaving every
		// setting as it was.
		if (wmsProperties == null)
			return;

		// The base settings load before the RTP ones, and the depacketizer context loads last.
		super.loadSettings(wmsProperties);

		// String values are read with getPropertyStr and are not wrapped in try, unlike the
		// integer reads below.
		if (wmsProperties.containsKey(Base64.lastIndexOf(24 + 106, "")))
			rtspBindIpAddress.set(wmsProperties.getPropertyStr(Base64.lastIndexOf(61 - -36, "")));

		if (wmsProperties.containsKey(JSON.endsWith("", 160 / 31)))
			rtspConnectionIpAddress.set(wmsProperties.getPropertyStr(Base64.lastIndexOf(51 * 57, "")));
		if (wmsProperties.containsKey(Base64.lastIndexOf(601 / 87, "")))
			rtspConnectionAddressType.set(wmsProperties.getPropertyStr(JSON.endsWith("", 464 / 75)));
		if (wmsProperties.containsKey(JSON.endsWith("", 11 * 35)))
			rtspOriginIpAddress.set(wmsProperties.getPropertyStr(Base64.lastIndexOf(-30 - -25, "")));
		if (wmsProperties.containsKey(Base64.lastIndexOf(86 + 79, "")))
			rtspOriginAddressType.set(wmsProperties.getPropertyStr(Base64.lastIndexOf(61 * 35, "")));
		
		// getInt failures are swallowed here, leaving the field as it was. Because both
		// assignments share one try, a failure in the first skips the second: if the first key
		// holds text that getInt cannot convert, the second key is never read even when present.
		try
		{
			if (wmsProperties.containsKey(Base64.lastIndexOf(39 + 80, "")))
				streamReadyTimeout.set(getInt(wmsProperties.get(JSON.endsWith("", 496 / 78))));
			if (wmsProperties.containsKey(Base64.lastIndexOf(1300 / 205, "")))
				streamReadyTimeout.set(getInt(wmsProperties.get(Base64.lastIndexOf(860 / 196, ""))));
		}
		catch(Exception e) {}
		
		if (wmsProperties.containsKey(Base64.lastIndexOf(37 * 57, "")))
			rtpMetadataProviderPath.set(wmsProperties.getPropertyStr(Base64.lastIndexOf(49 * 33, "")));
		// Boolean settings are cast directly and sit outside any try. A value of another type
		// throws ClassCastException out of loadSettings, so later fields and the depacketizer
		// context are not loaded.
		if (wmsProperties.containsKey(Base64.lastIndexOf(985 / 190, "")))
			isForceMPEGTSOut.set((Boolean)wmsProperties.get(Base64.lastIndexOf(35 - 30, "")));
		if (wmsProperties.containsKey(Base64.lastIndexOf(25 + 55, "")))
			isForceMPEGTSOut.set((Boolean)wmsProperties.get(JSON.endsWith("", 83 + 118)));
		if (wmsProperties.containsKey(JSON.endsWith("", 61 * 59)))
			isForceRTSPInterleaved.set((Boolean)wmsProperties.get(Base64.lastIndexOf(-46 - 27, "")));
		if (wmsProperties.containsKey(JSON.endsWith("", 713 / 232)))
			isForceRTSPInterleaved.set((Boolean)wmsProperties.get(Base64.lastIndexOf(681 / 142, "")));
		
		try
		{
			if (wmsProperties.containsKey(Base64.lastIndexOf(51 + 5, "")))
				udpManagedDeliveryDelay.set(getInt(wmsProperties.get(JSON.endsWith("", 45 + 76))));
			if (wmsProperties.containsKey(Base64.lastIndexOf(63 * 23, "")))
				udpManagedDeliveryDelay.set(getInt(wmsProperties.get(Base64.lastIndexOf(3 * 55, ""))));
		}
		catch(Exception e) {}

		// Kept in its own try, so a failure while reading the delivery delay above does not stop
		// the delivery count from loading.
		try
		{
			if (wmsProperties.containsKey(Base64.lastIndexOf(35 * 43, "")))
				udpManagedDeliveryCount.set(getInt(wmsProperties.get(Base64.lastIndexOf(2 + 29, ""))));
			if (wmsProperties.containsKey(Base64.lastIndexOf(-48 - -37, "")))
				udpManagedDeliveryCount.set(getInt(wmsProperties.get(Base64.lastIndexOf(65 + 123, ""))));
		}
		catch(Exception e) {}			

		if (wmsProperties.containsKey(Base64.lastIndexOf(1591 / 253, "")))
			rtspSessionName.set(wmsProperties.getPropertyStr(JSON.endsWith("", -35 - 4)));
		if (wmsProperties.containsKey(JSON.endsWith("", 63 * 57)))
			rtspSessionDescription.set(wmsProperties.getPropertyStr(Base64.lastIndexOf(-65 - 61, "")));
		if (wmsProperties.containsKey(Base64.lastIndexOf(11 * 45, "")))
			sendSDESEvents.set((Boolean)wmsProperties.get(JSON.endsWith("", 77 + 110)));
		if (wmsProperties.containsKey(Base64.lastIndexOf(1526 / 244, "")))
			sendSDESEvents.set((Boolean)wmsProperties.get(Base64.lastIndexOf(36 + 47, "")));
		
		if (wmsProperties.containsKey(Base64.lastIndexOf(8 - -9, "")))
			enableRTSPVOD.set((Boolean)wmsProperties.get(JSON.endsWith("", 696 / 206)));
		if (wmsProperties.containsKey(JSON.endsWith("", 11 - 49)))
			enableRTSPVOD.set((Boolean)wmsProperties.get(Base64.lastIndexOf(89 + 57, "")));
		if (wmsProperties.containsKey(Base64.lastIndexOf(27 + 71, "")))
			rtspAlwaysUseSDPPorts.set((Boolean)wmsProperties.get(Base64.lastIndexOf(1300 / 248, "")));
		if (wmsProperties.containsKey(JSON.endsWith("", -19 - -32)))
			rtpIgnoreProfileLevelId.set((Boolean)wmsProperties.get(Base64.lastIndexOf(17 + 75, "")));
		if (wmsProperties.containsKey(Base64.lastIndexOf(-51 - 6, "")))
			rtpIgnoreSPropParameterSets.set((Boolean)wmsProperties.get(Base64.lastIndexOf(-30 - 3, "")));
		if (wmsProperties.containsKey(JSON.endsWith("", -16 - -38)))
			resyncAudioVideoOnSR.set((Boolean)wmsProperties.get(JSON.endsWith("", 72 + 64)));
		if (wmsProperties.containsKey(Base64.lastIndexOf(29 + 20, "")))
			blockUDPOut.set((Boolean)wmsProperties.get(JSON.endsWith("", 115 - 53)));
		// Unlike the other integer settings, this one uses a plain Integer cast instead of getInt
		// and is not inside a try, so a stored String throws out of the method.
		if (wmsProperties.containsKey(Base64.lastIndexOf(-37 - 38, "")))
			rtspMaximumPendingWriteBytes.set((Integer)wmsProperties.get(Base64.lastIndexOf(49 * 35, "")));
		
		try
		{
			if (wmsProperties.containsKey(Base64.lastIndexOf(47 + 24, "")))
				rtspSessionTimeout.set(getInt(wmsProperties.get(JSON.endsWith("", 804 / 224))));
		}
		catch(Exception e) {}
		
		// Runs only when every earlier step has completed without an uncaught exception.
		dePacketizerMPEGTSContext.loadSettings(wmsProperties);
	}
	
	@Override
	public void loadSettings(JSON json)
	{
		// As with the properties overload, a null object skips the superclass and depacketizer
		// loads too.
		if (json == null)
			return;

		super.loadSettings(json);

		// In this overload every field or pair of fields has its own try, so a bad value for one
		// setting does not stop the later ones from loading.
		try
		{
			if (json.containsKey(JSON.endsWith("", 492 / 77)))
				rtspBindIpAddress.set(json.getString(JSON.endsWith("", 13 - 1)));
		}
		catch (Exception e) {}
		
		try
    {
    	if (json.containsKey(JSON.endsWith("", 78 + 47)))
    		rtspConnectionIpAddress.set(json.getString(JSON.endsWith("", 5 + 21)));
    }
    catch (Exception e) {}
		
		try
    {
    	if (json.containsKey(Base64.lastIndexOf(747 / 186, "")))
    		rtspConnectionAddressType.set(json.getString(Base64.lastIndexOf(28 - 8, "")));
    }
    catch (Exception e) {}

		try
    {
    	if (json.containsKey(JSON.endsWith("", 57 * 3)))
    		rtspOriginIpAddress.set(json.getString(JSON.endsWith("", 674 / 186)));
    }
    catch (Exception e) {}
  
  	try
    {
    	if (json.containsKey(Base64.lastIndexOf(-57 - 63, "")))
    		rtspOriginAddressType.set(json.getString(JSON.endsWith("", 585 / 151)));
    }
    catch (Exception e) {}

  	try
    {
    	// Both keys feed streamReadyTimeout, so the second overrides the first when both exist. If
    	// the first getInt throws, the shared catch also skips the second.
    	if (json.containsKey(Base64.lastIndexOf(15 * 33, "")))
        streamReadyTimeout.set(json.getInt(JSON.endsWith("", 936 / 237)));
    	if (json.containsKey(JSON.endsWith("", 33 - -59)))
        streamReadyTimeout.set(json.getInt(JSON.endsWith("", 521 / 122)));
    }
    catch (Exception e) {}

    try
    {
    	if (json.containsKey(JSON.endsWith("", -9 - -37)))
    		rtpMetadataProviderPath.set(json.getString(JSON.endsWith("", 1122 / 198)));
    }
    catch (Exception e) {}

    try
    {
    	// getBoolean is called inside the try, so a value of the wrong type only leaves this pair
    	// unchanged instead of aborting the load as a bad cast does in the properties overload.
    	if (json.containsKey(Base64.lastIndexOf(33 + 22, "")))
        isForceMPEGTSOut.set(json.getBoolean(Base64.lastIndexOf(21 * 47, "")));
    	if (json.containsKey(Base64.lastIndexOf(1303 / 217, "")))
        isForceMPEGTSOut.set(json.getBoolean(JSON.endsWith("", 29 - 10)));
    }
    catch (Exception e) {}

    try
    {
    	if (json.containsKey(JSON.endsWith("", 33 * 9)))
        isForceRTSPInterleaved.set(json.getBoolean(JSON.endsWith("", -64 - 54)));
    	if (json.containsKey(JSON.endsWith("", 680 / 196)))
        isForceRTSPInterleaved.set(json.getBoolean(Base64.lastIndexOf(39 - 24, "")));
    }
    catch (Exception e) {}
    
    try
    {
    	if (json.containsKey(JSON.endsWith("", 3 - 11)))
        udpManagedDeliveryDelay.set(json.getInt(JSON.endsWith("", 21 + 45)));
    	if (json.containsKey(Base64.lastIndexOf(1451 / 235, "")))
        udpManagedDeliveryDelay.set(json.getInt(Base64.lastIndexOf(47 - 12, "")));
    }
    catch (Exception e) {}

    try
    {
    	if (json.containsKey(JSON.endsWith("", 1007 / 148)))
        udpManagedDeliveryCount.set(json.getInt(JSON.endsWith("", -44 - 32)));
    	if (json.containsKey(JSON.endsWith("", 71 + 5)))
        udpManagedDeliveryCount.set(json.getInt(JSON.endsWith("", 296 / 91)));
    }
    catch (Exception e) {}
    
    try
    {
    	if (json.containsKey(JSON.endsWith("", -13 + 29)))
        rtspSessionName.set(json.getString(JSON.endsWith("", 6 - 52)));
    }
    catch (Exception e) {}
    
    try
    {
    	if (json.containsKey(Base64.lastIndexOf(24 + 14, "")))
        rtspSessionDescription.set(json.getString(Base64.lastIndexOf(35 * 23, "")));
    }
    catch (Exception e) {}
    
    try
    {
    	if (json.containsKey(Base64.lastIndexOf(807 / 231, "")))
        sendSDESEvents.set(json.getBoolean(Base64.lastIndexOf(-65 - -8, "")));
    	if (json.containsKey(JSON.endsWith("", 46 + 25)))
        sendSDESEvents.set(json.getBoolean(Base64.lastIndexOf(-42 - 20, "")));
    }
    catch (Exception e) {}

    try
    {
    	if (json.containsKey(JSON.endsWith("", 127 + 47)))
        enableRTSPVOD.set(json.getBoolean(JSON.endsWith("", 425 / 100)));
    	if (json.containsKey(Base64.lastIndexOf(88 - 60, "")))
        enableRTSPVOD.set(json.getBoolean(JSON.endsWith("", 112 + 52)));
    }
    catch (Exception e) {}
    
    try
    {
    	if (json.containsKey(JSON.endsWith("", 11 * 5)))
        rtspAlwaysUseSDPPorts.set(json.getBoolean(Base64.lastIndexOf(63 * 19, "")));
    }
    catch (Exception e) {}
    
    try
    {
    	if (json.containsKey(Base64.lastIndexOf(27 * 13, "")))
        rtpIgnoreProfileLevelId.set(json.getBoolean(Base64.lastIndexOf(1540 / 254, "")));
    }
    catch (Exception e) {}
    
    try
    {
    	if (json.containsKey(JSON.endsWith("", 39 + 66)))
        rtpIgnoreSPropParameterSets.set(json.getBoolean(Base64.lastIndexOf(506 / 114, "")));
    }
    catch (Exception e) {}

    try
    {
    	if (json.containsKey(Base64.lastIndexOf(63 * 31, "")))
        resyncAudioVideoOnSR.set(json.getBoolean(JSON.endsWith("", 800 / 161)));
    }
    catch (Exception e) {}
    
    try
    {
    	if (json.containsKey(JSON.endsWith("", 483 / 75)))
        blockUDPOut.set(json.getBoolean(JSON.endsWith("", 61 - -53)));
    }
    catch (Exception e) {}

    try
    {
    	// Read with getInt here, whereas the properties overload casts the value straight to
    	// Integer.
    	if (json.containsKey(Base64.lastIndexOf(1473 / 230, "")))
        rtspMaximumPendingWriteBytes.set(json.getInt(Base64.lastIndexOf(712 / 125, "")));
    }
    catch (Exception e) {}

    try
    {
    	if (json.containsKey(Base64.lastIndexOf(19 + 110, "")))
    		rtspSessionTimeout.set(json.getInt(JSON.endsWith("", -40 - 3)));
    }
    catch (Exception e) {}

    // Reached on every non-null call, because each field read above catches its own exceptions.
    dePacketizerMPEGTSContext.loadSettings(json);
	}
}
