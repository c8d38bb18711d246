/*
 * Builds Question objects with their Option lists from a JSON array and installs them as
 * Workshop.questionList, with Workshop.Ws_question_number set to the count. The list is replaced
 * only when every question parses; otherwise the previous list stays.
 */
package valrilio.horizons.functions;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import valrilio.horizons.objects.Option;
import valrilio.horizons.objects.Question;
import valrilio.horizons.objects.Workshop;

public class GetQuestionAction {
	
	public static boolean setQuestionList(JSONArray questionJSONArray) throws JSONException{
		
		// Stays false for an empty array and for any question with two or fewer options; in both
		// cases Workshop is left untouched.
		boolean success = false;
		
		if(questionJSONArray.length() > 0){

			ArrayList<Question> tempquestionList = new ArrayList<Question>();
						
			for(int i = 0 ; i<questionJSONArray.length() ; i++){
				Question q = new Question();
				ArrayList<Option> optList = new ArrayList<Option>();
				// A question without optList, or an option without oid or title, throws
				// JSONException to the caller.
				JSONArray optJSONArray = questionJSONArray.getJSONObject(i).getJSONArray("optList");
				
				// One short question aborts the whole load, even after earlier questions were
				// built into the temporary list.
				if(optJSONArray.length() <= 2)
				{
					return success;
				}
				else
				{
					for(int j = 0 ; j<optJSONArray.length() ; j++)
					{
						Option o = new Option();
						
						o.setOid(optJSONArray.getJSONObject(j).getInt("oid"));
						Log.i("Oid",""+optJSONArray.getJSONObject(j).getInt("oid"));
						o.setOptTitle(optJSONArray.getJSONObject(j).getString("title"));
						optList.add(o);
					}
										
					q.setOptList(optList);
					
					// Lists of two or fewer options returned above, so this matches only three
					// options; four or more all set 4, so for example 5 options gives optNumber 4.
					if(optList.size() >= 2 && optList.size() <= 3)
					{
						q.setOptNumber(optList.size());
					}
					else
					{
						q.setOptNumber(4);
					}
					
					q.setQid(questionJSONArray.getJSONObject(i).getInt("qid"));
					q.setTitle(questionJSONArray.getJSONObject(i).getString("title"));
					tempquestionList.add(q);
				}
			}
			
			Workshop.questionList = tempquestionList;			
			Workshop.Ws_question_number = Workshop.questionList.size();
			success = true;
		}
		
		return success;
	}

}
