/*
 * Checks GetQuestionAction.setQuestionList against a JSON question array in which the questions
 * have different option counts, four for the first and two for the second. The test confirms that
 * the call answers false and leaves Workshop.questionList as the same list object it was before.
 */
package valrilio.horizons.functions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valrilio.horizons.objects.Question;
import valrilio.horizons.objects.Workshop;

@RunWith(RobolectricTestRunner.class)
public class GetQuestionActionTest {

	/**
	 * Builds one question's JSON; option ids are qid * 10 + i, so question(2, 2) has options 21
	 * and 22 titled o1 and o2.
	 */
	private static String question(int qid, int options) {
		StringBuilder opts = new StringBuilder();
		for (int i = 1; i <= options; i++)
			opts.append(i > 1 ? "," : "").append("{\"oid\":").append(qid * 10 + i).append(",\"title\":\"o").append(i).append("\"}");
		return "{\"qid\":" + qid + ",\"title\":\"q" + qid + "\",\"optList\":[" + opts + "]}";
	}

	@Test
	public void aQuestionWithTwoOptionsKeepsTheOldList() throws Exception {
		ArrayList<Question> old = new ArrayList<Question>();
		Workshop.questionList = old;
		// The first question has four options and the second has two.
		assertFalse(GetQuestionAction.setQuestionList(new JSONArray("[" + question(1, 4) + "," + question(2, 2) + "]")));
		assertSame(old, Workshop.questionList);
	}
}
