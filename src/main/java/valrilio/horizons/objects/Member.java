package valrilio.horizons.objects;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Holds static state only, shared across the app for the signed-in member. Values last only as
 * long as the process.
 */
public class Member {

	public static final String USERNAME = "username";
	public static final String FACEBOOK = "facebook";
	public static final String GOOGLE_PLUS = "google_plus";
	/**
	 * Raw Double scores. The setters below write the rounded int fields, not these.
	 */
	public static Double dperfectionist = 0.0;
	public static Double dachiever= 0.0;
	public static Double dexplorer= 0.0;
	public static Double defficient= 0.0;
	public static Double dconsistency= 0.0;
	public static Double dhelper= 0.0;
	
	public static int perfectionist=0;
	public static int achiever=0;
	public static int explorer=0;
	public static int efficient=0;
	public static int consistency=0;
	public static int helper=0;
	
	public static String fbAccessToken;
	public static String fbId;
	public static String fbimageURL; 
	public static String fbemail;
	public static String fbname;
	public static String fbfdListJson;
	
	public static String gpAccessToken;
	public static String gpId;
	public static String gpimageURL; 
	public static String gpemail;
	public static String gpname;
	public static String gpfdListJson;
	
	public static String LoginType;
	
	/**
	 * Null leaves the previous value. Math.round rounds half up, so 72.5 gives 73, 72.4 gives 72
	 * and -2.5 gives -2.
	 */
	public static void setPerfectionist(Double _perfectionist)
	{
		if(_perfectionist != null) perfectionist = (int)Math.round(_perfectionist);
	}
	
	public static void setAchiever(Double _achiever)
	{
		if(_achiever != null) achiever = (int)Math.round(_achiever);
	}
	
	public static void setExplorer(Double _explorer)
	{
		if(_explorer != null) explorer = (int)Math.round(_explorer);
	}
	
	public static void setEfficient(Double _efficient)
	{
		if(_efficient != null) efficient = (int)Math.round(_efficient);
	}
	
	public static void setConsistency(Double _consistency)
	{
		if(_consistency != null) consistency = (int)Math.round(_consistency);
	}
	
	public static void setHelper(Double _helper)
	{
		if(_helper != null) helper = (int)Math.round(_helper);
		
		Log.i("Helper Result", "" + helper);
	}
	
	/**
	 * Serializes fbfdList into fbfdListJson. An empty list gives "[]".
	 */
	public static void fbfdListToJson(){
		Gson gson = new Gson();
		fbfdListJson = gson.toJson(fbfdList);
		Log.i("Facebook FriendList Json", fbfdListJson.toString());
	}
	
	/**
	 * Same as fbfdListToJson, but for gpfdList.
	 */
	public static void gpfdListToJson(){
		Gson gson = new Gson();
		gpfdListJson = gson.toJson(gpfdList);
		Log.i("Google Plus FriendList Json", gpfdListJson.toString());
	}
	
	
	/**
	 * Member string fields start as "" rather than null.
	 */
	public static String token ="";//token for this member
	public static String memberId = "";//member id of this member
	public static String lastLogin = "";//last login date time of the member
	public static String employeeId = "";//employee id of the member
	public static String level = "";//level of the member
	public static String name = "";//name of the member
	public static String email ="";//member's email
	public static String locale="";//locale of the member
	public static String gpa ="";//gpa index of the member
	public static String imgUrl ="";//image url of the member
	public static int ccount = 0;
	public static int ecount = 0;
	public static int comReq = 0;
	public static int eleReq = 0;
	public static String reqMsg = "";
	public static int progressBlock = 0;//used for profile
	public static int progressStar = 0;//used for profile
	public static int ranking = 0;//ranking position of the member
	public static int currentAppVersion = 0;
	public static boolean workshopAvailable = false;
	/**
	 * These collections are single shared instances. Clearing or replacing them affects every
	 * reader.
	 */
	public static ArrayList<Integer> bookmarkedCourses = new ArrayList<Integer>();//an integer list of courses that have been bookmarked
	public static HashMap<Integer, String> bookmarkedTags = new HashMap<Integer, String>();//hashmap, key:course id, value: sentence from course
	public static HashMap<Integer, Integer> courseCredits = new HashMap<Integer, Integer>();//integer credits of course	
	public static HashMap<Integer, Boolean> coursePrivateSetting = new HashMap<Integer, Boolean>();//boolean hashmap key: course id value:public or private
	public static HashMap<Integer, Double> courseScores = new HashMap<Integer, Double>();//double scores hashmap key: course id value: student score
	public static ArrayList<Integer> enrolledCourses = new ArrayList<Integer>();//integer course_id list of courses that the student (same user) enrolled
	public static HashMap<Integer,Folder> userIndexFolders = new HashMap<Integer,Folder>();//hashmap of Folders that used for keeping folder details, key: folder id
	public static ArrayList<Integer> likedCourses = new ArrayList<Integer>();//course ids that have been liked
	public static HashMap<Integer, HashMap<Integer, Double>> moduleScores = new HashMap<Integer, HashMap<Integer, Double>>();//double scores hashmap key:course_id, key: module_id, value: score
	/**
	 * Starts as null; nothing here assigns it.
	 */
	public static List<NameValuePair> param = null;
	
	public static ArrayList<String> fbfdList = new ArrayList<String>();
	public static ArrayList<String> gpfdList = new ArrayList<String>();
}
