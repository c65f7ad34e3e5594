package com.beldabex.android.cache;

import com.beldabex.android.CoverApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A cache kept in one file. The file starts with a header line, "version timestamp", written by
 * writeDataWithHeaderToFile; the data follows it. Data of another version, or older than the
 * expiration limit, is not returned.
 */
public abstract class FileCache {
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	protected abstract String getFileName();

	protected abstract int getCurrentVersion();

	/**
	 * In milliseconds. -1 never expires.
	 */
	protected abstract long getDataExpirationLimit();

	protected File getCacheFile() {
		return new File(CoverApplication.getContext().getCacheDir(), getFileName());
	}

	/**
	 * Null when the file is missing, can't be read or parsed, or its data is not valid.
	 */
	protected synchronized FileCacheData getValidatedInfoFromCache() {
		File file = getCacheFile();
		if (!file.exists()) {
			return null;
		}
		String contents;
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
				contents = new String(bytes.toByteArray(), UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		int headerEnd = contents.indexOf('\n');
		if (headerEnd < 0) {
			return null;
		}
		String[] header = contents.substring(0, headerEnd).split(" ");
		FileCacheData data;
		try {
			data = new FileCacheData(Integer.parseInt(header[0]), Long.parseLong(header[1]), contents.substring(headerEnd + 1));
		} catch (RuntimeException e) {
			// a malformed header reads as no cache
			return null;
		}
		return data.isValid(getCurrentVersion(), getDataExpirationLimit()) ? data : null;
	}

	/**
	 * Replaces the file with a header of the current version and time, followed by the data.
	 */
	protected synchronized boolean writeDataWithHeaderToFile(String data) {
		File file = getCacheFile();
		String contents = getCurrentVersion() + " " + System.currentTimeMillis() + "\n" + (data != null ? data : "");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(contents.getBytes(UTF_8));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	protected synchronized boolean deleteFile() {
		return getCacheFile().delete();
	}

	public void clear() {
		deleteFile();
	}
}
