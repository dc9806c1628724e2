package com.sytatro.bestrecipes2.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Blocking loader of the JSON API: call it off the main thread. */
public class UrlLoader {

	public JSONObject loadUrlJSONObjectData(String url) throws Exception {
		return loadUrlJSONObjectData(url, null);
	}

	/** A GET, or with postData a POST of that form body; the answer parsed as a JSON object. */
	public JSONObject loadUrlJSONObjectData(String url, String postData) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(com.sytatro.bestrecipes.UrlLoader.localUrl(url)).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		try {
			if (postData != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(postData.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				content.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(content.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}
}
