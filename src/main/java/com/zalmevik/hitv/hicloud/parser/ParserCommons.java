/*
 * Shared base for the parsers, holding tag-name constants and small converters from text.
 * getString maps null to "" and trims, so " 12 " becomes "12". getInt, getLong and getDouble pass
 * the text straight to the matching parse method, which throws on null or non-numeric input.
 */
package com.zalmevik.hitv.hicloud.parser;

class ParserCommons {
	protected static final String responseTag = "response";
	protected static final String resultcodeTag = "resultcode";
	protected static final String errorcodeTag = "errorcode";
	protected static final String errordescTag = "errordesc";
	
	public static String getString(String value) {
		return value == null ? "" : value.trim();
	}
	
	public static int getInt(String value) {

		return Integer.parseInt(value);
	}
	
	public static long getLong(String value) {

		return Long.parseLong(value);
	}
	
	
	public static double getDouble(String value) {
		return Double.parseDouble(value);
	}
}
