package com.beldabex.android.data;

import java.util.List;

/**
 * Compares lists element by element, by index. SameComparable elements are compared with same(),
 * others with equals().
 */
public class SameHelper {

    /**
     * Two null lists are the same. A null list and a non-null one, or lists of different sizes,
     * are not.
     */
    public static boolean sameList(List<?> first, List<?> second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            Object a = first.get(i);
            Object b = second.get(i);
            if (a == null || b == null) {
                if (a != b) return false;
            } else if (a instanceof SameComparable) {
                if (!(b instanceof SameComparable) || !((SameComparable) a).same((SameComparable) b)) return false;
            } else if (!a.equals(b)) {
                return false;
            }
        }
        return true;
    }
}
