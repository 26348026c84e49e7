/*
 * Lets command-line parsing fail with a checked exception that callers must catch or declare.
 */
package com.amazon.dmt.exception;

/**
 * Checked exception for a wrong command line; the message is the name of the option that is missing or wrong.
 */
public class ArgumentsException extends Exception {
    public ArgumentsException(String optionName) {
        super(optionName);
    }
}
