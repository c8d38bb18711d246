/*
 * Keeps the signed-in member's profile, login tokens, social friend lists, course lists and six
 * trait scores in static fields, so every caller shares one copy with no instance needed. The six
 * set methods take Double scores and store them rounded as ints. Each setter's parameter has the
 * same name as a Double field, so only the int field changes. The two ToJson methods turn the
 * current friend lists into JSON strings, so they must run after the lists are filled for the JSON
 * to match.
 */
package valrilio.horizons.objects;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class TmpMember {

	/**
	 * Double trait fields start at 0 and are never written by the setters below.
	 */
	public static Double dperfectionist = 0d;
	public static Double dachiever = 0d;
	public static Double dexplorer = 0d;
	public static Double defficient = 0d;
	public static Double dconsistency = 0d;
	public static Double dhelper = 0d;

	
	/**
	 * Rounded int trait scores, written only by the matching set method and left unchanged when
	 * that method gets null.
	 */
	public static int perfectionist = 0;
	public static int achiever = 0;
	public static int explorer = 0;
	public static int efficient = 0;
	public static int consistency = 0;
	public static int helper = 0;
	public static String token = "";
	public static String memberId = "";
	public static String lastLogin = "";
	public static String employeeId = "";
	public static String level = "";
	public static String name = "";
	public static String email = "";
	/**
	 * Fixed login-type names, kept apart from the mutable LoginType field.
	 */
	public static final String FACEBOOK = "facebook";
	public static final String GOOGLE_PLUS = "google_plus";
	public static final String USERNAME = "username";
	public static String LoginType;
	public static String locale = "";
	public static String gpa = "";
	public static int ccount = 0;
	public static int ecount = 0;
	public static int comReq = 0;
	public static int eleReq = 0;
	public static String reqMsg = "";
	
	public static String fbAccessToken ;
	public static String gpAccessToken ;
	public static String gpId ;
	public static String gpname;
	public static String gpemail;
	public static String gpimageURL;
	public static String fbId ;
	public static String fbname;
	public static String fbemail;
	public static String fbimageURL;
	
	public static int progressBlock = 0;
	public static int progressStar = 0;
	public static int ranking = 0;
	public static int currentAppVersion = 0;
	public static ArrayList<Integer> bookmarkedCourses = new ArrayList<Integer>();
	public static HashMap<Integer, String> bookmarkedTags = new HashMap<Integer, String>();
	public static HashMap<Integer, Integer> courseCredits = new HashMap<Integer, Integer>();
	
	public static HashMap<Integer, Boolean> coursePrivateSetting = new HashMap<Integer, Boolean>();
	
	public static HashMap<Integer, Double> courseScores = new HashMap<Integer,Double>();

	public static ArrayList<Integer> enrolledCourses = new ArrayList<Integer>();

	public static HashMap<Integer, Folder> userIndexFolders =new HashMap<Integer, Folder>();
	
	public static ArrayList<Integer> likedCourses = new ArrayList<Integer>();
	
	public static String fbfdListJson;
	public static String gpfdListJson;
	
	public static ArrayList<String> fbfdList = new ArrayList<String>();
	public static ArrayList<String> gpfdList = new ArrayList<String>();
	/**
	 * Starts as null, unlike the collections above, so readers must check before using it.
	 */
	public static List<NameValuePair> param = null;

	
	/**
	 * Math.round unboxes the Double and rounds half up to a long before the int cast, e.g. 2.5
	 * gives 3 and -2.5 gives -2; null keeps the earlier score.
	 */
	public static void setPerfectionist(Double dperfectionist){
		
		if(dperfectionist != null){
			perfectionist = (int)Math.round(dperfectionist);
		}
	}
	
	public static void setAchiever(Double dachiever){
		if(dachiever != null){
			achiever = (int)Math.round(dachiever);
		}
	}
	
	public static void setExplorer(Double dexplorer){
		if(dexplorer != null){
			explorer = (int)Math.round(dexplorer);
		}
	}
	
	public static void setEfficient(Double defficient){
		if(defficient != null){
			efficient = (int)Math.round(defficient);
		}
	}
	
	public static void setConsistency(Double dconsistency){
		if(dconsistency != null){
			consistency = (int)Math.round(dconsistency);
		}
	}
	
	public static void setHelper(Double dhelper){
		if(dhelper != null){
			helper = (int)Math.round(dhelper);
		}
		
		// Runs even for null input, in which case it logs the earlier stored value.
		Log.i("Helper Result", "" + helper);
	}
	
	/**
	 * Gson writes the list as a JSON array of strings, e.g. ["a","b"], or "[]" when empty,
	 * replacing any earlier fbfdListJson.
	 */
	public static void fbfdListToJson()
	{
		Gson gson = new Gson();
    	fbfdListJson = gson.toJson(fbfdList);
    	Log.i("Facebook FriendList Json", fbfdListJson.toString());
	}
	
	/**
	 * Same as fbfdListToJson but for gpfdList into gpfdListJson.
	 */
	public static void gpfdListToJson()
	{
		Gson gson = new Gson();
    	gpfdListJson = gson.toJson(gpfdList);
    	Log.i("Google Plus FriendList Json", gpfdListJson.toString());
	}
}
