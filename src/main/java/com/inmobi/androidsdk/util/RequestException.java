package com.inmobi.androidsdk.util;

/**
 * Exception class thrown when there is an error while making a request to the
 * server
 */
public final class RequestException extends Exception {
	
	/**
	 * With no explicit code this defaults to 300, which the request thread maps to an invalid
	 * request.
	 */
	private int statusCode = 300;
    
    public RequestException(String message,int code) {
        super(message);
        statusCode = code;
    }

    public RequestException(String message, Exception nestedException) {
        super(message, nestedException);
        // A wrapped exception is always given 200, which the request thread reports as an internal
        // error.
        statusCode = 200;
    }
    
    public final int getStatusCode(){
    	return statusCode;
    }
}
