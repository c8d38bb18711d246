// Stand-in for Google Play services' PlusClient (Google+ sign-in): connect() succeeds without a real
// sign-in; the account and person come from settings (horizons.gp.account, horizons.gp.id,
// horizons.gp.name). Callbacks arrive on the main looper. After clearDefaultAccount() the client
// has no account, and connecting it fails with SIGN_IN_REQUIRED.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;

public class PlusClient {

	public interface OnPeopleLoadedListener {
		void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
	}

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.connectionCallbacks = connectionCallbacks;
			this.failedListener = failedListener;
		}

		/**
		 * The actions are dropped in this stub; the real builder keeps them for the client it
		 * builds.
		 */
		public Builder setActions(String... actions) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(connectionCallbacks, failedListener);
		}
	}

	private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private boolean connected;
	private boolean accountCleared;

	private PlusClient(GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.connectionCallbacks = connectionCallbacks;
		this.failedListener = failedListener;
	}

	public synchronized void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		mainHandler.post(() -> {
			boolean failed;
			synchronized (this) {
				if (!connecting) {
					return;
				}
				connecting = false;
				failed = accountCleared;
				connected = !failed;
			}
			if (failed) {
				failedListener.onConnectionFailed(
						new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
			} else {
				connectionCallbacks.onConnected(null);
			}
		});
	}

	public synchronized void disconnect() {
		connecting = false;
		connected = false;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	public synchronized void clearDefaultAccount() {
		accountCleared = true;
	}

	public synchronized String getAccountName() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
		}
		return System.getProperty("horizons.gp.account", "test.user@example.com");
	}

	public synchronized Person getCurrentPerson() {
		if (!connected) {
			return null;
		}
		final String id = System.getProperty("horizons.gp.id", "100000000000002");
		final String name = System.getProperty("horizons.gp.name", "Test User");
		return new Person() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getDisplayName() {
				return name;
			}

			@Override
			public String getUrl() {
				return "https://plus.google.com/" + id;
			}
		};
	}

	/** Answers SUCCESS with an empty buffer: the stand-in account sees nobody. */
	public synchronized void loadVisiblePeople(final OnPeopleLoadedListener listener,
			final String pageToken) {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
		}
		mainHandler.post(() -> {
			listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS),
					new PersonBuffer(new ArrayList<Person>()), null);
		});
	}
}
