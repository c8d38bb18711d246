/*
 * A question option pairing an int id with a title; both setters accept any value, including null.
 */
package valrilio.horizons.objects;

public class Option {

	private int oid = 0;
	private String optTitle = "";
	
	public Option(){};
	
	public void setOid(int _oid){
		oid = _oid;
	}
	public int getOid(){
		return oid;
	}
	public void setOptTitle(String _optTitle){
		optTitle = _optTitle;
	}
	public String getOptTitle(){
		return optTitle;
	}
	
}
