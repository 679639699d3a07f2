package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Keeps per-widget settings keyed by widget manager id and rewrites the whole map to
 * widgetdatacache.dat after most changes. Only position, isConfigured, catId, className and
 * isPlayMode reach the file. count and serverUpdating live in memory only.
 */
public class WidgetDataCache implements ISerializable {

	// tag for diagnostics
	private static final String TAG = "mpp:WidgetDataCache";

	// the widgetdatacache.dat offline cache file name
	private static final String FILENAME = "widgetdatacache.dat";

	// stores all of our widget data
	private LinkedHashMap<Integer, WidgetData> items = new LinkedHashMap<Integer, WidgetData>();

	/**
	 * It only makes sense for there to be one instance of this type, so this is
	 * a singleton class. Get a reference of the instance by using getInstance()
	 */
	protected static WidgetDataCache _SingleInstance = null;

	/**
	 * Returns a reference to the one-and-only WidgetDataCache instance
	 * 
	 * @return a reference of the instance
	 */
	public static WidgetDataCache getInstance() {
		// The first call also reads the file. Its result is ignored, so the cache starts with
		// whatever that load put into the map.
		if (_SingleInstance == null) {
			_SingleInstance = new WidgetDataCache();
			_SingleInstance.loadFromCache();
		}
		return _SingleInstance;
	}

	/**
	 * Private constructor is hidden because this is a singleton class. Use
	 * getInstance()
	 */
	private WidgetDataCache() {
	}

	/**
	 * Removes a widget config from the cache
	 * 
	 * @param id
	 *            the widget manager id
	 */
	public void removeConfig(int id) {
		synchronized (items) {
			// Saving only when an entry was actually removed avoids a file write for unknown ids.
			if (items.containsKey(id)) {
				items.remove(id);
				saveToCache();
			}
		}
	}

	/**
	 * Set a category ID for a widget.
	 * 
	 * @param id
	 *            the widget manager id
	 * @param catID
	 *            the category ID
	 */
	public void setCategoryId(int id, String catID) {
		// An unknown id gets a new entry here, so setting a value also makes that id appear in the
		// file.
		WidgetData wd = getOrCreate(id);
		wd.catId = catID;
		saveToCache();
	}

	/**
	 * get a category ID for a widget.
	 * 
	 * @param id
	 *            the widget manager id
	 * @return the category ID
	 */
	public String getCategoryId(int id) {
		WidgetData wd = items.get(id);
		return (wd != null) ? wd.catId : null;
	}

	/**
	 * Sets a boolean value that notifies that this widget has been configured
	 * 
	 * @param id
	 *            the widget manager id
	 */
	public void setConfigured(int id) {
		WidgetData wd = getOrCreate(id);
		wd.isConfigured = true;
		saveToCache();
	}

	/**
	 * Checks to see if this particular widget is configured
	 * 
	 * @param id
	 *            the widget manager id
	 * @return true if configured
	 */
	public boolean isConfigured(int id) {
		WidgetData wd = items.get(id);
		return (wd != null) ? wd.isConfigured : false;
	}

	/**
	 * Sets the zero-based positional index for this WidgetManager id.
	 * 
	 * @param id
	 *            the widget manager id
	 * @param position
	 *            the zero-based position
	 */
	public void setPosition(int id, int position) {
		// Unlike setCategoryId, this does not save. The new position reaches the file only when a
		// later call saves.
		WidgetData wd = getOrCreate(id);
		wd.position = position;
	}

	/**
	 * Gets a position previously stored by setPosition.
	 * 
	 * @param id
	 *            the widget manager instance id
	 * @return the positional index
	 */
	public int getPosition(int id) {
		WidgetData wd = items.get(id);
		return (wd != null) ? wd.position : 0;
	}

	/**
	 * Sets the total number of items for the given widget manager id
	 * 
	 * @param id
	 *            the widget manager id
	 * @param count
	 *            the item count
	 */
	public void setCount(int id, int count) {
		// count is never written to the file, so it reads 0 again after a reload.
		WidgetData wd = getOrCreate(id);
		wd.count = count;
	}

	/**
	 * Gets the last set item count for the given widget manager id.
	 * 
	 * @param id
	 *            the widget manager instance id
	 * @return the item count
	 */
	public int getCount(int id) {
		WidgetData wd = items.get(id);
		return (wd != null) ? wd.count : 0;
	}

	/**
	 * Sets the widget play mode for the given widget manager id
	 * 
	 * @param id
	 *            the widget manager id
	 * @param isPlay
	 *            true means this widget is in "Play mode"
	 */
	public void setIsPlayMode(int id, boolean isPlay) {
		WidgetData wd = getOrCreate(id);
		wd.isPlayMode = isPlay;
		saveToCache();
	}

	/**
	 * Gets the widget play mode for the given widget manager id
	 * 
	 * @param id
	 *            the widget manager id
	 * @return true if in play mode
	 */
	public boolean isPlayMode(int id) {
		WidgetData wd = items.get(id);
		return (wd != null) ? wd.isPlayMode : false;
	}

	/**
	 * Get a class name related to the given widget manager id.
	 * 
	 * @param id
	 *            the widget manager id
	 * @return the class name
	 */
	public String getClassName(int id) {
		WidgetData wd = items.get(id);
		return (wd != null) ? wd.className : null;
	}

	/**
	 * Sets a flag which tells this widget instance that the server is currently
	 * updating its data.
	 * 
	 * @param id
	 *            the widget manager id
	 * @param isUpdating
	 *            true while the server is updating
	 */
	public void setServerUpdating(int id, boolean isUpdating) {
		// serverUpdating is not persisted either and reads false after a reload.
		WidgetData wd = getOrCreate(id);
		wd.serverUpdating = isUpdating;
	}

	/**
	 * Gets a flag which tells this widget instance that the server is currently
	 * updating its data.
	 * 
	 * @param id
	 *            the widget manager id
	 * @return true if the server is currently updating
	 */
	public boolean getServerUpdating(int id) {
		WidgetData wd = items.get(id);
		return (wd != null) ? wd.serverUpdating : false;
	}

	/**
	 * Return the data associated with the given Widget manager id, or a new
	 * default instance if there is none.
	 * 
	 * @param id
	 *            the widget manager id
	 * @return the widget data
	 */
	public WidgetData getWidgetData(int id) {
		// The default object is not added to the map, so changes to it are lost unless it is
		// passed to setWidgetData. Its isPlayMode starts true, while isPlayMode(id) returns false
		// for the same unknown id.
		WidgetData wd = items.get(id);
		if (wd == null) {
			wd = new WidgetData();
		}
		return wd;
	}

	/**
	 * Sets the data associated with the given Widget manager id.
	 * 
	 * @param id
	 *            the widget manager id
	 * @param value
	 *            the widget data
	 */
	public void setWidgetData(int id, WidgetData value) {
		synchronized (items) {
			// Replaces any entry for this id. The save runs after the lock is released.
			items.put(id, value);
		}
		saveToCache();
	}

	/**
	 * Remove all widgets associated with the given class name.
	 * 
	 * @param className
	 *            the class name
	 */
	public void removeAllWidgets(String className) {
		if (className == null)
			return;
		synchronized (items) {
			Set<Integer> keys = items.keySet();
			Iterator<Integer> iterator = keys.iterator();
			while (iterator.hasNext()) {
				Integer key = iterator.next();
				WidgetData wd = items.get(key);
				// Entries with an empty className never match. Removal must go through the iterator,
				// because removing from items directly while iterating throws
				// ConcurrentModificationException.
				if (className.equals(wd.className)) {
					// remove this widget
					Diagnostics.w(TAG, "Removing widget: " + key);
					iterator.remove();
				}
			}
		}
		// The file is rewritten even when nothing matched.
		saveToCache();
	}

	/**
	 * Helper function for getting or creating new WidgetData instances
	 * 
	 * @param id
	 *            the widget manager id
	 * @return the WidgetData for this widget
	 */
	private WidgetData getOrCreate(int id) {
		// Lookup and insert run under one lock, so callers that also lock items get the same
		// object for an id.
		synchronized (items) {
			WidgetData wd = items.get(id);
			if (wd == null) {
				wd = new WidgetData();
				Diagnostics.w(TAG, "Created new WidgetData object");
				items.put(id, wd);
			}
			return wd;
		}
	}

	/**
	 * Attempts to read the widgetdatacache.dat offline Cache file
	 * 
	 * @return true if successful
	 */
	protected boolean loadFromCache() {
		CacheFileTool tool = new CacheFileTool(FILENAME,
				Configuration.getApplicationContext(), false);
		return tool.Load(this);
	}

	/**
	 * Attempts to write the widgetdatacache.dat offline Cache file
	 * 
	 * @return true if successful
	 */
	public static boolean saveToCache() {
		// Returns false and writes nothing until getInstance has created the instance.
		if (_SingleInstance != null) {
			return _SingleInstance.internalSaveToCache();
		}
		return false;
	}

	protected boolean internalSaveToCache() {
		CacheFileTool tool = new CacheFileTool(FILENAME,
				Configuration.getApplicationContext(), false);
		return tool.Save(this);
	}

	/**
	 * Read the widget data back in from cache
	 */
	@Override
	public boolean Deserialize(DataInputStream reader, int version)
			throws IOException {
		// This is the value Serialize writes first. Both it and the version argument are ignored.
		reader.readInt(); // another version number
		final int total = reader.readInt();
		synchronized (items) {
			// Clearing first makes the file replace the in-memory entries instead of merging with
			// them.
			items.clear();
			for (int i = 0; i < total; i++) {
				final int id = reader.readInt();
				Diagnostics.i(TAG, "Reading widgetId: " + id + " - " + (i + 1)
						+ " of " + total);
				// Read order must match the write order in Serialize exactly. count and
				// serverUpdating are not in the file and keep their defaults.
				WidgetData wd = new WidgetData();
				wd.position = reader.readInt();
				wd.isConfigured = reader.readBoolean();
				wd.catId = reader.readUTF();
				wd.className = reader.readUTF();
				wd.isPlayMode = reader.readBoolean();
				items.put(id, wd);
			}
			return true;
		}
	}

	/**
	 * Persist all of this widget data to cache
	 */
	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		// Read back and discarded by Deserialize.
		int version = 1;
		writer.writeInt(version);
		synchronized (items) {
			int index = 1;
			int total = items.size();
			writer.writeInt(total);
			Set<Integer> keys = items.keySet();
			// LinkedHashMap iterates in insertion order, so the file and the reloaded map keep the
			// order in which entries were first added.
			for (Integer key : keys) {
				writer.writeInt(key);
				Diagnostics.i(TAG, "Writing widgetId: " + key + " - " + (index++)
						+ " of " + total);
				WidgetData wd = items.get(key);
				writer.writeInt(wd.position);
				writer.writeBoolean(wd.isConfigured);
				writer.writeUTF(wd.catId);
				writer.writeUTF(wd.className);
				writer.writeBoolean(wd.isPlayMode);
			}
			return true;
		}
	}

	/**
	 * Per-widget settings stored in the cache
	 */
	public class WidgetData {

		// the zero based position for this widget
		public int position;

		// category id
		public String catId = "";

		// how many items available to show
		public int count;

		// the service associated with this widget
		public String className = "";

		// whether or not the widget is configured
		public boolean isConfigured;

		// whether the server is currently updating the data
		public boolean serverUpdating;

		// play mode defaults to true
		public boolean isPlayMode = true;
	}
}
