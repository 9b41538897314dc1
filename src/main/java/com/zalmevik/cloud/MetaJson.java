package com.zalmevik.cloud;

import org.json.JSONObject;

public class MetaJson {
	private static final String NAME = "name";
	public String mName;

	/**
	 * Returns null if the value cannot be put.
	 */
	public static String createJson(String name) {
		JSONObject json = new JSONObject();
		try {
			json.put(NAME, name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}
	
	public static String createJson(String key, String value) {
		JSONObject json = new JSONObject();
		try {
			json.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}

	/**
	 * Fills meta in place and returns it. Returns null if the text is not JSON or has no "name",
	 * and meta may then be left unchanged.
	 */
	public static MetaJson fromJson(String jsonData, MetaJson meta) {
		try {
			JSONObject json = new JSONObject(jsonData);
			meta.mName = json.getString(NAME);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return meta;
	}
	
	/**
	 * Falls back to "Unknown" on unparsable text or a missing "name" key, so it never returns null
	 * for that reason.
	 */
	public static String getName(String jsonMetadata) {
		String name = "Unknown";
		try {
			JSONObject json = new JSONObject(jsonMetadata);
			name = json.getString(NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}
}
