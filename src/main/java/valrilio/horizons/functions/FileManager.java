package valrilio.horizons.functions;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileManager {

	/**
	 * Uploads params as text fields and files as file fields, each named by its map key, in one
	 * multipart/form-data POST. Returns the response text.
	 */
	public static String post(String url, Map<String, String> params, Map<String, File> files)
			throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (Map.Entry<String, String> param : params.entrySet())
			builder.addTextBody(param.getKey(), param.getValue(),
					ContentType.create("text/plain", "UTF-8"));
		for (Map.Entry<String, File> file : files.entrySet())
			builder.addBinaryBody(file.getKey(), file.getValue());
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
	}

	/**
	 * Downloads url into Link.cacheFile/audio/fileName, where Media.playAudio reads it, and
	 * returns when the file is complete. A failure is only logged.
	 */
	public static void DownloadFromUrl(String url, String fileName) {
		File dir = new File(Link.cacheFile + File.separator + "audio");
		dir.mkdirs();
		try {
			InputStream in = new URL(url).openStream();
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (IOException e) {
			Log.e("DownloadFromUrl", e.toString());
		}
	}
}
