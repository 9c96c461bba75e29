/*
 * Keeps a static two-way table between two-letter and three-letter language codes and answers
 * lookups and tag resolution from it. Loading the class fills two HashMaps once, through the
 * initializer of the initialized field, which calls initLanguages, which calls addLanguage for
 * every built-in entry. Both maps point at the same ISO639LanguageMapping objects, so a lookup by
 * either code returns one shared record. addLanguage and removeLanguage can change the table later
 * and lock the class to do so, while the lookup methods read the maps without taking that lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static state and methods; every lookup goes through the twoLetterMappings and
 * threeLetterMappings maps, which initLanguages creates during class initialization.
 */
public class TimedTextLanguageUtils {
	private static @SuppressWarnings("unused") final Class<TimedTextLanguageUtils> selfClass = TimedTextLanguageUtils.class;
	
	/**
	 * Maps each entry's twoLetter value to its mapping; a later put with the same key replaces the
	 * earlier mapping, so the last added entry for a code wins.
	 */
	private static HashMap<String, ISO639LanguageMapping> twoLetterMappings;
	/**
	 * Maps each entry's threeLetter value and also every code in its threeLetterAlternatives list
	 * to the same mapping, so several keys here can share one mapping object while
	 * twoLetterMappings holds it once.
	 */
	private static HashMap<String, ISO639LanguageMapping> threeLetterMappings;
	
	/**
	 * Static initializers run once, in textual order, when the class is first used, so this call
	 * fills both maps before any static method of the class can run; the stored value is always
	 * true because initLanguages only ever returns true.
	 */
	private static boolean initialized = initLanguages();

	/**
	 * Looks the input up as a key of twoLetterMappings and returns that mapping's threeLetter
	 * field, or null when no entry has that exact two-letter key.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String input) {
		// HashMap lookups are exact and case-sensitive, so an input differing only in letter case
		// from a stored key misses and the method returns null.
		ISO639LanguageMapping mapping = twoLetterMappings.get(input);
		if (mapping == null)
			return null;
		// Returns only the primary three-letter code; codes held in threeLetterAlternatives are
		// never returned here.
		return mapping.threeLetter;
	}
	
	/**
	 * Reverse of the two-letter lookup: the input can be either a primary three-letter code or any
	 * alternative code, since addLanguage registered both as keys, and each resolves to the same
	 * twoLetter value.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String input) {
		// Alternative and primary codes share a mapping object, so two different three-letter
		// inputs can yield the same two-letter result.
		ISO639LanguageMapping mapping = threeLetterMappings.get(input);
		if (mapping == null)
			return null;
		// Returns whatever twoLetter value the entry carries, which is null if the entry was built
		// with a null two-letter code.
		return mapping.twoLetter;
	}
	
	/**
	 * Builds the built-in table; static synchronized locks the class object, the same lock
	 * addLanguage and removeLanguage take, so its puts cannot interleave with theirs.
	 */
	private static synchronized boolean initLanguages() {
		// Creates new maps rather than clearing old ones, so any entries added earlier would be
		// dropped; the only caller is the static initializer on the initialized field, so this
		// runs once per class load.
		twoLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		threeLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		
		// Each call builds one ISO639LanguageMapping from four arguments: two code strings
		// returned by Base64.lastIndexOf or JSON.endsWith calls, an optional list of extra codes
		// (null here), and a display name, then registers it under its codes in both maps.
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1419, "jm\u007f"), null, JSON.endsWith("dg", 5),"Afar"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(53, "tt|"), null, JSON.endsWith("fj", 39),"Abkhaz"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(15, "nft"), null, JSON.endsWith("ts", 21),"Avestan"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(6, "gaz"), null, Base64.lastIndexOf(61, "|x"),"Afrikaans"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("-&/", 76), null, JSON.endsWith("gl", 6),"Akan"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(49, "p\u007f{"), null, Base64.lastIndexOf(7, "fe"),"Amharic"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(108, "-?)"), null, JSON.endsWith("bj", -93),"Aragonese"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("bvd", 35), null, JSON.endsWith("\u007fm", 62),"Arabic"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("&;$", 231), null, JSON.endsWith("f{", 39),"Assamese"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("t`v", 21), null, JSON.endsWith("1'", 112),"Avaric"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ipg", 136), null, JSON.endsWith("wn", 54),"Aymara"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("g}m", 6), null, Base64.lastIndexOf(17, "ph"),"Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("338", -15), null, JSON.endsWith("''", -27),"Bashkir"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(3, "aai"), null, Base64.lastIndexOf(-53, "))"),"Belarusian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(59, "yiq"), null, Base64.lastIndexOf(1173, "wq"),"Bulgarian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("goo", 5), null, JSON.endsWith("\u007fv", -67),"Bihari"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(39, "eaz"), null, JSON.endsWith("hb", -86),"Bislama"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(6, "dfe"), null, Base64.lastIndexOf(5, "gk"),"Bambara"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("{\u007fu", 2745), null, Base64.lastIndexOf(5, "gh"),"Bengali"));		
		// A fresh list is built just for this entry and holds one extra code; addLanguage keys
		// threeLetterMappings on every element of it in addition to the primary threeLetter.
		List<String> threeLetterAlternatives1 = new ArrayList<String>();
		threeLetterAlternatives1.add(Base64.lastIndexOf(3, "wmg"));
		// Because the list is passed rather than null, both the primary and the extra three-letter
		// code resolve to this one mapping, while twoLetterMappings still gets a single key for
		// it.
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(28, "~rz"),threeLetterAlternatives1, Base64.lastIndexOf(1173, "wy"),"Tibetan Standard, Tibetan, Central"));		
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("gtb", 5), null, JSON.endsWith("gt", 5),"Breton"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("akv", 35), null, JSON.endsWith("#1", 1505),"Bosnian"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-85, "hmy"), null, JSON.endsWith("mn", 14),"Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(169, "jbn"), null, Base64.lastIndexOf(-12, "70"),"Chechen"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`ld", 3), null, JSON.endsWith("{q", 152),"Chamorro"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("bmp", 1281), null, JSON.endsWith("(#", -53),"Corsican"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(2223, "lbt"), null, JSON.endsWith("`v", 3),"Cree"));	
		// Same one-element alternative-list pattern as above; each such entry gets its own list
		// object, so changing one list after the call does not affect another entry.
		List<String> threeLetterAlternatives2 = new ArrayList<String>();
		threeLetterAlternatives2.add(Base64.lastIndexOf(-12, "7/3"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("g`u", 4), threeLetterAlternatives2, JSON.endsWith("ix", 10),"Czech"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("syg", -80), null, JSON.endsWith("gp", 4),"Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-34, "=76"), null, JSON.endsWith("bt", 33),"Chuvash"));
		List<String> threeLetterAlternatives3 = new ArrayList<String>();
		threeLetterAlternatives3.add(JSON.endsWith("kxr", 60));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(4, "g|k"), threeLetterAlternatives3, JSON.endsWith("8%", 91),"Welsh"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("agi", 5), null, JSON.endsWith("-+", 73),"Danish"));
		List<String> threeLetterAlternatives4 = new ArrayList<String>();
		threeLetterAlternatives4.add(JSON.endsWith("<9/", 987));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("``s", 4), threeLetterAlternatives4, Base64.lastIndexOf(1599, "{%"),"German"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ywi", 29), null, Base64.lastIndexOf(5, "ap"),"Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(43, "ovb"), null, Base64.lastIndexOf(-33, ";:"),"Dzongkha"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(57, "|m~"), null, JSON.endsWith("/.", -22),"Ewe"));
		List<String> threeLetterAlternatives7 = new ArrayList<String>();
		threeLetterAlternatives7.add(Base64.lastIndexOf(-16, "7#7"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("0:;", -11), threeLetterAlternatives7, JSON.endsWith("`j", 5),"Greek, Modern"));
		// Entries without extra codes pass null for the list, which addLanguage checks before
		// looping, so only the primary three-letter code is registered.
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("j~v", 527), null, JSON.endsWith("ak", 4),"English"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("* >", 1647), null, Base64.lastIndexOf(4, "aj"),"Esperanto"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("48(", -25), null, JSON.endsWith("&7", 67),"Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("{l4", 62), null, JSON.endsWith("dv", 897),"Estonian"));	
		List<String> threeLetterAlternatives8 = new ArrayList<String>();
		threeLetterAlternatives8.add(Base64.lastIndexOf(3, "aet"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(329, ",?8"), threeLetterAlternatives8, Base64.lastIndexOf(117, "0#"),"Basque"));
		List<String> threeLetterAlternatives9 = new ArrayList<String>();
		threeLetterAlternatives9.add(JSON.endsWith("%3%", 1365));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(";?,", 221), threeLetterAlternatives9, JSON.endsWith("55", 83),"Persian"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("\u007fow", 153), null, Base64.lastIndexOf(5, "c`"),"Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("qqw", 55), null, Base64.lastIndexOf(109, "+'"),"Finnish"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(377, "?31"), null, Base64.lastIndexOf(1701, "cl"),"Fijian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ws|", 145), null, JSON.endsWith("nf", 40),"Faroese"));	
		List<String> threeLetterAlternatives10 = new ArrayList<String>();
		threeLetterAlternatives10.add(JSON.endsWith("bwc", 36));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("6#3", 112), threeLetterAlternatives10, JSON.endsWith("ev", 3),"French"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(665, "\u007fhb"), null, JSON.endsWith("tj", 18),"Western Frisian"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(3, "dh`"), null, JSON.endsWith("{|", -68),"Irish"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(80, "7=3"), null, Base64.lastIndexOf(837, "\"\""),"Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(3009, "&.$"), null, JSON.endsWith("bj", 5),"Galician"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("dvk", 3), null, Base64.lastIndexOf(84, "3;"),"Guaraní"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("he{", 1711), null, JSON.endsWith("kx", 12),"Gujarati"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("nf}", 297), null, Base64.lastIndexOf(81, "6$"),"Manx"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-20, "$,;"), null, Base64.lastIndexOf(589, "%/"),"Hausa"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(5, "mce"), null, JSON.endsWith("gu", 15),"Hebrew (modern)"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(297, "ace"), null, JSON.endsWith("ll", 4),"Hindi"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("kij", 3), null, JSON.endsWith("ss", -69),"Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(74, "\"9:"), null, Base64.lastIndexOf(78, "&="),"Croatian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(" (>", 104), null, JSON.endsWith("ti", 28),"Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(231, "/='"), null, Base64.lastIndexOf(75, "#9"),"Hungarian"));	
		List<String> threeLetterAlternatives14 = new ArrayList<String>();
		threeLetterAlternatives14.add(Base64.lastIndexOf(4, "ewk"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("qc~", 665), threeLetterAlternatives14, JSON.endsWith("i{", -95),"Armenian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ywa", 49), null, JSON.endsWith("ix", 897),"Herero"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("nfh", 7), null, Base64.lastIndexOf(33, "hc"),"Interlingua"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("oil", 166), null, JSON.endsWith("ma", 4),"Indonesian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("okm", 6), null, JSON.endsWith("kf", 34),"Interlingue"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("oeg", 6), null, JSON.endsWith("la", 5),"Igbo"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(")(+", 64), null, Base64.lastIndexOf(3, "jm"),"Nuosu"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("mum", 4), null, Base64.lastIndexOf(96, ")*"),"Inupiaq"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`nd", -87), null, Base64.lastIndexOf(233, " %"),"Ido"));
		List<String> threeLetterAlternatives18 = new ArrayList<String>();
		threeLetterAlternatives18.add(JSON.endsWith("mfc", 4));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(106, "#8 "), threeLetterAlternatives18, JSON.endsWith("mv", 4),"Icelandic"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(3, "jpd"), null, JSON.endsWith("tj", 2205),"Italian"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-53, "\"'8"), null, Base64.lastIndexOf(63, "v5"),"Inuktitut"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("lwf", 134), null, JSON.endsWith("lf", 6),"Japanese"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1357, "'/9"), null, JSON.endsWith("7(", -3),"Javanese"));	
		List<String> threeLetterAlternatives21 = new ArrayList<String>();
		threeLetterAlternatives21.add(Base64.lastIndexOf(19, "tqz"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ngs", 5), threeLetterAlternatives21, Base64.lastIndexOf(-29, "(%"),"Georgian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ojh", 4), null, JSON.endsWith("`k", 11),"Kongo"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(4, "olm"), null, Base64.lastIndexOf(3, "hm"),"Kikuyu, Gikuyu"));	
		// The code arguments are computed at class load; if any of these calls threw, class
		// initialization would fail with ExceptionInInitializerError and every later use of the
		// class would fail too.
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(2135, "<-8"), null, Base64.lastIndexOf(119, "<2"),"Kwanyama, Kuanyama"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("/$<", -60), null, JSON.endsWith("4k", 2303),"Kazakh"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(527, "dq}"), null, JSON.endsWith("&\"", 333),"Kalaallisut, Greenlandic"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("y{y", 18), null, JSON.endsWith("t-", 1599),"Khmer"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("u~.", -66), null, JSON.endsWith("`b", 171),"Kannada"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("!$>", 74), null, Base64.lastIndexOf(26, "qt"),"Korean"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(85, ">7\""), null, JSON.endsWith("6,", 253),"Kanuri"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("}vk", 22), null, JSON.endsWith("wn", 60),"Kashmiri"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("hqw", 131), null, JSON.endsWith("~c", 149),"Kurdish"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("/*+", 100), null, Base64.lastIndexOf(55, "|n"),"Komi"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(54, "uxj"), null, Base64.lastIndexOf(230, "-0"),"Cornish"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(5, "nou"), null, Base64.lastIndexOf(40, "cp"),"Kyrgyz"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("nbp", 34), null, Base64.lastIndexOf(127, "3a"),"Latin"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(3363, "op\u007f"), null, Base64.lastIndexOf(81, "=0"),"Luxembourgish, Letzeburgesch"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("f~k", 170), null, JSON.endsWith("ia", 5),"Ganda"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("pts", 28), null, JSON.endsWith("cy", 1295),"Limburgish, Limburgan, Limburger"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("cy\u007f", 175), null, Base64.lastIndexOf(4, "hk"),"Lingala"));			
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(4, "hdi"), null, Base64.lastIndexOf(1767, "+'"),"Lao"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(10, "fbx"), null, Base64.lastIndexOf(7, "k|"),"Lithuanian"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(129, "mwa"), null, Base64.lastIndexOf(385, "mw"),"Luba-Katanga"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("%+=", 1769), null, JSON.endsWith("ip", 517),"Latvian"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("iia", 4), null, Base64.lastIndexOf(3, "nc"),"Malagasy"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("hgo", 5), null, JSON.endsWith("j`", 7),"Marshallese"));
		List<String> threeLetterAlternatives23 = new ArrayList<String>();
		threeLetterAlternatives23.add(Base64.lastIndexOf(5, "hgh"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("uks", 56), threeLetterAlternatives23, JSON.endsWith("ri", 1311),"Maori"));	
		List<String> threeLetterAlternatives24 = new ArrayList<String>();
		threeLetterAlternatives24.add(JSON.endsWith("ide", 4));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("x}s", 1045), threeLetterAlternatives24, JSON.endsWith("kl", 6),"Macedonian"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-24, "%(&"), null, Base64.lastIndexOf(6, "kk"),"Malayalam"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("011", 989), null, Base64.lastIndexOf(101, "(("),"Mongolian"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(3, "new"), null, JSON.endsWith(".6", 99),"Marathi (Mara?hi)"));	
		List<String> threeLetterAlternatives27 = new ArrayList<String>();
		threeLetterAlternatives27.add(JSON.endsWith("ne|", 3));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(122, "7(="), threeLetterAlternatives27, Base64.lastIndexOf(79, "\"#"),"Malay"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(" \";", 493), null, Base64.lastIndexOf(4, "iq"),"Maltese"));	
		List<String> threeLetterAlternatives29 = new ArrayList<String>();
		threeLetterAlternatives29.add(JSON.endsWith("=us", 2303));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(">-4", 1363), threeLetterAlternatives29, JSON.endsWith("k~", 6),"Burmese"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(7, "ii|"), null, JSON.endsWith("'+", 73),"Nauru"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("&&(", 104), null, Base64.lastIndexOf(-52, "\"/"),"Norwegian Bokmål"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(5, "kbb"), null, JSON.endsWith("w~", 25),"North Ndebele"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(5, "kcw"), null, JSON.endsWith("&,", -56),"Nepali"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ryq", 60), null, Base64.lastIndexOf(-28, "*\""),"Ndonga"));	
		List<String> threeLetterAlternatives32 = new ArrayList<String>();
		threeLetterAlternatives32.add(Base64.lastIndexOf(188, "xhj"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(85, ";:3"), threeLetterAlternatives32, Base64.lastIndexOf(2255, "!<"),"Dutch"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(";88", -11), null, JSON.endsWith("/,", -31),"Norwegian Nynorsk"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("**4", 68), null, Base64.lastIndexOf(295, "ig"),"Norwegian"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("xut", 54), null, Base64.lastIndexOf(6, "hu"),"South Ndebele"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(28, "r|h"), null, Base64.lastIndexOf(6, "hq"),"Navajo, Navaho"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(57, "wcz"), null, JSON.endsWith(",:", 66),"Chichewa; Chewa; Nyanja"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("vyr", 185), null, Base64.lastIndexOf(3, "lg"),"Occitan"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(71, "(\" "), null, Base64.lastIndexOf(77, "\"$"),"Ojibwe, Ojibwa"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1947, "tnp"), null, Base64.lastIndexOf(-15, ">?"),"Oromo"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(867, ",6,"), null, JSON.endsWith("%9", 74),"Oriya"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`cb", 47), null, Base64.lastIndexOf(20, "{f"),"Ossetian, Ossetic"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("tdh", 4), null, JSON.endsWith("cu", 19),"Panjabi, Punjabi"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("yfb", -119), null, JSON.endsWith(")3", -39),"Pali"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-80, "`~~"), null, Base64.lastIndexOf(4, "ti"),"Polish"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(407, "gmj"), null, Base64.lastIndexOf(2, "rp"),"Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("7';", 455), null, JSON.endsWith("05", 96),"Portuguese"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(4, "upc"), null, JSON.endsWith("ba", 819),"Quechua"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(";%#", 2025), null, Base64.lastIndexOf(35, "qi"),"Romansh"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(154, "hnr"), null, JSON.endsWith("uf", 135),"Kirundi"));	
		// Extra codes also land in threeLetterMappings; if one equals another entry's key,
		// whichever is added later replaces the earlier mapping for that key.
		List<String> threeLetterAlternatives38 = new ArrayList<String>();
		threeLetterAlternatives38.add(JSON.endsWith("cg~", 3249));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(3, "qkk"), threeLetterAlternatives38, Base64.lastIndexOf(-69, "is"),"Romanian, Moldavian, Moldovan"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("wst", 5), null, Base64.lastIndexOf(7, "u}"),"Russian"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-4, "740"), null, JSON.endsWith("qs", 3),"Kinyarwanda"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("=.>", -18), null, JSON.endsWith("ev", 22),"Sanskrit (Sa?sk?ta)"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("~|k", -83), null, Base64.lastIndexOf(41, "zi"),"Sardinian"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("wkb", 4), null, JSON.endsWith("(8", -37),"Sindhi"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ujm", 6), null, JSON.endsWith(" 1", 83),"Northern Sami"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1755, "(=:"), null, Base64.lastIndexOf(5, "va"),"Sango"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(4, "wlh"), null, JSON.endsWith("pm", 1827),"Sinhala, Sinhalese"));	
		List<String> threeLetterAlternatives42 = new ArrayList<String>();
		threeLetterAlternatives42.add(Base64.lastIndexOf(156, "oqq"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(162, "qoo"), threeLetterAlternatives42, JSON.endsWith("wn", 132),"Slovak"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("||g", 47), null, Base64.lastIndexOf(175, "||"),"Slovene"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("b\u007f|", 17), null, Base64.lastIndexOf(25, "jw"),"Samoan"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(459, "8\","), null, JSON.endsWith("%9", 118),"Shona"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(47, "|\u007f|"), null, JSON.endsWith(";&", 72),"Somali"));	
		List<String> threeLetterAlternatives45 = new ArrayList<String>();
		threeLetterAlternatives45.add(JSON.endsWith(",\"-", 109));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(183, "dip"), threeLetterAlternatives45, JSON.endsWith("di", 3127),"Albanian"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(3, "pvu"), null, JSON.endsWith("pv", 3),"Serbian"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("pwr", 35), null, JSON.endsWith("ut", 6),"Swati"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("xcy", 2091), null, Base64.lastIndexOf(4, "wq"),"Southern Sotho"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("\u007fx`", 12), null, JSON.endsWith("vs", 5),"Sundanese"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(40, "{~o"), null, JSON.endsWith("vp", 5),"Swedish"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("l7 ", 1855), null, Base64.lastIndexOf(36, "wr"),"Swahili"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(297, "}kf"), null, JSON.endsWith("i\u007f", 189),"Tamil"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(");3", -35), null, JSON.endsWith("\u007fi", 171),"Telugu"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`r}", 20), null, JSON.endsWith("n|", 26),"Tajik"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(4, "pmg"), null, JSON.endsWith("5*", 65),"Thai"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("=#9", -55), null, Base64.lastIndexOf(5, "qo"),"Tigrinya"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(19, "ga~"), null, JSON.endsWith("a}", -75),"Turkmen"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-91, "qak"), null, Base64.lastIndexOf(18, "f\u007f"),"Tagalog"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("db|", 16), null, JSON.endsWith("y`", 13),"Tswana"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(86, "\"86"), null, JSON.endsWith("?#", 107),"Tonga (Tonga Islands)"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(59, "oio"), null, JSON.endsWith("=8", 1769),"Turkish"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("%!<", 209), null, Base64.lastIndexOf(-80, "db"),"Tsonga"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(4, "pdr"), null, Base64.lastIndexOf(-88, "|}"),"Tatar"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("qqn", 5), null, JSON.endsWith("vt", 162),"Twi"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("m{s", 25), null, JSON.endsWith("w}", 3),"Tahitian"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(146, "gzs"), null, JSON.endsWith("vc", 3),"Uighur, Uyghur"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(26, "opn"), null, JSON.endsWith("qn", 4),"Ukrainian"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-41, "\"*="), null, Base64.lastIndexOf(46, "{}"),"Urdu"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(83, "&.7"), null, JSON.endsWith(".&", 123),"Uzbek"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("}ic", 43), null, JSON.endsWith("ft", 48),"Venda"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(60, "jt{"), null, Base64.lastIndexOf(901, "so"),"Vietnamese"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-3, "+13"), null, Base64.lastIndexOf(357, "3)"),"Volapük"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(4, "sih"), null, JSON.endsWith("qf", 6),"Walloon"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("by{", 533), null, JSON.endsWith("za", 1197),"Wolof"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(71, "? &"), null, JSON.endsWith("}n", 133),"Xhosa"));	
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(9, "pco"), null, Base64.lastIndexOf(52, "m|"),"Yiddish"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("|iu", 901), null, Base64.lastIndexOf(6, "\u007fh"),"Yoruba"));	
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("\u007fnf", 1701), null, Base64.lastIndexOf(46, "tn"),"Zhuang, Chuang"));	
		List<String> threeLetterAlternatives57 = new ArrayList<String>();
		threeLetterAlternatives57.add(JSON.endsWith("zrr", -71));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("|og", 6), threeLetterAlternatives57, Base64.lastIndexOf(-48, "*9"),"Chinese"));	
		// Last built-in entry; entries are added in this listed order, which only matters where
		// two entries share a key.
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(44, "vxb"), null, Base64.lastIndexOf(39, "}}"),"Zulu"));	
		
		// Returning true lets this method serve as the initializer expression for the initialized
		// field.
		return true;
	}
	
	/**
	 * Public and synchronized, so code outside this class can extend the table after loading; each
	 * call does its puts under the class lock.
	 */
	public static synchronized void addLanguage(ISO639LanguageMapping mapping) {
		// HashMap accepts a null key, so an entry whose twoLetter is null is stored under the null
		// key, and a null lookup input would then find it.
		twoLetterMappings.put(mapping.twoLetter, mapping);
		// put replaces any mapping already stored under the same three-letter key, so a new entry
		// with a duplicate code takes over lookups for that code.
		threeLetterMappings.put(mapping.threeLetter, mapping);
		// The null check lets callers pass null when there are no extra codes; an empty list
		// simply runs the loop zero times.
		if (mapping.threeLetterAlternatives != null) {
			// Every alternative becomes its own key pointing at the same mapping, which is what
			// lets getLanguageByIso639ThreeLetterCode find an entry by any of its three-letter
			// codes.
			for(String alternateCode : mapping.threeLetterAlternatives)
				threeLetterMappings.put(alternateCode, mapping);
		}
	}
	
	/**
	 * Removes keys by the passed mapping's code values, not by object identity, so whatever
	 * mapping currently sits under those keys is removed even if it is a different object.
	 */
	public static synchronized void removeLanguage(ISO639LanguageMapping mapping) {
		// A mapping with a null twoLetter removes the null key here.
		twoLetterMappings.remove(mapping.twoLetter);
		// Only the primary threeLetter key is removed; keys added from threeLetterAlternatives
		// stay in threeLetterMappings and still return the mapping afterwards.
		threeLetterMappings.remove(mapping.threeLetter);
	}
	
	/**
	 * Returns the stored mapping object itself, so callers share it with both maps; returns null
	 * for an unknown code.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetter) {
		// Matches primary and alternative three-letter codes alike, because addLanguage keyed
		// both.
		return threeLetterMappings.get(threeLetter);
	}
	
	/**
	 * Returns null when no entry has this exact two-letter key.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetter) {
		return twoLetterMappings.get(twoLetter);
	}
	
	/**
	 * Turns a language tag into a primary-style three-letter code by trying, in order, a known
	 * three-letter code, a known two-letter code, then the first two characters of a hyphenated
	 * tag, and returns null when none matches.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String languageCode) {
		// StringUtils.isEmpty is true for both null and the empty string, so either returns null
		// before any map lookup.
		if (StringUtils.isEmpty(languageCode))
			return null;
		// A known three-letter input is returned unchanged, so an alternative code such as an
		// entry's extra code comes back as given rather than as that entry's primary threeLetter.
		if (languageCode.length() == 3 && getLanguageByIso639ThreeLetterCode(languageCode) != null)
			return languageCode;
		// A length-2 input that is not a key skips this block, and since its length is not above 3
		// it also skips the hyphen case and ends in null.
		if (languageCode.length() == 2) {
			// Example: if some entry has two-letter key xx and three-letter code xxx, input xx
			// returns xxx here.
			ISO639LanguageMapping mapping = getLanguageByIso639TwoLetterCode(languageCode);
			// A three-letter input that is not a key also falls through to null, because it
			// matches neither the length-2 check nor the length-above-3 check.
			if (mapping != null)
				return mapping.threeLetter;
		}
		// Region-qualified tags such as "en-US": resolve by their two-letter prefix
		if (languageCode.length() > 3 && languageCode.contains("-")) {
			// The prefix is always the first two characters, regardless of where the hyphen is;
			// for a tag like xyz-AB with a three-letter primary part, the lookup uses xy, not xyz,
			// and for x-yz it uses x- and misses.
			ISO639LanguageMapping mapping = getLanguageByIso639TwoLetterCode(languageCode.substring(0,2));
			// Like the two-letter branch, this returns the mapping's primary threeLetter, so xx-YY
			// and xx resolve to the same code when xx is a key.
			if (mapping != null)
				return mapping.threeLetter;
		}
		// Reached for unknown codes of length 3 or less, longer inputs without a hyphen, and
		// hyphenated tags whose two-character prefix is not a key.
		return null;
	}
}
