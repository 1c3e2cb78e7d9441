// Stand-in for the Fyber SDK's RequestError: why an ad request failed. The stand-in has no network,
// so its requests never fail.
package com.fyber.requesters;

public final class RequestError {
	private final String description;

	RequestError(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
