package valrilio.horizons.objects;

import android.content.Context;
import android.content.SharedPreferences;

public class PublicReg {
	
	public static String email = "";
	public static String ticket = "";
	public static String date = "";
	

	/**
	 * Saves email, ticket and the derived date both to the static fields and to the "ValriLio"
	 * preferences.
	 */
	public static void storePublicRegData(String _email, String _ticket, Context c)
	{
		SharedPreferences sp = c.getSharedPreferences("ValriLio",
				android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		// A null or empty ticket leaves date at its previous value, which is then stored again.
		if(_ticket != null && !_ticket.equals(""))
		{
			// Takes the text before the first "_": "ABCD_x" gives "ABCD", and a ticket with no "_"
			// is taken whole.
			date = _ticket.split("_", 2)[0];
		}
		
		email = _email;
		ticket = _ticket;
		
		spe.putString("pubRegEmail", _email);
		spe.putString("pubRegTicket", _ticket);
		spe.putString("pubRegDate", date);
		spe.commit();
	}
	
	/**
	 * Loads all three values into the static fields, then returns true only if none of them is
	 * empty.
	 */
	public static boolean restorePublicRegData(Context c)
	{
		SharedPreferences sp = c.getSharedPreferences("ValriLio", android.content.Context.MODE_PRIVATE);
		email = sp.getString("pubRegEmail", "");
		ticket = sp.getString("pubRegTicket", "");
		date = sp.getString("pubRegDate", "");
		
		return (!email.equals("") && !ticket.equals("")&&!date.equals(""))?true:false;
	}
	
	/**
	 * Writes "" instead of removing the keys, so a later restorePublicRegData returns false.
	 */
	public static void clearPublicRegData(Context c)
	{
		SharedPreferences sp = c.getSharedPreferences("ValriLio",
				android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		spe.putString("pubRegEmail", "");
		spe.putString("pubRegTicket", "");
		spe.putString("pubRegDate", "");
		
		email = "";
		ticket = "";
		date = "";
		
		spe.commit();
	}
}
