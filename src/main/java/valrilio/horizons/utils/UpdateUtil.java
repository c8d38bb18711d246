/*
 * Checks the server's version stamps against the stamps saved in the "ValriLio" preferences, and
 * for each data set whose stamp changed, or where either stamp is zero, starts a background fetch
 * of that data set. Each update method runs its own AsyncTask. doInBackground fetches JSON with
 * getJSON.doGet and parses it, through one of the putJsonto methods, into static maps or TmpMember
 * fields. onPostExecute then runs on the main thread, saves the new stamp and the raw JSON back to
 * preferences, and sets the matching isUpdate flag. The user and like-count parsers write into
 * updatedCourse when isUpdateCourseUpdateDate is true and into Course.fullCourseListArray
 * otherwise, so their result depends on whether a course refresh has already finished.
 * putTmpMemberToMember later copies the parsed profile from TmpMember into Member.
 */
package valrilio.horizons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.IndexActivity;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Image;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.Product;
import valrilio.horizons.objects.TmpMember;
import valrilio.horizons.objects.URLs;

/**
 * Compares the server's version stamps with those stored in the "ValriLio" preferences and
 * refreshes each data set whose stamp changed. Results go into static fields that other classes
 * read.
 */
public class UpdateUtil {
	/**
	 * Stamps from the latest server response, filled in by checkUpdates' background task. They are
	 * instance fields, so the update methods that save them must run on the same instance that ran
	 * checkUpdates, as they do when checkUpdates starts them. A key missing from the response
	 * leaves the field at 0.
	 */
	private long likeCountCurrentUpdateDate = 0;
	private long folderCurrentUpdateDate = 0;
	private long courseCurrentUpdateDate = 0;
	private long bookmarkCurrentUpdateDate = 0;
	private long userCurrentUpdateDate = 0;
	private int currentAppVersion = 0;
	
	/**
	 * Stamps saved after the last successful refresh, loaded from preferences by getUpdateDate. A
	 * value of 0 means the data set has never been saved.
	 */
	public static long likeCountLastUpdateDate = 0;
	public static long folderLastUpdateDate = 0;
	public static long courseLastUpdateDate = 0;
	public static long bookmarkLastUpdateDate = 0;
	public static long userLastUpdateDate = 0;
	public static int lastAppVersion = 0;
	
	/**
	 * Set in each update task's onPostExecute: true after that data set was fetched, parsed and
	 * saved, false after a failure. isUpdateCourseUpdateDate also decides which course map the
	 * user and like-count parsers write into.
	 */
	public static boolean isUpdateCourseUpdateDate = false;
	public static boolean isUpdateFolderUpdateDate = false;
	public static boolean isUpdateBookmarkUpdateDate = false;
	public static boolean isUpdateLikeCountUpdateDate = false;
	public static boolean isUpdateUserUpdateDate = false;

	/**
	 * True when the server's "android" value is greater than Member.currentAppVersion.
	 */
	public static boolean isAppVersionNeedUpdate = false;
	
	public static boolean needUpdateFromCache = false;
	
	/**
	 * Replaced as a whole by putJsontoCourseObject and keyed by the course id parsed from each
	 * top-level JSON key.
	 */
	public static HashMap<Integer,Course> updatedCourse = new HashMap<Integer,Course>();
	/**
	 * Replaced as a whole by putJsontoOrgFolderObject and keyed by the folder id parsed from each
	 * top-level JSON key.
	 */
	public static HashMap<Integer,Folder> updatedFolder = new HashMap<Integer,Folder>();
	/**
	 * updatedtid and updatedtag are filled in key-iteration order, and updatedAllTag maps each tid
	 * to its Bookmark. putJsontoAllTag rebuilds all three together.
	 */
	public static ArrayList<Integer> updatedtid = new ArrayList<Integer>();
	public static ArrayList<String> updatedtag = new ArrayList<String>();
	public static HashMap<Integer,Bookmark> updatedAllTag = new HashMap<Integer,Bookmark>();
	/**
	 * The user's bookmarked tags, taken from "bookmarkedTags" in the profile. putTmpMemberToMember
	 * hands this list to Bookmark.userBookmark.
	 */
	public static ArrayList<Bookmark> updateUserBookmark = new ArrayList<Bookmark>();
	
	/**
	 * Runs a background task that loads the saved stamps and fetches the server stamps, and then
	 * decides in onPostExecute which update tasks to start. Each started task runs on its own and
	 * may finish in any order. A course change also starts user, like-count and bookmark
	 * refreshes. A folder change starts all five. When both have changed, those methods are
	 * started twice, once from each branch.
	 */
	@SuppressWarnings("deprecation")
	public void checkUpdates(final Context context){
		
		
		new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
								
				// Saved stamps are loaded first, so the comparison in onPostExecute uses values
				// read during this same check.
				UpdateUtil.getUpdateDate(context);
				String getVersionCheckURL = URLs.getVersionCheck();	
				JSONObject versionJson = new JSONObject();
		        JSONObject tmpFolderJson = new JSONObject();
		        JSONObject tmpCourseJson = new JSONObject();	
		        JSONObject tmpUserJson = new JSONObject();
		        JSONArray tmpAllTagJson = new JSONArray();
		        SharedPreferences sp = context.getSharedPreferences("ValriLio", context.MODE_PRIVATE);
		        Editor spe = sp.edit();
				try{
					// When no credentials are held in memory, the ones saved in "ValriLio" are
					// used, with "0" for each one that is absent. A failed request is only logged,
					// which leaves versionJson empty.
					if(!Member.memberId.equals("") && !Member.token.equals("")){
						versionJson = getJSON.doGet(getVersionCheckURL,Member.memberId,Member.token);
					}
					else{
						// Credentials read from preferences are also stored back into Member, so
						// the update tasks started later send them too.
						Member.memberId = sp.getString("memberId", "0");
						Member.token = sp.getString("token", "0");
						versionJson = getJSON.doGet(getVersionCheckURL,Member.memberId,Member.token);
					}
				}catch(Exception e)	{e.printStackTrace();}
				
				// Each stamp is copied only when its key is present. A value that cannot be read
				// as a number throws JSONException, and the task reports failure.
				try{
					if(versionJson.has("like")){
						likeCountCurrentUpdateDate = 
								versionJson.getLong("like");
					}
					if(versionJson.has("folder")){
						folderCurrentUpdateDate = 
								versionJson.getLong("folder");
					}	
					if(versionJson.has("course")){
						courseCurrentUpdateDate = 
								versionJson.getLong("course");
					}
					if(versionJson.has("tag")){
						bookmarkCurrentUpdateDate = 
								versionJson.getLong("tag");
					}
					if(versionJson.has("user")){
						userCurrentUpdateDate = 
								versionJson.getLong("user");
					}
					if(versionJson.has("android")){
						currentAppVersion = 
								versionJson.getInt("android");
					}
	     		}catch (NumberFormatException e) {
	     			e.printStackTrace();
	     			return false;
	     		} catch (JSONException e) {
	     			e.printStackTrace();
	     			return false;
	     		}
				
				// This returns true even when the request failed. Then versionJson is empty, every
				// current stamp stays 0, and each comparison below falls through to a refresh.
				return true;
			} 	
			
			@Override
			protected void onPostExecute(Boolean result){
				
				if(result.equals(true)){
					
					Log.i("Course Last Update Date & Course Current Update Date",courseLastUpdateDate+" & "+courseCurrentUpdateDate);
					// A refresh is skipped only when both stamps are equal and neither is zero.
					// For example, saved 1500 and server 1500 skips; saved 1500 and server 1600
					// refreshes; saved 0 and server 0, as on a first run with no response, also
					// refreshes.
					if(courseCurrentUpdateDate==courseLastUpdateDate
					&& (courseLastUpdateDate!=0 && courseCurrentUpdateDate!=0)){
						isUpdateCourseUpdateDate = false;
					} 
					else{
						// The user and like-count parsers store bookmark, enrol, like, score and
						// count values in course objects, so they run again whenever course data
						// is replaced. All four tasks start at once, so each parser sees
						// isUpdateCourseUpdateDate as it stands when that parser runs.
						updateCourse(context);
						updateUser(context);
						updateLikeCount(context);
						updateBookMark(context);
					}
					
					Log.i("Folder Last Update Date & Folder Current Update Date",folderLastUpdateDate+" & "+folderCurrentUpdateDate);
					if(folderCurrentUpdateDate==folderLastUpdateDate
					&& (folderLastUpdateDate!=0 && folderCurrentUpdateDate!=0)){
						isUpdateFolderUpdateDate = false;
					}
					else{
						// A folder change refreshes every data set, not only folders.
						updateFolder(context);
						updateCourse(context);
						updateUser(context);
						updateLikeCount(context);
						updateBookMark(context);
					}
					
					Log.i("User Last Update Date & User Current Update Date",userLastUpdateDate+" & "+userCurrentUpdateDate);
					if(userCurrentUpdateDate==userLastUpdateDate 	
					  && (userLastUpdateDate!=0 && userCurrentUpdateDate!=0)){
						isUpdateUserUpdateDate = false;
					}	
					else{
						updateUser(context);
					}
					
					Log.i("Like Count Last Update Date & Like Count Current Update Date",likeCountLastUpdateDate+" & "+likeCountCurrentUpdateDate);
					if(likeCountCurrentUpdateDate==likeCountLastUpdateDate 	
					  && (likeCountCurrentUpdateDate!=0 && likeCountLastUpdateDate!=0)){
						isUpdateLikeCountUpdateDate = false;
					}	
					else{
						updateLikeCount(context);
					}

					Log.i("Bookmark Last Update Date & Bookmark Current Update Date",bookmarkLastUpdateDate+" & "+bookmarkCurrentUpdateDate);
					if(bookmarkCurrentUpdateDate==bookmarkLastUpdateDate 	
					  && (bookmarkLastUpdateDate!=0 && bookmarkCurrentUpdateDate!=0)){
						isUpdateBookmarkUpdateDate = false;
					}
					else{
						updateBookMark(context);
					}
					
					
					// With no "android" key, currentAppVersion stays 0, so the flag is false
					// unless Member.currentAppVersion is negative.
					if(currentAppVersion > Member.currentAppVersion){
						isAppVersionNeedUpdate = true;
					}
					else{
						isAppVersionNeedUpdate = false;
					}
					
				}
				else{
					// A stamp that could not be parsed clears these flags and starts no refresh.
					isUpdateCourseUpdateDate = false;
					isUpdateFolderUpdateDate = false;
					isUpdateBookmarkUpdateDate = false;
					isUpdateLikeCountUpdateDate = false;
					isAppVersionNeedUpdate = false;
				}
		
			}
			
		}.execute((Void[]) null);
		
	}
	
	/**
	 * Fetches the full course map without credentials and parses it into updatedCourse on the
	 * background thread. courseCurrentUpdateDate is passed as the threshold for each course's
	 * photo flag. On success, onPostExecute saves that stamp under "CourseLastUpdate" and the raw
	 * JSON under "CourseJsonStorage", then sets isUpdateCourseUpdateDate.
	 */
	public void updateCourse (final Context context){
		new AsyncTask<Void, Void, Boolean>(){

			// Kept as a field of the task so onPostExecute can save the JSON that doInBackground
			// fetched.
			JSONObject courseJson = new JSONObject();

			@Override
			protected Boolean doInBackground(Void... params) {
				
				String courseHashMap = URLs.getCourseHashMap();				
				try{
					courseJson = getJSON.doGet(courseHashMap,null,null);
				}catch(Exception e)	{e.printStackTrace();return false;}

				try {
					// putJsontoCourseObject assigns updatedCourse only after every course has
					// parsed. A JSONException partway through leaves the previous map in place and
					// reports failure, so the stamp is not saved.
					putJsontoCourseObject(courseJson,courseCurrentUpdateDate);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
	     	return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result){
				if(result.equals(true)){

					SharedPreferences sp = context.getSharedPreferences("ValriLio", context.MODE_PRIVATE);
					Editor spe = sp.edit();
					
					spe.putLong("CourseLastUpdate", 
							courseCurrentUpdateDate);
					spe.putString("CourseJsonStorage", courseJson.toString());
					// commit writes synchronously on the main thread, so the stamp and JSON are
					// stored before the flag is set.
					spe.commit();
					isUpdateCourseUpdateDate = true;
				}
				else{
					isUpdateCourseUpdateDate = false;
				}
			}
			
			
		}.execute((Void[]) null);
		
	}
	
	/**
	 * Fetches the folder map with the member's credentials and parses it into updatedFolder. On
	 * success it saves the stamp under "FolderLastUpdate" and the raw JSON under
	 * "FolderJsonStorage", then sets isUpdateFolderUpdateDate.
	 */
	public void updateFolder (final Context context){
		new AsyncTask<Void, Void, Boolean>(){

			JSONObject folderJson = new JSONObject();

			@Override
			protected Boolean doInBackground(Void... params) {
							
				String tempUrl = URLs.getFolderHashMap();		
				
					try{
						Log.i("MemberId reg by  FB",Member.memberId);
						folderJson = getJSON.doGet(tempUrl,Member.memberId,Member.token);	
					}catch(Exception e)	{e.printStackTrace();return false;}

				try {
					putJsontoOrgFolderObject(folderJson);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result){
			
				if(result.equals(true)){

					SharedPreferences sp = context.getSharedPreferences("ValriLio", context.MODE_PRIVATE);
					Editor spe = sp.edit();
					spe.putLong("FolderLastUpdate", 
							folderCurrentUpdateDate);
					spe.putString("FolderJsonStorage", folderJson.toString());
					spe.commit();
					isUpdateFolderUpdateDate = true;
				}
				else{
					isUpdateFolderUpdateDate = false;
				}
			}
			
			
		}.execute((Void[]) null);
		
	}
	
	/**
	 * Fetches the member profile and parses it into TmpMember and the course objects. Parsing
	 * happens only when a response object exists and IndexActivity.isCourseDataReady is true.
	 * Otherwise the task still returns true, so the stamp and raw JSON are saved while TmpMember
	 * keeps its earlier values.
	 */
	public void updateUser (final Context context){
		new AsyncTask<Void, Void, Boolean>(){

			JSONObject userJson = new JSONObject();

			@Override
			protected Boolean doInBackground(Void... params) {

				String tempUrl = URLs.getUserProfile();				
				
				try{
					Log.i("MemberId reg by  FB",Member.memberId);
					userJson = getJSON.doGet(tempUrl,Member.memberId,Member.token);	
				}catch(Exception e)	{e.printStackTrace();return false;}

				// putJsontoUserObject catches its own parse errors, so only a failed request makes
				// this task report failure.
				if(userJson!=null && IndexActivity.isCourseDataReady){
					putJsontoUserObject(userJson);
				}

				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result){
			
				// userJson is checked again before toString, so a missing response is not saved
				// and counts as a failure.
				if(result.equals(true) && userJson!=null){
					SharedPreferences sp = context.getSharedPreferences("ValriLio", context.MODE_PRIVATE);
					Editor spe = sp.edit();
					spe.putLong("UserLastUpdate", 
							userCurrentUpdateDate);
					spe.putString("UserJsonStorage", userJson.toString());
					spe.commit();
					isUpdateUserUpdateDate = true;
				}
				else{
					isUpdateUserUpdateDate = false;
				}
			}
			
			
		}.execute((Void[]) null);
		
	}

	
	/**
	 * Fetches every tag and rebuilds updatedtid, updatedtag and updatedAllTag. putJsontoAllTag
	 * catches its own errors, so only a failed request reports failure. The stamp and JSON are
	 * saved under the "Keyword" keys.
	 */
	public void updateBookMark (final Context context){
		new AsyncTask<Void, Void, Boolean>(){
			
			JSONObject bookmarkJson = new JSONObject();

			@Override
			protected Boolean doInBackground(Void... params) {

				String tempUrl = URLs.getAllBookmark();		
				
				try{
					Log.i("MemberId reg by  FB",Member.memberId);
					bookmarkJson = getJSON.doGet(tempUrl,Member.memberId,Member.token);	
				}catch(Exception e)	{e.printStackTrace();return false;}
				
				putJsontoAllTag(bookmarkJson);
				
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result){
				
				if(result.equals(true)){
					SharedPreferences sp = context.getSharedPreferences("ValriLio", context.MODE_PRIVATE);
					Editor spe = sp.edit();
					spe.putLong("KeywordLastUpdate", 
							bookmarkCurrentUpdateDate);
					spe.putString("KeywordJsonStorage", bookmarkJson.toString());
					spe.commit();
					isUpdateBookmarkUpdateDate = true;
				}
				else{
					isUpdateBookmarkUpdateDate = false;
				}
			}
			
			
		}.execute((Void[]) null);
		
	}
	
	/**
	 * Fetches a like count for each course and writes it into the course objects chosen by
	 * isUpdateCourseUpdateDate. Per-course errors are swallowed in the parser, so only a failed
	 * request reports failure. The stamp and JSON are saved under the "Like" keys.
	 */
	public void updateLikeCount (final Context context){
		new AsyncTask<Void, Void, Boolean>(){
			
			JSONObject likeCountJson = new JSONObject();

			@Override
			protected Boolean doInBackground(Void... params) {

				String tempUrl = URLs.getLikeCount();		
				
				try{
					
					likeCountJson = getJSON.doGet(tempUrl,
							 	Member.memberId,Member.token);	
							
				}catch(Exception e)	{
					e.printStackTrace();
					return false;
				}
				
				putJsontoCourseCountLike(likeCountJson);
				
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result){
				
				if(result.equals(true)){
					SharedPreferences sp = context.getSharedPreferences("ValriLio", context.MODE_PRIVATE);
					Editor spe = sp.edit();
					spe.putLong("LikeLastUpdate", 
							likeCountCurrentUpdateDate);
					spe.putString("LikeJsonStorage", likeCountJson.toString());
					spe.commit();
					isUpdateLikeCountUpdateDate = true;
				}
				else{
					isUpdateLikeCountUpdateDate = false;
				}
			}
			
			
		}.execute((Void[]) null);
		
	}
	
	/**
	 * Reads the five saved stamps, defaulting each to 0 when missing, so an absent key reads as
	 * never updated and forces a refresh. lastAppVersion is copied from Member, not from
	 * preferences.
	 */
	public static void getUpdateDate(Context context){
		SharedPreferences sp = context.getSharedPreferences("ValriLio", context.MODE_PRIVATE);
		courseLastUpdateDate = sp.getLong("CourseLastUpdate", 0);
		folderLastUpdateDate = sp.getLong("FolderLastUpdate", 0);
		likeCountLastUpdateDate = sp.getLong("LikeLastUpdate", 0);
		bookmarkLastUpdateDate = sp.getLong("KeywordLastUpdate", 0);
		userLastUpdateDate = sp.getLong("UserLastUpdate", 0);
		lastAppVersion = Member.currentAppVersion;
	}


	/**
	 * Builds a new course map from an object whose keys are course ids. Every listed field is
	 * required: a missing one throws JSONException and aborts the whole parse, and updatedCourse
	 * is left unchanged. Each course holds modules from "classes", and each module holds products,
	 * optional keywords, either a path or a photo URL list, and images.
	 */
	public static void putJsontoCourseObject(JSONObject tmpJsonObject,long jsonCourseLastUpdateDate) throws JSONException {   
     
         HashMap<Integer, Course> tempCourseMap  = new HashMap<Integer, Course>();
         Iterator<String> iter = tmpJsonObject.keys();   

         while (iter.hasNext()) {   
             String key = iter.next();   //cid as key
             JSONObject tempjob = (JSONObject)tmpJsonObject.get(key);   
             Course c = new Course();   
             c.setCatId(tempjob.getInt("catId"));
             c.setCid(tempjob.getInt("cid"));
             c.setDescription(tempjob.getString("description"));
             c.setElectiveOrComplusory(tempjob.getString("ctype"));
             c.setImgUrl(tempjob.getString("imgUrl"));
             c.setImgWideUrl(tempjob.getString("imgWideUrl"));
             c.setFilename(tempjob.getString("filename"));
             c.setFilenameWide(tempjob.getString("filenameWide"));
             c.setIsPrivateType(tempjob.getString("privateType"));
             c.setName(tempjob.getString("name"));
             c.setUpdateDate(tempjob.getLong("updateDate"));
            // Photo flag rules with threshold 0: always true. With threshold 1000: an updateDate
            // of 1200 or 1000 gives true, and 800 gives false. A negative threshold matches no
            // branch, so the flag keeps the Course default.
            if(jsonCourseLastUpdateDate==0){
            	c.setIsPhotoNeedUpdate(true);
			}
			else if(tempjob.getLong("updateDate") >= jsonCourseLastUpdateDate  
			  && jsonCourseLastUpdateDate>0){
				c.setIsPhotoNeedUpdate(true);
			}
			else if(tempjob.getLong("updateDate") < jsonCourseLastUpdateDate 
		      && jsonCourseLastUpdateDate>0){
				c.setIsPhotoNeedUpdate(false);
			}
            c.setCreateDate(tempjob.getLong("createDate"));
			c.setPublishDate(tempjob.getLong("publishDate"));
			c.setCatRGB(tempjob.getString("catRGB"));
			c.setCatName(tempjob.getString("catName"));
			c.setOrgName(tempjob.getString("orgName"));
			// Any non-zero "reading" value counts as reading.
			if(tempjob.getInt("reading")==0){
				c.setIsReading(false);
			}
			else{
				c.setIsReading(true);
			}
			
             
             ArrayList<Module> tempModuleArray = new ArrayList<Module>();
             JSONArray tmpModuleJsonArray = new JSONArray();
             tmpModuleJsonArray = tempjob.getJSONArray("classes");
     		
     		for(int i=0;i<tmpModuleJsonArray.length();i++){
     			Module m = new Module();
     			m.setMid(  tmpModuleJsonArray.getJSONObject(i).getInt("mid")  );
     			m.setDescription( tmpModuleJsonArray.getJSONObject(i).getString("description")  );
     			m.setName( tmpModuleJsonArray.getJSONObject(i).getString("name")  );

     			
     			ArrayList<Product> tempProductArray = new ArrayList<Product>();
     			JSONArray tmpProductJsonArray = new JSONArray();
     			tmpProductJsonArray = tmpModuleJsonArray.getJSONObject(i).getJSONArray("products");
     			for(int j=0;j<tmpProductJsonArray.length();j++){
     				Product p = new Product();
     				p.setName( tmpProductJsonArray.getJSONObject(j).getString("name")  );
     				p.setPid( tmpProductJsonArray.getJSONObject(j).getInt("pid")  );
     				p.setDescription( tmpProductJsonArray.getJSONObject(j).getString("description")  );
     				p.setImgURL( tmpProductJsonArray.getJSONObject(j).getString("imgUrl")  );
     				p.setUpdateDate( tmpProductJsonArray.getJSONObject(j).getLong("updateDate") );
     				// Compared with the saved stamp loaded by getUpdateDate, not with the
     				// parameter. With a saved stamp of 1000, a product dated 1200 is marked; one
     				// dated 900 keeps the Product default, since this branch only ever sets true.
     				if(tmpProductJsonArray.getJSONObject(j).getLong("updateDate")>courseLastUpdateDate){
     					p.setNeedUpdate(true);
     				}
     				tempProductArray.add(p);
     			}

     			m.setProductList(tempProductArray);

     			ArrayList<Bookmark> tempBookmarkArray = new ArrayList<Bookmark>();
     			JSONArray tmpBookmarkJsonArray = new JSONArray();
     			// Keywords are optional. A missing or malformed array is caught here, the module
     			// is still added, and setKeyWordsList is not called for it.
     			try{
     				tmpBookmarkJsonArray = tmpModuleJsonArray.getJSONObject(i).getJSONArray("keywords");
     				for(int j=0;j<tmpBookmarkJsonArray.length();j++){
         				Bookmark b = new Bookmark();
         				b.setTag(tmpBookmarkJsonArray.getJSONObject(j).getString("tag")  );
         				b.setTid(tmpBookmarkJsonArray.getJSONObject(j).getInt("tid") );
         				b.setTagDesc(tmpBookmarkJsonArray.getJSONObject(j).getString("description")  );
         				tempBookmarkArray.add(b);
         			}
     				m.setKeyWordsList(tempBookmarkArray);
     	     			}catch(Exception e){
     				e.printStackTrace();
     			}
     			
     			// A non-empty path is used as is. An empty path makes the "photoURL" array
     			// required instead.
     			if(tmpModuleJsonArray.getJSONObject(i).getString("path")!=null && !tmpModuleJsonArray.getJSONObject(i).getString("path").equals(""))
     				m.setPath(tmpModuleJsonArray.getJSONObject(i).getString("path"));
     			else{
	     			JSONArray tempPhotoURL = tmpModuleJsonArray.getJSONObject(i).getJSONArray("photoURL");
	     			ArrayList<String> tempPhotoURLList = new ArrayList<String>();
	     			for(int k=0;k<tempPhotoURL.length();k++){
	     				tempPhotoURLList.add(tempPhotoURL.getString(k));
	     				Log.i("Module Image URL", tempPhotoURL.getString(k));
	     			}
	     			m.setPhotoURLList(tempPhotoURLList);
     			}

     			// "images" must be present, but only a non-empty array is converted by Gson into
     			// Image objects, so an empty array leaves the module's images unset.
     			if(tmpModuleJsonArray.getJSONObject(i).getJSONArray("images").length()>0){
     				JSONArray tmpImagesArray = tmpModuleJsonArray.getJSONObject(i).getJSONArray("images");
     				ArrayList<Image> tmpimgArray = new ArrayList<Image>();
					Gson g = new Gson();
					tmpimgArray = g.fromJson(tmpImagesArray.toString(), new TypeToken<ArrayList<Image>>(){}.getType());
					m.setImages(tmpimgArray);
				}     			
     			tempModuleArray.add(m);
     		}
     		c.setModuleList(tempModuleArray);
     		// The size is stored separately. The module score loop in putJsontoUserObject uses it
     		// as its bound.
     		c.setModuleListSize(tempModuleArray.size());
             tempCourseMap.put(Integer.parseInt(key), c);
         }   
         // The map is swapped in only at the end, so readers never see a half-built map.
         updatedCourse = tempCourseMap;

     } 
	
	/**
	 * Builds a new folder map keyed by the parsed JSON keys. The base and cn/en/tw titles are
	 * required; the other language titles use optString, which gives an empty string when the key
	 * is absent. Child id lists are set only when non-empty. The folder type becomes COURSE when
	 * it has child courses, then FOLDER when it has child folders, so a folder with 3 courses and
	 * 2 subfolders ends as FOLDER. With neither, the type keeps the Folder default.
	 */
	public static void putJsontoOrgFolderObject(JSONObject tmpJsonObject) throws JSONException {   
        
        HashMap<Integer, Folder> tempFolderMap  = new HashMap<Integer, Folder>();
        Iterator<String> iter = tmpJsonObject.keys();   
        
        while (iter.hasNext()) {   
            String key = iter.next();
            JSONObject tempjob = (JSONObject)tmpJsonObject.get(key);   

            Folder f = new Folder();   
            f.setCanDelete(tempjob.getInt("canDelete") );
            f.setFolderId(tempjob.getInt("folderId") );
            f.setName(tempjob.getString("title"));
            f.setRanking(tempjob.getInt("ranking") );
            f.setSize(tempjob.getInt("size"));
            f.setType(tempjob.getString("type_"));
            f.setName_cn(tempjob.getString("title_cn"));
        	f.setName_en(tempjob.getString("title_en"));
        	f.setName_tw(tempjob.getString("title_tw"));

        	f.setName_th(tempjob.optString("title_th"));
        	f.setName_ro(tempjob.optString("title_ro"));
        	f.setName_es(tempjob.optString("title_es"));
        	f.setName_pt(tempjob.optString("title_pt"));
        	f.setName_de(tempjob.optString("title_de"));
        	f.setName_fr(tempjob.optString("title_fr"));
        	f.setName_it(tempjob.optString("title_it"));
        	f.setName_cs(tempjob.optString("title_cs"));
        	f.setName_sk(tempjob.optString("title_sk"));
        	f.setName_hu(tempjob.optString("title_hu"));
            f.setParentFolderId(tempjob.getInt("parentId") );
			
			ArrayList<Integer> tempChildCoursesArray = new ArrayList<Integer>();
			JSONArray tmpChildCoursesJsonArray = new JSONArray();
			tmpChildCoursesJsonArray = tempjob.getJSONArray("childCourses");
			Log.i("fid", f.getFolderId()+"");
			Log.i("course size", tmpChildCoursesJsonArray.length()+"");
			if(tmpChildCoursesJsonArray.length()>0){
				for(int childCourseIndex=0;childCourseIndex<tmpChildCoursesJsonArray.length();childCourseIndex++){
					tempChildCoursesArray.add(tmpChildCoursesJsonArray.getInt(childCourseIndex));
				}
				f.setChildCourses(tempChildCoursesArray);
				f.setThisFolderType(Folder.COURSE);		
			}
			
			ArrayList<Integer> tempChildFoldersArray = new ArrayList<Integer>();
			JSONArray tmpChildFoldersJsonArray = new JSONArray();
			tmpChildFoldersJsonArray = tempjob.getJSONArray("childFolders");
			Log.i("fid", f.getFolderId()+"");
			Log.i("folder size", tmpChildFoldersJsonArray.length()+"");
			if(tmpChildFoldersJsonArray.length()>0){
				for(int childFolderIndex=0;childFolderIndex<tmpChildFoldersJsonArray.length();childFolderIndex++){
					tempChildFoldersArray.add(tmpChildFoldersJsonArray.getInt(childFolderIndex));
				}
				f.setChildFolders(tempChildFoldersArray);
				f.setThisFolderType(Folder.FOLDER);		
				}
            
            tempFolderMap.put(Integer.parseInt(key), f);
        }   
        // Replaced as a whole; a JSONException before this line leaves the previous map.
        updatedFolder = tempFolderMap;

    } 
	
	/**
	 * Parses the profile into TmpMember one section at a time. Most sections catch their own
	 * errors, so a missing section is logged and the rest still parse. Bookmark, enrol, like and
	 * module-score values are written into updatedCourse when isUpdateCourseUpdateDate is true,
	 * else into Course.fullCourseListArray. The member scalars are parsed last, as one block.
	 */
	public static void putJsontoUserObject(JSONObject tmpJsonObject) {   

        JSONArray tmpJsonArray = new JSONArray();
        JSONObject sectionJson = new JSONObject();
        JSONObject midScoresJson = new JSONObject();
        
        // A null object raises NullPointerException here, which is caught silently, and
        // tmpJsonArray stays empty.
        try {
        	tmpJsonArray = tmpJsonObject.getJSONArray("bookmarkedCourses");  
	    } catch (JSONException e) {   
	        e.printStackTrace();   
	    }
        catch(NullPointerException e){
        }
		// Each id is added to the list before the course is looked up. An id missing from
		// updatedCourse causes a caught NullPointerException, but that id stays in bookmarkedIds.
		if(isUpdateCourseUpdateDate){
			ArrayList<Integer> bookmarkedIds = new ArrayList<Integer>();
			if(tmpJsonArray!=null){
				for(int i=0;i<tmpJsonArray.length();i++){
					try {
						bookmarkedIds.add(tmpJsonArray.getInt(i));
						updatedCourse.get(tmpJsonArray.getInt(i)).setIsBookmarked(true);
					}catch (JSONException e) {
						e.printStackTrace();
					}catch(NullPointerException e){
						e.printStackTrace();
					}
				}
			}
			TmpMember.bookmarkedCourses = bookmarkedIds;
		}
		else{	
			ArrayList<Integer> bookmarkedIds = new ArrayList<Integer>();
			if(tmpJsonArray!=null){
				for(int i=0;i<tmpJsonArray.length();i++){
					try {
						bookmarkedIds.add(tmpJsonArray.getInt(i));
						// This branch checks for null instead, so unknown ids are skipped without
						// an exception.
						if(Course.fullCourseListArray!=null && Course.fullCourseListArray.get(tmpJsonArray.getInt(i))!=null){
							Course.fullCourseListArray.get(tmpJsonArray.getInt(i)).setIsBookmarked(true);
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}catch(NullPointerException e){
						e.printStackTrace();
					}
				}
			}
			TmpMember.bookmarkedCourses = bookmarkedIds;
		}
        
        // Reset so that a missing "enrolledCourses" key yields no ids instead of reusing the
        // bookmarked array.
        tmpJsonArray = new JSONArray();
        try {
        	if(tmpJsonObject!=null){
        		if(tmpJsonObject.getJSONArray("enrolledCourses")!=null)
        			tmpJsonArray = tmpJsonObject.getJSONArray("enrolledCourses");  
	        }
		} catch (JSONException e) {   
	        e.printStackTrace();   
	    }
        if(isUpdateCourseUpdateDate){
        	ArrayList<Integer> enrolledIds = new ArrayList<Integer>();
        	// Unknown course ids fail silently here; their ids are still recorded.
        	for(int i=0;i<tmpJsonArray.length();i++){
        		try {
        			enrolledIds.add(tmpJsonArray.getInt(i));
        			updatedCourse.get(tmpJsonArray.getInt(i)).setIsEnrolled(true);
	
				}catch (JSONException e) {
					e.printStackTrace();
				}catch(NullPointerException e){

				}
        	}
			TmpMember.enrolledCourses = enrolledIds;
    		
    	}
    	else{ 
    		ArrayList<Integer> enrolledIds = new ArrayList<Integer>();
        	for(int i=0;i<tmpJsonArray.length();i++){
        		try {
        			enrolledIds.add(tmpJsonArray.getInt(i));
        			if(Course.fullCourseListArray!=null && Course.fullCourseListArray.get(tmpJsonArray.getInt(i))!=null){
        				Course.fullCourseListArray.get(tmpJsonArray.getInt(i)).setIsEnrolled(true);
        			}
        			
				}catch (JSONException e) {
					e.printStackTrace();
				}catch(NullPointerException e){

				}
        	}
			TmpMember.enrolledCourses = enrolledIds;
    	}
        	
        // Reset again, so a missing "likedCourses" key yields an empty list.
        tmpJsonArray = new JSONArray();
        try {
        	tmpJsonArray = tmpJsonObject.getJSONArray("likedCourses");  
		} catch (JSONException e) {   
           	e.printStackTrace();   
       	}
       
        if(isUpdateCourseUpdateDate){
        	ArrayList<Integer> likedIds = new ArrayList<Integer>();
        	for(int i=0;i<tmpJsonArray.length();i++){
        		try {
					likedIds.add(tmpJsonArray.getInt(i));
					updatedCourse.get(tmpJsonArray.getInt(i)).setIsLike(true);
				}catch (JSONException e) {
					e.printStackTrace();
				}catch(NullPointerException e){
					e.printStackTrace();
				}
        	}
			TmpMember.likedCourses = likedIds;

       	}
       	else{
       		ArrayList<Integer> likedIds = new ArrayList<Integer>();
        	for(int i=0;i<tmpJsonArray.length();i++){
        		try {
        			likedIds.add(tmpJsonArray.getInt(i));
        			if(Course.fullCourseListArray!=null && Course.fullCourseListArray.get(tmpJsonArray.getInt(i))!=null){
        				Course.fullCourseListArray.get(tmpJsonArray.getInt(i)).setIsLike(true);
        			}
				}catch (JSONException e) {
					e.printStackTrace();
				}catch(NullPointerException e){
					e.printStackTrace();
				}
        	}
			TmpMember.likedCourses = likedIds;
       	}

		HashMap<Integer, Integer> tmpCourseCredit   = new HashMap<Integer, Integer>();
		
		try {
			// When "courseCredits" is absent, sectionJson is still the empty object
			// created above, so the credit map ends up empty.
			sectionJson = tmpJsonObject.getJSONObject("courseCredits");
		} catch (JSONException e) {
			e.printStackTrace();
		}  

	    Iterator<String> iter = sectionJson.keys();   
      
      while (iter.hasNext()) {   
    	  	String key = iter.next();

	      	try {
				// Each key is a course id; a non-numeric key is logged and skipped.
				tmpCourseCredit.put(Integer.parseInt(key),sectionJson.getInt(key));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		TmpMember.courseCredits = tmpCourseCredit;

		HashMap<Integer, String> tmpbookmarkedTags  = new HashMap<Integer, String>();
		try {
			sectionJson = tmpJsonObject.getJSONObject("bookmarkedTags");
		} catch (JSONException e) {
			e.printStackTrace();
		}  
        
  	    iter = sectionJson.keys(); 
	  	  
  	    ArrayList<Bookmark> tmpbookmark = new ArrayList<Bookmark>();
  	  	while (iter.hasNext()) {   
  	    	//---------------------------Tid and Tag ---  Bookmark-----------------------
	    	String key = iter.next();
	    	// Each entry maps a tid key to its tag, and also yields a Bookmark marked as
	    	// bookmarked. An entry that fails partway may already be in tmpbookmarkedTags but not
	    	// in tmpbookmark.
	    	try {
				tmpbookmarkedTags.put(Integer.parseInt(key),sectionJson.getJSONObject(key).getString("tag"));
				Bookmark b = new Bookmark();
				b.setTid(sectionJson.getJSONObject(key).getInt("tid"));
				b.setTag(sectionJson.getJSONObject(key).getString("tag"));
				b.setTagDesc(sectionJson.getJSONObject(key).getString("description"));
				b.setIsBookmarked(true);
				tmpbookmark.add(b);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	  	  
	    }
  	    updateUserBookmark = tmpbookmark;
		TmpMember.bookmarkedTags = tmpbookmarkedTags;
      	
		HashMap<Integer, Boolean> tmpcoursePrivateSetting   = new HashMap<Integer, Boolean>();
		// Reset so a missing "coursePrivateSetting" key yields an empty map.
		sectionJson = new JSONObject();
		try {
			sectionJson = tmpJsonObject.getJSONObject("coursePrivateSetting");
		} catch (JSONException e) {
			e.printStackTrace();
		}  


        
		iter = sectionJson.keys();   
      
      	while (iter.hasNext()) {   
      		String key = iter.next();
      		try {
				// Only the exact string "Y" counts as private; any other value maps to false.
				tmpcoursePrivateSetting.put(Integer.parseInt(key),sectionJson.getString(key).equals("Y"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
      	}
      	TmpMember.coursePrivateSetting = tmpcoursePrivateSetting;

		HashMap<Integer, Double> tmpcourseScores   = new HashMap<Integer, Double>();
		try {
			sectionJson = tmpJsonObject.getJSONObject("courseScores");
		} catch (JSONException e) {
			e.printStackTrace();
		}  
       
      iter = sectionJson.keys();   
      
      while (iter.hasNext()) {   
      	String key = iter.next();
      	try {
			// Keys are course ids and values are read as doubles.
			tmpcourseScores.put(Integer.parseInt(key),sectionJson.getDouble(key));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
      }
      TmpMember.courseScores = tmpcourseScores;

		try {
			sectionJson = tmpJsonObject.getJSONObject("moduleScores");
		} catch (JSONException e) {
			e.printStackTrace();
		}  
       
       // "moduleScores" is nested: course id → (module id → score). Each inner map is applied to
       // the matching course's modules below.
       iter = sectionJson.keys();   
      
      while (iter.hasNext()) {   
    	  
    	  	String key = iter.next();   //cid as key
  	  	  	try {
  	  	  		midScoresJson = sectionJson.getJSONObject(key);
  	  	  	} catch (JSONException e) {
  	  	  		e.printStackTrace();
  	  	  	}
	    	  Iterator<String> iter2 = midScoresJson.keys();   
	        HashMap<Integer, Double> tmpmodulescore   = new HashMap<Integer, Double>();
	        while (iter2.hasNext()) {   
	        	String key2 = iter2.next();   //mid as key
	      	
	      	  	try {
					tmpmodulescore.put(Integer.parseInt(key2),midScoresJson.getDouble(key2));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
		  	  
  	      	try {
				int inKey = Integer.parseInt(key);
				if(updatedCourse!=null && updatedCourse.get(inKey)!=null
				&& Course.fullCourseListArray!=null 
				&& Course.fullCourseListArray.get(inKey)!=null){
					// Scores are matched by mid, taken from the modules of the map that gets them,
					// not by position. The course must exist in both
					// updatedCourse and Course.fullCourseListArray, or it is skipped.
					for(int i=0;i<(isUpdateCourseUpdateDate?updatedCourse.get(inKey).getModuleListSize():Course.fullCourseListArray.get(inKey).getModuleListSize());i++){
				
		  	  			try {	  	  				
							int currentmid = (isUpdateCourseUpdateDate?updatedCourse:Course.fullCourseListArray).get(inKey).getModuleList().get(i).getMid();
							// A module with no score entry keeps its current score. For example,
							// with module mids 11 and 12 and scores {11: 80.0}, only module 11 is
							// set to 80.0.
							Double tempScore = tmpmodulescore.get(currentmid);
							if(tempScore!=null){
								if(isUpdateCourseUpdateDate){
									updatedCourse.get(inKey).getModuleList().get(i).setModuleScore(tempScore);
								}
								else{
									Course.fullCourseListArray.get(inKey).getModuleList().get(i).setModuleScore(tempScore);
								}
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
					
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

      }
		
		// Reset so a missing "folders" key leaves the user folder map empty.
		sectionJson = new JSONObject();
		try {
			sectionJson = tmpJsonObject.getJSONObject("folders");
			Log.i("getJson user folder",sectionJson.toString() );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		HashMap<Integer, Folder> tempHash = new HashMap<Integer, Folder>();

		Log.i("TmpMember.userIndexFolders size 0",""+ TmpMember.userIndexFolders.size());
		iter = sectionJson.keys();
		while (iter.hasNext()) {   
		            String key = iter.next();
		            Log.i("user Folder keys",key);
		            // Stays an empty object when the value is not an object, so the setters below
		            // throw and are caught.
		            JSONObject tempjob = new JSONObject();
		                try {
							tempjob = (JSONObject)sectionJson.get(key);
						} catch (JSONException e) {
							e.printStackTrace();
						}  

		                Folder f = new Folder();
		            // These setters share one try, so the first missing required field stops the
		            // rest of the block. Unlike putJsontoOrgFolderObject, no parent id or folder
		            // type is set here.
		            try {
						f.setCanDelete(tempjob.getInt("canDelete") );
						f.setFolderId(tempjob.getInt("folderId") );
			            f.setName(tempjob.getString("title"));
			            f.setName_cn(tempjob.getString("title_cn"));
			            f.setName_en(tempjob.getString("title_en"));
			            f.setName_tw(tempjob.getString("title_tw"));
			            f.setName_th(tempjob.optString("title_th"));
	                	f.setName_ro(tempjob.optString("title_ro"));
	                	f.setName_es(tempjob.optString("title_es"));
	                	f.setName_pt(tempjob.optString("title_pt"));
	                	f.setName_de(tempjob.optString("title_de"));
	                	f.setName_fr(tempjob.optString("title_fr"));
	                	f.setName_it(tempjob.optString("title_it"));
	                	f.setName_cs(tempjob.optString("title_cs"));
	                	f.setName_sk(tempjob.optString("title_sk"));
	    	        	f.setName_hu(tempjob.optString("title_hu"));
						f.setRanking(tempjob.getInt("ranking") );
			            Log.i("user folder size",tempjob.getInt("size")+"");
						f.setSize(tempjob.getInt("size"));
			            f.setType(tempjob.getString("type_"));
					} catch (JSONException e) {
							e.printStackTrace();
						}  

		            ArrayList<Integer> tempChildCoursesArray = new ArrayList<Integer>();
					JSONArray tmpChildCoursesJsonArray = new JSONArray();
					try {
						tmpChildCoursesJsonArray = tempjob.getJSONArray("childCourses");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(tmpChildCoursesJsonArray.length()>0){
						for(int i=0;i<tmpChildCoursesJsonArray.length();i++){
							try {
								tempChildCoursesArray.add(tmpChildCoursesJsonArray.getInt(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						f.setChildCourses(tempChildCoursesArray);
					}
					else{
						// Child lists are always set here, empty when absent, so later readers
						// never get null from this map.
						f.setChildCourses(new ArrayList<Integer>());
					}
					
					ArrayList<Integer> tempChildFoldersArray = new ArrayList<Integer>();
					JSONArray tmpChildFoldersJsonArray = new JSONArray();
					try {
						tmpChildFoldersJsonArray = tempjob.getJSONArray("childFolders");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(tmpChildFoldersJsonArray.length()>0){
						for(int i=0;i<tmpChildFoldersJsonArray.length();i++){
							try {
								tempChildFoldersArray.add(tmpChildFoldersJsonArray.getInt(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						f.setChildFolders(tempChildFoldersArray);
					}
					else{
						f.setChildFolders(new ArrayList<Integer>());
					}
			            
					Log.i("TmpMember.userIndexFolders size 0",""+ TmpMember.userIndexFolders.size());
					tempHash.put(Integer.parseInt(key), f);
		            
					Log.i("TmpMember.userIndexFolders size 1",""+ TmpMember.userIndexFolders.size());
		        }
		// Replaced as a whole with the folders parsed from this response.
		TmpMember.userIndexFolders = tempHash;

			// All these fields share one try, so the first missing key stops the rest. For
			// example, without "spiderList", gpa, the counts, ranking and reqMsg keep their
			// earlier TmpMember values.
			try {
				TmpMember.email = tmpJsonObject.getString("email");
				TmpMember.employeeId = tmpJsonObject.getString("employeeId");
				TmpMember.fbId = tmpJsonObject.getString("fbId");
				TmpMember.lastLogin = tmpJsonObject.getString("lastLogin");
				TmpMember.memberId = tmpJsonObject.getString("memberId");
				TmpMember.token = Member.token; // the token the profile was fetched with
				Folder.myFavourFolder = tmpJsonObject.getInt("favFolderId");
				
				JSONObject spider = tmpJsonObject.getJSONObject("spiderList");
				TmpMember.dperfectionist = spider.getDouble("Perfectionist");
				TmpMember.dachiever = spider.getDouble("Achiever");
				TmpMember.dexplorer = spider.getDouble("Explorer");
				TmpMember.defficient = spider.getDouble("Efficient");
				TmpMember.dconsistency = spider.getDouble("Consistency");
				TmpMember.dhelper = spider.getDouble("Helper");
				
				
				TmpMember.gpa = tmpJsonObject.getString("gpa");
				TmpMember.ccount = tmpJsonObject.getInt("ccount");
				TmpMember.ecount = tmpJsonObject.getInt("ecount");
				TmpMember.comReq = tmpJsonObject.getInt("comReq");
				TmpMember.eleReq = tmpJsonObject.getInt("eleReq");
				TmpMember.progressBlock = tmpJsonObject.getInt("progressBlock");
				// Decremented only when positive: a server value of 3 is stored as 2, and 0 stays
				// 0.
				if(TmpMember.progressBlock>0){
					TmpMember.progressBlock = TmpMember.progressBlock - 1;
				}
				TmpMember.progressStar = tmpJsonObject.getInt("progressStar");
				TmpMember.ranking = tmpJsonObject.getInt("ranking");
				TmpMember.reqMsg = tmpJsonObject.getString("reqMsg");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
	}
	
	
	/**
	 * Writes each course's like count into the course object with the same id, in the map chosen
	 * by isUpdateCourseUpdateDate. Non-numeric keys and ids with no course are caught silently and
	 * skipped. A null object changes nothing.
	 */
	public static void putJsontoCourseCountLike(JSONObject tmpJsonObject) {
		if(tmpJsonObject!=null){

			Log.i("Like Count",tmpJsonObject.toString());
			Iterator<String> iter = tmpJsonObject.keys();
	      
			while (iter.hasNext()) {
				String key = iter.next();   //cid as key
	      	
	      
				try {
					try{

						if(isUpdateCourseUpdateDate){
							updatedCourse.get(Integer.parseInt(key)).setLikeCount(tmpJsonObject.getInt(key));
						}
						else{
							Course.fullCourseListArray.get(Integer.parseInt(key)).setLikeCount(tmpJsonObject.getInt(key));
						}
					} catch (NumberFormatException e) {
					}
				} catch (NullPointerException e) {
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the tid list, the tag list and the tid → Bookmark map from an object of tag
	 * entries. A null object sets all three to empty collections.
	 */
	private static void putJsontoAllTag(JSONObject tmpJsonObject){
		ArrayList<Integer> tmptid  = new ArrayList<Integer>();
		ArrayList<String> tmptag= new ArrayList<String>();
		HashMap<Integer,Bookmark> tmpAllTag = new HashMap<Integer,Bookmark>();
		
		if(tmpJsonObject!=null){
			Iterator<String> iter = tmpJsonObject.keys();
		
			while (iter.hasNext()) {   
				String key = iter.next();
				try {   
					// The tid is appended before the tag is read, so an entry without "tag" leaves
					// tmptid one longer than tmptag, and the two lists no longer line up by index.
					tmptid.add(tmpJsonObject.getJSONObject(key).getInt("tid"));
					
					tmptag.add(tmpJsonObject.getJSONObject(key).getString("tag") );
					Bookmark b = new Bookmark();
					b.setTid(tmpJsonObject.getJSONObject(key).getInt("tid"));
					b.setTag(tmpJsonObject.getJSONObject(key).getString("tag"));
					b.setTagDesc(tmpJsonObject.getJSONObject(key).getString("description"));
					try{
						// A tag counts as bookmarked when Member.bookmarkedTags holds its tid. If
						// that map is null, the exception is caught and the tag stays
						// unbookmarked.
						if(Member.bookmarkedTags.get(tmpJsonObject.getJSONObject(key).getInt("tid"))!=null){
							b.setIsBookmarked(true);
						}
					}catch(NullPointerException e){
						
					}
					tmpAllTag.put(tmpJsonObject.getJSONObject(key).getInt("tid"),b);
					
				} catch (NumberFormatException e) {
				} catch (NullPointerException e){
				} catch (JSONException e) {   
					e.printStackTrace();   
				}
			}
	     
		}
		// All three are assigned together at the end, after every entry has been tried.
		updatedtid = tmptid;
		updatedtag = tmptag;
		updatedAllTag = tmpAllTag;
	}
	
	/**
	 * Copies the parsed profile from TmpMember into Member, but only when TmpMember has a
	 * non-empty memberId and token; otherwise it only logs. The collections are assigned by
	 * reference, not copied. Private settings are also applied to Course.fullCourseListArray, and
	 * courses missing from it are skipped through the caught exception. The token itself is not
	 * copied.
	 */
	public static void putTmpMemberToMember(){
		
		if( TmpMember.memberId!=null 
		&& !TmpMember.memberId.equals("")
		&& TmpMember.token!=null
		&& !TmpMember.token.equals("")){
			Member.bookmarkedCourses = TmpMember.bookmarkedCourses;
			Member.enrolledCourses = TmpMember.enrolledCourses;
			Member.likedCourses = TmpMember.likedCourses;
			Member.courseCredits = TmpMember.courseCredits;
			Member.bookmarkedTags = TmpMember.bookmarkedTags;
			Member.coursePrivateSetting = TmpMember.coursePrivateSetting;
			for(Map.Entry<Integer, Boolean> b :Member.coursePrivateSetting.entrySet()){
				try{
					Course.fullCourseListArray.get(b.getKey()).setIsPrivate(b.getValue());
				}catch (NullPointerException e){
				}
			}
			Member.courseScores = TmpMember.courseScores;
			Member.courseScores = TmpMember.courseScores;
			Member.userIndexFolders = TmpMember.userIndexFolders;
			Member.email = TmpMember.email;
			Member.employeeId = TmpMember.employeeId;
			Member.fbId = TmpMember.fbId ;
			Member.lastLogin = TmpMember.lastLogin ;
			Member.memberId = TmpMember.memberId ;

			Member.dperfectionist = TmpMember.dperfectionist;
			Member.dachiever = TmpMember.dachiever;
			Member.dexplorer = TmpMember.dexplorer;
			Member.defficient = TmpMember.defficient;
			Member.dconsistency = TmpMember.dconsistency;
			Member.dhelper = TmpMember.dhelper;
			
			Member.gpa = TmpMember.gpa;
			Member.ccount = TmpMember.ccount;
			Member.ecount = TmpMember.ecount;
			Member.comReq = TmpMember.comReq;
			Member.eleReq = TmpMember.eleReq;
			Member.progressBlock = TmpMember.progressBlock;
			Member.progressStar = TmpMember.progressStar;
			Member.ranking = TmpMember.ranking;
			Member.reqMsg = TmpMember.reqMsg;
			
			// Hands over the bookmark list built by the last putJsontoUserObject run.
			Bookmark.userBookmark = updateUserBookmark;
		}
		else {
			// token values are not logged, only whether they are present
			Log.e("UpdateUtil","TmpMember Data Error, "
					+ "TmpMember memberId= "+TmpMember.memberId 
					+" TmpMember token set= "+(TmpMember.token!=null && !TmpMember.token.equals("")));
			Log.e("UpdateUtil","TmpMember Data Error, "
					+ "Member memberId= "+Member.memberId 
					+" Member token set= "+(Member.token!=null && !Member.token.equals("")));
		}
	}
	
}
