/*
 * Builds every server address the app uses from one environment index, `env`, and derives page,
 * picture and thumbnail URLs from those bases. Each base string passes through `server()`, so a
 * system property can redirect the host while the paths stay the same. All static fields are set
 * once, in textual order, when the class loads, and later calls only concatenate onto them.
 * `getProfilePicURL` also reads the shared `Member` state to decide which image address to return.
 */
package valrilio.horizons.functions;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

import valrilio.horizons.objects.Member;

public class Link {	 
	
	// Index into URL_ARR / REST_ARR / RES_ARR
	// 0 : none
	// 1 : Pro
	// 2 : UAT
	// 3 : Dev
	// 4 : ASW UAT
	// 5 : ASW Pro
	// 6 : Test
	public static final int env = 1;

	/**
	 * With the system property horizons.server set (e.g. "http://127.0.0.1:8080/"), it replaces
	 * the scheme and host of url, so "https://app-prod.example/API/" becomes
	 * "http://127.0.0.1:8080/API/". Unset, url is returned as given. The base URLs below are built
	 * through it once, when the class loads.
	 */
	public static String server(String url) {
		String server = System.getProperty("horizons.server");
		// The pattern matches only a lowercase scheme, a host and the slash after it at the start
		// of the string, so an empty entry such as index 0 is returned unchanged. The property
		// value is the replacement text of `replaceFirst`, so a `$` or backslash in it is read as
		// a group reference or escape, and its trailing slash takes the place of the matched one.
		return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+/", server);
	}

	/**
	 * The millisecond suffix is read once at class load, so it stays fixed for the life of the
	 * process.
	 */
	public static String serviceInfoUrl = server("https://app-prod.example/RESOURCES/msg.html?v=")
			+ Calendar.getInstance().getTimeInMillis();

	/**
	 * `URL_ARR`, `REST_ARR` and `RES_ARR` must keep the same length and order as the index table
	 * above, because the derived fields below read all three with the same `env`.
	 */
	public static final String[] URL_ARR = { "",
			"https://app-prod.example/",
			"https://dev-server.example/course/",
			"https://dev-server.example/course_dev/",
			"https://app-uat.example/",
			"https://app-prod.example/",
			"https://app-test.example/"
	};
	public static final String[] REST_ARR = {"",
			"https://app-prod.example/API/",
			"https://dev-server.example/courserest/",
			"https://dev-server.example/courserest/",
			"https://app-uat.example/API/",
			"https://app-prod.example/API/",
			"https://app-test.example/API/"
	};
	public static final String[] RES_ARR = {"", 
			"https://app-prod.example/RESOURCES/MQA/",
			"https://dev-server.example/RESOURCES/MQA_UAT/",
			"https://dev-server.example/RESOURCES/MQA/",
			"https://app-uat.example/RESOURCES/MQA/",
			"https://app-prod.example/RESOURCES/MQA/",
			"https://app-test.example/RESOURCES/MQA/"
	};

	public static final String URL_PRO = "https://app-prod.example/";
	public static final String URL_UAT = "https://dev-server.example/course/";
	public static final String URL_DEV = "https://dev-server.example/course_dev/";
	public static final String URL_ASW_UAT = "https://app-uat.example/";
	public static final String URL_ASW_PRO = "https://app-prod.example/";
	public static final String URL_TEST = "https://app-test.example/";

	// rest file get from this url
	public static final String REST_PRO = "https://app-prod.example/API/";
	public static final String REST_UAT = "https://dev-server.example/courserest/";
	public static final String REST_DEV = "https://dev-server.example/courserest/";
	public static final String REST_ASW_UAT = "https://app-uat.example/API/";
	public static final String REST_ASW_PRO = "https://app-prod.example/API/";
	public static final String REST_TEST = "https://app-test.example/API/";

	public static final String RES_PRO = "https://app-prod.example/RESOURCES/MQA/";
	public static final String RES_UAT = "https://dev-server.example/RESOURCES/MQA_UAT/";
	public static final String RES_DEV = "https://dev-server.example/RESOURCES/MQA/";
	public static final String RES_ASW_UAT = "https://app-uat.example/RESOURCES/MQA/";
	public static final String RES_ASW_PRO = "https://app-prod.example/RESOURCES/MQA/";
	public static final String RES_TEST = "https://app-test.example/RESOURCES/MQA/";

	public static final String HOST_PRO = "https://app-prod.example/";
	public static final String HOST_ASW_PRO = "https://app-prod.example/";
	public static final String HOST_ASW_UAT = "https://app-uat.example/";
	public static final String HOST_TEST = "https://app-test.example/";
	public static final String HOST_3T = "https://dev-server.example/";

	/**
	 * Java rejects a simple-name read of a later static field in an initializer, so `URLDomain`
	 * must stay above `URLhead`, and `URLhead` above the page links that append to it.
	 */
	public static String URLDomain = server(URL_ARR[env]);
	public static String URLhead = URLDomain + "study/";
	public static String URLheadREST = server(REST_ARR[env]);
	/**
	 * Only `URLResources` appends "material/"; the picture prefixes below use the bare resource
	 * base.
	 */
	public static String URLResources = server(RES_ARR[env]) + "material/";
	/**
	 * `Media` builds its audio and ProfilePic paths under this folder on external storage.
	 */
	public static String cacheFile = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator + ".pucache";

	/**
	 * Each page link is fixed at class load, so a `horizons.server` value set after that has no
	 * effect on it.
	 */
	public static String contactus = URLhead + "contactus";
	public static String rulesandtreaty = URLhead + "terms";
	public static String privacy = URLhead + "privacy";
	public static String terms = URLhead + "disclaimer";
	public static String workshopintroUrl = URLhead + "workshop_intro";
	public static String workshopdetailUrl = URLhead + "workshop_detail";
	public static String disclaimerUrl = URLhead + "disclaimer_white";
	public static String consent_whiteUrl = URLhead + "consent_white";
	public static String workshop_reject = URLhead + "workshop_reject";
	/**
	 * Ends at "lang=", so callers append the language code.
	 */
	public static String public_reg_link = URLhead + "publicreg?lang=";

	/**
	 * Appended to profile-picture URLs. The value is the same for every call within one process
	 * and changes with each new process.
	 */
	public static String urlVersion = "?v=" + System.currentTimeMillis();

	public static String getProfilePicPrefix = server(RES_ARR[env]) + "user/";
	public static String getCoursePicPrefix = server(RES_ARR[env]) + "subject_pic/";
	public static String getModulePicPrefix = server(RES_ARR[env]) + "module_pic/";
	public static String getFacebookImagePrefix = "http://graph.facebook.com/";
	public static String getGoogleImagePrefix = "https://plus.google.com/s2/photos/profile/";

	public static boolean isgoogleversion = true;

	/**
	 * `youtubeID` is concatenated unencoded; a null id produces the literal text "null" in the
	 * path.
	 */
	public static String getVideoImageURL(String youtubeID) {
		String vi = "http://img.youtube.com/vi/" + youtubeID
				+ "/mqdefault.jpg";
		Log.i("youtube image url", vi);
		return vi;
	}

	public static String getProfilePicURL(String userId) {
		return getProfilePicURL(userId,"");
	}
	/**
	 * Returns "" for a null or empty `userId`. For the logged-in member it uses `Member.imgUrl`
	 * and ignores `url`. For anyone else it uses `url` only when it is non-empty, e.g. ("7",
	 * "a.jpg") gives "a.jpg?v=" plus `urlVersion`'s time. The one-argument overload passes "", so
	 * it yields "" for every other user.
	 */
	public static String getProfilePicURL(String userId,String url) {
		String pp = "";
		if (userId != null && !userId.equals("")) {
			if (userId.equals(Member.memberId))
				pp = Member.imgUrl + urlVersion;
			else{
				if (url != null && !url.equals(""))
					pp = url + urlVersion;
			}
		}
		return pp;
	}

	/**
	 * The file name is appended as given, without encoding.
	 */
	public static String getCoursePicURL(String filename) {
		return getCoursePicPrefix + filename;
	}

	public static String getModulePicURL(String filename) {
		return getModulePicPrefix + filename;
	}

	public static String getFacebookImageURL(String fbid) {
		return getFacebookImagePrefix + fbid + "/picture?type=large";
	}

	public static String getGoogleImageURL(String gpid) {
		return getGoogleImagePrefix + gpid + "?sz=110";
	}
}
