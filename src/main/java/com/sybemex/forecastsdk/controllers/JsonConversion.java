/*
 * Writes JSON text by hand from HashMaps, JSONObjects, JSONArrays and Lists, following nested
 * containers by recursion through the same four methods. Each method walks its entries, drops null
 * ones, puts a comma before every entry written after the first, and chooses the output form by
 * the value's type. Containers recurse, strings are escaped by sanitizeJsonString and quoted,
 * Booleans and Numbers use their own text, JSONObject.NULL becomes a bare null, and any other
 * value is quoted as its escaped text. No state is shared between calls.
 */
package com.sybemex.forecastsdk.controllers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods converting JSON to string representation
 *
 */
class JsonConversion {

	public static String hashMaptToString(HashMap<String, Object> hashMap) {
		// The result starts as the opening brace alone, so a length above one means an entry is
		// already written. An empty map, or one holding only nulls, returns {}.
		String result = "{";
		// Entries come out in the map's iteration order, which a HashMap does not tie to insertion
		// order.
		for (Iterator<String> iterator = hashMap.keySet().iterator(); iterator.hasNext(); ) {
			String key = iterator.next();
			Object value = hashMap.get(key);
				if (value != null) {
					// A comma goes before each entry written after the first, so a skipped null
					// leaves none behind; the same is done in every method here.
					if (result.length() > 1)
						result += ",";
					// Keys are escaped like values and followed by a spaced colon, so a map of a=1
					// and b="x" gives {"a" : 1,"b" : "x"} in some order.
					result += "\"" + sanitizeJsonString(key) + "\" : ";
					if (value instanceof JSONArray) {
						result += jsonArrayToString((JSONArray)value);
					}
					else if (value instanceof List) {
						result += listToString((List)value);
					}
					else if (value instanceof JSONObject) {
						result += jsonObjectToString((JSONObject)value);
					} else if (value instanceof HashMap) {
						result += hashMaptToString((HashMap)value);
					} else if (value instanceof String) {
						result += "\"" + sanitizeJsonString((String) value) + "\"";
					} else if (value instanceof Boolean) {
						result += value.toString();
					} else if (value instanceof Number) {
						result += value.toString();
					} else if (value == JSONObject.NULL) {
						result += "null";
					} else {
						// Any other type is written as its text, as org.json writes it.
						result += "\"" + sanitizeJsonString(value.toString()) + "\"";
					}
				}
		}
		result += "}";
		return result;
	}

	public static String jsonArrayToString(JSONArray jsonArray) {
		String result = "[";
		// The element count comes from size() when the array object is also a List, otherwise from
		// length().
		int count = jsonArray instanceof List ? ((List)jsonArray).size():jsonArray.length();
		for (int i = 0; i < count; i++) {
			Object o = null;
			try {
				o = jsonArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// o is still null only when get threw; the stack trace is printed and the element is
			// dropped, so the array just gets shorter.
			if (o == null)
				continue;
			if (result.length() > 1)
				result += ",";
			if (o instanceof JSONArray) {
				result += jsonArrayToString((JSONArray)o);
			}
			else if (o instanceof List) {
				result += listToString((List)o);
			}
			else if (o instanceof JSONObject) {
				result += jsonObjectToString((JSONObject)o);
			} else if (o instanceof HashMap) {
				result += hashMaptToString((HashMap)o);
			} else if (o instanceof String) {
				result += "\"" + sanitizeJsonString((String) o) + "\"";
			} else if (o instanceof Boolean) {
				result += o.toString();
			} else if (o instanceof Number) {
				result += o.toString();
			} else if (o == JSONObject.NULL) {
				result += "null";
			} else {
				result += "\"" + sanitizeJsonString(o.toString()) + "\"";
			}
		}
		result += "]";
		return result;
	}

	public static String jsonObjectToString(JSONObject jsonObject) {
		Object o;
		String result = "{";

		// Keys follow the order the JSONObject's own iterator gives.
		for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
			String key = iterator.next();
			o = null;
			try {
				o = jsonObject.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A key whose lookup threw leaves o null and is left out of the output entirely.
			if (o != null) {
				if (result.length() > 1)
					result += ",";
				result += "\"" + sanitizeJsonString(key) + "\" : ";
				if (o instanceof JSONArray) {
					result += jsonArrayToString((JSONArray)o);
				}
				else if (o instanceof List) {
					result += listToString((List)o);
				}
				else if (o instanceof JSONObject) {
					result += jsonObjectToString((JSONObject)o);
				} else if (o instanceof HashMap) {
					result += hashMaptToString((HashMap)o);
				} else if (o instanceof String) {
					result += "\"" + sanitizeJsonString((String) o)  + "\"";
				} else if (o instanceof Boolean) {
					result += o.toString();
				} else if (o instanceof Number) {
					result += o.toString();
				} else if (o == JSONObject.NULL) {
					result += "null";
				} else {
					result += "\"" + sanitizeJsonString(o.toString()) + "\"";
				}
			}
		}
		result += "}";
		return result;
	}

	public static String listToString(List list) {
		int count = list.size();
		String result = "[";
		for (int i = 0; i < count; i++) {
			// Null list entries are skipped rather than written as null, so [1, null, 2] becomes
			// [1,2].
			Object o = list.get(i);
			if (o == null)
				continue;
			if (result.length() > 1)
				result += ",";
			if (o instanceof JSONArray) {
				result += jsonArrayToString((JSONArray)o);
			}
			else if (o instanceof List) {
				result += listToString((List)o);
			}
			else if (o instanceof JSONObject) {
				result += jsonObjectToString((JSONObject)o);
			} else if (o instanceof HashMap) {
				result += hashMaptToString((HashMap)o);
			} else if (o instanceof String) {
				result += "\"" + sanitizeJsonString((String) o) + "\"";
			} else if (o instanceof Boolean) {
				result += o.toString();
			} else if (o instanceof Number) {
				result += o.toString();
			} else if (o == JSONObject.NULL) {
				result += "null";
			} else {
				result += "\"" + sanitizeJsonString(o.toString()) + "\"";
			}
		}
		result += "]";
		return result;
	}

	/**
	 * Escapes what a JSON string may not hold as it is: the double quote, the backslash and the
	 * control characters. Example: say "hi" becomes say \"hi\", and a\b becomes a\\b.
	 */
	public static String sanitizeJsonString(String jsonString) {
		StringBuilder result = new StringBuilder();
		for (char c : jsonString.toCharArray()) {
			if (c == '"' || c == '\\')
				result.append('\\').append(c);
			else if (c < 0x20)
				result.append(String.format(Locale.US, "\\u%04x", (int) c));
			else
				result.append(c);
		}
		return result.toString();
	}
}
