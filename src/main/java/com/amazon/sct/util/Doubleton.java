/*
 * A read-only Set of exactly two stored values, kept in order. AbstractSet derives contains,
 * equals and hashCode from this iterator, and mutators inherited from the abstract collection
 * classes throw UnsupportedOperationException. Equal or null values are not merged, so size stays
 * 2 either way.
 */
package com.amazon.sct.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set view of exactly two values
 */
public class Doubleton<E> extends AbstractSet<E> {
    private final E first;
    private final E second;

    public Doubleton(E first, E second) {
        this.first = first;
        this.second = second;
    }

    public Doubleton(Collection<E> twoElements) {
        // Any size other than two is rejected before conversion.
        if (twoElements.size() != 2) {
            throw new UnsupportedOperationException("twoElements collection must contain exactly two elements");
        }
        // The collection's toArray order decides which element becomes first.
        E[] array = (E[]) twoElements.toArray(new Object[2]);
        this.first = array[0];
        this.second = array[1];
    }

    public E getFirst() {
        return first;
    }

    public E getSecond() {
        return second;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // Counts 0, 1, 2: the first next() returns first, the second returns second, and any
            // further call throws NoSuchElementException.
            private int position = 0;
            @Override
            public boolean hasNext() {
                return position < 2;
            }

            @Override
            public E next() {
                if (position == 0) {
                    position = 1;
                    return first;
                }

                if (position == 1) {
                    position = 2;
                    return second;
                }

                throw new NoSuchElementException();
            }
        };
    }

    @Override
    public int size() {
        return 2;
    }
}
