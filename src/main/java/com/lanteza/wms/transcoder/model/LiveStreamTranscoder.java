/*
 * Runs live transcoding for one incoming media stream, sitting between the stream machinery and a
 * TranscoderSession / TranscoderStream pair. Construction runs a license check. init() loads a
 * transcoding template into the TranscoderStream, copies tuning values from properties over the
 * field defaults, then initializes the session and the stream. After that, packets and metadata
 * are forwarded to the session while the license holder reports valid, and close and shutdown tear
 * down the stream before the session. A set of action listeners is told about each lifecycle step
 * through the notify methods, which all share one snapshot-and-catch pattern.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{	
	/**
	 * Created eagerly so getters never return null, even before init; init fills this stream from
	 * the template and then wires both objects to this transcoder.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	private TranscoderStream transcodingStream = new TranscoderStream();
	/**
	 * The four buffer counts are defaults that init replaces with property values when those
	 * properties are present.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Default for the stream-name-group start delay; init overrides it from properties, and only a
	 * getter exposes it.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Packet sorting defaults: on, a buffer size of 750 and a flush interval of 75, each
	 * overridable from properties in init or through the setters.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * Both template fields are replaced from the application's transcoder context during init;
	 * templateDir is then rewritten with vhost and application values expanded.
	 */
	private String templateName = null;
	private String templateDir = null;
	/**
	 * Guarded by synchronizing on the set itself; notify methods iterate a copy, never the set.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	/**
	 * Frame rate fallback and cap for the source stream, both overridable from properties in init.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;
	/**
	 * handlePacket and handleOnMetadata do nothing unless this holder reports valid, so an invalid
	 * holder silently drops all media.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Set from the msc argument in init, or replaced through setStream.
	 */
	private IMediaStream stream = null;
	private boolean addTranscoderInfoToOnMetadata = true;
	private boolean extractSEIDataFromDecodedStream = true;
	/**
	 * Defaults to 1; init never reads it from properties, so only setTranscoderType changes it.
	 */
	private int transcoderType = 1;
	
	public LiveStreamTranscoder() throws LicensingException
	{
		 // Reads a key and a number from the shared MediaStreamBase.sinfo map, turns them into a
		 // license text through RTMPRequestAdapter.fS, and requires two derived markers to appear
		 // in that text.
		 try {
			String key = (String)MediaStreamBase.sinfo.get("");
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			// indexOf returning -1 means the marker is missing, which fails construction.
			if (licenseInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", -8 - -37))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licenseInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(59 * 43, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} catch (Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Same check as the one-argument form, with the warning log enabled.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Returns true only when both the architecture and OS name system properties are known and
	 * match the accepted values; otherwise it returns false and can log a warning.
	 */
	public static boolean isTranscoderAvailable(boolean displayWarning)
	{
		boolean result = false;
		
		String osArch = System.getProperty(Base64.lastIndexOf(614 / 159, ""));
		String osName = System.getProperty(Base64.lastIndexOf(24 - -58, ""));
		
		// When the OS name property is absent, falls back to commons-lang SystemUtils flags; on an
		// OS matching none of the three flags osName stays null and the result is false.
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = JSON.endsWith("", 58 - -21);
			else if (SystemUtils.IS_OS_LINUX)
				osName = JSON.endsWith("", -12 - 10);
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = JSON.endsWith("", 13 - 2);
		}
	
		// The null checks come first so equals is never called on a missing property; the name may
		// match either of two values, but the architecture must match exactly one.
		if (osArch != null && (osName != null && (osName.equals(JSON.endsWith("", 39 * 13)) || osName.equals(JSON.endsWith("", 16 - 37)))) && osArch.equals(JSON.endsWith("", 993 / 184)))
			result = true;

		// The warning includes both the OS name and the architecture, which may be null, so the
		// log shows why the check failed.
		if (displayWarning == true)
		{
			if (!result)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 931 / 197)+osName+Base64.lastIndexOf(54 - 14, "")+osArch);
			}
		}
		
		return result;
	}
	
	/**
	 * Order matters: listeners hear onInitStart before the base class is set up, then the template
	 * is located and loaded, properties override defaults, and the session and stream are
	 * initialized last.
	 */
	@Override
	public void init(String streamName, IMediaStream msc, String streamNameGroup, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderConfig)
	{
		notifyInitStart(streamName, streamNameGroup, appInstance, transcoderConfig);
		
		super.init(streamName, msc, streamNameGroup, appInstance, transcoderConfig);
		
		// Keeps the source stream for getStream; the base init has already received it as well.
		this.stream = msc;
		
		LiveStreamTranscoderApplicationContext context = appInstance.getTranscoderApplicationContext();

		// Template name and directory come from the application-wide transcoder context, so every
		// transcoder in an application starts from the same values.
		templateName = context.getTemplateName();
		templateDir = context.getTemplateDir();
		IVHost vhost = appInstance.getVHost();

		// load transcoding template
		HashMap<String, String> hashProperties = new HashMap<String, String>();
		
		// The four entries in this map (vhost name, vhost home path, application name, application
		// instance name) supply the values substituted into templateDir.
		String vhostName = vhost.getName();
		hashProperties.put(JSON.endsWith("", 25 * 57), vhostName);

		String vhostDir = vhost.getHomePath();
		hashProperties.put(Base64.lastIndexOf(478 / 128, ""), vhostDir);

		String appName = appInstance.getApplication().getName();
		hashProperties.put(Base64.lastIndexOf(126 - 119, ""), appName);

		String appiName = appInstance.getName();
		hashProperties.put(JSON.endsWith("", 21 * 31), appiName);

		// Uses the project's own SystemUtils, not the commons-lang one imported above, to expand
		// environment variables and the map's entries into the directory path.
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, hashProperties);

		// Listeners run before any template lookup, so they can still change templateName or
		// templateDir through the setters; the loop below reads the fields afterwards.
		notifyInitBeforeLoadTemplate();
		
		String[] stTemplateNames = templateName.split("");
		// Candidates are tried in order and the loop breaks on the first one that resolves, so
		// later candidates are ignored once a template loads.
		for (int i=0; i<stTemplateNames.length; i++)
		{
			// verify the template name is valid
			String stTemplateName = stTemplateNames[i].trim();
			// Blank entries are skipped after trimming.
			if (stTemplateName.length() > 0)
			{
				// A stream-name placeholder in the candidate is replaced with this stream's name,
				// so one template entry can map to per-stream template files.
				stTemplateName = stTemplateName.replace(Base64.lastIndexOf(-21 - 1, ""), streamName);
				
				String stTemplatePath = templateDir + "" + stTemplateName;
				String templateURL = null;
				
				// templateURL is always null at this point, so the file check below always runs
				// first for each candidate.
				if (templateURL == null)
				{
					// A template file on local disk takes priority and is turned into a file URL.
					if (new File(stTemplatePath).exists())
					{
						templateURL = URLUtils.pathToFileURL(stTemplatePath);
					}
				}
				
				// Only when no local file exists is the server config URL consulted; if Bootstrap
				// reports none, this candidate is skipped.
				if (templateURL == null)
				{
					String configURL = Bootstrap.getConfigURL();
					if (configURL != null)
					{
						// Names are read again from the vhost and application here; each is
						// URL-encoded before it goes into the request path.
						vhostName = vhost.getName();
						appName = appInstance.getApplication().getName();
						
						String urlPath = Base64.lastIndexOf(8 + 14, "")+URLUtils.encodeValue(vhostName)+JSON.endsWith("", 85 + 90)+URLUtils.encodeValue(JSON.endsWith("", 224 / 33))+JSON.endsWith("", 17 * 55)+URLUtils.encodeValue(appName)+Base64.lastIndexOf(716 / 105, "")+URLUtils.encodeValue(stTemplateName);
						
						String testURL = URLUtils.appendParamsToUrl(configURL, urlPath);
						// The remote template is used only if doesTemplateExist confirms it at the
						// test URL; the URL loaded afterwards is built from the same parts.
						if (TranscoderStreamUtils.doesTemplateExist(testURL))
						{
							templateURL = URLUtils.appendParamsToUrl(configURL, JSON.endsWith("", 655 / 163)+URLUtils.encodeValue(vhostName)+JSON.endsWith("", 355 / 72)+URLUtils.encodeValue(JSON.endsWith("", -26 - -39))+Base64.lastIndexOf(31 * 27, "")+URLUtils.encodeValue(appName)+Base64.lastIndexOf(22 - -39, "")+URLUtils.encodeValue(stTemplateName));
						}
					}
				}
				
				// A candidate that is neither on disk nor confirmed remotely leaves templateURL
				// null, and the loop continues with the next one.
				if (templateURL != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(53 * 37, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(962 / 231, "")+templateURL);
					// Fills transcodingStream from the template; if no candidate resolves, the
					// stream stays empty and isTemplateLoaded returns false.
					TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateURL);
					break;
				}
			}
		}
		
		// Runs whether or not any template loaded, so listeners must check isTemplateLoaded
		// themselves.
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The full stream dump is built only when debug logging is enabled, because toString can
		// be large.
		if (logger.isDebugEnabled())
			logger.debug(Base64.lastIndexOf(51 * 13, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(396 / 64, "")+transcodingStream.toString());
		
		// Each value passes the current field as its default, so an absent property leaves that
		// value unchanged.
		videoDecodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf(707 / 114, ""), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(JSON.endsWith("", -56 - 57), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(JSON.endsWith("", 59 * 63), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.lastIndexOf(683 / 149, ""), audioEncodingBuffers);
		
		sortPackets = super.properties.getPropertyBoolean(JSON.endsWith("", 35 * 61), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(JSON.endsWith("", 55 * 49), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(JSON.endsWith("", 49 * 33), sortFlushInterval);
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(JSON.endsWith("", -27 - 26), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = super.properties.getPropertyDouble(JSON.endsWith("", 59 * 7), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(JSON.endsWith("", 3 - 24), sourceStreamMaxFrameRate);

		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(Base64.lastIndexOf(-29 - 2, ""), addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(Base64.lastIndexOf(12 - 9, ""), extractSEIDataFromDecodedStream);
		
		// The session is initialized before the stream, and both receive this transcoder and the
		// loaded stream description.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, this.transcodingStream);		

		// Listeners hear onInitStop only after the session and stream are set up.
		notifyInitStop();		
	}
	
	public boolean isTemplateLoaded()
	{
		// Reflects template loading: true once the template filled transcodingStream with any
		// content.
		return !transcodingStream.isEmpty();
	}
	
	public String getContextStr()
	{
		// Combines the vhost name, the application instance context and the stream name into one
		// identifier for log messages.
		String contextStr = getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
		return contextStr;
	}
	
	public int getDecoderAudioImplementation(int audioCodec)
	{
		int defVal = 0;
		// The property key is built from a prefix, the codec's display name and a suffix, so each
		// audio codec can pick its own decoder implementation; 0 is returned when no such property
		// is set.
		int impl = properties.getPropertyInt(Base64.lastIndexOf(434 / 111, "")+FLVUtils.audioCodecToString(audioCodec)+JSON.endsWith("", 39 - 28), defVal);
		return impl;
	}
	
	public int getDecoderVideoImplementation(int videoCodec)
	{
		int defVal = 0;
		// Same lookup as the audio variant but keyed by the video codec's display name, with 0 as
		// the default.
		int impl = properties.getPropertyInt(Base64.lastIndexOf(56 - 63, "")+FLVUtils.videoCodecToString(videoCodec)+JSON.endsWith("", 984 / 184), defVal);
		return impl;
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		// Media reaches the session only while the license holder is valid; otherwise the packet
		// is dropped with no log or error.
		if (licenseHolder.isValid())
			this.transcodingSession.handlePacket(stream, inPacket);
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket inPacket, long timecode, boolean doModify)
	{
		// Same license gate as handlePacket; doModify is passed through to the session unchanged.
		if (licenseHolder.isValid())
			this.transcodingSession.handleOnMetadata(stream, inPacket, timecode, doModify);
	}

	public void resetStream(IMediaStream stream)
	{
		// Listeners are told before the session resets, so they still see the state from before
		// the reset.
		notifyResetStream();
		this.transcodingSession.resetStream(stream);
	}
	
	public void close(IMediaStream stream)
	{
		// Closes the stream description before the session that consumes it.
		this.transcodingStream.close(this);
		this.transcodingSession.close(stream);
	}
	
	public void shutdown(IMediaStream stream)
	{
		// Listener callbacks bracket the teardown: onShutdownStart before the stream and session
		// shut down, onShutdownStop after both return.
		notifyShutdownStart();
		this.transcodingStream.shutdown(this);
		this.transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortWindowSize)
	{
		this.sortBufferSize = sortWindowSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}
	
	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	
	public String getTemplateDir()
	{
		return templateDir;
	}
	
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	// action listeners

	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		// Adding an object already in the set has no effect, so a listener registered twice is
		// still called once per event.
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		boolean result = false;
		
		synchronized(actionListeners)
		{
			// Returns false when the listener was not registered.
			result = actionListeners.remove(actionNotify);
		}
		
		return result;
	}
	
	/**
	 * Takes a snapshot under the lock so callbacks run without holding it, which lets a listener
	 * add or remove listeners during a callback without a ConcurrentModificationException or
	 * deadlock.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> result = null;
		
		synchronized(actionListeners)
		{
			// Returns null, not an empty list, when there are no listeners; every caller checks
			// for null before iterating.
			if (actionListeners.size() > 0)
			{
				result = new ArrayList<ILiveStreamTranscoderActionNotify>();
				result.addAll(actionListeners);
			}
		}
		
		return result;
	}

	/**
	 * Each notify method follows the same pattern: snapshot the listeners, call each one in turn,
	 * and log and swallow any exception so one failing listener cannot stop the others or the
	 * transcoder step that triggered it.
	 */
	public void notifyInitStart(String streamName, String streamNameGroup, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderConfig)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			// Listeners run in HashSet iteration order, which is unspecified, so they must not
			// depend on being called in a particular order.
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onInitStart(this, streamName, streamNameGroup, appInstance, transcoderConfig);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 115 + 90)+e.toString());													
				}
			}
		}
	}
	
	/**
	 * Called at the end of init, after the session and stream are initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 29 * 35)+e.toString());													
				}
			}
		}
	}

	/**
	 * Called first in shutdown, before the stream or session is touched.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(37 * 59, "")+e.toString());													
				}
			}
		}
	}

	/**
	 * Called last in shutdown, after both the stream and the session have shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 15 - -15)+e.toString());													
				}
			}
		}
	}

	/**
	 * Called from resetStream before the session resets.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-18 - -41, "")+e.toString());													
				}
			}
		}
	}
	
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 51 * 7)+e.toString());													
				}
			}
		}
	}
	
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 57 - 3)+e.toString());													
				}
			}
		}
	}
	
	/**
	 * Not called anywhere in this class; other code passes the measured source video bitrate here
	 * for listeners.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onCalculateSourceVideoBitrate(this, videoBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 13 * 61)+e.toString());													
				}
			}
		}
	}
	
	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onCalculateSourceAudioBitrate(this, audioBitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(449 / 89, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Like the other notify methods that take a session object, this one forwards that object
	 * unchanged with this transcoder to every listener.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination session)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionDestinationCreate(this, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 35 * 11)+e.toString());													
				}
			}
		}		
	}
	
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode session)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionVideoEncodeCreate(this, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(2 + 63, "")+e.toString());													
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode session)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionAudioEncodeCreate(this, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 29 * 31)+e.toString());													
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode session)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionDataEncodeCreate(this, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(11 * 45, "")+e.toString());													
				}
			}
		}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode session)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionVideoEncodeInit(this, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(43 * 57, "")+e.toString());													
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode session)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionAudioEncodeInit(this, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 33 * 13)+e.toString());													
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode session)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionDataEncodeInit(this, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(32 + 7, "")+e.toString());													
				}
			}
		}
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode session)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionVideoEncodeSetup(this, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 7 * 21)+e.toString());													
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode session)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionAudioEncodeSetup(this, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(127 - 74, "")+e.toString());													
				}
			}
		}
	}

	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode session, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionVideoEncodeCodecInfo(this, session, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 870 / 148)+e.toString());													
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode session, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionAudioEncodeCodecInfo(this, session, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-37 - 61, "")+e.toString());													
				}
			}
		}		
	}
	
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(59 - -46, "")+e.toString());													
				}
			}
		}
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 8 - 18)+e.toString());													
				}
			}
		}
	}

	/**
	 * Paired with notifyUnregisterStreamNameGroup; both pass the group object to listeners along
	 * with this transcoder.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(790 / 200, "")+e.toString());													
				}
			}
		}
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : actionListenersCopy)
			{
				try
				{
					actionListener.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 124 + 80)+e.toString());													
				}
			}
		}
	}
	
	/**
	 * No setter exists; only init, through properties, changes this value.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}
	
	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}
	
	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Delegates to the session, which decides from the given state value whether it is active.
	 */
	public boolean isTranscoderActive(long state)
	{
		return this.transcodingSession.isSessionActive(state);
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
	
	public int getTranscoderType()
	{
		return transcoderType;
	}

	public void setTranscoderType(int value)
	{
		transcoderType = value;
	}

	/**
	 * Taken from properties in init, default true; other code reads this flag.
	 */
	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}
}
