/*
 * Stand-in for the campus portal server, which cannot be had here. It serves the HTTP calls that
 * the app's Urls name, on loopback, from one in-memory store seeded from stubs/seed.json. Tests
 * start it in-process on free ports; "mvn exec:java" runs it as a process (HTTP on port 8080 and
 * the IM side, ImServer, on 5222, or the two arguments).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PortalServer {

	/** One call of the server: the request's form parameters in, the JSON reply out. */
	interface Call {
		JSONObject handle(Map<String, String> params) throws JSONException;
	}

	/** A page of the server: the request's parameters in, HTML out. */
	interface Page {
		String html(Map<String, String> params) throws JSONException;
	}

	/** A call that answers bytes: the request's path, content type and body in, or null if none. */
	interface FileCall {
		Reply handle(String path, String contentType, byte[] body, Map<String, String> query) throws JSONException;
	}

	static class Reply {
		final String type;
		final byte[] bytes;

		Reply(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}
	}

	private final HttpServer server;
	final ImServer im;
	/** File calls by path prefix. */
	final Map<String, FileCall> fileCalls = new HashMap<String, FileCall>();
	final Map<String, Call> calls = new HashMap<String, Call>();
	final Map<String, Page> pages = new HashMap<String, Page>();
	private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
	/** The store: the seed's collections, changed in place by the calls. */
	public final JSONObject store;

	public PortalServer(int port, int imPort, File seedFile) throws IOException, JSONException {
		store = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
		calls.put("/login", this::login);
		ArticleCalls.register(this);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		im = new ImServer(this, imPort);
		FriendCalls.register(this);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Runs an IM command as the user's client would send it; another user's side in the README host and tests. */
	public synchronized JSONObject command(long userId, String method, JSONObject params) throws JSONException {
		return im.commands.get(method).handle(findById("users", userId), params);
	}

	public boolean isOnline(long userId) {
		return im.isOnline(userId);
	}

	public void stop() throws IOException {
		server.stop(0);
		im.stop();
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Call call = calls.get(path);
		byte[] body;
		int status = 200;
		String type = "application/json; charset=UTF-8";
		try {
			FileCall fileCall = null;
			for (Map.Entry<String, FileCall> prefix : fileCalls.entrySet()) {
				fileCall = path.startsWith(prefix.getKey()) ? prefix.getValue() : fileCall;
			}
			if (fileCall != null) {
				Reply reply = fileCall.handle(path, exchange.getRequestHeaders().getFirst("Content-Type"),
						readAll(exchange.getRequestBody()), readForm(exchange));
				status = reply == null ? 404 : 200;
				type = reply == null ? type : reply.type;
				body = reply == null ? fail("no such file").toString().getBytes(StandardCharsets.UTF_8) : reply.bytes;
			} else if (pages.containsKey(path)) {
				type = "text/html; charset=UTF-8";
				body = pages.get(path).html(readForm(exchange)).getBytes(StandardCharsets.UTF_8);
			} else if (call == null) {
				status = 404;
				body = fail("no such call").toString().getBytes(StandardCharsets.UTF_8);
			} else {
				body = call.handle(readForm(exchange)).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			status = 500;
			body = fail(e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
						URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("result", "1").put("data", data);
	}

	static JSONObject fail(String reason) {
		try {
			return new JSONObject().put("result", "0").put("reason", reason);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The signed-in user that the request's "sessionId" names, or null. */
	JSONObject sessionUser(Map<String, String> params) throws JSONException {
		Long userId = sessionUserId(params.get("sessionId"));
		return userId == null ? null : findById("users", userId);
	}

	Long sessionUserId(String sessionId) {
		return sessionId == null ? null : sessions.get(sessionId);
	}

	JSONObject findById(String collection, long id) throws JSONException {
		JSONArray items = store.getJSONArray(collection);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getLong("id") == id) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** One more than the largest id in the collection. */
	long nextId(String collection) throws JSONException {
		long max = 0;
		JSONArray items = store.getJSONArray(collection);
		for (int i = 0; i < items.length(); i++) {
			max = Math.max(max, items.getJSONObject(i).getLong("id"));
		}
		return max + 1;
	}

	private JSONObject login(Map<String, String> params) throws JSONException {
		JSONArray users = store.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("loginName").equals(params.get("loginName"))
					&& user.getString("password").equals(params.get("password"))) {
				String sessionId = UUID.randomUUID().toString();
				sessions.put(sessionId, user.getLong("id"));
				return ok(new JSONObject().put("userId", user.getLong("id")).put("username", user.getString("name"))
						.put("sessionId", sessionId).put("imPort", im.getPort()));
			}
		}
		return fail("帐号或密码错误");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int imPort = args.length > 1 ? Integer.parseInt(args[1]) : 5222;
		PortalServer server = new PortalServer(port, imPort, new File("stubs/seed.json"));
		System.out.println("portal stand-in on port " + server.getPort() + ", IM on port " + server.im.getPort());
	}
}
