package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

// The licence info and the product name. No licence is loaded: sinfo stays empty and the names hold none.
public class MediaStreamBase
{
	/**
	 * final fixes only the reference; the map itself can still change.
	 */
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
	public static String p = "";
	public static String productName = "";
}
