/*
 * Comment entries holding author id and name, text, comment id, image URL and update date. Static
 * fields share a bitmap map keyed by int, the current comment list and a server time. Every setter
 * ignores null or zero, so a field keeps its previous value.
 */
package valrilio.horizons.objects;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Comment {

	/**
	 * Bitmaps keyed by an int id; the lint suppression keeps a HashMap where SparseArray is
	 * suggested.
	 */
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, Bitmap> bp = new HashMap<Integer, Bitmap>();
	
	public static ArrayList<Comment> commentList = new ArrayList<Comment>();
	
	public static Date serverCurrentTime = null;

	private Date updateDate;
	private int memberId;
	private int commentId;
	private String name;
	private String comment;
	private String imgUrl;
	
	public void setUpdateDate(Date updateDate){
		if(updateDate!=null)
			this.updateDate = updateDate;
	}
	
	/**
	 * Zero is skipped here and in setCommentId, so an id can't be reset to 0 once it is set.
	 */
	public void setMemberId(int memberId){
		if(memberId!=0)
			this.memberId = memberId;
	}
	
	public void setCommentId(int commentId){
		if(commentId!=0)
			this.commentId = commentId;
	}
	
	public void setName(String name){
		if(name!=null)
			this.name = name;
	}
	
	public void setComment(String comment){
		if(comment!=null)
			this.comment = comment;
	}
	
	public void setImgUrl(String imgUrl){
		if(imgUrl!=null)
			this.imgUrl = imgUrl;
	}
	
	public Date getUpdateDate(){
		return updateDate;
	}
	
	public int getMemberId(){
		return this.memberId;
	}
	
	public int getCommentId(){
		return this.commentId;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getComment(){
		return this.comment;
	}
	
	public String getImgUrl(){
		return this.imgUrl;
	}
	
}
