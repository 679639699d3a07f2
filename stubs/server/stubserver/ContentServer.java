// Stand-in for the app's content server (and the sign-in, sharing, ad, video and short-link services it calls), on http://localhost:8642.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import stubserver.ContentData.Feed;
import stubserver.ContentData.Folder;
import stubserver.ContentData.Item;

/**
 * Answers the app's requests as its handlers read them (src/main/java/com/handmark/mpp/server):
 * newUser, rss (tree, items newer than each feed's token, and the tree commands), browser, content,
 * image, auth, adserver/ads, twitter, delicious, facebook, the video location, the short-link
 * service, and the pages, images and media its answers point at. Requests are GET or POST; query
 * and body fields are merged. fmt=gzip answers are gzip bytes with no Content-Encoding.
 *
 * Tests start it in their own JVM with {@link #start()}; the sign-in services refuse unless a
 * test registered the user ({@link #registerSubscriber}, {@link #registerServiceUser},
 * {@link #approveFacebook}); {@link #getPosts} and {@link #getAdEvents} give what the app sent;
 * {@link #addItem} adds a story to a feed.
 */
public class ContentServer {
	public static final int PORT = 8642;
	public static final String BASE = "http://localhost:" + PORT;
	private static final String KEY = "stubserver.ContentServer.running";

	private static ContentServer sInstance = null;

	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
	private final ContentData data;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> byDevice = new HashMap<String, Account>();
	private final Map<String, String> subscribers = new HashMap<String, String>();
	private final Map<String, String> serviceUsers = new HashMap<String, String>();
	private final Set<String> fbApproved = new HashSet<String>();
	private final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();
	private final List<String[]> adEvents = new ArrayList<String[]>();
	private final List<String> shortLinks = new ArrayList<String>();
	private final List<Object[]> addedItems = new ArrayList<Object[]>();
	private int adTurn = 0;

	/**
	 * The running stand-in, started on first use. Another class loader's stand-in (a test sandbox
	 * of its own) is stopped first, since the port is one.
	 */
	public static synchronized ContentServer start() {
		if (sInstance == null) {
			Object other = System.getProperties().get(KEY);
			if (other instanceof Runnable)
				((Runnable) other).run();
			try {
				sInstance = new ContentServer(dataDir());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			final ContentServer self = sInstance;
			System.getProperties().put(KEY, new Runnable() {
				public void run() {
					self.shutdown();
				}
			});
		}
		return sInstance;
	}

	public static synchronized void stop() {
		if (sInstance != null)
			sInstance.shutdown();
	}

	public static void main(String[] args) {
		start();
		System.out.println("Content server stand-in on " + BASE + " (data: " + dataDir() + ")");
	}

	private void shutdown() {
		synchronized (ContentServer.class) {
			mServer.stop(0);
			mExecutor.shutdownNow();
			if (sInstance == this)
				sInstance = null;
			System.getProperties().remove(KEY);
		}
	}

	private static File dataDir() {
		String prop = System.getProperty("stubserver.data");
		if (prop != null)
			return new File(prop);
		File dir = new File("stubs/server/data").getAbsoluteFile();
		try {
			File f = new File(ContentServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; !dir.isDirectory() && f != null; f = f.getParentFile())
				dir = new File(f, "stubs/server/data");
		} catch (Exception e) {
			// the working directory's data it is
		}
		return dir;
	}

	private ContentServer(File dir) throws IOException {
		data = new ContentData(dir, BASE);
		// another process (another test run) may hold the port for a while: wait for it
		HttpServer server = null;
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("localhost", PORT), 16);
			} catch (BindException e) {
				if (i == 600)
					throw new BindException("port " + PORT + " is still in use by another process");
				if (i == 10)
					System.err.println("ContentServer: waiting for port " + PORT + " (in use by another process)");
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		mServer = server;
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	// for tests

	/** Lets auth? sign this subscriber in. */
	public synchronized void registerSubscriber(String user, String password) {
		subscribers.put(user, password);
	}

	/** Lets "twitter", "delicious" or "facebook" (its sign-in page) take these credentials. */
	public synchronized void registerServiceUser(String service, String user, String password) {
		serviceUsers.put(service + ":" + user, password);
	}

	/** The app user has signed in on the Facebook permission page. */
	public synchronized void approveFacebook(String appUser) {
		fbApproved.add(appUser);
	}

	/** What the app posted to "twitter", "delicious" or "facebook": each post's fields. */
	public synchronized List<Map<String, String>> getPosts(String service) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> post : posts)
			if (post.get("service").equals(service))
				list.add(post);
		return list;
	}

	/** The ad reports of a kind ("view", "click", "audit"): the report value or the audited ad id. */
	public synchronized List<String> getAdEvents(String kind) {
		List<String> list = new ArrayList<String>();
		for (String[] event : adEvents)
			if (event[0].equals(kind))
				list.add(event[1]);
		return list;
	}

	/** Adds a story to a feed ("101" or "F101"); the next refresh of the feed brings it. */
	public synchronized String addItem(String feedId, String title, String summary) {
		Feed feed = data.feeds.get(feedId.replace("F", ""));
		Item item = data.newItem(title, summary);
		item.story = "<p>" + ContentData.esc(summary) + "</p>";
		item.enclosures.add(new String[] { "fs", item.link, "" });
		feed.items.add(0, item);
		addedItems.add(new Object[] { feed, item });
		return item.id;
	}

	/** Takes back the stories {@link #addItem} added, so each test starts from the data files. */
	public synchronized void removeAddedItems() {
		for (Object[] added : addedItems)
			((Feed) added[0]).items.remove(added[1]);
		addedItems.clear();
	}

	// the HTTP side

	private static class Answer {
		int code = 200;
		String type = "text/xml; charset=utf-8";
		byte[] body = new byte[0];
		String location = null;

		Answer(String xml) {
			body = xml.getBytes(StandardCharsets.UTF_8);
		}

		Answer(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			InputStream in = ex.getRequestBody();
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> p = new HashMap<String, String>();
			fields(ex.getRequestURI().getRawQuery(), p);
			fields(body, p);
			Answer a;
			try {
				synchronized (this) {
					a = route(ex.getRequestURI().getPath(), p);
				}
			} catch (Exception e) {
				e.printStackTrace();
				a = new Answer(500, "text/plain", ("" + e).getBytes(StandardCharsets.UTF_8));
			}
			byte[] bytes = a.body;
			if ("gzip".equals(p.get("fmt")) && a.code == 200)
				bytes = gzip(bytes);
			ex.getResponseHeaders().set("Content-Type", a.type);
			ex.getResponseHeaders().set("Connection", "close");
			if (a.location != null)
				ex.getResponseHeaders().set("Location", a.location);
			ex.sendResponseHeaders(a.code, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		} finally {
			ex.close();
		}
	}

	private static void fields(String raw, Map<String, String> p) {
		if (raw == null)
			return;
		for (String pair : raw.split("&")) {
			if (pair.length() == 0)
				continue;
			int idx = pair.indexOf('=');
			String key = URLDecoder.decode(idx == -1 ? pair : pair.substring(0, idx), StandardCharsets.UTF_8);
			p.put(key, idx == -1 ? "" : URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
		}
	}

	private static byte[] gzip(byte[] bytes) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(bytes);
		gz.close();
		return bos.toByteArray();
	}

	private Answer route(String path, Map<String, String> p) throws IOException {
		String last = path.substring(path.lastIndexOf('/') + 1);
		String first = path.length() > 1 ? path.substring(1).split("/")[0] : "";
		switch (last) {
		case "newUser": return newUser(p);
		case "rss": return new Answer(rss(p));
		case "browser": return new Answer(browser());
		case "content": return content(p.get("url"));
		case "image": return file("img", name(p.get("url"), "/img/"));
		case "auth": return auth(p);
		case "ads": return ads(p);
		case "twitter": case "delicious": return share(last, p);
		case "facebook": return facebook(p);
		case "video": return video(p.get("clip"));
		case "api-create.php": return shorten(p.get("url"));
		case "fblogin": return fbLogin(p);
		}
		switch (first) {
		case "img": case "media": return file(first, last);
		case "stories": return story(last.replace(".html", ""));
		case "sportsml": return content(BASE + path);
		case "feeds": return feedDocument(data.feeds.get(last.replace(".xml", "")));
		case "rss": return rssDocument(last.replace(".xml", ""));
		case "s": return redirect(last);
		case "quotes": return html(last, "<p>" + ContentData.esc(data.quote(last).summary) + "</p>");
		case "ads": return adPage(last, p);
		}
		return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** The bytes the stand-in serves at an address of its own; null for any other address. */
	byte[] hosted(String url) {
		if (url == null || !url.startsWith(BASE + "/"))
			return null;
		try {
			String path = url.substring(BASE.length());
			int q = path.indexOf('?');
			Map<String, String> p = new HashMap<String, String>();
			if (q != -1) {
				fields(path.substring(q + 1), p);
				path = path.substring(0, q);
			}
			Answer a = route(path, p);
			return a.code == 200 ? a.body : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static String name(String url, String marker) {
		if (url == null)
			return "";
		int idx = url.indexOf(marker);
		return idx == -1 ? "" : url.substring(idx + marker.length());
	}

	private Answer file(String folder, String name) throws IOException {
		File f = new File(new File(data.dir, folder), name);
		if (name.length() == 0 || name.contains("..") || !f.isFile())
			return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/x-wav"
				: name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		return new Answer(200, type, Files.readAllBytes(f.toPath()));
	}

	private static Answer html(String title, String body) {
		String page = "<html><head><title>" + ContentData.esc(title) + "</title></head><body><h1>" + ContentData.esc(title)
				+ "</h1>" + body + "</body></html>";
		return new Answer(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	// newUser?

	private Answer newUser(Map<String, String> p) {
		String device = p.containsKey("unique") ? p.get("unique") : "";
		Account account = byDevice.get(device);
		boolean dup = account != null && !"1".equals(p.get("recreate"));
		if (!dup) {
			String user = "u" + (1001 + accounts.size());
			account = new Account(data, user, "p" + Integer.toHexString((user + device).hashCode()), device);
			accounts.put(user, account);
			byDevice.put(device, account);
		}
		return new Answer("<newuser><username" + (dup ? " dup=\"1\"" : "") + ">" + account.user + "</username><password>"
				+ account.password + "</password></newuser>");
	}

	// rss?

	private String rss(Map<String, String> p) {
		Account account = accounts.get(p.get("user"));
		if (account == null || !account.password.equals(p.get("pw")))
			return "<freenews><error>This account is not known to the server.</error></freenews>";
		String error = null;
		int version = account.version;
		String[] v;
		if ((v = split(p.get("folderadd"))) != null)
			error = account.folderAdd(v[0]);
		if ((v = split(p.get("catadd"))) != null)
			error = account.catAdd(v[0], v.length > 1 ? v[1] : "");
		if ((v = split(p.get("catdelete"))) != null)
			account.delete(v[0]);
		if ((v = split(p.get("feeddelete"))) != null)
			account.delete(v[0]);
		if ((v = split(p.get("urladd"))) != null)
			error = account.feedAdd(null, null, v[0], this);
		if ((v = split(p.get("feedadd"))) != null)
			error = v.length < 3 ? "Both a title and an address are needed." : account.feedAdd(v[0], v[1], v[2], this);
		if ((v = split(p.get("feedtypeupdate"))) != null && v.length > 2)
			account.feedTypeUpdate(v[0], v[2], v.length > 3 ? v[3] : "");

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<freenews token=\"" + account.version + "\">");
		if (error != null)
			return sb.append("<error>").append(ContentData.esc(error)).append("</error></freenews>").toString();
		String authToken = p.get("auth_t");
		if (authToken != null && authToken.length() > 0) {
			if (subscribers.containsKey(authUser(authToken)))
				sb.append("<authorization><token>").append(ContentData.esc(authToken)).append("</token></authorization>");
			else
				sb.append("<authorization><error auth=\"1\">Your subscription could not be verified.</error></authorization>");
		}

		// feed tokens: "root;feed,token;feed,token"
		String tokens = p.get("tokens");
		Map<String, Long> feedTokens = new HashMap<String, Long>();
		String rootToken = null;
		if (tokens != null) {
			String[] parts = tokens.split(";", -1);
			rootToken = parts[0];
			for (int i = 1; i < parts.length; i++) {
				String[] pair = parts[i].split(",");
				if (pair.length == 2 && pair[1].matches("\\d+"))
					feedTokens.put(pair[0], Long.parseLong(pair[1]));
			}
		}
		String remain = p.get("remain");
		boolean tree = account.version != version || (tokens == null && remain == null)
				|| (rootToken != null && !rootToken.equals("" + account.version));
		if (tree)
			tree(sb, account.root);

		boolean noItems = "1".equals(p.get("noitems")) || "-1".equals(rootToken);
		if (!noItems) {
			List<Feed> all = new ArrayList<Feed>();
			account.feeds(account.root, all);
			List<Feed> wanted = all;
			if (remain != null) {
				wanted = new ArrayList<Feed>();
				for (String id : remain.split(","))
					for (Feed feed : all)
						if (feed.id.equals(id.trim()) && !wanted.contains(feed))
							wanted.add(feed);
			}
			int max = p.containsKey("maxitems") && p.get("maxitems").matches("\\d+") ? Integer.parseInt(p.get("maxitems")) : 25;
			for (Feed feed : wanted)
				channel(sb, account, feed, feedTokens.get(feed.id), max <= 0 ? 25 : max);
		}
		return sb.append("</freenews>\n").toString();
	}

	private static String[] split(String value) {
		return value == null ? null : value.split("\r", -1);
	}

	private String authUser(String token) {
		return token.startsWith("sub-") ? token.substring(4) : "";
	}

	private void tree(StringBuilder sb, Folder folder) {
		for (Object kid : folder.kids) {
			if (kid instanceof Folder) {
				Folder f = (Folder) kid;
				sb.append("<bookmark id=\"").append(f.id).append('"');
				if (f.icon != null) {
					sb.append(" u=\"").append(BASE).append("/img/").append(f.icon).append('"');
					if (f.focus != null)
						sb.append(" f=\"").append(BASE).append("/img/").append(f.focus).append('"');
				}
				sb.append("><title>").append(ContentData.esc(f.title)).append("</title>");
				if (f.behavior != null) {
					sb.append("<behavior");
					for (String kv : f.behavior.split(","))
						sb.append(' ').append(kv.substring(0, kv.indexOf(':')).trim()).append("=\"")
								.append(ContentData.esc(kv.substring(kv.indexOf(':') + 1).trim())).append('"');
					sb.append("/>");
				}
				tree(sb, f);
				sb.append("</bookmark>\n");
			} else {
				Feed feed = (Feed) kid;
				sb.append("<feed id=\"").append(feed.id).append('"').append(feed.headline || !feed.quotes.isEmpty() ? " hl=\"1\"" : "")
						.append("><title>").append(ContentData.esc(feed.title)).append("</title><link>")
						.append(ContentData.esc(feed.link)).append("</link></feed>\n");
			}
		}
	}

	private void channel(StringBuilder sb, Account account, Feed feed, Long token, int max) {
		List<Item> list = new ArrayList<Item>();
		if (account.symbols.containsKey(feed.id) || !feed.quotes.isEmpty()) {
			for (String sym : account.symbols.containsKey(feed.id) ? account.symbols.get(feed.id) : feed.quotes)
				list.add(data.quote(sym));
		} else {
			if (feed.source != null)
				merge(feed, parsedSource(feed));
			for (Item item : feed.items)
				if ((token == null || item.seq > token) && list.size() < max)
					list.add(item);
		}
		long newest = 0;
		for (Item item : feed.items)
			newest = Math.max(newest, item.seq);
		sb.append("<channel id=\"").append(feed.id).append("\" token=\"").append(newest).append("\">\n");
		for (Item item : list) {
			sb.append("<item id=\"").append(item.id).append("\" t=\"").append(item.time / 1000).append('"');
			if (item.paid)
				sb.append(" paid=\"1\"");
			if (item.guid.length() > 0)
				sb.append(" guid=\"").append(ContentData.esc(item.guid)).append('"');
			sb.append("><title h=\"").append(Integer.toHexString(item.title.toLowerCase().hashCode())).append("\">")
					.append(ContentData.esc(item.title)).append("</title>");
			sb.append("<link>").append(ContentData.esc(item.link)).append("</link>");
			if (item.author.length() > 0)
				sb.append("<author>").append(ContentData.esc(item.author)).append("</author>");
			sb.append("<description>").append(ContentData.esc(item.summary)).append("</description>");
			for (String[] enc : item.enclosures) {
				sb.append("<enclosure t=\"").append(enc[0]).append('"');
				if (enc[1].length() > 0)
					sb.append(" u=\"").append(ContentData.esc(enc[1])).append('"');
				sb.append('>').append(ContentData.esc(enc[2])).append("</enclosure>");
			}
			sb.append("</item>\n");
		}
		sb.append("</channel>\n");
	}

	private List<Item> parsedSource(Feed feed) {
		try {
			return ContentData.parseRss(hosted(feed.source));
		} catch (Exception e) {
			return new ArrayList<Item>();
		}
	}

	/** A user's feed takes the items of its source it does not have yet, each known by its guid. */
	void merge(Feed feed, List<Item> parsed) {
		Collections.reverse(parsed);
		for (Item p : parsed) {
			if (feed.byGuid.containsKey(p.guid))
				continue;
			Item item = data.newItem(p.title, p.summary);
			item.link = p.link;
			item.author = p.author;
			item.time = p.time;
			item.enclosures.addAll(p.enclosures);
			feed.byGuid.put(p.guid, item);
			feed.items.add(0, item);
		}
	}

	// browser?

	private String browser() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog>");
		catalog(sb, data.catalog);
		return sb.append("</catalog>\n").toString();
	}

	private void catalog(StringBuilder sb, Folder folder) {
		for (Object kid : folder.kids) {
			if (kid instanceof Folder) {
				sb.append("<bookmark id=\"").append(((Folder) kid).id).append("\"><title>")
						.append(ContentData.esc(((Folder) kid).title)).append("</title>");
				catalog(sb, (Folder) kid);
				sb.append("</bookmark>\n");
			} else {
				Feed feed = (Feed) kid;
				sb.append("<feed id=\"").append(feed.id).append("\"><title>").append(ContentData.esc(feed.title))
						.append("</title><link>").append(ContentData.esc(feed.link)).append("</link></feed>\n");
			}
		}
	}

	// content? and the pages

	private Answer content(String url) throws IOException {
		String text = null;
		if (url != null && url.startsWith(BASE + "/sportsml/")) {
			File f = new File(new File(data.dir, "sports"), name(url, "/sportsml/"));
			if (f.isFile() && !f.getName().contains(".."))
				text = data.sportsml(f.getName());
		} else if (url != null && url.startsWith(BASE + "/stories/")) {
			Item item = data.items.get(name(url, "/stories/").replace(".html", ""));
			if (item != null && item.story.length() > 0)
				text = item.story;
		}
		if (text == null)
			text = "FULL_STORY_ERROR: no full story at " + url;
		return new Answer(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private Answer story(String id) {
		Item item = data.items.get(id);
		if (item == null)
			return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		return html(item.title, item.story.length() > 0 ? item.story : "<p>" + item.summary + "</p>");
	}

	private Answer feedDocument(Feed feed) {
		if (feed == null || feed.source != null)
			return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		return new Answer(data.rss(feed.title, feed.link, feed.items));
	}

	private Answer rssDocument(String name) throws IOException {
		if (!data.itemFiles.contains(name))
			return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		List<Item> list = new ArrayList<Item>();
		for (Map<String, String> block : data.blocks("items/" + name + ".txt")) {
			Item item = data.items.get(block.get("id"));
			if (item != null)
				list.add(item);
		}
		return new Answer(data.rss(Character.toUpperCase(name.charAt(0)) + name.substring(1), BASE + "/rss/" + name + ".xml", list));
	}

	// auth?

	private Answer auth(Map<String, String> p) {
		String user = p.containsKey("user") ? p.get("user") : "";
		String pw = subscribers.get(user);
		if (pw == null || !pw.equals(p.get("pw")))
			return new Answer("<auth><error>The user name or password is not valid.</error></auth>");
		return new Answer("<auth><token>sub-" + ContentData.esc(user) + "</token></auth>");
	}

	// adserver/ads?

	private Answer ads(Map<String, String> p) {
		if ("1".equals(p.get("noad"))) {
			String type = p.containsKey("type") ? p.get("type") : "";
			adEvents.add(new String[] { type.split(",")[0], p.containsKey("report") ? p.get("report") : "" });
			return new Answer("<ads/>");
		}
		String tab = p.containsKey("tab") ? p.get("tab") : "";
		List<Map<String, String>> fit = new ArrayList<Map<String, String>>();
		for (Map<String, String> ad : data.ads)
			if (!ad.containsKey("tab") || ad.get("tab").equals(tab))
				fit.add(ad);
		if (fit.isEmpty())
			return new Answer("<ads><error>No ad for this placement.</error></ads>");
		Map<String, String> ad = fit.get(adTurn++ % fit.size());
		String id = ad.get("id");
		StringBuilder sb = new StringBuilder("<ads ttl=\"300\"><ad end=\"");
		sb.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(System.currentTimeMillis() + 86400000L)).append("\">");
		if (ad.containsKey("image"))
			sb.append("<img src=\"").append(BASE).append("/img/").append(ad.get("image")).append("\"/>");
		sb.append("<link>").append(ContentData.esc(ad.containsKey("link") ? ad.get("link").replace("{base}", BASE) : BASE + "/ads/" + id + ".html")).append("</link>");
		if (ad.containsKey("text"))
			sb.append("<text>").append(ContentData.esc(ad.get("text"))).append("</text>");
		if (ad.containsKey("alttext"))
			sb.append("<alttext>").append(ContentData.esc(ad.get("alttext"))).append("</alttext>");
		sb.append("<audit>").append(BASE).append("/ads/audit?ad=").append(id).append("</audit>");
		sb.append("<report>ad").append(id).append(':').append(ContentData.esc(tab)).append("</report></ad></ads>");
		return new Answer(sb.toString());
	}

	private Answer adPage(String name, Map<String, String> p) {
		if (name.equals("audit")) {
			adEvents.add(new String[] { "audit", p.containsKey("ad") ? p.get("ad") : "" });
			return new Answer(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		}
		for (Map<String, String> ad : data.ads)
			if ((ad.get("id") + ".html").equals(name))
				return html(ad.containsKey("alttext") ? ad.get("alttext") : "Ad", "<p>" + ContentData.esc(ad.containsKey("text") ? ad.get("text") : "") + "</p>");
		return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	// twitter? delicious? facebook?

	private Answer share(String service, Map<String, String> p) {
		String pw = serviceUsers.get(service + ":" + p.get("duser"));
		if (pw == null || !pw.equals(p.get("dpw")))
			return new Answer("<share><error>The user name or password is not valid.</error></share>");
		if ("1".equals(p.get("test")))
			return new Answer("<share><message>Signed in.</message></share>");
		record(service, p);
		return new Answer("<share><message>Posted.</message></share>");
	}

	private void record(String service, Map<String, String> p) {
		Map<String, String> post = new LinkedHashMap<String, String>(p);
		post.put("service", service);
		posts.add(post);
	}

	private Answer facebook(Map<String, String> p) {
		String user = p.containsKey("user") ? p.get("user") : "";
		if ("1".equals(p.get("perms")))
			return new Answer("<facebook><facebookauth url=\"" + BASE + "/fblogin?user=" + ContentData.esc(user) + "\"/></facebook>");
		if ("1".equals(p.get("key"))) {
			if (!fbApproved.contains(user))
				return new Answer("<facebook><error>Sign in to Facebook first.</error></facebook>");
			return new Answer("<facebook><message>fb-" + ContentData.esc(user) + "</message></facebook>");
		}
		String sess = p.get("sess");
		if (sess == null || !sess.startsWith("fb-") || !fbApproved.contains(sess.substring(3)))
			return new Answer("<facebook><error>Sign in to Facebook first.</error></facebook>");
		record("facebook", p);
		return new Answer("<facebook><message>Posted.</message></facebook>");
	}

	private Answer fbLogin(Map<String, String> p) {
		String user = p.containsKey("user") ? p.get("user") : "";
		String pw = serviceUsers.get("facebook:" + p.get("email"));
		String form = "<form method=\"post\" action=\"" + BASE + "/fblogin\"><input type=\"hidden\" name=\"user\" value=\""
				+ ContentData.esc(user) + "\"/>Email <input name=\"email\"/> Password <input type=\"password\" name=\"pass\"/>"
				+ "<input type=\"submit\" value=\"Log in\"/></form>";
		if (!p.containsKey("email"))
			return html("Facebook", form);
		if (pw == null || !pw.equals(p.get("pass")))
			return html("Facebook", "<p>The email or password is not valid.</p>" + form);
		fbApproved.add(user);
		return html("Facebook", "<p>Signed in. Go back to the app and press Done.</p>");
	}

	// the video location, and short links

	private Answer video(String clip) {
		if (clip == null || !new File(new File(data.dir, "media"), clip).isFile() || clip.contains(".."))
			return new Answer("<video><error>This video is not available.</error></video>");
		return new Answer("<video><media location=\"" + BASE + "/media/" + ContentData.esc(clip) + "\"/></video>");
	}

	private Answer shorten(String url) {
		if (url == null || url.length() == 0)
			return new Answer(400, "text/plain", "no url".getBytes(StandardCharsets.UTF_8));
		int n = shortLinks.indexOf(url);
		if (n == -1) {
			shortLinks.add(url);
			n = shortLinks.size() - 1;
		}
		return new Answer(200, "text/plain", (BASE + "/s/" + (n + 1)).getBytes(StandardCharsets.UTF_8));
	}

	private Answer redirect(String n) {
		int idx = n.matches("\\d+") ? Integer.parseInt(n) - 1 : -1;
		if (idx < 0 || idx >= shortLinks.size())
			return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		Answer a = new Answer(302, "text/plain", new byte[0]);
		a.location = shortLinks.get(idx);
		return a;
	}
}
