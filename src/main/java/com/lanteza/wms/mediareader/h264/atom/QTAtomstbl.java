package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
    public static final int TIMETOSAMPLE_COUNT = 0;
    public static final int TIMETOSAMPLE_DURATION = 1;
    
    public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
    public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
    public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

    public static final int CTTS_COUNT = 0;
    public static final int CTTS_DURATION = 1;

	List<String> dataTypes = new ArrayList<String>();
	
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;
	double frameRate = 0;
	
	byte[] dac3Data = null;
	byte[] dec3Data = null;
    	
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;

	int aacAOT = 2;
	
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

    IFastIntBuffer timeToSample = null;
    IFastLongBuffer syncSamples = null;
    IFastIntBuffer sampleSizes = null;
    IFastLongBuffer chunkOffsets = null;
    IFastIntBuffer sampleToChunk = null;

    IFastIntBuffer cttsValues = null;

	long sampleSize = 0;

	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String type, long size, long position, long childCount)
	{
		super(type, size, position, childCount);
	}

	public QTAtomstbl(QTAtom qtatom)
	{
		super(qtatom);
	}
	
	private final boolean isAudioDataType(String dataType)
	{
		if (
				dataType.toLowerCase().indexOf(JSON.endsWith("", 1073 / 185)) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(7 + 32, "")) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(166 / 41, "")) >= 0 ||
				dataType.toLowerCase().indexOf(JSON.endsWith("", 38 - -27)) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(49 + 14, "")) >= 0 
			)
		{
			return true;
		}
		return false;
	}
	
	private final boolean isVideoDataType(String dataType)
	{
		if (
				dataType.toLowerCase().indexOf(JSON.endsWith("", -28 - -4)) >= 0 
			)
		{
			return true;
		}
		return false;
	}
	

	private final boolean isDataFormat(String dataType)
	{
		if (
				dataType.toLowerCase().indexOf(JSON.endsWith("", 46 + 102)) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(57 * 21, "")) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(1649 / 248, "")) >= 0 
			)
		{
			return true;
		}
		return false;
	}
	
	private final boolean isAmfType(String dataType)
	{
		if (
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(59 - -35, "")) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(21 - 26, "")) >= 0 
			)
		{
			return true;
		}
		return false;
	}
	
	private final boolean isTextType(String dataType)
	{
		if (
				dataType.toLowerCase().indexOf(JSON.endsWith("", 21 * 9)) >= 0 
			)
		{
			return true;
		}
		return false;
	}
	
	public void addDataType(String dataType)
	{
		if(isAudioDataType(dataType))
			validAudioFormat = true;
		
		if(isVideoDataType(dataType))
			validVideoFormat = true;

		if(isDataFormat(dataType))
		{
			validDataFormat = true;
			
			if(isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if(isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	@Override
	public String toString()
	{
		StringBuilder dataTypeString = new StringBuilder();
		return dataTypeString.append(Base64.lastIndexOf(1349 / 231, "")).append(type)
		.append(Base64.lastIndexOf(452 / 134, "")).append(size)
		.append(JSON.endsWith("", 7 - 60)).append(offset)
		.append(JSON.endsWith("", 1 - -62)).append(frameWidth)
		.append(JSON.endsWith("", 25 - 38)).append(frameHeight)
		.append(JSON.endsWith("", -56 - -43)).append(framesPerSample)
		.append(Base64.lastIndexOf(32 + 7, "")).append(dataTypes.size()>0?dataTypes.get(0):Base64.lastIndexOf(-9 - -4, ""))
		.append("").toString();
	}

	public IFastIntBuffer getTimeToSample() {
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample) {
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk() {
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk) {
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues() {
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues) {
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}
	
	public void addAVCCData(AVCCData avcc) {
		avccDataList.add(avcc);
	}
	
	public AVCCData getAVCCData() {
		return getAVCCData(0);
	}
	
	public AVCCData getAVCCData(int sampleDescriptionID) {
		AVCCData avccData = null;
		for(int i=sampleDescriptionID;i>=0;i--)
		{
			if(i<avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData != null)
					break;
			}
		}
		return avccData;
	}

	public void addESDSData(ESDSData data) {
		esdsDataList.add(data);
	}
	
	public ESDSData getESDSData() {
		return getESDSData(0);
	}
	
	public ESDSData getESDSData(int sampleDescriptionID) {
		ESDSData esdsData = null;
		for(int i=sampleDescriptionID;i>=0;i--)
		{
			if(i<esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData != null)
					break;
			}
		}
		return esdsData;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo prti = null;
		if(sinfAtom != null)
			prti = sinfAtom.getPlayReadyTrackInfo();
		return prti;
	}
	
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		
		if(sinfAtom != null)
		{
			PlayReadyTrackInfo prti = sinfAtom.getPlayReadyTrackInfo();
			boolean formatFound = false;
			if(prti != null)
			{
				String dataType = prti.getDataType();
				if(isAudioDataType(dataType))
				{
					// audio
					this.validAudioFormat = true;
					formatFound = true;
				}
				else if(isVideoDataType(dataType))
				{
					// video
					this.validVideoFormat = true;
					formatFound = true;
				}
				
				if(formatFound)
				{
					// clear out and set to protected type
					this.dataTypes.clear();
					this.dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return this.dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return this.tx3gData;
	}
	
	public void setTX3GData(QTTX3GData data)
	{
		this.tx3gData = data;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public byte[] getDAC3Data() {
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data) {
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data() {
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data) {
		this.dec3Data = dec3Data;
	}
}
