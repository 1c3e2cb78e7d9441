/*
 * Stand-in for the game's server: the JSON API under /api/ that the app's Server class calls.
 * Players, sessions, video tokens and push tokens live in memory and every answer is made from what
 * was sent before. Error codes: 1 unknown player or bad credentials, 2 password reset asked within
 * the last 30 minutes, 3 not signed in, 4 unknown video token. Listens on 127.0.0.1 only.
 */
package gameserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class GameServer {
	public static final String SESSION_COOKIE = "SJSESSION";

	/** A player as the server keeps it. */
	public static class Player {
		public long id;
		public String name;
		public int level = 1;
		public String email;
		public String password;
		public String fbName;
		public String fbToken;
		public String lang;
		public int audio = 1;
		public String googleToken;
		public String campaign;
		public int videosWatched;
		public final Set<String> devices = Collections.synchronizedSet(new LinkedHashSet<String>());
		public final Set<String> pushTokens = Collections.synchronizedSet(new LinkedHashSet<String>());
	}

	/** One request the API received: its name (the path after /api/), its parameters, and the player of its session (or null). */
	public static class Request {
		public final String path;
		public final Map<String, String> params;
		public final Long playerId;

		Request(String path, Map<String, String> params, Long playerId) {
			this.path = path;
			this.params = Collections.unmodifiableMap(params);
			this.playerId = playerId;
		}
	}

	private final Map<Long, Player> players = new LinkedHashMap<>();
	private final Map<String, Long> sessions = new HashMap<>();
	private final Map<String, Long> videoTokens = new HashMap<>();
	private final Map<String, Long> resetAsked = new HashMap<>();
	private final List<Request> requests = new ArrayList<>();
	private final Map<String, Integer> failNext = new HashMap<>();
	private final int[] premiumBonusTotal = new int[4];
	private long nextId = 1;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server on port (0 = a free port). */
	public static GameServer start(int port) throws IOException {
		return new GameServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT", the value for the app's "skijumpmania3.server" property. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Adds a player who can sign in with name or email and password; returns the id. */
	public synchronized long addPlayer(String name, String email, String password) {
		Player p = newPlayer();
		p.name = name;
		p.email = email;
		p.password = password;
		return p.id;
	}

	/** The player with this id, or null. */
	public synchronized Player player(long id) {
		return players.get(id);
	}

	/** The requests received on /api/NAME, oldest first. */
	public synchronized List<Request> requests(String name) {
		List<Request> list = new ArrayList<>();
		for (Request r : requests) {
			if (r.path.equals(name)) list.add(r);
		}
		return list;
	}

	/**
	 * For tests: the next request on /api/NAME is refused with this error code, or, with code 0,
	 * gets no answer (status 404), as when the server can't be reached.
	 */
	public synchronized void failNext(String name, int code) {
		failNext.put(name, code);
	}

	/** For tests: premium pack 1-4 gets this total bonus in percent (0 by default) until set back. */
	public synchronized void premiumBonusTotal(int pack, int percent) {
		premiumBonusTotal[pack - 1] = percent;
	}

	/** The number of sessions open now. */
	public synchronized int sessionCount() {
		return sessions.size();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			String type = "application/json; charset=UTF-8";
			if (path.startsWith("/api/avatar/")) {
				body = avatar(path.substring(12));
				type = "image/png";
			} else if (path.startsWith("/api/")) {
				Map<String, String> params = new LinkedHashMap<>();
				parse(ex.getRequestURI().getRawQuery(), params);
				parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
				Object answer = answer(path.substring(5), params, ex);
				body = answer == null ? null : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
			} else {
				body = null;
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	private synchronized Object answer(String name, Map<String, String> q, HttpExchange ex) {
		String sid = sessionId(ex);
		Player me = sid == null ? null : players.get(sessions.get(sid));
		requests.add(new Request(name, q, me == null ? null : me.id));
		Integer fail = failNext.remove(name);
		if (fail != null) return fail == 0 ? null : error(fail);
		Player p;
		switch (name) {
			case "createUser":
				p = newPlayer();
				p.name = "Player" + p.id;
				p.email = (empty(q.get("deviceId")) ? "" + p.id : q.get("deviceId")) + "@devicelogin.example";
				p.lang = q.get("lang");
				p.googleToken = q.get("token");
				p.campaign = q.get("campaign");
				return signIn(p, q, ex);
			case "loginIfExist":
				p = players.get(parseLong(q.get("userId")));
				return p != null && p.devices.contains(q.get("deviceId")) ? signIn(p, q, ex) : error(1);
			case "login":
				String login = q.get("login");
				for (Player c : players.values()) {
					if (!empty(login) && c.password != null && c.password.equals(q.get("pass"))
							&& (login.equalsIgnoreCase(c.name) || login.equalsIgnoreCase(c.email))) {
						return signIn(c, q, ex);
					}
				}
				return error(1);
			case "fbLogin":
				String token = q.get("accessToken");
				if (empty(token)) return error(1);
				for (Player c : players.values()) {
					if (token.equals(c.fbToken)) return signIn(c, q, ex);
				}
				p = newPlayer();
				p.name = "Player" + p.id;
				p.fbName = "FB Player" + p.id;
				p.fbToken = token;
				return signIn(p, q, ex);
			case "resetPassword":
				String email = q.get("email");
				for (Player c : players.values()) {
					if (!empty(email) && email.equalsIgnoreCase(c.email)) {
						Long asked = resetAsked.get(c.email);
						long now = System.currentTimeMillis();
						if (asked != null && now - asked < 30 * 60 * 1000L) return error(2);
						resetAsked.put(c.email, now);
						return ok();
					}
				}
				return error(1);
			case "init":
			case "resetGameState":
			case "trackNotification":
			case "noVideo":
				return ok();
			case "logout":
				return sid != null && sessions.remove(sid) != null ? ok() : error(3);
		}
		if (me == null) return name.matches("changeLanguage|toggleSound|canPlayVideo|startVideo|endVideo|premium|(un)?registerNotifications") ? error(3) : null;
		Map<String, Object> r = ok();
		switch (name) {
			case "changeLanguage":
				me.lang = q.get("lang");
				return r;
			case "toggleSound":
				me.audio = 1 - me.audio;
				return r;
			case "canPlayVideo":
				return r;
			case "startVideo":
				String token = UUID.randomUUID().toString();
				videoTokens.put(token, me.id);
				r.put("token", token);
				return r;
			case "endVideo":
				if (!Long.valueOf(me.id).equals(videoTokens.remove(q.get("token")))) return error(4);
				me.videosWatched++;
				return r;
			case "premium":
				int[] credits = {100, 550, 1200, 2500};
				String[] prices = {"0.99", "4.99", "9.99", "19.99"};
				String[] tags = {null, "most_popular", null, "best_value"};
				for (int i = 1; i <= 4; i++) {
					Map<String, Object> pack = new LinkedHashMap<>();
					int bonus = (i - 1) * 10;
					pack.put("id", i);
					pack.put("credits", credits[i - 1] * (100 + bonus) / 100);
					pack.put("creditsOriginal", credits[i - 1]);
					pack.put("percBonusOrder", bonus);
					pack.put("percBonusTotal", premiumBonusTotal[i - 1]);
					pack.put("price", prices[i - 1]);
					pack.put("currency", "\u20ac");
					pack.put("tag", tags[i - 1]);
					r.put("premium" + i, pack);
				}
				return r;
			case "registerNotifications":
				me.pushTokens.add(q.get("token"));
				return r;
			case "unregisterNotifications":
				me.pushTokens.remove(q.get("token"));
				return r;
		}
		return null;
	}

	/** Opens a new session for p on the request's device and answers with the player. */
	private Map<String, Object> signIn(Player p, Map<String, String> q, HttpExchange ex) {
		if (!empty(q.get("deviceId"))) p.devices.add(q.get("deviceId"));
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, p.id);
		ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sid + "; Path=/");
		Map<String, Object> r = ok();
		r.put("userId", p.id);
		r.put("name", p.name);
		r.put("level", p.level);
		r.put("email", p.email);
		r.put("fbName", p.fbName);
		r.put("lang", p.lang);
		r.put("audio", p.audio);
		return r;
	}

	private synchronized byte[] avatar(String id) throws IOException {
		if (players.get(parseLong(id)) == null) return null;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	private Player newPlayer() {
		Player p = new Player();
		p.id = nextId++;
		players.put(p.id, p);
		return p;
	}

	private static String sessionId(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
			for (String cookie : header.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) return kv[1];
			}
		}
		return null;
	}

	private static Map<String, Object> ok() {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("result", "ok");
		return r;
	}

	private static Map<String, Object> error(int code) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("result", "error");
		r.put("error", code);
		return r;
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (empty(form)) return;
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	/** Runs the server alone: java gameserver.GameServer [port]. */
	public static void main(String[] args) throws IOException {
		GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Game server at " + s.url());
	}
}
