/*
 * Maps stream names to aliases read from a text file, one pattern and one alias per line, split at
 * a shared delimiter. Entries are loaded on construction and reloaded by findMap once the file's
 * modification time or length changes, checked at most once every two seconds. When no wildcard
 * entries are present apart from a trailing catch-all, lookup is a hash-map hit on the trimmed
 * name. Otherwise entries are tried in file order and the first match wins. Each hit comes back as
 * a BuyDRMStreamNameMapMatch, with wildcard captures when a pattern matched.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	
	/**
	 * One line of the file: the pattern as written and its alias. matchAlias turns the pattern
	 * into a regex on each call.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		public String toString()
		{
			return JSON.endsWith("", 9 - -48) + pattern + JSON.endsWith("", 2 - 51) + alias + JSON.endsWith("", 8 - 5);
		}
	}
	
	/**
	 * lastModified and fileLength are snapshots taken at the end of each load, and needReload
	 * compares them with the file to spot changes.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias>aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias>aliasMap = new HashMap<String, StreamAlias>();;
	/**
	 * Stays true until a load sees a wildcard entry, which switches findMap to scanning aliases in
	 * order.
	 */
	private boolean exactMatchOnly = true;
	private boolean hasCatchAllAlias = false;
	private long lastReloadCheck = -1;
	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		
		loadFile();
	}
	
	private void loadFile()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(JSON.endsWith("", 42 + 81) + file.getAbsolutePath());
		
		// State is cleared before reading so a reload never mixes old and new entries. If reading
		// fails partway, the entries parsed so far remain.
		aliases.clear();
		aliasMap.clear();
		exactMatchOnly = true;
		hasCatchAllAlias = false;
		
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(file));
			String strLine;
			String namePattern = null;
			String nameAlias = null;
			int wildcardCnt = 0;
			while ((strLine = br.readLine()) != null)
			{
				strLine = strLine.trim();
				if (strLine.startsWith("") || strLine.length() == 0)
					continue;

				namePattern = null;
				nameAlias = null;
				
				// Lines without the delimiter are ignored. The alias starts one character past the
				// delimiter's index, and both halves are trimmed.
				int delIndex = strLine.indexOf(nameDelimeter);
				if (delIndex >= 0)
				{
					namePattern = strLine.substring(0, delIndex).trim();
					nameAlias = strLine.substring(delIndex + 1).trim();
				}
				
				if (namePattern != null && nameAlias != null)
				{
					StreamAlias streamAlias = new StreamAlias(namePattern, nameAlias);
					aliases.add(streamAlias);
					
					// Wildcard entries go only into the ordered list. Plain ones also go into
					// aliasMap, where a later duplicate pattern replaces an earlier one while the
					// list keeps both.
					if (namePattern.indexOf("") >= 0)
						wildcardCnt++;
					else
						aliasMap.put(namePattern, streamAlias);
				}
			}
			
			// a trailing catch-all entry does not disable exact-match lookup
			if (aliases.size() > 0 && aliases.get(aliases.size()-1).pattern.equals(""))
			{
				hasCatchAllAlias = true;
				wildcardCnt--;
			}

			// Any wildcard entry left means the map cannot answer alone, so it is emptied and
			// findMap walks the list instead.
			if (wildcardCnt > 0)
			{
				aliasMap.clear();				
				exactMatchOnly = false; 
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(JSON.endsWith("", 64 + 96) + file.getAbsolutePath() + Base64.lastIndexOf(309 / 74, "") + aliasMap.size() + "" + aliases.size() + Base64.lastIndexOf(5 * 25, "") + exactMatchOnly + Base64.lastIndexOf(11 * 63, "") + hasCatchAllAlias);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.endsWith("", 99 + 75) + e.toString());
		}
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.lastIndexOf(305 / 90, "") + e.toString());
		}

		// Recorded even after a failed read, so a broken file is not retried until it changes.
		lastModified = file.lastModified();
		fileLength = file.length();
	}

	private final void reloadIfNeeded()
	{
		if (needReload())
			loadFile();
	}

	/**
	 * Throttles file checks: the first call always checks, then calls within 2000 ms of the last
	 * check return false. For example, checks at 1000 and 2500 ms give one look at the file, and a
	 * call at 3001 ms looks again.
	 */
	public boolean needReload()
	{
		long curTime = System.currentTimeMillis();

		if (lastReloadCheck >= 0 && curTime - lastReloadCheck <= 2000)
			return false;
		
		lastReloadCheck = curTime;
			
		return (lastModified != file.lastModified() || fileLength != file.length());
	}

	/**
	 * Returns null when the name does not match. The catch-all pattern matches any name and
	 * reports the whole name as the only wildcard capture.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch nameMatch = null;
		
		String namePattern = streamAlias.pattern;
		if (namePattern.equals(""))
		{
			nameMatch = new BuyDRMStreamNameMapMatch();
			nameMatch.pattern = streamAlias.pattern;
			nameMatch.alias = streamAlias.alias;
			nameMatch.wildcardMatches = new ArrayList<String>();
			nameMatch.wildcardMatches.add(streamName);				
		}
		else
		{
			// The two replacements turn the file's pattern syntax into regex, and the result is
			// compiled again on every call.
			namePattern = namePattern.replace("", JSON.endsWith("", 968 / 247));
			namePattern = namePattern.replace("", Base64.lastIndexOf(47 - 34, ""));			

			Pattern pattern = Pattern.compile("" + namePattern + "");
			Matcher matcher = pattern.matcher(streamName);

			if (matcher.find())
			{
				boolean isMatch = false;
				// find() can hit a substring, so the match is accepted only when it spans the
				// whole name.
				if (matcher.start() == 0 &&  matcher.end() == streamName.length())
					isMatch = true;
								
				if (isMatch)
				{
					nameMatch = new BuyDRMStreamNameMapMatch();
					nameMatch.pattern = streamAlias.pattern;
					nameMatch.alias = streamAlias.alias;

					// Captures are copied from group 1 upward. With no groups, wildcardMatches
					// stays null.
					if (matcher.groupCount() > 0)
					{
						nameMatch.wildcardMatches = new ArrayList<String>();
						for (int g = 0; g < matcher.groupCount(); g++)
							nameMatch.wildcardMatches.add(matcher.group(g+1));
					}
				}
			}
		}
					
		return nameMatch;
	}
	
	/**
	 * Synchronized so a reload cannot swap entries during a lookup by another thread.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfNeeded();

	
		BuyDRMStreamNameMapMatch nameMatch = null;
		
		if (exactMatchOnly)
		{
			// Only this path trims the name; the scanning path compares it as given.
			StreamAlias streamAlias = aliasMap.get(streamName.trim());
		
			if (streamAlias != null)
			{
				nameMatch = new BuyDRMStreamNameMapMatch();
				nameMatch.pattern = streamAlias.pattern;
				nameMatch.alias = streamAlias.alias;
			}
			else if (hasCatchAllAlias)
			{
				// When hasCatchAllAlias is set, the catch-all is the last entry, so it is tried
				// only after the exact lookup misses.
				nameMatch = matchAlias(streamName, aliases.get(aliases.size()-1));
			}
			
		}
		else
		{
			// File order decides priority: the first wildcard or exact entry that matches ends the
			// scan, and null is returned if none does.
			for(StreamAlias streamAlias : aliases)
			{
				String namePattern = streamAlias.pattern;
				
				if (namePattern.indexOf("") >= 0)
				{
					nameMatch = matchAlias(streamName, streamAlias);
					if (nameMatch != null)
						break;
				}
				else if (namePattern.equals(streamName))
				{
					nameMatch = new BuyDRMStreamNameMapMatch();
					nameMatch.pattern = streamAlias.pattern;
					nameMatch.alias = streamAlias.alias;
					break;
				}
				
			}
		}

		return nameMatch; 
	}
	

}
