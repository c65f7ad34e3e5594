/*
 * Persists the invitee list of one reservation in a file under the shared reservations cache
 * directory, with one file per reservation and per cached user. Reads pass the validated file text
 * from the FileCache base through invitesFromString; writes turn the list into text with
 * invitesToString and store it with writeDataWithHeaderToFile. Each invitee becomes one line
 * holding its ID, a comma and its phone numbers.
 */
package com.beldabex.android.cache;

import android.text.TextUtils;

import com.beldabex.android.data.Invitee;
import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A cache for a single reservation invites.
 * Specific for a given reservation and specific for a given user
 */
class ReservationInvitesCache extends FileCache {
	int mReservationID;
	
	ReservationInvitesCache(int reservationID) {
		mReservationID = reservationID;
	}
	
	@Override
	protected String getFileName() {
		int userId;
		User user = NetworkCalls.getUserInfoFromCache();
		if (user != null) {
			userId = user.identifier;
		} else {
			userId = -1;
		}
		// Reservation 12 with cached user 5 gives res_12_user_5; with no cached user, the same
		// reservation uses res_12_user_-1.
		return "res_" + mReservationID + "_user_" + userId;
	}
	
	@Override
	protected File getCacheFile() {
		return new File(ReservationsInvitesCache.getReservationsCacheDirectory(), this.getFileName());
	}

	@Override
	protected int getCurrentVersion() {
		return 1;
	}

	@Override
	protected long getDataExpirationLimit() {
		return -1;
	}

	/**
	 * Retrieves a file from the cache returning its proper data objectList
	 * @return The found objects of the cache file or an empty list if not found
	 */
	public List<Invitee> getCachedInvites() {	
		FileCacheData cacheData = this.getValidatedInfoFromCache();
		List<Invitee> result;
		if(cacheData != null){
			result = invitesFromString(cacheData.getData());
			
		} else {
			result = new ArrayList<Invitee>();
		}
		return result;
	}
	
	public boolean saveInvitesToCache(List<Invitee> invites) {
		String filesString = invitesToString(invites);
		return writeDataWithHeaderToFile(filesString);
	}
	
	public boolean addInvitesToCache(List<Invitee> invites){
		// Reads the whole stored list, appends the new invitees without checking for repeats and
		// rewrites the file.
		List<Invitee> allInvites = this.getCachedInvites();
		allInvites.addAll(invites);
		return this.saveInvitesToCache(allInvites);
	}
	
	private static String invitesToString(List<Invitee> invites) {
		StringBuilder invitesString = new StringBuilder();
		if (invites != null && !invites.isEmpty()) {
			for (Invitee invite : invites) {
				invitesString.append(invite.mID);
				invitesString.append(",");
				invitesString.append(invite.getPhoneNumbers());
				invitesString.append("\n");
			}
		}
		return invitesString.toString();
	}
	
	private static List<Invitee> invitesFromString(String invitesString) {
		List<Invitee> invites;
		if (!TextUtils.isEmpty(invitesString)) {
			String[] invitesStringArray = invitesString.split("\n");
			// Text made only of newlines splits into an empty array, which falls through to the
			// empty list below.
			if (invitesStringArray.length > 0) {
				invites = new ArrayList<Invitee>(invitesStringArray.length);
				
				for (String inviteString : invitesStringArray) {
					String[] invitee = inviteString.split(",");
					// A line with no comma has fewer than two fields and yields no invitee.
					if (invitee.length >= 2) {
						Invitee newInvitee = new Invitee();
						newInvitee.mID = invitee[0];
						// Only the second field becomes a phone number: a line a1,x,y keeps x and
						// drops y.
						newInvitee.mPhoneNumbers.add(invitee[1]);
						invites.add(newInvitee);
					}
				}
				return invites;
			}
		}
		invites = new ArrayList<Invitee>();
		return invites;
	}
}
