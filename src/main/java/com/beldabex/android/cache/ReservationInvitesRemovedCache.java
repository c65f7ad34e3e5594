/*
 * Persists the IDs of invitations removed from one reservation in a per-reservation, per-user file
 * beside the invites file in the reservations cache directory. Reads parse the validated file text
 * with invitationsFromString; writes join the IDs with invitationsToString and store them through
 * writeDataWithHeaderToFile. The file holds one integer ID per line and nothing else.
 */
package com.beldabex.android.cache;

import android.text.TextUtils;

import com.beldabex.android.data.Invitation;
import com.beldabex.android.data.User;
import com.beldabex.android.network.NetworkCalls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A cache for reservation removed invites.
 * Specific for a given reservation and specific for a given user
 */
class ReservationInvitesRemovedCache extends FileCache {

	int mReservationID;

	ReservationInvitesRemovedCache(int reservationID) {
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
		// Reservation 12 with cached user 5 gives res_12_user_5_invites_removed, so the name
		// differs from the invites file of the same reservation and user.
		return "res_" + mReservationID + "_user_" + userId + "_invites_removed";
	}

	@Override
	protected File getCacheFile() {
		return new File(ReservationsInvitesCache.getReservationsCacheDirectory(), this.getFileName());
	}

	@Override
	protected int getCurrentVersion() {
		return 3;
	}

	@Override
	protected long getDataExpirationLimit() {
		return -1;
	}

	/**
	 * Retrieves the removed invites cached files from the cache returning its
	 * proper data objectList
	 *
	 * @return The found objects of the cache file or an empty list if not found
	 */
	public List<Invitation> getRemovedInvites() {
		FileCacheData cacheData = this.getValidatedInfoFromCache();
		List<Invitation> result;
		if (cacheData != null) {
			result = invitationsFromString(cacheData.getData());
		} else {
			result = new ArrayList<Invitation>();
		}
		return result;
	}

	public boolean saveRemovedInvitesToCache(List<Invitation> invites) {
		String filesString = invitationsToString(invites);
		return writeDataWithHeaderToFile(filesString);
	}

	public boolean addRempvedInvitesToCache(List<Invitation> invites) {
		// Loads all removed IDs already stored, appends the new ones, repeats included, and
		// rewrites the whole file.
		List<Invitation> allInvites = this.getRemovedInvites();
		allInvites.addAll(invites);
		return this.saveRemovedInvitesToCache(allInvites);
	}

	private static String invitationsToString(List<Invitation> invitations) {
		StringBuilder invitationsString = new StringBuilder();
		if (invitations != null && !invitations.isEmpty()) {
			for (Invitation invitation : invitations) {
				invitationsString.append(invitation.mID);
				invitationsString.append("\n");
			}
		}
		return invitationsString.toString();
	}

	private static List<Invitation> invitationsFromString(String invitesString) {
		List<Invitation> invitations;
		if (!TextUtils.isEmpty(invitesString)) {
			// Text of only newlines splits into an empty array and falls through to the empty
			// list.
			String[] invitesStringArray = invitesString.split("\n");
			if (invitesStringArray.length > 0) {
				invitations = new ArrayList<Invitation>(invitesStringArray.length);

				for (String inviteString : invitesStringArray) {
					Invitation newInvitation = new Invitation();
					try {
						// Integer.valueOf throws on any entry that is not a plain decimal integer,
						// including the blank entry between two consecutive newlines. Such entries
						// are skipped, so text holding 7, an empty line and 9 yields two
						// invitations.
						newInvitation.mID = Integer.valueOf(inviteString);
						invitations.add(newInvitation);
					} catch (NumberFormatException e) {
						// DO NOT ADD INVITATION
						e.printStackTrace();
					}
				}
				return invitations;
			}
		}
		invitations = new ArrayList<Invitation>();
		return invitations;
	}
}
