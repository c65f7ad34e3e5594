/*
 * Represents a contact who can be invited, with phone numbers, selection flags and the view holder
 * for its list row. The natural ordering and the static helpers rank contacts by invited state,
 * whether the name is "weird", starring, and name without regard to case. sort can also move
 * contacts whose mID appears in a separate invited list to the front.
 */
package com.beldabex.android.data;

import android.text.TextUtils;

import com.beldabex.android.ui.adapters.InviteeViewHolder;
import com.beldabex.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Invitee implements Comparable<Invitee> {
    public String mID;
    public String mName;
    public ArrayList<String> mPhoneNumbers = new ArrayList<String>();
    public String mType;
    public Boolean mHasCover;
    public boolean mSelectable = true;
    public boolean mInvited;
    public boolean mStarred;
    public InviteeViewHolder mViewHolder;
    public Boolean mAlreadyFloated;

    public String getPhoneNumbers() {
        return StringUtils.join(mPhoneNumbers, ",");
    }

    /**
     * Contacts not yet invited sort before invited ones. Among invited contacts, non-weird names
     * come first, then alphabetical order. Among the rest, weird names come first, then starred
     * before unstarred, then alphabetical order.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public int compareTo(Invitee other) {
        if (mInvited && !other.mInvited) {
            return 1;
        }

        if (!mInvited && other.mInvited) {
            return -1;
        }

        if (mInvited) {
            return compareNamesAndWeirdness(this, other);
        }

        if (hasWeirdName() && !other.hasWeirdName()) {
            return -1;
        }

        if (!hasWeirdName() && other.hasWeirdName()) {
            return 1;
        }

        if (mStarred && !other.mStarred) {
            return -1;
        }

        if (!mStarred && other.mStarred) {
            return 1;
        }

        return compareNames(this, other);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public static int compareWeirdness(Invitee lhs, Invitee rhs) {
        boolean lhsIsWeird = hasWeirdName(lhs);
        boolean rhsIsWeird = hasWeirdName(rhs);

        if (lhsIsWeird && !rhsIsWeird) {
            return 1;
        }

        if (!lhsIsWeird && rhsIsWeird) {
            return -1;
        }

        return 0;
    }

    public boolean hasWeirdName() {
        return hasWeirdName(this);
    }

    /**
     * A name is weird when the invitee is null, the name is null or empty, or the first
     * character's code is below 65 or above 122.
     */
    public static boolean hasWeirdName(Invitee invitee) {
        return invitee == null || TextUtils.isEmpty(invitee.mName) || invitee.mName.charAt(0) < 65 || invitee.mName.charAt(0) > 122;
    }

    /**
     * Lowercases both names before comparing, so "bob" and "Bob" tie; both names must be non-null.
     */
    public static int compareNames(Invitee lhs, Invitee rhs) {
        return lhs.mName.toLowerCase().compareTo(rhs.mName.toLowerCase());
    }

    public static int compareNamesAndWeirdness(Invitee lhs, Invitee rhs) {
        int result = compareWeirdness(lhs, rhs);
        if (result == 0) {
            result = compareNames(lhs, rhs);
        }

        return result;
    }

    /**
     * With no invited list, this uses the natural ordering. Otherwise, invitees found in
     * invitedContacts come first, and compareTo orders contacts within each group. Each comparison
     * runs containsMatch twice, and each call is a linear scan of the invited list.
     */
    public static void sort(List<Invitee> invitees, final List<Invitee> invitedContacts) {
        if (invitedContacts == null || invitedContacts.isEmpty()) {
            Collections.sort(invitees);
            return;
        }

        Collections.sort(invitees, new Comparator<Invitee>() {
            public int compare(Invitee lhs, Invitee rhs) {
                boolean lhInvited = containsMatch(lhs, invitedContacts);
                boolean rhInvited = containsMatch(rhs, invitedContacts);

                if (lhInvited && !rhInvited) {
                    return -1;
                } else if (!lhInvited && rhInvited) {
                    return 1;
                }

                return lhs.compareTo(rhs);
            }
        });

    }

    /**
     * Matches by mID only, so a different object with the same ID counts as present; a null
     * invitee or a null list returns false.
     */
    public static boolean containsMatch(Invitee invitee, List<Invitee> list) {
        if (invitee == null || list == null) {
            return false;
        }

        for (Invitee listedInvitee : list) {
            if (listedInvitee.mID.equals(invitee.mID)) {
                return true;
            }
        }

        return false;
    }
}
