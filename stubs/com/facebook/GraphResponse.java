// Stand-in for the Facebook SDK's GraphResponse: the reply to a GraphRequest.
package com.facebook;

public final class GraphResponse {
	GraphResponse() {
	}
}
