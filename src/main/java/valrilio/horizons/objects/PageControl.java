package valrilio.horizons.objects;

/**
 * Page ids, plus the current and previous page, kept as static state.
 */
public class PageControl {
	
	public static final int INDEX=0;//the home page
	public static final int FOLDER_PAGE=1;//Folder page
	public static final int INVI_PAGE=2;//Target Planning page
	public static final int COURSE_PAGE=3;//The exactly course that student enrolled/selected
	public static final int EXAM_PAGE=4;//test page then link to the test review page
	public static final int YOUTUBE_PAGE=5;//video play page
	public static final int AVERAGE_POINT_PAGE=6;//testing exam questions
	public static final int COURSE_RESULT=7;//course result page after every exam
	public static final int PRIVACY=8;//privacy page indicating every user is getting in by facebook/google account
	public static final int RANKING=9;//the ranking list view including user ex.(Max 1500/100%)
	public static final int ACHIEVEING_PAGE=10;//spider view(6 items)
	public static final int PERSONAL_SETTING=11;//the user preference setting/user may set their first pref-language, currency...
	public static final int PRODUCT=12;//product--> you may search images about specific tags
	public static final int COMMENT=13;//comments related specific course
	public static final int BOOKMARK=14;//bookmark results view
	public static final int SHOWBOOKMARK=15;//list bookmark
	public static final int COMMENT_LEAVE=16;//leave a comment
	public static final int WORKSHOP_DETAIL=17;//workshop detail
	public static final int WORKSHOP_EXAM1=18;//workshop exam 1
	public static final int WORKSHOP_EXAM2=19;//workshop exam 2
	public static final int YOUKUVIDEO=20;//play youkuvideo page
	public static final int MYSTUVideo=21;//play your stuvideo page
	public static final int INVIVIEW=22;//evaluation page from mission plan
	public static final int MODULE_IMAGE=23;
	public static final int CROP_IMAGE=24;
	public static final int WORKSHOPS=25;//weekly workshop summary
	public static final int T_and_C_Page=26;//Terms and condition page
	public static final int RULESANDTREATY=27;//Rules and treaty page
	public static final int PRIVACTPOLICY=28;//Privacy Policy page
	public static final int TERMS=29;//Terms page
	public static final int NOTIFICATION_CENTER=30;// notification center
	public static final int CUSTOMVIDEO=32;
	public static final int LANGUAGE_SETTING=31;
	
	//Back List
	private static int previousPage = 0;
	/**
	 * The two page fields change only through their setters. setCurrentPage does not update
	 * previousPage, so callers must set both.
	 */
	private static int currentPage = 0;
	
	public static void setCurrentPage(int _currentPage)
	{
		currentPage = _currentPage; 
	}
	
	public static int getCurrentPage()
	{
		return currentPage; 
	}

	public static void setPreviousPage(int _previousPage)
	{
		previousPage = _previousPage; 
	}
	public static int getPreviousPage()
	{
		return previousPage; 
	}
	
	/**
	 * Returns true only for pages whose case just breaks: INDEX, FOLDER_PAGE, INVI_PAGE,
	 * COURSE_PAGE, LANGUAGE_SETTING, PRODUCT, COMMENT, COMMENT_LEAVE, BOOKMARK, WORKSHOP_DETAIL
	 * and INVIVIEW.
	 */
	public static boolean isBackablePage(int pagenumber)
	{
		// Starts true, so a case that only breaks makes its page backable.
		boolean isbackable = true;
		switch(pagenumber)
		{
		case INDEX://index page
			break;
			
		case WORKSHOPS:
			isbackable = false;
			break;
			
		case FOLDER_PAGE://Folder page
			break;
			
		case INVI_PAGE://Target Planning page
			break;
			
		case COURSE_PAGE://The exactly course that student enrolled/selected
			break;
			
		case EXAM_PAGE://test page then link to the test review page
			isbackable = false;
			break;
			
		case YOUTUBE_PAGE://video play page
			isbackable = false;
			break;
			
		case AVERAGE_POINT_PAGE://testing exam questions
			isbackable = false;
			break;
			
		case COURSE_RESULT://course result page after every exam
			isbackable = false;
			break;
			
		case PRIVACY://privacy page indicating every user is getting in by facebook/google account
			isbackable = false;
			break;
			
		case RANKING://the ranking list view including user ex.(Max 1500/100%)
			isbackable = false;
			break;
			
		case ACHIEVEING_PAGE://spider view(6 items)
			isbackable = false;
			break;
			
		case PERSONAL_SETTING://the user preference setting/user may set their first pref-language, currency...
			isbackable = false;
			break;
			
		case LANGUAGE_SETTING://language setting page
			break;
			
		case PRODUCT://product--> you may search images about specific tags
			break;
			
		case COMMENT://comments related specific course
			break;
		
		case COMMENT_LEAVE://leave a comment
			break;
		
		case BOOKMARK://bookmark results view
			break;
		
		case SHOWBOOKMARK://list bookmark
			isbackable = false;
			break;
			
		case WORKSHOP_DETAIL://workshop detail
			break;
			
		case INVIVIEW://evaluation page from mission plan
			break;
			
		case T_and_C_Page://Terms and condition page
			isbackable = false;
			break;
			
		case NOTIFICATION_CENTER:// notification center
			isbackable = false;
			break;
			
		// Any id without a case, such as MODULE_IMAGE, CROP_IMAGE or YOUKUVIDEO, is not backable.
		// A new page needs its own case to return true.
		default:
			isbackable = false;
			break;
		}
		
		return isbackable;
	}
}
