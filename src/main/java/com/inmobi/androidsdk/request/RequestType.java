package com.inmobi.androidsdk.request;

/**
 * Enum to specify the different types of request
 */
public enum RequestType {
	/**
	 * AdRequestThread passes these values to RequestBuilder.buildPostBody when it builds a
	 * request.
	 */
	AdRequest,
	AdRequest_Interstitial,
	DeviceInfoUpload,
	AdClick
}
