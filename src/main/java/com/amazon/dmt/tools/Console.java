package com.amazon.dmt.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Objects;

/**
 * Console typed for using in IDE or for headless access both simultaneously
 */
public abstract class Console {

    /**
     * This is chosen once, when the class initializes. System.console() is null without an
     * interactive terminal, such as in an IDE or with redirected streams. In that case stdin and
     * stdout are used instead.
     */
    private static Console console = Objects.nonNull(System.console()) ? new ConsoleUnit() : new CharacterUnit();

    /**
     * To get console
     *
     * @return typed console for using in IDE or for headless access both simultaneously
     */
    public static Console getConsole(){
        return console;
    }

    /**
     * Prints a formatted string using the specified format string and arguments.
     *
     * @param fmt The format string
     * @param params The parameters of the format string
     * @return This console
     */
    public abstract Console printf(String fmt, Object... params);

    /**
     * Provides a formatted prompt, then reads a single line of text from the console.
     *
     * @param fmt The format string
     * @param args The parameters of the format string
     * @return A string containing the line read from the console, not including any line-termination characters
     */
    public abstract String readLine(String fmt, Object... args);

    /**
     * Reads a single line of text from the console.
     *
     * @return A string containing the line read from the console, not including any line-termination characters
     */
    public abstract String readLine();

    /**
     * Returns the reader associated with the console
     * @return the reader associated with the console
     * @throws Exception if can't get the reader
     */
    public abstract Reader reader() throws Exception;

    /**
     * Returns the PrintWriter associated with the console
     * @return The PrintWriter associated with the console
     * @throws Exception if can't get the PrintWriter
     */
    public abstract PrintWriter writer() throws Exception;

    /**
     * Provides a formatted prompt, then reads the password or passphrase from the console with echoing disabled.
     *
     * @param fmt The format string
     * @param args The parameters of the format string
     * @return A character array containing the password or passphrase read from the console, not including any
     *     line-termination characters, or null if an end of stream has been reached
     * @throws IllegalStateException If an I/O error occurs
     */
    public abstract char[] readPassword(String fmt, Object... args);

    /**
     * Reads the password or passphrase from the console with echoing disabled.
     *
     * @return A character array containing the password or passphrase read from the console, not including any
     *     line-termination characters, or null if an end of stream has been reached
     * @throws IllegalStateException If an I/O error occurs
     */
    public abstract char[] readPassword() throws Exception;

    /**
     * This delegates to java.io.Console, which turns echo off while a password is read.
     */
    private static final class ConsoleUnit extends Console{

        private final java.io.Console console = System.console();

        @Override
        public Console printf(String fmt, Object... params) {
            this.console.format(fmt, params);
            return this;
        }

        @Override
        public Reader reader() {
            return console.reader();
        }

        @Override
        public String readLine() {
            return console.readLine();
        }

        @Override
        public String readLine(String fmt, Object... args) {
            return console.readLine(fmt, args);
        }

        @Override
        public char[] readPassword() throws Exception {
            return console.readPassword();
        }

        @Override
        public char[] readPassword(String fmt, Object... args) {
            return console.readPassword(fmt, args);
        }

        @Override
        public PrintWriter writer() throws Exception {
            return console.writer();
        }
    }

    /**
     * This fallback uses System.in and System.out in the platform default charset. Passwords typed
     * here are echoed.
     */
    private static class CharacterUnit extends Console{

        private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
        /**
         * Auto-flush is on, so printf output shows up before the next blocking read.
         */
        private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(System.out, Charset.defaultCharset()), true);

        CharacterUnit() {

        }

        @Override
        public CharacterUnit printf(String fmt, Object... params) {
            this.writer.printf(fmt, params);
            return this;
        }

        @Override
        public String readLine() {
            try {
                return reader.readLine();
            } catch (IOException e) {
                // The checked IOException becomes the unchecked IllegalStateException that the
                // abstract contract documents.
                throw new IllegalStateException();
            }
        }

        @Override
        public String readLine(String fmt, Object... args) {
            try {
                // The prompt is written before the read, so the user sees it first.
                this.writer.printf(fmt, args);
                return reader.readLine();
            } catch (IOException e) {
                throw new IllegalStateException();
            }
        }

        /**
         * At end of stream this returns an empty array rather than null. An empty entry gives the
         * same result.
         */
        private char[] internalReadPassword(){
            String pass = readLine();
            if (pass == null) {
                return new char[0];
            }
            return pass.toCharArray();
        }

        @Override
        public char[] readPassword() throws Exception {
            return internalReadPassword();
        }

        @Override
        public char[] readPassword(String fmt, Object... args) {
            // The prompt is written before the read, so the user sees it first.
            this.writer.printf(fmt, args);
            return internalReadPassword();
        }

        @Override
        public Reader reader() throws Exception {
            // This is the same buffered reader that readLine uses, so reading from either consumes
            // input for both.
            return reader;
        }

        @Override
        public PrintWriter writer() throws Exception {
            return writer;
        }
    }
}
