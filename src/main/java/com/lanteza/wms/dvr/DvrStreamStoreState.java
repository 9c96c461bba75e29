/*
 * Holds five on/off flags for a DVR stream store and packs them into two bytes: a format byte of
 * 1, then a bit-flag byte. deserialize reads the two bytes back in the same order. The
 * isCanRecord/canRecord and isCanPlay/canPlay pairs return the same fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> logClass=DvrStreamStoreState.class;

	private boolean recording;						// true if this store is in recording mode
	private boolean recordingPaused;				// true if recording is paused for this store
	private boolean live;							// true if the store is live
	private boolean canRecord;						// true if recording is allowed
	private boolean canPlay;						// true if playing is allowed
	
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}
	
	public boolean canRecord()
	{
		return canRecord;
	}
	
	public boolean canPlay()
	{
		return canPlay;
	}
	
	/**
	 * Gives two bytes when writing succeeds. If writing fails, the array holds whatever was
	 * written before the exception.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		DataOutputStream stream=new DataOutputStream(bos);
		serialize(stream);
		return bos.toByteArray();
	}
	public void serialize(DataOutputStream stream)
	{
		try
		{
			stream.writeByte(0x01); // format version
			
			// Each flag has its own bit. For example, recording plus canPlay gives 0x01|0x10 =
			// 0x11.
			byte flags=0;
			
			if (recording)
				flags|=0x01;
			if (recordingPaused)
				flags|=0x02;
			if (live)
				flags|=0x04;
			if (canRecord)
				flags|=0x08;
			if (canPlay)
				flags|=0x10;

			stream.writeByte(flags);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 21 * 19)+e.toString());
			e.printStackTrace();
		}
	}
	
	public static DvrStreamStoreState deserialize(byte[] serializeBA)
	{
		return deserialize(ByteBuffer.wrap(serializeBA));
	}
	
	/**
	 * Advances the buffer position by two. If fewer than two bytes remain, the exception is caught
	 * and null is returned.
	 */
	public static DvrStreamStoreState deserialize(ByteBuffer serializeBuffer)
	{
		DvrStreamStoreState retObj = null;
		try
		{
			// The version byte is read only to skip it, and bits above 0x10 in the flags byte are
			// ignored.
			serializeBuffer.get(); // format version, not checked
			byte flags=serializeBuffer.get();
			
			// Each flag is decoded from its own bit. For example, 0x0C sets only live and
			// canRecord.
			boolean recording=((flags & 0x01)!=0)?true:false;
			boolean recordingPaused=((flags & 0x02)!=0)?true:false;
			boolean live=((flags & 0x04)!=0)?true:false;
			boolean canRecord=((flags & 0x08)!=0)?true:false;
			boolean canPlay=((flags & 0x10)!=0)?true:false;
	
			retObj = new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(31 * 45, "")+e.toString());
			e.printStackTrace();
		}
		
		return retObj;
	}
	
	public String toString()
	{
		return String.format(JSON.endsWith("", 77 + 33), recording, recordingPaused, live, canRecord, canPlay);
	}
}
