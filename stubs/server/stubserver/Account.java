// Stand-in for the app's content server: one account made by newUser and its own tree of folders and feeds.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ContentData.Feed;
import stubserver.ContentData.Folder;

class Account {
	final String user;
	final String password;
	final String device;
	/** The tree's version; the app holds it as its root token and gets the tree when it differs. */
	int version = 1;
	final Folder root = new Folder();
	/** A [stock] feed's symbols, by feed id. */
	final Map<String, List<String>> symbols = new LinkedHashMap<String, List<String>>();
	private final ContentData data;
	private int nextFolderId = 9001;

	Account(ContentData data, String user, String password, String device) {
		this.data = data;
		this.user = user;
		this.password = password;
		this.device = device;
		root.id = "000";
		root.title = "";
		addMarked(data.catalog);
	}

	/** A new account holds the catalog's marked folders and feeds. */
	private void addMarked(Folder catalogFolder) {
		for (Object kid : catalogFolder.kids) {
			if (kid instanceof Folder) {
				Folder f = (Folder) kid;
				if (f.marked && find(root, f.id) == null)
					mirror(f.parent).kids.add(copy(f, true));
				addMarked(f);
			} else if (data.catalogMarked.contains(((Feed) kid).id) && find(root, ((Feed) kid).id) == null) {
				addFeed(mirror(catalogFolder), (Feed) kid);
			}
		}
	}

	private Folder copy(Folder f, boolean onlyMarked) {
		Folder c = shell(f);
		for (Object kid : f.kids) {
			if (kid instanceof Folder) {
				if (!onlyMarked || ((Folder) kid).marked) {
					Folder k = copy((Folder) kid, onlyMarked);
					k.parent = c;
					c.kids.add(k);
				}
			} else if (!onlyMarked || data.catalogMarked.contains(((Feed) kid).id)) {
				addFeed(c, (Feed) kid);
			}
		}
		return c;
	}

	private Folder shell(Folder f) {
		Folder c = new Folder();
		c.id = f.id;
		c.title = f.title;
		c.icon = f.icon;
		c.focus = f.focus;
		c.behavior = f.behavior;
		return c;
	}

	private void addFeed(Folder folder, Feed feed) {
		folder.kids.add(feed);
		if (folder.has("stock") && !symbols.containsKey(feed.id))
			symbols.put(feed.id, new ArrayList<String>(feed.quotes));
	}

	/**
	 * The account's folder that stands for a catalog folder: a catalog folder goes where its
	 * nearest ancestor that is not [cat_only] is, made when missing.
	 */
	private Folder mirror(Folder catalogFolder) {
		while (catalogFolder.parent != null && catalogFolder.has("cat_only"))
			catalogFolder = catalogFolder.parent;
		if (catalogFolder.parent == null)
			return root;
		Object found = find(root, catalogFolder.id);
		if (found instanceof Folder)
			return (Folder) found;
		Folder parent = mirror(catalogFolder.parent);
		Folder c = shell(catalogFolder);
		c.parent = parent;
		parent.kids.add(c);
		return c;
	}

	static Object find(Folder folder, String id) {
		for (Object kid : folder.kids) {
			if (kid instanceof Folder) {
				if (((Folder) kid).id.equals(id))
					return kid;
				Object found = find((Folder) kid, id);
				if (found != null)
					return found;
			} else if (((Feed) kid).id.equals(id)) {
				return kid;
			}
		}
		return null;
	}

	static Folder parentOf(Folder folder, Object node) {
		if (folder.kids.contains(node))
			return folder;
		for (Object kid : folder.kids)
			if (kid instanceof Folder) {
				Folder found = parentOf((Folder) kid, node);
				if (found != null)
					return found;
			}
		return null;
	}

	void feeds(Folder folder, List<Feed> out) {
		for (Object kid : folder.kids)
			if (kid instanceof Folder)
				feeds((Folder) kid, out);
			else
				out.add((Feed) kid);
	}

	// the commands; each answers an error text, or null when done

	/** folderadd: a catalog folder with all it holds. */
	String folderAdd(String catalogId) {
		Object f = find(data.catalog, catalogId);
		if (!(f instanceof Folder))
			return "That folder is not in the catalog.";
		if (find(root, catalogId) == null) {
			Folder parent = mirror(((Folder) f).parent);
			Folder c = copy((Folder) f, false);
			c.parent = parent;
			parent.kids.add(c);
		}
		changed();
		return null;
	}

	/** catadd: a new empty folder under a folder of the account (or at the top). */
	String catAdd(String parentId, String title) {
		Object parent = parentId.length() == 0 || parentId.equals("000") ? root : find(root, parentId);
		if (!(parent instanceof Folder))
			return "That folder does not exist.";
		Folder c = new Folder();
		c.id = "" + nextFolderId++;
		c.title = (((Folder) parent).kids.size() + 1) + ". " + title;
		c.parent = (Folder) parent;
		((Folder) parent).kids.add(c);
		changed();
		return null;
	}

	/** catdelete and feeddelete: the folder or feed goes, and a folder it leaves empty. */
	void delete(String id) {
		Object node = find(root, id);
		while (node != null) {
			Folder parent = parentOf(root, node);
			parent.kids.remove(node);
			if (node instanceof Feed)
				symbols.remove(((Feed) node).id);
			node = (parent != root && parent.kids.isEmpty() && !parent.has("feed")) ? parent : null;
		}
		changed();
	}

	/**
	 * urladd and feedadd: a catalog feed by its link goes where it is in the catalog; another feed
	 * the stand-in hosts goes, as the user's own feed, into the given folder or the [feed] folder.
	 */
	String feedAdd(String folderId, String title, String url, ContentServer server) {
		for (Feed feed : data.feeds.values()) {
			if (feed.link.equals(url) && feed.source == null) {
				if (find(root, feed.id) == null)
					addFeed(mirror(parentOf(data.catalog, feed)), feed);
				changed();
				return null;
			}
		}
		byte[] doc = server.hosted(url);
		String channelTitle;
		List<ContentData.Item> parsed;
		try {
			parsed = ContentData.parseRss(doc);
			channelTitle = ContentData.channelTitle(doc);
		} catch (Exception e) {
			return "Unable to add this feed: no RSS feed was found at " + url;
		}
		Object folder = folderId == null ? null : find(root, folderId);
		if (!(folder instanceof Folder))
			folder = myFeeds();
		for (Feed feed : data.feeds.values())
			if (url.equals(feed.source) && ((Folder) folder).kids.contains(feed)) {
				changed();
				return null;
			}
		Feed feed = new Feed();
		feed.id = "" + data.nextId++;
		feed.title = title != null && title.length() > 0 ? title : channelTitle;
		feed.link = url;
		feed.source = url;
		feed.attrs = ((Folder) folder).attrs();
		data.feeds.put(feed.id, feed);
		server.merge(feed, parsed);
		((Folder) folder).kids.add(feed);
		changed();
		return null;
	}

	private Folder myFeeds() {
		for (Object kid : data.catalog.kids)
			if (kid instanceof Folder && ((Folder) kid).has("feed")) {
				Folder f = (Folder) kid;
				Object mine = find(root, f.id);
				if (mine instanceof Folder)
					return (Folder) mine;
				Folder c = shell(f);
				c.parent = root;
				root.kids.add(c);
				return c;
			}
		return root;
	}

	/** feedtypeupdate: a stock feed's symbols. */
	void feedTypeUpdate(String feedId, String type, String list) {
		if (type.equals("stock")) {
			List<String> syms = new ArrayList<String>();
			for (String s : list.split(","))
				if (s.trim().length() > 0 && !syms.contains(s.trim().toUpperCase()))
					syms.add(s.trim().toUpperCase());
			symbols.put(feedId, syms);
		}
	}

	private void changed() {
		version++;
	}
}
