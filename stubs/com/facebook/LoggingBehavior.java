// Stand-in for the Facebook Android SDK 3 LoggingBehavior: the one behaviour the app turns on.
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
