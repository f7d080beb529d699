/*
 * Stores values with Java serialization, one file per key under cacheDir/ACache. put overwrites
 * the file, getAsObject deserializes it, and the typed getters narrow that result, turning a
 * missing or wrongly typed value into null or an empty JSON value.
 */
package com.oblania.app.tools;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A key-value cache kept as files, one a key, in the app's cache dir. */
public class ACache {
	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static ACache get(Context context) {
		File dir = new File(context.getCacheDir(), "ACache");
		// mkdirs creates the dir if it is missing and does nothing if it exists; every get returns
		// a new ACache over the same dir, so all instances share the same data.
		dir.mkdirs();
		return new ACache(dir);
	}

	public void put(String key, String value) {
		// The cast picks the Serializable overload; without it this call would resolve to itself
		// and recurse.
		put(key, (Serializable) value);
	}

	public void put(String key, Serializable value) {
		// The key is used as the file name as it stands, and opening the file truncates any old
		// value. An IOException is printed and not rethrown, so put never throws.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
			out.writeObject(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The value under key, or null when there is none or it can't be read. */
	public Object getAsObject(String key) {
		File file = new File(dir, key);
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getAsString(String key) {
		Object value = getAsObject(key);
		// A value stored as another type, such as a number, reads as null here.
		return value instanceof String ? (String) value : null;
	}

	/** The JSON under key, empty when there is none: the list screens read it before any login. */
	public JSONArray getAsJSONArray(String key) {
		try {
			String json = getAsString(key);
			// Stored text that isn't a JSON array also gives an empty array, through the catch,
			// not an exception.
			return json == null ? new JSONArray() : new JSONArray(json);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	public JSONObject getAsJSONObject(String key) {
		try {
			String json = getAsString(key);
			// The same fallbacks as getAsJSONArray: no value or unparsable text gives an empty
			// object.
			return json == null ? new JSONObject() : new JSONObject(json);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
