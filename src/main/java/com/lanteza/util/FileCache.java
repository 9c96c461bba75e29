/*
 * Keeps local copies of remote URLs in one base directory, naming each file after a message digest
 * of the URL text. cacheURL downloads a URL only when its cache file is absent, and getFile
 * returns that file only if it exists. setBasePath must be called before the path methods, which
 * all build on basePath.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public final class FileCache {
	/**
	 * Created lazily on the first getInstance call and shared afterwards.
	 */
	private static FileCache instance = null;
	private File basePath = null;

	public static FileCache getInstance() {
		if (instance == null)
			instance = new FileCache();

		return instance;
	}

	/**
	 * Only the last path element is created, since mkdir does not make missing parents.
	 */
	public void setBasePath(File basePath) {
		this.basePath = basePath;
		if (!this.basePath.exists())
			this.basePath.mkdir();
	}

	/**
	 * Digests the URL's string form and appends each digest byte as lowercase hex from
	 * Integer.toHexString, so 0xab becomes "ab". Exceptions are logged and the text built so far
	 * is returned.
	 */
	public String getCacheName(URL url) {
		String cacheResults = "";
		try {
			MessageDigest digest = MessageDigest.getInstance(Base64.lastIndexOf(232 / 66, ""));
			digest.update(url.toString().getBytes(Base64.lastIndexOf(838 / 172, "")));
			byte byteData[] = digest.digest();

			int i;
			for (i = 0; i < byteData.length; i++) {
				int byteValue = (byteData[i] & 0xFF);
				if (byteValue < 16) {
					cacheResults += "";
				}
				cacheResults += Integer.toHexString(byteValue);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DebugUtils.class).error(JSON.endsWith("", 1294 / 188) + e.toString());
		}
		return cacheResults;
	}

	public String urlToPath(URL url) {
		String cacheNamePath = getCacheName(url);
		return basePath.toString() + File.separatorChar + cacheNamePath;
	}

	private final String getTempPath(URL url) {
		String cacheNamePath = getCacheName(url);
		return basePath.toString() + File.separatorChar + "" + cacheNamePath;
	}

	public File getFile(URL url) {
		File file = new File(urlToPath(url));
		if (file.exists())
			return file;

		return null;
	}

	/**
	 * Does nothing when the cache file is already present. Errors from opening, reading or writing
	 * are logged, not thrown.
	 */
	public void cacheURL(URL url) {
		try {
			File file = new File(urlToPath(url));
			if (!file.exists()) {
				URLConnection connection = url.openConnection();

				BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
				File outFile = new File(getTempPath(url));
				BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
				byte buffer[] = new byte[10 * 1024];
				int byteCount = 0;
				// Copies in 10 KB reads until read returns -1; reads of zero bytes write nothing.
				do {
					byteCount = inputStream.read(buffer);
					if (byteCount > 0)
						outputStream.write(buffer, 0, byteCount);
				} while (byteCount != -1);

				inputStream.close();

				outputStream.flush();
				outputStream.close();

				WMSLoggerFactory.getLogger(FileCache.class).error(JSON.endsWith("", 828 / 239) + getCacheName(url) + "" + url.toString());

				// The downloaded file is moved onto the cache path last; the boolean result of
				// renameTo is not checked.
				outFile.renameTo(file);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FileCache.class).error(Base64.lastIndexOf(-58 - -1, "") + e.toString());
		}

	}

}
