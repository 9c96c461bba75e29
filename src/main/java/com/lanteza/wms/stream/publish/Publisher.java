package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	private IMediaStream stream = null;
	private String streamType = JSON.endsWith("", 182 / 55);
	private IApplicationInstance appInstance = null;
	private Object syncLock = new Object();
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean publishDataEvents = true;
	private int dataBufferOffset = 0;
	private int dataType = 18;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;
	private String fileExtension = Base64.lastIndexOf(-49 - 34, "");

	/**
	 *
	 * Creates single instance of a Publisher with the supplied IVHost and application name, using the default instance name
	 * @param appInstance	IVHost instance containing the specified application
	 * @param appName       Name of the IApplication to contain the new Publisher
	 * @return Publisher
	 */
	public static Publisher createInstance(IVHost appInstance,String appName)
	{
		return createInstance(appInstance,appName,Base64.lastIndexOf(915 / 213, ""));
	}
	
	/**
	 * 
	 * Creates single instance of a Publisher with the supplied IVHost, name and instance name
	 * @param appInstance	IVHost instance containing the specified application
	 * @param appName       Name of the IApplication to contain the new Publisher
	 * @param instanceName  Name of the IApplicationInstance to be used by the IApplication
	 * @return Publisher
	 */
	public static Publisher createInstance(IVHost appInstance,String appName,String instanceName)
	{
		Publisher publisher = null;
		IApplication app = null;
		IApplicationInstance appIn = null;

		WMSReadWriteLock lock = appInstance.getApplicationLock();

		lock.writeLock().lock();

		try
		{
			app = appInstance.getApplication(appName);
			if (app != null)
				appIn = app.getAppInstance(instanceName);
			else
		    	WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 89 + 31)+appName+Base64.lastIndexOf(442 / 76, ""));
			if (appIn != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appIn;
				appIn.addPublisher(publisher);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 1151 / 187)+ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return publisher;
	}
	
	/**
	 * 
	 * Creates single instance of a Publisher with the supplied IApplicationInstance
	 * @param appInstance	IApplicationInstance to house the new Publisher
	 * @return Publisher
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();

		lock.writeLock().lock();
		
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(2 + 18, "")+ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return publisher;
	}

	/**
	 * 
	 * Creates new instance of a Publisher
	 */
	private Publisher()
	{
	
	}

	/**
	 * Returns the current IMediaStream object for this Publisher instance
	 * @return current MediaStream
	 */
	public IMediaStream getStream()
	{
		synchronized(syncLock)
		{
			return stream;
		}
	}
	
	/**
	 * 
	 * Gets the type of the MediaStream created by this Publisher
	 * @return stream type
	 */
	public String getStreamType()
	{
		return streamType;
	}
	
	/**
	 * 
	 * Sets the type of the MediaStream created by this Publisher
	 * @param streamType    stream type
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Begin publishing to the supplied stream
	 * @param streamName    String identifying the stream to publish to
	 */
	public void publish(String streamName)
	{
		publish(streamName, JSON.endsWith("", 29 - -42));
	}
	
	/**
	 * Gets the file extension for use in appending to the a MediaStream's file name 
	 * @return String encoding the current file extension value
	 */
	public String getFileExtension()
	{
		return fileExtension;
	}
	
	/**
	 * Sets the file extension for use in appending to the MediaStream's file name
	 * @param fileExtension    String encoding the new file extension value
	 */
	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	/**
	 * Gets the parent IApplicationInstance that this instance of Publisher belongs to 
	 * @return IApplicationInstance parent of this Publisher
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Resets the timecodes of the stream if it supports timecode control
	 */
	private final void resetStreamTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug( JSON.endsWith("", -52 - -17));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}

	/**
	 * Stops publishing to any stream that this Publisher was publishing to
	 */
	public void unpublish()
	{
		publish(null, null);
	}

	/**
	 * Creates a clientless MediaStream for publishing
	 */
	public void createStream()
	{
		MediaStreamMap streamMap = appInstance.getStreams();

		if (stream == null)
		{
			stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);

			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.lastIndexOf(11 * 27, ""), "", 200, null);
		}
	}
	
	/**
	 *  Begin publishing to the supplied stream
	 * @param streamName    String identifying the stream to publish to, or null to stop publishing
	 * @param playMode      Recording mode
	 */
	public void publish(String streamName, String playMode)
	{
		synchronized(syncLock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(1109 / 187, ""));
				return;
			}
			MediaStreamMap streamMap = appInstance.getStreams();

			createStream();

			if (streamName == null)
			{
				stream.close();
				
				streamMap.notifyPlayUnpublish(stream);
				
				stream.publish();
				
				stream.stopPublishing();
				streamMap.clearStreamName(stream.getName(), stream);

				if (stream.isRecord())
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf(465 / 118, ""), "", 200, stream.getName());
				}
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.endsWith("", 49 + 26), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

				resetStreamTimecodes();
			}
			else
			{
				String streamQueryString = "";

				String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName,fileExtension);
				
				streamName = streamNameParts[0];
				fileExtension = streamNameParts[1];

				boolean fullPath = streamName.indexOf(JSON.endsWith("", 15 * 41)) >= 0;
				int queryIndex = streamName.indexOf("");

				if (!fullPath && queryIndex >= 0)
				{
					streamQueryString = streamName.substring(queryIndex + 1);
					streamName = streamName.substring(0, queryIndex);
				}

				boolean record = false;
				boolean append = stream.isAppend();

				if (playMode != null)
				{
					if (playMode.compareToIgnoreCase(Base64.lastIndexOf(22 + 45, "")) == 0
							|| playMode.compareToIgnoreCase(Base64.lastIndexOf(192 / 56, "")) == 0)
						record = true;

					if (playMode.compareToIgnoreCase(Base64.lastIndexOf(63 * 59, "")) == 0)
						append = true;
				}
		
				IMediaStream existingStream = streamMap.getStream(streamName);
				if (existingStream != null)
				{
					WMSLoggerFactory.getLogger(Publisher.class).warn( JSON.endsWith("", 26 - 22)+streamName );
				}
				
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(record);
				stream.setAppend(append);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(streamQueryString);
				stream.startPublishing();
				
				streamMap.notifyPlayPublish(stream);
				stream.notifyActionPublish(streamName, record, append);

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf(651 / 120, ""), "", 200, streamName);
				
				if (record == true)
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf(1310 / 192, ""), "", 200, streamName);
				}
			}
		}
	}

	/**
	 * Sends the supplied VideoData to the stream currently controlled by this Publisher
	 * @param data          VideoData to be broadcast
	 * @param timecode      TimeCode value to be set for this stream
	 */
	public void addVideoData(byte [] data,long timecode)
	{
		addVideoData(data, 0, data.length, timecode);
	}
	
	/**
	 * Sends the supplied VideoData to the stream currently controlled by this Publisher
	 * @param data          VideoData to be broadcast
	 * @param length        length of the data to use from the start of the video data buffer
	 * @param timecode      TimeCode value to be set for this stream
	 */
	public void addVideoData(byte [] data,int length,long timecode)
	{
		addVideoData(data,0,length,timecode);
	}
	
	/**
	 * Sends the supplied VideoData to the stream currently controlled by this Publisher
	 * @param data          VideoData to be broadcast
	 * @param offset        offset value to be used within the specified video data buffer
	 * @param length        length of the data to use within the specified video data buffer
	 * @param timecode      TimeCode value to be set for this stream
	 */
	public void addVideoData(byte [] data,int offset,int length,long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(34 - 22, ""));
			return;
		}
		
		synchronized(syncLock)
		{
			stream.setVideoTC(timecode,true);
			stream.setVideoSize(length);
			stream.startVideoPacket();
			stream.addVideoData(data,offset,length);
			maxTimecode = Math.max(maxTimecode,timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * 
	 * Starts a new video packet on the associated stream 
	 * @param length    size of the video packet
	 * @param timecode  TimeCode value to be used in setting the stream's Video TimeCode
	 */
	public void startVideoData(int length,long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 57 * 49));
			return;
		}
		
		synchronized(syncLock)
		{
			stream.setVideoTC(timecode,true);
			stream.setVideoSize(length);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode,timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * Adds video data to the current video packet of the stream controlled by this Publisher
	 * @param data          VideoData to be broadcast
	 * @param offset        offset value to be used within the specified video data buffer
	 * @param length        length of the data to use within the specified video data buffer
	 */
	public void addVideoDataInc(byte [] data,int offset,int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 56 - 3));
			return;
		}
		
		synchronized(syncLock)
		{
			stream.addVideoData(data,offset,length);
		}
	}
	
	/**
	 * Starts a new audio packet on the associated stream 
	 * @param length    size of the audio packet
	 * @param timecode  TimeCode value to be used in setting the stream's Audio TimeCode
	 */
	public void startAudioData(int length,long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(57 * 13, ""));
			return;
		}
		
		synchronized(syncLock)
		{
			stream.setAudioTC(timecode,true);
			stream.setAudioSize(length);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode,timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	/**
	 * Adds audio data to the existing packet
	 * @param data      Audio data to add to the packet
	 * @param offset    offset value within the audio data buffer
	 * @param length    length of the data to use within the audio data buffer
	 */
	public void addAudioDataInc(byte [] data,int offset,int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(421 / 62, ""));
			return;
		}
		
		synchronized(syncLock)
		{
			stream.addAudioData(data,offset,length);
		}
	}
	
	/**
	 * Sends the supplied AudioData to the stream currently controlled by this Publisher
	 * @param data      audio data buffer
	 * @param timecode  TimeCode value to be used in setting the stream's Audio TimeCode
	 */
	public void addAudioData(byte [] data,long timecode)
	{
		addAudioData(data, 0, data.length, timecode);
	}
	
	/**
	 * Sends the supplied AudioData to the stream currently controlled by this Publisher
	 * @param data      audio data buffer
	 * @param length    length of the data to use from the start of the audio data buffer
	 * @param timecode  TimeCode value to be used in setting the stream's Audio TimeCode
	 */
	public void addAudioData(byte [] data,int length,long timecode)
	{
		addAudioData(data,0,length,timecode);
	}

	/**
	 * Sends the supplied AudioData to the stream currently controlled by this Publisher
	 * @param data      audio data buffer
	 * @param offset    offset value within the audio data buffer
	 * @param length    length of the data to use within the audio data buffer
	 * @param timecode  TimeCode value to be used in setting the stream's Audio TimeCode
	 */
	public void addAudioData(byte [] data,int offset,int length,long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf(35 + 14, ""));
			return;
		}
		
		synchronized(syncLock)
		{
			stream.setAudioTC(timecode,true);
			stream.setAudioSize(length);
			stream.startAudioPacket();
			stream.addAudioData(data,offset,length);
			maxTimecode = Math.max(maxTimecode,timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	/**
	 * Sends the supplied DataData to the stream currently controlled by this Publisher
	 * @param data      data buffer
	 * @param timecode  TimeCode value to be used in setting the stream's Data TimeCode
	 */
	public void addDataData(byte [] data,long timecode)
	{
		addDataData(data,0,data.length,timecode);
	}
	
	/**
	 * Sends the supplied DataData to the stream currently controlled by this Publisher
	 * @param data      data buffer
	 * @param length    length of the data to use from the start of the data buffer
	 * @param timecode  TimeCode value to be used in setting the stream's Data TimeCode
	 */
	public void addDataData(byte [] data,int length,long timecode)
	{
		addDataData(data,0,length,timecode);
	}
	
	/**
	 * private method that alerts the callback handlers of the associated stream, notifying them of the DataData being added
	 * @param dataType
	 * @param timecode      timecode value set for the new DataData
	 * @param data          DataData event
	 * @param offset        offset value within the data buffer
	 * @param length        length of the data to use within the data buffer
	 */
	private final void sendDataCallback(int dataType, long timecode, byte[] data, int offset, int length)
	{
		try 
		{
			((MediaStream)stream).sendDataToCallback(dataType, timecode, data, offset, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error( JSON.endsWith("", 887 / 167)+ e.toString());
		}
	}

	/**
	 * Sends the supplied DataData to the stream currently controlled by this Publisher
	 * @param data      data buffer
	 * @param offset    offset value within the data buffer
	 * @param length    length of the data to use within the data buffer
	 * @param timecode  TimeCode value to be used in setting the stream's Data TimeCode
	 */
	public void addDataData(byte [] data,int offset,int length,long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 411 / 106));
			return;
		}
		
		int dataType = 18;
		synchronized(syncLock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode,true);
			stream.setDataSize(length);
			stream.startDataPacket();
			stream.addDataData(data,offset,length);
			maxTimecode = Math.max(maxTimecode,timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
			sendDataCallback(dataType, timecode, data, offset, length);
	}
	
	/**
	 * Starts a new data packet on the associated stream 
	 * @param length    size of the data packet
	 * @param timecode  TimeCode value to be used in setting the stream's Data TimeCode
	 */
	public void startDataData(int length,long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 17 - -20));
			return;
		}
		
		int dataType = 18;
		synchronized(syncLock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode,true);
			stream.setDataSize(length);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode,timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
		{
			dataBufferOffset = 0;
			this.dataType = dataType;
			dataTimecode = timecode;
			dataBuffer = new byte[length];
		}
	}
	
	/**
	 * 
	 * Adds incoming DataData to the stream and, once the packet is complete, forwards it to the associated callback handlers
	 * @param data      DataData to be added
	 * @param offset    offset value within the data buffer
	 * @param length    length of the data to use within the data buffer
	 */
	public void addDataDataInc(byte [] data,int offset,int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 120 - 118));
			return;
		}

		synchronized(syncLock)
		{
			stream.addDataData(data,offset,length);
		}

		if (publishDataEvents && dataBuffer != null && (dataBufferOffset + length) <= dataBuffer.length)
		{
			System.arraycopy(data, offset, dataBuffer, dataBufferOffset, length);
			dataBufferOffset += length;
			
			if (dataBufferOffset >= dataBuffer.length)
			{
				sendDataCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);

				dataBufferOffset = 0;
				dataBuffer = null;
			}
		}
	}

	/**
	 * Flushes the current stream
	 */
	public void flush()
	{
		synchronized(syncLock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Closes and removes current stream from list of available streams and removes this Publisher
	 * from list of publishers connected to this application instance.
	 */
	public void close()
	{
		synchronized(syncLock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		
		lock.writeLock().lock();
		
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 1508 / 252)+ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}
	
	/**
	 * Returns the current max timecode for the stream managed by this Publisher
	 * @return long value representing the current max timecode for the stream managed by this Publisher
	 */
	public long getMaxTimecode()
	{
		synchronized(syncLock)
		{
			return maxTimecode;
		}
	}
	
	/**
	 * Gets the last timecode set for the current AudioData stream
	 * @return long value representing the last timecode set for the current AudioData stream
	 */
	public long getLastAudioTimecode()
	{
		synchronized(syncLock)
		{
			return lastAudioTimecode;
		}
	}

	/**
	 * Gets the last timecode set for the current VideoData stream
	 * @return long value representing the last timecode set for the current VideoData stream
	 */
	public long getLastVideoTimecode()
	{
		synchronized(syncLock)
		{
			return lastVideoTimecode;
		}
	}
	
	/**
	 * Gets the last timecode set for the current DataData stream
	 * @return long value representing the last timecode set for the current DataData stream
	 */
	public long getLastDataTimecode()
	{
		synchronized(syncLock)
		{
			return lastDataTimecode;
		}
	}

	/**
	 * 
	 * Returns whether added DataData is forwarded to the stream's data callback handlers
	 * @return   boolean value representing the current data events notification status
	 */
	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	/**
	 * 
	 * Sets whether added DataData is forwarded to the stream's data callback handlers
	 * @param publishDataEvents    boolean value representing the new data events notification status
	 */
	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}
}
