/*
 * Maps numeric XDS codes to strings through two lookup methods. getXDSCommandString takes a 16-bit
 * command code and masks off the top bit of each byte before matching. getProgamTypeAsString
 * matches a program type value as given. Each matched case, and each fallback, returns the String
 * that JSON.endsWith or Base64.lastIndexOf yields for a fixed integer argument written as an
 * arithmetic expression. The class holds no mutable state, so calls can come in any order and from
 * any thread, as far as the two helper methods allow.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static constants and static methods and has no instance fields, so nothing here
 * depends on a created instance.
 */
public class CEA608XDSUtils
{
	/**
	 * Command codes keep a group in the high byte and an item in the low byte; this first group
	 * uses high byte 0x01. Every constant has bit 7 clear in both bytes, which matters because
	 * getXDSCommandString masks its input with 0x7F7F before matching: a constant with such a bit
	 * set could never be matched. Low bytes 0x0A, 0x0B, 0x0E and 0x0F are not defined here, so
	 * those codes reach the default branch.
	 */
	public final static short CMD_CURRENT_PROGRAM_ID = 0x0101;
	public final static short CMD_CURRENT_SHOW_LENGTH = 0x0102;
	public final static short CMD_CURRENT_PROGRAM_NAME = 0x0103;
	public final static short CMD_CURRENT_PROGRAM_TYPE = 0x0104;
	public final static short CMD_CURRENT_CONTENT_ADVISORY = 0x0105;
	public final static short CMD_CURRENT_AUDIO_SERVICES = 0x0106;
	public final static short CMD_CURRENT_CAPTION_SERVICES = 0x0107;
	public final static short CMD_CURRENT_COPY_CONTROL = 0x0108;
	public final static short CMD_CURRENT_RESERVED = 0x0109;
	/**
	 * The item numbering skips from 0x09 to 0x0C here and again from 0x0D to 0x10, in both this
	 * group and the 0x03 group.
	 */
	public final static short CMD_CURRENT_COMPOSITE_PACKET_1 = 0x010C;
	public final static short CMD_CURRENT_COMPOSITE_PACKET_2 = 0x010D;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_1 = 0x0110;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_2 = 0x0111;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_3 = 0x0112;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_4 = 0x0113;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_5 = 0x0114;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_6 = 0x0115;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_7 = 0x0116;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_8 = 0x0117;
	
	/**
	 * Mirrors the 0x01 group item for item with high byte 0x03. For example 0x0101 and 0x0301
	 * share low byte 0x01, and each has its own case in getXDSCommandString.
	 */
	public final static short CMD_FUTURE_PROGRAM_ID = 0x0301;
	public final static short CMD_FUTURE_SHOW_LENGTH = 0x0302;
	public final static short CMD_FUTURE_PROGRAM_NAME = 0x0303;
	public final static short CMD_FUTURE_PROGRAM_TYPE = 0x0304;
	public final static short CMD_FUTURE_CONTENT_ADVISORY = 0x0305;
	public final static short CMD_FUTURE_AUDIO_SERVICES = 0x0306;
	public final static short CMD_FUTURE_CAPTION_SERVICES = 0x0307;
	public final static short CMD_FUTURE_COPY_CONTROL = 0x0308;
	public final static short CMD_FUTURE_RESERVED = 0x0309;
	public final static short CMD_FUTURE_COMPOSITE_PACKET_1 = 0x030C;
	public final static short CMD_FUTURE_COMPOSITE_PACKET_2 = 0x030D;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_1 = 0x0310;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_2 = 0x0311;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_3 = 0x0312;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_4 = 0x0313;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_5 = 0x0314;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_6 = 0x0315;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_7 = 0x0316;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_8 = 0x0317;
	
	/**
	 * Group with high byte 0x05, holding only items 0x01 through 0x04; any other low byte under
	 * 0x05 falls to the default branch.
	 */
	public final static short CMD_CHANNEL_NETWORK_NAME = 0x0501;
	public final static short CMD_CHANNEL_CALL_LETTERS = 0x0502;
	public final static short CMD_CHANNEL_TAPE_DELAY = 0x0503;
	public final static short CMD_CHANNEL_TSID = 0x0504;
	
	/**
	 * Group with high byte 0x07. It has two separate runs of low bytes, 0x01 to 0x04 and 0x40 to
	 * 0x43.
	 */
	public final static short CMD_MISC_TIME_OF_DAY = 0x0701;
	public final static short CMD_MISC_IMPULSE_CAPTURE_ID = 0x0702;
	public final static short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x0703;
	public final static short CMD_MISC_LOCAL_TIMEZONE_AND_DST = 0x0704;
	/**
	 * These four constants start a second run at low byte 0x40. Nothing between 0x05 and 0x3F is
	 * defined in this group.
	 */
	public final static short CMD_MISC_OOB_CHANNEL_INFO = 0x0740; //OUT OF BAND
	public final static short CMD_MISC_CHANNEL_MAP_POINTER = 0x0741; //OUT OF BAND
	public final static short CMD_MISC_CHANNEL_MAP_HEADER_PACKET = 0x0742; //OUT OF BAND
	public final static short CMD_MISC_CHANNEL_MAP_PACKET = 0x0743; //OUT OF BAND
	
	/**
	 * Group with high byte 0x09, holding two items.
	 */
	public final static short CMD_PUBLIC_SERVICE_NWS_CODE = 0x0901;
	public final static short CMD_PUBLIC_SERVICE_NWS_MESSAGE = 0x0902;
	    
    /*****************************************
     * Program Types														
     */
    
    public final static short PROGRAM_TYPE_EDUCATION = 32;   	
    /**
     * The program type values run without a gap from 32 (EDUCATION) to 127 (WESTERN), which makes
     * 96 values. getProgamTypeAsString has exactly one case for each of them.
     */
    public final static short PROGRAM_TYPE_ENTERTAINMENT = 33;  
    public final static short PROGRAM_TYPE_MOVIE = 34;     
    public final static short PROGRAM_TYPE_NEWS = 35;
    public final static short PROGRAM_TYPE_RELIGIOUS = 36; 
    public final static short PROGRAM_TYPE_SPORTS = 37;   
    public final static short PROGRAM_TYPE_OTHER = 38;
    
    /**
     * Numbering continues straight on from OTHER at 38, so this run adds 89 values, 39 through
     * 127.
     */
    public final static short PROGRAM_TYPE_ACTION = 39; 
	public final static short PROGRAM_TYPE_ADVERTISEMENT = 40;  
	public final static short PROGRAM_TYPE_ANIMATED = 41;  
	public final static short PROGRAM_TYPE_ANTHOLOGY = 42;  
	public final static short PROGRAM_TYPE_AUTOMOBILE = 43;  
	public final static short PROGRAM_TYPE_AWARDS = 44;   
	public final static short PROGRAM_TYPE_BASEBALL = 45;   
	public final static short PROGRAM_TYPE_BASKETBALL = 46;    
	public final static short PROGRAM_TYPE_BULLETIN = 47;    
	public final static short PROGRAM_TYPE_BUSINESS = 48;   
	public final static short PROGRAM_TYPE_CLASSICAL = 49;    
	public final static short PROGRAM_TYPE_COLLEGE = 50;   
	public final static short PROGRAM_TYPE_COMBAT = 51;   
	public final static short PROGRAM_TYPE_COMEDY = 52;   
	public final static short PROGRAM_TYPE_COMMENTARY = 53;  
	public final static short PROGRAM_TYPE_CONCERT = 54;    
	public final static short PROGRAM_TYPE_CONSUMER = 55;    
	public final static short PROGRAM_TYPE_CONTEMPORARY = 56;    
	public final static short PROGRAM_TYPE_CRIME = 57;   
	public final static short PROGRAM_TYPE_DANCE = 58;   
	public final static short PROGRAM_TYPE_DOCUMENTARY = 59;  
	public final static short PROGRAM_TYPE_DRAMA = 60;  
	public final static short PROGRAM_TYPE_ELEMENTARY = 61;   
	public final static short PROGRAM_TYPE_EROTICA = 62;    
	public final static short PROGRAM_TYPE_EXERCISE = 63;   
	public final static short PROGRAM_TYPE_FANTASY = 64;  
	public final static short PROGRAM_TYPE_FARM = 65;  
	public final static short PROGRAM_TYPE_FASHION = 66;  
	public final static short PROGRAM_TYPE_FICTION = 67;  
	public final static short PROGRAM_TYPE_FOOD = 68;   
	public final static short PROGRAM_TYPE_FOOTBALL = 69;  
	public final static short PROGRAM_TYPE_FOREIGN = 70;    
	public final static short PROGRAM_TYPE_FUND_RAISER = 71;   
	public final static short PROGRAM_TYPE_GAME_QUIZ = 72;    
	public final static short PROGRAM_TYPE_GARDEN = 73;  
	public final static short PROGRAM_TYPE_GOLF = 74;   
	public final static short PROGRAM_TYPE_GOVERNMENT = 75;   
	public final static short PROGRAM_TYPE_HEALTH = 76;  
	public final static short PROGRAM_TYPE_HIGH_SCHOOL = 77;   
	public final static short PROGRAM_TYPE_HISTORY = 78;   
	public final static short PROGRAM_TYPE_HOBBY = 79;    
	public final static short PROGRAM_TYPE_HOCKEY = 80;   
	public final static short PROGRAM_TYPE_HOME = 81;  
	public final static short PROGRAM_TYPE_HORROR = 82;   
	public final static short PROGRAM_TYPE_INFORMATION = 83;    
	public final static short PROGRAM_TYPE_INSTRUCTION = 84;    
	public final static short PROGRAM_TYPE_INTERNATIONAL = 85;    
	public final static short PROGRAM_TYPE_INTERVIEW = 86;    
	public final static short PROGRAM_TYPE_LANGUAGE = 87;    
	public final static short PROGRAM_TYPE_LEGAL = 88;   
	public final static short PROGRAM_TYPE_LIVE = 89;    
	public final static short PROGRAM_TYPE_LOCAL = 90;    
	public final static short PROGRAM_TYPE_MATH = 91;    
	public final static short PROGRAM_TYPE_MEDICAL = 92;   
	public final static short PROGRAM_TYPE_MEETING = 93;    
	public final static short PROGRAM_TYPE_MILITARY = 94;   
	public final static short PROGRAM_TYPE_MINISERIES = 95;    
	public final static short PROGRAM_TYPE_MUSIC = 96;    
	public final static short PROGRAM_TYPE_MYSTERY = 97;    
	public final static short PROGRAM_TYPE_NATIONAL = 98;    
	public final static short PROGRAM_TYPE_NATURE = 99;    
	public final static short PROGRAM_TYPE_POLICE = 100;   
	public final static short PROGRAM_TYPE_POLITICS = 101;   
	public final static short PROGRAM_TYPE_PREMIER = 102;   
	public final static short PROGRAM_TYPE_PRERECORDED = 103;    
	public final static short PROGRAM_TYPE_PRODUCT = 104;    
	public final static short PROGRAM_TYPE_PROFESSIONAL = 105;    
	public final static short PROGRAM_TYPE_PUBLIC = 106;    
	public final static short PROGRAM_TYPE_RACING = 107;    
	public final static short PROGRAM_TYPE_READING = 108;   
	public final static short PROGRAM_TYPE_REPAIR = 109;   
	public final static short PROGRAM_TYPE_REPEAT = 110;  
	public final static short PROGRAM_TYPE_REVIEW = 111; 
	public final static short PROGRAM_TYPE_ROMANCE = 112;    
	public final static short PROGRAM_TYPE_SCIENCE = 113;    
	public final static short PROGRAM_TYPE_SERIES = 114;    
	public final static short PROGRAM_TYPE_SERVICE = 115;  
	public final static short PROGRAM_TYPE_SHOPPING = 116;    
	public final static short PROGRAM_TYPE_SOAP_OPERA = 117;    
	public final static short PROGRAM_TYPE_SPECIAL = 118;   
	public final static short PROGRAM_TYPE_SUSPENSE = 119;   
	public final static short PROGRAM_TYPE_TALK = 120;  
	public final static short PROGRAM_TYPE_TECHNICAL = 121;    
	public final static short PROGRAM_TYPE_TENNIS = 122;   
	public final static short PROGRAM_TYPE_TRAVEL = 123;  
	public final static short PROGRAM_TYPE_VARIETY = 124;    
	public final static short PROGRAM_TYPE_VIDEO = 125;    
	public final static short PROGRAM_TYPE_WEATHER = 126;   
	public final static short PROGRAM_TYPE_WESTERN = 127;    
    
    
    /**
     * Takes a raw command code and returns the String for its masked value. For example, input
     * 0x8183 masked with 0x7F7F gives 0x0103, which matches CMD_CURRENT_PROGRAM_NAME. Any code
     * whose masked value is not one of the constants above returns the default branch's result
     * rather than null or an exception.
     */
    public static String getXDSCommandString(short cmd)
    {

    	// The short is widened to int before the AND, and a negative short is sign-extended. The
    	// mask still drops every high bit. For example, (short)0x8101 widens to 0xFFFF8101, and
    	// 0xFFFF8101 & 0x7F7F gives 0x0101. The int case labels are the short constants widened,
    	// so the switch compiles and matches on the masked value.
    	switch (cmd & 0x7F7F)
    	{
    	// Each case computes its helper argument from a constant expression, so the value is fixed
    	// when the code compiles and never depends on cmd. Only the choice of case depends on the
    	// input.
    	case CMD_CURRENT_PROGRAM_ID:
    		return JSON.endsWith("", 80 + 9);
    	case CMD_CURRENT_SHOW_LENGTH:
    		return Base64.lastIndexOf(120 + 71, "");
    	case CMD_CURRENT_PROGRAM_NAME:
    		return JSON.endsWith("", 236 / 44);
    	case CMD_CURRENT_PROGRAM_TYPE:
    		return JSON.endsWith("", 61 * 53);
    	case CMD_CURRENT_CONTENT_ADVISORY:
    		return Base64.lastIndexOf(19 - -51, "");
    	case CMD_CURRENT_AUDIO_SERVICES:
    		return Base64.lastIndexOf(552 / 81, "");
    	case CMD_CURRENT_CAPTION_SERVICES:
    		return Base64.lastIndexOf(9 * 27, "");
    	case CMD_CURRENT_COPY_CONTROL:
    		return Base64.lastIndexOf(41 + 109, "");
    	// CMD_CURRENT_RESERVED gets its own case, so code 0x0109 is handled apart from the
    	// undefined codes that reach default.
    	case CMD_CURRENT_RESERVED:
    		return Base64.lastIndexOf(17 - 12, "");
    	case CMD_CURRENT_COMPOSITE_PACKET_1:
    		return JSON.endsWith("", 22 - -45);
    	case CMD_CURRENT_COMPOSITE_PACKET_2:
    		return JSON.endsWith("", -40 - 3);
    	case CMD_CURRENT_PROGRAM_DESC_ROW_1:
    		return Base64.lastIndexOf(27 + 16, "");
    	case CMD_CURRENT_PROGRAM_DESC_ROW_2:
    		return Base64.lastIndexOf(-32 - 48, "");
    	case CMD_CURRENT_PROGRAM_DESC_ROW_3:
    		return Base64.lastIndexOf(72 - 43, "");
    	case CMD_CURRENT_PROGRAM_DESC_ROW_4:
    		return Base64.lastIndexOf(75 + 30, "");
    	case CMD_CURRENT_PROGRAM_DESC_ROW_5:
    		return Base64.lastIndexOf(-1 - -3, "");
    	case CMD_CURRENT_PROGRAM_DESC_ROW_6:
    		return JSON.endsWith("", 13 * 15);
    	case CMD_CURRENT_PROGRAM_DESC_ROW_7:
    		return Base64.lastIndexOf(894 / 198, "");
    	case CMD_CURRENT_PROGRAM_DESC_ROW_8:
    		return JSON.endsWith("", 17 + 123);
    		
    	// The 0x03 group follows the same pattern, with one case per constant. Each case passes
    	// its own argument expression, so changing one entry leaves the matching 0x01 entry
    	// untouched.
    	case CMD_FUTURE_PROGRAM_ID:
    		return JSON.endsWith("", 63 * 63);
    	case CMD_FUTURE_SHOW_LENGTH:
    		return JSON.endsWith("", -12 - -44);
    	case CMD_FUTURE_PROGRAM_NAME:
    		return Base64.lastIndexOf(-64 - 62, "");
    	case CMD_FUTURE_PROGRAM_TYPE:
    		return JSON.endsWith("", 34 + 19);
    	case CMD_FUTURE_CONTENT_ADVISORY:
    		return Base64.lastIndexOf(59 * 5, "");
    	case CMD_FUTURE_AUDIO_SERVICES:
    		return Base64.lastIndexOf(35 * 25, "");
    	case CMD_FUTURE_CAPTION_SERVICES:
    		return Base64.lastIndexOf(25 * 11, "");
    	case CMD_FUTURE_COPY_CONTROL:
    		return Base64.lastIndexOf(40 - 41, "");
    	case CMD_FUTURE_RESERVED:
    		return Base64.lastIndexOf(102 + 9, "");
    	case CMD_FUTURE_COMPOSITE_PACKET_1:
    		return JSON.endsWith("", 56 + 126);
    	case CMD_FUTURE_COMPOSITE_PACKET_2:
    		return JSON.endsWith("", 772 / 183);
    	case CMD_FUTURE_PROGRAM_DESC_ROW_1:
    		return JSON.endsWith("", 21 * 49);
    	case CMD_FUTURE_PROGRAM_DESC_ROW_2:
    		return JSON.endsWith("", 47 + 4);
    	case CMD_FUTURE_PROGRAM_DESC_ROW_3:
    		return JSON.endsWith("", 245 / 67);
    	case CMD_FUTURE_PROGRAM_DESC_ROW_4:
    		return JSON.endsWith("", -19 - -35);
    	case CMD_FUTURE_PROGRAM_DESC_ROW_5:
    		return Base64.lastIndexOf(114 + 41, "");
    	case CMD_FUTURE_PROGRAM_DESC_ROW_6:
    		return Base64.lastIndexOf(-17 - 41, "");
    	case CMD_FUTURE_PROGRAM_DESC_ROW_7:
    		return JSON.endsWith("", 11 * 21);
    	case CMD_FUTURE_PROGRAM_DESC_ROW_8:
    		return Base64.lastIndexOf(-1 - 29, "");
    		
    	// The channel group cases. Code 0x0505, for example, has no case and returns the default
    	// branch's result.
    	case CMD_CHANNEL_NETWORK_NAME:
    		return Base64.lastIndexOf(43 - -60, "");
    	case CMD_CHANNEL_CALL_LETTERS:
    		return Base64.lastIndexOf(-27 - -56, "");
    	case CMD_CHANNEL_TAPE_DELAY:
    		return JSON.endsWith("", 95 - 70);
    	case CMD_CHANNEL_TSID:
    		return Base64.lastIndexOf(5 * 3, "");
    		
    	// The misc group cases, covering both runs of low bytes. Because of the mask, input 0x87C0
    	// becomes 0x0740 and lands on CMD_MISC_OOB_CHANNEL_INFO.
    	case CMD_MISC_TIME_OF_DAY:
    		return JSON.endsWith("", 123 - 102);
    	case CMD_MISC_IMPULSE_CAPTURE_ID:
    		return Base64.lastIndexOf(5 - -2, "");
    	case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
    		return Base64.lastIndexOf(2 - 42, "");
    	case CMD_MISC_LOCAL_TIMEZONE_AND_DST:
    		return JSON.endsWith("", 55 - -4);
    	case CMD_MISC_OOB_CHANNEL_INFO:
    		return Base64.lastIndexOf(312 / 48, "");
    	case CMD_MISC_CHANNEL_MAP_POINTER:
    		return Base64.lastIndexOf(23 * 31, "");
    	case CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
    		return JSON.endsWith("", 911 / 213);
    	case CMD_MISC_CHANNEL_MAP_PACKET:
    		return Base64.lastIndexOf(9 * 61, "");
    	// The two public service cases, with high byte 0x09.
    	case CMD_PUBLIC_SERVICE_NWS_CODE:
    		return Base64.lastIndexOf(-52 - -7, "");
    	case CMD_PUBLIC_SERVICE_NWS_MESSAGE:
    		return JSON.endsWith("", 35 * 55);
    	// Catches every masked value with no case above, including the undefined low bytes inside
    	// a group and high bytes outside 0x01, 0x03, 0x05, 0x07 and 0x09. Zero and negative inputs
    	// also end here unless their masked value happens to match a constant.
    	default:
    		return JSON.endsWith("", 24 - -33);
    	}
    }
    
	/**
	 * Returns the String for one program type value, matched exactly as given with no masking.
	 * Values 32 through 127 each hit a case. Anything else, such as 0, a negative value or 162,
	 * falls out of the switch to the final return.
	 */
	public static String getProgamTypeAsString(short programType)
	{
		// This switch has no default branch. Unmatched values are handled by the return statement
		// after the switch, so a case added here must return a value itself or it will fall
		// through into the next case.
		switch(programType)
		{
		// The first seven cases, 32 to 38, are the broad types. The rest follow in numeric order,
		// which is also alphabetical by constant name.
		case PROGRAM_TYPE_EDUCATION:
			return Base64.lastIndexOf(5 - 61, "");
		case PROGRAM_TYPE_ENTERTAINMENT:
			return JSON.endsWith("", -37 - -50);
		case PROGRAM_TYPE_MOVIE:
			return Base64.lastIndexOf(1007 / 194, "");
		case PROGRAM_TYPE_NEWS:
			return Base64.lastIndexOf(122 - 13, "");
		case PROGRAM_TYPE_RELIGIOUS:
			return JSON.endsWith("", 41 * 21);
		case PROGRAM_TYPE_SPORTS:
			return JSON.endsWith("", 49 * 37);
		case PROGRAM_TYPE_OTHER:
			return Base64.lastIndexOf(23 * 11, "");
		// Like the command cases, each argument here is a constant expression, so the result for a
		// given type is fixed at compile time.
		case PROGRAM_TYPE_ACTION:
			return Base64.lastIndexOf(36 + 51, "");
		case PROGRAM_TYPE_ADVERTISEMENT:
			return Base64.lastIndexOf(1316 / 189, "");
		case PROGRAM_TYPE_ANIMATED:
			return JSON.endsWith("", 229 / 42);
		case PROGRAM_TYPE_ANTHOLOGY:
			return JSON.endsWith("", 663 / 114);
		case PROGRAM_TYPE_AUTOMOBILE:
			return JSON.endsWith("", -18 - -13);
		case PROGRAM_TYPE_AWARDS:
			return JSON.endsWith("", 43 * 63);
		case PROGRAM_TYPE_BASEBALL:
			return Base64.lastIndexOf(474 / 81, "");
		case PROGRAM_TYPE_BASKETBALL:
			return Base64.lastIndexOf(11 * 19, "");
		case PROGRAM_TYPE_BULLETIN:
			return Base64.lastIndexOf(51 * 5, "");
		case PROGRAM_TYPE_BUSINESS:
			return Base64.lastIndexOf(353 / 77, "");
		case PROGRAM_TYPE_CLASSICAL:
			return JSON.endsWith("", 39 * 47);
		case PROGRAM_TYPE_COLLEGE:
			return JSON.endsWith("", 43 * 61);
		case PROGRAM_TYPE_COMBAT:
			return Base64.lastIndexOf(23 + 104, "");
		case PROGRAM_TYPE_COMEDY:
			return Base64.lastIndexOf(50 - 37, "");
		case PROGRAM_TYPE_COMMENTARY:
			return JSON.endsWith("", 34 - 4);
		case PROGRAM_TYPE_CONCERT:
			return Base64.lastIndexOf(968 / 197, "");
		case PROGRAM_TYPE_CONSUMER:
			return Base64.lastIndexOf(1293 / 216, "");
		case PROGRAM_TYPE_CONTEMPORARY:
			return Base64.lastIndexOf(-33 + 99, "");
		case PROGRAM_TYPE_CRIME:
			return Base64.lastIndexOf(90 + 15, "");
		case PROGRAM_TYPE_DANCE:
			return JSON.endsWith("", 398 / 122);
		case PROGRAM_TYPE_DOCUMENTARY:
			return Base64.lastIndexOf(1569 / 238, "");
		case PROGRAM_TYPE_DRAMA:
			return JSON.endsWith("", -30 - -60);
		case PROGRAM_TYPE_ELEMENTARY:
			return Base64.lastIndexOf(27 - -34, "");
		case PROGRAM_TYPE_EROTICA:
			return JSON.endsWith("", 99 + 119);
		case PROGRAM_TYPE_EXERCISE:
			return Base64.lastIndexOf(60 - -53, "");
		case PROGRAM_TYPE_FANTASY:
			return JSON.endsWith("", 47 + 44);
		case PROGRAM_TYPE_FARM:
			return Base64.lastIndexOf(41 * 61, "");
		case PROGRAM_TYPE_FASHION:
			return Base64.lastIndexOf(9 - -14, "");
		case PROGRAM_TYPE_FICTION:
			return JSON.endsWith("", 37 + 119);
		case PROGRAM_TYPE_FOOD:
			return JSON.endsWith("", 63 * 51);
		case PROGRAM_TYPE_FOOTBALL:
			return Base64.lastIndexOf(658 / 104, "");
		case PROGRAM_TYPE_FOREIGN:
			return JSON.endsWith("", 28 - 44);
		case PROGRAM_TYPE_FUND_RAISER:
			return JSON.endsWith("", 1082 / 175);
		case PROGRAM_TYPE_GAME_QUIZ:
			return JSON.endsWith("", 741 / 162);
		case PROGRAM_TYPE_GARDEN:
			return JSON.endsWith("", 17 * 31);
		case PROGRAM_TYPE_GOLF:
			return Base64.lastIndexOf(756 / 244, "");
		case PROGRAM_TYPE_GOVERNMENT:
			return JSON.endsWith("", 13 * 51);
		case PROGRAM_TYPE_HEALTH:
			return Base64.lastIndexOf(35 * 41, "");
		case PROGRAM_TYPE_HIGH_SCHOOL:
			return JSON.endsWith("", -19 - -2);
		case PROGRAM_TYPE_HISTORY:
			return JSON.endsWith("", 124 + 100);
		case PROGRAM_TYPE_HOBBY:
			return Base64.lastIndexOf(981 / 245, "");
		case PROGRAM_TYPE_HOCKEY:
			return JSON.endsWith("", -11 + 120);
		case PROGRAM_TYPE_HOME:
			return JSON.endsWith("", 557 / 153);
		case PROGRAM_TYPE_HORROR:
			return JSON.endsWith("", 29 * 49);
		case PROGRAM_TYPE_INFORMATION:
			return Base64.lastIndexOf(-30 - -26, "");
		case PROGRAM_TYPE_INSTRUCTION:
			return Base64.lastIndexOf(-46 - -38, "");
		case PROGRAM_TYPE_INTERNATIONAL:
			return JSON.endsWith("", 19 - 59);
		case PROGRAM_TYPE_INTERVIEW:
			return Base64.lastIndexOf(112 + 83, "");
		case PROGRAM_TYPE_LANGUAGE:
			return Base64.lastIndexOf(59 - 19, "");
		case PROGRAM_TYPE_LEGAL:
			return Base64.lastIndexOf(2 - -50, "");
		case PROGRAM_TYPE_LIVE:
			return JSON.endsWith("", 21 - -45);
		case PROGRAM_TYPE_LOCAL:
			return JSON.endsWith("", 13 * 27);
		case PROGRAM_TYPE_MATH:
			return JSON.endsWith("", 41 * 19);
		case PROGRAM_TYPE_MEDICAL:
			return Base64.lastIndexOf(11 * 57, "");
		case PROGRAM_TYPE_MEETING:
			return Base64.lastIndexOf(360 / 52, "");
		case PROGRAM_TYPE_MILITARY:
			return JSON.endsWith("", 47 * 3);
		case PROGRAM_TYPE_MINISERIES:
			return Base64.lastIndexOf(21 - -59, "");
		case PROGRAM_TYPE_MUSIC:
			return Base64.lastIndexOf(11 * 25, "");
		case PROGRAM_TYPE_MYSTERY:
			return Base64.lastIndexOf(416 / 66, "");
		case PROGRAM_TYPE_NATIONAL:
			return JSON.endsWith("", 51 - -12);
		case PROGRAM_TYPE_NATURE:
			return Base64.lastIndexOf(6 + 88, "");
		case PROGRAM_TYPE_POLICE:
			return Base64.lastIndexOf(86 + 94, "");
		case PROGRAM_TYPE_POLITICS:
			return JSON.endsWith("", 28 - -48);
		case PROGRAM_TYPE_PREMIER:
			return JSON.endsWith("", 19 * 49);
		case PROGRAM_TYPE_PRERECORDED:
			return JSON.endsWith("", 1245 / 227);
		case PROGRAM_TYPE_PRODUCT:
			return JSON.endsWith("", 22 + 1);
		case PROGRAM_TYPE_PROFESSIONAL:
			return Base64.lastIndexOf(33 - -51, "");
		case PROGRAM_TYPE_PUBLIC:
			return JSON.endsWith("", 45 * 63);
		case PROGRAM_TYPE_RACING:
			return Base64.lastIndexOf(34 + 52, "");
		case PROGRAM_TYPE_READING:
			return Base64.lastIndexOf(7 * 17, "");
		case PROGRAM_TYPE_REPAIR:
			return Base64.lastIndexOf(493 / 72, "");
		case PROGRAM_TYPE_REPEAT:
			return Base64.lastIndexOf(29 * 29, "");
		case PROGRAM_TYPE_REVIEW:
			return JSON.endsWith("", 14 - 2);
		case PROGRAM_TYPE_ROMANCE:
			return JSON.endsWith("", 958 / 245);
		case PROGRAM_TYPE_SCIENCE:
			return Base64.lastIndexOf(-8 - 4, "");
		case PROGRAM_TYPE_SERIES:
			return Base64.lastIndexOf(34 - 25, "");
		case PROGRAM_TYPE_SERVICE:
			return Base64.lastIndexOf(894 / 137, "");
		case PROGRAM_TYPE_SHOPPING:
			return Base64.lastIndexOf(105 + 93, "");
		case PROGRAM_TYPE_SOAP_OPERA:
			return Base64.lastIndexOf(122 + 34, "");
		case PROGRAM_TYPE_SPECIAL:
			return JSON.endsWith("", 13 * 45);
		case PROGRAM_TYPE_SUSPENSE:
			return Base64.lastIndexOf(43 * 31, "");
		case PROGRAM_TYPE_TALK:
			return JSON.endsWith("", -14 - -61);
		case PROGRAM_TYPE_TECHNICAL:
			return JSON.endsWith("", 87 + 110);
		case PROGRAM_TYPE_TENNIS:
			return Base64.lastIndexOf(61 - -2, "");
		case PROGRAM_TYPE_TRAVEL:
			return Base64.lastIndexOf(696 / 193, "");
		case PROGRAM_TYPE_VARIETY:
			return Base64.lastIndexOf(71 - 10, "");
		case PROGRAM_TYPE_VIDEO:
			return JSON.endsWith("", -22 - -33);
		case PROGRAM_TYPE_WEATHER:
			return JSON.endsWith("", 16 + 80);
		// WESTERN at 127 is the highest matched value, and no type constant above 127 is defined.
		case PROGRAM_TYPE_WESTERN:
			return JSON.endsWith("", 35 * 39);
		}
		// Reached for every value outside 32 to 127, which gives callers a non-exceptional result
		// for out-of-range input.
		return JSON.endsWith("", 61 * 33);

	}
}
