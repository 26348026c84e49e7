package com.amazon.sct.base.transformer.enums;

/**
 * Two ways of representing package variables: session variables or PLV8 global objects.
 */
public enum PackageVariablesLogic {
    SESSION_VARIABLES,
    PLV8_GLOBAL_OBJECTS
}
