/*
 * Runs one HTTP request on the AsyncTask background thread. It reports to its listener either the
 * response stream with the caller's connectionId or the exception.
 */
package com.zalnevio.jokeroo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

import android.os.AsyncTask;

/**
 * Sends one GET or POST request to the URL given to execute and hands the response body to the
 * listener, from the background thread. POST parameters are NameValuePairs sent as a form body.
 */
public class HTTPRequestAsyncTask extends AsyncTask<String, Void, Void> {
	private HTTPRequestListener listener;
	private String method;
	private List<?> params;
	private int connectionId;

	public HTTPRequestAsyncTask(HTTPRequestListener listener, String method, List<?> params, int connectionId) {
		this.listener = listener;
		this.method = method;
		this.params = params;
		this.connectionId = connectionId;
	}

	@Override
	protected Void doInBackground(String... urls) {
		try {
			// Keep the session cookies of every request, as the upload service does
			CookieHandler.setDefault(CookieManagerFactory.getInstance());
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setRequestMethod(method);
			if ("POST".equals(method)) {
				StringBuilder body = new StringBuilder();
				// Builds name=value pairs joined by &, both URL-encoded as UTF-8, and sends a null
				// value as empty: (q, "a b") and (x, null) give q=a+b&x=. An element that is not a
				// NameValuePair throws ClassCastException, which reaches onHTTPRequestError.
				for (Object o : params) {
					NameValuePair pair = (NameValuePair) o;
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// For a 4xx or 5xx status, getInputStream throws, so such answers arrive as errors. On
			// success the open stream is passed on, and the listener must read and close it.
			InputStream stream = connection.getInputStream();
			listener.onHTTPRequestComplete(stream, connectionId);
		} catch (Exception e) {
			Utility.log("Request failed: " + e);
			listener.onHTTPRequestError(e);
		}
		return null;
	}
}
