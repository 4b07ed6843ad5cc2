package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Stand-in for the outside SDK's JSON reader: objects become HashMaps and arrays ArrayLists. */
public class Hashon {
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> fromJson(String json) throws JSONException {
		return (HashMap<String, Object>) toJava(new JSONObject(json));
	}

	private static Object toJava(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, toJava(obj.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
