/*
 * Describes one media attachment of an item (its type, URL and text content) and turns its image
 * into a Bitmap. getBitmap first looks in the shared EnclosureImageCache under a key of URL plus
 * width_height. On a miss it returns null and queues mImageRunnable with ItemsDataCache; that
 * runnable fetches through MppImage, stores the bytes in this object and in the cache, and
 * notifies the ImageReadyListener. A later getBitmap then decodes the stored bytes. Serialize and
 * Deserialize write the fields in a fixed order, and SaveEnclosureCache writes cache entries
 * flagged to persist into enclosureimagecache.dat.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppImage;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Enclosure {

	private static final String TAG = "mpp:Enclosure";

	/**
	 * Icon URLs always use the sized MppImage request and jump to the front of the image queue.
	 */
	private static final String ICON = "icon://";

	private String ItemId = Constants.EMPTY;

	private String Bookmark = Constants.EMPTY;

	private String Type = Constants.EMPTY;

	private String Content = Constants.EMPTY;

	private String Url = Constants.EMPTY;

	/**
	 * Encoded image data, decoded on each getBitmap call. Null means it is not loaded yet.
	 */
	private byte[] ImageBytes = null;

	/**
	 * Created by the first getBitmap call that misses and shared by every enclosure. It stays null
	 * until then, so saving and caching are skipped before that point.
	 */
	private static EnclosureImageCache _CacheInstance = null;

	// shared outer instance for the static image cache
	private static final Enclosure _This = new Enclosure();

	/**
	 * Becomes the persist flag of the cache entry when a fetched image is stored, and only flagged
	 * entries are written to disk.
	 */
	private boolean persistEnclosureImage = false;

	/**
	 * Writes only when an image has been added since the last save.
	 */
	public static void SaveEnclosureCache() {
		if (_CacheInstance != null) {
			_CacheInstance.SaveCache();
		}
	}

	public void setPersistEnclosureImage(boolean value) {
		persistEnclosureImage = value;
	}

	/**
	 * Sets both the requested size and the cache key, so it must be called before getBitmap to
	 * take effect. Zero for either value means the defaults in getBitmap are used.
	 */
	public void setImageSize(int width, int height) {
		nHeight = height;
		nWidth = width;
	}

	public void setType(String type) {
		Type = type;
	}

	/**
	 * Selects the 150-unit default size in getBitmap.
	 */
	private boolean mPhotoItem = false;

	// fields typically not persisted

	// generic tag object
	private Object mTag = null;

	// image display
	public interface ImageReadyListener {
		void onImageReady(Enclosure enclosure);

		void onImageError(Enclosure enclosure, int errorCode);
	}

	private ImageReadyListener imageListener = null;

	private int nWidth = 0;

	private int nHeight = 0;

	private int id = 0;

	public String getItemId() {
		return ItemId;
	}

	public void setItemId(String id) {
		ItemId = id;
	}

	public void setBookmark(String bookmarkId) {
		Bookmark = bookmarkId;
	}

	public int getID() {
		return id;
	}

	public void setID(int idx) {
		id = idx;
	}

	public void setPhotoItem(boolean val) {
		mPhotoItem = val;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getContent() {
		return Content;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public String getUrl() {
		return Url;
	}

	public String getType() {
		return Type;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	/**
	 * The view is stored in the public imageView field, next to the listener that mImageRunnable
	 * calls.
	 */
	public void setImageReadyListener(ImageReadyListener listener, View view) {
		imageListener = listener;
		imageView = view;
	}

	public boolean isImageAvailable() {
		return ImageBytes != null;
	}

	public boolean isMatch() {
		return Type.equals(Constants.TYPE_SOCCER_MATCH) || Type.equals(Constants.TYPE_FOOTBALL_MATCH);
	}

	public boolean isHTML() {
		return Type.equals(Constants.TYPE_HTML);
	}

	public boolean isFullstory() {
		return Type.equals(Constants.TYPE_FS);
	}

	public boolean isThumb() {
		return Type.equals(Constants.TYPE_THUMB) || Type.equals(Constants.TYPE_THUMB_DIRECT);
	}

	/**
	 * Prefix test, for example "image/jpeg" is true and "imagery" is false.
	 */
	public boolean isImage() {
		return Type.startsWith(Constants.TYPE_IMAGE) || Type.equals(Constants.TYPE_IMAGE_DIRECT);
	}

	public boolean isVideo() {
		return Type.startsWith(Constants.TYPE_VIDEO);
	}

	public boolean isAudio() {
		return Type.startsWith(Constants.TYPE_AUDIO);
	}

	/**
	 * Only types starting "image/" drop their bytes; thumbs and "image-direct" keep theirs. The
	 * shared cache entry stays, so the next getBitmap reloads from memory without a fetch.
	 */
	public void imageRemove() {
		if (Type.startsWith(Constants.TYPE_IMAGE)) {
			ImageBytes = null;
		}
	}

	public View imageView = null;

	public Enclosure() {
	}

	/**
	 * A null argument leaves that field at its empty-string default.
	 */
	public Enclosure(String type, String url, String storyId) {
		if (storyId != null) {
			ItemId = storyId;
		}
		if (type != null) {
			Type = type;
		}
		if (url != null) {
			Url = url;
		}
	}

	public Enclosure(String type, String url, String content, String storyId, String bookmarkId) {

		if (storyId != null) {
			ItemId = storyId;
		}
		if (bookmarkId != null) {
			Bookmark = bookmarkId;
		}
		if (type != null) {
			Type = type;
		}
		if (url != null) {
			Url = url;
		}
		if (content != null) {
			Content = content;
		}
	}

	@Override
	public String toString() {
		return Constants.EMPTY + "Enclosure id=" + id + " ItemId=" + ItemId;
	}

	/**
	 * Picks the request form: icon URLs, and ordinary URLs when the image server is not bypassed
	 * and the type is not a direct one, use the sized MppImage; the rest fetch the raw URL. Both
	 * "Process returned false" and an IOException report HTTP_CLIENT_TIMEOUT (408), while a null
	 * image reports -1.
	 */
	private final Runnable mImageRunnable = new Runnable() {
		public void run() {
			try {
				MppImage ps = null;
				if (Url.startsWith(ICON)) {
					ps = new MppImage(null, Url, nWidth, nHeight);
				} else if (!Configuration.bypass_imageserver() && !Type.equals(Constants.TYPE_THUMB_DIRECT)
						&& !Type.equals(Constants.TYPE_IMAGE_DIRECT)) {
					ps = new MppImage(null, Url, nWidth, nHeight);
				} else {
					ps = new MppImage(Url);
				}
				if (ps.Process(true)) {
					if (ps.Image != null) {
						ImageBytes = ps.Image;

						if (_CacheInstance != null) {
							// Must match the key built in getBitmap: URL "pic" at 300 by 300 gives
							// "pic300_300". If the two formats differ, cached images are never
							// found.
							_CacheInstance.addImage(Url + nWidth + Constants.UNDERSCORE + nHeight,
									new ImageItem(ImageBytes, persistEnclosureImage));
						}

						if (imageListener != null) {
							imageListener.onImageReady(Enclosure.this);
						}
					} else {
						Diagnostics.w(TAG, "Invalid image returned.");
						
						if (imageListener != null) {
							imageListener.onImageError(Enclosure.this, -1);
						}
					}
				} else {
					if (imageListener != null) {
						imageListener.onImageError(Enclosure.this, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (imageListener != null) {
					imageListener.onImageError(Enclosure.this, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
				}
			}
		}
	};

	/**
	 * Returns null while a fetch is pending, after an error, or when the bytes cannot be decoded
	 * (BitmapFactory returns null in that case, and nothing is queued).
	 */
	public Bitmap getBitmap() {

		Bitmap bitmap = null;
		try {

			if (ImageBytes == null) {

				// Width and height are set equal: 150 for photo items, the configured thumb size
				// for "thumb", otherwise 640, each converted by Utils.getPixels. The values stick,
				// so later calls use the same key.
				if (nWidth == 0 || nHeight == 0) {
					if (mPhotoItem) {
						nHeight = nWidth = Utils.getPixels(Configuration.getApplicationContext(), 150);
					} else if (Type.equals(Constants.TYPE_THUMB)) {
						nHeight = nWidth = Utils.getPixels(Configuration.getApplicationContext(),
								Configuration.thumb_image_size());
					} else {
						nHeight = nWidth = Utils.getPixels(Configuration.getApplicationContext(), 640);
					}

				}

				if (_CacheInstance == null) {
					// The inner cache class needs an outer instance, which _This supplies. Its
					// constructor reads the cache file on this thread.
					_CacheInstance = _This.new EnclosureImageCache();
				}

				ImageBytes = _CacheInstance.getImage(Url + nWidth + Constants.UNDERSCORE + nHeight);
			}

			if (ImageBytes != null) {
				bitmap = BitmapFactory.decodeByteArray(ImageBytes, 0, ImageBytes.length);
			} else {

				if (Url.startsWith(ICON)) {
					// Icon fetches go to the front of the queue. Others are queued with the
					// Bookmark value.
					ItemsDataCache.getInstance().pushImageRequestAtFront(mImageRunnable);
				} else {
					ItemsDataCache.getInstance().pushImageRequest(mImageRunnable, Bookmark);
				}
			}

		} catch (OutOfMemoryError e) {
			Diagnostics.w(TAG, e);
			// On running out of memory, all full images are released and null is returned.
			ItemsDataCache.getInstance().freeAllFullImages();
		} catch (ArrayIndexOutOfBoundsException e) {
			Diagnostics.w(TAG, e);
		} catch (java.lang.RuntimeException e) {
			Diagnostics.w(TAG, e);
		}

		return bitmap;
	}

	/**
	 * Must read in the same order that Serialize writes. ItemId and Bookmark are not stored, and
	 * version is not consulted.
	 */
	public void Deserialize(DataInputStream reader, int version) throws IOException {
		id = reader.readInt();
		Type = reader.readUTF();
		Url = reader.readUTF();
		Content = reader.readUTF();
		if (Type.equals(Constants.TYPE_THUMB)) {

			int bytes = reader.readInt();
			if (bytes > 0) {
				ImageBytes = new byte[bytes];
				reader.read(ImageBytes);
			}
		}
	}

	/**
	 * For "thumb" types, writes a byte count and then the bytes, or 0 when there is no image.
	 * Deserialize allocates only when the count is above 0, so a missing image comes back as null.
	 */
	public void Serialize(DataOutputStream writer) throws IOException {
		writer.writeInt(id);
		writer.writeUTF(Type);
		writer.writeUTF(Url);
		writer.writeUTF(Content);
		if (Type.equals(Constants.TYPE_THUMB)) {

			if (ImageBytes != null) {
				writer.writeInt(ImageBytes.length);
				writer.write(ImageBytes);
			} else {
				writer.writeInt(0);
			}
		}
	}

	/**
	 * The key is filled in when the item enters the cache, so Serialize can write it without a
	 * reverse lookup.
	 */
	class ImageItem {

		public ImageItem(byte[] ImageBytes, boolean bPersist) {
			this.ImageBytes = ImageBytes;
			this.persist = bPersist;
		}

		public byte[] ImageBytes = null;

		public boolean persist = false;

		public String key = Constants.EMPTY;
	}

	/**
	 * File layout is an entry count, then for each entry a UTF key, a byte length and the bytes.
	 * The constructor loads the file right away.
	 */
	class EnclosureImageCache implements ISerializable {

		private static final String FILENAME = "enclosureimagecache.dat";

		private HashMap<String, ImageItem> imageMap = new HashMap<String, ImageItem>();

		private boolean bDirty = false;

		public EnclosureImageCache() {
			CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
			tool.Load(this);
		}

		public void SaveCache() {
			synchronized (imageMap) {
				if (bDirty) {
					CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
					tool.Save(this);
					bDirty = false;
				}
			}
		}

		public void addImage(String key, ImageItem item) {
			synchronized (imageMap) {
				imageMap.put(key, item);
				item.key = key;
				bDirty = true;
			}
		}

		public byte[] getImage(String key) {
			byte[] bytes = null;
			synchronized (imageMap) {
				if (imageMap.containsKey(key)) {
					bytes = imageMap.get(key).ImageBytes;
				}
			}
			return bytes;
		}

		@Override
		public boolean Deserialize(DataInputStream reader, int version) throws IOException {

			// Entries loaded from disk are marked persist, so every save writes them out again.
			int count = reader.readInt();

			for (int i = 0; i < count; i++) {

				String key = reader.readUTF();
				int byte_count = reader.readInt();
				byte[] bytes = new byte[byte_count];
				reader.read(bytes);

				ImageItem item = new ImageItem(bytes, true);
				imageMap.put(key, item);
				item.key = key;

			}

			return true;
		}

		@Override
		public boolean Serialize(DataOutputStream writer) throws IOException {

			// Persisted items are collected first because the count has to be written before the
			// entries. The lock is held by SaveCache, not by this method.
			ArrayList<ImageItem> items = new ArrayList<ImageItem>();

			Set<String> set = imageMap.keySet();
			Iterator<String> itr = set.iterator();

			while (itr.hasNext()) {
				String name = itr.next();
				ImageItem item = imageMap.get(name);
				if (item.persist) {
					items.add(item);
				}
			}

			writer.writeInt(items.size());

			for (ImageItem item : items) {

				writer.writeUTF(item.key);
				writer.writeInt(item.ImageBytes.length);
				writer.write(item.ImageBytes);
			}

			return true;
		}
	}
}
