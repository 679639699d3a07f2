package com.handmark.mpp.common;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the URL shortening service that short_url_host names for a short form of a link
 * (GET {short_url_host}/api-create.php?url=link; the answer's first line is the short link), on
 * the thread that runs it, and tells the listener the result on that same thread.
 */
public class ShortenUrl implements Runnable {
	private static final String TAG = "mpp:ShortenUrl";
	private static final String API = "/api-create.php?url=";
	/**
	 * The timeout is 30 seconds for connecting and again for reading, so one run can block for
	 * about a minute.
	 */
	private static final int TIMEOUT = 30000;

	public interface ShortenUrlListener {
		void onUrlReady(String url);

		void onUrlFailed();
	}

	private final String mUrl;
	private ShortenUrlListener mListener = null;

	public ShortenUrl(String url) {
		mUrl = url;
	}

	public void setUrlListener(ShortenUrlListener listener) {
		mListener = listener;
	}

	public void run() {
		String shortUrl = null;
		try {
			String host = Configuration.getShortUrlHost();
			StringBuilder sb = new StringBuilder();
			// A host that already starts with http or https is used unchanged.
			if (!host.startsWith("http")) {
				sb.append("http://");
			}
			sb.append(host).append(API).append(URLEncoder.encode(mUrl, "UTF-8"));
			Diagnostics.d(TAG, sb.toString());

			HttpURLConnection connection = (HttpURLConnection) new URL(sb.toString()).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line = reader.readLine();
				reader.close();
				// Only the first line counts, trimmed. A blank or missing line is treated as a
				// failure.
				if (line != null && line.trim().length() > 0) {
					shortUrl = line.trim();
				}
			}
			connection.disconnect();
		} catch (IOException e) {
			Diagnostics.e(TAG, e);
		}

		if (mListener != null) {
			if (shortUrl != null) {
				mListener.onUrlReady(shortUrl);
			} else {
				mListener.onUrlFailed();
			}
		}
	}
}
