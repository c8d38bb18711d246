/*
 * Static holder for a username and confirm code, both empty until assigned.
 */
package valrilio.horizons.objects;

public class ForgetPassword {

	//get password
	public static String username = "";
	public static String confirmCode = "";
	
}
