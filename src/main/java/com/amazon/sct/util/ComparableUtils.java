/*
 * Null-aware comparison and equality helpers. compareNullsFirst orders null before any value and
 * compareNullsLast after, with both nulls equal. The sequence comparisons are lexicographic:
 * elements are compared pairwise with compareNullsFirst, the first non-zero result wins, and when
 * one sequence is a prefix of the other the shorter sorts first. For example [a, b] against [a, b,
 * c] gives -1, and [null, x] against [a] gives -1.
 */
package com.amazon.sct.util;

import java.util.Iterator;

public final class ComparableUtils {

    private ComparableUtils() {

    }

    public static <T extends Comparable<T>> int compareNullsFirst(T first, T second) {
        if (first == null) {
            return second == null ? 0 : -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareTo(second);
    }

    public static int compareNullsFirst(String first, String second, boolean caseInsensitive) {
        if (first == null) {
            return second == null ? 0 : -1;
        }
        if (second == null) {
            return 1;
        }
        if (caseInsensitive) {
            // compareToIgnoreCase folds case per character, so "abc" and "ABC" compare as 0.
            return first.compareToIgnoreCase(second);
        }
        return first.compareTo(second);
    }

    public static <T extends Comparable<T>> int compareNullsLast(T first, T second) {
        // A non-null first value sorts before a null second, so nulls end up last.
        if (second == null) {
            return first == null ? 0 : -1;
        }
        if (first == null) {
            return 1;
        }
        return first.compareTo(second);
    }

    /**
     * Only nullness is checked: -1 whenever first is null, otherwise 1 if second is null,
     * otherwise 0.
     */
    public static int compareNulls(Object first, Object second) {
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 1;
        }
        return 0;
    }

    public static <E extends Comparable<E>> int compareSequencesNullsFirst(E[] sequence1, E[] sequence2) {
        if (sequence1 == null) {
            return sequence2 == null ? 0 : -1;
        }
        if (sequence2 == null) {
            return 1;
        }

        // An array compared with itself returns 0 without scanning.
        if (sequence1 == sequence2) {
            return 0;
        }

        int aLength = sequence1.length;
        int bLength = sequence2.length;
        int commonLength = Math.min(aLength, bLength);
        for (int i = 0; i < commonLength; ++i) {
            int chunkResult = compareNullsFirst(sequence1[i], sequence2[i]);

            if (chunkResult != 0) {
                return chunkResult;
            }
        }

        // All shared positions were equal, so the longer sequence sorts after.
        if (aLength > commonLength) {
            return 1;
        } else if (bLength > commonLength) {
            return -1;
        }

        return 0;
    }

    public static <E extends Comparable<E>> int compareSequencesNullsFirst(Iterable<E> sequence1, Iterable<E> sequence2) {
        if (sequence1 == null) {
            return sequence2 == null ? 0 : -1;
        }
        if (sequence2 == null) {
            return 1;
        }

        if (sequence1 == sequence2) {
            return 0;
        }

        Iterator<E> iterA = sequence1.iterator();
        Iterator<E> iterB = sequence2.iterator();

        while (iterA.hasNext() && iterB.hasNext()) {
            int chunkResult = compareNullsFirst(iterA.next(), iterB.next());

            if (chunkResult != 0) {
                return chunkResult;
            }
        }

        // Only one iterator can still have elements here, since the loop stopped when either ran
        // out.
        if (iterA.hasNext()) {
            return 1;
        } else if (iterB.hasNext()) {
            return -1;
        }

        return 0;
    }

    /**
     * Two nulls are equal; a null and a non-null never are.
     */
    public static boolean equals(String first, String second, boolean caseInsensitive) {
        if (first == null) {
            return second == null;
        }
        if (second == null) {
            return false;
        }
        if (caseInsensitive) {
            return first.equalsIgnoreCase(second);
        }
        return first.equals(second);
    }

}
