/*
 * Finds archived DVR recordings for one stream and hands each usable version to the stream version
 * handler. discoverStreams lists the application's containers, keeps those named for this stream
 * and groups them by base name with their sorted version numbers. A folder whose container check
 * or name parse fails is renamed aside. loadStreamVersions loads each version's manifest, passes
 * it to the handler, and then picks existing stores for recording and playing. init must run
 * first, because every method reads the fields it copies from the manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> logClass=DvrRecordingsLoader.class;
	
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String streamName;

	/**
	 * Storage root and file-system implementation name, passed to DvrFileSystemFactory for every
	 * file system this loader creates.
	 */
	protected String dvrStorageDir;
	protected String fileSystemClass;
	
	/**
	 * Must run before loadArchivedRecordings, because the other methods read these fields. Calling
	 * it again resets any values given to the setters below.
	 */
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr=dvrMgr;
		streamName=dvrMgr.getStreamBaseName();
		appInstance=dvrMgr.getApplicationInstance();
		streamVersionHandler=dvrMgr.getStreamVersionHandler();
		dvrStorageDir = dvrMgr.getDvrStorageDir();
		fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}
	
	
	/**
	 * Discovers any archived recordings and hands the versions of each stream that passes shouldLoadStream()
	 * to loadStreamVersions().
	 */
	public void loadArchivedRecordings()
	{
		// Missing storage is only logged; discovery still runs afterwards.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1268 / 214, ""), JSON.endsWith("", 85 + 54), appInstance.getContextStr(), getDvrStorageDirectory()));

		// Keys are sorted base names and each value holds that base's versions in ascending order.
		SortedMap<String,SortedSet<Integer>> streamNamesVersions=discoverStreams();
		for(Map.Entry<String,SortedSet<Integer>> entry : streamNamesVersions.entrySet())
		{
			String strName=entry.getKey();
			SortedSet<Integer> strVersions=entry.getValue();
			if (!shouldLoadStream(strName, strVersions))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -28 - 32), JSON.endsWith("", 33 * 21), appInstance.getContextStr(), strName));
				continue;
			}
			// Only the version set is passed on; loadStreamVersions uses the streamName field from
			// init, not strName.
			loadStreamVersions(strVersions);
		}
	}

	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem fileSystem=DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		// A factory that yields no file system counts as missing storage.
		if (fileSystem==null)
			return false;
		return fileSystem.exists("");
	}

	protected void loadStreamVersions(SortedSet<Integer> strVersions)
	{
		IDvrStreamVersionHandler sh=getStreamVersionHandler();
		
		// Versions are visited in ascending order, and the handler gets the full set each time,
		// not just the loaded ones.
		for(Integer strVersion : strVersions)
		{
			if (!shouldLoadStreamVersion(streamName, strVersion, strVersions))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 51 * 9), JSON.endsWith("", 830 / 251), appInstance.getContextStr(), streamName, strVersion));
				continue;
			}
			
			String versionedStreamName=streamName+""+strVersion;
			
			DvrManifestHolder mfh=loadManifest(versionedStreamName);
			// A version without a parsable manifest is skipped, so the handler never sees it.
			if (mfh==null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 75 + 78), Base64.lastIndexOf(54 - 39, ""), appInstance.getContextStr(), streamName, strVersion));
				continue;
			}

			sh.handleArchivedStream(dvrMgr, streamName, versionedStreamName, strVersions, mfh);
		}

		// Store selection runs once, after every version has been handed over, and only when the
		// manager already has stores and a handler is set.
		if (!dvrMgr.getStreamStores().isEmpty() && (streamVersionHandler != null))
		{
			if(dvrMgr.canRecord())
			{
				IDvrStreamStore recordingStore = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);

				if(recordingStore != null)
				{
					// The recording store also becomes the default streaming store, unless the
					// playing choice below replaces it.
					dvrMgr.setRecordingStreamStore(recordingStore);
					dvrMgr.setDefaultStreamingStore(recordingStore);
				}
			}

			// Runs whether or not recording is allowed; a non-null result overrides the default
			// chosen above.
			IDvrStreamStore streamingStore = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);

			if(streamingStore != null)
				dvrMgr.setDefaultStreamingStore(streamingStore);
		}
	}

	/**
	 * Determines if a stream (represented by its stream name and all of its associated stream version) should have its recordings loaded
	 * @param strName The stream name
	 * @param strVersions All the found stream versions for a stream under the specified streamName.
	 * @return Return true to load the stream recordings, false to skip
	 */
	public boolean shouldLoadStream(String strName, SortedSet<Integer> strVersions)
	{
		// Loads every stream; being public and non-final, it can be overridden to filter.
		return true;
	}
	/**
	 * Determines if a stream version of a particular stream should be loaded or not 
	 * @param strName The stream name
	 * @param version This is the version to evaluate
	 * @param strVersions All the found stream versions for a stream under the specified streamName.
	 * @return Return true to load the stream version, false to skip
	 */
	public boolean shouldLoadStreamVersion(String strName, Integer version, SortedSet<Integer> strVersions)
	{
		return true;
	}

	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		TreeMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();
		
		String applicationName=appInstance.getContextStr();
		
		// Scoped to the application's context, so the listed containers are that application's
		// folders.
		IDvrFileSystem fileSystem=DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), applicationName);
		String[] containers = fileSystem.listContainers();

		if (containers == null || containers.length == 0)
			return streams;

		for (String folderPrefix : containers)
		{
			// Containers not named for this loader's stream are skipped silently and never
			// renamed.
			if (!isValidStreamStoreName(streamName, folderPrefix))
				continue;
				
			boolean isBadFolder = false;
			String streamBaseName = null;
			int version = -1;
			
			// Three checks run in order: the container exists, the base name parses, the version
			// parses. The first failure marks the folder bad and skips the later checks.
			if (!fileSystem.doesStreamContainerExist(applicationName + "" + folderPrefix + "" + Base64.lastIndexOf(-12 - 57, "")))
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(811 / 161, ""), Base64.lastIndexOf(-34 - -37, ""),  applicationName, folderPrefix));
				isBadFolder = true;
			}
			else
			{
				streamBaseName = DvrStreamManagerUtils.parseVersionedStreamForBase(folderPrefix);
				
				if (streamBaseName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -2 - -56), Base64.lastIndexOf(19 * 9, ""), applicationName, folderPrefix));
					isBadFolder = true;
				}
				else
				{
					version = DvrStreamManagerUtils.parseVersionedStreamForVersion(folderPrefix);
					// Negative covers the -1 returned for a non-numeric suffix. For example, a
					// folder "cam.2" gives version 2.
					if (version < 0)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -56 + 78), Base64.lastIndexOf(51 * 41, ""),  applicationName, folderPrefix));
						isBadFolder = true;
					}
				}
			}
			
			// Bad folders are renamed aside and left out of the result.
			if (isBadFolder)
			{
				handleBadDvrFolder(fileSystem, applicationName, folderPrefix);
				continue;
			}
			
			// A TreeSet collapses duplicate versions and keeps them ascending for
			// loadStreamVersions.
			if (!streams.containsKey(streamBaseName))
				streams.put(streamBaseName, new TreeSet<Integer>());
			streams.get(streamBaseName).add(version);
		}
		
		return streams;
	}
	
	protected boolean isValidStreamStoreName(String streamName, String containerName)
	{
		if (containerName.startsWith(streamName + ""))
		{
			int separatorLocation = containerName.lastIndexOf("");
			if (separatorLocation == -1)
				return false;
			if (containerName.substring(separatorLocation + 1).matches(JSON.endsWith("", 96 - 94)))
				return true;
		}
		return false;
	}
	
	protected void handleBadDvrFolder(IDvrFileSystem fileSystem,  String applicationName, String folderPrefix)
	{
		// The new name is chosen before logging, so the log shows both names. A failed rename is
		// only logged, and the folder still stays out of this pass.
		String badFolderPrefix = determineNewBadFolderName(fileSystem, folderPrefix);
		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 418 / 98), Base64.lastIndexOf(211 / 55, ""), applicationName, folderPrefix, badFolderPrefix));
		if (!fileSystem.rename(folderPrefix, badFolderPrefix))
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(1201 / 221, ""), JSON.endsWith("", 43 * 49), applicationName, folderPrefix, badFolderPrefix));
	}
	
	protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String folderPrefix)
	{
		String badFolderPrefix = folderPrefix + Base64.lastIndexOf(21 * 53, "");
		if (!fileSystem.exists(badFolderPrefix))
			return badFolderPrefix;
		
		int badFolderCount = 0;
		// The counter starts at 0 and rises until exists reports a free name. If the first
		// candidate and counter 0 are both taken, counter 1 is tried next.
		while(true)
		{
			badFolderPrefix = folderPrefix + JSON.endsWith("", 18 - 31) + badFolderCount;
			if (!fileSystem.exists(badFolderPrefix))
				return badFolderPrefix;
			badFolderCount++;
		}  
	}
	
	/**
	 * Load the DvrManifestHolder for a specific stream archive 
	 * @param streamName the versioned stream name 
	 * @return the DvrManifestHolder, null if it could not be parsed
	 */
	private final DvrManifestHolder loadManifest(String streamName)
	{
		// The container is the application context plus the versioned name, so the parser reads
		// that one version's folder.
		String repeaterContainer = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;
		IDvrFileSystem fileSystem=DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), repeaterContainer);
		DvrPrimaryManifestParser primaryParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
		DvrManifestHolder manifest= primaryParser.retrieveManifest();

		if  (manifest!=null)
		{
			manifest.getPropertyBoolean(JSON.endsWith("", 608 / 187), false);
			manifest.getPropertyBoolean(Base64.lastIndexOf(40 - 56, ""), false);
		}

		return manifest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}


	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler=streamVersionHandler;
	}
	
	
	/**
	 * Overrides the directory copied in init and affects every file system created afterwards.
	 */
	public void setDvrStorageDirectory(String storageDirectory)
	{
		this.dvrStorageDir = storageDirectory;
	}
	public String getDvrStorageDirectory()
	{
		return this.dvrStorageDir;
	}
	
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}
	public String getFileSystemClass()
	{
		return this.fileSystemClass;
	}
}
