// Stand-in for the Fyber SDK's AdFormat: the kinds of ad a request can be for.
package com.fyber.ads;

public enum AdFormat {
	REWARDED_VIDEO
}
