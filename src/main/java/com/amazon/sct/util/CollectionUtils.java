/*
 * Static helpers for pairing two collections, deep-copying cloneable items and building hash sets.
 * The pairing methods walk source and target in lockstep on the calling thread, driven by the
 * source. A shorter target is padded with null, and extra target elements are never visited. For
 * example, source [a, b, c] with target [x] yields the pairs (a, x), (b, null), (c, null).
 */
package com.amazon.sct.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Stream;

public final class CollectionUtils {
    private CollectionUtils() { }

    public static <T, U> void parallelIteration(Collection<T> source, Collection<U> target, BiConsumer<T, U> biConsumer) {
        Iterator<T> sourceIt = source.iterator();
        Iterator<U> targetIt = target.iterator();

        while (sourceIt.hasNext()) {
            T tsource = sourceIt.next();
            U utarget = targetIt.hasNext() ? targetIt.next() : null;

            biConsumer.accept(tsource, utarget);
        }
    }

    public static <T, U> Stream<U> parallelIterationToStream(Collection<T> source, Collection<T> target, BiFunction<T, T, U> biFunction) {
        Iterator<T> sourceIt = source.iterator();
        Iterator<T> targetIt = target.iterator();

        // Every result is computed and buffered before the stream is returned, so biFunction runs
        // eagerly for all pairs, not lazily on stream consumption.
        Stream.Builder<U> streamBuilder = Stream.builder();

        while (sourceIt.hasNext()) {
            T sourceT = sourceIt.next();
            T targetT = targetIt.hasNext() ? targetIt.next() : null;

            U elementU = biFunction.apply(sourceT, targetT);
            streamBuilder.add(elementU);
        }

        return streamBuilder.build();
    }

    /**
     * Each source item is copied through its own clone() and appended to the caller's target,
     * which is returned so the call can be chained; the target's add rules decide duplicates and
     * order.
     */
    public static <I extends Cloneable<I>, S extends Collection<I>, T extends Collection<I>> T cloneCollectionItems(S sourceCollection, T targetCollection) {
        for (I item : sourceCollection) {
            targetCollection.add(item.clone());
        }
        return targetCollection;
    }

    public static <I extends Cloneable<I>> ArrayList<I> cloneListItems(List<I> sourceList) {
        // The list is presized to the source size, so appending the clones needs no regrowth.
        return cloneCollectionItems(sourceList, new ArrayList<>(sourceList.size()));
    }

    public static <T> HashSet<T> newHashSet(T... items) {
        HashSet<T> set = new HashSet<>();
        // A null varargs array gives an empty set; duplicate items collapse to one entry.
        if (items != null) {
            for (T item : items) {
                set.add(item);
            }
        }
        return set;
    }
}
