/*
 * Ties one file name to internal or external storage and moves an ISerializable in and out of it.
 * Save writes the version int, then the item's own data. Load reads that int back and passes it to
 * Deserialize, so the item can read the layout it was written in. Both use an 8 KB buffer, log
 * failures and always close the stream. clearSDcard empties the whole external files directory.
 */
package com.handmark.mpp.common;

import android.content.Context;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ISerializable;
import com.handmark.mpp.debug.Diagnostics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Reads and writes one cache file through ISerializable. The file starts with the layout version
 * it was written in; Serialize always writes the newest layout, so Save stamps CACHE_VERSION.
 * Internal files live in the app's files directory, external ones in its external files
 * directory (the "SD card").
 */
public class CacheFileTool {

	private static final String TAG = "mpp:CacheFileTool";

	/**
	 * The newest layout written by every Serialize (Bookmark gates on 70 and above 90, Feed on
	 * 80, BookmarkItem on 70 and 95).
	 */
	public static final int CACHE_VERSION = 100;

	private final String mFileName;
	private final Context mContext;
	private final boolean mExternal;

	public CacheFileTool(String file, Context context, boolean onExternal) {
		mFileName = file;
		mContext = context;
		mExternal = onExternal;
	}

	private static File getDirectory(Context context, boolean external) {
		// With no context there is no directory, and every caller then returns false or does
		// nothing.
		if (context == null)
			return null;
		// getExternalFilesDir returns null when external storage is unavailable. That null also
		// passes through as a failure.
		File dir = external ? context.getExternalFilesDir(null) : context.getFilesDir();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		return dir;
	}

	private File getFile() {
		File dir = getDirectory(mContext, mExternal);
		return (dir == null) ? null : new File(dir, mFileName);
	}

	public boolean sdFileExists() {
		File file = getFile();
		return file != null && file.exists();
	}

	/**
	 * A missing, short or unreadable file gives false.
	 */
	public boolean Load(ISerializable item) {
		File file = getFile();
		if (file == null || !file.exists())
			return false;

		boolean bRet = false;
		DataInputStream reader = null;
		try {
			reader = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 8192));
			// The version int comes first. A file shorter than four bytes throws here, and Load
			// returns false.
			int version = reader.readInt();
			bRet = item.Deserialize(reader, version);
		} catch (Exception e) {
			Diagnostics.e(TAG, "Load failed: " + mFileName);
			Diagnostics.e(TAG, e);
			bRet = false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		return bRet;
	}

	public boolean Save(ISerializable item) {
		File file = getFile();
		if (file == null)
			return false;

		boolean bRet = false;
		DataOutputStream writer = null;
		try {
			// Opening the stream truncates any earlier content, so the file holds only this Save's
			// data.
			writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 8192));
			writer.writeInt(CACHE_VERSION);
			bRet = item.Serialize(writer);
			// Flushing inside the try makes a write error count as a failure. Errors from close
			// are ignored.
			writer.flush();
		} catch (Exception e) {
			Diagnostics.e(TAG, "Save failed: " + mFileName);
			Diagnostics.e(TAG, e);
			bRet = false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
		return bRet;
	}

	public boolean DeleteCacheFile() {
		File file = getFile();
		return file != null && file.exists() && file.delete();
	}

	/**
	 * Deletes every cache file kept on external storage (story lists and cached images).
	 */
	public static void clearSDcard() {
		File dir = getDirectory(Configuration.getApplicationContext(), true);
		if (dir == null)
			return;
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			// Only plain files are deleted; subdirectories and their contents stay.
			if (f.isFile() && !f.delete())
				Diagnostics.w(TAG, "could not delete " + f.getName());
		}
	}
}
