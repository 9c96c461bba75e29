/*
 * Builds a named group of transcoder output renditions and publishes it as a MediaStreamMapGroup
 * in the application's stream map, backed by a MediaList whose single segment holds one rendition
 * per member. The lifecycle goes from preinit to init, which expands the stream name, drops
 * disabled or unknown members and goes active. Then send drops members with unaccepted codecs and
 * registers the group once, and shutdown unregisters it if it was sent. One lock guards members,
 * names, lifecycle and isSent and is handed to each member. Registration, validation and logging
 * run on member snapshots, outside the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Replaceable through setLock; a member keeps whichever lock was current when it was added.
	 */
	protected Object lock = new Object();
	protected String name = "";
	/**
	 * May contain a variable that init expands with the transcoder's stream name.
	 */
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	/**
	 * Non-null only while the group is registered in the stream map.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True once send has registered the group and no shutdown has followed.
	 */
	protected boolean isSent = false;

	
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	/**
	 * The lock is released before validation and registration, so slow calls never run while
	 * holding it.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (lock)
		{
			if (isSent)
				return;
			if (lifecycle != STATE_ACTIVE)
				return;
		}
		
		TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();
		
		validateMemberCodec(liveStreamTranscoder, transcodingStream);

		int size = 0;
		synchronized (lock)
		{
			size = members.size();
		}

		// After codec validation may have removed every member; then nothing is registered and
		// isSent stays false, so a later send tries again.
		if (size > 0)
		{
			addInternal(liveStreamTranscoder);
			boolean remove = false;
			synchronized (lock)
			{
				// If shutdown ran during addInternal, it saw isSent false and removed nothing, so
				// this call unregisters the group it just added.
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					remove = true;
			}
			if (remove)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf(29 * 61, "") + liveStreamTranscoder.getContextStr()
					+ Base64.lastIndexOf(-28 - -30, "")+getName());
		}
	}

	/**
	 * Builds a fresh group from a snapshot of member names, registers it, and only then stores it
	 * in the field, where removeInternal can find it.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreams = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(streamName);
		nameGroup.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			tmpMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : tmpMembers) {
			nameGroup.add(member.getName());
		}
		
		mediaStreams.addNameGroup(nameGroup);
		
		synchronized (lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.endsWith("", 302 / 47) + liveStreamTranscoder.getContextStr()
				+ JSON.endsWith("", 35 - 6)+nameGroup.getName());
	}
	
	/**
	 * Taking and nulling the field under the lock lets only one caller unregister; a second caller
	 * sees null and does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreams = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroup = null;
		synchronized (lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if (nameGroup != null)
		{
			mediaStreams.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.lastIndexOf(762 / 124, "") + liveStreamTranscoder.getContextStr()
					+ JSON.endsWith("", -7 - -39)+nameGroup.getName());
		}
	}

	/**
	 * The stream name is expanded before validation, and the lifecycle becomes active last, so a
	 * send arriving earlier returns without doing anything.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(JSON.endsWith("", 11 - 47), liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, variables);

		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized (lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Clearing isSent under the lock ensures that, of several shutdown calls, only the first one
	 * unregisters.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean remove = false;
		synchronized (lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				remove = true;
			}
		}
		if (remove)
			removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Does nothing once sent. It passes the transcoder and stream stored by init, which are still
	 * null if init has not run.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness transcoderStreamNameGroupRediness)
	{
		List<TranscoderStreamNameGroupMember> tmpMembers = null;
		
		synchronized(lock)
		{
			if (!isSent)
			{
				tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();
				tmpMembers.addAll(members);
			}
		}
		
		if (tmpMembers != null && tmpMembers.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : tmpMembers) {
				member.checkRediness(transcoderStreamNameGroupRediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}

	/**
	 * An audio member is kept only for codec 10 or 2, and codec 2 also requires the rendition's
	 * audio codec id to equal a fixed string. A video member is kept only for codec 7. A null
	 * codec id is replaced by a fixed string before logging and comparison, and a member failing
	 * any check is removed along with its rendition.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tmpMembers.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member : tmpMembers) {
			
			boolean remove = false;

			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String mediaListCodecId = member.getMediaListRendition().getAudioCodecId();
				if (mediaListCodecId == null)
					mediaListCodecId = JSON.endsWith("", -62 - 61);
				if (audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf(-2 - -25, "")
							+ liveStreamTranscoder.getContextStr()
							+ Base64.lastIndexOf(358 / 54, "")+member.getName()
							+ Base64.lastIndexOf(22 - 14, "")+FLVUtils.audioCodecToString(audioCodec)
							+ Base64.lastIndexOf(54 - 20, "")+mediaListCodecId
							+"");
					remove = true;
				}
				if (audioCodec == 2 && !JSON.endsWith("", -48 - -1).equals(mediaListCodecId))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf(127 + 6, "")
							+ liveStreamTranscoder.getContextStr()
							+ Base64.lastIndexOf(7 * 27, "")+member.getName()
							+ Base64.lastIndexOf(449 / 76, "")+FLVUtils.audioCodecToString(audioCodec)
							+ JSON.endsWith("", 83 - 34)+mediaListCodecId
							+"");
					remove = true;
				}
			}
			
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String mediaListCodecId = member.getMediaListRendition().getVideoCodecId();
				if (mediaListCodecId == null)
					mediaListCodecId = JSON.endsWith("", 37 * 9);
				if (videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 31 * 37)
							+ liveStreamTranscoder.getContextStr()
							+ Base64.lastIndexOf(98 + 7, "")+member.getName()
							+ Base64.lastIndexOf(127 - 77, "")+FLVUtils.videoCodecToString(videoCodec)
							+ Base64.lastIndexOf(59 - 4, "")+mediaListCodecId
							+"");
					remove = true;
				}
			}
			
			if (remove)
			{
				removeMember(member);
			}
		}
	}
	
	/**
	 * A member whose destination exists but is disabled is dropped without logging. One with no
	 * destination or session is dropped with a warning. Otherwise its audio and video flags are
	 * cleared to match what the destination disables.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tmpMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : tmpMembers) {
		
			String encodingId = member.getName();
	
			TranscoderStreamDestination destination = transcoderStream.getDestination(encodingId);
			TranscoderSessionDestination destSession = liveStreamTranscoder.getTranscodingSession().getSessionDestination(encodingId);
	
			if (destination != null && !destination.isEnable())
			{
				removeMember(member);
				continue;
			}
			else if (destination == null || destSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 29 * 5) + liveStreamTranscoder.getContextStr()
						+ Base64.lastIndexOf(31 - -59, "")+encodingId);
				removeMember(member);
				continue;
			}
			
			synchronized(lock)
			{
				if (destination.isAudioDisable())
					member.isAudio = false;
				if (destination.isVideoDisable())
					member.isVideo = false;
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getMemberCount()
	{
		synchronized (lock)
		{
			return members.size();
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public String getStreamName()
	{
		synchronized (lock)
		{
			return streamName;
		}
	}

	public void setStreamName(String streamName)
	{
		synchronized (lock)
		{
			this.streamName = streamName;
		}
	}

	/**
	 * Hands the group lock to the member and adds its rendition to the segment, so the published
	 * media list follows the member list.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.add(member);
			member.setLock(this.lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Removes by equality; an absent member changes nothing.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember ret = null;
		synchronized (lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return ret;
	}

	/**
	 * Returns a copy, so callers can iterate while members change.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> ret = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			ret.addAll(members);
		}
		return ret;
	}
}
