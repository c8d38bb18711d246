// Stand-in for the Facebook Android SDK 3 GraphUser: the user fields the app reads.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
	String getId();

	String getName();

	String getUsername();

	Map<String, Object> asMap();
}
