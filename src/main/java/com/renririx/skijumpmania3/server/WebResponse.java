package com.renririx.skijumpmania3.server;

/** Reply to a request that changes the game's web settings. */
public class WebResponse extends Response {
}
