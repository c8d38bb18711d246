// Stand-in for the Facebook Android SDK 3 Session: a plain session that opens for read without a
// real sign-in, gets an access token from a setting and reports its states on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	/** Receives the session's state changes, on the main thread. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** What openForRead needs: the callback and the read permissions asked for. */
	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	/** Setting for the access token; by default one is derived from the user id. */
	static final String TOKEN_PROPERTY = "horizons.fb.token";

	private static final String SAVED_STATE = "com.facebook.Session.state";
	private static final String SAVED_TOKEN = "com.facebook.Session.token";

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public Session(Context context) {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens a new active session for read and reports to the callback. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null) {
			return;
		}
		bundle.putString(SAVED_STATE, session.getState().name());
		bundle.putString(SAVED_TOKEN, session.accessToken);
	}

	/** Returns the session kept by saveSession, or null when the bundle holds none. */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.containsKey(SAVED_STATE)) {
			return null;
		}
		Session session = new Session(context);
		if (SessionState.OPENED.name().equals(bundle.getString(SAVED_STATE))
				&& bundle.getString(SAVED_TOKEN) != null) {
			session.state = SessionState.OPENED;
			session.accessToken = bundle.getString(SAVED_TOKEN);
		}
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	public synchronized SessionState getState() {
		return state;
	}

	public synchronized boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public synchronized boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** Opens the session: it succeeds, and the callbacks hear OPENED on the main looper. */
	public void openForRead(OpenRequest request) {
		synchronized (this) {
			if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
				throw new UnsupportedOperationException(
						"Session: an attempt was made to open a session in state " + state);
			}
			state = SessionState.OPENING;
			if (request != null) {
				addCallback(request.callback);
			}
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			synchronized (this) {
				if (state != SessionState.OPENING) {
					return;
				}
				accessToken = System.getProperty(TOKEN_PROPERTY,
						"fb-token-" + Request.userId());
				state = SessionState.OPENED;
			}
			notifyCallbacks();
		});
	}

	/** No login screen is started by this stand-in, so there is no result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		synchronized (this) {
			if (state == SessionState.CLOSED) {
				return;
			}
			state = SessionState.CLOSED;
			accessToken = null;
		}
		new Handler(Looper.getMainLooper()).post(this::notifyCallbacks);
	}

	private void notifyCallbacks() {
		List<StatusCallback> targets;
		SessionState current;
		synchronized (this) {
			targets = new ArrayList<StatusCallback>(callbacks);
			current = state;
		}
		for (StatusCallback callback : targets) {
			callback.call(this, current, null);
		}
	}
}
