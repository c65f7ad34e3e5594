package com.beldabex.android.cache;

import android.util.SparseArray;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.data.Invitation;
import com.beldabex.android.data.Invitee;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the invites cache and the removed invites cache of each reservation
 * and cleans up old files of the reservations cache folder.
 */
public class ReservationsInvitesCache {
	private static ReservationsInvitesCache sSelf;
	private SparseArray<ReservationInvitesCache> mInvitesCache;
	private SparseArray<ReservationInvitesRemovedCache> mInvitesRemovedCache;
	
	private ReservationsInvitesCache() {
		mInvitesCache = new SparseArray<ReservationInvitesCache>();
		mInvitesRemovedCache = new SparseArray<ReservationInvitesRemovedCache>();
	}
	
	/**
	 * Created on first use. This single instance keeps the per-reservation cache objects.
	 */
	public static ReservationsInvitesCache getInstance() {
		if (sSelf == null) {
			sSelf = new ReservationsInvitesCache();
		}
		return sSelf;
	}
	
	static File getReservationsCacheDirectory() {
		File result = new File(CoverApplication.getContext().getCacheDir(), "reservations");
		// Called on every lookup so the directory exists before any file is written. The result is
		// ignored because it is false when the directory already exists.
		result.mkdirs();
		return result;
	}
	
	private ReservationInvitesCache getReservationInviteCache(int reservationID){
		// One cache object per reservation id is kept in memory and reused.
		ReservationInvitesCache cache = mInvitesCache.get(reservationID);
		if (cache == null) {
			cache = new ReservationInvitesCache(reservationID);
			mInvitesCache.put(reservationID, cache);
		}
		return cache;
	}
	
	public List<Invitee> getInvitesForReservation(int reservationID) {
		ReservationInvitesCache cache = getReservationInviteCache(reservationID);
		return cache.getCachedInvites();
	}
	
	public void saveInvitesForReservation(int reservationID, List<Invitee> invites) {
		ReservationInvitesCache cache = getReservationInviteCache(reservationID);
		// This appends to the cached invites instead of replacing them.
		cache.addInvitesToCache(invites);
	}

	/**
	 * Retrieves the removed invitations cache for the given parameters or sets a new one and returns it.
	 * @param reservationID - the reservation id of the removed file to be retrieved or created
	 * @return the removed invitations cache of the reservation
     */
	private ReservationInvitesRemovedCache getReservationInvitesRemovedCache(int reservationID){
		ReservationInvitesRemovedCache cache = mInvitesRemovedCache.get(reservationID);
		if (cache == null) {
			cache = new ReservationInvitesRemovedCache(reservationID);
			mInvitesRemovedCache.put(reservationID, cache);
		}
		return cache;
	}

	/**
	 * Returns the invitations removed for a given reservation
	 * @param reservationID - the reservation id of the removed invitations file to obtain
	 * @return A list of found invitations removed
     */
	public List<Invitation> getRemovedInvitesForReservation(int reservationID) {
		ReservationInvitesRemovedCache cache = getReservationInvitesRemovedCache(reservationID);
		return cache.getRemovedInvites();
	}

	/**
	 * Add a new invitation removed locally to the cache for the given reservation
	 * @param reservationID - the reservation id where to save the invite removed
	 * @param invitation - a new invitation to be saved in the local cache
     */
	public void saveRemovedInviteForReservation(int reservationID, Invitation invitation) {
		// Wraps the single invitation in a list so it goes through the same append path.
		List<Invitation> invitations = new ArrayList<Invitation>();
		invitations.add(invitation);
		saveRemovedInvitesForReservation(reservationID, invitations);
	}

	/**
	 * Adds new invitations that have been removed to the cache of the given reservation.
	 * @param reservationID - reservation id where to save them
	 * @param invitations - new invitations to be added
     */
	public void saveRemovedInvitesForReservation(int reservationID, List<Invitation> invitations){
		ReservationInvitesRemovedCache cache = getReservationInvitesRemovedCache(reservationID);
		cache.addRempvedInvitesToCache(invitations);
	}

	/**
	 * Removes all the cached files that are older than two days from the cache folder
	 */
	public void cleanUp() {
		File cacheDir = getReservationsCacheDirectory();
		File[] files = cacheDir.listFiles();
		for (File file : files) {
			// 172800000 ms is 2 × 24 × 3600 × 1000, two days, counted from the file's last
			// modification.
			if (System.currentTimeMillis() - file.lastModified() > 172800000L) {
				file.delete();
			}
		}
	}

	/**
	 * Resets the invites caches kept in memory.
     */
	public void resetUser() {
		// Only the invites map is cleared. The removed-invites map and the files on disk stay as
		// they are.
		mInvitesCache.clear();
	}

}
