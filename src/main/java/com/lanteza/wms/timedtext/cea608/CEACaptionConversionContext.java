package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

// The vhost's CEA-608 conversion settings: the UTF-8 characters to replace before they are encoded.
public class CEACaptionConversionContext
{
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		// The map itself is returned, so settings fill it in place. It is keyed by the character
		// to be replaced.
		return characterMapping;
	}
}
