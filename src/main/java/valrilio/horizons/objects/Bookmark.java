/*
 * Bookmark entries, each holding a tid, a tag, a tag description and a bookmarked flag. Static
 * lists, a map keyed by tid and index fields share bookmark state between callers.
 */
package valrilio.horizons.objects;

import java.util.ArrayList;
import java.util.HashMap;

public class Bookmark {
	
	public static ArrayList<Integer> allBookmarkTid = new ArrayList<Integer>();
	public static ArrayList<String> allBookmarkTag = new ArrayList<String>();
	public static HashMap<Integer, Bookmark> AllBookmark = new HashMap<Integer, Bookmark>();
	
	public static ArrayList<Bookmark> userBookmark = new ArrayList<Bookmark>();
	
	public static ArrayList<Bookmark> searchBookmark = new ArrayList<Bookmark>();
	
	public static ArrayList<Bookmark> moduleBookmark = new ArrayList<Bookmark>();
	
	public static int currentBookmarkIndex = 0;
	/**
	 * An int flag, not a boolean; this class only stores it.
	 */
	public static int isUserBookmark = 0;
	
	public static int currentTid = 0;
	public static int currentBookmarkPosition = 0;
	
	private int tid = 0;
	private String tag = "";
	private String tagDesc = "";
	/**
	 * Starts false, so a new Bookmark reads as not bookmarked until setIsBookmarked is called.
	 */
	private boolean isBookmarked = false;
	
	public void setTid(int tid){
		this.tid = tid;
	}
	
	public int getTid(){
		return this.tid;
	}
	
	public void setTagDesc(String tagDesc){
		this.tagDesc = tagDesc;
	}
	
	public String getTagDesc(){
		return this.tagDesc;
	}
	
	public void setTag(String tag){
		this.tag = tag;
	}
	
	public String getTag(){
		return this.tag;
	}
	
	public boolean getIsBookmarked(){
		return this.isBookmarked;
	}
	
	public void setIsBookmarked(boolean isBookmarked){
		this.isBookmarked = isBookmarked;
	}

}
