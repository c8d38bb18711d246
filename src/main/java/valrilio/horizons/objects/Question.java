package valrilio.horizons.objects;

import java.util.ArrayList;

/**
 * One exam question and its options. The static fields describe the current question set.
 */
public class Question {

	public static ArrayList<Question> questionList = new ArrayList<Question>();//questionlist
	public static boolean showExplanation = false;//whether showExplanation or not
	public static boolean forceRetry = false;//whether force retry or not
	public static int totalQuestionNo = 0;//total question number
	private int qid = 0;//question id
	private String title = "";//question title
	/**
	 * Unlike title, explanation has no default, so getExplanation returns null until set.
	 */
	private String explanation ;//explantion of certain question
	private ArrayList<Option> optList = new ArrayList<Option>();//Option list in every question
	private int optNumber = 0;
	
	
	public Question(){};

	public void setExplanation(String explanation) 
	{
		this.explanation = explanation;
	}
	public String getExplanation() 
	{
		return explanation;
	}

	public void setQid(int _qid){
		qid = _qid;
	}
	public int getQid(){
		return qid;
	}
	/**
	 * optNumber is set on its own and is not derived from optList's size.
	 */
	public void setOptNumber(int _OptNumber){
		optNumber = _OptNumber;
	}
	public int getOptNumber(){
		return optNumber;
	}
	public void setTitle(String _title){
		title = _title;
	}
	public String getTitle(){
		return title;
	}
	/**
	 * An empty list keeps the current options. A null list throws NullPointerException on size().
	 */
	public void setOptList(ArrayList<Option> _Options){
		if(_Options.size() > 0) optList = _Options;
	}
	public ArrayList<Option> getOptList(){
		return optList;
	}
	
}
