package com.lanteza.wms.timedtext.model;

import java.util.List;

// A language's ISO 639 codes (three-letter, its alternatives, two-letter) and its name.
public class ISO639LanguageMapping
{
	public String threeLetter = null;
	public List<String> threeLetterAlternatives = null;
	public String twoLetter = null;
	public String name = null;

	/**
	 * Any argument may be null. The alternatives list is kept as passed, not copied.
	 */
	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.twoLetter = twoLetter;
		this.name = name;
	}
}
