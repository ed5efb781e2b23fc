/*
 * Static helpers that read one key from a json-simple JSONObject and coerce the value to a
 * requested type. Each falls back to a default (false for booleans, an empty object for objects)
 * when the object is null, the key is absent, the value has another type, or a numeric string
 * fails to parse.
 */
package com.tellenix.purejava;

import java.math.BigDecimal;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonUtil {
	public static boolean getBoolean(JSONObject obj, String key) {
		Object value = obj == null ? null : obj.get(key);
		// Only a real Boolean true gives true; the string "true" gives false.
		return value instanceof Boolean && ((Boolean)value).booleanValue();
	}
	
	public static String getString(JSONObject obj, String key, String def) {
		Object value = obj == null ? null : obj.get(key);
		// Numbers and booleans come back through toString, while nested objects and arrays give
		// def.
		return value == null || value instanceof JSONObject || value instanceof JSONArray ? def : value.toString();
	}

	public static long getLong(JSONObject obj, String key, long def) {
		try {
			Object value = obj == null ? null : obj.get(key);
			// Rounds half up: 2.5 gives 3 and -2.5 gives -2.
			if (value instanceof Double) {
	  		  double xDouble = ((Double) value).doubleValue();
	  		  return Math.round(xDouble);
	  		  	}
	  		else if (value instanceof Number) {
	  		  return ((Number) value).longValue();
	  		}
	  		else if (value instanceof String) {
	  			String xString = (String) value;
		  		double xDouble = Double.valueOf(xString);
		  		return Math.round(xDouble);
	  		}
		} catch (NumberFormatException e) {}
		return def;
	}
	
	
	
	public static double getDouble(JSONObject obj, String key, double def) {
		try {
			Object value = obj == null ? null : obj.get(key);
			if (value instanceof Number) {
	  		  return ((Number) value).doubleValue();
	  		}
	  		else if (value instanceof String) {
	  			String xString = (String) value;
		  		return Double.valueOf(xString);
	  		}
		} catch (NumberFormatException e) {}
		return def;
	}
	
	public static BigDecimal getBigDecimal(JSONObject obj, String key, double def) {
		// new BigDecimal(double) keeps the exact binary value, so a def of 0.1 becomes a long
		// expansion rather than 0.1, unlike the Double branch below.
		return getBigDecimal(obj, key, new BigDecimal(def));
	}
	
	public static BigDecimal getBigDecimal(JSONObject obj, String key, BigDecimal def) {
		try {
			Object value = obj == null ? null : obj.get(key);
			// BigDecimal.valueOf goes through the double's shortest decimal form, so 0.1 gives
			// exactly 0.1, the same as the string "0.1".
			if (value instanceof Double) {
				Double xDouble = (Double) value;
	  		    return BigDecimal.valueOf(xDouble.doubleValue());
	  		  }
	  		else if (value instanceof Number) {
	  		  // Other Number types go through longValue, so any fractional part is dropped.
	  		  return new BigDecimal(((Number) value).longValue());
	  		}
	  		else if (value instanceof String) {
	  			String xString = (String) value;
		  		return new BigDecimal(xString);
	  		}
		} catch (NumberFormatException e) {}
		return def;
	}
	
	public static JSONObject getObject(JSONObject json, String key) {
		Object value = json == null ? null : json.get(key);
		// Returns a fresh empty object instead of null, so lookups can be chained without null
		// checks.
		return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
	}
}
