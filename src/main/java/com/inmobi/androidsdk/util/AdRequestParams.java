package com.inmobi.androidsdk.util;

/**
 * The values sent with one request
 */
public final class AdRequestParams {
	/**
	 * Connect and read timeout in milliseconds
	 */
	public int timeout = 60000;

	/**
	 * The ad a click is reported for
	 */
	public String adId;

	/**
	 * @return The size of the internal storage, e.g. 15 GB
	 */
	public String getInternalStorage() {
		return StorageUtils.formatByteSize(StorageUtils.getInternalStorageTotal());
	}

	/**
	 * @return The size of the external storage, or -1 B if it is not mounted
	 */
	public String getExternalStorage() {
		return StorageUtils.formatByteSize(StorageUtils.getExternalStorageTotal());
	}
}
