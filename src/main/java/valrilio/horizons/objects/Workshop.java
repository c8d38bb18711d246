/*
 * Holds the current workshop exam in static fields: its id, titles, question list, status, timing
 * and retake flags, shared by all callers. The current question index is also stored in
 * SharedPreferences "Pref" under "workshopExam_QuestionNo", so it outlives the process. The get
 * method reloads that value into the static cache, while set and reset write storage first and
 * then the cache.
 */
package valrilio.horizons.objects;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class Workshop {
	
	public static String verifyCode = "";
	public static int wid = 0;
	public static String workshopTitle = "";
	public static String workshopSub = "";
	public static ArrayList<Question> questionList = new ArrayList<Question>();
	public static int Ws_question_number = 0;
	public static int Exam_Status = 0;
	public static int Exam_type = 0;
	public static int TimeWarn = 0;
	public static int AllowRetake = 0;
	public static int TimeConstraint = 0;
	
	
	
	public static int workshopExamMark = 0;
	public static int isWorkshopShow = 0;
	
	public static String LastScore = null;
	
	public static String description = "";
	
	/**
	 * Status codes 0, 1 and 2 for start, continues and finish.
	 */
	public static int WORKSHOP_START = 0;
	public static int WORKSHOP_CONTINUES = 1;
	public static int WORKSHOP_FINISH = 2;
	
	public static int COUNT_TIME_BY_QUESTION = 0; //he is setting will limit countTime by each every question
	public static int COUNT_TIME_BY_EXAM = 1; 
	
	/**
	 * Cache of the stored question index; it may be stale until the get method reloads it.
	 */
	private static int workshopExam_QuestionNo = 0;
	
	/**
	 * Reads from storage every call, returning 0 when the key was never written.
	 */
	public static int getWorkshopExam_QuestionNo(Context c)
	{
		SharedPreferences setting = c.getSharedPreferences("Pref", Context.MODE_PRIVATE);
		workshopExam_QuestionNo = setting.getInt("workshopExam_QuestionNo", 0);
		return workshopExam_QuestionNo;
	}
	
	public static void setWorkshopExam_QuestionNo(int workshopExam_QuestionNo, Context c)
	{
		SharedPreferences setting = c.getSharedPreferences("Pref", Context.MODE_PRIVATE);
		// commit writes synchronously; its boolean result is ignored.
		setting.edit().putInt("workshopExam_QuestionNo", workshopExam_QuestionNo).commit();
		Workshop.workshopExam_QuestionNo = workshopExam_QuestionNo;
	}
	
	public static void resetWsExamQuestionNo(Context c){
		SharedPreferences setting = c.getSharedPreferences("Pref", Context.MODE_PRIVATE);
		setting.edit().putInt("workshopExam_QuestionNo", 0).commit();
		Workshop.workshopExam_QuestionNo = 0;
	}
	
	/**
	 * The null check lets this run even after questionList has been set to null.
	 */
	public static void resetQuestionList(){
		if (questionList != null)
			questionList.clear();
	}

	
	/**
	 * Stays null until assigned; the field and the inner class may share this name because Java
	 * keeps field and type names apart.
	 */
	public static HashMap<Integer, Integer> QuestionAnswerMap = null;
	
	/**
	 * Non-static inner class, so building one needs an enclosing Workshop instance.
	 */
	public class QuestionAnswerMap{
		private int qid = 0;
		private int oid = 0;

		public void setQid(int qid) {
			this.qid = qid;
		}

		public int getQid() {
			return qid;
		}

		public void setOid(int oid) {
			this.oid = oid;
		}

		public int getOid() {
			return oid;
		}
	}

}
