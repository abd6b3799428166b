/*
 * Replacement for the news and comment servers, which are not to be had here. The app's URLs
 * stay as written: useAsProxy (or -Dhttp.proxyHost/-Dhttp.proxyPort) sends them to this server,
 * which routes on the Host header and the path. Articles come from stubs/articles.tsv; votes and
 * comments are kept in memory. Run alone: java -cp target/test-classes example.NewsServer PORT
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsServer {
	private static final String ALL = "主页";
	private static final String[] FIELDS = {"id", "small_type", "time", "ding", "cai", "author",
			"title", "subhead", "list_summary"};
	private static final Pattern ARTICLE_URL = Pattern.compile("/detail/(\\d+)\\.html");

	/** Newest first, as the file lists them oldest first. */
	private final List<Map<String, Object>> articles = new ArrayList<>();
	private final Map<Integer, List<String>> comments = new HashMap<>();
	private final byte[] picture = Files.readAllBytes(Paths.get("stubs/pic.png"));
	private final HttpServer server;

	public NewsServer(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/articles.tsv"))) {
			if (line.startsWith("#")) {
				continue;
			}
			String[] values = line.split("\t");
			Map<String, Object> article = new HashMap<>();
			for (int i = 0; i < FIELDS.length; i++) {
				article.put(FIELDS[i], i == 0 || (i >= 2 && i <= 4) ? (Object) Integer.valueOf(values[i]) : values[i]);
			}
			article.put("list_img", "http://news.example/img/" + values[0] + ".png");
			articles.add(0, article);
			comments.put((Integer) article.get("id"), new ArrayList<String>());
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new NewsServer(Integer.parseInt(args[0]));
		System.out.println("news and comment server on 127.0.0.1:" + args[0]);
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String route = host + path;
		byte[] body;
		String contentType = "text/html; charset=utf-8";
		int status = 200;
		synchronized (this) {
			if (route.equals("news.example/api/refresh.php") || route.equals("news.example/api/more.php")) {
				body = list(query, path.endsWith("refresh.php")).getBytes(StandardCharsets.UTF_8);
				contentType = "application/json; charset=utf-8";
			} else if (route.equals("news.example/api/detail.php")) {
				body = detail(find(query.get("id")));
			} else if (route.matches("news\\.example/vote/(ding|cai)/\\d+")) {
				Map<String, Object> article = find(path.substring(path.lastIndexOf('/') + 1));
				String field = path.split("/")[2];
				body = article == null ? null : String.valueOf(vote(article, field)).getBytes(StandardCharsets.UTF_8);
			} else if (route.matches("news\\.example/img/\\d+\\.png")) {
				body = picture;
				contentType = "image/png";
			} else if (route.equals("comment.example/index.php")) {
				Matcher m = ARTICLE_URL.matcher(String.valueOf(query.get("url")));
				Map<String, Object> article = m.find() ? find(m.group(1)) : null;
				if (article != null && "POST".equals(exchange.getRequestMethod())) {
					comments.get(article.get("id")).add(parse(read(exchange.getRequestBody())).get("content"));
					exchange.getResponseHeaders().set("Location", commentUrl("index", article));
					status = 303;
					body = new byte[0];
				} else {
					body = article == null ? null : comments(article, "phone/addcom".equals(query.get("r")));
				}
			} else {
				body = null;
			}
		}
		if (body == null) {
			status = 404;
			body = "not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, status == 303 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * refresh: the articles newer than id; more: those older than id. Both newest first, at most
	 * count, with "more" telling how many of them are left out.
	 */
	private String list(Map<String, String> query, boolean newer) {
		String type = query.getOrDefault("type", ALL);
		int id = Integer.parseInt(query.getOrDefault("id", "0"));
		int count = Integer.parseInt(query.getOrDefault("count", "10"));
		List<String> found = new ArrayList<>();
		for (Map<String, Object> article : articles) {
			int aid = (Integer) article.get("id");
			if ((ALL.equals(type) || type.equals(article.get("small_type"))) && (newer ? aid > id : aid < id)) {
				found.add(json(article));
			}
		}
		int shown = Math.min(count, found.size());
		return "{\"data\":[" + String.join(",", found.subList(0, shown)) + "],\"more\":" + (found.size() - shown) + "}";
	}

	private String json(Map<String, Object> article) {
		StringBuilder sb = new StringBuilder("{\"comment_count\":").append(comments.get(article.get("id")).size());
		for (Map.Entry<String, Object> field : article.entrySet()) {
			Object value = field.getValue();
			sb.append(",\"").append(field.getKey()).append("\":");
			sb.append(value instanceof Integer ? value : "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		}
		return sb.append('}').toString();
	}

	private byte[] detail(Map<String, Object> a) {
		return a == null ? null : page(a.get("title") + "", "<h3>" + a.get("subhead") + "</h3><p>" + a.get("author")
				+ "</p><p>" + a.get("list_summary") + "</p><p>顶 " + a.get("ding") + " 踩 " + a.get("cai") + "</p>");
	}

	private int vote(Map<String, Object> article, String field) {
		int value = (Integer) article.get(field) + 1;
		article.put(field, value);
		return value;
	}

	private byte[] comments(Map<String, Object> article, boolean addPage) {
		StringBuilder sb = new StringBuilder();
		if (addPage) {
			sb.append("<form method=\"post\" action=\"").append(commentUrl("addcom", article))
					.append("\"><textarea name=\"content\"></textarea><input type=\"submit\" value=\"发表\"></form>");
		} else {
			for (String comment : comments.get(article.get("id"))) {
				sb.append("<p>").append(comment.replace("&", "&amp;").replace("<", "&lt;")).append("</p>");
			}
			sb.append("<a href=\"").append(commentUrl("addcom", article)).append("\">发表评论</a>");
		}
		return page("评论：" + article.get("title"), sb.toString());
	}

	private String commentUrl(String action, Map<String, Object> article) {
		return "http://comment.example/index.php?r=phone/" + action + "&url=/detail/" + article.get("id") + ".html";
	}

	private Map<String, Object> find(String id) {
		for (Map<String, Object> article : articles) {
			if (String.valueOf(article.get("id")).equals(id)) {
				return article;
			}
		}
		return null;
	}

	private static byte[] page(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static String read(InputStream in) throws IOException {
		byte[] buffer = new byte[8192];
		StringBuilder sb = new StringBuilder();
		int len;
		while ((len = in.read(buffer)) != -1) {
			sb.append(new String(buffer, 0, len, StandardCharsets.ISO_8859_1));
		}
		return sb.toString();
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
