// Stand-in for the Facebook Android SDK 3 Response: handed to the request callbacks; it carries
// nothing the app reads.
package com.facebook;

public class Response {
	Response() {
	}
}
