/*
 * One ranking entry with a user name, a mark, a member id, a finished course count and an image
 * URL. The static rankingMap, keyed by String, holds entries shared by all callers.
 */
package valrilio.horizons.objects;

import java.util.HashMap;

public class Rank {

	private String tempusername = "";
	private Double tempmark = 0.0;
	private int tempmemberId = 0;
	private int finishedCourseCount = 0;
	private String imgUrl = "";
	
	public static HashMap<String,Rank>rankingMap = new HashMap<String,Rank>();

	public void setTempusername(String __temUserName)
	{
		if(__temUserName != null)
			this.tempusername = __temUserName;
	}
	
	public void setTempmark(Double mark)
	{
		if(mark != null)
			this.tempmark = mark;
	}
	
	/**
	 * Only values above 0 are stored: 0 or -3 leaves the previous id, so a fresh Rank keeps 0.
	 * setFinishedCourseCount applies the same rule.
	 */
	public void setTempmemberId(int _tempmemberId)
	{
		if(_tempmemberId > 0)
			this.tempmemberId = _tempmemberId;
	}
	
	public void setFinishedCourseCount(int _finishedCourseCount)
	{
		if(_finishedCourseCount > 0)
			this.finishedCourseCount = _finishedCourseCount;
	}
	
	public void setImgUrl(String _imgUrl)
	{
		if(_imgUrl != null)
			this.imgUrl = _imgUrl;
	}

	public String getTempusername()
	{
		return this.tempusername;
	}
		
	public Double getTempmark()
	{
		return this.tempmark;
	}

	public int getTempmemberId()
	{
		return this.tempmemberId;
	}
	
	public int getFinishedCourseCount()
	{
		return this.finishedCourseCount;
	}
	
	public String getImgUrl()
	{
		return this.imgUrl;
	}
}
