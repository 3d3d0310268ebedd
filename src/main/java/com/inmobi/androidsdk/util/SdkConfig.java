package com.inmobi.androidsdk.util;

/**
 * Settings shared by all requests
 */
public final class SdkConfig {
	public static boolean loggingEnabled;

	/**
	 * The ad server's address, e.g. http://127.0.0.1:8080; the system property inmobi.adserver
	 * gives the default
	 */
	public static String adServerUrl = System.getProperty("inmobi.adserver", "http://localhost:8080");
}
