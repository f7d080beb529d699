/*
 * Gives the installation a stable id. The constructor reads it from a private preferences file or,
 * on first run, makes a random UUID and stores it there. md5UUID then turns that id into
 * fixed-length hex, and every instance on the same install reads the same stored value.
 */
package com.oblania.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/** An id for this installation, made once and kept in preferences. */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	private final String uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// The id is written only when none was found, so every later run returns the first id
			// made.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		uuid = id;
	}

	/** The id as 32 hex digits of its MD5. */
	public String md5UUID() {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(uuid.getBytes(StandardCharsets.UTF_8));
			// Sign 1 keeps the number non-negative, and %032x pads with leading zeros, so a digest
			// whose first byte is 0x00 still gives 32 digits instead of 30.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			return uuid;
		}
	}
}
