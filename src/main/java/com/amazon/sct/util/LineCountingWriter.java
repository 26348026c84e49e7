package com.amazon.sct.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 Wrapper class of a java.io.Writer that keeps track of the currently written
 offset, line and column.
 */
public class LineCountingWriter extends FilterWriter {

    private int offset;
    private int line;
    private int column;

    public LineCountingWriter(Writer wrapped) {
        this(wrapped,0,1,0);
    }

    /**
     * Line is 1-based; column and offset are 0-based.
     */
    private LineCountingWriter(Writer wrapped, int offset, int line, int column) {
        super(wrapped);
        this.offset = offset;
        this.line = line;
        this.column = column;
    }

    @Override
    public void write(int ch) throws IOException {
        // Counters change only after the delegate returns, so a write that throws leaves them
        // untouched.
        super.write(ch);

        offset++;
        if(ch == '\n') {
            line++;
            column = 0;
        } else {
            column++;
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        super.write(cbuf,off,len);

        // offset counts both chars of a \r\n pair, while line and column treat a skipped \r as
        // nothing.
        offset += len;
        int end = off + len;
        for(int i = off; i < end; i++) {
            // windows can use \r\n, linux only the newline \n
            if(cbuf[i] == '\r' && i + 1 < len && cbuf[i+1] == '\n') {
                i++;
            }

            if(cbuf[i] == '\n') {
                line++;
                column = 0;
            } else {
                column++;
            }
        }
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        super.write(str, off, len);

        offset += len;
        int end = off + len;
        for(int i = off; i < end; i++) {
            char ch = str.charAt(i);

            // windows can use \r\n, linux only the newline \n
            if(ch == '\r' && i + 1 < len && str.charAt(i+1) == '\n') {
                i++;
                ch = str.charAt(i);
            }
            if(ch == '\n') {
                line++;
                column = 0;
            } else {
                column++;
            }
        }
    }

    public int getOffset() {
        return offset;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public String toString() {
        // Delegates to the wrapped writer, so with a StringWriter this is the text written so far.
        return out.toString();
    }
}
