/*
 * Loads, edits and saves the child order of each folder. getFolderOrder(Context) parses the saved
 * string into the static map through putJSONtoMap. folderReorder merges a changed list into that
 * map, and storeFolderOrder writes the whole map back with Gson. reOrderIndexArray sorts Folder
 * objects by a saved id list. The map and the last written JSON string are shared by every method,
 * so putFolderOrderJSONStringTOLog logs only after storeFolderOrder has run.
 */
package valrilio.horizons.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child order for each folder, keyed by parent folder id. It is kept in memory and saved as JSON
 * under "FolderOrder" in the "ValriLio" preferences.
 */
public class FolderOrder {
	
	/**
	 * Each value is the ordered id list for one parent folder id. At parent 0, folderReorder adds
	 * the two fixed ids.
	 */
	private static HashMap<Integer, ArrayList<Integer>> folderOrder = new HashMap<Integer, ArrayList<Integer>>();

	/**
	 * Set only by storeFolderOrder and empty before that, which putFolderOrderJSONStringTOLog
	 * checks.
	 */
	private static String json = "";
	
	/**
	 * Returns the live map, so changes a caller makes go out with the next storeFolderOrder.
	 */
	public static HashMap<Integer, ArrayList<Integer>> getFolderOrder() {
		return folderOrder;
	}

	/**
	 * Replaces the map by reference; nothing is saved until storeFolderOrder runs.
	 */
	public static void setFolderOrder(
			HashMap<Integer, ArrayList<Integer>> folderOrder) {
		FolderOrder.folderOrder = folderOrder;
	}

	/**
	 * Returns true only when a string other than "" or "{}" was saved. A malformed string throws
	 * JSONException before the map is touched.
	 */
	public static boolean getFolderOrder(Context context) throws JSONException {
		boolean hasOrder = false;
		ArrayList<Integer> courseIds = new ArrayList<Integer>();

		SharedPreferences sp = context.getSharedPreferences("ValriLio",
				Context.MODE_PRIVATE);
		String orderJsonString = sp.getString("FolderOrder", "");
		Log.i("orderJsonString", orderJsonString);

		if (!orderJsonString.equals("") && !orderJsonString.equals("{}")
				&& orderJsonString != null) {
			JSONObject folderOrder = new JSONObject(orderJsonString);
			putJSONtoMap(folderOrder);
			hasOrder = true;
		}

		return hasOrder;
	}

	/**
	 * Builds a new map and swaps it in whole, replacing every entry. A value that is not an array
	 * gives an empty list, and non-int elements are skipped. A non-numeric key throws
	 * NumberFormatException, and a null object leaves an empty map. Example: {"0":[3,1,7]} maps 0
	 * to [3,1,7].
	 */
	public static void putJSONtoMap(JSONObject jo) {

		HashMap<Integer, ArrayList<Integer>> tmpFolderOrder = new HashMap<Integer, ArrayList<Integer>>();

		if (jo != null) {
			Iterator<String> iter = jo.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONArray ja = new JSONArray();
				try {
					ja = jo.getJSONArray(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ArrayList<Integer> tmp = new ArrayList<Integer>();
				for (int i = 0; i < ja.length(); i++) {
					try {
						tmp.add(ja.getInt(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				tmpFolderOrder.put(Integer.parseInt(key), tmp);
			}
		}
		folderOrder = tmpFolderOrder;
	}

	public static void storeFolderOrder(Context context) {
		SharedPreferences sp = context.getSharedPreferences("ValriLio",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		json = "";
		Gson gson = new Gson();
		// Gson writes the Integer keys as strings, e.g. {"0":[3,1,7]}, which putJSONtoMap reads
		// back with Integer.parseInt.
		json = gson.toJson(folderOrder);
		Log.i("Folder Order JSON", json);
		spe.putString("FolderOrder", json);
		spe.commit();
	}
	
	/**
	 * Replaces the list for folderId and saves the whole map at once.
	 */
	public static void addNewFolderOrder(int folderId, ArrayList<Integer> newFolderOrder, Context context){
		folderOrder.put(folderId, newFolderOrder);
		storeFolderOrder(context);
	}
	
	public static void folderReorder(int currentFolderId, int chosenFolderId, ArrayList<Folder> oldFolderOrder, ArrayList<Folder> newFolderOrder, Context context){

		SharedPreferences sp = context.getSharedPreferences("ValriLio",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		boolean isMyFavFolderExist = false;
		boolean isMyFolderExist = false;
		
		ArrayList<Integer> oldOrder = new ArrayList<Integer>();
		ArrayList<Integer> newOrder = new ArrayList<Integer>();
		
		for(int i=0; i<oldFolderOrder.size(); i++){
			oldOrder.add(oldFolderOrder.get(i).getFolderId());
			Log.i("folder order old", oldFolderOrder.get(i).getFolderId()+"");
		}
		
		for(int i=0; i<newFolderOrder.size(); i++){
			newOrder.add(newFolderOrder.get(i).getFolderId());
			Log.i("folder order new", newFolderOrder.get(i).getFolderId()+"");
			if(newFolderOrder.get(i).getFolderId()==Folder.myFavourFolder)
				isMyFavFolderExist = true;
			if(newFolderOrder.get(i).getFolderId()==Folder.COURSE)
				isMyFolderExist = true;
		}
		
		// ids present in both lists keep the new order; new-only ids are appended after them
		ArrayList<Integer> mergedOrder = new ArrayList<Integer>();
		ArrayList<Integer> newOnlyIds = new ArrayList<Integer>();
		// k counts old ids that differ from this new id; when all differ, the id is new-only.
		// Example: old [5,8,9] and new [8,5,4] give merged [8,5] and new-only [4], so [8,5,4].
		for(int i=0; i<newOrder.size(); i++){
			int k = 0;
			for(int j=0; j<oldOrder.size(); j++){
				int iszero = oldOrder.get(j)-newOrder.get(i);
				if(iszero==0)
					mergedOrder.add(newOrder.get(i));
				else
					k++;
			}
			if(k==oldOrder.size())
				newOnlyIds.add(newOrder.get(i));
		}
		
		for(int i=0; i<newOnlyIds.size(); i++)
			mergedOrder.add(newOnlyIds.get(i));
		
		for(int i=0; i<mergedOrder.size(); i++)
			Log.i("tmp1 list", mergedOrder.get(i)+"");
		
		// old-only ids, except the two fixed root folders
		ArrayList<Integer> oldOnlyIds = new ArrayList<Integer>();
		// Runs only when the old list is longer. Old ids missing from the merge are appended,
		// except COURSE and myFavourFolder. Example: old [5,8,9,1] and new [8,5] give [8,5,9].
		if(oldOrder.size()>newOrder.size()){
			for(int i=0; i<oldOrder.size(); i++){
				boolean isExist = false;
				for(int j=0; j<mergedOrder.size(); j++){
					Log.i("oldOrder list", oldOrder.get(i)+"");
					Log.i("tmp1 list", mergedOrder.get(j)+"");
					int iszero = oldOrder.get(i) - mergedOrder.get(j);
					if(iszero==0){
						isExist = true;
						Log.i("is enter exist", "true");
						break;
					}
				}
				if(!isExist){
					Log.i("IS Exist", "fasle");
					if(oldOrder.get(i)!=Folder.COURSE && oldOrder.get(i)!=Folder.myFavourFolder)
						oldOnlyIds.add(oldOrder.get(i));
				}
			}
		}
		
		for(int i=0; i<oldOnlyIds.size(); i++)
			mergedOrder.add(oldOnlyIds.get(i));
		
		newOrder = mergedOrder;
		
		for(int i=0; i<newOrder.size(); i++)
			Log.i("newOrder list", newOrder.get(i)+"");
		
		// At root 0, COURSE is put first and myFavourFolder last when the new list lacks them,
		// depending on which was chosen. The two flags come from newFolderOrder, not the merged
		// list.
		if(currentFolderId==0){
			if(chosenFolderId==Folder.COURSE){
				if(!isMyFavFolderExist)
					newOrder.add(Folder.myFavourFolder);
			}else if(chosenFolderId==Folder.myFavourFolder){
				Log.i("folder order", "fav folder");
				if(!isMyFolderExist)
					newOrder.add(0, Folder.COURSE);
			}else{
				if(!isMyFolderExist && isMyFavFolderExist){
					newOrder.add(0, Folder.COURSE);
				}else if(isMyFolderExist && !isMyFavFolderExist){
					newOrder.add(Folder.myFavourFolder);
				}else if(!isMyFolderExist && !isMyFavFolderExist){
					newOrder.add(0, Folder.COURSE);
					newOrder.add(Folder.myFavourFolder);
				}
			}
		}
		
		folderOrder.put(currentFolderId, newOrder);
		storeFolderOrder(context);
		spe.commit();
	}
	
	/**
	 * Requires a saved order for folderId; with none, order is null and the loop throws. Folders
	 * not in the order are dropped.
	 */
	public static ArrayList<Folder> reOrderIndexArray(int folderId, ArrayList<Folder> folder){
		
		ArrayList<Folder> temp = new ArrayList<Folder>();
		
		ArrayList<Integer> order = folderOrder.get(folderId);
		
		for (int i = 0; i < order.size(); i++) {

			for (int j = 0; j < folder.size(); j++) {
				// The Integer is unboxed, so ids are compared as numbers.
				if (order.get(i) == folder.get(j).getFolderId())
					temp.add(folder.get(j));
			}
		}
		
		return temp;
		
	}
	
	public static void clearFolderOrder(Context context){
		
		folderOrder.clear();
		
		SharedPreferences sp = context.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		// getFolderOrder treats this empty string as no saved order.
		spe.putString("FolderOrder", "");
		
		spe.commit();
		
	}
	
	public static void putFolderOrderJSONStringTOLog(Context context){
		
		// Saves the map again, refreshing json, then logs that string under ROOT_FOLDER_RANKING.
		if (!json.equals("{}") && !json.equals("") && json != null) {
			storeFolderOrder(context);
			Logs.addToLogs(Logs.ROOT_FOLDER_RANKING, json, context);
		}
		
	}

}
