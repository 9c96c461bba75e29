/*
 * Tracks stream names registered per application instance and tells one callback when a matching
 * stream starts, is replaced or stops. Platform listeners, attached in a chain starting from init,
 * turn publish, unpublish, media caster and destroy events into lookups against the registered
 * names. Each name binds at most one stream at a time, and a reverse map from stream to name lets
 * destroy events find it. Resulting actions are queued under a shared lock and delivered by a
 * single runner on the vhost handler thread pool, outside the lock, in the order they were queued.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamActionNotify3Base;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamRecordStreamNameRecorder
{
	/**
	 * Stored in StreamRecorderAction.type; the runner maps 1, 2 and 3 to onStartRecord,
	 * onSwitchRecord and onStopRecord.
	 */
	public static final int ACTION_STARTRECORD = 1;
	public static final int ACTION_SWITCHRECORD = 2;
	public static final int ACTION_STOPRECORD = 3;
	
	/**
	 * Both are set by init, which must run before any event arrives, since scheduleActionRunner
	 * uses the vhost's thread pool and the runner calls actionNotify.
	 */
	private IVHost vhost = null;
	private ILiveStreamRecordStreamNameRecorderActionNotify actionNotify = null;

	/**
	 * Guards recordersByInstance, both maps inside every StreamNameRecorders, each recorder's
	 * bound stream, pendingActions and actionRunnerActive.
	 */
	private Object lock = new Object();
	/**
	 * Entries are created only by registerStreamName and removed as a whole when the application
	 * instance is destroyed.
	 */
	private Map<IApplicationInstance, StreamNameRecorders> recordersByInstance = new HashMap<IApplicationInstance, StreamNameRecorders>();
	
	/**
	 * FIFO queue: enqueueAction appends and the runner takes from index 0.
	 */
	private List<StreamRecorderAction> pendingActions = new ArrayList<StreamRecorderAction>();
	/**
	 * True from the moment a runner is needed until that runner finds the queue empty, so at most
	 * one runner drains the queue at a time.
	 */
	private boolean actionRunnerActive = false;
	
	/**
	 * These listeners are shared across all applications, instances and streams; only
	 * MediaCasterNotify is created anew per instance.
	 */
	private AppListener appListener = new AppListener();
	private AppInstanceListener appInstanceListener = new AppInstanceListener();
	private MediaStreamListener mediaStreamListener = new MediaStreamListener();
	private MediaStreamActionListener mediaStreamActionListener = new MediaStreamActionListener();

	/*
	 * Public API
	 */
	
	public void init(IVHost vhost, ILiveStreamRecordStreamNameRecorderActionNotify actionNotify)
	{
		this.vhost = vhost;
		this.actionNotify = actionNotify;
		// Only the application listener is attached here; instance, stream and media caster
		// listeners are added in cascade as those objects are created.
		this.vhost.addApplicationListener(appListener);		
	}

	/**
	 * Returns the monitor guarding all recorder state so callers can group several calls
	 * atomically; callbacks are delivered without holding it.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Returns null when the stream or its stream map is null, which callers treat as nothing to
	 * do.
	 */
	private final IApplicationInstance findAppInstance(IMediaStream stream)
	{
		IApplicationInstance appInstance = null;
		if(stream != null)
		{
			MediaStreamMap streams = stream.getStreams();
			if(streams != null)
				appInstance = streams.getAppInstance();
		}

		return appInstance;
	}
	
	/**
	 * Removes the instance's whole entry first, so later events for it find no recorders, then
	 * queues a stop for each name that still has a bound stream.
	 */
	private final void stopInstanceRecorders(IApplicationInstance appInstance)
	{
		boolean startActionThread = false;
		synchronized (lock)
		{
			StreamNameRecorders streamNameRecorders = recordersByInstance.remove(appInstance);
			if(streamNameRecorders != null)
			{
				for(StreamNameRecorder streamNameRecorder:streamNameRecorders.recordersByName.values())
				{
					IMediaStream stream = streamNameRecorder.stream;
					if(stream != null)
					{
						streamNameRecorders.clearMediaStream(streamNameRecorder);
						startActionThread |= enqueueAction(streamNameRecorder, null, stream, ACTION_STOPRECORD);
					}
				}
			}
		}
		
		// The runner is submitted only after the lock is released.
		if(startActionThread)
			scheduleActionRunner();		
	}
	
	/**
	 * Looks the stream up through the reverse map rather than by name, so it stops whichever
	 * registered name this stream object is bound to.
	 */
	private final void stopRecordingStream(IMediaStream stream)
	{
		IApplicationInstance appInstance = findAppInstance(stream);
		boolean startActionThread = false;
		synchronized (lock)
		{
			if(appInstance != null)
			{
				StreamNameRecorders streamNameRecorders = getRecorders(appInstance, false);
				if(streamNameRecorders != null)
				{
					StreamNameRecorder streamNameRecorder = streamNameRecorders.getStreamNameRecorder(stream);
					if(streamNameRecorder != null)
					{
						stream = streamNameRecorder.stream;
						if(stream != null)
						{
							streamNameRecorders.clearMediaStream(streamNameRecorder);
							startActionThread = enqueueAction(streamNameRecorder, null, stream, ACTION_STOPRECORD);
						}
					}
				}
			}
		}
		
		if(startActionThread)
			scheduleActionRunner();
	}
	
	/**
	 * True when the stream's application instance has a media caster entry under this name; false
	 * if any link in the chain is null.
	 */
	private final boolean hasMediaCaster(IMediaStream stream, String streamName)
	{
		MediaStreamMap streams = stream.getStreams();
		if(streams != null)
		{
			IApplicationInstance appInstance = streams.getAppInstance();
			if(appInstance != null)
			{
				MediaCasterStreamMap casterStreamMap = appInstance.getMediaCasterStreams();
				if(casterStreamMap != null)
				{
					MediaCasterStreamItem caster = casterStreamMap.getMediaCaster(streamName);
					if(caster != null)
						return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Binds the stream to the registered name and queues START if the name had no stream, or
	 * SWITCH with the previous stream if another one was bound; the same stream again queues
	 * nothing. Example: publish on stream A binds A and queues START(A), and a later publish on B
	 * under the same name queues SWITCH(A, B).
	 */
	private final void startRecording(IMediaStream stream, String streamName, boolean skipMediaCasterCheck, boolean hasMediaCaster)
	{
		IApplicationInstance appInstance = findAppInstance(stream);
		boolean startActionThread = false;
		synchronized (lock)
		{
			if(appInstance != null)
			{
				StreamNameRecorders streamNameRecorders = getRecorders(appInstance, false);
				if(streamNameRecorders != null)
				{
					StreamNameRecorder streamNameRecorder = streamNameRecorders.getStreamNameRecorder(streamName);
					if(streamNameRecorder != null)
					{
						// check if mediacaster mismatches
						boolean streamHasMediaCaster = hasMediaCaster(stream, streamName);
						// Publish events pass false and media caster events pass true, so for a
						// name that has a media caster the onPublish event is ignored and only
						// onStreamStart binds it; for a plain published name the reverse holds.
						if(!skipMediaCasterCheck && streamHasMediaCaster != hasMediaCaster)
							return;
						
						if(streamNameRecorder.stream == null)
						{
							streamNameRecorders.assignMediaStream(streamNameRecorder, stream);
							startActionThread = enqueueAction(streamNameRecorder, null, stream, ACTION_STARTRECORD);
						}
						else if (streamNameRecorder.stream != stream)
						{
							IMediaStream oldStream = streamNameRecorder.stream;
							streamNameRecorders.assignMediaStream(streamNameRecorder, stream);
							startActionThread = enqueueAction(streamNameRecorder, oldStream, stream, ACTION_SWITCHRECORD);
						}
					}
				}
			}
		}
		
		if(startActionThread)
			scheduleActionRunner();
	}
	
	/**
	 * Queues STOP only when the name is bound to this very stream object. Example: after SWITCH(A,
	 * B), unpublishing A finds B bound and does nothing, while unpublishing B queues STOP(B).
	 */
	private final void stopRecording(IMediaStream stream, String streamName, boolean hasMediaCaster)
	{
		IApplicationInstance appInstance = findAppInstance(stream);
		boolean startActionThread = false;
		synchronized (lock)
		{
			if(appInstance != null)
			{
				StreamNameRecorders streamNameRecorders = getRecorders(appInstance, false);
				if(streamNameRecorders != null)
				{
					StreamNameRecorder streamNameRecorder = streamNameRecorders.getStreamNameRecorder(streamName);
					if(streamNameRecorder != null)
					{
						// check if mediacaster mismatches
						boolean streamHasMediaCaster = hasMediaCaster(stream, streamName);
						// Unlike startRecording this check cannot be skipped, so a stop must come
						// from the same kind of source that is expected for the name.
						if(streamHasMediaCaster != hasMediaCaster)
							return;

						if(streamNameRecorder.stream == stream)
						{
							streamNameRecorders.clearMediaStream(streamNameRecorder);
							startActionThread = enqueueAction(streamNameRecorder, null, stream, ACTION_STOPRECORD);
						}
					}
				}
			}
		}
		
		if(startActionThread)
			scheduleActionRunner();
	}

	
	
	/**
	 * Only registerStreamName passes create as true; every event path looks up without creating,
	 * so unregistered instances never gain an entry.
	 */
	private final StreamNameRecorders getRecorders(IApplicationInstance appInstance, boolean create)
	{
		StreamNameRecorders streamNameRecorders = null;
	
		synchronized (lock)
		{
			streamNameRecorders = recordersByInstance.get(appInstance);
			if(streamNameRecorders == null && create)
			{
				streamNameRecorders = new StreamNameRecorders();
				streamNameRecorders.appInstance = appInstance;
				recordersByInstance.put(appInstance, streamNameRecorders);
			}
		}

		return streamNameRecorders;
	}
	
	/**
	 * Each call submits a new runner; enqueueAction's flag limits this to when none is active.
	 */
	private final void scheduleActionRunner()
	{
		vhost.getHandlerThreadPool().execute(new StreamRecorderActionRunner());		
	}
	
	/**
	 * Returns true only for the caller whose enqueue found no active runner; that caller must then
	 * call scheduleActionRunner after leaving the lock.
	 */
	private final boolean enqueueAction(StreamNameRecorder recorder, IMediaStream oldStream, IMediaStream stream, int type)
	{
		boolean startActionThread = false;
		synchronized (lock)
		{
			pendingActions.add(new StreamRecorderAction(recorder, oldStream, stream, type));
			if(!actionRunnerActive)
			{
				startActionThread = true;
				actionRunnerActive = true;
			}
		}
		
		return startActionThread;
	}
	
	/* 
	 * Public methods
	 */
	
	
	public boolean isRegistered(IApplicationInstance appInstance, String streamName)
	{
		// True while the name is registered for this instance, whether or not a stream is
		// currently bound to it.
		StreamNameRecorder streamNameRecorder = null;

		synchronized (lock)
		{
			StreamNameRecorders streamNameRecorders = getRecorders(appInstance, false);
			if(streamNameRecorders != null)
				streamNameRecorder = streamNameRecorders.getStreamNameRecorder(streamName);
		}
		
		return streamNameRecorder != null;
	}
	
	public void registerStreamName(IApplicationInstance appInstance, String streamName)
	{
		// Registers with a null opaque value.
		registerStreamName(appInstance, streamName, null);
	}
	
	/**
	 * Registering a name twice keeps the first recorder and its opaque value; a later opaque is
	 * ignored.
	 */
	public void registerStreamName(IApplicationInstance appInstance, String streamName, Object streamOpaque)
	{
		synchronized (lock)
		{
			StreamNameRecorders streamNameRecorders = getRecorders(appInstance, true);
			if(streamNameRecorders != null)
			{
				StreamNameRecorder streamNameRecorder = streamNameRecorders.getStreamNameRecorder(streamName);
				if(streamNameRecorder == null)
				{
					streamNameRecorder = new StreamNameRecorder(appInstance, streamName, streamOpaque);
					streamNameRecorders.addRecorder(streamName, streamNameRecorder);
				}
				
			}
		}
		
		
		// If a stream with this name already exists it is bound at once, skipping the media caster
		// check because no event kind applies here.
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = null;
		if(streams != null)
			stream = streams.getStream(streamName);
		
		if(stream != null)
			startRecording(stream, streamName, true, false);
	}
	
	/**
	 * Removes the name, then queues STOP if a stream was bound, clearing the reverse map entry as
	 * well.
	 */
	public void unregisterStreamName(IApplicationInstance appInstance, String streamName)
	{
		boolean startActionThread = false;
		synchronized (lock)
		{
			StreamNameRecorders streamNameRecorders =  getRecorders(appInstance, false);
			if(streamNameRecorders != null)
			{
				StreamNameRecorder streamNameRecorder = streamNameRecorders.removeRecorder(streamName);
				if(streamNameRecorder != null)
				{
					IMediaStream stream = streamNameRecorder.stream;
					if(stream != null)
					{
						streamNameRecorders.clearMediaStream(streamNameRecorder);
						startActionThread = enqueueAction(streamNameRecorder, null, stream, ACTION_STOPRECORD);
					}
				}
			}
		}
		
		if(startActionThread)
			scheduleActionRunner();				
		
	}
	
	public Object getStreamOpaque(IApplicationInstance appInstance, String streamName)
	{
		// Null both when the name is unregistered and when it was registered with a null opaque.
		Object streamOpaque = null;
		
		synchronized (lock)
		{
			StreamNameRecorders streamNameRecorders = getRecorders(appInstance, false);
			if(streamNameRecorders != null)
			{
				StreamNameRecorder streamNameRecorder = streamNameRecorders.getStreamNameRecorder(streamName);
				if(streamNameRecorder != null)
					streamOpaque = streamNameRecorder.opaque;
			}
		}
		
		return streamOpaque;
	}

	public Object getStreamOpaque(IMediaStream stream)
	{
		// Found only while this stream object is bound to a registered name.
		Object streamOpaque = null;
		IApplicationInstance appInstance = findAppInstance(stream);
		
		synchronized (lock)
		{
			if(appInstance != null)
			{
				StreamNameRecorders streamNameRecorders = getRecorders(appInstance, false);
				if(streamNameRecorders != null)
				{
					StreamNameRecorder streamNameRecorder = streamNameRecorders.getStreamNameRecorder(stream);
					if(streamNameRecorder != null)
						streamOpaque = streamNameRecorder.opaque;
				}
			}
		}
		
		return streamOpaque;
	}

	public Map<String, Object> getStreamOpaques(IApplicationInstance appInstance)
	{
		// Returns a new map of name to opaque filled under the lock; it is empty when the instance
		// has no registrations.
		Map<String, Object> streamOpaques = new HashMap<String, Object>();
		
		synchronized (lock)
		{
			StreamNameRecorders streamNameRecorders = getRecorders(appInstance, false);
			if(streamNameRecorders != null)
			{
				for(StreamNameRecorder streamNameRecorder:streamNameRecorders.recordersByName.values())
					streamOpaques.put(streamNameRecorder.name, streamNameRecorder.opaque);
			}
		}
		
		return streamOpaques;
	}
	
	/*
	 * Internal classes
	 */
	
	class StreamNameRecorders
	{
		private IApplicationInstance appInstance = null;
		
		/**
		 * recordersByName holds every registered name; recordersByStream indexes only the bound
		 * ones, kept in step by assignMediaStream and clearMediaStream.
		 */
		private Map<String, StreamNameRecorder> recordersByName = new HashMap<String, StreamNameRecorder>();
		private Map<IMediaStream, StreamNameRecorder> recordersByStream = new HashMap<IMediaStream, StreamNameRecorder>();
		
		public StreamNameRecorder getStreamNameRecorder(String streamName)
		{
			return recordersByName.get(streamName);
		}

		public void addRecorder(String streamName, StreamNameRecorder streamRecorder)
		{
			recordersByName.put(streamName, streamRecorder);
		}
		
		public StreamNameRecorder removeRecorder(String streamName)
		{
			return recordersByName.remove(streamName);
		}

		
		public StreamNameRecorder getStreamNameRecorder(IMediaStream stream)
		{
			return recordersByStream.get(stream);
		}
		
		public void assignMediaStream(StreamNameRecorder recorder, IMediaStream stream)
		{
			// Drops the old stream's reverse entry first so it no longer resolves to this recorder
			// after a switch.
			if(recorder.stream != null)
				recordersByStream.remove(recorder.stream);
			
			recorder.stream = stream;
			recordersByStream.put(stream, recorder);
		}

		public void clearMediaStream(StreamNameRecorder recorder)
		{
			if(recorder.stream != null)
				recordersByStream.remove(recorder.stream);
			
			recorder.stream = null;
		}
	}
	
	/**
	 * One registered name; stream is null while nothing is bound, and opaque is handed to every
	 * callback for this name.
	 */
	class StreamNameRecorder
	{
		private IApplicationInstance appInstance = null;
		private String name = null;
		private IMediaStream stream = null;
		private Object opaque = null;
		
		public StreamNameRecorder(IApplicationInstance appInstance, String name, Object opaque)
		{
			this.appInstance = appInstance;
			this.name = name;
			this.opaque = opaque;
		}
	}
	
	/**
	 * oldStream is set only for SWITCH; the name and opaque are read from the recorder when the
	 * action runs.
	 */
	class StreamRecorderAction
	{
		private StreamNameRecorder recorder = null;
		private IMediaStream oldStream = null;
		private IMediaStream stream = null;
		private int type = 0;
		
		public StreamRecorderAction(StreamNameRecorder recorder, IMediaStream oldStream, IMediaStream stream, int type)
		{
			this.recorder = recorder;
			this.oldStream = oldStream;
			this.stream = stream;
			this.type = type;
		}
	}
	
	/**
	 * Takes one action at a time under the lock and calls the callback outside it, looping until
	 * the queue is empty.
	 */
	class StreamRecorderActionRunner implements Runnable
	{
		@Override
        public void run()
        {
			while(true)
			{
				StreamRecorderAction actionEvent = null;
				synchronized (lock)
				{
					if(pendingActions.size() > 0)
						actionEvent = pendingActions.remove(0);
					else
					{
						// Clearing the flag under the same lock as the empty check means any
						// enqueue after this point sees it false and schedules a new runner, so no
						// action is left waiting.
						actionRunnerActive = false;
						break;
					}
				}
				
				// Catching here keeps one throwing callback from ending run while
				// actionRunnerActive is still true, which would stop every later action from being
				// delivered.
				try {
					switch(actionEvent.type)
					{
					case ACTION_STARTRECORD:
						actionNotify.onStartRecord(actionEvent.recorder.appInstance, actionEvent.stream, actionEvent.recorder.name, actionEvent.recorder.opaque);
						break;
						
					case ACTION_SWITCHRECORD:
						actionNotify.onSwitchRecord(actionEvent.recorder.appInstance, actionEvent.oldStream, actionEvent.stream, actionEvent.recorder.name, actionEvent.recorder.opaque);
						break;
						
					case ACTION_STOPRECORD:
						actionNotify.onStopRecord(actionEvent.recorder.appInstance, actionEvent.stream, actionEvent.recorder.name, actionEvent.recorder.opaque);
						break;
					}
					
				} catch(Exception e) {}
			}
        }
		
	}
	
	/*
	 * listeners
	 */

	class AppListener implements IApplicationNotify
	{
		@Override
        public void onApplicationCreate(IApplication application)
        {
			// Each new application gets the shared instance listener, which in turn wires streams
			// and media casters.
			application.addApplicationInstanceListener(appInstanceListener);
        }

		@Override
        public void onApplicationDestroy(IApplication application)
        {

        }
		
	}

	class AppInstanceListener implements IApplicationInstanceNotify
	{

		@Override
        public void onApplicationInstanceCreate(IApplicationInstance appInstance)
        {
			// A new MediaCasterNotify is attached for each application instance.
			appInstance.addMediaStreamListener(mediaStreamListener);
			appInstance.addMediaCasterListener(new MediaCasterNotify());
        }

		@Override
        public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
        {
			// Stops and drops every registration of the instance.
			stopInstanceRecorders(appInstance);
        }
		
	}

	class MediaStreamListener implements IMediaStreamNotify
	{

		@Override
        public void onMediaStreamCreate(IMediaStream stream)
        {
			// Publish and unpublish on each new stream reach the registered-name checks through
			// this listener.
			stream.addClientListener(mediaStreamActionListener);
        }

		@Override
        public void onMediaStreamDestroy(IMediaStream stream)
        {
			// Stops the name bound to this stream, if any, even without an unpublish.
			stopRecordingStream(stream);
        }
		
	}
	
	class MediaStreamActionListener extends MediaStreamActionNotify3Base
	{

		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isAppend, boolean isRecord)
		{
			// Passes false for media caster, so this path applies only to names that have no media
			// caster entry.
			startRecording(stream, streamName, false, false);
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isPlay, boolean isRecord)
		{
			stopRecording(stream, streamName, false);
		}
		
	}
	
	class MediaCasterNotify implements IMediaCasterNotify2
	{

		@Override
        public void onMediaCasterCreate(IMediaCaster mediaCaster)
        {
        }

		@Override
        public void onMediaCasterDestroy(IMediaCaster mediaCaster)
        {
        }

		@Override
        public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
        {
        }

		@Override
        public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
        {
        }

		@Override
        public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
        {
        }

		@Override
        public void onStreamStart(IMediaCaster mediaCaster)
        {
			// Uses the caster's stream and that stream's own name; nothing happens if either is
			// null.
			IMediaStream stream = mediaCaster.getStream();
			if(stream != null)
			{
				String streamName = stream.getName();
				if(streamName != null)
					startRecording(stream, streamName, false, true);
			}
        }

		@Override
        public void onStreamStop(IMediaCaster mediaCaster)
        {
			IMediaStream stream = mediaCaster.getStream();
			if(stream != null)
			{
				String streamName = stream.getName();
				if(streamName != null)
					stopRecording(stream, streamName, true);
			}
        }

		@Override
        public void onConnectStart(IMediaCaster mediaCaster)
        {
        }

		@Override
        public void onConnectSuccess(IMediaCaster mediaCaster)
        {
        }

		@Override
        public void onConnectFailure(IMediaCaster mediaCaster)
        {
        }
		
	}
	
}
