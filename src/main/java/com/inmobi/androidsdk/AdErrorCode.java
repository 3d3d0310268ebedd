package com.inmobi.androidsdk;

/**
 * Error codes a ResponseListener gets with status 1
 */
public enum AdErrorCode {
	NO_FILL,
	INTERNAL_ERROR,
	INVALID_REQUEST,
	NETWORK_ERROR
}
