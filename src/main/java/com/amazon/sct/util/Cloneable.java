/*
 * Lets clone() return the implementing type T, so callers need no cast from Object.
 */
package com.amazon.sct.util;

public interface Cloneable<T> extends java.lang.Cloneable {
    T clone();
}
