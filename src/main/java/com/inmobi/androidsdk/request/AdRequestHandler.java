/*
 * Sends an ad, device-info or click request for one site to the ad server over HTTP. request hands
 * the work to an AdRequestThread, which it starts at once. The static helpers build the URL from
 * SdkConfig.adServerUrl and the site, open a connection with the params' timeout, POST a form
 * body, and turn the status code into an AdResponse or a RequestException.
 */
package com.inmobi.androidsdk.request;

import com.inmobi.androidsdk.util.AdRequestParams;
import com.inmobi.androidsdk.util.AdResponse;
import com.inmobi.androidsdk.util.RequestException;
import com.inmobi.androidsdk.util.SdkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Handles the ad requests of one site
 */
public final class AdRequestHandler {
	/**
	 * Set once at construction and put into every request URL as the site query value.
	 */
	private final String siteId;

	public AdRequestHandler(String siteId) {
		this.siteId = siteId;
	}

	/**
	 * Makes the request on a new thread; the listener is called on that thread
	 */
	public void request(AdRequestParams params, RequestType type, ResponseListener listener) {
		new AdRequestThread(this, params, type, listener).start();
	}

	static String getAdServingUrl(AdRequestHandler handler, AdRequestParams params) {
		return SdkConfig.adServerUrl + "/?site=" + handler.siteId;
	}

	static HttpURLConnection openConnection(String url, AdRequestParams params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The same timeout bounds both connecting and each read.
		connection.setConnectTimeout(params.timeout);
		connection.setReadTimeout(params.timeout);
		return connection;
	}

	static void sendRequest(HttpURLConnection connection, String body) throws IOException {
		// Method, output flag and header must be set before getOutputStream, because that call
		// opens the connection and they can't be changed afterwards.
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	/**
	 * 204 is no fill, 400 an invalid request and any other code but 200 an internal error
	 */
	static AdResponse readResponse(AdRequestHandler handler, HttpURLConnection connection) throws IOException, RequestException {
		// The specific 204 and 400 checks must stay ahead of the general non-200 check; for
		// example, 404 gives "Server error 404" with code 200.
		int code = connection.getResponseCode();
		if (code == HttpURLConnection.HTTP_NO_CONTENT)
			throw new RequestException("No fill", 100);
		if (code == HttpURLConnection.HTTP_BAD_REQUEST)
			throw new RequestException("Invalid request", 300);
		if (code != HttpURLConnection.HTTP_OK)
			throw new RequestException("Server error " + code, 200);
		InputStream in = connection.getInputStream();
		// Only a 200 gets here, and the whole body is read at once and decoded as UTF-8.
		String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return new AdResponse(content);
	}
}
