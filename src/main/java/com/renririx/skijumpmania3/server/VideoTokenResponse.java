package com.renririx.skijumpmania3.server;

/** Reply to a video start: the token to send back when the video has ended. */
public class VideoTokenResponse extends Response {
	private String token;

	public String getToken() {
		return token;
	}
}
