// Stand-in for the Facebook Android SDK 3 TokenCachingStrategy: only the type Session.restoreSession
// takes (the app passes null); the stand-in keeps no token cache.
package com.facebook;

public abstract class TokenCachingStrategy {
}
