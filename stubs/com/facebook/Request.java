// Stand-in for the Facebook Android SDK 3 Request: the "me" request answers with a user taken from
// settings (horizons.fb.id, horizons.fb.name, horizons.fb.email), the friends request with an empty
// list; no network call is made. Answers arrive on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final GraphUserListCallback friendsCallback;

	private Request(GraphUserListCallback friendsCallback) {
		this.friendsCallback = friendsCallback;
	}

	static String userId() {
		return System.getProperty("horizons.fb.id", "100000000000001");
	}

	/** Answers with the set user when the session is open, otherwise with null. */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			GraphUser user = null;
			if (session != null && session.isOpened()) {
				user = new User(userId(),
						System.getProperty("horizons.fb.name", "Test User"),
						System.getProperty("horizons.fb.email", "test.user@example.com"));
			}
			callback.onCompleted(user, new Response());
		});
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(callback);
	}

	/** Answers the friends request with an empty list. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(() -> {
			friendsCallback.onCompleted(new ArrayList<GraphUser>(), new Response());
		});
	}

	private static final class User implements GraphUser {
		private final Map<String, Object> fields = new HashMap<String, Object>();

		User(String id, String name, String email) {
			fields.put("id", id);
			fields.put("name", name);
			fields.put("email", email);
			fields.put("username", name.trim().toLowerCase().replace(' ', '.'));
		}

		@Override
		public String getId() {
			return (String) fields.get("id");
		}

		@Override
		public String getName() {
			return (String) fields.get("name");
		}

		@Override
		public String getUsername() {
			return (String) fields.get("username");
		}

		@Override
		public Map<String, Object> asMap() {
			return Collections.unmodifiableMap(fields);
		}
	}
}
