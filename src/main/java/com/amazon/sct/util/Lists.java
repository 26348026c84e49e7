package com.amazon.sct.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiPredicate;

public final class Lists {

    private Lists() {

    }

    /**
     * Copies in iteration order into a new ArrayList that the caller may modify.
     */
    public static <E> List<E> fromIterable(final Iterable<E> enumerable) {
        final List<E> list = new ArrayList<E>();
        for (final E item : enumerable) {
            list.add(item);
        }

        return list;
    }

    /**
     * ArrayList and LinkedList are changed in place and returned, while any other list (for
     * example an immutable one) is copied first. Callers must use the returned list.
     */
    public static <E> List<E> addOrClone(final List<E> original, final E newItem) {
        if(original instanceof ArrayList || original instanceof LinkedList) {
            original.add(newItem);

        } else {
            final List<E> cloned = new ArrayList<>(original);
            cloned.add(newItem);
            return cloned;
        }

        return original;
    }

    /**
     Sort the given list in place using a topological sorting. Elements without
     dependencies on the remaining unsorted elements are moved to the sorted
     boundary by swapping.

     @param <T> the type of elements in the list
     @param list the list to sort
     @param dependsOn a test to determine the dependency between two elements
     */
    public static <T> void topologicalSort(List<? extends T> list, BiPredicate<? super T,? super T> dependsOn) {
        // Dependencies end up before their dependents. dependsOn(a, b) true means a must follow b.
        // A self dependency is ignored, and worst case is cubic in the list size.
        if(list.isEmpty()) {
            return;
        }

        int sortedBoundary = 0;
        int independentIndex;

        // Each pass places every element that has no dependency left among the unsorted ones. A
        // pass that places nothing means all remaining elements wait on each other.
        do {
            // mark, that nothing has been found yet in this pass
            independentIndex = -1;

            // iterate over all non sorted entries to add the ones without
            // further dependencies at the next sorted position
            outer:
            for(int i = sortedBoundary; i < list.size(); i++) {
                T item = list.get(i);

                // check if the current item depends on any of the non
                // sorted items in the list except itself
                for(int j = sortedBoundary; j < list.size(); j++) {

                    // skip if we are checking against the same element
                    if(i == j) {
                        continue;
                    }

                    // check if there is a dependency between the two elements
                    T possibleDependency = list.get(j);
                    if(dependsOn.test(item, possibleDependency)) {
                        continue outer;
                    }
                }

                // no dependencies found to non sorted items
                independentIndex = i;

                // move the found unsorted element to the next sorted place
                if(i > sortedBoundary) {
                    // Swapping does not keep the order of the unsorted elements. The element moved
                    // into position i is not revisited in this pass; the next pass picks it up.
                    Collections.swap(list, independentIndex, sortedBoundary);
                }

                // mark the next unsorted element at the sorted boundary
                sortedBoundary++;

                // are we finished?
                if(sortedBoundary == list.size()) {
                    return;
                }
            }
        } while(independentIndex >= 0);

        // sorting failed since all unsorted elements have dependencies
        throw new IllegalStateException("Collection contains elements "
                                        + "with cyclic dependencies.");
    }

}
