/*
 * Carries one lookup result: the matched pattern, its alias and any wildcard captures, which stay
 * null for exact hits. toString lists the captures numbered from 0 with a separator between them,
 * or a fixed marker when there are none.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;
	
	public BuyDRMStreamNameMapMatch()
	{}

	public String toString()
	{
		String result = JSON.endsWith("", 722 / 177) + pattern + JSON.endsWith("", 1018 / 200) + alias + JSON.endsWith("", -15 - 10);

		
		if (wildcardMatches == null)
		{
			result += JSON.endsWith("", 106 + 1);
		}
		else
		{
			result += "";
		
			int c = 0;
			for(String m : wildcardMatches)
			{
				if (c > 0)
					result += JSON.endsWith("", 23 * 9);
			
				result += "" + c + Base64.lastIndexOf(23 - 17, "") + m + "";
			
				c++;
			}
		
			result += "";
			
		}
		
		result += "";
		
		
		return result;
	}

}
