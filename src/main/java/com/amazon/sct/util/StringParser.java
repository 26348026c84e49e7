/*
 * Turns a string into a T; one abstract method, so lambdas fit.
 */
package com.amazon.sct.util;

@FunctionalInterface
public interface StringParser<T> {

    T parse(String string);

}
