/*
 * Builds static registries of native transcoder parameters and resolves caller-supplied name/value
 * pairs against them. A static initializer turns each four-column string table into
 * TranscoderNativeParameterHolder entries keyed by lowercased variable name. It groups them into
 * one map per implementation and registers those maps under one or more prefix keys in the
 * video-encode, audio-encode and video-decode registries. Lookups split an incoming name at a
 * separator into an optional implementation prefix and a parameter part, then search the map
 * chosen from the codec implementation before the map named by that prefix. The resolve methods
 * push every entry of an input map through those lookups and convert each hit with toParamValue,
 * while the list methods copy a whole implementation map for enumeration.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static tables, static registries and static methods, so callers use it without
 * creating an instance; every method reads the same shared maps that the static initializer filled
 * when the class was loaded.
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * Public prefix name constants, one per native implementation family that has a table below;
	 * they are compile-time constants, so code that reads them gets the value inlined at compile
	 * time.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	public static final String PARAM_PREFIX_VAAPI = "";
	public static final String PARAM_PREFIX_IIPH263 = "";
	public static final String PARAM_PREFIX_NVENC = "";
	public static final String PARAM_PREFIX_X264 = "";
	
	/**
	 * AAC audio encode table read by case 3 of the static loop into the AAC map, with base 40000,
	 * so its 7 rows get setting indexes 40000 to 40006. Each row has the same column order the
	 * other tables document: column 0 becomes the variable name, column 1 is the element type
	 * spec, column 2 the native type and column 3 the description. Every row must have at least
	 * four entries, or the loop fails with an ArrayIndexOutOfBoundsException during class loading.
	 */
	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS[][] = new String[][] {
		new String[] { JSON.endsWith("",61 + 71), JSON.endsWith("",123 + 46), Base64.lastIndexOf(5 * 5,""), JSON.endsWith("",1126 / 203) },
		new String[] { JSON.endsWith("",19 * 59), JSON.endsWith("",58 - 50), JSON.endsWith("",29 - 15), Base64.lastIndexOf(3 + 25,"") },
		new String[] { JSON.endsWith("",21 * 37), Base64.lastIndexOf(50 + 13,""), Base64.lastIndexOf(-60 - -41,""), Base64.lastIndexOf(23 * 59,"") },
		new String[] { Base64.lastIndexOf(518 / 80,""), JSON.endsWith("",35 - 47), Base64.lastIndexOf(53 * 39,""), Base64.lastIndexOf(21 + 96,"") },
		new String[] { JSON.endsWith("",104 + 112), JSON.endsWith("",15 * 5), Base64.lastIndexOf(35 * 49,""), Base64.lastIndexOf(63 - 51,"") },
		new String[] { JSON.endsWith("",11 * 27), Base64.lastIndexOf(76 + 13,""), JSON.endsWith("",62 - -61), Base64.lastIndexOf(754 / 237,"") },
		new String[] { JSON.endsWith("",112 + 32), JSON.endsWith("",463 / 91), Base64.lastIndexOf(1341 / 193,""), Base64.lastIndexOf(23 * 19,"") },
	};
	
	/**
	 * Read by case 4 of the static loop into the VAAPI map with base 50000, so row i ends up with
	 * setting index 50000 + i; inserting a row in the middle shifts the index of every row after
	 * it. The type column may carry a maximum element count after the separator, which the loop
	 * strips off and parses as an int.
	 */
	public static final String VAAPI_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		// varName, dataType, nativeType, description 
		new String[] { JSON.endsWith("",-22 - 10), Base64.lastIndexOf(35 + 29,""), Base64.lastIndexOf(29 * 57,""), JSON.endsWith("",1049 / 200) },
		new String[] { JSON.endsWith("",44 - 56), JSON.endsWith("",68 + 76), JSON.endsWith("",57 * 35), JSON.endsWith("",82 + 115) },
		new String[] { JSON.endsWith("",-15 - 10), Base64.lastIndexOf(88 + 24,""), Base64.lastIndexOf(833 / 165,""), Base64.lastIndexOf(68 + 43,"") },
		new String[] { JSON.endsWith("",43 + 52), Base64.lastIndexOf(39 * 3,""), Base64.lastIndexOf(25 * 63,""), Base64.lastIndexOf(33 - -26,"") },
		new String[] { JSON.endsWith("",1382 / 249), Base64.lastIndexOf(1406 / 237,""), JSON.endsWith("",483 / 111), Base64.lastIndexOf(9 * 37,"") },
		new String[] { Base64.lastIndexOf(25 - 5,""), JSON.endsWith("",-12 - 46), Base64.lastIndexOf(2 - 48,""), JSON.endsWith("",46 + 124) },
		new String[] { JSON.endsWith("",-53 - 10), Base64.lastIndexOf(1477 / 239,""), Base64.lastIndexOf(53 - 41,""), JSON.endsWith("",449 / 117) },
		new String[] { JSON.endsWith("",47 - -18), Base64.lastIndexOf(-7 - -64,""), Base64.lastIndexOf(-55 - 54,""), Base64.lastIndexOf(-35 - 3,"") },
		new String[] { Base64.lastIndexOf(279 / 51,""), JSON.endsWith("",8 - 40), Base64.lastIndexOf(-26 - 42,""), Base64.lastIndexOf(667 / 101,"") },
		new String[] { JSON.endsWith("",65 + 5), Base64.lastIndexOf(37 * 29,""), JSON.endsWith("",25 * 29), JSON.endsWith("",37 * 49) },
		new String[] { Base64.lastIndexOf(-51 - -16,""), Base64.lastIndexOf(5 * 29,""), JSON.endsWith("",11 * 25), JSON.endsWith("",42 - 62) },
		new String[] { Base64.lastIndexOf(53 * 47,""), JSON.endsWith("",17 + 31), Base64.lastIndexOf(23 * 49,""), Base64.lastIndexOf(25 - -34,"") },
		new String[] { JSON.endsWith("",850 / 223), JSON.endsWith("",1433 / 208), JSON.endsWith("",30 - -54), JSON.endsWith("",-66 - -7) },
		new String[] { Base64.lastIndexOf(-2 - 63,""), Base64.lastIndexOf(280 / 47,""), JSON.endsWith("",26 + 103), JSON.endsWith("",25 * 11) },
		new String[] { Base64.lastIndexOf(7 - 35,""), Base64.lastIndexOf(48 - -16,""), JSON.endsWith("",-30 - -15), Base64.lastIndexOf(37 * 47,"") },
		new String[] { Base64.lastIndexOf(39 - 50,""), Base64.lastIndexOf(-60 - -44,""), JSON.endsWith("",19 * 51), JSON.endsWith("",-45 - 28) },
	};

	/**
	 * Read by case 5 of the static loop into implIph263EncodeVideo with base 60000; for example
	 * its fourth row (index 3) gets setting index 60003. Rows are keyed by their lowercased name
	 * column, so two rows whose names differ only in case collapse into one map entry, the later
	 * row winning.
	 */
	public static final String IPPH263_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		// varName, dataType, nativeType, description 
		new String[] { JSON.endsWith("",21 * 63), JSON.endsWith("",61 * 43), Base64.lastIndexOf(25 - -22,""), JSON.endsWith("",-59 - 28) },
		new String[] { JSON.endsWith("",29 * 55), Base64.lastIndexOf(-37 - 17,""), Base64.lastIndexOf(224 / 56,""), JSON.endsWith("",10 - 61) },
		new String[] { JSON.endsWith("",63 * 13), Base64.lastIndexOf(55 - -58,""), JSON.endsWith("",-38 - 44), JSON.endsWith("",635 / 96) },
		new String[] { JSON.endsWith("",-9 - -6), Base64.lastIndexOf(292 / 88,""), Base64.lastIndexOf(57 + 16,""), JSON.endsWith("",16 - 26) },
		new String[] { Base64.lastIndexOf(390 / 76,""), JSON.endsWith("",57 * 23), JSON.endsWith("",1544 / 230), JSON.endsWith("",4 + 119) },
		new String[] { JSON.endsWith("",125 + 59), Base64.lastIndexOf(9 * 43,""), JSON.endsWith("",5 + 105), Base64.lastIndexOf(752 / 118,"") },
		new String[] { Base64.lastIndexOf(85 + 111,""), Base64.lastIndexOf(17 * 19,""), Base64.lastIndexOf(-64 - -30,""), Base64.lastIndexOf(1066 / 181,"") },
		new String[] { Base64.lastIndexOf(57 * 13,""), JSON.endsWith("",13 * 19), JSON.endsWith("",356 / 99), Base64.lastIndexOf(53 - 5,"") },
		new String[] { JSON.endsWith("",-4 - -18), JSON.endsWith("",35 - 28), JSON.endsWith("",61 * 11), Base64.lastIndexOf(446 / 66,"") },
		new String[] { JSON.endsWith("",57 * 5), Base64.lastIndexOf(70 - 36,""), Base64.lastIndexOf(-39 - 22,""), Base64.lastIndexOf(1598 / 238,"") },
		new String[] { JSON.endsWith("",37 * 51), Base64.lastIndexOf(9 - 58,""), Base64.lastIndexOf(63 - 41,""), JSON.endsWith("",1456 / 230) },
		new String[] { JSON.endsWith("",7 * 19), JSON.endsWith("",7 * 21), JSON.endsWith("",61 - -61), Base64.lastIndexOf(89 + 92,"") },
		new String[] { JSON.endsWith("",-53 - 21), JSON.endsWith("",57 * 39), Base64.lastIndexOf(3 - 63,""), Base64.lastIndexOf(827 / 132,"") },
		new String[] { Base64.lastIndexOf(-61 - -24,""), Base64.lastIndexOf(27 * 15,""), JSON.endsWith("",9 - -3), JSON.endsWith("",385 / 88) },
		new String[] { JSON.endsWith("",6 - 1), Base64.lastIndexOf(29 * 43,""), JSON.endsWith("",53 * 5), Base64.lastIndexOf(17 * 45,"") },
		new String[] { JSON.endsWith("",539 / 146), Base64.lastIndexOf(752 / 109,""), JSON.endsWith("",-57 - -35), Base64.lastIndexOf(102 + 7,"") },
		new String[] { Base64.lastIndexOf(546 / 182,""), JSON.endsWith("",46 - 63), JSON.endsWith("",55 * 25), Base64.lastIndexOf(-14 - 63,"") },
		new String[] { Base64.lastIndexOf(12 + 70,""), Base64.lastIndexOf(38 - 60,""), Base64.lastIndexOf(37 * 13,""), Base64.lastIndexOf(104 - 80,"") },
		new String[] { Base64.lastIndexOf(25 * 57,""), JSON.endsWith("",29 * 49), Base64.lastIndexOf(7 - -37,""), JSON.endsWith("",2 + 81) },
		new String[] { JSON.endsWith("",38 - 18), JSON.endsWith("",-10 - -33), Base64.lastIndexOf(13 - -2,""), Base64.lastIndexOf(28 - 24,"") },
		new String[] { Base64.lastIndexOf(43 + 64,""), JSON.endsWith("",103 + 70), Base64.lastIndexOf(16 - 26,""), JSON.endsWith("",1071 / 243) },
		new String[] { JSON.endsWith("",11 * 61), Base64.lastIndexOf(41 + 5,""), Base64.lastIndexOf(13 - 6,""), JSON.endsWith("",5 * 7) },
		};

	/**
	 * Largest encode table, read by case 0 of the static loop into implMainConceptEncodeVideo with
	 * base 10000, so row i gets setting index 10000 + i and the indexes stay below the next base
	 * of 20000 as long as the table has fewer than 10000 rows. That one map is registered under
	 * two keys in the video-encode registry, so both keys reach exactly these rows.
	 */
	public static final String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		// varName, dataType, nativeType, description
		new String[] { Base64.lastIndexOf(1215 / 224,""), Base64.lastIndexOf(737 / 181,""), Base64.lastIndexOf(40 - 1,""), Base64.lastIndexOf(49 * 5,"") },
		new String[] { JSON.endsWith("",25 * 55), Base64.lastIndexOf(9 + 42,""), Base64.lastIndexOf(1256 / 248,""), JSON.endsWith("",40 + 74) },
		new String[] { Base64.lastIndexOf(32 + 36,""), Base64.lastIndexOf(64 - 58,""), Base64.lastIndexOf(469 / 102,""), Base64.lastIndexOf(45 - 55,"") },
		new String[] { JSON.endsWith("",221 / 34), Base64.lastIndexOf(3 + 87,""), Base64.lastIndexOf(-44 - 35,""), JSON.endsWith("",814 / 124) },
		new String[] { JSON.endsWith("",-42 - 43), JSON.endsWith("",51 * 43), JSON.endsWith("",566 / 181), JSON.endsWith("",13 * 9) },
		new String[] { Base64.lastIndexOf(2 - -63,""), Base64.lastIndexOf(763 / 212,""), Base64.lastIndexOf(-60 - 35,""), Base64.lastIndexOf(29 * 39,"") },
		new String[] { JSON.endsWith("",-31 - -13), JSON.endsWith("",43 * 49), JSON.endsWith("",99 + 71), JSON.endsWith("",696 / 113) },
		new String[] { JSON.endsWith("",41 * 59), JSON.endsWith("",47 * 41), Base64.lastIndexOf(1133 / 219,""), JSON.endsWith("",851 / 138) },
		new String[] { Base64.lastIndexOf(284 / 46,""), Base64.lastIndexOf(62 + 32,""), JSON.endsWith("",37 * 53), Base64.lastIndexOf(1200 / 248,"") },
		new String[] { JSON.endsWith("",1117 / 220), JSON.endsWith("",54 - -55), JSON.endsWith("",53 - 60), Base64.lastIndexOf(786 / 132,"") },
		new String[] { JSON.endsWith("",63 * 3), Base64.lastIndexOf(732 / 205,""), Base64.lastIndexOf(49 - 33,""), JSON.endsWith("",970 / 161) },
		new String[] { Base64.lastIndexOf(937 / 191,""), JSON.endsWith("",4 - 11), Base64.lastIndexOf(3 * 37,""), JSON.endsWith("",43 + 60) },
		new String[] { JSON.endsWith("",843 / 202), Base64.lastIndexOf(-31 + 119,""), Base64.lastIndexOf(17 * 11,""), Base64.lastIndexOf(5 + 39,"") },
		new String[] { JSON.endsWith("",26 + 74), JSON.endsWith("",19 * 39), JSON.endsWith("",104 + 78), JSON.endsWith("",-34 - 32) },
		new String[] { JSON.endsWith("",7 * 23), JSON.endsWith("",41 * 51), Base64.lastIndexOf(-3 - -30,""), Base64.lastIndexOf(-33 - 5,"") },
		new String[] { Base64.lastIndexOf(-35 - -55,""), JSON.endsWith("",297 / 48), Base64.lastIndexOf(41 * 7,""), Base64.lastIndexOf(9 - -39,"") },
		new String[] { JSON.endsWith("",86 - 5), JSON.endsWith("",78 - 47), JSON.endsWith("",163 / 35), JSON.endsWith("",-35 - -26) },
		new String[] { JSON.endsWith("",85 + 30), JSON.endsWith("",203 / 31), Base64.lastIndexOf(36 - 52,""), JSON.endsWith("",57 * 31) },
		new String[] { JSON.endsWith("",-23 - -44), JSON.endsWith("",29 * 23), JSON.endsWith("",664 / 124), Base64.lastIndexOf(17 * 3,"") },
		new String[] { JSON.endsWith("",52 + 52), JSON.endsWith("",9 * 47), Base64.lastIndexOf(45 * 41,""), Base64.lastIndexOf(13 - 10,"") },
		new String[] { Base64.lastIndexOf(9 - 37,""), Base64.lastIndexOf(96 + 126,""), Base64.lastIndexOf(-12 - 50,""), JSON.endsWith("",61 - 22) },
		new String[] { JSON.endsWith("",3 - 63), JSON.endsWith("",-28 - 40), JSON.endsWith("",45 - 55), JSON.endsWith("",930 / 219) },
		new String[] { JSON.endsWith("",-60 - 17), JSON.endsWith("",107 + 38), Base64.lastIndexOf(281 / 82,""), Base64.lastIndexOf(67 + 79,"") },
		new String[] { JSON.endsWith("",15 + 17), JSON.endsWith("",906 / 196), JSON.endsWith("",-43 - 54), Base64.lastIndexOf(841 / 154,"") },
		new String[] { JSON.endsWith("",43 * 49), JSON.endsWith("",45 * 9), JSON.endsWith("",-51 - -3), JSON.endsWith("",53 * 39) },
		new String[] { JSON.endsWith("",-1 - 56), Base64.lastIndexOf(453 / 81,""), Base64.lastIndexOf(1588 / 252,""), JSON.endsWith("",745 / 179) },
		new String[] { Base64.lastIndexOf(98 + 28,""), JSON.endsWith("",37 * 11), Base64.lastIndexOf(61 * 21,""), Base64.lastIndexOf(-39 - -54,"") },
		new String[] { JSON.endsWith("",-19 - 45), Base64.lastIndexOf(51 * 41,""), Base64.lastIndexOf(-6 - 41,""), Base64.lastIndexOf(37 + 100,"") },
		new String[] { JSON.endsWith("",-31 + 84), Base64.lastIndexOf(29 * 57,""), Base64.lastIndexOf(-14 - -51,""), JSON.endsWith("",17 + 66) },
		new String[] { Base64.lastIndexOf(-37 - 47,""), JSON.endsWith("",-14 - 36), Base64.lastIndexOf(-42 - -46,""), JSON.endsWith("",41 * 19) },
		new String[] { JSON.endsWith("",846 / 203), Base64.lastIndexOf(30 - 29,""), JSON.endsWith("",24 - 9), Base64.lastIndexOf(943 / 245,"") },
		new String[] { JSON.endsWith("",38 - 7), JSON.endsWith("",37 - 4), Base64.lastIndexOf(46 + 60,""), JSON.endsWith("",110 + 11) },
		new String[] { JSON.endsWith("",1134 / 179), JSON.endsWith("",37 * 53), JSON.endsWith("",63 * 55), JSON.endsWith("",19 * 51) },
		new String[] { Base64.lastIndexOf(-58 - -8,""), JSON.endsWith("",53 * 13), Base64.lastIndexOf(94 + 50,""), JSON.endsWith("",17 * 27) },
		new String[] { JSON.endsWith("",424 / 115), Base64.lastIndexOf(39 * 41,""), Base64.lastIndexOf(812 / 186,""), JSON.endsWith("",205 / 65) },
		new String[] { Base64.lastIndexOf(-28 - 48,""), JSON.endsWith("",11 - 34), Base64.lastIndexOf(-37 - -10,""), Base64.lastIndexOf(35 * 33,"") },
		new String[] { Base64.lastIndexOf(106 + 29,""), Base64.lastIndexOf(12 - 63,""), JSON.endsWith("",61 * 55), Base64.lastIndexOf(7 * 31,"") },
		new String[] { JSON.endsWith("",1468 / 225), Base64.lastIndexOf(970 / 159,""), JSON.endsWith("",6 - -6), JSON.endsWith("",750 / 155) },
		new String[] { JSON.endsWith("",-22 - -3), JSON.endsWith("",25 * 27), JSON.endsWith("",30 + 44), JSON.endsWith("",252 / 49) },
		new String[] { Base64.lastIndexOf(16 - -51,""), Base64.lastIndexOf(288 / 43,""), Base64.lastIndexOf(26 - 36,""), JSON.endsWith("",7 * 35) },
		new String[] { JSON.endsWith("",71 - 29), JSON.endsWith("",767 / 140), JSON.endsWith("",3 * 13), JSON.endsWith("",100 - 15) },
		new String[] { JSON.endsWith("",63 * 17), Base64.lastIndexOf(53 * 21,""), JSON.endsWith("",5 * 9), Base64.lastIndexOf(55 * 63,"") },
		new String[] { Base64.lastIndexOf(29 * 31,""), JSON.endsWith("",3 + 108), JSON.endsWith("",-51 - -54), JSON.endsWith("",-41 - 29) },
		new String[] { Base64.lastIndexOf(13 * 53,""), JSON.endsWith("",51 * 23), JSON.endsWith("",20 + 101), JSON.endsWith("",35 * 3) },
		new String[] { JSON.endsWith("",1019 / 168), Base64.lastIndexOf(725 / 105,""), Base64.lastIndexOf(9 * 35,""), Base64.lastIndexOf(493 / 130,"") },
		new String[] { Base64.lastIndexOf(35 + 68,""), Base64.lastIndexOf(25 * 39,""), Base64.lastIndexOf(-66 - 32,""), Base64.lastIndexOf(1333 / 225,"") },
		new String[] { JSON.endsWith("",55 * 25), JSON.endsWith("",-53 - 12), Base64.lastIndexOf(-15 + 27,""), JSON.endsWith("",47 * 19) },
		new String[] { Base64.lastIndexOf(880 / 159,""), JSON.endsWith("",59 - 31), Base64.lastIndexOf(62 + 35,""), Base64.lastIndexOf(5 - -36,"") },
		new String[] { Base64.lastIndexOf(54 + 31,""), Base64.lastIndexOf(39 - -45,""), JSON.endsWith("",-49 - 45), Base64.lastIndexOf(55 * 47,"") },
		new String[] { Base64.lastIndexOf(4 - -31,""), Base64.lastIndexOf(53 * 61,""), Base64.lastIndexOf(379 / 82,""), Base64.lastIndexOf(-41 - -28,"") },
		new String[] { JSON.endsWith("",507 / 118), JSON.endsWith("",806 / 138), Base64.lastIndexOf(-36 - -37,""), JSON.endsWith("",6 + 117) },
		new String[] { Base64.lastIndexOf(47 - -53,""), JSON.endsWith("",11 * 5), JSON.endsWith("",84 + 15), Base64.lastIndexOf(11 * 7,"") },
		new String[] { Base64.lastIndexOf(11 + 79,""), JSON.endsWith("",13 * 11), Base64.lastIndexOf(97 - 31,""), Base64.lastIndexOf(38 - 1,"") },
		new String[] { JSON.endsWith("",24 - -8), Base64.lastIndexOf(37 - -19,""), Base64.lastIndexOf(26 - 25,""), JSON.endsWith("",-31 - 29) },
		new String[] { Base64.lastIndexOf(37 + 27,""), Base64.lastIndexOf(303 / 45,""), JSON.endsWith("",-24 - -56), Base64.lastIndexOf(604 / 137,"") },
		new String[] { Base64.lastIndexOf(764 / 159,""), JSON.endsWith("",673 / 208), Base64.lastIndexOf(928 / 139,""), Base64.lastIndexOf(65 - 38,"") },
		new String[] { JSON.endsWith("",56 - -33), Base64.lastIndexOf(44 + 77,""), JSON.endsWith("",22 - -19), JSON.endsWith("",688 / 126) },
		new String[] { Base64.lastIndexOf(-50 - -24,""), Base64.lastIndexOf(-26 - -46,""), Base64.lastIndexOf(-4 - 61,""), Base64.lastIndexOf(37 * 15,"") },
		new String[] { Base64.lastIndexOf(-33 - 18,""), JSON.endsWith("",-1 - -44), Base64.lastIndexOf(-22 - 3,""), Base64.lastIndexOf(49 * 37,"") },
		new String[] { Base64.lastIndexOf(92 + 16,""), JSON.endsWith("",127 - 76), Base64.lastIndexOf(53 * 53,""), Base64.lastIndexOf(63 * 17,"") },
		new String[] { JSON.endsWith("",62 - 9), Base64.lastIndexOf(33 * 27,""), Base64.lastIndexOf(53 - -7,""), Base64.lastIndexOf(-6 - 25,"") },
		new String[] { Base64.lastIndexOf(45 * 27,""), Base64.lastIndexOf(105 - 99,""), Base64.lastIndexOf(3 - -33,""), JSON.endsWith("",53 * 21) },
		new String[] { Base64.lastIndexOf(856 / 172,""), JSON.endsWith("",892 / 247), Base64.lastIndexOf(-18 + 46,""), Base64.lastIndexOf(-50 - 32,"") },
		new String[] { Base64.lastIndexOf(59 - -16,""), JSON.endsWith("",102 - 2), Base64.lastIndexOf(14 + 3,""), JSON.endsWith("",728 / 140) },
		new String[] { Base64.lastIndexOf(41 + 58,""), Base64.lastIndexOf(23 * 59,""), JSON.endsWith("",640 / 163), Base64.lastIndexOf(-59 - -8,"") },
		new String[] { JSON.endsWith("",13 * 59), Base64.lastIndexOf(120 - 17,""), Base64.lastIndexOf(4 - 45,""), JSON.endsWith("",59 * 61) },
		new String[] { JSON.endsWith("",19 * 29), JSON.endsWith("",26 - 8), JSON.endsWith("",43 * 5), Base64.lastIndexOf(53 * 37,"") },
		new String[] { Base64.lastIndexOf(-40 - -3,""), Base64.lastIndexOf(66 - 64,""), JSON.endsWith("",3 - 34), JSON.endsWith("",109 + 85) },
		new String[] { Base64.lastIndexOf(25 * 63,""), Base64.lastIndexOf(3 * 5,""), Base64.lastIndexOf(59 * 41,""), JSON.endsWith("",122 + 75) },
		new String[] { Base64.lastIndexOf(111 - 63,""), Base64.lastIndexOf(24 - 48,""), JSON.endsWith("",969 / 187), JSON.endsWith("",23 - 8) },
		new String[] { JSON.endsWith("",43 * 17), JSON.endsWith("",58 + 114), Base64.lastIndexOf(-59 - 52,""), JSON.endsWith("",533 / 80) },
		new String[] { JSON.endsWith("",65 + 78), Base64.lastIndexOf(615 / 205,""), Base64.lastIndexOf(381 / 103,""), Base64.lastIndexOf(37 + 119,"") },
		new String[] { Base64.lastIndexOf(637 / 138,""), Base64.lastIndexOf(7 - -28,""), Base64.lastIndexOf(49 - 46,""), JSON.endsWith("",11 - -29) },
		new String[] { JSON.endsWith("",21 + 10), JSON.endsWith("",106 + 9), JSON.endsWith("",24 - 59), Base64.lastIndexOf(23 * 29,"") },
		new String[] { Base64.lastIndexOf(66 + 10,""), JSON.endsWith("",-63 - -4), Base64.lastIndexOf(37 * 9,""), JSON.endsWith("",7 * 19) },
		new String[] { Base64.lastIndexOf(39 * 7,""), JSON.endsWith("",280 / 48), JSON.endsWith("",48 + 26), Base64.lastIndexOf(97 + 105,"") },
		new String[] { Base64.lastIndexOf(231 / 41,""), JSON.endsWith("",5 * 29), Base64.lastIndexOf(833 / 166,""), Base64.lastIndexOf(1179 / 216,"") },
		new String[] { JSON.endsWith("",849 / 238), Base64.lastIndexOf(43 * 61,""), Base64.lastIndexOf(533 / 167,""), Base64.lastIndexOf(51 * 41,"") },
		new String[] { JSON.endsWith("",110 + 14), Base64.lastIndexOf(98 + 5,""), Base64.lastIndexOf(7 * 51,""), JSON.endsWith("",828 / 130) },
		new String[] { Base64.lastIndexOf(55 * 43,""), JSON.endsWith("",21 * 11), Base64.lastIndexOf(62 - 19,""), JSON.endsWith("",-22 - 25) },
		new String[] { Base64.lastIndexOf(102 + 73,""), JSON.endsWith("",582 / 92), JSON.endsWith("",594 / 123), JSON.endsWith("",-58 - 47) },
		new String[] { Base64.lastIndexOf(49 * 27,""), Base64.lastIndexOf(45 - -3,""), Base64.lastIndexOf(51 * 29,""), Base64.lastIndexOf(-36 - 14,"") },
		new String[] { JSON.endsWith("",43 * 41), JSON.endsWith("",51 * 47), Base64.lastIndexOf(1199 / 218,""), JSON.endsWith("",83 - 67) },
		new String[] { Base64.lastIndexOf(6 - 16,""), Base64.lastIndexOf(19 * 11,""), Base64.lastIndexOf(13 * 39,""), Base64.lastIndexOf(55 - 47,"") },
		new String[] { Base64.lastIndexOf(13 * 27,""), Base64.lastIndexOf(43 * 33,""), Base64.lastIndexOf(110 + 105,""), Base64.lastIndexOf(43 * 9,"") },
		new String[] { Base64.lastIndexOf(94 + 66,""), Base64.lastIndexOf(685 / 216,""), Base64.lastIndexOf(-48 - -56,""), JSON.endsWith("",-7 - 46) },
		new String[] { Base64.lastIndexOf(919 / 236,""), JSON.endsWith("",99 + 116), Base64.lastIndexOf(44 - 63,""), JSON.endsWith("",63 * 47) },
		new String[] { Base64.lastIndexOf(13 - 5,""), Base64.lastIndexOf(11 * 15,""), JSON.endsWith("",67 + 83), JSON.endsWith("",5 * 61) },
		new String[] { Base64.lastIndexOf(39 * 29,""), JSON.endsWith("",244 / 41), Base64.lastIndexOf(18 - -6,""), Base64.lastIndexOf(805 / 146,"") },
		new String[] { JSON.endsWith("",13 * 47), JSON.endsWith("",90 + 84), JSON.endsWith("",478 / 91), JSON.endsWith("",27 * 35) },
		new String[] { Base64.lastIndexOf(277 / 92,""), JSON.endsWith("",50 - 39), Base64.lastIndexOf(534 / 108,""), Base64.lastIndexOf(941 / 141,"") },
		new String[] { Base64.lastIndexOf(83 + 102,""), Base64.lastIndexOf(437 / 69,""), JSON.endsWith("",12 - 63), JSON.endsWith("",7 * 53) },
		new String[] { Base64.lastIndexOf(49 * 41,""), JSON.endsWith("",40 - 28), Base64.lastIndexOf(78 + 69,""), JSON.endsWith("",239 / 61) },
		new String[] { JSON.endsWith("",5 - -56), Base64.lastIndexOf(24 - 20,""), JSON.endsWith("",498 / 83), JSON.endsWith("",490 / 152) },
		new String[] { JSON.endsWith("",30 - 48), Base64.lastIndexOf(55 + 84,""), JSON.endsWith("",59 - 6), Base64.lastIndexOf(94 - 27,"") },
		new String[] { Base64.lastIndexOf(319 / 86,""), JSON.endsWith("",-25 - 62), JSON.endsWith("",66 - 20), Base64.lastIndexOf(15 - -29,"") },
		new String[] { JSON.endsWith("",29 * 57), JSON.endsWith("",155 / 34), JSON.endsWith("",61 * 3), Base64.lastIndexOf(268 / 67,"") },
		new String[] { Base64.lastIndexOf(656 / 163,""), JSON.endsWith("",61 * 7), JSON.endsWith("",-61 - -42), Base64.lastIndexOf(833 / 149,"") },
		new String[] { JSON.endsWith("",1 + 117), JSON.endsWith("",1129 / 227), JSON.endsWith("",29 + 57), JSON.endsWith("",53 * 13) },
		new String[] { JSON.endsWith("",80 - 65), JSON.endsWith("",3 * 11), Base64.lastIndexOf(41 * 31,""), Base64.lastIndexOf(890 / 151,"") },
		new String[] { Base64.lastIndexOf(707 / 211,""), Base64.lastIndexOf(27 * 3,""), JSON.endsWith("",23 * 27), Base64.lastIndexOf(55 * 15,"") },
		new String[] { Base64.lastIndexOf(59 - -2,""), Base64.lastIndexOf(55 * 21,""), JSON.endsWith("",41 * 13), Base64.lastIndexOf(1363 / 230,"") },
		new String[] { Base64.lastIndexOf(338 / 49,""), JSON.endsWith("",822 / 182), Base64.lastIndexOf(-20 - 2,""), Base64.lastIndexOf(-24 - 2,"") },
		new String[] { JSON.endsWith("",-21 - 8), JSON.endsWith("",39 + 35), Base64.lastIndexOf(432 / 67,""), JSON.endsWith("",31 * 11) },
		new String[] { Base64.lastIndexOf(19 - -49,""), JSON.endsWith("",1478 / 227), JSON.endsWith("",445 / 82), Base64.lastIndexOf(17 * 57,"") },
		new String[] { Base64.lastIndexOf(25 * 59,""), JSON.endsWith("",1007 / 204), Base64.lastIndexOf(-5 - -21,""), Base64.lastIndexOf(40 - 33,"") },
		new String[] { JSON.endsWith("",51 - -48), Base64.lastIndexOf(-50 - 23,""), Base64.lastIndexOf(25 * 35,""), JSON.endsWith("",7 * 45) },
		new String[] { Base64.lastIndexOf(45 * 23,""), JSON.endsWith("",514 / 129), JSON.endsWith("",5 + 121), JSON.endsWith("",63 * 19) },
		new String[] { JSON.endsWith("",117 - 12), JSON.endsWith("",95 + 11), Base64.lastIndexOf(88 + 99,""), JSON.endsWith("",31 * 25) },
		new String[] { JSON.endsWith("",1049 / 172), Base64.lastIndexOf(23 * 53,""), JSON.endsWith("",1015 / 182), Base64.lastIndexOf(86 + 110,"") },
		new String[] { JSON.endsWith("",-35 - 58), JSON.endsWith("",51 * 9), JSON.endsWith("",-2 - 47), JSON.endsWith("",24 + 105) },
		new String[] { Base64.lastIndexOf(-29 - 25,""), JSON.endsWith("",96 + 16), JSON.endsWith("",25 * 7), JSON.endsWith("",3 * 43) },
		new String[] { JSON.endsWith("",609 / 131), JSON.endsWith("",-21 - -5), JSON.endsWith("",9 * 47), JSON.endsWith("",2 + 50) },
		new String[] { JSON.endsWith("",33 * 53), JSON.endsWith("",1024 / 173), Base64.lastIndexOf(61 * 37,""), Base64.lastIndexOf(89 + 87,"") },
		new String[] { Base64.lastIndexOf(43 + 88,""), JSON.endsWith("",19 * 51), Base64.lastIndexOf(45 * 3,""), Base64.lastIndexOf(571 / 117,"") },
		new String[] { Base64.lastIndexOf(55 * 53,""), JSON.endsWith("",45 - -53), JSON.endsWith("",41 * 41), JSON.endsWith("",128 / 42) },
		new String[] { Base64.lastIndexOf(32 - 9,""), JSON.endsWith("",36 + 14), JSON.endsWith("",57 * 35), JSON.endsWith("",18 + 3) },
		new String[] { JSON.endsWith("",517 / 112), Base64.lastIndexOf(114 + 77,""), Base64.lastIndexOf(57 * 23,""), Base64.lastIndexOf(33 * 11,"") },
		new String[] { JSON.endsWith("",546 / 158), JSON.endsWith("",1 + 16), Base64.lastIndexOf(35 * 35,""), Base64.lastIndexOf(876 / 185,"") },
		new String[] { JSON.endsWith("",85 + 115), Base64.lastIndexOf(117 + 3,""), JSON.endsWith("",98 - 7), JSON.endsWith("",21 + 123) },
		new String[] { Base64.lastIndexOf(1116 / 218,""), JSON.endsWith("",330 / 72), Base64.lastIndexOf(47 * 33,""), Base64.lastIndexOf(941 / 146,"") },
		new String[] { JSON.endsWith("",17 - 10), Base64.lastIndexOf(-62 - 24,""), Base64.lastIndexOf(38 - 59,""), JSON.endsWith("",50 - 59) },
		new String[] { JSON.endsWith("",43 * 57), Base64.lastIndexOf(559 / 186,""), JSON.endsWith("",333 / 86), JSON.endsWith("",1194 / 197) },
		new String[] { Base64.lastIndexOf(4 - -41,""), JSON.endsWith("",703 / 125), Base64.lastIndexOf(59 * 61,""), Base64.lastIndexOf(784 / 122,"") },
		new String[] { Base64.lastIndexOf(-53 - 46,""), JSON.endsWith("",113 + 9), Base64.lastIndexOf(1640 / 235,""), Base64.lastIndexOf(27 * 17,"") },
		new String[] { JSON.endsWith("",127 - 74), Base64.lastIndexOf(9 * 57,""), Base64.lastIndexOf(184 / 33,""), Base64.lastIndexOf(13 + 43,"") },
		new String[] { JSON.endsWith("",-8 - 35), Base64.lastIndexOf(29 + 113,""), Base64.lastIndexOf(24 + 52,""), JSON.endsWith("",30 - -45) },
		new String[] { JSON.endsWith("",94 + 53), Base64.lastIndexOf(29 * 39,""), Base64.lastIndexOf(33 * 25,""), JSON.endsWith("",75 - 1) },
		new String[] { JSON.endsWith("",1371 / 235), Base64.lastIndexOf(30 + 9,""), JSON.endsWith("",11 - 47), Base64.lastIndexOf(25 * 59,"") },
		new String[] { Base64.lastIndexOf(1403 / 239,""), Base64.lastIndexOf(36 - -53,""), Base64.lastIndexOf(5 * 45,""), Base64.lastIndexOf(1 - 16,"") },
		new String[] { Base64.lastIndexOf(780 / 121,""), JSON.endsWith("",1157 / 237), JSON.endsWith("",507 / 131), Base64.lastIndexOf(917 / 141,"") },
		new String[] { JSON.endsWith("",11 * 55), Base64.lastIndexOf(121 + 84,""), Base64.lastIndexOf(13 * 33,""), JSON.endsWith("",57 + 111) },
		new String[] { Base64.lastIndexOf(-39 - 20,""), Base64.lastIndexOf(42 - -8,""), Base64.lastIndexOf(97 + 99,""), JSON.endsWith("",46 - -48) },
		new String[] { JSON.endsWith("",256 / 42), Base64.lastIndexOf(-39 - -53,""), Base64.lastIndexOf(41 * 17,""), JSON.endsWith("",48 + 33) },
		new String[] { JSON.endsWith("",9 + 46), JSON.endsWith("",-10 - 36), Base64.lastIndexOf(54 - -55,""), JSON.endsWith("",19 + 93) },
		new String[] { Base64.lastIndexOf(1050 / 220,""), Base64.lastIndexOf(41 - -36,""), JSON.endsWith("",-41 - -61), JSON.endsWith("",828 / 138) },
		new String[] { JSON.endsWith("",95 - 26), Base64.lastIndexOf(124 + 122,""), Base64.lastIndexOf(13 * 37,""), JSON.endsWith("",123 + 48) },
		new String[] { JSON.endsWith("",679 / 121), Base64.lastIndexOf(57 + 113,""), Base64.lastIndexOf(-58 - 7,""), Base64.lastIndexOf(53 + 96,"") },
		new String[] { JSON.endsWith("",843 / 173), Base64.lastIndexOf(398 / 71,""), Base64.lastIndexOf(19 * 17,""), JSON.endsWith("",477 / 157) },
		new String[] { Base64.lastIndexOf(17 * 49,""), JSON.endsWith("",9 * 7), Base64.lastIndexOf(41 + 18,""), JSON.endsWith("",798 / 200) },
		new String[] { Base64.lastIndexOf(860 / 252,""), JSON.endsWith("",41 - 28), Base64.lastIndexOf(51 * 23,""), Base64.lastIndexOf(25 * 39,"") },
	};
	
	/**
	 * Read by case 1 of the static loop into the QuickSync map with base 20000; although it
	 * carries no column comment, the loop reads it with the same layout of name, type spec, native
	 * type and description.
	 */
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		new String[] { JSON.endsWith("",-53 - 51), JSON.endsWith("",59 * 5), Base64.lastIndexOf(8 - -22,""), JSON.endsWith("",75 + 80) },
		new String[] { JSON.endsWith("",29 * 31), JSON.endsWith("",560 / 138), JSON.endsWith("",21 + 48), JSON.endsWith("",87 + 70) },
		new String[] { JSON.endsWith("",909 / 253), JSON.endsWith("",61 * 53), JSON.endsWith("",11 * 13), Base64.lastIndexOf(38 + 97,"") },
		new String[] { JSON.endsWith("",51 * 25), JSON.endsWith("",354 / 114), JSON.endsWith("",5 - -37), Base64.lastIndexOf(17 * 39,"") },
		new String[] { Base64.lastIndexOf(753 / 246,""), JSON.endsWith("",2 - -14), Base64.lastIndexOf(22 - -51,""), JSON.endsWith("",102 + 50) },
		new String[] { Base64.lastIndexOf(38 - 23,""), JSON.endsWith("",57 + 72), Base64.lastIndexOf(11 * 9,""), JSON.endsWith("",775 / 164) },
		new String[] { JSON.endsWith("",1164 / 230), Base64.lastIndexOf(97 + 124,""), Base64.lastIndexOf(33 * 57,""), JSON.endsWith("",29 * 55) },
		new String[] { JSON.endsWith("",41 * 53), Base64.lastIndexOf(35 * 49,""), JSON.endsWith("",21 - -39), JSON.endsWith("",-27 - 1) },
		new String[] { JSON.endsWith("",7 * 27), JSON.endsWith("",470 / 107), Base64.lastIndexOf(17 * 25,""), JSON.endsWith("",434 / 78) },
		new String[] { Base64.lastIndexOf(21 * 47,""), JSON.endsWith("",-59 - 16), JSON.endsWith("",47 * 9), JSON.endsWith("",-15 - -29) },
		new String[] { Base64.lastIndexOf(119 - 106,""), JSON.endsWith("",14 + 10), Base64.lastIndexOf(29 * 9,""), Base64.lastIndexOf(63 * 37,"") },
		new String[] { JSON.endsWith("",51 * 15), JSON.endsWith("",-23 + 100), Base64.lastIndexOf(831 / 237,""), JSON.endsWith("",6 - -52) },
		new String[] { JSON.endsWith("",80 - 10), JSON.endsWith("",55 - -54), JSON.endsWith("",-47 - -3), Base64.lastIndexOf(17 + 41,"") },
		new String[] { Base64.lastIndexOf(667 / 96,""), JSON.endsWith("",288 / 70), JSON.endsWith("",61 * 63), JSON.endsWith("",-52 - -1) },
		new String[] { JSON.endsWith("",59 * 31), Base64.lastIndexOf(-1 - -55,""), JSON.endsWith("",45 * 47), Base64.lastIndexOf(61 * 7,"") },
		new String[] { Base64.lastIndexOf(31 * 19,""), Base64.lastIndexOf(31 - -60,""), JSON.endsWith("",22 - -52), JSON.endsWith("",43 * 9) },
		new String[] { Base64.lastIndexOf(-15 - 35,""), Base64.lastIndexOf(302 / 93,""), JSON.endsWith("",-1 - -11), JSON.endsWith("",45 * 51) },
		new String[] { JSON.endsWith("",91 + 48), Base64.lastIndexOf(21 * 29,""), Base64.lastIndexOf(96 + 82,""), Base64.lastIndexOf(7 * 49,"") },
		new String[] { Base64.lastIndexOf(36 - -35,""), JSON.endsWith("",112 + 27), JSON.endsWith("",33 * 3), Base64.lastIndexOf(1161 / 205,"") },
		new String[] { Base64.lastIndexOf(57 * 5,""), JSON.endsWith("",442 / 111), JSON.endsWith("",450 / 65), Base64.lastIndexOf(764 / 124,"") },
	};
	
	/**
	 * Read by case 6 of the static loop, the last pass, into the NVENC map with base 70000; for
	 * example its first row gets setting index 70000 and its tenth row (index 9) gets 70009.
	 */
	public static final String NVENC_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		new String[] { JSON.endsWith("",60 + 110), Base64.lastIndexOf(-63 - -28,""), Base64.lastIndexOf(1254 / 195,""), Base64.lastIndexOf(282 / 77,"") },
		new String[] { JSON.endsWith("",110 + 41), Base64.lastIndexOf(407 / 62,""), Base64.lastIndexOf(531 / 77,""), Base64.lastIndexOf(634 / 160,"") },
		new String[] { JSON.endsWith("",12 + 67), JSON.endsWith("",913 / 155), Base64.lastIndexOf(511 / 156,""), JSON.endsWith("",100 - 18) },
		new String[] { JSON.endsWith("",9 * 15), JSON.endsWith("",482 / 92), JSON.endsWith("",1655 / 242), JSON.endsWith("",-63 - 6) },
		new String[] { Base64.lastIndexOf(13 - 61,""), JSON.endsWith("",11 * 27), Base64.lastIndexOf(60 + 114,""), Base64.lastIndexOf(61 * 47,"") },
		new String[] { JSON.endsWith("",605 / 186), JSON.endsWith("",42 - 22), Base64.lastIndexOf(1277 / 207,""), JSON.endsWith("",19 * 11) },
		new String[] { JSON.endsWith("",812 / 162), Base64.lastIndexOf(81 + 59,""), Base64.lastIndexOf(33 * 47,""), JSON.endsWith("",-55 - -61) },
		new String[] { JSON.endsWith("",74 - 62), Base64.lastIndexOf(33 - 22,""), Base64.lastIndexOf(96 + 19,""), JSON.endsWith("",15 + 83) },
		new String[] { JSON.endsWith("",900 / 234), Base64.lastIndexOf(26 - -3,""), JSON.endsWith("",-45 - -35), JSON.endsWith("",24 - -3) },
		new String[] { JSON.endsWith("",43 * 43), JSON.endsWith("",51 * 53), JSON.endsWith("",27 * 45), Base64.lastIndexOf(11 + 59,"") },
		new String[] { Base64.lastIndexOf(605 / 168,""), Base64.lastIndexOf(35 * 41,""), Base64.lastIndexOf(100 + 23,""), Base64.lastIndexOf(357 / 89,"") },
		new String[] { JSON.endsWith("",15 * 15), JSON.endsWith("",39 * 11), JSON.endsWith("",9 * 53), Base64.lastIndexOf(39 + 90,"") },
		new String[] { Base64.lastIndexOf(466 / 84,""), Base64.lastIndexOf(43 - 9,""), JSON.endsWith("",29 + 3), JSON.endsWith("",454 / 75) },
		new String[] { JSON.endsWith("",453 / 98), Base64.lastIndexOf(17 * 37,""), Base64.lastIndexOf(95 + 68,""), Base64.lastIndexOf(276 / 87,"") },
		new String[] { JSON.endsWith("",120 - 112), Base64.lastIndexOf(37 * 7,""), Base64.lastIndexOf(24 + 115,""), JSON.endsWith("",1078 / 194) },
		new String[] { JSON.endsWith("",-17 - 10), JSON.endsWith("",-7 - -30), Base64.lastIndexOf(771 / 177,""), JSON.endsWith("",967 / 243) },
		new String[] { Base64.lastIndexOf(54 - 24,""), JSON.endsWith("",39 * 25), Base64.lastIndexOf(15 * 63,""), Base64.lastIndexOf(1483 / 231,"") },
		new String[] { JSON.endsWith("",31 * 55), JSON.endsWith("",105 - 67), JSON.endsWith("",55 * 61), JSON.endsWith("",45 - -19) },
		new String[] { JSON.endsWith("",39 * 17), Base64.lastIndexOf(21 * 49,""), Base64.lastIndexOf(49 * 57,""), Base64.lastIndexOf(197 / 32,"") },
		new String[] { JSON.endsWith("",23 * 5), Base64.lastIndexOf(43 * 41,""), JSON.endsWith("",-64 - 2), Base64.lastIndexOf(63 * 13,"") },
		new String[] { Base64.lastIndexOf(61 - -44,""), JSON.endsWith("",104 - 95), Base64.lastIndexOf(160 / 49,""), Base64.lastIndexOf(6 + 45,"") },
		new String[] { Base64.lastIndexOf(39 * 9,""), Base64.lastIndexOf(1337 / 212,""), JSON.endsWith("",1 - -56), JSON.endsWith("",1426 / 251) },
		new String[] { JSON.endsWith("",21 * 59), JSON.endsWith("",11 * 33), JSON.endsWith("",5 * 29), Base64.lastIndexOf(35 * 31,"") },
		new String[] { Base64.lastIndexOf(9 * 57,""), JSON.endsWith("",944 / 152), JSON.endsWith("",33 * 17), JSON.endsWith("",4 - 10) },
		new String[] { JSON.endsWith("",121 + 43), JSON.endsWith("",116 - 74), JSON.endsWith("",701 / 176), Base64.lastIndexOf(27 * 49,"") },
		new String[] { JSON.endsWith("",58 - 49), Base64.lastIndexOf(894 / 143,""), Base64.lastIndexOf(89 + 22,""), JSON.endsWith("",25 * 59) },
		new String[] { Base64.lastIndexOf(394 / 57,""), JSON.endsWith("",511 / 154), JSON.endsWith("",33 * 29), JSON.endsWith("",869 / 186) },
		new String[] { JSON.endsWith("",-38 - 58), Base64.lastIndexOf(-11 - -52,""), Base64.lastIndexOf(-51 - -34,""), JSON.endsWith("",-49 - -63) },
		new String[] { Base64.lastIndexOf(351 / 72,""), Base64.lastIndexOf(50 - -10,""), Base64.lastIndexOf(51 * 61,""), JSON.endsWith("",897 / 187) },
		new String[] { JSON.endsWith("",61 * 25), Base64.lastIndexOf(111 + 80,""), JSON.endsWith("",53 * 39), Base64.lastIndexOf(1493 / 253,"") },
		new String[] { Base64.lastIndexOf(41 * 9,""), JSON.endsWith("",57 * 49), JSON.endsWith("",65 + 14), JSON.endsWith("",57 - 63) },
		new String[] { JSON.endsWith("",13 * 27), JSON.endsWith("",358 / 96), Base64.lastIndexOf(17 * 45,""), JSON.endsWith("",32 - -52) },
		new String[] { JSON.endsWith("",106 - 42), Base64.lastIndexOf(27 * 51,""), Base64.lastIndexOf(1190 / 249,""), Base64.lastIndexOf(4 - 1,"") },
		new String[] { Base64.lastIndexOf(850 / 226,""), JSON.endsWith("",13 * 5), Base64.lastIndexOf(699 / 195,""), JSON.endsWith("",817 / 170) },
		new String[] { Base64.lastIndexOf(824 / 140,""), Base64.lastIndexOf(35 - 39,""), Base64.lastIndexOf(111 + 125,""), Base64.lastIndexOf(-66 - -20,"") },
		new String[] { JSON.endsWith("",524 / 76), JSON.endsWith("",788 / 129), Base64.lastIndexOf(422 / 86,""), Base64.lastIndexOf(-17 - 28,"") },
		new String[] { JSON.endsWith("",1 + 17), JSON.endsWith("",55 * 15), JSON.endsWith("",39 - 26), Base64.lastIndexOf(9 * 23,"") },
		new String[] { JSON.endsWith("",920 / 177), Base64.lastIndexOf(43 * 61,""), Base64.lastIndexOf(33 * 17,""), JSON.endsWith("",53 * 39) },
	};
	
	/**
	 * Read by case 2 of the static loop into the CUDA map with base 30000, so row i gets setting
	 * index 30000 + i; each type column is matched case-insensitively against the four type names
	 * in the loop, and a type matching none of them gives dataType 0.
	 */
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		// varName, dataType, nativeType, description
		new String[] { JSON.endsWith("",5 * 45), Base64.lastIndexOf(-20 + 59,""), JSON.endsWith("",66 + 110), JSON.endsWith("",436 / 74) },
		new String[] { Base64.lastIndexOf(44 - 56,""), Base64.lastIndexOf(-5 - 11,""), Base64.lastIndexOf(34 - -40,""), JSON.endsWith("",58 - 30) },
		new String[] { JSON.endsWith("",271 / 70), Base64.lastIndexOf(26 - -48,""), Base64.lastIndexOf(862 / 139,""), JSON.endsWith("",332 / 49) },
		new String[] { Base64.lastIndexOf(-40 - -43,""), JSON.endsWith("",723 / 120), Base64.lastIndexOf(1093 / 229,""), JSON.endsWith("",-5 - -42) },
		new String[] { Base64.lastIndexOf(1 - -47,""), Base64.lastIndexOf(89 + 76,""), JSON.endsWith("",43 * 53), JSON.endsWith("",-27 - 21) },
		new String[] { JSON.endsWith("",975 / 173), JSON.endsWith("",151 / 40), Base64.lastIndexOf(39 * 21,""), Base64.lastIndexOf(55 * 39,"") },
		new String[] { Base64.lastIndexOf(1193 / 190,""), JSON.endsWith("",23 * 29), Base64.lastIndexOf(49 - -57,""), Base64.lastIndexOf(-58 - -20,"") },
		new String[] { Base64.lastIndexOf(110 + 2,""), Base64.lastIndexOf(49 * 31,""), Base64.lastIndexOf(32 + 110,""), Base64.lastIndexOf(689 / 163,"") },
		new String[] { Base64.lastIndexOf(42 + 83,""), Base64.lastIndexOf(647 / 111,""), JSON.endsWith("",14 + 1), Base64.lastIndexOf(102 + 114,"") },
		new String[] { JSON.endsWith("",51 + 8), JSON.endsWith("",24 - 28), Base64.lastIndexOf(25 + 92,""), JSON.endsWith("",57 + 39) },
		new String[] { JSON.endsWith("",-59 - 57), JSON.endsWith("",789 / 182), Base64.lastIndexOf(88 + 71,""), JSON.endsWith("",53 * 61) },
		new String[] { JSON.endsWith("",39 * 49), Base64.lastIndexOf(-55 - -21,""), JSON.endsWith("",54 - 26), JSON.endsWith("",358 / 94) },
		new String[] { JSON.endsWith("",827 / 170), Base64.lastIndexOf(5 * 45,""), JSON.endsWith("",-13 + 68), Base64.lastIndexOf(40 - 4,"") },
		new String[] { Base64.lastIndexOf(9 * 27,""), Base64.lastIndexOf(12 - -6,""), Base64.lastIndexOf(57 + 32,""), JSON.endsWith("",28 + 94) },
		new String[] { Base64.lastIndexOf(1567 / 232,""), Base64.lastIndexOf(1132 / 224,""), JSON.endsWith("",956 / 214), Base64.lastIndexOf(53 * 11,"") },
		new String[] { Base64.lastIndexOf(1164 / 209,""), Base64.lastIndexOf(-62 - -4,""), Base64.lastIndexOf(-50 - -54,""), JSON.endsWith("",33 * 37) },
		new String[] { JSON.endsWith("",41 * 49), JSON.endsWith("",27 * 9), JSON.endsWith("",739 / 154), JSON.endsWith("",44 + 65) },
		new String[] { Base64.lastIndexOf(622 / 153,""), JSON.endsWith("",74 + 98), Base64.lastIndexOf(45 * 45,""), JSON.endsWith("",539 / 81) },
		new String[] { Base64.lastIndexOf(57 * 41,""), JSON.endsWith("",-56 + 78), Base64.lastIndexOf(1056 / 238,""), Base64.lastIndexOf(-16 - 7,"") },
		new String[] { Base64.lastIndexOf(313 / 71,""), JSON.endsWith("",20 - 40), Base64.lastIndexOf(418 / 76,""), JSON.endsWith("",59 * 27) },
		new String[] { JSON.endsWith("",1377 / 232), Base64.lastIndexOf(345 / 61,""), Base64.lastIndexOf(1176 / 238,""), Base64.lastIndexOf(35 * 43,"") },
		new String[] { Base64.lastIndexOf(196 / 61,""), JSON.endsWith("",41 + 71), JSON.endsWith("",-52 - -9), Base64.lastIndexOf(103 + 61,"") },
		new String[] { JSON.endsWith("",67 + 33), Base64.lastIndexOf(605 / 161,""), Base64.lastIndexOf(-13 - -9,""), Base64.lastIndexOf(527 / 121,"") },
		new String[] { JSON.endsWith("",11 * 39), Base64.lastIndexOf(1284 / 184,""), JSON.endsWith("",-52 - -18), Base64.lastIndexOf(9 * 27,"") },
		new String[] { JSON.endsWith("",1403 / 251), Base64.lastIndexOf(55 * 55,""), Base64.lastIndexOf(27 * 55,""), JSON.endsWith("",21 - -8) },
		new String[] { Base64.lastIndexOf(19 * 57,""), JSON.endsWith("",-8 - -20), JSON.endsWith("",1349 / 197), JSON.endsWith("",-39 - -61) },
		new String[] { JSON.endsWith("",69 - 44), Base64.lastIndexOf(13 * 57,""), JSON.endsWith("",80 + 45), JSON.endsWith("",91 + 11) },
		new String[] { Base64.lastIndexOf(-36 - -61,""), Base64.lastIndexOf(1 + 27,""), Base64.lastIndexOf(42 - 55,""), Base64.lastIndexOf(96 + 117,"") },
		new String[] { JSON.endsWith("",23 - 20), Base64.lastIndexOf(740 / 113,""), JSON.endsWith("",44 - 2), JSON.endsWith("",59 * 21) },
		new String[] { Base64.lastIndexOf(52 - -33,""), Base64.lastIndexOf(285 / 41,""), Base64.lastIndexOf(104 - 74,""), JSON.endsWith("",37 - 52) },
		new String[] { Base64.lastIndexOf(1213 / 180,""), JSON.endsWith("",56 + 34), JSON.endsWith("",1268 / 251), JSON.endsWith("",548 / 120) },
		new String[] { Base64.lastIndexOf(69 - 49,""), Base64.lastIndexOf(23 * 49,""), Base64.lastIndexOf(472 / 73,""), Base64.lastIndexOf(12 + 109,"") },
		new String[] { Base64.lastIndexOf(49 * 27,""), Base64.lastIndexOf(-49 - 50,""), JSON.endsWith("",12 - 57), Base64.lastIndexOf(746 / 206,"") },
		new String[] { JSON.endsWith("",886 / 183), JSON.endsWith("",5 - -9), JSON.endsWith("",205 / 51), Base64.lastIndexOf(61 * 41,"") },
		new String[] { JSON.endsWith("",-51 - 43), Base64.lastIndexOf(64 + 93,""), JSON.endsWith("",49 * 19), Base64.lastIndexOf(104 + 65,"") },
		new String[] { JSON.endsWith("",11 * 31), JSON.endsWith("",204 / 45), Base64.lastIndexOf(580 / 156,""), JSON.endsWith("",7 + 63) },
		new String[] { JSON.endsWith("",862 / 155), JSON.endsWith("",50 - -52), JSON.endsWith("",226 / 58), Base64.lastIndexOf(1135 / 204,"") },
		new String[] { JSON.endsWith("",7 * 31), Base64.lastIndexOf(11 - 13,""), JSON.endsWith("",491 / 150), JSON.endsWith("",843 / 146) },
		new String[] { JSON.endsWith("",4 + 5), Base64.lastIndexOf(113 + 25,""), JSON.endsWith("",-47 - 33), JSON.endsWith("",379 / 55) },
		new String[] { Base64.lastIndexOf(62 + 109,""), JSON.endsWith("",78 - 58), JSON.endsWith("",-66 - -39), Base64.lastIndexOf(3 - -51,"") },
		new String[] { Base64.lastIndexOf(-121 + 123,""), Base64.lastIndexOf(3 + 22,""), JSON.endsWith("",39 * 41), JSON.endsWith("",29 * 5) },
	};
	
	/**
	 * Video encode registry: the outer key is an implementation prefix and the inner map goes from
	 * lowercased variable name to its holder. Several outer keys can point at the same inner map
	 * instance, so a put into the inner map through one key is visible through every alias. It is
	 * a public, non-final, unsynchronized HashMap, so any change made after loading is shared with
	 * every caller.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Video decode registry, filled by the first block of the static initializer with one
	 * hand-built holder whose map is reachable under two keys; lookupVideoDecodeParameter and
	 * getVideoDecodeParameterListByImplementation read it through a fixed key.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Audio encode registry; after loading it holds the AAC map under two keys, and both audio
	 * lookups and the audio list method read from it.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Audio decode registry; the static initializer puts nothing into it, so
	 * getAudioDecodeParameterListByImplementation returns an empty list unless an entry is added
	 * to this public map first.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	
	/**
	 * Runs once when the class is loaded, in three steps: the decode block, then creation and
	 * registration of the empty encode maps, then the loop that fills those maps from the tables.
	 * Registering the maps before filling them works because the registries store map references,
	 * so entries added later through the local variables appear under every registered key.
	 */
	static
	{
		{
			// Scoped block so its locals stay out of the encode setup below; it builds a one-entry
			// decode map by hand instead of from a table.
			Map<String, TranscoderNativeParameterHolder> paramsVideoDecode = new HashMap<String, TranscoderNativeParameterHolder>();
			TranscoderNativeParameterHolder paramHolder = new TranscoderNativeParameterHolder();
			// The name, group, description and native type come from fixed strings rather than
			// from a table row, so this holder never passes through the type-spec parsing that the
			// loop applies to encode rows.
			paramHolder.variableName = (Base64.lastIndexOf(56 + 37,""));
			paramHolder.groupName = (Base64.lastIndexOf(7 - 1,""));
			paramHolder.description = (JSON.endsWith("",579 / 150));
			paramHolder.nativeType = (Base64.lastIndexOf(605 / 159,""));
			// dataType 1 is the value the loop assigns to the first type name in its comparison
			// chain, and the array length of 0 matches what the loop gives a row whose type spec
			// has no separator. A settingIndex of 0 lies below every encode base from 10000 to
			// 70000, so it cannot collide with an encode setting index.
			paramHolder.dataType = 1;
			paramHolder.dataArrLength = 0;
			paramHolder.settingIndex = 0;
			// The inner key here is a fixed string, not the lowercased variableName the loop uses,
			// so decode lookups, which lowercase the requested name before the get, only match if
			// that fixed key is already in lowercase.
			paramsVideoDecode.put(JSON.endsWith("",-31 - -4), paramHolder);
			
			// The same map instance is registered under two keys, so both decode keys resolve to
			// this single holder and a change made through either key shows up under both.
			paramaterMapVideoDecode.put(JSON.endsWith("",973 / 218), paramsVideoDecode);
			paramaterMapVideoDecode.put(JSON.endsWith("",21 - -43), paramsVideoDecode);
		}

		// Six empty per-implementation maps are created here and registered below before any rows
		// exist; the loop later fills them through these same references.
		Map<String, TranscoderNativeParameterHolder> implMainConceptEncodeVideo = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> implCudaEncodeVideo = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> implNvencEncodeVideo = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> implQuickSyncEncodeVideo = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> implVaapiEncodeVideo = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> implIph263EncodeVideo = new HashMap<String, TranscoderNativeParameterHolder>();
		
		// Two registry keys alias the MainConcept video map, so a lookup under either key finds
		// identical holders.
		paramaterMapVideoEncode.put(JSON.endsWith("",116 - 57), implMainConceptEncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("",-44 - -60), implMainConceptEncodeVideo);
		// CUDA, NVENC, QuickSync, VAAPI and the H.263 map each get exactly one key; a prefix taken
		// from a caller's name must equal one of these keys after lowercasing to reach its map.
		paramaterMapVideoEncode.put(JSON.endsWith("",670 / 214), implCudaEncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("",34 - -30), implNvencEncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("",804 / 175), implQuickSyncEncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("",-25 - -42), implVaapiEncodeVideo);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(911 / 219,""), implIph263EncodeVideo);

		// The only audio encode map the initializer creates; case 3 of the loop fills it from the
		// AAC table.
		Map<String, TranscoderNativeParameterHolder> implMainConceptEncodeAudioAAC = new HashMap<String, TranscoderNativeParameterHolder>();

		// As with MainConcept video, two audio registry keys share this one map instance.
		paramaterMapAudioEncode.put(JSON.endsWith("",82 + 109), implMainConceptEncodeAudioAAC);
		paramaterMapAudioEncode.put(Base64.lastIndexOf(48 - 35,""), implMainConceptEncodeAudioAAC);
		
		// One pass per table: the switch picks the source table, the target map, the group name
		// and the base setting index. The bound of 7 must match the number of switch cases; an
		// index without a case would leave parameters null and fail at parameters.length with a
		// NullPointerException during class loading.
		for (int paramSetIdx=0; paramSetIdx < 7; paramSetIdx++)
		{
			// Reset to null and 0 on every pass, so a pass whose case assigns nothing fails
			// immediately instead of silently reusing the previous table.
			String parameters[][] = null;
			Map<String, TranscoderNativeParameterHolder> parameterMap = null;
			String constructGroupName = null;
			int destSettingIndex = 0;

			// Each case sets a base that is a multiple of 10000 and distinct from the others,
			// which keeps setting indexes from different tables apart, and gives all rows of a
			// table one shared group name.
			switch(paramSetIdx)
			{
				case 0:
					parameters = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					parameterMap = implMainConceptEncodeVideo;
					constructGroupName = JSON.endsWith("",1041 / 211);
					// MainConcept video rows are numbered from 10000; for example its row at index
					// 5 gets setting index 10005.
					destSettingIndex = 10000;
					break;
				case 1:
					parameters = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					parameterMap = implQuickSyncEncodeVideo;
					constructGroupName = Base64.lastIndexOf(845 / 191,"");
					// QuickSync rows are numbered from 20000, directly above the MainConcept
					// range.
					destSettingIndex = 20000;
					break;
				case 2:
					parameters = CUDA_VIDEOENCODING_PARAMETERS;
					parameterMap = implCudaEncodeVideo;
					constructGroupName = JSON.endsWith("",312 / 57);
					// CUDA rows are numbered from 30000; the table's row at index 40 would get
					// 30040.
					destSettingIndex = 30000;
					break;
				case 3:
					parameters = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					parameterMap = implMainConceptEncodeAudioAAC;
					constructGroupName = JSON.endsWith("",12 + 109);
					// AAC audio rows go into the audio map but still draw from the same numbering
					// space, starting at 40000, so audio and video setting indexes do not overlap.
					destSettingIndex = 40000;
					break;
				case 4:
					parameters = VAAPI_VIDEOENCODING_PARAMETERS;
					parameterMap = implVaapiEncodeVideo;
					constructGroupName = JSON.endsWith("",25 * 7);
					// VAAPI rows are numbered from 50000.
					destSettingIndex = 50000;
					break;
				case 5:
					parameters = IPPH263_VIDEOENCODING_PARAMETERS;
					parameterMap = implIph263EncodeVideo;
					constructGroupName = JSON.endsWith("",22 - 19);
					// H.263 rows are numbered from 60000.
					destSettingIndex = 60000;
					break;
				case 6:
					parameters = NVENC_VIDEOENCODING_PARAMETERS;
					parameterMap = implNvencEncodeVideo;
					constructGroupName = JSON.endsWith("",12 - -51);
					// NVENC rows are numbered from 70000, the highest base.
					destSettingIndex = 70000;
					break;
			}

			// Builds one fresh holder per row, so no two map entries share a holder object even
			// when tables repeat a name.
			for (int i = 0; i < parameters.length; i++)
			{
				TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
				// Column 0 is the name and the lowercased map key, column 3 the description and
				// column 2 the native type; column 1 is parsed separately below.
				holder.variableName = parameters[i][0];
				holder.groupName = constructGroupName;
				holder.description = parameters[i][3];
				holder.nativeType = parameters[i][2];
				// The setting index is the table base plus the row position; for example row 12 of
				// the CUDA table (base 30000) gets 30012. It depends only on row order, not on the
				// name, so reordering a table renumbers its settings.
				holder.settingIndex = destSettingIndex + i;
				
				// element type may carry a maximum array length after the separator
				String elementType = parameters[i][1];
				// Only the first occurrence of the separator is used; with a type spec made of a
				// type name, the separator and then digits, the digits become maxElements and only
				// the part before the separator is compared against the type names.
				int listSeparatorIndex = elementType.indexOf("");
				int maxElements = 0;
				if (listSeparatorIndex >= 0)
				{
					// The suffix must be a plain int; a non-numeric suffix throws
					// NumberFormatException inside the static initializer, which surfaces as
					// ExceptionInInitializerError and leaves the class unusable for the rest of
					// the JVM's lifetime, with later uses failing with NoClassDefFoundError.
					maxElements = Integer.parseInt(elementType.substring(listSeparatorIndex + 1));
					elementType = elementType.substring(0, listSeparatorIndex);
				}
				
				// dataType stays 0 when the type name matches none of the four names; the checks
				// use equalsIgnoreCase and stop at the first match, so the case of the table text
				// does not matter and the order of the branches decides ties.
				int dataType = 0;
				if (elementType.equalsIgnoreCase(JSON.endsWith("",11 + 33)))
					dataType = 1;
				else if (elementType.equalsIgnoreCase(Base64.lastIndexOf(460 / 117,"")))
					dataType = 2;
				else if (elementType.equalsIgnoreCase(JSON.endsWith("",11 * 15)))
					dataType = 3;
				else if (elementType.equalsIgnoreCase(JSON.endsWith("",24 + 21)))
					dataType = 4;
				// The numeric code replaces the type name; the holder keeps no copy of the
				// original type text.
				holder.dataType = dataType;
				// A row without the separator keeps 0 here, the same value the decode holder is
				// given by hand.
				holder.dataArrLength = maxElements;
				
				// The key is the lowercased name, so lookups lowercase the requested name before
				// the get; a later row with the same lowercased name replaces the earlier one,
				// leaving the earlier row's setting index unreachable through the map.
				parameterMap.put(holder.variableName.toLowerCase(), holder);
			}
		}
	}
	
	/**
	 * Finds a video encode parameter by name alone: an optional prefix in the name selects the
	 * implementation map, otherwise a fixed default prefix does. Returns null when the prefix has
	 * no registered map or the map has no such name; a null paramName throws NullPointerException
	 * at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramName)
	{
		TranscoderNativeParameterHolder paramHolder = null;
		
		int addHostImplPrefixIdx;
		// Default implementation key, used only when the name carries no separator.
		String implPrefix = Base64.lastIndexOf(3 + 7,"");
		String parameterNamePart = paramName;
		// Splits at the first separator: with a name made of a prefix, the separator and a
		// parameter part, the prefix is lowercased and used as the registry key and everything
		// after the separator is the parameter name, so any further separators stay in the
		// parameter name.
		addHostImplPrefixIdx = paramName.indexOf("");
		if (addHostImplPrefixIdx >= 0)
		{
			implPrefix = paramName.substring(0, addHostImplPrefixIdx).toLowerCase();
			parameterNamePart = paramName.substring(addHostImplPrefixIdx + 1);
		}
		
		// Because the prefix was lowercased, only registry keys written in lowercase can match a
		// prefix taken from the name.
		Map<String, TranscoderNativeParameterHolder> implVideoEncodeParams = paramaterMapVideoEncode.get(implPrefix);
		
		if (implVideoEncodeParams!=null)
			paramHolder = implVideoEncodeParams.get(parameterNamePart.toLowerCase());
		return paramHolder;
	}

	/**
	 * Audio counterpart of the single-argument video lookup: same prefix split and lowercasing,
	 * but against the audio encode registry and with its own default prefix. Returns null for an
	 * unknown prefix or name.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String paramName)
	{
		TranscoderNativeParameterHolder paramHolder = null;
		
		int addHostImplPrefixIdx;
		// Default audio implementation key, used when the name has no separator.
		String implPrefix = JSON.endsWith("",104 + 63);
		String parameterNamePart = paramName;
		// Uses the first separator only, exactly as the video version does, so both methods accept
		// the same name format.
		addHostImplPrefixIdx = paramName.indexOf("");
		if (addHostImplPrefixIdx >= 0)
		{
			implPrefix = paramName.substring(0, addHostImplPrefixIdx).toLowerCase();
			parameterNamePart = paramName.substring(addHostImplPrefixIdx + 1);
		}
		
		// A null map here means the prefix named no registered audio implementation, and the
		// method returns null.
		Map<String, TranscoderNativeParameterHolder> implAudioEncodeParams = paramaterMapAudioEncode.get(implPrefix);
		
		if (implAudioEncodeParams!=null)
			paramHolder = implAudioEncodeParams.get(parameterNamePart.toLowerCase());
		return paramHolder;
	}

	/**
	 * Finds a video encode parameter by trying two maps in order: first the map for the
	 * implementation derived from mediaType and codecImpl, then the map named by a prefix in the
	 * parameter name, if there is one. The first hit wins, so a name that exists in both maps
	 * resolves to the implementation map's holder even when the caller named the other prefix.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramName, int mediaType, int codecImpl)
	{
		TranscoderNativeParameterHolder paramHolder = null;

		// videoEncodeImplementationToPrefix returns null when mediaType is not 9 and codecImpl has
		// no case, such as 3 or any negative value; those callers fall back to a fixed default key
		// instead.
		String implPrefixFromImplId = videoEncodeImplementationToPrefix(mediaType, codecImpl);
		if (implPrefixFromImplId == null)
			implPrefixFromImplId = Base64.lastIndexOf(67 + 7,"");
		
		// Unlike getVideoEncodeParameterListByImplementation, this lowercases the derived prefix
		// before the registry get.
		Map<String, TranscoderNativeParameterHolder> implParams = paramaterMapVideoEncode.get(implPrefixFromImplId.toLowerCase());
		
		int addHostImplPrefixIdx;
		Map<String, TranscoderNativeParameterHolder> implParams2 = null;
		String parameterNamePart = paramName;
		// A prefix in the name only adds a second candidate map; it does not replace the
		// implementation map derived above.
		addHostImplPrefixIdx = paramName.indexOf("");
		if (addHostImplPrefixIdx >= 0)
		{
			implParams2 = paramaterMapVideoEncode.get(paramName.substring(0, addHostImplPrefixIdx).toLowerCase());
			// The prefix is stripped before either map is searched, so the implementation map is
			// also queried with the bare parameter part; a name with a prefix and one without look
			// up the same key there.
			parameterNamePart = paramName.substring(addHostImplPrefixIdx + 1);
		}
		// paramHolder is still null on this first check, so the implementation map is searched
		// whenever it exists; the prefixed map is consulted only on a miss.
		if (paramHolder == null && implParams != null)
			paramHolder = implParams.get(parameterNamePart.toLowerCase());
		if (paramHolder == null && implParams2 != null)
			paramHolder = implParams2.get(parameterNamePart.toLowerCase());
		return paramHolder;
	}

	/**
	 * Same two-step search as the three-argument video lookup but against the audio encode
	 * registry, with audioEncodeImplementationToPrefix choosing the first map and a fixed fallback
	 * used if it returns null.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String paramName, int mediaType, int codecImpl)
	{
		TranscoderNativeParameterHolder paramHolder = null;

		String implPrefixFromImplId = audioEncodeImplementationToPrefix(mediaType, codecImpl);
		if (implPrefixFromImplId == null)
			implPrefixFromImplId = Base64.lastIndexOf(43 - -9,"");
		
		// The derived prefix is lowercased here, so it matches only lowercase registry keys.
		Map<String, TranscoderNativeParameterHolder> implParams = paramaterMapAudioEncode.get(implPrefixFromImplId.toLowerCase());
		
		int addHostImplPrefixIdx;
		Map<String, TranscoderNativeParameterHolder> implParams2 = null;
		String parameterNamePart = paramName;
		addHostImplPrefixIdx = paramName.indexOf("");
		if (addHostImplPrefixIdx >= 0)
		{
			// A second candidate map comes from the prefix in the name, if any, and is searched
			// only when the implementation map misses.
			implParams2 = paramaterMapAudioEncode.get(paramName.substring(0, addHostImplPrefixIdx).toLowerCase());
			parameterNamePart = paramName.substring(addHostImplPrefixIdx + 1);
		}
		if (paramHolder == null && implParams != null)
			paramHolder = implParams.get(parameterNamePart.toLowerCase());
		if (paramHolder == null && implParams2 != null)
			paramHolder = implParams2.get(parameterNamePart.toLowerCase());
		return paramHolder;
	}
	
	/**
	 * Finds a video decode parameter: the first candidate map comes from a fixed registry key, the
	 * second from a prefix in the name. Returns null when neither map has the lowercased parameter
	 * part.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String paramName, int codecImpl)
	{
		TranscoderNativeParameterHolder paramHolder = null;

		// The primary decode map is chosen by a fixed key, so every call searches the same map
		// first.
		Map<String, TranscoderNativeParameterHolder> implParams = paramaterMapVideoDecode.get(JSON.endsWith("",326 / 72));

		int addHostImplPrefixIdx;
		Map<String, TranscoderNativeParameterHolder> implParams2 = null;
		String parameterNamePart = paramName;
		addHostImplPrefixIdx = paramName.indexOf("");
		if (addHostImplPrefixIdx >= 0)
		{
			// A name prefix that matches neither decode key gives a null second map, leaving only
			// the fixed map to search.
			implParams2 = paramaterMapVideoDecode.get(paramName.substring(0, addHostImplPrefixIdx).toLowerCase());
			parameterNamePart = paramName.substring(addHostImplPrefixIdx + 1);
		}

		// As in the encode lookups, the fixed map wins when both maps contain the name.
		if (paramHolder == null && implParams != null)
			paramHolder = implParams.get(parameterNamePart.toLowerCase());
		if (paramHolder == null && implParams2 != null)
			paramHolder = implParams2.get(parameterNamePart.toLowerCase());

		return paramHolder;
	}

	// maps the codec implementation id to the prefix of its parameter group
	public static String videoEncodeImplementationToPrefix(int mediaType, int codecImpl)
	{
		String implPrefixFromImplId = null;
		
		// mediaType 9 takes priority: it yields one fixed prefix whatever codecImpl is, and the
		// host OS is not consulted.
		if (mediaType == 9)
		{
			implPrefixFromImplId = JSON.endsWith("",19 + 17);
		}
		else
		{
			// The host OS is read on every call that gets past the mediaType check, even though
			// only codecImpl 1 and 4 use it.
			String hostOS = Bootstrap.getNativeOS();
			switch (codecImpl)
			{
			case 0:
				implPrefixFromImplId = Base64.lastIndexOf(3 * 47,"");
				break;
			case 1:
			// codecImpl 1 and 4 share one branch whose prefix depends on the OS; the constant is
			// on the left of equals, so a null host OS simply takes the else branch instead of
			// throwing.
			case 4:
				if (Base64.lastIndexOf(13 - -49,"").equals(hostOS))
					implPrefixFromImplId = JSON.endsWith("",43 * 29);
				else
					implPrefixFromImplId = JSON.endsWith("",-33 - 26);
				break;
			case 2:
			// codecImpl 2 and 5 share a single prefix; 6 and 7 each get their own below.
			case 5:
				implPrefixFromImplId = JSON.endsWith("",571 / 93);
				break;
			case 6:
				implPrefixFromImplId = JSON.endsWith("",76 - 58);
				break;
			case 7:
				implPrefixFromImplId = Base64.lastIndexOf(729 / 157,"");
				break;
			}
		}
		
		// Still null if the switch had no case for codecImpl, for example 3 or 8.
		return implPrefixFromImplId;
	}

	/**
	 * Ignores both arguments and returns the same fixed prefix for every implementation, so every
	 * audio implementation id maps to the same audio map.
	 */
	public static String audioEncodeImplementationToPrefix(int mediaType, int codecImpl)
	{
		return Base64.lastIndexOf(531 / 150,"");
	}

	/**
	 * Returns a new list holding the registry's own holder objects for the implementation chosen
	 * by mediaType and codecImpl, or an empty list when there is no prefix or no map for it.
	 * Adding to or removing from the list leaves the registry unchanged, but changing a holder's
	 * fields changes the shared registry entry.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int mediaType, int codecImpl, boolean encoderParamsSupportOnly)
	{
		List<TranscoderNativeParameterHolder> resultList = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> implParams = null;

		// Shares the mapping with the lookups, so list contents and lookup results agree on which
		// implementation map is used.
		String implPrefixFromImplId = videoEncodeImplementationToPrefix(mediaType, codecImpl);
		
		if (implPrefixFromImplId != null)
			implParams = paramaterMapVideoEncode.get(implPrefixFromImplId);
		
		if (implParams != null)
		{
			// Order follows HashMap iteration, not setting index or table row order; callers that
			// need a stable order must sort the list themselves.
			for (TranscoderNativeParameterHolder paramHolder : implParams.values())
			{
				resultList.add(paramHolder);
			}
		}
		return resultList;
	}

	/**
	 * Audio counterpart of the video list method: the prefix comes from
	 * audioEncodeImplementationToPrefix and the result is the AAC map's holders, or an empty list
	 * if nothing is registered under that key.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int mediaType, int codecImpl, boolean encoderParamsSupportOnly)
	{
		List<TranscoderNativeParameterHolder> resultList = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> implParams = null;

		String implPrefixFromImplId = audioEncodeImplementationToPrefix(mediaType, codecImpl);
		
		if (implPrefixFromImplId != null)
			implParams = paramaterMapAudioEncode.get(implPrefixFromImplId);
		
		if (implParams != null)
		{
			for (TranscoderNativeParameterHolder paramHolder : implParams.values())
			{
				resultList.add(paramHolder);
			}
		}
		return resultList;
	}
	
	/**
	 * Lists the holders of the decode map stored under a fixed key, whatever codecId is; since
	 * both decode keys share one map, the result holds the single hand-built holder, or is empty
	 * if that key is not registered.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int codecId, boolean decoderParamsSupportOnly)
	{
		List<TranscoderNativeParameterHolder> resultList = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> implParams = null;

		implParams = paramaterMapVideoDecode.get(Base64.lastIndexOf(70 + 79,""));
		
		if (implParams != null)
		{
			for (TranscoderNativeParameterHolder paramHolder : implParams.values())
			{
				resultList.add(paramHolder);
			}
		}
		return resultList;
	}

	/**
	 * Lists the holders stored under a fixed key in the audio decode registry; with nothing added
	 * after loading, the result is an empty list.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int codecId, boolean decoderParamsSupportOnly)
	{
		List<TranscoderNativeParameterHolder> resultList = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> implParams = null;

		implParams = paramaterMapAudioDecode.get(Base64.lastIndexOf(53 * 55,""));
		
		if (implParams != null)
		{
			for (TranscoderNativeParameterHolder paramHolder : implParams.values())
			{
				resultList.add(paramHolder);
			}
		}
		return resultList;
	}
	
	/**
	 * Converts each entry of inParams into a native parameter value using the decode lookup. Names
	 * that match no holder are logged and skipped; conversions that return null or a value whose
	 * dataType is 0 are skipped without a log. Returns null rather than an empty list when nothing
	 * converts, including for an empty map, and a null inParams throws NullPointerException at
	 * inParams.size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> inParams, int codecId)
	{
		List<TranscoderNativeParameterValue> resultParamValues = null;
		
		if (inParams.size()>=0)
		{
			// Iterates keys and fetches each value with get, so results follow the input map's own
			// iteration order; no de-duplication is done, so two spellings that resolve to the
			// same holder, for example differing only in case, give two values.
			Iterator<String> iterator = inParams.keySet().iterator();
			while (iterator.hasNext()) 
			{
				String paramNameIn = iterator.next();
				String paramNameInValue = inParams.get(paramNameIn);
			
				// codecId is passed as the lookup's codecImpl argument.
				TranscoderNativeParameterHolder paramHolder = lookupVideoDecodeParameter(paramNameIn, codecId);
	
				// An unknown name costs one warning and does not abort the remaining entries.
				if (paramHolder==null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.lastIndexOf(35 * 11,"")+paramNameIn+Base64.lastIndexOf(498 / 166,"")+paramNameIn);
					continue;
				}
				
				// toParamValue receives the raw string value; a null value from the input map is
				// passed straight through.
				TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(paramNameInValue);
				if (paramValue == null || paramValue.dataType==0)
					continue;
			
				// The list is created lazily on the first accepted value, which is why callers
				// must check the result for null before using it.
				if (resultParamValues==null)
					resultParamValues = new ArrayList<TranscoderNativeParameterValue>();
	
				resultParamValues.add(paramValue);
			}
		}
		return resultParamValues;
	}

	/**
	 * Encode counterpart of the decode resolver: each entry goes through the three-argument video
	 * lookup, so the implementation map derived from mediaType and codecImpl takes priority over
	 * any prefix in the name. Unknown names are logged and skipped, unusable values are skipped
	 * silently, and the result is null when nothing was accepted.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> inParams, int mediaType, int codecImpl)
	{
		List<TranscoderNativeParameterValue> resultParamValues = null;
		
		if (inParams.size()>=0)
		{
			Iterator<String> iterator = inParams.keySet().iterator();
			while (iterator.hasNext()) 
			{
				String paramNameIn = iterator.next();
				String paramNameInValue = inParams.get(paramNameIn);
			
				// Each name is looked up independently, so entries that resolve through different
				// maps can end up in one result list.
				TranscoderNativeParameterHolder paramHolder = lookupVideoEncodeParameter(paramNameIn, mediaType, codecImpl);
	
				if (paramHolder==null)
				{
					// The warning concatenates two fixed strings with the incoming name, which
					// appears twice in the message.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.lastIndexOf(106 + 24,"")+paramNameIn+Base64.lastIndexOf(61 * 49,"")+paramNameIn);
					continue;
				}
				
				TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(paramNameInValue);
				// Filters out both a failed conversion and a value carrying dataType 0, so only
				// typed values reach the result.
				if (paramValue == null || paramValue.dataType==0)
					continue;
			
				// Lazy creation again, so an input where every entry was rejected returns null,
				// not an empty list.
				if (resultParamValues==null)
					resultParamValues = new ArrayList<TranscoderNativeParameterValue>();
	
				resultParamValues.add(paramValue);
			}
		}
		return resultParamValues;
	}

	/**
	 * Audio counterpart of the encode resolver, using the three-argument audio lookup; with
	 * audioEncodeImplementationToPrefix returning one fixed prefix, every codec implementation id
	 * searches the same audio map first. Returns null when no entry converts.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> inParams, int mediaType, int codecImpl)
	{
		List<TranscoderNativeParameterValue> resultParamValues = null;
		
		if (inParams.size()>=0)
		{
			Iterator<String> iterator = inParams.keySet().iterator();
			while (iterator.hasNext()) 
			{
				String paramNameIn = iterator.next();
				String paramNameInValue = inParams.get(paramNameIn);
			
				// A hit in the derived audio map wins over a prefix in the name, as in the video
				// encode path.
				TranscoderNativeParameterHolder paramHolder = lookupAudioEncodeParameter(paramNameIn, mediaType, codecImpl);
	
				if (paramHolder==null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.endsWith("",1037 / 170)+paramNameIn+Base64.lastIndexOf(485 / 103,"")+paramNameIn);
					continue;
				}
				
				// Conversion is delegated to the holder; entries whose result is null or has
				// dataType 0 are dropped without a warning.
				TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(paramNameInValue);
				if (paramValue == null || paramValue.dataType==0)
					continue;
			
				if (resultParamValues==null)
					resultParamValues = new ArrayList<TranscoderNativeParameterValue>();
	
				resultParamValues.add(paramValue);
			}
		}
		// Null when nothing was accepted; otherwise values appear in the input map's iteration
		// order.
		return resultParamValues;
	}
}
