package com.renririx.skijumpmania3.server;

/** A signed-in player, as the server returns it and Settings stores it. */
public class LoginResponse extends Response {
	public long userId;
	public String name;
	public int level;
	public String email;
	public String fbName;
	public String lang;
	/** 1 when the game's sound is on, 0 when off. */
	public int audio;
}
