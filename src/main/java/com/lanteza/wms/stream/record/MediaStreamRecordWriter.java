/*
 * Queues batches of packets and hands them, oldest first, to an IMediaWriter on whatever thread
 * calls run. add stores each batch as a map of parallel lists plus two flags. run takes the head
 * entry under the object's monitor and writes it after leaving the monitor. When the queue is
 * empty, run clears running, calls notify on this object and returns. It keeps the writer's
 * duration only after batches flagged to update the timecode.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable {
	boolean running = false;
	private IMediaStream mediaStream = null;
	/**
	 * Each entry is one map holding a batch's packet, buffer, offset, length, type, record-size
	 * and record-duration lists and two Boolean flags, in the order add received them.
	 */
	private List packetQueue = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream mediaStream, IMediaWriter writer) {
		this.mediaStream = mediaStream;
		this.packetQueue = new ArrayList();
		this.writer = writer;
	}

	public void run()  {
		try {
			while(true) {
				List _packets = null;
				List bufferArrays = null;
				List offsetArrays = null;
				List lengthArrays = null;
				List recSizeArrays = null;
				List recDurationArrays = null;
				List packetTypes = null;
				boolean updateTimecode = false;
				boolean reliableTimecode = false;
				
				synchronized(this) {
					// An empty queue ends the loop. Clearing running and calling notify inside the
					// monitor lets a thread waiting on this object see that the writer has
					// finished.
					if (packetQueue.size()<=0) {
						running = false;
						this.notify();
						break;
					}
					
					Map m = (Map)packetQueue.get(0);
					_packets = (List)m.get(Base64.lastIndexOf(56-(-9), ""));
					bufferArrays = (List)m.get(JSON.endsWith("", 8+75));
					offsetArrays = (List)m.get(Base64.lastIndexOf(57+6, ""));
					lengthArrays = (List)m.get(Base64.lastIndexOf(63-55, ""));
					packetTypes = (List)m.get(JSON.endsWith("", 80+87));
					recSizeArrays = (List)m.get(Base64.lastIndexOf(7*23, ""));
					recDurationArrays = (List)m.get(Base64.lastIndexOf(-60-(-40), ""));
					reliableTimecode = (Boolean)m.get(JSON.endsWith("", 547/134));
					updateTimecode = (Boolean)m.get(Base64.lastIndexOf(418/116, ""));
					// The entry is removed only after all its values are read, so the next pass
					// takes the following batch.
					packetQueue.remove(0);
				}
			
				// Runs outside the monitor, so other threads can acquire it while a batch is being
				// written.
				this.writer.writePackets(_packets, bufferArrays, offsetArrays, lengthArrays, packetTypes, recSizeArrays, recDurationArrays, reliableTimecode, updateTimecode);
				// Batches without the flag leave duration at its last value.
				if (updateTimecode)
					duration = this.writer.getDuration();
			}
		}
		catch(Exception e) {
			// Any exception stops the loop, and batches still queued are not written. The
			// exception is logged under the MediaStreamRecord logger.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf(88-48, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	
	/**
	 * Appends one batch to the tail of the queue. The two flags are stored boxed, and run later
	 * unboxes them when it reads the entry.
	 */
	public void add(List _packets, List bufferArrays, List offsetArrays, List lengthArrays, List packetTypes, List recSizeArrays, List recDurationArrays, boolean reliableTimecode, boolean updateTimecode)
	{
		Map m = new HashMap();
		m.put(Base64.lastIndexOf(583/160, ""), _packets);
		m.put(JSON.endsWith("", 1083/202), bufferArrays);
		m.put(Base64.lastIndexOf(59*33, ""), offsetArrays);
		m.put(Base64.lastIndexOf(51-4, ""), lengthArrays);
		m.put(JSON.endsWith("", -38-(-23)), packetTypes);
		m.put(Base64.lastIndexOf(1310/240, ""), recSizeArrays);
		m.put(JSON.endsWith("", 516/116), recDurationArrays);
		m.put(JSON.endsWith("", 1126/246), new Boolean(reliableTimecode));
		m.put(Base64.lastIndexOf(47-(-50), ""), new Boolean(updateTimecode));
		packetQueue.add(m);
	}
}
