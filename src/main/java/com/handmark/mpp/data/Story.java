/*
 * Holds one feed item's text, link, timestamps, enclosures and read, saved and paid state, and
 * writes it to cache files through ISerializable. Derived values are built lazily: the plain
 * title, the market key/value map parsed from the abstract, and the sports object parsed from
 * SportsML. Each is dropped when its source changes and after a load. State setters notify
 * registered observers using a snapshot of the list, so an observer may unregister itself inside
 * onChanged.
 */
package com.handmark.mpp.data;

import android.database.DataSetObserver;
import android.text.Html;

import com.handmark.mpp.data.sports.SportsObject;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.SportsmlHandler;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * One item of a feed: a news story, photo, audio or video item, store item, quote or sports
 * entry. It takes its flags from its feed's attributes ("[photo,video]") and tells its observers
 * (the BookmarkItem holding it) when its read, saved or full-text state changes.
 *
 * Market items (stock, market, currency, commodity) carry their quote in the description as
 * "key=value" pairs joined by "|": symbol, name, price, change, pct, open, low, high, range52,
 * volume, avgvolume, dividend, desc, to. A stock without a price is an unknown symbol.
 */
public class Story extends Group implements ISerializable {

	private static final String TAG = "mpp:Story";

	/**
	 * The folder (bookmark) id the item belongs to. View reports are counted under it, and loaded
	 * enclosures are given it.
	 */
	public String Bookmark = "";
	public String Feed = "";
	public String Link = "";
	public String TitleHtml = "";
	/** The abstract, as HTML. */
	public String AbstractHtml = "";
	/** The full story, as HTML, once fetched. */
	public String HtmlText = "";

	private String mAuthor = "";
	private String mGUID = "";
	/**
	 * Set together for a duplicate: the original's item id and the folder it was first listed in.
	 * resolveDupItem follows them.
	 */
	private String mDupItemId = "";
	private String mDupBookmark = "";
	private String mTitleId = "";
	/**
	 * Milliseconds since 1970; 0 when unset.
	 */
	private long mTimestamp = 0;
	private int mPosition = 0;
	private boolean mPaid = false;
	private boolean mRead = false;
	private boolean mSaved = false;
	/**
	 * Time of the last setLastUpdatedNow in milliseconds. It is 0 until then, so a new story is
	 * always stale.
	 */
	private long mLastUpdated = 0;

	// not serialized: parsed again from the SportsML after a load
	private SportsObject mSportsContent = null;
	private boolean mSportsParsed = false;

	/**
	 * Parsed lazily by getMarketValue and cleared by setAbstract and Deserialize.
	 */
	private HashMap<String, String> mMarketData = null;
	/**
	 * The plain title cached by getTitle, together with the TitleHtml string it was made from.
	 */
	private String mTitle = null;
	private String mTitleSource = null;

	/**
	 * Guarded by its own lock; notifyChanged calls the observers outside it.
	 */
	private final ArrayList<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();

	public Story() {
	}

	/**
	 * A copy with the same content and state; observers are not copied.
	 */
	public Story(Story src) {
		Id = src.Id;
		Label = src.Label;
		Bookmark = src.Bookmark;
		Feed = src.Feed;
		Link = src.Link;
		TitleHtml = src.TitleHtml;
		AbstractHtml = src.AbstractHtml;
		HtmlText = src.HtmlText;
		setAttribute(src.attrs);
		// A new list holding the same Enclosure objects, so any state inside them is shared with
		// the source.
		if (src.enclosures != null)
			enclosures = new ArrayList<Enclosure>(src.enclosures);
		mAuthor = src.mAuthor;
		mGUID = src.mGUID;
		mDupItemId = src.mDupItemId;
		mDupBookmark = src.mDupBookmark;
		mTitleId = src.mTitleId;
		mTimestamp = src.mTimestamp;
		mPosition = src.mPosition;
		mPaid = src.mPaid;
		mRead = src.mRead;
		mSaved = src.mSaved;
		mLastUpdated = src.mLastUpdated;
		// Sports content is shared by reference as well. The market map and title cache start
		// empty and are rebuilt on first use.
		mSportsContent = src.mSportsContent;
		mSportsParsed = src.mSportsParsed;
	}

	@Override
	public String toString() {
		return "Story:" + Id + ":" + TitleHtml;
	}

	/**
	 * The same story by id: the saved folder holds copies, and a reloaded folder new objects.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Story) && Id.equals(((Story) o).Id);
	}

	@Override
	public int hashCode() {
		// Uses the same Id as equals, so hash lookups and contains agree.
		return Id.hashCode();
	}

	// observers

	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (mObservers) {
			// Registering the same observer twice is ignored, so it is called once per change.
			if (!mObservers.contains(observer))
				mObservers.add(observer);
		}
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}

	private void notifyChanged() {
		ArrayList<DataSetObserver> observers;
		synchronized (mObservers) {
			// The list is copied under the lock and the observers are called outside it. Observers
			// can then register or unregister during the callback without a
			// ConcurrentModificationException and without holding the lock.
			observers = new ArrayList<DataSetObserver>(mObservers);
		}
		for (DataSetObserver observer : observers)
			observer.onChanged();
	}

	// values set by the parsers

	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	public boolean isPaid() {
		return mPaid;
	}

	public void setPosition(String position) {
		mPosition = Utils.ParseInteger(position);
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setTimestamp(long ms) {
		mTimestamp = ms;
	}

	/**
	 * Seconds since 1970 (as the item's "t" attribute) or a dated text (RFC 822 or ISO 8601).
	 */
	public void setTimestamp(String value) {
		String str = value.trim();
		// Digits only are taken as seconds. For example "1300000000" becomes 1300000000000 ms.
		// Anything else, including an empty string, goes to ParseTimestamp.
		if (str.length() > 0 && str.matches("\\d+"))
			mTimestamp = Utils.ParseLong(str) * 1000L;
		else
			mTimestamp = Utils.ParseTimestamp(str).getTime();
	}

	public long getTimestampLong() {
		return mTimestamp;
	}

	public void setGUID(String guid) {
		mGUID = guid;
	}

	public String getGUID() {
		return mGUID;
	}

	public void setDupItemId(String id) {
		mDupItemId = id;
	}

	public void setDupBookmark(String bookmarkId) {
		mDupBookmark = bookmarkId;
	}

	public boolean isDupItem() {
		// A story is a duplicate exactly when it carries an original's item id.
		return mDupItemId.length() > 0;
	}

	/**
	 * The original of a duplicate, from the folder it was first listed in; this story when that is
	 * not at hand.
	 */
	public Story resolveDupItem() {
		if (isDupItem() && mDupBookmark.length() > 0) {
			// Looks up the folder in ItemsDataCache, has it loaded, then searches it by item id.
			// Any miss along the way returns this story.
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mDupBookmark);
			if (bItem != null) {
				bItem.LoadBookmarkItem(false);
				Story original = bItem.getItem(mDupItemId);
				if (original != null)
					return original;
			}
		}
		return this;
	}

	public void setTitleId(String titleId) {
		mTitleId = titleId;
	}

	/**
	 * The title hash sent by the server, which folds the same story from several feeds into one;
	 * the story's own id when there is none.
	 */
	public String getTitleId() {
		// For example, the same story carried by two feeds with one title hash gives equal results
		// here even though the Ids differ.
		return (mTitleId.length() > 0) ? mTitleId : Id;
	}

	public void addEnclosure(Enclosure enclosure) {
		if (enclosures == null)
			enclosures = new ArrayList<Enclosure>();
		// Each enclosure's ID is its index at the time it is added: 0, 1, 2 and so on. IDs stay
		// unique as long as enclosures are only appended.
		enclosure.setID(enclosures.size());
		enclosures.add(enclosure);
	}

	public void setAbstract(StringBuilder text) {
		AbstractHtml = text.toString();
		// The market map is derived from the abstract, so it is cleared and will be parsed again.
		mMarketData = null;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}

	public String getAuthor() {
		return mAuthor;
	}

	/**
	 * Storing the full text also drops parsed sports content, as the text may be newer SportsML.
	 */
	public void setHtmlText(StringBuilder text) {
		HtmlText = text.toString();
		mSportsContent = null;
		mSportsParsed = false;
		// Observers are notified even when the new text equals the old.
		notifyChanged();
	}

	public void setSportsContent(SportsObject content) {
		mSportsContent = content;
	}

	// state

	public void setStoryRead(boolean read) {
		// Only a real change notifies, so setting the same value again does nothing.
		if (mRead != read) {
			mRead = read;
			notifyChanged();
		}
	}

	public boolean isStoryRead() {
		return mRead;
	}

	public void setSaved(boolean saved) {
		if (mSaved != saved) {
			mSaved = saved;
			notifyChanged();
		}
	}

	@Override
	public boolean isSaved() {
		return mSaved;
	}

	public void setLastUpdatedNow() {
		mLastUpdated = System.currentTimeMillis();
		notifyChanged();
	}

	/**
	 * True once ttlSec seconds have passed since the last update (a minute when no ttl is given).
	 */
	public boolean isStale(int ttlSec) {
		// For example, ttlSec 300 gives 300000 ms, while 0 or a negative value uses 60000 ms. With
		// mLastUpdated at 0 the difference is the whole current time, so a story that was never
		// updated is stale.
		long ttl = (ttlSec > 0 ? ttlSec : 60) * 1000L;
		return System.currentTimeMillis() - mLastUpdated >= ttl;
	}

	public void freeFullImages() {
		// Calls imageRemove on each enclosure; the enclosure list itself is kept.
		if (enclosures != null) {
			for (Enclosure e : enclosures)
				e.imageRemove();
		}
	}

	// text

	/**
	 * The title as plain text.
	 */
	public String getTitle() {
		// The check compares references, so any new string assigned to TitleHtml is converted
		// again, even one with the same text. fromHtml decodes entities and drops tags, and the
		// result is trimmed.
		if (mTitle == null || mTitleSource != TitleHtml) {
			mTitleSource = TitleHtml;
			mTitle = Html.fromHtml(TitleHtml).toString().trim();
		}
		return mTitle;
	}

	/**
	 * The full story as plain text once fetched, else the abstract.
	 */
	public String getStoryText() {
		// Converted on every call, not cached.
		return Html.fromHtml(HtmlText.length() > 0 ? HtmlText : AbstractHtml).toString().trim();
	}

	public String getAttributes() {
		return attrs;
	}

	// enclosures

	private Enclosure findEnclosure(int kind) {
		// Returns the first enclosure of the kind in list order, or null when there is none or no
		// list.
		if (enclosures != null) {
			for (Enclosure e : enclosures) {
				if (isKind(e, kind))
					return e;
			}
		}
		return null;
	}

	private ArrayList<Enclosure> findEnclosures(int kind) {
		ArrayList<Enclosure> list = new ArrayList<Enclosure>();
		if (enclosures != null) {
			for (Enclosure e : enclosures) {
				if (isKind(e, kind))
					list.add(e);
			}
		}
		return list;
	}

	/**
	 * Selectors passed to isKind, each mapped to one Enclosure test.
	 */
	private static final int KIND_FS = 0;
	private static final int KIND_THUMB = 1;
	private static final int KIND_IMAGE = 2;
	private static final int KIND_HTML = 3;
	private static final int KIND_AUDIO = 4;
	private static final int KIND_VIDEO = 5;
	private static final int KIND_MATCH = 6;

	private static boolean isKind(Enclosure e, int kind) {
		switch (kind) {
		case KIND_FS:
			return e.isFullstory();
		case KIND_THUMB:
			return e.isThumb();
		case KIND_IMAGE:
			return e.isImage();
		case KIND_HTML:
			return e.isHTML();
		case KIND_AUDIO:
			return e.isAudio();
		case KIND_VIDEO:
			return e.isVideo();
		case KIND_MATCH:
			return e.isMatch();
		}
		// An unknown kind matches nothing.
		return false;
	}

	/**
	 * The url the full story is fetched from; null when the item has none.
	 */
	public String getFullStoryLink() {
		Enclosure e = findEnclosure(KIND_FS);
		// An enclosure with an empty url counts as no link.
		return (e != null && e.getUrl().length() > 0) ? e.getUrl() : null;
	}

	/**
	 * True while a full story can be fetched and has not been.
	 */
	public boolean needsFullStory() {
		return HtmlText.length() == 0 && getFullStoryLink() != null;
	}

	public Enclosure getThumbnail() {
		return findEnclosure(KIND_THUMB);
	}

	public Enclosure getFirstImage() {
		return findEnclosure(KIND_IMAGE);
	}

	public ArrayList<Enclosure> getImages() {
		return findEnclosures(KIND_IMAGE);
	}

	public int getImageCount() {
		return findEnclosures(KIND_IMAGE).size();
	}

	/**
	 * Related news are the item's text/html enclosures: the url and, as content, the title.
	 */
	public int getRelatedItemsCount() {
		return findEnclosures(KIND_HTML).size();
	}

	public Enclosure getRelatedNewsItem(int index) {
		ArrayList<Enclosure> list = findEnclosures(KIND_HTML);
		// Each call rebuilds the filtered list. An index out of range gives null instead of
		// throwing.
		return (index >= 0 && index < list.size()) ? list.get(index) : null;
	}

	public String getAudioUrl() {
		Enclosure e = findEnclosure(KIND_AUDIO);
		return (e != null) ? e.getUrl() : null;
	}

	public String getVideoUrl() {
		Enclosure e = findEnclosure(KIND_VIDEO);
		return (e != null) ? e.getUrl() : null;
	}

	// flags

	public boolean isNoThumb() {
		return attributes.contains(Attributes.NoThumb);
	}

	public boolean isNoImage() {
		return attributes.contains(Attributes.NoImage);
	}

	public boolean isShareable() {
		// Sharing needs both the app-wide switch and a non-empty link.
		return Configuration.shareEnabled() && Link.length() > 0;
	}

	/**
	 * Quotes and store items are not kept in the saved folder.
	 */
	public boolean isSavable() {
		return !isStore() && !isCommodity() && !noLimit();
	}

	// sports

	/**
	 * Built on first use from the story's SportsML: the fetched full text, else the match-detail
	 * enclosure's content.
	 */
	public SportsObject getSportsContent() {
		if (!mSportsParsed && isSportsContent()) {
			// The flag is set before parsing, so a failed or empty parse is not retried until
			// setHtmlText or Deserialize clears it. The method then returns whatever
			// mSportsContent holds, which may be null.
			mSportsParsed = true;
			String sportsml = HtmlText;
			if (sportsml.length() == 0) {
				Enclosure e = findEnclosure(KIND_MATCH);
				if (e != null)
					sportsml = e.getContent();
			}
			if (sportsml.length() > 0) {
				// Soccer content is parsed as soccer; every other sport is handed to the handler
				// as American football.
				int code = isSoccerContent() ? Constants.SPORT_SOCCER : Constants.SPORT_AMERICAN_FOOTBALL;
				try {
					XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					reader.setContentHandler(new SportsmlHandler(code, this));
					reader.parse(new InputSource(new StringReader(sportsml)));
				} catch (Exception e) {
					Diagnostics.e(TAG, "getSportsContent failed for " + Id);
					Diagnostics.e(TAG, e);
				}
			}
		}
		return mSportsContent;
	}

	// market data

	private String getMarketValue(String key) {
		if (mMarketData == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			// For example, an abstract of "symbol=ABC|price=12.5|change=-0.3" gives symbol ABC,
			// price 12.5 and change -0.3. The HTML is turned into text first, so entities are
			// decoded before splitting.
			String text = Html.fromHtml(AbstractHtml).toString().trim();
			for (String pair : text.split("\\|")) {
				int idx = pair.indexOf('=');
				// A pair with no '=' or with '=' first, meaning an empty key, is skipped. A
				// repeated key keeps its last value. A missing key reads as an empty string.
				if (idx > 0)
					map.put(pair.substring(0, idx).trim(), pair.substring(idx + 1).trim());
			}
			mMarketData = map;
		}
		String value = mMarketData.get(key);
		return (value != null) ? value : "";
	}

	public String getSymbol() {
		String symbol = getMarketValue("symbol");
		// Falls back to the plain title when the quote has no symbol.
		return (symbol.length() > 0) ? symbol : getTitle();
	}

	/**
	 * The server lists an unknown symbol without a quote.
	 */
	public boolean isValidStock() {
		return getMarketValue("price").length() > 0;
	}

	public String getCompanyName() {
		return getMarketValue("name");
	}

	public String getPrice() {
		return getMarketValue("price");
	}

	public String getChange() {
		return getMarketValue("change");
	}

	public String getPercentChange() {
		return getMarketValue("pct");
	}

	/**
	 * -1 down, 1 up, 0 unchanged or unknown, from the sign of the change.
	 */
	public int getChangeDir() {
		// The plus and percent signs are removed before parsing. For example "+1.25" gives 1,
		// "-0.4%" gives -1 and "0.00" gives 0.
		String change = getChange().replace("+", "").replace("%", "");
		float value = Utils.ParseFloat(change);
		if (value < 0)
			return -1;
		if (value > 0)
			return 1;
		return 0;
	}

	public String getCurrencyDesc() {
		return getMarketValue("desc");
	}

	public String getToCurrency() {
		return getMarketValue("to");
	}

	public String getCommodityName() {
		return getMarketValue("name");
	}

	public String getCommodityDesc() {
		return getMarketValue("desc");
	}

	public String getCommodityPrice() {
		return getMarketValue("price");
	}

	public String getMarketOpen() {
		return getMarketValue("open");
	}

	public String getMarketLow() {
		return getMarketValue("low");
	}

	public String getMarketHigh() {
		return getMarketValue("high");
	}

	public String getMarketWeekRange() {
		return getMarketValue("range52");
	}

	public String getMarketVolume() {
		return getMarketValue("volume");
	}

	public String getMarketAvgVolume() {
		return getMarketValue("avgvolume");
	}

	public String getMarketDividend() {
		return getMarketValue("dividend");
	}

	// view reports, counted per folder by ItemsDataCache

	/**
	 * A view of whatever the story shows: the full story once fetched, else the abstract.
	 */
	public void reportViews() {
		if (HtmlText.length() > 0)
			reportFullStoryView();
		else
			reportAbstractView();
	}

	public void reportAbstractView() {
		// Counted under the story's folder id, not its feed.
		ItemsDataCache.getInstance().addAbstractView(Bookmark);
	}

	public void reportFullStoryView() {
		ItemsDataCache.getInstance().addFullStoryView(Bookmark);
	}

	// cache file

	private static void writeLongString(DataOutputStream writer, String value) throws IOException {
		// writeUTF is limited to 65535 encoded bytes, so the abstract and full text are written as
		// an int length followed by the raw UTF-8 bytes.
		byte[] bytes = value.getBytes("UTF-8");
		writer.writeInt(bytes.length);
		writer.write(bytes);
	}

	private static String readLongString(DataInputStream reader) throws IOException {
		// A negative length from a damaged file throws here, and Load catches it and returns
		// false.
		byte[] bytes = new byte[reader.readInt()];
		reader.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		// The field order here must match Deserialize exactly. The other strings use writeUTF, so
		// each must stay under 65535 encoded bytes or the write throws.
		writer.writeUTF(Id);
		writer.writeUTF(Bookmark);
		writer.writeUTF(Feed);
		writer.writeUTF(Link);
		writer.writeUTF(TitleHtml);
		writeLongString(writer, AbstractHtml);
		writeLongString(writer, HtmlText);
		writer.writeUTF(attrs);
		writer.writeUTF(mAuthor);
		writer.writeUTF(mGUID);
		writer.writeUTF(mDupItemId);
		writer.writeUTF(mDupBookmark);
		writer.writeUTF(mTitleId);
		writer.writeLong(mTimestamp);
		writer.writeInt(mPosition);
		writer.writeBoolean(mPaid);
		writer.writeBoolean(mRead);
		writer.writeBoolean(mSaved);
		writer.writeLong(mLastUpdated);
		// The count is written before the enclosures so Deserialize knows how many to read; no
		// list writes 0.
		int count = (enclosures != null) ? enclosures.size() : 0;
		writer.writeInt(count);
		for (int i = 0; i < count; i++)
			enclosures.get(i).Serialize(writer);
		return true;
	}

	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		// Reads the same field order whatever the version; only the enclosures receive the
		// version.
		Id = reader.readUTF();
		Bookmark = reader.readUTF();
		Feed = reader.readUTF();
		Link = reader.readUTF();
		TitleHtml = reader.readUTF();
		AbstractHtml = readLongString(reader);
		HtmlText = readLongString(reader);
		setAttribute(reader.readUTF());
		mAuthor = reader.readUTF();
		mGUID = reader.readUTF();
		mDupItemId = reader.readUTF();
		mDupBookmark = reader.readUTF();
		mTitleId = reader.readUTF();
		mTimestamp = reader.readLong();
		mPosition = reader.readInt();
		mPaid = reader.readBoolean();
		mRead = reader.readBoolean();
		mSaved = reader.readBoolean();
		mLastUpdated = reader.readLong();
		int count = reader.readInt();
		// A count of 0 leaves the list null.
		enclosures = null;
		for (int i = 0; i < count; i++) {
			Enclosure e = new Enclosure();
			e.Deserialize(reader, version);
			// Each enclosure is tied back to the story id and folder that were just read.
			e.setItemId(Id);
			e.setBookmark(Bookmark);
			if (enclosures == null)
				enclosures = new ArrayList<Enclosure>();
			enclosures.add(e);
		}
		// The derived caches describe the old content, so they are cleared after a load.
		mMarketData = null;
		mSportsContent = null;
		mSportsParsed = false;
		return true;
	}
}
