/*
 * Uploads the pending log JSON on a background thread and records the outcome in
 * `Logs.isLogUpload` on the UI thread. On success the stored logs are cleared. On failure the
 * stored JSON is read back from preferences, cleared, rebuilt into `Logs` objects and saved again.
 * The activity is kept only for preference access.
 */
package valrilio.horizons.functions;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.URLs;

public class UploadLogs {
	private Activity activity;
	
	public UploadLogs(Activity activity) {
		super();
		this.activity = activity;
	}
	
	public void uploadLogs(){
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				String getLogURL = URLs.postUploadLogURL(Logs.logJson);
				JSONObject jsonObject = new JSONObject();
				// If any of these exceptions is thrown, `jsonObject` stays empty, so
				// `getString("result")` below throws, `result` stays "" and the task reports
				// failure.
				try {
					jsonObject = getJSON.postJSONObject(getLogURL, Logs.param);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String result = "";
				try {
					result = jsonObject.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only the exact text "success" counts as an upload.
				if(result.equals("success"))
					return true;
				else
					return false;
				
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					Logs.ClearLogs(activity);
					Logs.isLogUpload = Logs.LOG_UPLOADED;
					Log.d("Logs upload?", "Yes");
				}
				else{ //upload failed
					Logs.isLogUpload = Logs.LOG_NOT_UPLOADED;
					Log.d("Logs upload?", "No");  
					// Read before ClearLogs runs, so the failed entries can be rebuilt into
					// Logs.logRecord below and stored again.
					String log_json_string = activity.getSharedPreferences("ValriLio", 0 ).getString("valrilio_log", "");
					Logs.ClearLogs(activity);
					JSONArray logs = new JSONArray();
					if(log_json_string != null && !log_json_string.equals("")){
						try {
							logs = new JSONArray(log_json_string);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}					
					
					if (logs != null) {
						ArrayList<Logs> tmp = new ArrayList<Logs>();
						// If a field is missing, the exception is logged and the partly filled
						// entry is still added. Only `actionId`, `id` and `actionTime` are carried
						// into the rebuilt records.
						for(int i=0; i< logs.length(); i++){
							Logs l = new Logs();
							try {
								l.setActionId(logs.getJSONObject(i).getInt("actionId"));
								l.setId(logs.getJSONObject(i).getString("id"));
								// The action time is read from the stored entry.
								l.setActionTime(logs.getJSONObject(i).getLong("actionTime"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							tmp.add(l);
						}
						
						// Replaces `logRecord` wholesale, then regenerates the JSON from it before
						// storing.
						Logs.logRecord = tmp;
						Logs.generateJSONfromLogs(Logs.logRecord);
						Logs.storelogtoSP(activity);
					}
				}
			}
			
		};
		
		// `doInBackground` ignores its parameters, so null is passed.
		asyncTask.execute((Void[]) null);
	}
}
