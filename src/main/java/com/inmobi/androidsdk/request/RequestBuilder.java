/*
 * Maps each RequestType to the form body that sendRequest posts. The two ad types send fixed
 * fields, device info adds the two storage sizes, and every other type reports a click.
 */
package com.inmobi.androidsdk.request;

import com.inmobi.androidsdk.util.AdRequestParams;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the form-encoded POST body of each type of request
 */
final class RequestBuilder {
	static String buildPostBody(AdRequestParams params, RequestType type) {
		switch (type) {
		case AdRequest:
			return "action=ad&format=banner";
		case AdRequest_Interstitial:
			return "action=ad&format=interstitial";
		case DeviceInfoUpload:
			return "action=deviceinfo&storage-internal=" + encode(params.getInternalStorage())
					+ "&storage-external=" + encode(params.getExternalStorage());
		default:
			return "action=click&ad=" + encode(params.adId);
		}
	}

	/**
	 * Form-encodes in UTF-8, so "15 GB" becomes "15+GB"; a null value throws, so a click needs
	 * adId set.
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
