/*
 * A plain record for one image, holding numeric ids, name, path, filename, type_, creator and
 * updater ids, create and update times as long values, and a deleted flag. It has only getters and
 * setters and no behaviour of its own. String fields start as "" and their setters ignore null, so
 * the string getters never return null.
 */
package valrilio.horizons.objects;

public class Image {

	private int imageId = 0;
	private String name = "";
	private int mid = 0;
	private String path = "";
	private String filename = "";
	private int createBy = 0;
	private int updateBy = 0;
	private long createDate = 0;
	private long updateDate = 0;
	private int deleted = 0;
	private String type_ ="";
	
	public Image(){};

	/**
	 * Parses the text as a decimal int, so "42" sets 42. Null, or text that Integer.parseInt
	 * rejects such as "4a", leaves the previous id unchanged and reports no error.
	 */
	public void setImageId(String _imageId){
		if(_imageId!=null)
		{
			try{
				this.imageId = Integer.parseInt(_imageId);
			}catch(Exception ex)
			{}
		}
	}
	
	public void setImageId(int _imageId){
		this.imageId = _imageId;
	}

	public int getImageId(){
		return this.imageId;
	}
	
	public void setName(String _name){
		if(_name !=null)
		{
			this.name = _name;
		}
	}

	public String getName(){
		return this.name;
	}
		
	public void setMid(int _mid){
		this.mid = _mid;
	}

	public int getMid(){
		return this.mid;
	}

	public void setPath(String _path){
		if(_path !=null)
		{
			this.path = _path;
		}
	}

	public String getPath(){
		return this.path;
	}
		
	public void setFilename(String _filename){
		if(_filename !=null)
		{
			this.filename = _filename;
		}
	}

	public String getFilename(){
		return this.filename;
	}

	public void setCreateBy(int _createBy){
		this.createBy = _createBy;
	}

	public int getCreateBy(){
		return this.createBy;
	}

	public void setUpdateBy(int _updateBy){
		this.updateBy = _updateBy;
	}

	public int getUpdateBy(){
		return this.updateBy;
	}

	public void setCreateDate(long _createDate){
		this.createDate = _createDate;
	}

	public long getCreateDate(){
		return this.createDate;
	}
	
	public void setUpdateDate(long _updateDate){
		this.updateDate = _updateDate;
	}

	public long getUpdateDate(){
		return this.updateDate;
	}
	
	public void setDeleted(int _deleted){
		this.deleted = _deleted;
	}
	public int getDeleted(){
		return this.deleted;
	}
	public void setType_(String _type_){
		if(_type_ !=null)
		{
			this.type_ = _type_;
		}
	}

	public String getType_(){
		return this.type_;
	}
	
	
}
