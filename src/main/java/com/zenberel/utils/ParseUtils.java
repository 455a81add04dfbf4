package com.zenberel.utils;

import org.json.JSONObject;

/**
 * Lenient conversions of values read from JSON.
 */
public class ParseUtils {

	private ParseUtils() {
	}

	/**
	 * Booleans as they are, numbers are true unless 0, strings "true" or a non-zero number are true.
	 */
	public static boolean objToBoolean(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		}
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue() != 0;
		}
		if (obj instanceof String) {
			String s = ((String) obj).trim();
			if (s.equalsIgnoreCase("true")) {
				return true;
			}
			try {
				return Double.parseDouble(s) != 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Null, JSONObject.NULL and "null" give "".
	 */
	public static String objToStr(Object obj) {
		if (obj == null || obj == JSONObject.NULL) {
			return "";
		}
		String s = obj.toString();
		return "null".equals(s) ? "" : s;
	}
}
