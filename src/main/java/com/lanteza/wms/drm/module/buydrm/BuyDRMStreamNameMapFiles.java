package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// the stream name map files in use, one parsed copy per file, and the delimiter between a name and its alias
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	/**
	 * Static, so one delimiter holds for every map file in the process.
	 */
	private static String nameDelimeter = "=";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// Keyed by absolute path and synchronized, so each file gets at most one
		// BuyDRMStreamNameMapFile.
		String path = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(path, mapFile);
		}
		return mapFile;
	}
}
