package com.renririx.skijumpmania3.server;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renririx.skijumpmania3.BL;
import com.renririx.skijumpmania3.SkijumpApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The game server's API. Each call is a blocking form POST to BL.GAME_URL + "/api/NAME" whose JSON
 * reply is returned, or null when there is no (readable) reply. Requests go through java.net, so
 * the default CookieHandler carries the session cookie set at sign-in.
 */
public class Server {

	public static LoginResponse createUser(String deviceId, String token, String language) {
		return call(LoginResponse.class, "createUser", "deviceId", deviceId, "token", token, "lang", language,
				"campaign", SkijumpApplication.getCampaign());
	}

	public static LoginResponse loginIfExist(String deviceId, long userId) {
		return call(LoginResponse.class, "loginIfExist", "deviceId", deviceId, "userId", Long.toString(userId),
				"campaign", SkijumpApplication.getCampaign());
	}

	/** login is the player's name or email. */
	public static LoginResponse login(String deviceId, String login, String pass) {
		return call(LoginResponse.class, "login", "deviceId", deviceId, "login", login, "pass", pass);
	}

	public static LoginResponse fbLogin(String deviceId, String accessToken) {
		return call(LoginResponse.class, "fbLogin", "deviceId", deviceId, "accessToken", accessToken);
	}

	/** Error 2: a reset was already asked for recently. */
	public static Response resetPassword(String email) {
		return call(Response.class, "resetPassword", "email", email);
	}

	public static Response logout() {
		return call(Response.class, "logout");
	}

	/** Sends each entry of the notification's data as a parameter. */
	public static Response trackNotification(Map<String, String> data) {
		List<String> params = new ArrayList<>();
		for (Map.Entry<String, String> e : data.entrySet()) {
			params.add(e.getKey());
			params.add(e.getValue());
		}
		return call(Response.class, "trackNotification", params.toArray(new String[0]));
	}

	public static Response changeLanguage(String lang) {
		return call(Response.class, "changeLanguage", "lang", lang);
	}

	/** Flips the signed-in player's sound setting. */
	public static WebResponse toggleSoundEnabled() {
		return call(WebResponse.class, "toggleSound");
	}

	public static Response getIfCanPlayVideo(String videoUrl) {
		return call(Response.class, "canPlayVideo", "url", videoUrl);
	}

	public static VideoTokenResponse sendStartVideoRequest() {
		return call(VideoTokenResponse.class, "startVideo");
	}

	public static Response sendEndVideoRequest(String token) {
		return call(Response.class, "endVideo", "token", token);
	}

	public static Response sendNoVideoRequest() {
		return call(Response.class, "noVideo");
	}

	public static PremiumResponse getPremium(LoginResponse login) {
		return call(PremiumResponse.class, "premium", "userId", Long.toString(login.userId));
	}

	/** The address of the player's picture; no request is made. */
	public static String getAvatarUrl(LoginResponse login) {
		return BL.GAME_URL + "/api/avatar/" + login.userId;
	}

	public static Response initUser(String deviceId, String token, String lang) {
		return call(Response.class, "init", "deviceId", deviceId, "token", token, "lang", lang);
	}

	/** Asks the server to reset the game state, on a new thread; the reply is ignored. */
	public static void resetGameState() {
		new Thread(() -> call(Response.class, "resetGameState")).start();
	}

	/** Requests url (a full address) on a new thread; the reply is ignored. */
	public static void resetGameStateNew(final String url, Context context) {
		new Thread(() -> call(Response.class, url)).start();
	}

	public static Response registerNotifications(String token) {
		return call(Response.class, "registerNotifications", "token", token);
	}

	public static Response unregisterNotifications(String token) {
		return call(Response.class, "unregisterNotifications", "token", token);
	}

	/**
	 * POSTs the name/value pairs in params as a form to path (a name under /api/, or a full
	 * address) and reads the JSON reply as type. Null on any I/O error or unreadable reply.
	 */
	private static <T> T call(Class<T> type, String path, String... params) {
		HttpURLConnection c = null;
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			String url = path.contains("://") ? path : BL.GAME_URL + "/api/" + path;
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			Reader in = new InputStreamReader(c.getInputStream(), "UTF-8");
			try {
				return new Gson().fromJson(in, type);
			} finally {
				in.close();
			}
		} catch (IOException | JsonParseException e) {
			return null;
		} finally {
			if (c != null) c.disconnect();
		}
	}
}
