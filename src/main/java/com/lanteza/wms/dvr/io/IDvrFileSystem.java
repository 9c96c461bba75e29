/*
 * Relative paths name a container and an artifact joined by separator, and getAbsolutePath turns
 * them into full paths, as DvrManifestReader does before reading a file. The one-argument delete
 * and exists take a full relative path, while the two-argument forms take a container and a path
 * inside it.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The storage of a DVR stream: containers (chunk groups) of artifacts below a base path.
 */
public interface IDvrFileSystem
{
	/**
	 * Joins container and artifact names, as in "c1" + separator + "a.txt" giving "c1/a.txt".
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamName);
	public String getStreamContainer();
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String destinationBasePath);
	public boolean delete(String relPath);
	public boolean delete(String container, String relPath);
	public String[] listContainerArtifacts(String container);
	public String[] listContainers();
	public boolean createContainer(String streamName);
	public boolean rename(String oldName, String newName);
	public boolean exists(String relPath);
	public boolean exists(String container, String relPath);
	public boolean doesStreamContainerExist(String streamName);
	public String getAbsolutePath(String relPath);
	public String getBasePath();
	public long getSize(String relPath);
}
