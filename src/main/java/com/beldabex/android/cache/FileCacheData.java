package com.beldabex.android.cache;

import android.os.SystemClock;

/**
 * The contents of a cache file: the version and write time from its header, and the data after it.
 */
public class FileCacheData {
	private int mVersion;
	private long mTimestamp;
	private String mData;

	FileCacheData(int version, long timestamp, String data) {
		mVersion = version;
		mTimestamp = timestamp;
		mData = data;
	}

	public String getData() {
		return mData;
	}

	/**
	 * True when the version matches and the data is no older than the limit. A negative limit
	 * never expires.
	 */
	public boolean isValid(int currentVersion, long expirationLimit) {
		return mVersion == currentVersion
				&& (expirationLimit < 0 || System.currentTimeMillis() - mTimestamp <= expirationLimit);
	}

	/**
	 * True when the data was written after the device last booted.
	 */
	public boolean wasUpdatedSinceBoot() {
		return mTimestamp > System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}
}
