package com.inmobi.androidsdk.request;

import android.util.Log;

import com.inmobi.androidsdk.AdErrorCode;
import com.inmobi.androidsdk.util.AdRequestParams;
import com.inmobi.androidsdk.util.AdResponse;
import com.inmobi.androidsdk.util.RequestException;
import com.inmobi.androidsdk.util.SdkConfig;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Class representing a single ad request thread
 */
final class AdRequestThread extends Thread {
	private AdRequestHandler adHandler;
	private final ResponseListener listener;
	private final RequestType requestType;
	private final AdRequestParams requestParams;

	/**
	 * Constructor
	 * 
	 * @param adHandler
	 *            The sdk object which is handling the ad request
	 * @param requestParams
	 *            The parameters to be sent in the request
	 * @param requestType
	 *            The type of request to be made
	 * @param listener
	 *            The listener which will handle the results
	 */
	AdRequestThread(AdRequestHandler adHandler,
			AdRequestParams requestParams, RequestType requestType,
			ResponseListener listener) {
		this.adHandler = adHandler;
		this.requestParams = requestParams;
		this.requestType = requestType;
		this.listener = listener;
	}

	/**
	 * Every path through run ends with exactly one onResult call, except a RequestException whose
	 * code is not 100, 200 or 300.
	 */
	@Override
	public final void run() {
		try {
			// Build and post the request
			String url = AdRequestHandler
					.getAdServingUrl(adHandler, requestParams);

			if (SdkConfig.loggingEnabled)
				Log.d("InMobiAndroidSDK_3.0.1", "Ad Serving URL: " + url);
			
			String request = RequestBuilder.buildPostBody(
					requestParams, requestType);
			// This logs the full post body even when SdkConfig.loggingEnabled is false.
			Log.v("InMobiAndroidSDK_3.0.1", request);
			
			// The connection is opened, sent and read in this order, and it uses the same params
			// that built the URL.
			HttpURLConnection connection = AdRequestHandler.openConnection(url, requestParams);
			AdRequestHandler.sendRequest(connection, request);
			// Build the response and notify the listener through an object.
			AdResponse response = AdRequestHandler.readResponse(adHandler, connection);
			// Status 0 carries an AdResponse; every failure below passes status 1 with an
			// AdErrorCode.
			listener.onResult(0, response);
		} catch (RequestException e) {
			if (SdkConfig.loggingEnabled)
				Log.d("InMobiAndroidSDK_3.0.1", "Exception Retriving Ad", e);
			// 100: No fill
			// 200: Internal error
			// 300: Invalid request
			switch (e.getStatusCode()) {
			case (100):
			    listener.onResult(1, AdErrorCode.NO_FILL);
			    break;
			case (200):
                listener.onResult(1, AdErrorCode.INTERNAL_ERROR);
                break;
			case (300):
                listener.onResult(1, AdErrorCode.INVALID_REQUEST);
                break;
			}
			
		} catch (IOException e) {
			if (SdkConfig.loggingEnabled)
				Log.d("InMobiAndroidSDK_3.0.1", "Exception Retriving Ad", e);

			listener.onResult(1, AdErrorCode.NETWORK_ERROR);
		} catch (Exception e) {
			if (SdkConfig.loggingEnabled)
				Log.d("InMobiAndroidSDK_3.0.1", "Exception Retriving Ad", e);

			listener.onResult(1, AdErrorCode.INTERNAL_ERROR);
		}
	}
}
