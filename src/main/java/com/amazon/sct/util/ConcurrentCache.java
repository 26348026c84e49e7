package com.amazon.sct.util;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A thread-safe cache implementation using ConcurrentLinkedQueue.
 * Provides acquire/release pattern for resource reuse.
 * 
 * @param <T> The type of items to cache
 */
public class ConcurrentCache<T> {
    private final ConcurrentLinkedQueue<T> cache;
    private final Supplier<T> supplier;
    private final Consumer<T> cleanup;
    private final int maxCacheSize;

    /**
     * Creates a cache with no cleanup function and default max size
     */
    public ConcurrentCache(Supplier<T> factory) {
        // Integer.MAX_VALUE makes the size limit effectively unbounded.
        this(factory, null, Integer.MAX_VALUE);
    }

    /**
     * Creates a cache with cleanup function and default max size
     */
    public ConcurrentCache(Supplier<T> factory, Consumer<T> cleanup) {
        this(factory, cleanup, Integer.MAX_VALUE);
    }

    /**
     * Creates a cache with specified max size
     */
    public ConcurrentCache(Supplier<T> factory, Consumer<T> cleanup, int maxCacheSize) {
        this.cache = new ConcurrentLinkedQueue<>();
        this.supplier = Objects.requireNonNull(factory);
        this.cleanup = cleanup;
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * Gets an item from the cache if available, otherwise creates a new one
     * @return An item of type T
     */
    public T acquire() {
        // poll() returns null when empty, so items are created only on demand.
        T item = cache.poll();
        if (item == null) {
            item = supplier.get();
        }
        return item;
    }

    /**
     * Returns an item to the cache for reuse.
     * If cache has reached maxSize, the item is discarded.
     */
    public void release(T item) {
        // Discarded items skip cleanup. ConcurrentLinkedQueue.size() traverses the queue, so it
        // costs time linear in the cached count.
        if (cache.size() >= maxCacheSize) {
            return;
        }

        // Perform cleanup if needed before releasing back to cache
        if (cleanup != null) {
            // Runs on the releasing thread before the item becomes visible to acquire().
            cleanup.accept(item);
        }
        cache.offer(item);
    }

    /**
     * Clears all cached items
     */
    public void clear() {
        cache.clear();
    }

    /**
     * Applies an operation to each cached item while holding a lock
     */
    public void applyToAllCached(Consumer<T> action) {
        // The lock excludes only other callers of this method. acquire and release don't take it,
        // and the queue's weakly consistent iterator does not throw on concurrent changes.
        synchronized(cache) {
            cache.forEach(action);
        }
    }
}
