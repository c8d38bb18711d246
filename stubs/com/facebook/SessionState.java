// Stand-in for the Facebook Android SDK 3 SessionState: the states the stand-in Session goes through.
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	CLOSED
}
