/*
 * A process-wide singleton that caches one AuthenticationPasswordFile per absolute path, so every
 * caller that names the same file shares one object and whatever state it holds.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The password files in use, one AuthenticationPasswordFile per file, shared by all who read it.
 */
public class AuthenticationPasswordFiles
{
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	/**
	 * The synchronized check-then-put keeps two threads from each creating an object for the same
	 * path.
	 */
	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keying by absolute path makes a relative name and its absolute form hit one entry, while
		// other spellings of the same file still get separate entries.
		String path = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(path);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(path, passwordFile);
		}
		return passwordFile;
	}
}
