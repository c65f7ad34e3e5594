/*
 * Keeps a timestamped debug log of geofencing events in a file cache and can export it through a
 * share chooser. Only when GeofenceManager.DEBUGGING is set, appendToLog reads the whole log,
 * appends one line, echoes the message to Logcat and rewrites the file. share copies the file to a
 * public location and sends it. Both run under the same static lock, so an append cannot
 * interleave with the copy and delete.
 */
package com.beldabex.android.geofencing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beldabex.android.cache.FileCache;
import com.beldabex.android.cache.FileCacheData;
import com.beldabex.android.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GeofenceLog extends FileCache {

	private static GeofenceLog sSelf;
	private static final Object sSyncLock = new Object();

	public static GeofenceLog getInstance() {
		if (sSelf == null) {
			sSelf = new GeofenceLog();
		}
		return sSelf;
	}

	private GeofenceLog() {
		super();
	}

	@Override
	protected String getFileName() {
		return "geofences_log";
	}

	@Override
	protected int getCurrentVersion() {
		return 10;
	}

	@Override
	protected long getDataExpirationLimit() {
		return -1L;
	}

	public static void log(String message) {
		getInstance().appendToLog(message);
	}

	public void appendToLog(String message) {
		if (GeofenceManager.DEBUGGING) {
			synchronized (sSyncLock) {
				SimpleDateFormat sdfInternational = new SimpleDateFormat("MM/dd HH'∙'mm'∙'ss'∙'SSS");
				String logData = "";
				// Each append rereads and rewrites the entire file, so its cost grows with the
				// log's length. When the cached data does not pass isValid, the log restarts
				// empty.
				FileCacheData info = getValidatedInfoFromCache();
				if (info != null) {
					if (info.isValid(getCurrentVersion(), getDataExpirationLimit()))
						logData = info.getData();
				}
				String timestamp = sdfInternational.format(Calendar.getInstance().getTime());
				logData += timestamp + " ∙ " + message + "\n";
				Log.w("GeofenceLog", message);
				writeDataWithHeaderToFile(logData);
			}
		}
	}

	public void share(Context context) {
		synchronized (sSyncLock) {

			File cachedFile = getCacheFile();
			if (cachedFile.exists()) {
				File exportFile = FileUtils.openPublicFile("geofence_log_" + System.currentTimeMillis() + ".txt");
				boolean copySuccess = FileUtils.copyFile(cachedFile, exportFile);
				// The cached log is deleted only after a successful copy, so a failed copy keeps
				// it for the next share.
				if (copySuccess) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportFile));
					context.startActivity(Intent.createChooser(intent, "Share Geofence Log"));
					// delete the old file once it has been exported
					cachedFile.delete();
				}
			}
		}
	}

}
