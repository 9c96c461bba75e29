/*
 * Parses a fragment request URL into one object holding session id, bitrate, start timecode, chunk
 * id, fragment type and the info and keyframes flags, plus one presence flag per section. parseURL
 * searches the URL for each SECTIONSTARTS entry in index order and stores its numeric value by
 * index, so a later section can overwrite fields an earlier one set. parseURL2 instead cuts out
 * one delimited block and reads prefixed parameters from it. Both start from the field defaults,
 * so anything not found keeps them, and only parseURL sets the presence flags read by the has*
 * methods.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{ 
	// Note: The order of this list is important; parseURL and the has*Section methods rely on these indices.
	public final static String[] SECTIONSTARTS =
	{ 
		Base64.lastIndexOf(-1-(-33), ""),
		JSON.endsWith("", 34+100),
		Base64.lastIndexOf(12-(-47), ""),
		JSON.endsWith("", 52-28),
		JSON.endsWith("", 345/61),
		JSON.endsWith("", 35-5),
		JSON.endsWith("", 59*11),
		Base64.lastIndexOf(47-57, "")
	};

	/**
	 * One flag per SECTIONSTARTS index, set only when that section's value parses as a long.
	 */
	private boolean[] sectionPresent = new boolean[SECTIONSTARTS.length];
	
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Defaults to 9; a typed section value sets 9 or 8 depending on whether its type matches one
	 * literal.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
		
	public static SmoothStreamerFragmentId parseURL(String fragmentURL)
	{
		SmoothStreamerFragmentId fragmentRequest = new SmoothStreamerFragmentId();
		
		for(int i=0; i<SECTIONSTARTS.length; i++)
		{
			String section = SECTIONSTARTS[i];
			
			// Lowercasing makes the match case-insensitive, and indexOf only sees the first
			// occurrence of each section.
			int sifi = fragmentURL.toLowerCase().indexOf(section);
	
			if(sifi >= 0)
			{
				int parenStart = fragmentURL.indexOf("", sifi);
				int parenEnd = fragmentURL.indexOf("", sifi);
				if(parenStart >= 0 && parenEnd >= 0)
				{
					String value = fragmentURL.substring(parenStart+1,parenEnd);
					String type = null;
					
					// Requiring a position above 0 means a separator at the very start yields no
					// type; otherwise the text before it is the type and the rest is the number.
					int valueTypeSep = value.indexOf("");
					if(valueTypeSep > 0)
					{
						type = value.substring(0, valueTypeSep);
						value = value.substring(valueTypeSep+1);
					}
					
					// A value that does not parse as a long leaves the section unmarked and no
					// field changed.
					long longValue = 0;
					boolean isParsed = true;
					try
					{
						longValue = Long.parseLong(value);
					}
					catch(Exception e)
					{
						isParsed = false;
					}
					
					if(isParsed)
					{
						fragmentRequest.sectionPresent[i] = true;
						// Indices 6 and 7 only set their presence flag; no field keeps their
						// value.
						switch(i)
						{
						case 0:
							fragmentRequest.bitrate = (int)longValue;
							break;
						case 1:
						case 2:
						case 5:
							fragmentRequest.startTimecode = longValue;
							// Sections 1, 2 and 5 each reassign both flags, so the last one found
							// decides them, e.g. with 2 and 5 present, info ends false and
							// keyframes true.
							fragmentRequest.info = (i==2);
							fragmentRequest.keyframes = (i==5);
							if(type != null)
								fragmentRequest.fragmentType = type.equalsIgnoreCase(JSON.endsWith("", 31-57))?9:8;
							break;
						case 3:
							// Stored as the decimal text of the parsed long, so "007" becomes "7".
							fragmentRequest.sessionId = longValue+"";
							break;
						case 4:
							fragmentRequest.chunkId = longValue;
							if(type != null)
								fragmentRequest.fragmentType = type.equalsIgnoreCase(JSON.endsWith("", 9-63))?9:8;
							break;
						default:
							break;
						}
					}
				}
			}
		}
		
		return fragmentRequest;
	}
	
	/**
	 * Keeps the text after the last start delimiter, then cuts it at the last end delimiter,
	 * returning null if either is missing. Each non-empty trimmed parameter then sets the field of
	 * the first prefix it matches in chain order, with the value taken from the second character
	 * on.
	 */
	public static SmoothStreamerFragmentId parseURL2(String fragmentURL)
	{
		String wsInfo = fragmentURL;

		int wiStart = wsInfo.lastIndexOf("");		
		if(wiStart >= 0)
		{
			
			wsInfo = wsInfo.substring(wiStart+1);
		}
		else
			return null;

		int wiEnd = wsInfo.lastIndexOf("");
		if(wiEnd >= 0)
			wsInfo = wsInfo.substring(0, wiEnd);
		else
			return null;
		
		SmoothStreamerFragmentId wowzaFragmentInfo = new SmoothStreamerFragmentId();
		
		String parms[] = wsInfo.split("");
		for(int i=0; i<parms.length; i++)
		{
			String p = parms[i].trim();
			if(p.length() <= 0)
				continue;
			
			try
			{
				if(p.startsWith(""))
					wowzaFragmentInfo.fragmentType = 8;
				else if(p.startsWith(""))
					wowzaFragmentInfo.fragmentType = 9;				
				else if(p.startsWith(""))
					wowzaFragmentInfo.sessionId = p.substring(1);
				else if(p.startsWith(""))
					wowzaFragmentInfo.chunkId = Long.parseLong(p.substring(1));				
				else if(p.startsWith(""))
					wowzaFragmentInfo.bitrate = Integer.parseInt(p.substring(1));
				else if(p.startsWith(""))
					wowzaFragmentInfo.startTimecode = Long.parseLong(p.substring(1));
			}
			catch(Exception e)
			{
				// malformed values are skipped
			}
		}
		
		return wowzaFragmentInfo;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

    public long getStartTimecode()
    {
        return startTimecode;
    }

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

    /**
     * Each has* method reads the flag at its fixed SECTIONSTARTS index, and all of them stay false
     * for objects built by parseURL2.
     */
    public boolean hasQualityLevelsSection()
    {
    	return sectionPresent[0];
    }
    
    public boolean hasFragmentsSection()
    {
    	return sectionPresent[1];    	
    }
    
    public boolean hasFragmentInfoSection()
    {
    	return sectionPresent[2];    	
    }   
    
	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];    	
	}
	
	public boolean hasChunksSection()
	{
		return sectionPresent[4];    
	}
	
	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];    
	}
   
	public boolean hasUniqueSection()
	{
		return sectionPresent[6];    
	}
	
	public boolean hasStreamsSection()
	{
		return sectionPresent[7];    
	}
	
	/**
	 * Dumps every value field on one line; the section presence flags are left out.
	 */
	@Override
    public String toString()
    {
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 29*3));
		sb.append(JSON.endsWith("", 43-(-47))+sessionId+"");
		sb.append(Base64.lastIndexOf(5*37, "")+bitrate+"");
		sb.append(JSON.endsWith("", 461/128)+startTimecode+"");
		sb.append(Base64.lastIndexOf(-52-13, "")+chunkId+"");
		sb.append(JSON.endsWith("", 312/80)+fragmentType+"");
		sb.append(Base64.lastIndexOf(-49-61, "")+info+"");
		sb.append(Base64.lastIndexOf(65+25, "")+keyframes+"");
		sb.append("");

		return sb.toString();
    }

	public boolean isInfo() {
		return info;
	}

	public void setInfo(boolean info) {
		this.info = info;
	}
}
