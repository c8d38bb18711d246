/*
 * Holds one product's id, name, description, image URL, update time and a needUpdate flag. The
 * static productList is one list shared by all callers.
 */
package valrilio.horizons.objects;

import java.util.ArrayList;

public class Product {


	public static ArrayList<Product> productList = new ArrayList<Product>();
	private String description = "";
	private String imgURL = "";
	private String name = "";
	private int pid = 0;
	private long updateDate =0 ;
	private boolean needUpdate = false;
	
	public Product(){};

	/**
	 * Null is ignored here and in the other string setters, so description, imgURL and name stay
	 * non-null.
	 */
	public void setDescription(String _description){
		if(_description!=null){
			description = _description;
		}
	}

	public String getDescription(){
		return description;
	}
	public void setImgURL(String _imgURL){
		if(_imgURL!=null){
			imgURL = _imgURL;
		}
	}

	public String getImgURL(){
		return imgURL;
	}
	
	public void setName(String _name){
		if(_name !=null)
		{
			name = _name;
		}
	}
	
	public String getName(){
		return name;
	}
	
	public void setPid(int _pid){
		pid = _pid;
	}

	public int getPid(){
		return pid;
	}
	
	public void setUpdateDate(long _time){
		updateDate = _time;
	}

	public long getUpdateDate(){
		return updateDate;
	}
	
	public void setNeedUpdate(boolean _needupdate){
		needUpdate = _needupdate;
	}

	public boolean getNeedUpdate(){
		return needUpdate;
	}


	
}
