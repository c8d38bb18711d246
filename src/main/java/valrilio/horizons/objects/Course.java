/*
 * Course records, plus static lists, a map and counters that share course state between callers.
 * Each instance holds ids, names, image URLs and filenames, flags and counts. Its dates are turned
 * into dd/MM/yyyy strings as soon as they are set, and only the strings are kept.
 * C.initializeMapList empties every static collection here except courseResultArrayReading.
 */
package valrilio.horizons.objects;

import android.annotation.SuppressLint;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class Course implements Serializable {

	// different full course list array
	public static ArrayList<Course> courseListArray = new ArrayList<Course>();
	/**
	 * Keyed by an Integer id; the lint SparseArray warning is suppressed on the class so a HashMap
	 * can be used.
	 */
	public static HashMap<Integer, Course> fullCourseListArray = new HashMap<Integer, Course>();

	public static ArrayList<Course> courseResultArrayComplusory = new ArrayList<Course>();
	public static ArrayList<Course> courseResultArrayElective = new ArrayList<Course>();
	
	/**
	 * A third result list beside the compulsory and elective ones; C.initializeMapList does not
	 * clear it.
	 */
	public static ArrayList<Course> courseResultArrayReading = new ArrayList<Course>();

	public static ArrayList<Course> modifiedCourseListArray = new ArrayList<Course>();
	
	/**
	 * Holds Integer ids, not Course objects.
	 */
	public static ArrayList<Integer> deleteCourseList = new ArrayList<Integer>();

	// current course page number
	public static int currentCoursePage = 0;

	public static int finishedEleCourse = 0;
	public static int finishedComCourse = 0;

	public static int complusoryRequired = 0;
	public static int electiveRequired = 0;

	public static String requiredMessage = "";

	// private

	private int catId = 0;
	private int cid = 0;

	private String electiveOrComplusory = "";
	private String description = "";
	private String filename = "";
	/**
	 * Unlike the other strings this starts as null, so readers must handle null until
	 * setFilenameWide is called.
	 */
	private String filenameWide = null;
	private String imgUrl = "";
	private String imgWideUrl = "";
	private String name = "";
	private String isPrivateType = "";

	@SuppressWarnings("unused")
	private long updateDate = 0;
	private String updateDateString = "";
	@SuppressWarnings("unused")
	private long createDate = 0;
	private String createDateString = "";
	@SuppressWarnings("unused")
	private long publishDate = 0;
	private String publishDateString = "";

	/**
	 * Null until setModuleList gets a non-null list; read it through getModuleList, which never
	 * returns null.
	 */
	private ArrayList<Module> moduleList = null;
	/**
	 * Set on its own and not updated when moduleList changes, so the two can disagree.
	 */
	private int moduleListSize = 0;
	private int enrollCount = 0;
	private int bookmarkCount = 0;
	private boolean isEnrolled = false;
	private boolean isPhotoNeedUpdate = false;

	private String cType = "";
	private int score = 0;

	private boolean isPrivate = false;

	private boolean isLike = false;
	private boolean isBookmarked = false;
	
	private boolean isReading = false;

	private int likeCount = 0; // number of likes in course

	private String catRGB = "";
	private String catName = "";
	private String orgName = "";

	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

	// setter / getter

	public int getCatId() {
		return catId;
	}

	public void setCatId(int catId) {
		this.catId = catId;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public boolean getIsEnrolled() {
		return isEnrolled;
	}

	public void setIsEnrolled(boolean isEnrolled) {
		this.isEnrolled = isEnrolled;
	}

	public boolean getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String getCType() {
		return cType;
	}

	public void setCType(String cType) {
		this.cType = cType;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getElectiveOrComplusory() {
		return electiveOrComplusory;
	}

	public void setElectiveOrComplusory(String electiveOrComplusory) {
		this.electiveOrComplusory = electiveOrComplusory;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgWideUrl() {
		return imgWideUrl;
	}

	public void setImgWideUrl(String imgWideUrl) {
		this.imgWideUrl = imgWideUrl;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilenameWide() {
		return filenameWide;
	}

	public void setFilenameWide(String filenameWide) {
		this.filenameWide = filenameWide;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIsPrivateType() {
		return isPrivateType;
	}

	public void setIsPrivateType(String isPrivateType) {
		this.isPrivateType = isPrivateType;
	}

	public boolean getIsLike() {
		return isLike;
	}

	public void setIsLike(boolean isLike) {
		this.isLike = isLike;
	}

	public boolean getIsBookmarked() {
		return isBookmarked;
	}

	public void setIsBookmarked(boolean isBookmarked) {
		this.isBookmarked = isBookmarked;
	}
	
	public boolean getIsReading(){
		return this.isReading;
	}
	
	public void setIsReading(boolean isReading){
		this.isReading = isReading;
	}

	public boolean getIsPhotoNeedUpdate() {
		return isPhotoNeedUpdate;
	}

	public void setIsPhotoNeedUpdate(boolean isPhotoNeedUpdate) {
		this.isPhotoNeedUpdate = isPhotoNeedUpdate;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	/**
	 * With no list set, each call returns a new empty list, so items added to it are not kept by
	 * the course.
	 */
	public ArrayList<Module> getModuleList() {
		if (moduleList != null)
			return moduleList;
		else
			return new ArrayList<Module>();
	}

	/**
	 * A null argument is ignored, so once a list is set it can be replaced but not cleared.
	 */
	public void setModuleList(ArrayList<Module> moduleList) {
		if (moduleList != null)
			this.moduleList = moduleList;
	}

	public int getModuleListSize() {
		return moduleListSize;
	}

	public void setModuleListSize(int moduleListSize) {
		this.moduleListSize = moduleListSize;
	}

	public int getEnrollCount() {
		return enrollCount;
	}

	public void setEnrollCount(int enrollCount) {
		this.enrollCount = enrollCount;
	}

	public int getBookmarkCount() {
		return bookmarkCount;
	}

	public void setBookmarkCount(int bookmarkCount) {
		this.bookmarkCount = bookmarkCount;
	}
	
	public String getUpdateDateString(){
		return updateDateString;
	}

	/**
	 * The millisecond time is formatted with android.text.format.DateFormat in the device's
	 * default time zone. For example, 0 in a UTC zone becomes "01/01/1970".
	 */
	public void setUpdateDate(long updateDate) {
		CharSequence s  = DateFormat.format("dd/MM/yyyy",new Date(updateDate));
		this.updateDateString = s.toString();
	}
	
	public String getCreateDateString(){
		return createDateString;
	}

	/**
	 * Same dd/MM/yyyy conversion, so getCreateDateString returns "" until this is called.
	 */
	public void setCreateDate(long createDate) {
		CharSequence s  = DateFormat.format("dd/MM/yyyy",new Date(createDate));
		this.createDateString = s.toString();
	}
	
	public String getPublishDateString(){
		return publishDateString;
	}

	/**
	 * Same conversion again; getPublishDateString stays "" until this runs.
	 */
	public void setPublishDate(long publishDate) {
		CharSequence s  = DateFormat.format("dd/MM/yyyy",new Date(publishDate));
		this.publishDateString = s.toString();
	}

	public String getCatRGB() {
		return catRGB;
	}

	public void setCatRGB(String catRGB) {
		this.catRGB = catRGB;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public String getOrgName(){
		return orgName;
	}

	public void setOrgName(String orgName){
		this.orgName = orgName;
	}
}
