package valrilio.horizons.objects;

/**
 * Static score and message for the most recent exam; each assignment overwrites the previous one.
 */
public class ExamResult {

	// store the result of the exam

	public static int score = 0;

	public static String message = "";

}
