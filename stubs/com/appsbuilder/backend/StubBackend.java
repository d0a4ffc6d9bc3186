// Stand-in for the AppsBuilder backend: a plain JDK HTTP server answering the app's backend paths from the data files
// in stubs/backend-data (apps, users, forms, feeds, static files); what the app sends is kept in a temp work dir.
package com.appsbuilder.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubBackend {
	private final HttpServer server;
	private final ExecutorService executor;
	private final File dataDir;
	private final File workDir;
	private final List<Object> users;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, List<String>> received = new LinkedHashMap<String, List<String>>();
	private int uploadCount;

	private StubBackend(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.workDir = Files.createTempDirectory("stub-backend").toFile();
		this.users = (List<Object>) ((Map<String, Object>) Json.parse(readText(new File(dataDir, "users.json")))).get("users");
		generateMedia();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			try {
				route(new Request(exchange));
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString());
			} finally {
				exchange.close();
			}
		});
	}

	public static StubBackend start(int port, File dataDir) throws IOException {
		StubBackend backend = new StubBackend(port, dataDir);
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Where the mutable state lives: received/<kind>.jsonl, uploads/, forms/<id>-userdata.json, users.json, generated/. */
	public File workDir() {
		return workDir;
	}

	/** What the app sent, one JSON object per request, oldest first. Kinds: mailing_list, device, push_register,
	 * push_received, push_read, events, heartbeat, form, feed, profile. */
	public synchronized List<String> received(String kind) {
		List<String> list = received.get(kind);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18088;
		File data = new File(args.length > 1 ? args[1] : "stubs/backend-data");
		StubBackend backend = start(port, data);
		System.out.println("AppsBuilder stub backend on " + backend.url() + " (data " + data + ", work dir " + backend.workDir() + ")");
		Thread.currentThread().join();
	}

	// ---- routing

	private void route(Request r) throws IOException {
		String path = r.path;
		String[] s = path.length() > 1 ? path.substring(1).split("/") : new String[] {""};
		if (path.startsWith("/files/")) {
			serveFile(r, path.substring("/files/".length()));
		} else if (path.startsWith("/uploads/")) {
			File f = new File(new File(workDir, "uploads"), path.substring("/uploads/".length()));
			if (f.isFile() && !path.contains("..")) {
				send(r.exchange, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
			} else {
				send(r.exchange, 404, "text/plain", "not found");
			}
		} else if (s[0].equals("demo") && s.length == 2 && s[1].equals("apps")) {
			demoApps(r);
		} else if (s[0].equals("demo") && s.length == 4 && s[1].equals("app")) {
			appFile(r, s[2], s[3]);
		} else if (s[0].equals("app") && s.length == 3 && s[1].equals("icon")) {
			serveFile(r, "icons/" + s[2]);
		} else if (s[0].equals("app") && s.length == 3) {
			appPath(r, s[1], s[2]);
		} else if (path.equals("/mailing_list")) {
			String email = r.param("email");
			record("mailing_list", r, null);
			send(r.exchange, 200, "text/plain", email.isEmpty() ? "0" : "1");
		} else if (path.equals("/push/received")) {
			record("push_received", r, null);
			send(r.exchange, 200, "text/plain", "1");
		} else if (path.equals("/push/read")) {
			record("push_read", r, null);
			send(r.exchange, 200, "text/plain", "1");
		} else if (path.equals("/events")) {
			record("events", r, null);
			send(r.exchange, 200, "text/plain", "1");
		} else if (path.equals("/heartbeat")) {
			record("heartbeat", r, null);
			send(r.exchange, 200, "text/plain", "1");
		} else if (path.equals("/credits")) {
			sendData(r, new File(dataDir, "credits.html"));
		} else if (path.equals("/external")) {
			record("external", r, null);
			external(r);
		} else if (s[0].equals("form") && s.length == 3 && s[1].equals("data")) {
			formSubmission(r, s[2]);
		} else if (s[0].equals("form") && s.length == 3 && s[2].equals("userdata")) {
			formUserdata(r, s[1]);
		} else if (s[0].equals("form") && s.length == 2) {
			sendData(r, new File(dataDir, "forms/" + s[1] + ".json"));
		} else if (path.equals("/feed/data")) {
			if (r.params.containsKey("formdatas")) {
				Map<String, Object> files = saveUploads(r, "feed");
				record("feed", r, files);
				send(r.exchange, 200, "application/json", "{\"error\":false}");
			} else {
				record("feed_data", r, null);
				feedProxy(r);
			}
		} else if (s[0].equals("feed") && s.length == 3 && s[1].equals("kml")) {
			feedKml(r, s[2]);
		} else {
			send(r.exchange, 404, "text/plain", "not found");
		}
	}

	private void appPath(Request r, String appId, String what) throws IOException {
		if (!new File(dataDir, "apps/" + appId).isDirectory()) {
			send(r.exchange, 404, "text/plain", "unknown app");
			return;
		}
		switch (what) {
			case "infos":
			case "styles":
				appFile(r, appId, what);
				break;
			case "promo":
				File promo = new File(dataDir, "apps/" + appId + "/promo.html");
				if (promo.isFile()) {
					Map<String, Object> message = new LinkedHashMap<String, Object>();
					message.put("message", readData(promo));
					send(r.exchange, 200, "application/json", Json.write(message));
				} else {
					send(r.exchange, 200, "application/json", "");
				}
				break;
			case "login":
				login(r);
				break;
			case "facebook_login":
				Map<String, Object> fbUser = findUser("facebook_token", r.param("token"));
				if (fbUser == null) {
					send(r.exchange, 200, "text/plain", "0");
				} else {
					signIn(r, fbUser);
				}
				break;
			case "auth_check":
				Map<String, Object> user = sessionUser(r);
				if (user == null) {
					send(r.exchange, 200, "text/plain", "0");
				} else {
					send(r.exchange, 200, "application/json", Json.write(loggedIn(user, sessionToken(r))));
				}
				break;
			case "logout":
				synchronized (this) {
					sessions.remove(sessionToken(r));
				}
				r.exchange.getResponseHeaders().add("Set-Cookie", "ab_session=; Path=/; Max-Age=0");
				send(r.exchange, 200, "text/plain", "1");
				break;
			case "profile":
				profile(r);
				break;
			case "device":
				String deviceId = r.param("appsbuilderid").isEmpty() ? UUID.randomUUID().toString() : r.param("appsbuilderid");
				Map<String, Object> extra = new LinkedHashMap<String, Object>();
				extra.put("appsbuilderid", deviceId);
				record("device", r, extra);
				send(r.exchange, 200, "text/plain", deviceId);
				break;
			case "push_register":
				String registrationId = r.param("registrationid");
				record("push_register", r, null);
				send(r.exchange, 200, "text/plain", registrationId.isEmpty() || registrationId.equals("null") ? "0" : "1");
				break;
			default:
				send(r.exchange, 404, "text/plain", "not found");
		}
	}

	// ---- apps, demo

	private void appFile(Request r, String appId, String what) throws IOException {
		if (!what.equals("infos") && !what.equals("styles")) {
			send(r.exchange, 404, "text/plain", "not found");
			return;
		}
		sendData(r, new File(dataDir, "apps/" + appId + "/" + what + ".json"));
	}

	private void demoApps(Request r) throws IOException {
		Map<String, Object> user = findUser("username", r.param("username"));
		if (user == null || !r.param("password").equals(user.get("password"))) {
			send(r.exchange, 200, "text/plain", "0");
			return;
		}
		List<Object> apps = new ArrayList<Object>();
		for (Object id : (List<Object>) user.get("apps")) {
			File infos = new File(dataDir, "apps/" + id + "/infos.json");
			if (!infos.isFile()) {
				continue;
			}
			Map<String, Object> app = (Map<String, Object>) Json.parse(readData(infos));
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("id", id);
			entry.put("titolo", app.get("name"));
			entry.put("name", app.get("name"));
			entry.put("app_icon", app.get("icon"));
			apps.add(entry);
		}
		send(r.exchange, 200, "application/json", Json.write(apps));
	}

	// ---- users and sessions

	private synchronized Map<String, Object> findUser(String key, String value) {
		if (value.isEmpty()) {
			return null;
		}
		for (Object o : users) {
			Map<String, Object> user = (Map<String, Object>) o;
			if (value.equals(String.valueOf(user.get(key)))) {
				return user;
			}
		}
		return null;
	}

	private void login(Request r) throws IOException {
		String username = r.param("username");
		String code = r.param("code");
		Map<String, Object> user = findUser("username", username);
		if (user != null && !r.param("password").equals(user.get("password"))) {
			user = null;
		}
		if (user == null) {
			user = findUser("code", code);
		}
		if (user == null) {
			send(r.exchange, 200, "text/plain", "0");
		} else {
			signIn(r, user);
		}
	}

	private void signIn(Request r, Map<String, Object> user) throws IOException {
		String token = UUID.randomUUID().toString();
		synchronized (this) {
			sessions.put(token, (String) user.get("username"));
		}
		r.exchange.getResponseHeaders().add("Set-Cookie", "ab_session=" + token + "; Path=/");
		send(r.exchange, 200, "application/json", Json.write(loggedIn(user, token)));
	}

	/** The session of the request: cookie ab_session, header X-AB-Token (the app sends its profile's token) or field token. */
	private String sessionToken(Request r) {
		String cookie = r.cookies.get("ab_session");
		String header = r.exchange.getRequestHeaders().getFirst("X-AB-Token");
		return cookie != null ? cookie : header != null && !header.isEmpty() ? header : r.param("token");
	}

	private Map<String, Object> sessionUser(Request r) {
		String username;
		synchronized (this) {
			username = sessions.get(sessionToken(r));
		}
		return username == null ? null : findUser("username", username);
	}

	private synchronized Map<String, Object> loggedIn(Map<String, Object> user, String token) {
		Map<String, Object> profile = new LinkedHashMap<String, Object>((Map<String, Object>) user.get("user_profile"));
		String picture = String.valueOf(profile.get("picture_url"));
		if (picture.startsWith("/")) {
			profile.put("picture_url", url() + picture);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("logged_in", true);
		if (!token.isEmpty()) {
			profile.put("token", token);
			answer.put("token", token);
		}
		answer.put("user_profile", profile);
		return answer;
	}

	private void profile(Request r) throws IOException {
		Object posted = Json.parse(r.param("user_profile").isEmpty() ? "{}" : r.param("user_profile"));
		Map<String, Object> update = posted instanceof Map ? (Map<String, Object>) posted : new LinkedHashMap<String, Object>();
		Map<String, Object> user = sessionUser(r);
		if (user == null) {
			synchronized (this) {
				for (Object o : users) {
					Map<String, Object> profile = (Map<String, Object>) ((Map<String, Object>) o).get("user_profile");
					if (!String.valueOf(update.get("user_id")).isEmpty() && String.valueOf(update.get("user_id")).equals(String.valueOf(profile.get("user_id")))) {
						user = (Map<String, Object>) o;
					}
				}
			}
		}
		Map<String, Object> files = saveUploads(r, "profile");
		record("profile", r, files);
		if (user == null) {
			send(r.exchange, 200, "application/json", "{\"result\":false}");
			return;
		}
		synchronized (this) {
			Map<String, Object> profile = (Map<String, Object>) user.get("user_profile");
			for (Map.Entry<String, Object> e : update.entrySet()) {
				if (!e.getKey().equals("user_id") && !e.getKey().equals("editable") && !e.getKey().equals("picture_url") && !e.getKey().equals("token")) {
					profile.put(e.getKey(), e.getValue());
				}
			}
			if (files.containsKey("picture")) {
				profile.put("picture_url", "/uploads/" + files.get("picture"));
			}
			Map<String, Object> all = new LinkedHashMap<String, Object>();
			all.put("users", users);
			Files.write(new File(workDir, "users.json").toPath(), Json.write(all).getBytes(StandardCharsets.UTF_8));
		}
		Map<String, Object> answer = loggedIn(user, sessionToken(r));
		answer.remove("logged_in");
		answer.remove("token");
		answer.put("result", true);
		send(r.exchange, 200, "application/json", Json.write(answer));
	}

	// ---- forms

	private void formUserdata(Request r, String formId) throws IOException {
		File saved = new File(workDir, "forms/" + formId + "-userdata.json");
		File initial = new File(dataDir, "forms/" + formId + "-userdata.json");
		if (!new File(dataDir, "forms/" + formId + ".json").isFile()) {
			send(r.exchange, 404, "text/plain", "unknown form");
		} else if (saved.isFile()) {
			send(r.exchange, 200, "application/json", readText(saved));
		} else if (initial.isFile()) {
			sendData(r, initial);
		} else {
			send(r.exchange, 200, "application/json", "{}");
		}
	}

	private void formSubmission(Request r, String formCode) throws IOException {
		String formId = null;
		Map<String, Object> form = null;
		File[] files = new File(dataDir, "forms").listFiles();
		for (File f : files == null ? new File[0] : files) {
			String name = f.getName();
			if (name.endsWith(".json") && !name.endsWith("-userdata.json")) {
				Map<String, Object> candidate = (Map<String, Object>) Json.parse(readData(f));
				String id = name.substring(0, name.length() - ".json".length());
				if (formCode.equals(id) || formCode.equals(String.valueOf(candidate.get("code")))) {
					formId = id;
					form = candidate;
				}
			}
		}
		if (form == null) {
			send(r.exchange, 404, "application/json", "{\"error\":true,\"message\":\"Unknown form\"}");
			return;
		}
		Map<String, Object> uploads = saveUploads(r, "form-" + formId);
		Map<String, Object> extra = new LinkedHashMap<String, Object>(uploads);
		extra.put("form", formId);
		record("form", r, extra);

		// the submitted values become the user's saved data for this form
		synchronized (this) {
			File saved = new File(workDir, "forms/" + formId + "-userdata.json");
			File initial = new File(dataDir, "forms/" + formId + "-userdata.json");
			Object current = Json.parse(saved.isFile() ? readText(saved) : initial.isFile() ? readData(initial) : "{}");
			Map<String, Object> userdata = current instanceof Map ? (Map<String, Object>) current : new LinkedHashMap<String, Object>();
			Object values = Json.parse(r.param("formdatas").isEmpty() ? "{}" : r.param("formdatas"));
			List<Object> list = new ArrayList<Object>();
			if (values instanceof List) {
				list.addAll((List<Object>) values);
			} else {
				list.add(values);
			}
			for (Object v : list) {
				if (v instanceof Map) {
					userdata.putAll((Map<String, Object>) v);
				}
			}
			saved.getParentFile().mkdirs();
			Files.write(saved.toPath(), Json.write(userdata).getBytes(StandardCharsets.UTF_8));
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("error", false);
		answer.put("message", form.containsKey("message") ? form.get("message") : "");
		send(r.exchange, 200, "application/json", Json.write(answer));
	}

	private Map<String, Object> saveUploads(Request r, String prefix) throws IOException {
		Map<String, Object> stored = new LinkedHashMap<String, Object>();
		File dir = new File(workDir, "uploads");
		dir.mkdirs();
		for (Map.Entry<String, Upload> e : r.files.entrySet()) {
			Upload u = e.getValue();
			String ext = isPng(u.bytes) ? ".png" : u.filename.contains(".") ? u.filename.substring(u.filename.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : ".jpg";
			String name;
			synchronized (this) {
				name = prefix + "-" + (++uploadCount) + ext;
			}
			Files.write(new File(dir, name).toPath(), u.bytes);
			stored.put(e.getKey(), name);
		}
		return stored;
	}

	private static boolean isPng(byte[] b) {
		return b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	// ---- feeds, proxy, kml

	private String targetUrl(Request r) {
		String target = r.param("url");
		if (target.startsWith("http%3A") || target.startsWith("https%3A") || target.startsWith("%2F")) {
			target = URLDecoder.decode(target, StandardCharsets.UTF_8);
		}
		if (target.startsWith("/")) {
			target = url() + target;
		}
		return target;
	}

	private void external(Request r) throws IOException {
		Fetched page = fetch(targetUrl(r));
		if (page == null) {
			send(r.exchange, 502, "text/plain", "");
		} else {
			send(r.exchange, 200, page.type != null ? page.type : "text/plain", page.body);
		}
	}

	private void feedProxy(Request r) throws IOException {
		String target = targetUrl(r);
		Fetched feed = fetch(target);
		if (feed == null) {
			send(r.exchange, 502, "application/json", "");
			return;
		}
		String xml = new String(feed.body, StandardCharsets.UTF_8);
		int firstItem = firstIndexOf(xml, "<item", "<entry");
		String channel = firstItem < 0 ? xml : xml.substring(0, firstItem);

		Map<String, Object> infos = new LinkedHashMap<String, Object>();
		infos.put("title", text(channel, "title"));
		infos.put("description", stripTags(firstNonEmpty(text(channel, "description"), text(channel, "subtitle"))));
		infos.put("link", firstNonEmpty(text(channel, "link"), attr(channel, "link", "href")));
		infos.put("image", firstNonEmpty(text(channel, "url"), attr(channel, "itunes:image", "href")));
		infos.put("header", "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
		File css = new File(dataDir, "feed.css");
		infos.put("css", css.isFile() ? readData(css) : "");

		List<Object> items = new ArrayList<Object>();
		for (String block : blocks(xml)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			String description = firstNonEmpty(text(block, "description"), text(block, "summary"));
			String html = firstNonEmpty(text(block, "content:encoded"), text(block, "content"), description);
			String enclosure = attr(block, "enclosure", "url");
			String type = attr(block, "enclosure", "type");
			String image = type.startsWith("image/") ? enclosure
				: firstNonEmpty(attr(block, "media:thumbnail", "url"), attr(block, "itunes:image", "href"), firstImage(html));
			item.put("title", text(block, "title"));
			item.put("description", stripTags(description));
			item.put("link", firstNonEmpty(text(block, "link"), attr(block, "link", "href"), enclosure));
			item.put("date", firstNonEmpty(text(block, "pubDate"), text(block, "updated"), text(block, "dc:date")));
			item.put("image", image);
			item.put("thumb", image);
			if (type.startsWith("video/")) {
				item.put("content", "<video controls=\"controls\"><source src=\"" + enclosure + "\" type=\"" + type + "\"/></video>");
				item.put("show", "content");
			} else if (type.startsWith("audio/")) {
				item.put("content", enclosure);
				item.put("show", "link");
			} else {
				item.put("content", html);
				item.put("show", html.isEmpty() ? "link" : "content");
			}
			item.put("type", type.isEmpty() ? "text/html" : type);
			items.add(item);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("infos", infos);
		answer.put("items", items);
		send(r.exchange, 200, "application/json", Json.write(answer));
	}

	private void feedKml(Request r, String feedName) throws IOException {
		File feed = new File(dataDir, "files/" + feedName + ".xml");
		if (feedName.contains("..") || !feed.isFile()) {
			send(r.exchange, 404, "text/plain", "unknown feed");
			return;
		}
		String xml = readData(feed);
		StringBuilder kml = new StringBuilder();
		kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
		kml.append("<name>").append(escapeXml(text(xml, "title"))).append("</name>\n");
		kml.append("<Style id=\"feed\"><IconStyle><Icon><href>").append(url()).append("/files/icons/pin.png</href></Icon></IconStyle></Style>\n");
		for (String block : blocks(xml)) {
			String lat = text(block, "geo:lat");
			String lon = text(block, "geo:long");
			String[] point = text(block, "georss:point").trim().split("\\s+");
			if (point.length == 2) {
				lat = point[0];
				lon = point[1];
			}
			if (lat.isEmpty() || lon.isEmpty()) {
				continue;
			}
			kml.append("<Placemark><name>").append(escapeXml(text(block, "title"))).append("</name>");
			kml.append("<description><![CDATA[").append(text(block, "description")).append("]]></description>");
			kml.append("<styleUrl>#feed</styleUrl><Point><coordinates>").append(lon.trim()).append(",").append(lat.trim()).append(",0</coordinates></Point></Placemark>\n");
		}
		kml.append("</Document></kml>\n");
		send(r.exchange, 200, "application/vnd.google-earth.kml+xml; charset=utf-8", kml.toString());
	}

	private static List<String> blocks(String xml) {
		List<String> blocks = new ArrayList<String>();
		Matcher m = Pattern.compile("<(item|entry)(\\s[^>]*)?>(.*?)</\\1>", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			blocks.add(m.group(3));
		}
		return blocks;
	}

	/** Text of the first <tag> element: CDATA kept as is, entities decoded elsewhere; "" when missing. */
	private static String text(String xml, String tag) {
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find()) {
			return "";
		}
		String inner = m.group(2).trim();
		StringBuilder out = new StringBuilder();
		int at = 0;
		while (at < inner.length()) {
			int cdata = inner.indexOf("<![CDATA[", at);
			if (cdata < 0) {
				out.append(decodeEntities(inner.substring(at)));
				break;
			}
			out.append(decodeEntities(inner.substring(at, cdata)));
			int end = inner.indexOf("]]>", cdata);
			end = end < 0 ? inner.length() : end;
			out.append(inner, cdata + "<![CDATA[".length(), end);
			at = end + "]]>".length();
		}
		return out.toString().trim();
	}

	private static String attr(String xml, String tag, String name) {
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "\\s([^>]*)>", Pattern.DOTALL).matcher(xml);
		if (!m.find()) {
			return "";
		}
		Matcher a = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(m.group(1));
		return a.find() ? decodeEntities(a.group(2) != null ? a.group(2) : a.group(3)) : "";
	}

	private static String firstImage(String html) {
		Matcher m = Pattern.compile("<img\\s[^>]*src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
		return m.find() ? m.group(1) : "";
	}

	private static String stripTags(String html) {
		String text = html.replaceAll("(?i)<(br|/p|/div|/li|/h[1-6])[^>]*>", " ").replaceAll("(?s)<[^>]*>", "");
		return decodeEntities(text).replaceAll("\\s+", " ").trim();
	}

	private static String decodeEntities(String s) {
		Matcher m = Pattern.compile("&#(x?)([0-9A-Fa-f]+);").matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
			m.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(code))));
		}
		m.appendTail(out);
		return out.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String firstNonEmpty(String... values) {
		for (String v : values) {
			if (v != null && !v.isEmpty()) {
				return v;
			}
		}
		return "";
	}

	private static int firstIndexOf(String s, String a, String b) {
		int i = s.indexOf(a);
		int j = s.indexOf(b);
		return i < 0 ? j : j < 0 ? i : Math.min(i, j);
	}

	private static final class Fetched {
		byte[] body;
		String type;
	}

	private static Fetched fetch(String target) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
			c.setInstanceFollowRedirects(true);
			c.setConnectTimeout(15000);
			c.setReadTimeout(20000);
			if (c.getResponseCode() >= 400) {
				return null;
			}
			Fetched f = new Fetched();
			f.type = c.getContentType();
			try (InputStream in = c.getInputStream()) {
				f.body = in.readAllBytes();
			}
			return f;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- files

	private void serveFile(Request r, String relative) throws IOException {
		File f = new File(dataDir, "files/" + relative);
		if (!f.isFile()) {
			f = new File(workDir, "generated/" + relative);
		}
		if (relative.contains("..") || !f.isFile()) {
			send(r.exchange, 404, "text/plain", "not found");
		} else if (isText(f.getName())) {
			send(r.exchange, 200, contentType(f.getName()), readData(f));
		} else {
			send(r.exchange, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
		}
	}

	/** A data file with "{server}" replaced by this server's url, or 404 when missing. */
	private void sendData(Request r, File f) throws IOException {
		if (!f.isFile()) {
			send(r.exchange, 404, "text/plain", "not found");
		} else {
			send(r.exchange, 200, contentType(f.getName()), readData(f));
		}
	}

	private String readData(File f) throws IOException {
		return readText(f).replace("{server}", url());
	}

	private static String readText(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static boolean isText(String name) {
		return name.matches(".*\\.(json|xml|kml|html|css|txt)$");
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "json": return "application/json; charset=utf-8";
			case "xml": return "application/rss+xml; charset=utf-8";
			case "kml": return "application/vnd.google-earth.kml+xml; charset=utf-8";
			case "html": return "text/html; charset=utf-8";
			case "css": return "text/css; charset=utf-8";
			case "txt": return "text/plain; charset=utf-8";
			case "png": return "image/png";
			case "jpg": return "image/jpeg";
			case "wav": return "audio/wav";
			case "mp3": return "audio/mpeg";
			case "mp4": return "video/mp4";
			case "pdf": return "application/pdf";
			default: return "application/octet-stream";
		}
	}

	/** Makes the PNG icons and WAV tones listed in generated.txt ("png path w h fill mark" / "wav path hz seconds"). */
	private void generateMedia() throws IOException {
		File list = new File(dataDir, "generated.txt");
		if (!list.isFile()) {
			return;
		}
		for (String line : Files.readAllLines(list.toPath())) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 4 || f[0].startsWith("#")) {
				continue;
			}
			File out = new File(workDir, "generated/" + f[1]);
			out.getParentFile().mkdirs();
			if (f[0].equals("png")) {
				Files.write(out.toPath(), png(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4], 16), Integer.parseInt(f[5], 16)));
			} else if (f[0].equals("wav")) {
				Files.write(out.toPath(), wav(Double.parseDouble(f[2]), Double.parseDouble(f[3])));
			}
		}
	}

	/** A w x h PNG filled with one colour, with a disc of the mark colour in the middle. */
	static byte[] png(int w, int h, int fill, int mark) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		double r = Math.min(w, h) / 3.0;
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				double dx = x + 0.5 - w / 2.0, dy = y + 0.5 - h / 2.0;
				int c = dx * dx + dy * dy <= r * r ? mark : fill;
				raw.write(c >> 16 & 0xff);
				raw.write(c >> 8 & 0xff);
				raw.write(c & 0xff);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		writeInt(ihdr, w);
		writeInt(ihdr, h);
		ihdr.write(new byte[] {8, 2, 0, 0, 0});
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24 & 0xff);
		out.write(v >>> 16 & 0xff);
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}

	/** An 8 kHz 8-bit mono WAV tone of the given frequency, fading in and out. */
	static byte[] wav(double hz, double seconds) {
		int rate = 8000;
		int n = (int) (rate * seconds);
		byte[] wav = new byte[44 + n];
		String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
		int[] at = {0, 8, 12, 36};
		for (int i = 0; i < 4; i++) {
			System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, wav, at[i], 4);
		}
		int[][] fields = {{4, 36 + n, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, rate, 4}, {28, rate, 4}, {32, 1, 2}, {34, 8, 2}, {40, n, 4}};
		for (int[] field : fields) {
			for (int b = 0; b < field[2]; b++) {
				wav[field[0] + b] = (byte) (field[1] >>> (8 * b));
			}
		}
		for (int i = 0; i < n; i++) {
			double envelope = Math.min(1.0, Math.min(i, n - i) / (rate * 0.05));
			wav[44 + i] = (byte) (128 + 100 * envelope * Math.sin(2 * Math.PI * hz * i / rate));
		}
		return wav;
	}

	// ---- requests and answers

	private synchronized void record(String kind, Request r, Map<String, Object> extra) throws IOException {
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		Matcher app = Pattern.compile("^/app/([^/]+)/").matcher(r.path);
		if (app.find()) {
			entry.put("app", app.group(1));
		}
		entry.putAll(r.params);
		if (extra != null) {
			entry.putAll(extra);
		}
		String line = Json.write(entry);
		List<String> list = received.get(kind);
		if (list == null) {
			list = new ArrayList<String>();
			received.put(kind, list);
		}
		list.add(line);
		File log = new File(workDir, "received/" + kind + ".jsonl");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type.contains("charset") || !type.startsWith("text") && !type.startsWith("application/json") ? type : type + "; charset=utf-8",
			body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static final class Upload {
		String filename;
		byte[] bytes;
	}

	/** Query string, url-encoded form and multipart fields merged into params; multipart files into files. */
	private static final class Request {
		final HttpExchange exchange;
		final String path;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
		final Map<String, String> cookies = new HashMap<String, String>();

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			this.path = exchange.getRequestURI().getPath();
			parseUrlEncoded(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, type);
			} else if (body.length > 0) {
				parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
			}
			List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
			for (String header : cookieHeaders == null ? new ArrayList<String>() : cookieHeaders) {
				for (String pair : header.split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}

		String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		private void parseUrlEncoded(String s) {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		private void parseMultipart(byte[] body, String type) {
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (!b.find()) {
				return;
			}
			byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0) {
				int start = at + delimiter.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				int next = indexOf(body, delimiter, start);
				if (next < 0) {
					break;
				}
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headersEnd > 0 && headersEnd < next) {
					String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
					int contentEnd = next - 2 >= headersEnd + 4 ? next - 2 : headersEnd + 4;
					byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, contentEnd);
					Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
					Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
					if (name.find()) {
						if (filename.find()) {
							Upload u = new Upload();
							u.filename = filename.group(1);
							u.bytes = content;
							files.put(name.group(1), u);
						} else {
							params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
						}
					}
				}
				at = next;
			}
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = from; i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	/** Tiny JSON reader/writer: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json p = new Json(text);
			p.space();
			Object v = p.value();
			p.space();
			if (p.i != p.s.length()) {
				throw new IllegalArgumentException("JSON: trailing text at " + p.i);
			}
			return v;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			if (i >= s.length()) {
				throw new IllegalArgumentException("JSON: unexpected end");
			}
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				i++;
				space();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				while (true) {
					space();
					String key = string();
					space();
					expect(':');
					space();
					map.put(key, value());
					space();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect('}');
						return map;
					}
				}
			}
			if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				i++;
				space();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				while (true) {
					space();
					list.add(value());
					space();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect(']');
						return list;
					}
				}
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String number = s.substring(start, i);
			if (number.isEmpty()) {
				throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
			}
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}

		private void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("JSON: expected '" + c + "' at " + i);
			}
			i++;
		}

		private String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (s.charAt(i) != '"') {
				char c = s.charAt(i++);
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
						case 'n': out.append('\n'); break;
						case 't': out.append('\t'); break;
						case 'r': out.append('\r'); break;
						case 'b': out.append('\b'); break;
						case 'f': out.append('\f'); break;
						case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: out.append(e);
					}
				} else {
					out.append(c);
				}
			}
			i++;
			return out.toString();
		}

		static String write(Object v) {
			StringBuilder out = new StringBuilder();
			write(out, v);
			return out.toString();
		}

		private static void write(StringBuilder out, Object v) {
			if (v == null) {
				out.append("null");
			} else if (v instanceof Map) {
				out.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (!first) {
						out.append(',');
					}
					first = false;
					write(out, String.valueOf(e.getKey()));
					out.append(':');
					write(out, e.getValue());
				}
				out.append('}');
			} else if (v instanceof List) {
				out.append('[');
				boolean first = true;
				for (Object o : (List<?>) v) {
					if (!first) {
						out.append(',');
					}
					first = false;
					write(out, o);
				}
				out.append(']');
			} else if (v instanceof Number || v instanceof Boolean) {
				out.append(v);
			} else {
				String str = v.toString();
				out.append('"');
				for (int k = 0; k < str.length(); k++) {
					char c = str.charAt(k);
					switch (c) {
						case '"': out.append("\\\""); break;
						case '\\': out.append("\\\\"); break;
						case '\n': out.append("\\n"); break;
						case '\r': out.append("\\r"); break;
						case '\t': out.append("\\t"); break;
						default:
							if (c < 0x20) {
								out.append(String.format("\\u%04x", (int) c));
							} else {
								out.append(c);
							}
					}
				}
				out.append('"');
			}
		}
	}
}
