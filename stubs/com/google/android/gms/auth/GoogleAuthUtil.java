// Stand-in for Google Play services' GoogleAuthUtil: hands out an OAuth token without a network
// call, from the setting horizons.gp.token (by default derived from the account name).
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.isEmpty()) {
			throw new GoogleAuthException("BadUsername");
		}
		if (scope == null || scope.isEmpty()) {
			throw new GoogleAuthException("BadScope");
		}
		return System.getProperty("horizons.gp.token", "gp-token-" + accountName);
	}
}
