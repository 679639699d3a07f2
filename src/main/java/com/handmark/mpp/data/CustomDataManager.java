/*
 * Maps attribute keys to CustomDataHandler implementations that are created by reflection, and
 * forwards per-item calls to them. The table is read from the custom_data XML resource: each
 * "handler" element gives an attribute and a class name, and registerDataHandler stores them in
 * mCallbacks. getRegisteredHandler resolves a bracketed, comma-separated attribute string to the
 * first element that has a cached or creatable handler, and it caches new instances in
 * mDataHandlers. The public forwarding methods return false, "" or null when nothing resolves.
 * initializeHandlers posts the parse to run later, while any lookup made before then runs the
 * parse at once on the caller's thread.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.BaseItemsAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomDataManager {

	private static final String TAG = "mpp:CustomDataManager";

	/**
	 * Created lazily on first getInstance without locking.
	 */
	private static CustomDataManager _SingleInstance = null;

	/**
	 * Created when the class is loaded, so it posts to the looper of the thread that first loads
	 * this class.
	 */
	private static Handler mHandler = new Handler();

	private static final String handler = "handler";

	/**
	 * Implementations are built with Class.newInstance, so each one needs an accessible
	 * no-argument constructor.
	 */
	public interface CustomDataHandler {
		public void initialize(Context context, String attributes);

		public boolean onMenuItemSelected(MenuItem item, Object object);

		public boolean onItemClicked(Object object);

		public String getNoItemsString();

		public boolean isEnabled(Object object);

		public View getView(Object object, final Context context, int position, View convertView, ViewGroup parent);

		public View getDetailView(Object object, final Context context, View convertView);

		public void configureContainer(ViewGroup root);

		public boolean providesContainerSettings();

		public void updateAvailableItems(BaseItemsAdapter dataAdapter, boolean bRefreshData, boolean bInsertAds);

		public boolean UpdateData(ISupportProgress page);

		public boolean isContentStale();
	}

	/**
	 * Maps a key (the XML attribute with its first and last characters removed) to a class name.
	 * Null means the XML has not been parsed since start or since resetHandlers.
	 */
	private HashMap<String, String> mCallbacks = null;

	/**
	 * Caches handler instances by single attribute element. The map also serves as the lock for
	 * itself and, in resetHandlers, for clearing mCallbacks.
	 */
	private HashMap<String, CustomDataHandler> mDataHandlers = null;

	public static CustomDataManager getInstance() {
		if (_SingleInstance == null) {
			_SingleInstance = new CustomDataManager();
		}
		return _SingleInstance;
	}

	public void initialize() {
		Diagnostics.i(TAG, "initialize");
	}

	private Runnable mInitializeHandlers = new Runnable() {

		@Override
		public void run() {
			try {
				Diagnostics.i(TAG, "Initializing handlers.");

				Context context = Configuration.getApplicationContext();

				XmlResourceParser xpp = context.getResources().getXml(R.xml.custom_data);
				if (xpp != null) {
					while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

						if (xpp.getEventType() == XmlPullParser.START_TAG) {
							if (xpp.getName().equals(handler)) {
								// Attributes are read by position, not by name, so each handler
								// element must list the attribute first and the class name second.
								String attribute = xpp.getAttributeValue(0);
								String classname = xpp.getAttributeValue(1);

								if (attribute.length() != 0 && classname.length() != 0) {
									Diagnostics.d(TAG, attribute + " " + classname);
									CustomDataManager.getInstance().registerDataHandler(attribute, classname);
								}
							}
						}
						// The loop only advances here, so every event, matched or not, must reach
						// this call or the loop never ends.
						xpp.next();

					}
					xpp.close();
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only posts while the table is unparsed. Two calls before the posted parse runs post it
	 * twice, but registerDataHandler ignores keys it already holds.
	 */
	public void initializeHandlers() {
		if (mCallbacks == null) {
			mHandler.post(mInitializeHandlers);
		}
	}

	/**
	 * Drops the cached instances and the class table, so the next lookup or initializeHandlers
	 * parses the XML and creates fresh handlers. This does nothing if no lookup has ever created
	 * mDataHandlers.
	 */
	public void resetHandlers() {

		if (mDataHandlers != null) {
			synchronized (mDataHandlers) {
				mDataHandlers.clear();
				mCallbacks = null;
			}
		}

	}

	/**
	 * Needs mDataHandlers to exist, which happens only after some lookup. Only handlers already
	 * created are updated, and their results are ignored.
	 */
	public void updateDataHandlers(ISupportProgress progress) {

		synchronized (mDataHandlers) {
			Set<String> set = mDataHandlers.keySet();
			Iterator<String> itr = set.iterator();

			while (itr.hasNext()) {
				String key = itr.next();
				CustomDataHandler handler = mDataHandlers.get(key);

				if (handler != null) {
					handler.UpdateData(progress);
				}

			}
		}
	}

	/**
	 * Only the first registration of a key is kept. The handler is created and initialized right
	 * away with the bracketed attribute string.
	 */
	private void registerDataHandler(String attributes, String classname) {
		if (mCallbacks == null) {
			mCallbacks = new HashMap<String, String>();
		}
		// For example, "[scores]" becomes the key "scores". An entry such as "[a,b]" is stored
		// whole as "a,b" and is never split here.
		String key = attributes.substring(1, attributes.length() - 1);
		if (!mCallbacks.containsKey(key)) {
			mCallbacks.put(key, classname);

			CustomDataHandler handler = getRegisteredHandler(attributes);
			if (handler != null) {
				handler.initialize(Configuration.getApplicationContext(), attributes);
			}
		}

	}

	/**
	 * Trace for "[a,b]": the inner text "a,b" is split into "a" and "b". If "a" is cached, that
	 * handler is returned. Otherwise, if "a" has a class name, that class is instantiated. Only if
	 * neither works is "b" tried.
	 */
	private CustomDataHandler getRegisteredHandler(String attributes) {
		CustomDataHandler handler = null;

		if (mCallbacks == null) {
			// Parses the table on the current thread when it is missing. The parse can re-enter
			// this method through registerDataHandler, but by then mCallbacks is set, so the parse
			// runs only once.
			mInitializeHandlers.run();
		}

		if (mDataHandlers == null) {
			mDataHandlers = new HashMap<String, CustomDataHandler>();
		}

		synchronized (mDataHandlers) {

			// check for handler with the corresponding attribute value
			String attributeList = attributes.substring(1, attributes.length() - 1);
			String classname;
			// Elements are tried in order. A cached handler ends the search, and so does a newly
			// created one, which is cached, so later lookups return the same handler.
			String[] arr = attributeList.split(Constants.COMMA);
			for (String attr : arr) {

				if (mDataHandlers.containsKey(attr)) {
					handler = mDataHandlers.get(attr);
					break;
				}

				if (mCallbacks.containsKey(attr)) {
					classname = mCallbacks.get(attr);
					if (classname != null) {

						try {
							// A class that fails to load or construct is logged, and the search
							// moves on to the next element. An instance that is not a
							// CustomDataHandler is not cached, so it is built again on each
							// lookup.
							Class theclass = Class.forName(classname);
							if (theclass != null) {
								Object instance = theclass.newInstance();
								if (instance instanceof CustomDataHandler) {
									handler = (CustomDataHandler) instance;
									mDataHandlers.put(attr, handler);
									break;
								}
							}
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// Null when no element resolved; each caller below maps this to its own default.
		return handler;
	}

	/**
	 * Each public method below resolves a handler on every call, so the first call for an
	 * attribute may load classes and parse XML.
	 */
	public boolean onItemClicked(String attributes, Object item) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			return handler.onItemClicked(item);
		}
		return false;
	}

	public boolean onMenuItemSelected(String attributes, MenuItem item, Object object) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			return handler.onMenuItemSelected(item, object);
		}
		return false;
	}

	public String getNoItemsString(String attributes) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			return handler.getNoItemsString();
		}
		// An empty string, not null, when no handler resolves.
		return "";
	}

	public boolean isEnabled(String attributes, Object item) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			return handler.isEnabled(item);
		}
		return false;
	}

	/**
	 * Returns null when no handler resolves, so there is no fallback view.
	 */
	public View getView(String attributes, Context context, Object item, int position, View convertView, ViewGroup parent) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			return handler.getView(item, context, position, convertView, parent);
		}
		return null;
	}

	public View getDetailView(String attributes, Context context, Object item, View convertView) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			return handler.getDetailView(item, context, convertView);
		}
		return null;
	}

	public void updateAvailableItems(String attributes, BaseItemsAdapter dataAdapter, boolean bRefreshData, boolean bInsertAds) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			handler.updateAvailableItems(dataAdapter, bRefreshData, bInsertAds);
		}

	}

	/**
	 * Passes through the handler's own result; false only when no handler resolves.
	 */
	public boolean requestDataUpdate(String attributes, ISupportProgress progress) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			return handler.UpdateData(progress);
		}
		return false;
	}

	public boolean providesContainerSettings(String attributes) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			return handler.providesContainerSettings();
		}
		return false;
	}

	public void configureContainer(String attributes, ViewGroup root) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			handler.configureContainer(root);
		}
	}

	public boolean isContentStale(String attributes) {
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null) {
			return handler.isContentStale();
		}
		return false;
	}
}
