// Stand-in for the Facebook Android SDK's legacy com.facebook.android.Facebook: the app only
// constructs it with an app id and never uses it.
package com.facebook.android;

public class Facebook {
	public Facebook(String appId) {
	}
}
