// Stand-in for Google Play services' Google+ Person: the profile fields the app reads.
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();

	String getDisplayName();

	String getUrl();
}
