package com.renririx.skijumpmania3.server;

/** The common part of every server reply: result is "ok" on success, else error holds a code. */
public class Response {
	public String result;
	public int error;

	public boolean isOk() {
		return "ok".equals(result);
	}
}
