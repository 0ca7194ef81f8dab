/*
 * Keeps the notepad window's state in a java.util.Properties map backed by one file at a fixed
 * path. Ready() must run before any Read or Write call, because the map is null until then and
 * again after EndReady(). Writes only change the map; nothing reaches the disk until
 * CommitWrite(). Numbers and booleans are stored as their String.valueOf text and parsed back on
 * read.
 */
package com.almero.app.aotnotepad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The state file of the notepad window: keys and values as plain text. Ready() loads the file
 * where there is one, the Write methods set values and CommitWrite() writes them all. A null
 * string is not stored, so it reads back as the default.
 */
class TextPref {
	private final String mPath;
	private Properties mProps = null;

	TextPref(String path) {
		mPath = path;
	}

	static boolean isExist(String path) {
		return new File(path).isFile();
	}

	/**
	 * Always starts from an empty map, so values left from an earlier Ready() are dropped before
	 * the file is loaded.
	 */
	void Ready() {
		mProps = new Properties();
		if (isExist(mPath)) {
			try (InputStream in = new FileInputStream(mPath)) {
				// If reading fails, the map keeps whatever was loaded before the failure, and
				// missing keys read as their defaults.
				mProps.load(in);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * After this, every Read and Write call needs another Ready() first.
	 */
	void EndReady() {
		mProps = null;
	}

	/**
	 * Replaces the whole file with the map's current keys, so a key removed by a null write
	 * disappears from the file too. A failed write is ignored and leaves no sign.
	 */
	void CommitWrite() {
		try (OutputStream out = new FileOutputStream(mPath)) {
			mProps.store(out, null);
		} catch (IOException e) {
		}
	}

	void WriteString(String key, String value) {
		if (value == null) {
			mProps.remove(key);
		} else {
			mProps.setProperty(key, value);
		}
	}

	void WriteBoolean(String key, boolean value) {
		WriteString(key, String.valueOf(value));
	}

	void WriteInt(String key, int value) {
		WriteString(key, String.valueOf(value));
	}

	void WriteFloat(String key, float value) {
		WriteString(key, String.valueOf(value));
	}

	String ReadString(String key, String defValue) {
		return mProps.getProperty(key, defValue);
	}

	boolean ReadBoolean(String key, boolean defValue) {
		String value = ReadString(key, null);
		return value == null ? defValue : Boolean.parseBoolean(value);
	}

	/**
	 * A stored value that is not an integer makes Integer.parseInt throw NumberFormatException
	 * instead of giving the default; the same holds for ReadFloat.
	 */
	int ReadInt(String key, int defValue) {
		String value = ReadString(key, null);
		return value == null ? defValue : Integer.parseInt(value);
	}

	float ReadFloat(String key, float defValue) {
		String value = ReadString(key, null);
		return value == null ? defValue : Float.parseFloat(value);
	}
}
