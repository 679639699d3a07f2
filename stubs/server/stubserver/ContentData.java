// Stand-in for the app's content server: the catalog, feeds, items, quotes and ads it serves, read from stubs/server/data.
package stubserver;

/*
 * Data files (stubs/server/data), UTF-8 text; lines starting with '#' are comments. "{base}" in a
 * value stands for the stand-in's own address (http://localhost:8642).
 *
 * catalog.txt: the catalog tree, one folder or feed a line, nested by two spaces of indent a level:
 *     [*]G <id> | <title> [| key=value]...      a folder
 *     [*]F <id> | <title> [| key=value]...      a feed
 *   Ids are numeric. A folder title is what the app reads: "K. Label[attr,attr]" (K orders the
 *   folders, the attributes are the app's folder flags). '*' marks what a new account's tree holds.
 *   Folder keys: icon, focus (files in img/: its icon and focused icon), behavior ("k:v,k:v",
 *   written as <behavior k="v"/> in the folder). Feed keys: items (file in items/, default
 *   "<id>.txt"), hl=1 (a headline feed: each answer replaces its items), quotes ("SYM,SYM" from
 *   quotes.txt: the feed lists these quotes; in a [stock] folder they are a new account's symbols,
 *   which the app then changes with feedtypeupdate).
 *
 * items/<name>.txt: a feed's items, blocks separated by blank lines, one "key: value" a line; a
 *   line starting with a space continues the value above. Keys: id (numeric, unique), title,
 *   author, age (minutes before the stand-in started: its date), summary (HTML), story (full story
 *   HTML, served by content?), link (default: the stand-in's page of the story), paid (1), guid
 *   (store items), thumb (file in img/), image ("file | caption", repeatable), audio, video (files
 *   in media/), related (id of another item, repeatable), sportsml (file in sports/: its SportsML
 *   is the item's match-detail enclosure, of the soccer or football kind by its folder, and its
 *   full text through content?), enclosure ("type | url or text", repeatable: any other enclosure).
 *   Each items file is also an RSS 2.0 document at {base}/rss/<name>.xml (a feed to add by URL).
 *
 * quotes.txt: "SYMBOL | key=value | ..." with the market data the app reads from a quote item
 *   (name, price, change, pct, open, low, high, range52, volume, avgvolume, dividend, desc, to).
 *   A symbol not listed is unknown: its item carries the symbol and no price.
 *
 * ads.txt: blocks as in items/: id, tab (label of the folder the ad shows in; none: any folder),
 *   image (file in img/), link (default {base}/ads/<id>.html), text, alttext.
 *
 * img/, media/: files served as they are at {base}/img/<file> and {base}/media/<file>.
 * sports/*.xml: SportsML documents named by the items' sportsml key; "{date:N}" in one is the
 *   date-time N minutes before the stand-in started (as an item's age).
 */

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ContentData {

	static class Item {
		String id;
		String title = "";
		String author = "";
		String summary = "";
		String story = "";
		String link = "";
		String guid = "";
		String sportsml = null;
		String sportsFile = null;
		boolean paid = false;
		long time;
		long seq;
		final List<String[]> enclosures = new ArrayList<String[]>();
	}

	static class Feed {
		String id;
		String title;
		String link;
		boolean headline = false;
		String attrs = "";
		String source = null;
		final List<Item> items = new ArrayList<Item>();
		final List<String> quotes = new ArrayList<String>();
		final Map<String, Item> byGuid = new LinkedHashMap<String, Item>();
	}

	static class Folder {
		String id;
		String title;
		String icon = null;
		String focus = null;
		String behavior = null;
		boolean marked = false;
		Folder parent = null;
		final List<Object> kids = new ArrayList<Object>();

		String attrs() {
			int idx = title.indexOf('[');
			return idx == -1 ? "" : title.substring(idx);
		}

		String label() {
			String label = title;
			int idx = label.indexOf('[');
			if (idx != -1)
				label = label.substring(0, idx);
			idx = label.indexOf('.');
			return (idx == -1 ? label : label.substring(idx + 1)).trim();
		}

		boolean has(String attr) {
			return ("," + attrs().replace("[", "").replace("]", "").replace(" ", "") + ",").contains("," + attr + ",");
		}
	}

	final File dir;
	final String base;
	final long started = System.currentTimeMillis();
	final Folder catalog = new Folder();
	final Map<String, Feed> feeds = new LinkedHashMap<String, Feed>();
	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	final Map<String, Map<String, String>> quotes = new LinkedHashMap<String, Map<String, String>>();
	final List<Map<String, String>> ads = new ArrayList<Map<String, String>>();
	final List<String> itemFiles = new ArrayList<String>();
	final List<String> catalogMarked = new ArrayList<String>();
	private final List<String> loaded = new ArrayList<String>();
	long seq = 0;
	long nextId = 900000;

	ContentData(File dir, String base) throws IOException {
		this.dir = dir;
		this.base = base;
		catalog.id = "000";
		catalog.title = "";
		for (String name : new File(dir, "items").list())
			if (name.endsWith(".txt"))
				itemFiles.add(name.substring(0, name.length() - 4));
		loadCatalog();
		for (String name : itemFiles)
			if (!loaded.contains(name))
				loadItems(name, null);
		for (String line : lines("quotes.txt")) {
			String[] parts = line.split("\\|");
			Map<String, String> quote = new LinkedHashMap<String, String>();
			for (int i = 1; i < parts.length; i++) {
				int idx = parts[i].indexOf('=');
				if (idx > 0)
					quote.put(parts[i].substring(0, idx).trim(), parts[i].substring(idx + 1).trim());
			}
			quotes.put(parts[0].trim().toUpperCase(), quote);
		}
		ads.addAll(blocks("ads.txt"));
	}

	private void loadCatalog() throws IOException {
		List<Folder> stack = new ArrayList<Folder>();
		stack.add(catalog);
		for (String line : lines("catalog.txt")) {
			int indent = 0;
			while (line.charAt(indent) == ' ')
				indent++;
			int level = indent / 2;
			String[] parts = line.substring(indent).split("\\|");
			String head = parts[0].trim();
			boolean marked = head.startsWith("*");
			if (marked)
				head = head.substring(1);
			String id = head.substring(1).trim();
			Map<String, String> keys = new LinkedHashMap<String, String>();
			for (int i = 2; i < parts.length; i++) {
				int idx = parts[i].indexOf('=');
				keys.put(parts[i].substring(0, idx).trim(), parts[i].substring(idx + 1).trim());
			}
			while (stack.size() > level + 1)
				stack.remove(stack.size() - 1);
			Folder parent = stack.get(stack.size() - 1);
			if (head.charAt(0) == 'G') {
				Folder folder = new Folder();
				folder.id = id;
				folder.title = parts[1].trim();
				folder.icon = keys.get("icon");
				folder.focus = keys.get("focus");
				folder.behavior = keys.get("behavior");
				folder.marked = marked;
				folder.parent = parent;
				parent.kids.add(folder);
				stack.add(folder);
			} else {
				Feed feed = new Feed();
				feed.id = id;
				feed.title = parts[1].trim();
				feed.link = base + "/feeds/" + id + ".xml";
				feed.headline = "1".equals(keys.get("hl"));
				feed.attrs = parent.attrs();
				if (keys.containsKey("quotes")) {
					for (String sym : keys.get("quotes").split(","))
						feed.quotes.add(sym.trim().toUpperCase());
				} else {
					String name = keys.containsKey("items") ? keys.get("items") : id + ".txt";
					feed.items.addAll(loadItems(name.replace(".txt", ""), parent));
				}
				feeds.put(id, feed);
				parent.kids.add(feed);
				if (marked)
					catalogMarked.add(id);
			}
		}
	}

	/**
	 * The items of an items file, newest first; each item known by its id from then on.
	 */
	List<Item> loadItems(String name, Folder folder) throws IOException {
		loaded.add(name);
		List<Item> list = new ArrayList<Item>();
		for (Map<String, String> block : blocks("items/" + name + ".txt")) {
			Item item = new Item();
			item.id = block.get("id");
			item.title = value(block, "title");
			item.author = value(block, "author");
			item.summary = value(block, "summary");
			item.story = value(block, "story");
			item.guid = value(block, "guid");
			item.paid = "1".equals(block.get("paid"));
			item.time = started - Long.parseLong(block.containsKey("age") ? block.get("age") : "0") * 60000L;
			item.link = block.containsKey("link") ? value(block, "link") : base + "/stories/" + item.id + ".html";
			for (Map.Entry<String, String> e : block.entrySet()) {
				String key = e.getKey().replaceAll("#\\d+$", "");
				String val = e.getValue().replace("{base}", base);
				String[] pair = val.split("\\|", 2);
				String second = pair.length > 1 ? pair[1].trim() : "";
				if (key.equals("thumb"))
					item.enclosures.add(new String[] { "thumb", base + "/img/" + val, "" });
				else if (key.equals("image"))
					item.enclosures.add(new String[] { "image/" + type(pair[0].trim()), base + "/img/" + pair[0].trim(), second });
				else if (key.equals("audio"))
					item.enclosures.add(new String[] { "audio/" + type(val), base + "/media/" + val, "" });
				else if (key.equals("video"))
					item.enclosures.add(new String[] { "video/" + type(val), base + "/video?clip=" + val, "" });
				else if (key.equals("related"))
					item.enclosures.add(new String[] { "text/html", base + "/stories/" + val + ".html", "" });
				else if (key.equals("enclosure"))
					item.enclosures.add(new String[] { pair[0].trim(), second.startsWith("http://") ? second : "", second.startsWith("http://") ? "" : second });
				else if (key.equals("sportsml")) {
					item.sportsFile = val;
					item.sportsml = sportsml(val);
					String kind = folder != null && folder.attrs().contains("soccer") ? "soccer" : "football";
					item.enclosures.add(new String[] { "sports-" + kind + "-matches-detail", "", item.sportsml });
				}
			}
			if (item.story.length() > 0 || item.sportsml != null)
				item.enclosures.add(new String[] { "fs", item.sportsml != null ? base + "/sportsml/" + item.sportsFile : base + "/stories/" + item.id + ".html", "" });
			item.seq = ++seq;
			items.put(item.id, item);
			nextId = Math.max(nextId, Long.parseLong(item.id) + 1);
			list.add(item);
		}
		// related items name the titles of the items they point at
		for (Item item : list)
			for (String[] enc : item.enclosures)
				if (enc[0].equals("text/html")) {
					Item other = items.get(enc[1].replaceAll(".*/stories/(\\d+)\\.html$", "$1"));
					enc[2] = other != null ? other.title : "";
				}
		list.sort((a, b) -> Long.compare(b.time, a.time));
		return list;
	}

	/**
	 * A SportsML file's text, each "{date:N}" in it the SportsML date-time N minutes before the
	 * stand-in started (like an item's age), so games fall on the days their items do.
	 */
	String sportsml(String file) throws IOException {
		String text = new String(Files.readAllBytes(new File(dir, "sports/" + file).toPath()), StandardCharsets.UTF_8);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.US);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{date:(-?\\d+)\\}").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, fmt.format(new Date(started - Long.parseLong(m.group(1)) * 60000L)));
		m.appendTail(sb);
		return sb.toString();
	}

	private static String type(String file) {
		String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "png": return "png";
		case "jpg": return "jpeg";
		case "wav": return "x-wav";
		case "3gp": return "3gpp";
		default: return ext;
		}
	}

	private String value(Map<String, String> block, String key) {
		String val = block.get(key);
		return val == null ? "" : val.replace("{base}", base);
	}

	/**
	 * Keys that repeat within a block get "#2", "#3"... appended, so they keep their order.
	 */
	List<Map<String, String>> blocks(String file) throws IOException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> block = null;
		String last = null;
		for (String line : Files.readAllLines(new File(dir, file).toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#"))
				continue;
			if (line.trim().length() == 0) {
				block = null;
				continue;
			}
			if (line.startsWith(" ") && block != null && last != null) {
				block.put(last, block.get(last) + "\n" + line.trim());
				continue;
			}
			if (block == null) {
				block = new LinkedHashMap<String, String>();
				list.add(block);
			}
			int idx = line.indexOf(':');
			String key = line.substring(0, idx).trim();
			for (int n = 2; block.containsKey(key); n++)
				key = line.substring(0, idx).trim() + "#" + n;
			block.put(key, line.substring(idx + 1).trim());
			last = key;
		}
		return list;
	}

	private List<String> lines(String file) throws IOException {
		List<String> list = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(dir, file).toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && line.trim().length() > 0)
				list.add(line);
		return list;
	}

	/**
	 * A quote item for a symbol: its market data in the description, as the app reads it.
	 */
	Item quote(String symbol) {
		Item item = new Item();
		item.id = "" + (800000 + symbolIds.computeIfAbsent(symbol, s -> symbolIds.size()));
		item.title = symbol;
		item.time = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder("symbol=" + symbol);
		Map<String, String> quote = quotes.get(symbol);
		if (quote != null)
			for (Map.Entry<String, String> e : quote.entrySet())
				sb.append('|').append(e.getKey()).append('=').append(e.getValue());
		item.summary = sb.toString();
		item.link = base + "/quotes/" + symbol;
		return item;
	}

	private final Map<String, Integer> symbolIds = new LinkedHashMap<String, Integer>();

	Item newItem(String title, String summary) {
		Item item = new Item();
		item.id = "" + nextId++;
		item.title = title;
		item.summary = summary;
		item.time = System.currentTimeMillis();
		item.link = base + "/stories/" + item.id + ".html";
		item.seq = ++seq;
		items.put(item.id, item);
		return item;
	}

	// RSS 2.0 documents

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	String rss(String title, String link, List<Item> list) {
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
		sb.append("<title>").append(esc(title)).append("</title><link>").append(esc(link)).append("</link>");
		sb.append("<description>").append(esc(title)).append("</description>\n");
		for (Item item : list) {
			sb.append("<item><title>").append(esc(item.title)).append("</title><link>").append(esc(item.link)).append("</link>");
			sb.append("<description>").append(esc(item.summary)).append("</description>");
			if (item.author.length() > 0)
				sb.append("<author>").append(esc(item.author)).append("</author>");
			sb.append("<pubDate>").append(fmt.format(new Date(item.time))).append("</pubDate>");
			sb.append("<guid isPermaLink=\"false\">").append(item.id).append("</guid>");
			for (String[] enc : item.enclosures)
				if (enc[0].startsWith("image/")) {
					sb.append("<enclosure url=\"").append(esc(enc[1])).append("\" type=\"").append(enc[0]).append("\" length=\"0\"/>");
					break;
				}
			sb.append("</item>\n");
		}
		return sb.append("</channel></rss>\n").toString();
	}

	/**
	 * The items of an RSS 2.0 document, in its order; each item's guid (or link) names it. Throws
	 * when the bytes are not an RSS 2.0 document.
	 */
	static List<Item> parseRss(byte[] bytes) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
		Element root = doc.getDocumentElement();
		if (!root.getNodeName().equals("rss") || root.getElementsByTagName("channel").getLength() == 0)
			throw new IOException("not an RSS 2.0 document");
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		List<Item> list = new ArrayList<Item>();
		NodeList nodes = root.getElementsByTagName("item");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			Item item = new Item();
			item.title = text(e, "title");
			item.link = text(e, "link");
			item.summary = text(e, "description");
			item.author = text(e, "author");
			item.guid = text(e, "guid").length() > 0 ? text(e, "guid") : item.link;
			try {
				item.time = fmt.parse(text(e, "pubDate")).getTime();
			} catch (Exception ex) {
				item.time = System.currentTimeMillis();
			}
			NodeList encs = e.getElementsByTagName("enclosure");
			for (int k = 0; k < encs.getLength(); k++) {
				Element enc = (Element) encs.item(k);
				if (enc.getAttribute("type").startsWith("image/")) {
					item.enclosures.add(new String[] { "thumb", enc.getAttribute("url"), "" });
					item.enclosures.add(new String[] { enc.getAttribute("type"), enc.getAttribute("url"), "" });
				}
			}
			list.add(item);
		}
		return list;
	}

	static String channelTitle(byte[] bytes) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element channel = (Element) dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bytes))
				.getDocumentElement().getElementsByTagName("channel").item(0);
		return text(channel, "title");
	}

	private static String text(Element e, String tag) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(tag))
				return n.getTextContent().trim();
		return "";
	}
}
