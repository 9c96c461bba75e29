package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server. The server's home folder (the one that holds conf/) is the system property
 * lanteza.home, else the working folder; lanteza.confighome names another folder for conf/ and
 * lanteza.configurl a URL the configuration is read from instead of the files.
 */
public class Bootstrap
{
	public static final String PROP_HOME = "lanteza.home";
	public static final String PROP_CONFIGHOME = "lanteza.confighome";
	public static final String PROP_CONFIGURL = "lanteza.configurl";
	public static final String PROP_NATIVELIBPATH = "lanteza.nativelibpath";

	public static final int HOME_INSTALL = 1;
	public static final int HOME_CONFIG = 2;

	public static void main(String[] args)
	{
		// Set before Server starts anything, since log4j reads this property only when it first
		// initializes. A log4j.configuration already given on the command line wins.
		String log4jConfig = new File(getServerHome(HOME_CONFIG), "conf" + File.separatorChar + "log4j.properties").toURI().toString();
		if (System.getProperty("log4j.configuration") == null)
			System.setProperty("log4j.configuration", log4jConfig);
		Server.getInstance().startServer();
	}

	/**
	 * @param which HOME_INSTALL (1) for the installation folder, HOME_CONFIG (2) for the folder that holds conf/
	 */
	public static String getServerHome(int which)
	{
		// With lanteza.home unset and lanteza.confighome=/etc/x, HOME_INSTALL gives the working
		// folder and HOME_CONFIG gives /etc/x. Any value other than HOME_CONFIG acts as
		// HOME_INSTALL.
		String home = System.getProperty(PROP_HOME, System.getProperty("user.dir"));
		if (which == HOME_CONFIG)
			home = System.getProperty(PROP_CONFIGHOME, home);
		return new File(home).getAbsolutePath();
	}

	public static String getConfigURL()
	{
		return System.getProperty(PROP_CONFIGURL);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getVHostsXMLURL()
	{
		return new File(getServerHome(HOME_CONFIG), "conf" + File.separatorChar + "VHosts.xml").toURI().toString();
	}

	public static String getNativeLibPath()
	{
		// Without lanteza.nativelibpath, on Windows this is <install home>/lib-native/win.
		return System.getProperty(PROP_NATIVELIBPATH, getServerHome(HOME_INSTALL) + File.separatorChar + "lib-native" + File.separatorChar + getNativeOS());
	}

	public static String getNativeOS()
	{
		// Any OS that is neither Windows nor Mac falls back to linux.
		String osName = System.getProperty("os.name", "").toLowerCase();
		if (osName.startsWith("windows"))
			return "win";
		if (osName.startsWith("mac"))
			return "osx";
		return "linux";
	}
}
