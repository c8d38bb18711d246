package valrilio.horizons.functions;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server calls. Every answer is read as one JSON object.
 */
public class getJSON {

	/**
	 * Set by LoginActivity with its timeouts. The 2-argument post and doGet use it too, or a new
	 * default client while it is null.
	 */
	public static HttpClient httpClient = null;

	/**
	 * POSTs params form-encoded in UTF-8.
	 */
	public static JSONObject postJSONObject(HttpClient client, String url,
			List<NameValuePair> params) throws IOException, JSONException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(client, post);
	}

	public static JSONObject postJSONObject(String url, List<NameValuePair> params)
			throws IOException, JSONException {
		return postJSONObject(httpClient, url, params);
	}

	public static JSONObject getJSONObject(HttpClient client, String url)
			throws IOException, JSONException {
		return execute(client, new HttpGet(url));
	}

	/**
	 * GETs one of the REST .json files. memberId and token go in the query as bi and bt when they
	 * are not null.
	 */
	public static JSONObject doGet(String url, String memberId, String token)
			throws IOException, JSONException {
		if (memberId != null)
			url += (url.contains("?") ? "&" : "?") + "bi=" + memberId;
		if (token != null)
			url += (url.contains("?") ? "&" : "?") + "bt=" + token;
		return execute(httpClient, new HttpGet(url));
	}

	/**
	 * {qid: oid} as a JSON object string, e.g. {"12":3,"13":-1}.
	 */
	public static String getJSONStringfromMap(HashMap<Integer, Integer> map) {
		return new Gson().toJson(map);
	}

	private static JSONObject execute(HttpClient client, HttpUriRequest request)
			throws IOException, JSONException {
		if (client == null)
			client = new DefaultHttpClient();
		String body;
		// A DefaultHttpClient holds a single connection, so the worker threads take turns on it.
		synchronized (client) {
			body = EntityUtils.toString(client.execute(request).getEntity(), "UTF-8");
		}
		return new JSONObject(body);
	}
}
