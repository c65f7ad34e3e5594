/*
 * Persists the geofence list to a single file cache, one CoverGeofence per line in the
 * comma-separated form that CoverGeofence.toString produces. saveGeofencesToCache serializes the
 * list and writes it with the cache header. getCachedGeofences returns the parsed list only when
 * the cached data was updated since boot; otherwise it deletes the file.
 */
package com.beldabex.android.geofencing;

import android.text.TextUtils;

import com.beldabex.android.cache.FileCache;
import com.beldabex.android.cache.FileCacheData;

import java.util.ArrayList;
import java.util.List;

public class GeofenceCache extends FileCache {

	private static GeofenceCache sSelf;

	/**
	 * Lazily creates a single shared instance on the first call.
	 */
	public static GeofenceCache getInstance() {
		if (sSelf == null) {
			sSelf = new GeofenceCache();
		}
		return sSelf;
	}

	private GeofenceCache() {
		super();
	}

	@Override
	protected String getFileName() {
		return "geofences";
	}

	@Override
	protected int getCurrentVersion() {
		return 3;
	}

	@Override
	protected long getDataExpirationLimit() {
		return -1L;
	}

	public List<CoverGeofence> getCachedGeofences() {
		List<CoverGeofence> geofences = null;

		// A null result means no usable data: either validation found nothing or the data predates
		// the current boot. In the second case the file is removed so it is not read again.
		FileCacheData info = getValidatedInfoFromCache();
		if (info != null) {
			if (info.wasUpdatedSinceBoot()) {
				String data = info.getData();
				geofences = geofencesFromString(data);
			} else {
				deleteFile();
			}
		}
		return geofences;
	}

	public boolean saveGeofencesToCache(List<CoverGeofence> geofences) {
		String body = geofencesToString(geofences);
		return writeDataWithHeaderToFile(body);
	}

	private static String geofencesToString(List<CoverGeofence> geofences) {
		StringBuilder stringBuilder = new StringBuilder();
		// A null or empty list writes an empty body, and a null entry writes an empty line, which
		// parsing skips.
		if (geofences != null && !geofences.isEmpty()) {
			for (CoverGeofence geofence : geofences) {
				stringBuilder.append(geofenceToString(geofence) + "\n");
			}
		}
		return stringBuilder.toString();
	}

	private static String geofenceToString(CoverGeofence geofence) {
		return geofence != null ? geofence.toString() : "";
	}

	private static List<CoverGeofence> geofencesFromString(String string) {
		List<CoverGeofence> geofences = null;

		if (!TextUtils.isEmpty(string)) {
			String[] strings = string.split("\n");
			if (strings.length > 0) {
				geofences = new ArrayList<CoverGeofence>(strings.length);
				for (String geofenceString : strings) {
					CoverGeofence geofence = geofenceFromString(geofenceString);
					if (geofence != null) {
						geofences.add(geofence);
					}
				}
			}
		}

		return geofences;
	}

	private static CoverGeofence geofenceFromString(String string) {
		CoverGeofence geofence = null;
		if (!TextUtils.isEmpty(string)) {
			String[] strings = string.split(",");
			// toString ends with a comma and split drops the trailing empty field, leaving exactly
			// nine fields, e.g. "12,40.7,-74.0,75.0,false,true,false,true,false,". Shorter lines
			// yield null and are skipped.
			if (strings.length >= 9) {
				geofence = new CoverGeofence();
				int i = 0;
				String idString = strings[i++];
				if ("null".equals(idString)) {
					geofence.mID = -1;
				} else {
					geofence.mID = Integer.parseInt(idString);
				}
				geofence.mLatitude = Double.parseDouble(strings[i++]);
				geofence.mLongitude = Double.parseDouble(strings[i++]);
				geofence.mRadius = Float.parseFloat(strings[i++]);
				geofence.mClientGenerated = Boolean.parseBoolean(strings[i++]);
				geofence.mRefreshOnEnter = Boolean.parseBoolean(strings[i++]);
				geofence.mRefreshOnExit = Boolean.parseBoolean(strings[i++]);
				geofence.mNotifyOnEnter = Boolean.parseBoolean(strings[i++]);
				geofence.mNotifyOnExit = Boolean.parseBoolean(strings[i++]);
			}
		}
		return geofence;
	}
}
