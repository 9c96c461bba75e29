/*
 * Rebuilds a stream's manifest from storage. loadManifestFromFileSystem first retrieves the main
 * manifest properties, then reads each container's manifest file, parses it as XML elements and
 * turns each element into an entry by its type attribute. Chunk entries without an existing
 * artifact are dropped. A container whose file fails to read or parse is logged and skipped, so
 * one bad container does not stop the load. The results are kept in mainManifestInfo and manifest
 * for the getters.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads a stored stream: the main manifest and the entries listed in the manifest of each chunk group container.
 */
public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem;
	private IApplicationInstance appInstance;
	/**
	 * True by default: chunk entries whose artifact is absent from storage are dropped while
	 * loading. False saves one exists call per chunk entry.
	 */
	private boolean verifyArtifactExistenceOnLoad = true;
	/**
	 * Both stay null until loadManifestFromFileSystem runs; manifest also stays null when the main
	 * manifest cannot be retrieved.
	 */
	private DvrManifestHolder mainManifestInfo = null;
	private DvrInternalManifest manifest = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public void setVerifyArtifactExistenceOnLoad(boolean verifyArtifactExistenceOnLoad)
	{
		this.verifyArtifactExistenceOnLoad = verifyArtifactExistenceOnLoad;
	}

	/**
	 * Returns false only when the main manifest cannot be retrieved. Missing or unreadable
	 * container manifests are skipped (failures are logged) and true is still returned. Each call
	 * replaces the manifest from any earlier call.
	 */
	public boolean loadManifestFromFileSystem()
	{
		mainManifestInfo = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
		if (mainManifestInfo == null)
			return false;

		manifest = new DvrInternalManifest();
		for (String container : fileSystem.listContainers())
		{
			// For container "c1" this builds "c1" + "/" + "manifestc1.txt", that is
			// "c1/manifestc1.txt".
			String manifestPath = container + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(container);
			if (!fileSystem.exists(manifestPath))
				continue;
			try
			{
				// The whole file is read into memory and decoded with the default charset. All
				// entries of a container are added in one call, so an error in any element loses
				// the whole container.
				manifest.addToManifest(readEntries(container, new String(Files.readAllBytes(new File(fileSystem.getAbsolutePath(manifestPath)).toPath()))));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("loadManifestFromFileSystem: " + manifestPath + ": " + e.toString());
			}
		}
		return true;
	}

	/**
	 * A container manifest is a run of elements without one root, so the text is wrapped in an <m>
	 * element to make it a parseable document. Only element children become entries, so whitespace
	 * and XML comments between them are ignored.
	 */
	private List<DvrManifestEntry> readEntries(String container, String text) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are turned off, so the parser does not fetch
		// outside resources named in the file.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// getBytes uses the default charset, the same one the file text was decoded with.
		NodeList nodes = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(("<m>" + text + "</m>").getBytes())).getDocumentElement().getChildNodes();

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			DvrManifestEntry entry = readEntry(container, (Element)nodes.item(i));
			if (entry != null)
				entries.add(entry);
		}
		return entries;
	}

	/**
	 * Absent attributes read as 0 for numbers and empty for strings. For example, an element
	 * without a type attribute gets type 0 and becomes an onMetadata entry. Types not handled
	 * below give null, and readEntries drops them.
	 */
	private DvrManifestEntry readEntry(String container, Element element)
	{
		int type = (int)getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_TYPE);
		int index = (int)getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_INDEX);
		long start = getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_START);
		long packetTime = getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_PACKETTIME);
		long utcTime = getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_UTCTIME);
		String artifactName = element.getAttribute(DvrManifestEntry.MANIFESTFILE_KEY_ARTIFACT);
		// Without an artifact attribute there is no artifact; with one, the size attribute becomes
		// the artifact size, cast to int.
		DvrChunkArtifact artifact = artifactName.length() == 0 ? null : new DvrChunkArtifact(container, artifactName, (int)getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_SIZE));

		switch (type)
		{
		case 0:
			return new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, artifact, decode(element, DvrManifestEntry.MANIFESTFILE_KEY_METADATA));
		case 8:
		case 9:
		case 18:
			// A chunk entry is kept only with an artifact and, when verification is on, only if
			// its path exists, so a chunk deleted from storage is left out of the loaded manifest.
			if (artifact == null || (verifyArtifactExistenceOnLoad && !fileSystem.exists(artifact.getPath())))
				return null;
			return new DvrManifestChunkEntry(type, index, start, getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_STOP), packetTime, utcTime, artifact);
		case 998:
			// The entry's start value serves as the record's DVR time.
			TimeMapRecord record = new TimeMapRecord(start, packetTime, utcTime);
			String name = element.getAttribute(DvrManifestEntry.MANIFESTFILE_KEY_NAME);
			// An empty or absent name becomes null, the value TimeMapRecord uses for no name.
			record.name = name.length() == 0 ? null : name;
			return new DvrManifestTimeMapEntry(index, (int)getLong(element, DvrManifestEntry.MANIFESTFILE_KEY_CHUNKINDEX), start, packetTime, utcTime, record);
		case 999:
			// Each codec is optional: without its attribute it stays null; otherwise its Base64
			// bytes are deserialized into a new codec object.
			MediaCodecInfoAudio audioCodec = null;
			byte[] data = decode(element, DvrManifestEntry.MANIFESTFILE_KEY_AUDIO_CODEC);
			if (data != null)
			{
				audioCodec = new MediaCodecInfoAudio();
				audioCodec.deserialize(data, 0, data.length);
			}
			MediaCodecInfoVideo videoCodec = null;
			data = decode(element, DvrManifestEntry.MANIFESTFILE_KEY_VIDEO_CODEC);
			if (data != null)
			{
				videoCodec = new MediaCodecInfoVideo();
				videoCodec.deserialize(data, 0, data.length);
			}
			return new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioCodec, videoCodec);
		default:
			return null;
		}
	}

	private static long getLong(Element element, String name)
	{
		String value = element.getAttribute(name);
		// Any non-empty text must be a decimal long; otherwise NumberFormatException reaches
		// loadManifestFromFileSystem, which logs it and skips the container.
		return value.length() == 0 ? 0 : Long.parseLong(value);
	}

	private static byte[] decode(Element element, String name)
	{
		String value = element.getAttribute(name);
		// Empty or absent gives null rather than an empty array, and the callers test for null.
		return value.length() == 0 ? null : Base64.decode(value);
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}
}
