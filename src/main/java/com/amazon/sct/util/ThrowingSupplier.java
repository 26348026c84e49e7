package com.amazon.sct.util;

/**
 * Like {@link java.util.function.Supplier}, but may throw a checked exception.
 * 
 * @param <T> the type of the supplied value
 * @param <E> the type of {@link Throwable} that may be thrown
 */
public interface ThrowingSupplier<T, E extends Throwable> {

    /**
     * Declared E lets lambdas throw checked exceptions without wrapping them.
     */
    public T get() throws E;
}
