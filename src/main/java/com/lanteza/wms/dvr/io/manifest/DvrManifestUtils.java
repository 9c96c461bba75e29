package com.lanteza.wms.dvr.io.manifest;

public class DvrManifestUtils
{
	/**
	 * The name of the manifest file that lists the entries of a chunk group container.
	 */
	public static String createContainerManifestName(String chunkGroupId)
	{
		// For chunk group "5" the name is "manifest5.txt".
		return "manifest" + chunkGroupId + ".txt";
	}
}
