/*
 * Holds one module of a course: id, name, description, path, a viewed value, a score, and lists of
 * photo URLs, bookmarks, products and images. The static moduleList, currentMid,
 * currentModulePosition and isGroupOpen are shared by every caller and hold the module set and
 * selection in use.
 */
package valrilio.horizons.objects;

import java.util.ArrayList;

public class Module {
	public static ArrayList<Module> moduleList = new ArrayList<Module>();//Module list of one course
	public static int currentMid = 0;
	public static int currentModulePosition = 0;
	public static boolean isGroupOpen = false;
	private int mid = 0;
	private String description = "";
	private String name = "";
	private String path = "";
	/**
	 * viewed and moduleScore start at -1 until a setter gives them a value.
	 */
	private int viewed = -1;
	private double moduleScore = -1;
	private boolean needUpdate = false;
	private ArrayList<String> photoURL = null;
	private ArrayList<Bookmark>keyWordsList=null;
	private ArrayList<Product> productList = null;
	private ArrayList<Image> images = null;
	
	
	public Module(){}; 
	
	public int getMid()
	{
		return mid;
	}
	
	public void setMid(int _mid) {
		mid = _mid;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String _description) {
		description = _description;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String _name) {
		name = _name;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setPath(String _path) {
		path = _path;
	}
	
	public int getViewed()
	{
		return viewed;
	}
	
	public void setViewed(int _viewed) {
		viewed = _viewed;
	}
	
	public double getModuleScore()
	{
		return moduleScore;
	}
	
	public void setModuleScore(double _moduleScore)
	{
		moduleScore = _moduleScore;
	}
	
	public void setNeedUpdate(boolean _needUpdate)
	{
		needUpdate = _needUpdate;
	}
	
	public boolean getNeedUpdate()
	{
		return needUpdate;
	}
	
	/**
	 * When no list has been set, this returns a new empty list on each call, so items added to it
	 * are not kept; set a list first to change it in place. The other list getters work the same
	 * way.
	 */
	public ArrayList<String> getPhotoURLList() {
		return (photoURL != null)?photoURL:new ArrayList<String>();
	}
	
	/**
	 * Null is ignored, so once a list is set it cannot be unset. The other list setters follow
	 * this rule, unlike this class's string setters, which accept null.
	 */
	public void setPhotoURLList(ArrayList<String> _photoURL) { 
		if(_photoURL != null) photoURL = _photoURL;
	}
	
	public ArrayList<Image> getImages() {
		return (images != null)?images:new ArrayList<Image>();
	}
	
	public void setImages(ArrayList<Image> _images) { 
		if(_images != null) images = _images;
	}
	
	public ArrayList<Bookmark> getKeyWordsList() {
		return (keyWordsList != null)?keyWordsList:new ArrayList<Bookmark>();
	}
	
	public void setKeyWordsList(ArrayList<Bookmark> _keyWords) { 
		if(_keyWords != null) keyWordsList = _keyWords; 
	}
	
	public ArrayList<Product> getProductList() {
		return (productList != null)?productList:new ArrayList<Product>();
	}
	
	public void setProductList(ArrayList<Product> _productList) {
		if(_productList != null) productList = _productList;
	}
}
