package valrilio.horizons.objects;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.TimeManager;

/**
 * Builds the server URLs. Each post method that builds a list of name/value pairs stores it in the
 * static Member.param and returns only the URL. postUploadLogURL stores its list in Logs.param
 * instead. The caller must send the request before any other builder runs. A second call replaces
 * the list, and the first URL would then go out with the second call's body. Methods that put
 * their values in the query string carry the whole request in the returned URL. In those, a null
 * field such as an unset Member.token is concatenated as the text "null" and does not fail.
 */
public class URLs {

	/**
	 * Sent as "device" at login and in postNewAnswerURL, and as "public_type" at registration. It
	 * is also the prefix of "v" in postIsAuthorizeURL. checkForceUpdateURL writes the same word
	 * literally, so changing this constant does not change that URL.
	 */
	private final static String ANDROID="android";

	// -------------------------------------------------------------------------------------------------------------------------------------
	//POST Methods

	/**
	 * for first login
	 * @param context application's context
	 * @param username employeeID inputted by the user
	 * @param password Password inputted by the user
	 * @param devicetoken registration Id for push notification 
	 * @return loginURL posted to Link.URLhead,	return String
	 */
	public static String postLoginURL(Context context,String username, String password,String devicetoken){
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("employeeId",username));
		nvp.add(new BasicNameValuePair("password",password));
		nvp.add(new BasicNameValuePair("lang", Member.locale));
		nvp.add(new BasicNameValuePair("device",ANDROID));
		nvp.add(new BasicNameValuePair("devicetoken",devicetoken));
		nvp.add(new BasicNameValuePair("osVersion",Profile.osVersion));
		nvp.add(new BasicNameValuePair("appVersion",AppVersion.versionName));
		// The package name is read from the passed context, so context must be non-null here.
		nvp.add(new BasicNameValuePair("bundleIdentifier",context.getPackageName()));
		// The login body carries no bi or bt, so it does not depend on Member.memberId or
		// Member.token being set.
		Member.param=nvp;
		String loginURL=Link.URLhead+"login";
		Log.i("loginURL",loginURL);
		return loginURL;
	}

	/**
	 * get user's profile
	 * @return profileURL posted to Link.URLhead,	return String
	 */
	public static String postProfileURL(){
		String profileURL=Link.URLhead+"getProfile";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		// Both memberId and bi are filled from Member.memberId. Every session call fills bi and bt
		// from Member.memberId and Member.token.
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("profileURL",profileURL);
		return profileURL;
	}
	
	/**
	 * postAuthorize authorize user 
	 * @param context application's context
	 * @param version app version
	 * @return isAuthorizeURL posted to Link.URLhead,	return String
	 */
	public static String postIsAuthorizeURL(Context context,String version){
		String isAuthorizeURL=Link.URLhead+"authorize";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("osVersion",Profile.osVersion));
		nvp.add(new BasicNameValuePair("appVersion",AppVersion.versionName));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		// "version" is the caller's argument and is separate from appVersion. For example, version
		// "3.2" gives v = "android:3.2".
		nvp.add(new BasicNameValuePair("v",ANDROID+":"+version));
		nvp.add(new BasicNameValuePair("bundleIdentifier",context.getPackageName()));
		Member.param=nvp;
		Log.i("isAuthorizeURL",isAuthorizeURL);
		return isAuthorizeURL;
	}

	/**
	 * get initial Folder Structure from server
	 * @return folderURL posted to Link.URLhead,	return String
	 */
	public static String postFolderURL(){
		String folderURL=Link.URLhead+"folder_structure";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		// Same endpoint and fields as postFolderStructureURL, with folderId fixed at "0".
		// postFolderStructureURL(0) builds an identical body.
		nvp.add(new BasicNameValuePair("folderId","0"));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		nvp.add(new BasicNameValuePair("lang", Member.locale));
		Member.param=nvp;
		Log.i("folderURL",folderURL);
		return folderURL;
	}
	
	/**
	 * get folder list that this user has access to
	 * @return folderListURL posted to Link.URLhead,	return String
	 */
	public static String postFolderListURL(){
		String folderListURL=Link.URLhead+"folder_list";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		nvp.add(new BasicNameValuePair("lang", Member.locale));
		Member.param=nvp;
		Log.i("folderListURL",folderListURL);
		return folderListURL;
	}

	/**
	 * get folder structure of that's certain folder
	 * @param folderId folderId specify which folder structure user want to get
	 * @return folderURL posted to Link.URLhead,	return String
	 */
	public static String postFolderStructureURL(int folderId){
		String folderURL=Link.URLhead+"folder_structure";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		// ""+folderId turns the int into its decimal text, so 15 becomes "15" and -1 becomes "-1".
		nvp.add(new BasicNameValuePair("folderId",""+folderId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		nvp.add(new BasicNameValuePair("lang", Member.locale));
		Member.param=nvp;
		Log.i("folderURL",folderURL);
		return folderURL;
	}
	
	/**
	 * get list of modules of certain course
	 * @param cid course id
	 * @return moduleListURL posted to Link.URLhead,	return String
	 */
	public static String postModuleListURL(int cid){
		String moduleListURL=Link.URLhead+"member_module_list";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("cid",""+cid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("moduleListURL",moduleListURL);
		return moduleListURL;
	}

	/**
	 * get questions of exams for a module
	 * @param mid module id
	 * @return questionURL posted to Link.URLhead, return String 
	 */
	public static String postQuestionURL(int mid){
		String questionURL=Link.URLhead+"question";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		nvp.add(new BasicNameValuePair("lang", Member.locale));
		Member.param=nvp;
		Log.i("questionURL",questionURL);
		// mid is logged on its own because the URL itself does not contain it.
		Log.i("questionURL mid",""+mid);
		return questionURL;
	}

	/**
	 * start exam
	 * @param mid module id
	 * @return start_examURL posted to Link.URLhead,	return String
	 */
	public static String postStart_examURL(int mid){
		String start_examURL=Link.URLhead+"start_exam";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		nvp.add(new BasicNameValuePair("lang", Member.locale));
		Member.param=nvp;
		Log.i("start_examURL",start_examURL);

		return start_examURL;
	}

	/**
	 * record a time start for answering this question
	 * @param qid question id
	 * @param time Current Time At Device
	 * @return startURL with query parameters, return String 
	 */
	public static String postStartURL(int qid, String time){
		// This call uses a query string, not a body, so Member.param is not touched and keeps the
		// list from the previous builder. Values are inserted without URL encoding. time and the
		// session values must not contain '&', '=', '#' or spaces, or the query splits into the
		// wrong fields.
		String startURL=Link.URLhead+"start?lang="+Member.locale+"&bi="+Member.memberId+"&bt="+Member.token+"&qid="+qid+"&time="+time;
		// Only the base path is logged; logging startURL would write bt into the log.
		Log.i("startURL",Link.URLhead+"start");
		return startURL;
	}

	/**
	 * provide user answer for a question
	 * @param qid question id
	 * @param oid option id that user selected
	 * @param time time value sent with the answer
	 * @return answerURL posted to Link.URLhead,	return String
	 */
	public static String postAnswerURL(int qid, int oid, String time){
		String answerURL=Link.URLhead+"answer";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("qid",""+qid));
		nvp.add(new BasicNameValuePair("oid",""+oid));
		nvp.add(new BasicNameValuePair("time",time));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		nvp.add(new BasicNameValuePair("lang", Member.locale));
		
		Member.param=nvp;
		Log.i("answerURL",answerURL);
		return answerURL;
	}
	
	/**
	 * provide user answer for a question
	 * @param mid module id
	 * @param qid question id
	 * @param oid option id that user selected
	 * @param time time value sent with the answer
	 * @return answerURL with query parameters,	return String
	 */
	public static String postNewAnswerURL(int mid,int qid,int oid, String time){
		// the "language" parameter uses a different code for Romanian
		String lang = Member.locale;
		// Member.locale must be non-null here, since equals is called on it. Only "ro_RO" is
		// mapped; every other locale is sent unchanged as both lang and language.
		if(lang.equals("ro_RO"))
			lang = "rom_Romania";
		// lang carries the raw Member.locale and language carries the mapped value. For "ro_RO"
		// the query has lang=ro_RO and language=rom_Romania. As with postStartURL, Member.param is
		// not touched.
		String answerURL=Link.URLhead+"newanswer?qid="+qid+"&mid="+mid+"&oid="+oid+"&time="+time+"&lang="+Member.locale+"&bi="+Member.memberId+"&bt="+Member.token+"&device="+ANDROID+"&language="+lang;
		Log.i("newanswerURL",Link.URLhead+"newanswer");
		return answerURL;
	}

	/**
	 * inform server user ended exam
	 * @param mid module id
	 * @return end_examURL with query parameters,	return String
	 */
	public static String postEnd_examURL(int mid){
		// Query-string call like postStartURL; Member.param keeps whatever the previous builder
		// stored.
		String end_examURL=Link.URLhead+"end_exam?mid="+mid+"&bi="+Member.memberId+"&bt="+Member.token+"&lang="+Member.locale;
		Log.i("end_examURL",Link.URLhead+"end_exam");
		return end_examURL;
	}

	/**
	 * allow user restart the exam
	 * @param mid module id
	 * @return retakeURL posted to Link.URLhead, return String
	 */
	public static String postRetakeURL(int mid){
		String retakeURL=Link.URLhead+"retake";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		nvp.add(new BasicNameValuePair("lang", Member.locale));
		Member.param=nvp;
		Log.i("retakeURL",retakeURL);
		return retakeURL;
	}

	/**
	 * inform server when video finished
	 * @param mid module id
	 * @return video_finishURL posted to Link.URLhead,	return String
	 */
	public static String postVideo_finishURL(int mid){
		String video_finishURL=Link.URLhead+"video_finish";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("video_finishURL",video_finishURL);
		return video_finishURL;
	}


	/**
	 * check whether video is finished
	 * @param mid module id
	 * @return check_video_finishURL posted to Link.URLhead, return String
	 */
	public static String postCheck_video_finishURL(int mid){
		String check_video_finishURL=Link.URLhead+"check_video_finish";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("check_video_finishURL",check_video_finishURL);
		return check_video_finishURL;
	}

	/**
	 * get audio of a module
	 * @param mid module id
	 * @return audioURL posted to Link.URLhead,	return String
	 */
	public static String postAudioURL(int mid){
		String audioURL=Link.URLhead+"audio";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		// memberId and bi are filled from the same Member.memberId, and both keys are kept in the
		// body.
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("audioURL",audioURL);
		return audioURL;
	}

	/**
	 * get all courses that this user have access
	 * @return courseListURL posted to Link.URLhead,	return String
	 */
	public static String postCourseListURL(){
		String courseListURL=Link.URLhead+"member_course_list";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("courseListURL",courseListURL);
		return courseListURL;
	}

	/**
	 * @return spiderURL 
	 */
	public static String postSpiderURL(){
		String spiderURL=Link.URLhead+"getSpiderResult";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("spiderURL",spiderURL);
		return spiderURL;
	}

	/**
	 * @param page page of the ranking
	 * @param num number of entries
	 * @return rankingURL posted to Link.URLhead,	return String
	 */
	public static String postRankingURL(int page,int num){
		String rankingURL=Link.URLhead+"getGPARanking";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		// page and num are sent as decimal text with no range check here. For example, page 2 and
		// num 20 become "2" and "20".
		nvp.add(new BasicNameValuePair("page",""+page));
		nvp.add(new BasicNameValuePair("num",""+num));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("rankingURL",rankingURL);
		return rankingURL;

	}
	
	/**
	 * @return finishedCourseURL posted to Link.URLhead,	return String
	 */
	public static String postFinishedCourseURL(){
		String finishedCourseURL=Link.URLhead+"get_credit";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("finishedCourseURL",finishedCourseURL);
		return finishedCourseURL;

	}
	
	/**
	 * user change course privacy
	 * @param cid course id
	 * @param YesOrNo privacy type sent to the server
	 * @return privateURL posted to Link.URLhead,	return String
	 */
	public static String postPrivateURL(int cid, String YesOrNo){
		String privateURL=Link.URLhead+"update_private";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("cid",""+cid));
		// YesOrNo is passed through as given; its value is not checked here.
		nvp.add(new BasicNameValuePair("privateType",YesOrNo));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("privateURL",privateURL);
		return privateURL;
	}

	/**
	 * only the non-null values are sent
	 * @param password new password, or null
	 * @param email new email, or null
	 * @param profilename new profile name, or null
	 * @return updateProfileURL posted to Link.URLhead,	return String
	 */
	public static String postUpdateProfileURL(String password, String email, String profilename){
		// The eight branches cover every null/non-null combination of the three arguments. This
		// empty string is therefore always replaced by the updateProfile URL.
		String updateProfileURL="";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		// After bi and bt, only the non-null values are added, in the order profilename, email,
		// pwd.
		if(password!=null && email!=null && profilename!=null){
			updateProfileURL=Link.URLhead+"updateProfile";
			nvp.add(new BasicNameValuePair("profilename",profilename));
			nvp.add(new BasicNameValuePair("email",email));
			nvp.add(new BasicNameValuePair("pwd",password));
		}else if(password!=null && email!=null && profilename==null){
			updateProfileURL=Link.URLhead+"updateProfile";
			nvp.add(new BasicNameValuePair("email",email));
			nvp.add(new BasicNameValuePair("pwd",password));
		}else if(password!=null && email==null && profilename!=null){
			updateProfileURL=Link.URLhead+"updateProfile";
			nvp.add(new BasicNameValuePair("profilename",profilename));
			nvp.add(new BasicNameValuePair("pwd",password));
		}else if(password==null && email!=null && profilename!=null){
			updateProfileURL=Link.URLhead+"updateProfile";
			nvp.add(new BasicNameValuePair("profilename",profilename));
			nvp.add(new BasicNameValuePair("email",email));
		}else if(password!=null && email==null && profilename==null){
			updateProfileURL=Link.URLhead+"updateProfile";
			nvp.add(new BasicNameValuePair("pwd",password));
		}else if(password==null && email!=null && profilename==null){
			updateProfileURL=Link.URLhead+"updateProfile";
			nvp.add(new BasicNameValuePair("email",email));
		}else if(password==null && email==null && profilename!=null){
			updateProfileURL=Link.URLhead+"updateProfile";
			nvp.add(new BasicNameValuePair("profilename",profilename));
		}else if(password==null && email==null && profilename==null){
			updateProfileURL=Link.URLhead+"updateProfile";
		}
		Member.param=nvp;
		Log.i("updateProfileURL",updateProfileURL);
		return updateProfileURL;
	}

	/**
	 * @return picUpdateURL posted to Link.URLhead, return String   
	 */
	public static String postPicUpdateURL(){
		String picUpdateURL=Link.URLhead+"picUpdate";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("picUpdateURL",picUpdateURL);
		return picUpdateURL;
	}

	/**
	 * @param mid module id
	 * @return getProductURL posted to Link.URLhead, return String
	 */
	public static String postProductListURL(int mid){
		String getProductURL=Link.URLhead+"product_list";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("getProductURL",getProductURL);
		return getProductURL;
	}
	
	/**
	 * @param cid course id
	 * @param folderId folder id
	 * @return addCourseToFavourURL posted to Link.URLhead,	return String
	 */
	public static String postAddCourseToFavourURL(int cid, int folderId){
		String addCourseToFavourURL=Link.URLhead+"folder_addCourse";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("cid",""+cid));
		nvp.add(new BasicNameValuePair("folderId",""+folderId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		nvp.add(new BasicNameValuePair("lang", Member.locale));
		Member.param=nvp;
		Log.i("addCourseToFavourURL",addCourseToFavourURL);
		return addCourseToFavourURL;
	}		
	/**
	 * @param cid course id
	 * @param folderId folder id
	 * @return deleteCourseFromFavourURL
	 */
	public static String postDeleteCourseFromFavourURL(int cid, int folderId){
		String deleteCourseFromFavourURL=Link.URLhead+"folder_delCourse";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("cid",""+cid));
		nvp.add(new BasicNameValuePair("folderId",""+folderId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		nvp.add(new BasicNameValuePair("lang", Member.locale));
		Member.param=nvp;
		Log.i("deleteCourseFromFavourURL",deleteCourseFromFavourURL);
		return deleteCourseFromFavourURL;
	}
	
	/**
	 * @return emailLogURL 
	 */
	public static String postEmailLogURL(){
		String emailLogURL=Link.URLhead + "email_sharing";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("emailLogURL",emailLogURL);
		return emailLogURL;
		
	}
	
	/**
	 * get Comments of a module
	 * @param mid module id
	 * @return getCommentURL posted to Link.URLhead,	return String
	 */
	public static String postCommentURL(int mid){	
		String getCommentURL=Link.URLhead+"loadComment";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		Log.i("mid",""+mid);
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("getCommentURL",getCommentURL);
		return getCommentURL;
	}
	
	/**
	 * add a comment for a certain module
	 * @return sendCommentURL posted to Link.URLhead,	return String 
	 */	
	public static String postSendCommentURL(){
		// Builds no list and leaves Member.param as the previous builder set it. Any body for
		// addComment has to be stored by the caller.
		String sendCommentURL=Link.URLhead+"addComment";
		Log.i("sendCommentURL",sendCommentURL);
		return sendCommentURL;
	}
	
	/**
	 * 
	 * @return bookmarked_tagURL posted to Link.URLhead,	return String
	 */
	public static String postBookmarked_tagURL(){
		String bookmarked_tagURL=Link.URLhead+"bookmarked_tag";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("bookmarked_tagURL",bookmarked_tagURL);
		return bookmarked_tagURL;
	}
	
	/**
	 * 
	 * @return getAllTagURL posted to Link.URLhead,	return String 
	 */
	public static String postAllTagURL(){
		String getAllTagURL=Link.URLhead+"getAllTag";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("getAllTagURL",getAllTagURL);
		return getAllTagURL;
	}
	
	/**
	 * 
	 * @param mid module id
	 * @return getTag_listURL posted to Link.URLhead,	return String
	 */
	public static String postTag_listURL(int mid){
		String getTag_listURL=Link.URLhead+"tag_list";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("getTag_listURL",getTag_listURL);
		return getTag_listURL;
	}
	
	/**
	 * 
	 * @param tid tag id
	 * @return getTagDescriptionURL posted to Link.URLhead,	return String
	 */
	public static String postTagDescriptionURL(int tid){
		String getTagDescriptionURL=Link.URLhead+"getTagDesc";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("tid",""+tid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("getTagDescriptionURL",getTagDescriptionURL);
		return getTagDescriptionURL;
	}
	
	/**
	 * 
	 * @param tid tag id
	 * @return URL posted to Link.URLhead,	return String
	 */
	public static String postTag_bookmarkURL(int tid){
		String gettag_bookmarkURL=Link.URLhead+"tag_bookmark";                          
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("tid",""+tid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("gettag_bookmarkURL",gettag_bookmarkURL);
		return gettag_bookmarkURL;
	}
	
	/**
	 * 
	 * @param tid tag id
	 * @return gettag_unbookmarkURL posted to Link.URLhead,	return String
	 */
	public static String postTag_unbookmarkURL(int tid){
		String gettag_unbookmarkURL=Link.URLhead+"tag_unbookmark";                             
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("tid",""+tid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("gettag_unbookmarkURL",gettag_unbookmarkURL);
		return gettag_unbookmarkURL;
	}
	
	/**
	 * @param username employeeID
	 * @return URL posted to Link.URLhead,	return String
	 */
	public static String postForgetpwUserURL(String username){
		String forgetpwUserURL=Link.URLhead+"forgotpwd";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		// No bi or bt here. The recovery, initial-password, confirm and registration calls are
		// built from their arguments alone and need no session values.
		nvp.add(new BasicNameValuePair("lid",username));

		Member.param=nvp;
		Log.i("forgetpwUserURL",forgetpwUserURL);
		return forgetpwUserURL;
		
	}
	
	/**
	 * @param username employeeID
	 * @param initPW initial Password
	 * @return URL posted to Link.URLhead,	return String
	 */
	public static String postEnterInitialpwURL(String username,String initPW){
		String enterInitialpwURL=Link.URLhead+"resetPwdCorp";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("lid",username));
		// The initial password is sent under the key "name", not "password".
		nvp.add(new BasicNameValuePair("name",initPW));
		Member.param=nvp;
		Log.i("enterInitialpwURL",enterInitialpwURL);
		return enterInitialpwURL;
		
	}
	
	/**
	 * @param username employeeID
	 * @param confirmCodeStr confirm code
	 * @return emailConfirmURL posted to Link.URLhead,	return String
	 */
	public static String postEmailConfirmURL(String username, String confirmCodeStr){
		String emailConfirmURL=Link.URLhead+"verify_forgotpwd";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("E",username));
		nvp.add(new BasicNameValuePair("K",confirmCodeStr));

		Member.param=nvp;
		Log.i("emailConfirmURL",emailConfirmURL);
		return emailConfirmURL;
	}
	
	/**
	 * 
	 * @param verifyCode workshop verify code
	 * @param wid workshop id
	 * @return ws_verify_URL posted to Link.URLhead,	return String
	 */
	public static String postWs_verify_URL(String verifyCode,int wid){
		String ws_verify_URL=Link.URLhead+"ws_verCode";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("v",verifyCode));
		nvp.add(new BasicNameValuePair("wid",""+wid));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("ws_verify_URL",ws_verify_URL);
		return ws_verify_URL;
	}
	
	/**
	 * 
	 * @param wid workshop id
	 * @return startWsExam posted to Link.URLhead,	return String 
	 */
	public static String postStartWsExamURL(int wid){
		String startWsExam=Link.URLhead+"ws_start_exam";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("wid",""+wid));
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("startWsExam",startWsExam);
		return startWsExam;
	}
	
	/**
	 * 
	 * @param mid module id
	 * @return getVideoFromIPURL posted to Link.URLhead,	return String
	 */
	public static String postVideoFromIPURL(int mid){
		String getVideoFromIPURL=Link.URLhead+"getVideoFromIP";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		Log.i("mid",""+mid);
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		Log.i("memberId",Member.memberId);
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		Log.i("bi",Member.
				memberId);
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("getVideoFromIPURL",getVideoFromIPURL);
		return getVideoFromIPURL;
	}
	
	/**
	 * post to server when user end workshop exam
	 * @param wid workshop id
	 * @return ws_end_exam,	return String 
	 */
	public static String postEndWsExamURL(int wid){
		String ws_end_exam=Link.URLhead+"ws_end_exam";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("wid",""+wid));
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("ws_end_exam",ws_end_exam);
		return ws_end_exam;
	}
	
	/**
	 * post course id to server when user click like button
	 * @param cid course id
	 * @return course_like,	return String 
	 */
	public static String postCourse_likeURL(int cid){
		String course_like=Link.URLhead+"course_like";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("cid",""+cid));
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("course_like",course_like);
		return course_like;
	}
	
	/**
	 * post course id to server when user click unlike button
	 * @param cid course id
	 * @return course_unlike,	return String 
	 */
	public static String postCourse_unlikeURL(int cid){
		String course_unlike=Link.URLhead+"course_unlike";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("cid",""+cid));
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("course_unlike",course_unlike);
		return course_unlike;
	}
	
	/**
	 * post module id to server when user view module
	 * @param mid module id
	 * @return view_module_log,	return String 
	 */
	public static String postViewModuleLogURL(int mid){
		String view_module_log=Link.URLhead+"view_module_log";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mid",""+mid));
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		Member.param=nvp;
		Log.i("view_module_log",view_module_log);
		return view_module_log;
	}
	
	/**
	 * post facebook data to server for sign in
	 * @param fbToken facebook token
	 * @param fbId facebook id
	 * @param fbemail facebook email
	 * @param fbimageURL facebook image
	 * @param fbname facebook name
	 * @param friends friends
	 * @return getFbBiBtURL,	return String 
	 */
	public static String postGetFbBiBtURL(String fbToken, String fbId, String fbemail,String fbimageURL, String fbname,String friends){
		String getFbBiBtURL=Link.URLhead+"getFbBiBt";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("fbName",fbname));
		// Token, id, email, image, name and friends are all sent. Unlike postGetGPBiBtURL, the
		// token is part of this body.
		nvp.add(new BasicNameValuePair("facebookToken",fbToken));
		nvp.add(new BasicNameValuePair("facebookId",fbId));
		nvp.add(new BasicNameValuePair("fbEmail",fbemail));
		nvp.add(new BasicNameValuePair("fbImage",fbimageURL));
		nvp.add(new BasicNameValuePair("friends",friends));
		Member.param=nvp;
		Log.i("getFbBiBtURL",getFbBiBtURL);
		return getFbBiBtURL;
	}
	
	
	/**
	 * post google plus data to server for sign in
	 * @param gpToken google plus token, not sent
	 * @param gpId google plus id
	 * @param gpemail google plus email
	 * @param gpimageURL google plus image
	 * @param gpname google plus name
	 * @param gpfriends friends
	 * @return getGPBiBtURL,	return String 
	 */
	public static String postGetGPBiBtURL(String gpToken, String gpId, String gpemail,String gpimageURL, String gpname,String gpfriends){
		String getGPBiBtURL=Link.URLhead+"getGplusBiBt";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("gplusName",gpname));
		nvp.add(new BasicNameValuePair("gplusId",gpId));
		nvp.add(new BasicNameValuePair("gplusEmail",gpemail));
		nvp.add(new BasicNameValuePair("gplusImage",gpimageURL));
		nvp.add(new BasicNameValuePair("friends",gpfriends));
		Member.param=nvp;
		Log.i("getGPBiBtURL",getGPBiBtURL);
		return getGPBiBtURL;
	}
	/**
	 * post user logout API, pass memberID and device token
	 * @param devicetoken registration Id for push notification
	 * @return logout,	return String
	 */
	public static String postLogoutURL(String devicetoken){
		String logout=Link.URLhead+"logout";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();		
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		nvp.add(new BasicNameValuePair("devicetoken",devicetoken));

		Member.param=nvp;
		Log.i("Logout",logout);
		return logout;
	}
	
	/**
	 * post log file to server
	 * @param logs log content to be posted to the server
	 * @return uploadLogURL,	return String
	 */
	public static String postUploadLogURL(String logs){
		String uploadLogURL=Link.URLhead+"uploadLog";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();		
		nvp.add(new BasicNameValuePair("memberId",Member.memberId));
		nvp.add(new BasicNameValuePair("bi",Member.memberId));
		nvp.add(new BasicNameValuePair("bt",Member.token));
		// The timestamp is taken when the URL is built, not when the request is sent.
		nvp.add(new BasicNameValuePair("current_timestamp",""+TimeManager.getCurrentTimeStamp()));
		nvp.add(new BasicNameValuePair("logs",logs));
		// Stored in Logs.param, not Member.param. Building an upload leaves a pending Member.param
		// body as it was, and the upload must read its list from Logs.param.
		Logs.param=nvp;
		Log.i("Logout",uploadLogURL);
		return uploadLogURL;
	}
	
	/**
	 * @param public_email email to register
	 * @param public_password password to register
	 * @return mobileregLoad posted to Link.URLhead,	return String 		
	 */
	public static String postMobileRegLoadURL(String public_email,String public_password){
		String mobileregLoad=Link.URLhead+"mobileregLoad";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("public_email",public_email));
		nvp.add(new BasicNameValuePair("public_password",public_password));
		// Registration sends the platform as "public_type", the same ANDROID value that login
		// sends as "device".
		nvp.add(new BasicNameValuePair("public_type",ANDROID));
		nvp.add(new BasicNameValuePair("lang",Member.locale));
		Member.param=nvp;
		Log.i("mobileregLoad",mobileregLoad);
		return mobileregLoad;
	}
	
	/**
	 * @param ticket registration ticket
	 * @return MobileRegCheckURL posted to Link.URLhead,	return String 	
	 */
	public static String postMobileRegCheckURL(String ticket){
		String MobileRegCheckURL=Link.URLhead+"mobileregCheck";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("ticket",ticket));
		Member.param=nvp;
		Log.i("MobileRegCheckURL",MobileRegCheckURL);
		return MobileRegCheckURL;
	}
	
	/**
	 * @param email user's email
	 * @param verifyCode verify code
	 * @return mobileregVerify posted to Link.URLhead,	return String 	
	 */
	public static String postMobileregVerifyURL(String email,String verifyCode){
		String mobileregVerify=Link.URLhead+"mobileregVerify";
		ArrayList<NameValuePair> nvp=new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("email",email));
		nvp.add(new BasicNameValuePair("verifyCode",verifyCode));
		Member.param=nvp;
		Log.i("mobileregVerify",mobileregVerify);
		return mobileregVerify;
	}

	
	
	// -------------------------------------------------------------------------------------------------------------------------------------
	//GET Methods

	/**
	 * @return getCourseHashMapURL url get in json format containing course list
	 */
	public static String getCourseHashMap(){
		// The GET URLs below, except getPushMsgList, readModuleURL and getReadCourseListURL, are
		// fixed paths. They carry no bi or bt, and none of them sets Member.param.
		String getCourseHashMapURL=Link.URLheadREST+"courses.json";
		return getCourseHashMapURL;
	}
	
	/**
	 * @return getFolderHashMapURL url get in json format containing folder list
	 */
	public static String getFolderHashMap(){
		String getFolderHashMapURL=Link.URLheadREST+"folders.json";
		return getFolderHashMapURL;
	}
	
	/**
	 * @return getUserProfileURL URL 
	 */
	public static String getUserProfile(){
		// The member id is part of the path: memberId "123" gives users/123.json, and an unset id
		// gives users/null.json.
		String getUserProfileURL=Link.URLheadREST+"users/"+Member.memberId+".json";
		return getUserProfileURL;
	}
	
	/**
	 * @return getAllBookmarkURL
	 */
	public static String getAllBookmark(){
		String getAllBookmarkURL=Link.URLheadREST+"tags.json";
		return getAllBookmarkURL;
	}
	
	/**
	 * @return getWorkshopsInfoURL 
	 */
    public static String getWorkshopsInfo(){
    		// Built on Link.URLDomain with its own "study/" path instead of URLheadREST. memberId
    		// is passed as a query value.
    		String getWorkshopsInfoURL=Link.URLDomain+"study/WSinfo?memberId="+Member.memberId;
    		return getWorkshopsInfoURL;
    }
    
    /**
     * @return getLikeCountURL
     */
	public static String getLikeCount(){
		String getLikeCountURL=Link.URLheadREST+"likes.json";
		return getLikeCountURL;
	}
	
	/**
	 * @return getVersionCheckURL URL
	 */
	public static String getVersionCheck(){
		String getVersionCheckURL=Link.URLheadREST+"versions.json";
		return getVersionCheckURL;
	}
	
	/**
	 * @return getRankingsURL 
	 */
	public static String getRankings(){
		String getRankingsURL=Link.URLheadREST+"rankings.json";
		return getRankingsURL;
	}
	/**
	 * @return URL
	 */
	public static String getPushMsgList(){
		// Unlike the fixed GET URLs, this goes to Link.URLhead and carries bi and bt in the query,
		// so the returned string holds the token.
		String url=Link.URLhead+ "getPushMsg?bi="+Member.memberId+"&bt="+Member.token; 
		return url;
	}
	/**
	 * @param mid module id
	 * @return URL
	 */
	public static String readModuleURL(int mid){
		// Same layout as getPushMsgList plus mid and lang. Values are concatenated unencoded, and
		// a null locale becomes lang=null.
		String url=Link.URLhead+ "readModule?mid="+mid+"&bi="+Member.memberId+"&bt="+Member.token+"&lang="+Member.locale; 
		return url;		
	}
	/**
	 * @return URL checking whether a forced update is needed
	 */
	public static String checkForceUpdateURL(){
		// Uses no member data, so it can be built before Member is filled in.
		String url = Link.URLhead+"needForceUpdate?deviceName=android";
		return url;		
	}
	/**
	 * @return url
	 */
	public static String getReadCourseListURL(){
		// Carries bi, bt and lang in the query like readModuleURL, without a mid.
		String url=Link.URLhead+ "readCourseList?bi="+Member.memberId+"&bt="+Member.token+"&lang="+Member.locale; 
		return url;		
	}
	
	
	
}
