/*
 * Parses the last path element of a URL into track types and an index range. The query is cut
 * first, then the extension, and the name is split on underscores; each part's first letter
 * selects the field. Parts that are too short or have an unknown prefix are ignored, and a bad
 * number is skipped without failing the parse. Both indexes stay -1 when absent.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import java.util.ArrayList;

// the chunks a DVR repeater edge asks for: the last path element of the request,
// "<name>_t<track>[,<track>...]_s<startIndex>_e<endIndex>[.<ext>]"
public class DvrChunkFragmentId
{
	private ArrayList<Integer> types = new ArrayList<Integer>();
	private int startIndex = -1;
	private int endIndex = -1;

	public static DvrChunkFragmentId parseURL(String url)
	{
		DvrChunkFragmentId fragmentId = new DvrChunkFragmentId();

		int pos = url.indexOf('?');
		if (pos >= 0)
			url = url.substring(0, pos);
		String name = url.substring(url.lastIndexOf('/') + 1);
		pos = name.lastIndexOf('.');
		if (pos >= 0)
			name = name.substring(0, pos);

		// For example, "/x/v_t1,2_s5.ts?a=b" gives types [1, 2] and start 5; end is missing, so it
		// becomes 5.
		for (String part : name.split("_"))
		{
			// Skips parts with no value, including the empty parts from double underscores.
			if (part.length() < 2)
				continue;
			try
			{
				String value = part.substring(1);
				switch (part.charAt(0))
				{
					case 't':
						// Tracks before a bad number are kept. For example, "t1,x,3" keeps 1, and
						// the parse of that part then stops.
						for (String track : value.split(","))
							fragmentId.types.add(Integer.valueOf(track.trim()));
						break;
					case 's':
						fragmentId.startIndex = Integer.parseInt(value);
						break;
					case 'e':
						fragmentId.endIndex = Integer.parseInt(value);
						break;
				}
			}
			catch (NumberFormatException e)
			{
			}
		}
		// Clamps the range so it is never reversed. An end with no start stays as given, since -1
		// is below any parsed end.
		if (fragmentId.endIndex < fragmentId.startIndex)
			fragmentId.endIndex = fragmentId.startIndex;

		return fragmentId;
	}

	public ArrayList<Integer> getTypes()
	{
		return types;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}
}
