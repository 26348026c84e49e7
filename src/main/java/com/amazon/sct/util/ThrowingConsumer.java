package com.amazon.sct.util;

/**
 * Like {@link java.util.function.Consumer}, but the operation may throw a checked exception.
 * 
 * @param <T> the type of the argument
 * @param <E> the type of {@link Exception} that may be thrown
 */
public interface ThrowingConsumer<T, E extends Exception> {
    /**
     * Here E must extend Exception, so Errors cannot be declared.
     */
    void accept(T t) throws E;
}
