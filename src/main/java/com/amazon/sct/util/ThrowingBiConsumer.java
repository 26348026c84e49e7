package com.amazon.sct.util;

/**
 * Like {@link java.util.function.BiConsumer}, but the operation may throw a checked exception.
 * 
 * @param <T> the type of the first argument
 * @param <U> the type of the second argument
 * @param <E> the type of {@link Throwable} that may be thrown
 */
public interface ThrowingBiConsumer<T, U, E extends Throwable> {
    /**
     * Any E thrown here reaches the caller; nothing wraps or catches it.
     */
    void accept(T t, U u) throws E;
}
