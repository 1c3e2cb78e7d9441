package com.renririx.skijumpmania3;

/**
 * The game's addresses. GAME_URL can be pointed at another server with the system property
 * "skijumpmania3.server" (e.g. "http://127.0.0.1:8080", no trailing slash); it is read once, when
 * this class loads.
 */
public class BL {
	public static final String PROTOCOL = "https://";
	public static final String SERVER = "www";
	public static final String GAME_URL = System.getProperty("skijumpmania3.server", PROTOCOL + SERVER + ".skijumpmania3.com");
	public static final String HOME_PAGE_URL = GAME_URL + "/";
	public static final String HOME_PAGE2_URL = GAME_URL + "/#/";
	public static final String LOGOUT_URL = GAME_URL + "/logout";
	public static final String THANK_YOU_URL = GAME_URL + "/#/premium/thankYou/";
	public static final String LICENSE_URL = PROTOCOL + SERVER + ".skijumpmania3.com/license/";
	public static final String PRIVACY_URL = PROTOCOL + SERVER + ".skijumpmania3.com/privacy/";
}
