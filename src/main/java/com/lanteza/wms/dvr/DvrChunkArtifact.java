/*
 * Describes one stored chunk artifact by its container, artifact name and size, and joins
 * container and artifact with the DVR file system separator to form its path.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;
	
	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", -33 - -14), container, artifact, size);
	}
}
