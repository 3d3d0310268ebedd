package com.inmobi.androidsdk.util;

/**
 * The server's answer to a successful request
 */
public final class AdResponse {
	private final String content;

	public AdResponse(String content) {
		this.content = content;
	}

	/**
	 * @return The ad markup for an ad request, the acknowledgement otherwise
	 */
	public String getContent() {
		return content;
	}
}
