/*
 * Folder tree nodes, plus static collections for the folder views that callers build. Each node
 * records its id and parent id, a name and per-language name variants, a type string, ranking,
 * size, a delete flag and whether it is a folder or a course. It also holds the ids of its child
 * courses and child folders. FolderOrder reads folder ids from these nodes to save and restore
 * their display order. C.initializeMapList empties four of the static collections.
 */
package valrilio.horizons.objects;

import java.util.ArrayList;
import java.util.HashMap;

public class Folder {
	
	/**
	 * Values for thisFolderType. FolderOrder.folderReorder also compares folder ids with COURSE
	 * and puts the id 1 at the front of the root order.
	 */
	public static final int COURSE = 1;
	public static final int FOLDER = 0;
	
	public static ArrayList<Folder> subFolder = new ArrayList<Folder>();
	public static ArrayList<Folder> IndexFolder = new ArrayList<Folder>();
	public static HashMap<Integer, Folder> orgFolder = new HashMap<Integer, Folder>();
	public static HashMap<Integer, Folder> personalFolder = new HashMap<Integer, Folder>();
	/**
	 * Not cleared by C.initializeMapList, unlike the four collections above it.
	 */
	public static ArrayList<Folder> tempFolder = new ArrayList<Folder>();
	
	/**
	 * An id that FolderOrder.folderReorder keeps at the end of the root order. It starts at 0,
	 * which is also the root id there.
	 */
	public static int myFavourFolder = 0;
	public static int currentFolderId = 0;
	
	public static boolean isIndex = true;
	
	public static boolean isWorkshop = false;
	
	public static String folderType = "";
	
	private int folderId = 0;
	private int parentFolderId = 0;
	
	/**
	 * The plain name and the thirteen language variants are separate fields with no fallback
	 * between them; all start empty.
	 */
	private String name = "";
	private String name_en = "";
	private String name_tw = "";
	private String name_cn = "";
	private String name_th = "";
	private String name_ro = "";
	private String name_es = "";
	private String name_pt = "";
	private String name_de = "";
	private String name_fr = "";
	private String name_it = "";
	private String name_cs = "";
	private String name_sk = "";
	private String name_hu = "";
	
	private String type = "";
	
	private int ranking = 0;
	private int size = 0;
	/**
	 * An int flag, not a boolean; this class only stores it.
	 */
	private int canDelete = 0;
	private int thisFolderType = 0; // 0=folder, 1=course
	
	/**
	 * Both child lists start empty and their setters ignore null, so the getters always return the
	 * stored list itself; changing that list changes the folder.
	 */
	private ArrayList<Integer> childCourses = new ArrayList<Integer>();
	private ArrayList<Integer> childFolders = new ArrayList<Integer>();
	
	private String catRGB = "";
	
	public String getCatRGB() {
		return catRGB;
	}

	public void setCatRGB(String catRGB) {
		this.catRGB = catRGB;
	}
	
	public int getFolderId(){
		return this.folderId;
	}
	
	public void setFolderId(int folderId){
		this.folderId = folderId;
	}
	
	public int getParentFolderId(){
		return this.parentFolderId;
	}
	
	public void setParentFolderId(int parentFolderId){
		this.parentFolderId = parentFolderId;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName_en(){
		return name_en;
	}
	
	public void setName_en(String name_en){
		this.name_en = name_en;
	}
	
	public String getName_tw(){
		return name_tw;
	}
	
	public void setName_tw(String name_tw){
		this.name_tw = name_tw;
	}
	
	public String getName_cn(){
		return name_cn;
	}
	
	public void setName_cn(String name_cn){
		this.name_cn = name_cn;
	}
	
	public String getName_th(){
		return name_th;
	}
	
	public void setName_th(String name_th){
		this.name_th = name_th;
	}
	
	public String getName_ro(){
		return name_ro;
	}
	
	public void setName_ro(String name_ro){
		this.name_ro = name_ro;
	}
	
	public String getName_es(){
		return name_es;
	}
	
	public void setName_es(String name_es){
		this.name_es = name_es;
	}
	
	public String getName_pt(){
		return name_pt;
	}
	
	public void setName_pt(String name_pt){
		this.name_pt = name_pt;
	}
	
	public String getName_de(){
		return name_de;
	}
	
	public void setName_de(String name_de){
		this.name_de = name_de;
	}
	
	public String getName_fr(){
		return name_fr;
	}
	
	public void setName_fr(String name_fr){
		this.name_fr = name_fr;
	}
	
	public String getName_it(){
		return name_it;
	}
	
	public void setName_it(String name_it){
		this.name_it = name_it;
	}
	
	public String getName_cs(){
		return name_cs;
	}
	
	public void setName_cs(String name_cs){
		this.name_cs = name_cs;
	}
	
	public String getName_sk(){
		return name_sk;
	}
	
	public void setName_sk(String name_sk){
		this.name_sk = name_sk;
	}
	
	public String getName_hu(){
		return name_hu;
	}
	
	public void setName_hu(String name_hu){
		this.name_hu = name_hu;
	}
	
	public String getType(){
		return type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public int getThisFolderType(){
		return thisFolderType;
	}
	
	public void setThisFolderType(int thisFolderType){
		this.thisFolderType = thisFolderType;
	}
	
	public int getRanking(){
		return ranking;
	}
	
	public void setRanking(int ranking){
		this.ranking = ranking;
	}
	
	public int getSize(){
		return size;
	}
	
	public void setSize(int size){
		this.size = size;
	}
	
	public int getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(int canDelete) {
		this.canDelete = canDelete;
	}

	public ArrayList<Integer> getChildCourses(){
		if(childCourses!=null)
			return childCourses;
		else
			return new ArrayList<Integer>();
	}
	
	/**
	 * A null argument leaves the current list in place. A non-null list is stored by reference,
	 * not copied.
	 */
	public void setChildCourses(ArrayList<Integer> childCourses){
		if(childCourses!=null)
			this.childCourses = childCourses;
	}
	
	public ArrayList<Integer> getChildFolders(){
		if(childFolders!=null)
			return childFolders;
		else
			return new ArrayList<Integer>();
	}
	
	public void setChildFolders(ArrayList<Integer> childFolders){
		if(childFolders!=null)
			this.childFolders = childFolders;
	}

}
