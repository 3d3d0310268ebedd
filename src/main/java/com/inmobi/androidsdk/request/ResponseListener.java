package com.inmobi.androidsdk.request;

/** 
 * Response Listener Interface
 */
public interface ResponseListener {
	/**
	 * The results fetched from the request can be accessed through the 
	 * obj field
	 * @param status The status code of the request (0 if successful, 1 if error)
	 * @param obj A generic Object containing the response. It can be type cast to 
	 * an AdResponse or an AdErrorCode
	 */
	public void onResult(int status, Object obj);
}
