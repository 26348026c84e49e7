/*
 * A List that stores nothing when empty, the bare element for one item, and an Object[] with spare
 * capacity for two or more, with the mode chosen by the value of size. Mutators move between
 * modes: add on empty stores the element, add on a single item builds a two-slot array, and array
 * adds go through add0 and ensureArrayCapacity. Removals in array mode shift the tail down and
 * stay in array mode down to one element; at zero the old array stays in content until the next
 * add or clear replaces it. Every change bumps modCount, which both iterators capture at creation
 * and check in next().
 */
package com.amazon.sct.util;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class CompactList<E> extends AbstractList<E> implements List<E>, RandomAccess {
    private static final int EMPTY_SIZE = 0;
    /**
     * A negative sentinel cannot clash with any array length; size() maps it back to 1.
     */
    private static final int SINGLE_ITEM_SIZE = -1;
    private static final int MIN_ARRAY_CAPACITY = 2;
    private static final int ONE_BY_ONE_EXTENT_THRESHOLD = 4;
    /**
     * Caps how many slots ensureArrayCapacity adds in one growth step.
     */
    private static final int MAX_EXTENT = 128;

    /** Positive value for the array size, -1 for 1 item and 0 for empty */
    private int size;

    /** Either null when empty, a single item or an Object[] array */
    private Object content;

    public CompactList() {
        this(EMPTY_SIZE, null);
    }

    public CompactList(Collection<? extends E> collection) {
        this.size = collection.size();

        // Size 1 becomes the bare element (List.get(0) avoids making an iterator); two or more
        // take the toArray result, whose length equals size, so the first add already grows it.
        switch (size) {
        case EMPTY_SIZE:
            this.content = null;
            break;
        case 1:
            this.size = SINGLE_ITEM_SIZE;
            this.content = collection instanceof List ? ((List) collection).get(0) : collection.iterator().next();
            break;
        default:
            this.content = collection.toArray();
        }
    }

    /**
     * The caller must pass content that matches the mode encoded by size: null for 0, the element
     * for -1, an array otherwise.
     */
    private CompactList(int size, Object content) {
        this.size = size;
        this.content = content;
    }

    /**
     * Stores the given array itself, not a copy, and takes its full length as the size.
     */
    private CompactList(Object[] initialArray) {
        this.size = initialArray.length;
        this.content = initialArray;
    }

    public static <T> CompactList<T> of(T item) {
        return new CompactList<>(SINGLE_ITEM_SIZE, item);
    }

    public static <T> CompactList<T> of(T item0, T item1) {
        return new CompactList<>(2, new Object[] { item0, item1 });
    }

    public static <T> CompactList<T> of(T item0, T item1, T item2) {
        return new CompactList<>(3, new Object[] { item0, item1, item2 });
    }

    @SafeVarargs
    public static <T> CompactList<T> of(T... items) {
        // Zero or one argument falls to the empty or single-item mode; larger inputs are copied
        // into a fresh Object[] so later writes to the caller's array do not show in the list.
        switch (items.length) {
        case EMPTY_SIZE: return new CompactList<>();
        case 1: return of(items[0]);
        }
        Object[] array = new Object[items.length];
        System.arraycopy(items, 0, array, 0, items.length);
        return new CompactList<T>(items.length, array);
    }

    @Override
    public int size() {
        if (size == SINGLE_ITEM_SIZE) {
            return 1;
        }

        return size;
    }

    @Override
    public boolean isEmpty() {
        // Single mode (-1) is not empty, and an array emptied by removals also reads as size 0
        // here.
        return size == EMPTY_SIZE;
    }

    @Override
    public boolean contains(Object obj) {
        switch (size) {
        case SINGLE_ITEM_SIZE:
            return Objects.equals(content, obj);
        case EMPTY_SIZE:
            return false;
        default:
            Object[] array = (Object[]) content;
            // The loop stops at size, not array length, because slots past size are spare
            // capacity.
            for (int i = 0; i < size; i++) {
                if (Objects.equals(array[i], obj)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public Iterator<E> iterator() {
        switch (size) {
        case SINGLE_ITEM_SIZE:
            return new SingleItemIterator<E>();
        case EMPTY_SIZE:
            return Collections.emptyIterator();
        default:
            return new ArrayIterator<E>();
        }
    }

    @Override
    public Object[] toArray() {
        switch (size) {
        case SINGLE_ITEM_SIZE:
            return new Object[] { content };
        case EMPTY_SIZE:
            return new Object[EMPTY_SIZE];
        default:
            return Arrays.copyOf((Object[]) content, size);
        }
    }

    @Override
    public <T> T[] toArray(T[] arr) {
        switch (size) {
        case SINGLE_ITEM_SIZE: {
            if (arr.length == 0) {
                // With no room in the caller's array, a length-1 array of its component type is
                // created by reflection.
                T[] result = (T[]) Array.newInstance(arr.getClass().getComponentType(), 1);
                result[0] = (T) content;
                return result;
            }

            arr[0] = (T) content;
            if (arr.length > 1) { // we have the collection at the front, per doc in Collection.toArray(T[])
                arr[1] = null;
            }
            return arr;
        }

        case EMPTY_SIZE: {
            if (arr.length > 0) {
                arr[0] = null;
            }
            return arr;
        }

        default: { 
            Object[] array = (Object[]) content;
            // Too small an argument gets a new array of the argument's runtime type; otherwise the
            // elements are written in place and the slot after them is nulled.
            if (arr.length < size) {
                return Arrays.copyOf(array, size, (Class<T[]>) arr.getClass());
            } else {
                System.arraycopy(array, 0, arr, 0, size);
                if (arr.length > size) {
                    arr[size] = null;
                }
                return arr;
            }
        }
        }
    }

    @Override
    public boolean add(E elm) {
        // modCount is bumped first, so any iterator created earlier throws on its next next()
        // call.
        modCount++;

        switch (size) {
        case SINGLE_ITEM_SIZE:
            // Switches to array mode with exactly two slots; the next add grows it to 2 + (2 >> 1)
            // = 3.
            this.content = new Object[] { content, elm };
            this.size = 2;
            break;

        case EMPTY_SIZE:
            this.content = elm;
            this.size = SINGLE_ITEM_SIZE;
            break;

        default:
            add0(this.size, elm);
        }
        return true;
    }

    @Override
    public void add(int index, E element) {
        modCount++;

        switch (size) {
        case SINGLE_ITEM_SIZE:
            // Only index 0 (prepend) and index 1 (append) are valid for a one-element list.
            switch (index) {
            case 0:
                this.content = new Object[] { element, content };
                break;
            case 1:
                this.content = new Object[] { content, element };
                break;
            default:
                throw new IndexOutOfBoundsException();
            }
            this.size = 2;
            break;

        case EMPTY_SIZE:
            if (index != 0) {
                throw new IndexOutOfBoundsException();
            }
            this.content = element;
            this.size = SINGLE_ITEM_SIZE;
            break;

        default:
            // add0 does its own 0..size bounds check.
            add0(index, element);
        }
    }

    @Override
    public boolean remove(Object obj) {
        switch (size) {
        case SINGLE_ITEM_SIZE:
            // modCount changes only when an element is actually removed; in array mode remove0
            // bumps it.
            if (Objects.equals(this.content, obj)) {
                modCount++;
                this.content = null;
                this.size = EMPTY_SIZE;
                return true;
            }
            return false;

        case EMPTY_SIZE:
            return false;

        default:
            Object[] array = (Object[]) this.content;
            // Removes only the first match; Objects.equals lets a null argument match a null
            // element.
            for (int i = 0; i < size; i++) {
                if (Objects.equals(array[i], obj)) {
                    remove0(i);
                    return true;
                }
            }
            return false;
        }

    }

    @Override
    public E remove(int index) {
        if (size == SINGLE_ITEM_SIZE) {
            if (index == 0) {
                modCount++;
                E old = (E) this.content;
                this.content = null;
                this.size = EMPTY_SIZE;
                return old;
            }
            throw new IndexOutOfBoundsException();
        }

        // In array mode size may be 0 after removals, so any index fails here.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        return remove0(index);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        // AbstractList's addAll(int, Collection) inserts one element at a time through add(int,
        // E), so each insert may grow or shift the array.
        return addAll(size(), collection);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        return super.addAll(index, collection);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        // Both bulk removals reduce to removeIf, with the given collection's contains as the test,
        // so their cost follows that collection's lookup speed.
        return removeIf(collection::contains);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return removeIf(e -> !collection.contains(e));
    }

    @Override
    public boolean removeIf(Predicate<? super E> filter) {
        Objects.requireNonNull(filter);

        boolean removed = false;

        switch (size) {
        case SINGLE_ITEM_SIZE:
            // The single item is tested once, and clear() empties the list and bumps modCount.
            removed = filter.test((E) this.content);
            if (removed) {
                clear();
            }
            break;

        case EMPTY_SIZE:
            // no-op
            break;

        default:
            // Kept elements are compacted toward the front in order; e.g. [a, b, c, d] removing b
            // and d writes a to 0 and c to 1, leaving retainedCount 2.
            int scanIndex = 0, retainedCount = 0;
            Object[] array = (Object[]) this.content;
    
            // compact retained elements towards the front of the array
            for (; scanIndex < size; scanIndex++) {
                E element = (E) array[scanIndex];
                if (!filter.test(element)) {
                    array[retainedCount] = element;
                    retainedCount++;
                } else {
                    // modCount rises once for each element removed.
                    modCount++;
                }
            }
    
            removed = (retainedCount < size);
    
            if (removed) {
                // The vacated tail slots are nulled; size may drop to 1 or 0 while content stays
                // an array.
                Arrays.fill(array, retainedCount, size, null);
                this.size = retainedCount;
            }
        }

        return removed;
    }

    @Override
    public void clear() {
        modCount++;
        this.content = null;
        this.size = EMPTY_SIZE;
    }

    @Override
    public E get(int index) {
        if (size == SINGLE_ITEM_SIZE) {
            if (index == 0) {
                return (E) this.content;
            }
            throw new IndexOutOfBoundsException();
        }

        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }


        Object[] array = (Object[]) content;
        return (E) array[index];
    }

    @Override
    public E set(int index, E element) {
        if (size == SINGLE_ITEM_SIZE) {
            if (index == 0) {
                // set bumps modCount too, so an iterator created before a set throws on its next
                // next() call.
                modCount++;
                E old = (E) this.content;
                this.content = element;
                return old;
            }
            throw new IndexOutOfBoundsException();
        }

        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        modCount++;
        Object[] array = (Object[]) this.content;
        E old = (E) array[index];
        array[index] = element;
        return old;
    }

    @Override
    public int indexOf(Object obj) {
        switch (size) {
        case SINGLE_ITEM_SIZE:
            return Objects.equals(content, obj) ? 0 : -1;
        case EMPTY_SIZE:
            return -1;
        default:
            Object[] array = (Object[]) content;
            for (int i = 0; i < size; i++) {
                if (Objects.equals(array[i], obj)) {
                    return i;
                }
            }
            return -1;
        }
    }

    @Override
    public int lastIndexOf(Object obj) {
        switch (size) {
        case SINGLE_ITEM_SIZE:
            return Objects.equals(content, obj) ? 0 : -1;
        case EMPTY_SIZE:
            return -1;
        default:
            Object[] array = (Object[]) content;
            // Scans from the end so the highest matching index is returned.
            for (int i = size - 1; i >= 0; i--) {
                if (Objects.equals(array[i], obj)) {
                    return i;
                }
            }
            return -1;
        }
    }

    @Override
    public ListIterator<E> listIterator() {
        // listIterator and subList come from AbstractList, which builds them on get, set, add(int,
        // E) and remove(int) and checks modCount.
        return super.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return super.listIterator(index);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        return super.subList(fromIndex, toIndex);
    }

    private Object[] ensureArrayCapacity(int expectedSize) {
        // Reached only through add0, where content holds an array.
        assert size > 0;

        Object[] array = (Object[]) content;
        int currentCapacity = array.length;

        // no-op if we are within currently held capacity
        if (currentCapacity >= expectedSize) {
            return array;
        }

        // grow by no more than MAX_EXTENT elements at a time
        int newCapacity = currentCapacity + Math.min(currentCapacity >> 1, MAX_EXTENT);
        if (newCapacity < expectedSize) { // but use the expected size if we need more capacity than the growth schedule allots
            // E.g. capacity 1 would grow by 1 >> 1 = 0, so the expected size is used instead.
            newCapacity = expectedSize;
        }
        Object[] copy = new Object[newCapacity];
        System.arraycopy(array, 0, copy, 0, array.length);
        content = copy;

        return copy;
    }

    private void add0(int index, E item) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException();
        }

        modCount++;

        // An insert before the end must shift the tail right by one before the slot is written.
        boolean split = index < size;
        Object[] array = ensureArrayCapacity(size + 1);

        if (split) {
            // E.g. size 3, insert at 1: slots 1..2 move to 2..3, then slot 1 takes the item.
            System.arraycopy(array, index, array, index + 1, size - index);
        }

        array[index] = item;
        size++;
    }

    /**
     * Callers must bounds-check the index first. Size is decremented first so it then indexes the
     * last slot to clear; e.g. size 4, remove index 1: size becomes 3, slots 2..3 move to 1..2,
     * and slot 3 is nulled.
     */
    private E remove0(int index) {
        modCount++;

        Object[] array = (Object[]) content;
        size--;
        int postfixLength = size - index;

        E old = (E) array[index];
        if (postfixLength > 0) {
            System.arraycopy(array, index + 1, array, index, postfixLength);
        }

        // Clearing the vacated slot keeps every slot past size null.
        array[size] = null;
        return old;
    }

    /**
     * Created only when iterator() sees single mode, and it reads content live. Iterator.remove is
     * not overridden, so its default throws UnsupportedOperationException, as in ArrayIterator.
     */
    private final class SingleItemIterator<E> implements Iterator<E> {
        private final int version;
        private boolean unvisited = true;

        private SingleItemIterator() {
            this.version = modCount;
        }

        @Override
        public boolean hasNext() {
            return unvisited;
        }

        @Override
        public E next() {
            // The version check comes before the exhaustion check, so a change after creation
            // throws ConcurrentModificationException even once the item was visited.
            if (this.version != modCount) {
                throw new ConcurrentModificationException();
            }

            if (unvisited) {
                unvisited = false;
                return (E) content;
            }

            throw new NoSuchElementException();
        }
    }

    private final class ArrayIterator<E> implements Iterator<E> {
        private final int version;
        private int nextIndex = 0;

        private ArrayIterator() {
            this.version = modCount;
        }

        @Override
        public boolean hasNext() {
            // Reads the live size, so hasNext reflects changes made after creation.
            return nextIndex < size;
        }

        @Override
        public E next() {
            if (this.version != modCount) {
                throw new ConcurrentModificationException();
            }

            if (nextIndex >= size) {
                throw new NoSuchElementException();
            }

            Object[] array = (Object[]) content;
            return (E) array[nextIndex++];
        }

        @Override
        public void forEachRemaining(Consumer<? super E> action) {
            // Walks the current array from nextIndex up to size without going through next(), then
            // marks the iterator exhausted.
            Object[] array = (Object[]) content;
            for (int index = nextIndex; index < size; index++) {
                action.accept((E) array[index]);
            }
            nextIndex = size;
        }
    }
}
