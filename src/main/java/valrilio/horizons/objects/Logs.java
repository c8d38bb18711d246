/*
 * Records user actions in a static, process-wide queue and mirrors the whole queue as JSON in
 * preferences after each change. addToLogs appends an entry, regenerates logJson from every
 * pending entry with Gson and commits it. uploadLogs later posts logJson in the background, then
 * either clears everything or rebuilds the queue from the stored copy. The action codes, logJson,
 * param, isLogUpload and logRecord are all static, so every instance and caller shares them.
 */
package valrilio.horizons.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.TimeManager;
import valrilio.horizons.functions.getJSON;

/**
 * Each instance is one user action. The static logRecord list holds the pending actions, and a
 * JSON copy is kept in the "ValriLio" preferences under "valrilio_log".
 */
public class Logs {
	
	public static String logJson = "";
	public static List<NameValuePair> param = null;
	/**
	 * Starts at 0 and is set to LOG_UPLOADED or LOG_NOT_UPLOADED only when an upload finishes.
	 */
	public static int isLogUpload=0;
	public static ArrayList<Logs> logRecord = new ArrayList<Logs>();
	public static int VIEW_CLASS_KEYWORD = 221;
	public static int VIEW_VIDEO = 223;
	public static int VIEW_CLASS_PRODUCT_LIST = 224;
	public static int BOOKMARK_COURSE = 226;
	public static int UNBOOKMARK_COURSE = 227;
	public static int BOOKMARK_KEYWORD = 239;
	public static int UNBOOKMARK_KEYWORD = 240;
	public static int VIEW_CLASS =230;
	public static int LISTEN_AUDIO =231;
	public static int VIEW_GPA =232;
	public static int VIEW_COURSE_SCORE =233;
	public static int VIEW_RANKING =234;
	public static int VIEW_SPIDER_VIEW =235;
	public static int VIEW_PERSONAL_SETTING =236;
	public static int SEARCH_KEYWORD = 237;
	public static int VIEW_KEYWORD_DETAIL = 238;
	public static int VIEW_FOLDER = 400;
	public static int VIEW_COURSE_FROM_COURSE_LIST =401;
	public static int SEND_EMAIL = 219;
	public static int ROOT_FOLDER_RANKING = 402;
	public static int VIEW_LANGUAGE_SETTING = 403;
	private int actionId = 0;
	private long actionTime=0;
	private String id="";
	
	public static int LOG_UPLOADED = 1;
	public static int LOG_NOT_UPLOADED = 2;

	public Logs(){};

	public int getActionId()
	{
		return this.actionId;
	}
	
	public void setActionId(int _actionId)
	{
		this.actionId = _actionId;
	}
	
	public long getActionTime()
	{
		return this.actionTime;
	}
	
	public void setActionTime(long _actionTime)
	{
		this.actionTime = _actionTime;
	}
	
	
	public String getId()
	{
		return this.id;
	}
	
	public void setId(String _id)
	{
		this.id = _id;
	}
	
	/**
	 * Each call rewrites the full stored JSON rather than just the new entry, so the work grows
	 * with the number of pending actions. A null id is stored as "", so every entry has a string
	 * id.
	 */
	public static void addToLogs(int actionID,String id, Context context)
	{
		Logs log = new Logs();
		log.setActionId(actionID);
		log.setActionTime(TimeManager.getCurrentTimeStamp());
		if(id!=null) log.setId(id);
		else log.setId("");
		logRecord.add(log);
		Logs.generateJSONfromLogs(logRecord);
		storelogtoSP(context);
	}

	/**
	 * Empties the in-memory queue and overwrites the stored JSON with "". logJson is left
	 * untouched until generateJSONfromLogs runs again.
	 */
	public static void ClearLogs(Context context)
	{
		logRecord.clear();
		SharedPreferences sp = context.getSharedPreferences("ValriLio",
				android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString("valrilio_log","");
		spe.commit();
	}

	/**
	 * Gson writes the private fields actionId, actionTime and id under those names and skips
	 * static fields, which is why uploadLogs can read the same keys back.
	 */
	public static void generateJSONfromLogs(ArrayList<Logs> logs)
	{
		Gson gson = new Gson();
		logJson = gson.toJson(logs);
	}
	
	public static void storelogtoSP(Context context)
	{
		Log.d("valrilio_log",logJson);
		SharedPreferences sp = context.getSharedPreferences("ValriLio",
				android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString("valrilio_log",logJson);
		spe.commit();
	}
	
	/**
	 * Posts logJson in the background. On a "success" result the logs are cleared; otherwise the
	 * list is rebuilt from the stored JSON and stored again.
	 */
	public void uploadLogs(final Context context)
	{
		new AsyncTask<Void, Void, Boolean>(){
			
			@Override
			protected Boolean doInBackground(Void ... unused){
				String getLogURL = URLs.postUploadLogURL(logJson);
				JSONObject jsonObject = new JSONObject();
				try{
					jsonObject = getJSON.postJSONObject(getLogURL,param);
				}catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If the post throws, jsonObject stays empty, getString throws and result remains
				// "", so any network or parse failure counts as a failed upload.
				String result = "";
				try {
					result = jsonObject.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return (result.equals("success")?true:false);
			}
			
			@Override
			protected void onPostExecute(Boolean result){
				
				if(result)
				{
					Logs.ClearLogs(context);
					Logs.isLogUpload = Logs.LOG_UPLOADED;
					Log.d("Logs upload?","Yes");
				}
				else
				{
					isLogUpload = LOG_NOT_UPLOADED;
					Log.d("Logs upload?","No");
					SharedPreferences sp = context.getSharedPreferences("ValriLio", android.content.Context.MODE_PRIVATE);
					// The stored JSON is read before ClearLogs empties both the queue and the
					// stored copy; reversing these steps would lose every pending entry.
					String log_json_string = sp.getString("valrilio_log", "");
					ClearLogs(context);
					JSONArray logs = new JSONArray();
					try {
						// If the stored text is not a JSON array, the exception leaves logs empty
						// and the queue stays cleared.
						logs = new JSONArray(log_json_string);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					ArrayList<Logs> tmp = new ArrayList<Logs>();
					
					for(int i=0;i<logs.length();i++)
					{
						Logs l = new Logs();
						// A missing key skips the remaining setters for that entry, but the entry
						// is still added with defaults for the fields not yet set.
						try {
							l.setActionId(logs.getJSONObject(i).getInt("actionId"));
							l.setId(logs.getJSONObject(i).getString("id"));
							// Each rebuilt entry keeps its stored actionTime.
							l.setActionTime(logs.getJSONObject(i).getLong("actionTime"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						tmp.add(l);
					}
					
					// logRecord is replaced with a new list, so any reference still held to the
					// old list no longer reflects the queue.
					logRecord = tmp;
					generateJSONfromLogs(logRecord);
					storelogtoSP(context);
				}
			}
		}.execute((Void[]) null);
	}
}
