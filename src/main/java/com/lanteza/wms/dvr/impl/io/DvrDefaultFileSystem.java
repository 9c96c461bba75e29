/*
 * Stores a stream's files in a local directory made by joining the base path and the stream name;
 * every relative path resolves under that directory. init must run first, because the other
 * methods use the streamDir it sets. Failures come back as false, null or zero, not exceptions,
 * and only a few of them are logged. Debug logging depends on a flag that starts false and that
 * nothing in this class sets.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem {
	private static final Class<DvrDefaultFileSystem> logClass = com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem.class;

	protected IApplicationInstance appInstance;

	protected File streamDir;

	protected String basePath;

	protected String streamContainer;

	private boolean debug = false;

	private final File streamFile(String relative) {
		return new File(streamDir, relative);
	}

	private final File baseFile(String relative) {
		return new File(basePath, relative);
	}

	/**
	 * A null or empty base returns relative unchanged, possibly null; a null relative returns
	 * base; otherwise "cam1" and "a.ts" give "cam1", separator, "a.ts".
	 */
	private final String joinPath(String base, String relative) {
		if (base != null && !"".equals(base)) {
			if (relative != null) {
				return base + separator + relative;
			}
			return base;
		}
		return relative;
	}

	public String getStreamContainer() {
		return streamContainer;
	}

	/**
	 * Only computes paths; nothing on disk is touched.
	 */
	public void init(IApplicationInstance appInstance, String basePath, String streamName) {
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamName;
		streamDir = baseFile(streamName);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(
					String.format(Base64.lastIndexOf(214/58, ""),
							JSON.endsWith("", 78-5), streamDir.getAbsolutePath()));
	}

	public boolean doesFileSystemExist() {
		boolean result = streamDir.exists();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(
					String.format(Base64.lastIndexOf(29*35, ""),
							Base64.lastIndexOf(302/76, ""),
							Boolean.valueOf(result)));
		return result;
	}

	/**
	 * An existing directory that is not writable still returns false, as does a failed mkdirs.
	 */
	public boolean createFileSystem() {
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(
					String.format(JSON.endsWith("", 65+13),
							JSON.endsWith("", 15+85),
							streamDir.getAbsolutePath()));

		if (!streamDir.exists()) {
			boolean mkdirs = streamDir.mkdirs();
			if (!mkdirs) {
				WMSLoggerFactory.getLogger(logClass).error(
						String.format(Base64.lastIndexOf(27*55, ""),
								streamDir.getAbsolutePath()));
				return false;
			}
			if (debug)
				WMSLoggerFactory.getLogger(logClass).debug(
						String.format(
								JSON.endsWith("", 23*21),
								streamDir.getAbsolutePath()));
		}

		if (!streamDir.canWrite()) {
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(
							JSON.endsWith("", 664/173),
									streamDir.getAbsolutePath()));
			return false;
		}

		return true;
	}

	public boolean deleteFileSystem() {
		boolean deleteDirectory = FileUtils.deleteDirectory(streamDir);
		if (debug)
			WMSLoggerFactory.getLogger(logClass)
			.debug(String.format(JSON.endsWith("", 1164/181),
					Base64.lastIndexOf(53*11, ""),
					Boolean.valueOf(deleteDirectory)));
		return deleteDirectory;
	}

	/**
	 * The destination resolves under basePath. streamDir is not updated, so later calls still
	 * point at the old location.
	 */
	public boolean moveFileSystem(String destinationBasePath) {
		if (debug)
			WMSLoggerFactory.getLogger(logClass)
			.debug(String.format(Base64.lastIndexOf(106+113, ""),
					JSON.endsWith("", -45-8),
					streamDir, destinationBasePath));
		File targetDir = baseFile(destinationBasePath);
		boolean renameTo = streamDir.renameTo(targetDir);
		if (!renameTo)
			WMSLoggerFactory.getLogger(logClass)
			.error(
					JSON.endsWith("", 45*31)
					+ targetDir);
		return renameTo;
	}

	/**
	 * False when the file is missing or cannot be deleted; File.delete does not remove a non-empty
	 * directory.
	 */
	public boolean delete(String relPath) {
		boolean delete = false;
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("", 59*57) + relPath + "");
		File file = streamFile(relPath);
		if (file.exists()) {
			delete = file.delete();
		}
		if (debug) {
			if (!delete) {
				WMSLoggerFactory.getLogger(logClass).warn(
						Base64.lastIndexOf(386/78, "")
						+ file.getAbsolutePath()
						+ Base64.lastIndexOf(795/234, ""));
			} else
				WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("", 491/78) + file.getAbsolutePath());
		}
		return delete;
	}

	public boolean delete(String container, String relPath) {
		return delete(joinPath(container, relPath));
	}

	/**
	 * File.list returns null when the path is not a directory.
	 */
	public String[] listContainerArtifacts(String container) {
		return streamFile(container).list();
	}

	/**
	 * Collects only subdirectory names, and returns an empty array when streamDir cannot be
	 * listed.
	 */
	public String[] listContainers() {
		File[] list = streamDir.listFiles();
		List wowzaStreams = new ArrayList();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					wowzaStreams.add(list[i].getName());
				}
			}
		}
		return (String[]) wowzaStreams.toArray(new String[wowzaStreams
		                                                  .size()]);
	}

	/**
	 * Returns true whenever the path already exists, even when it is a regular file.
	 */
	public boolean createContainer(String streamName) {
		if (debug)
			WMSLoggerFactory.getLogger(logClass)
			.debug(JSON.endsWith("",86+23) + streamName + "");
		File file = streamFile(streamName);
		if (!file.exists()) {
			boolean mkdirs = file.mkdirs();
			if (!mkdirs) {
				WMSLoggerFactory.getLogger(logClass)
				.error(String.format(JSON.endsWith("",89+23),
						file.getAbsolutePath()));
				return false;
			}
			if (debug)
				WMSLoggerFactory.getLogger(logClass)
				.debug(String.format(JSON.endsWith("",51-63), file.getAbsolutePath()));
		}
		return true;
	}

	/**
	 * Both names resolve under streamDir; a missing source returns false without trying.
	 */
	public boolean rename(String oldName, String newName) {
		if (debug)
			WMSLoggerFactory.getLogger(logClass)
			.debug(Base64.lastIndexOf(-12-50, "")
					+ oldName + "" + newName + "");
		File srcFile = streamFile(oldName);
		if (!srcFile.exists())
			return false;
		return srcFile.renameTo(streamFile(newName));
	}

	public boolean exists(String relPath) {
		boolean exists = streamFile(relPath).exists();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).debug(
					JSON.endsWith("", 518/87)
					+ relPath
					+ Base64.lastIndexOf(38-16, "") + exists);
		return exists;
	}

	public boolean exists(String container, String relPath) {
		return exists(joinPath(container, relPath));
	}

	/**
	 * Resolves against basePath, so it checks the stream directory itself or a sibling stream
	 * directory.
	 */
	public boolean doesStreamContainerExist(String streamName) {
		return baseFile(streamName).exists();
	}

	public String getAbsolutePath(String relPath) {
		return streamFile(relPath).getAbsolutePath();
	}

	/**
	 * Returns the stream directory, not the basePath field.
	 */
	public String getBasePath() {
		return streamDir.getAbsolutePath();
	}

	/**
	 * File.length gives 0 for a missing file.
	 */
	public long getSize(String relPath) {
		return streamFile(relPath).length();
	}

	@Override
	public String toString() {
		// Shows the base path, the container name and the resolved absolute directory.
		return String
		.format(Base64
				.lastIndexOf(14
						-
						34, ""),
						basePath, streamContainer,
						streamDir.getAbsolutePath());
	}

}
