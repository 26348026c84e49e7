/*
 * Growable char array that gathers one row's characters through write and append, then passes a
 * copy to a CharacterRowProcessor via drainTo. The position is reset afterwards so the backing
 * array serves the next row.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;

final class CharacterRowBuffer {

    private char[] buffer;
    /**
     * Number of chars held and the next write index.
     */
    private int position;
    private final LogWrapper logWrapper;

    CharacterRowBuffer(LogWrapper logWrapper, int capacity) {
        this.buffer = new char[capacity];
        this.logWrapper = logWrapper;
    }

    CharacterRowBuffer write(char[] src, int srcPos, int length) {
        resizeIfNeeds(length);

        System.arraycopy(src, srcPos, buffer, position, length);
        position += length;

        return this;
    }

    CharacterRowBuffer append(char chr) {
        resizeIfNeeds(1);
        buffer[position++] = chr;

        return this;
    }

    CharacterRowBuffer append(String str) {
        int length = str.length();

        resizeIfNeeds(length);
        // toCharArray makes a temporary copy of the string before it is copied into the buffer.
        System.arraycopy(str.toCharArray(), 0, buffer, position, length);
        position += length;

        return this;
    }

    CharacterRowBuffer drainTo(CharacterRowProcessor rowProcessor) {
        // Hand over a copy so the internal buffer can be reused right away.
        char[] clone = new char[position];
        System.arraycopy(buffer, 0, clone, 0, position);

        rowProcessor.put(clone);
        // The reset happens after put, which may block while the processor's queue is full.
        position = 0;

        return this;
    }

    CharacterRowBuffer clear() {
        position = 0;
        return this;
    }

    boolean isEmpty() {
        return position == 0;
    }

    int length() {
        return position;
    }

    private void resizeIfNeeds(int extend) {
        int requiredSize = position + extend;
        if (requiredSize > buffer.length) {
            // Capacity doubles until the data fits. At capacity 8 and position 6, appending a
            // 20-char string needs 26 and grows to 16, then 32.
            int newSize = buffer.length << 1;
            while (requiredSize > newSize) {
                newSize = newSize << 1;
            }

            char[] clone = new char[newSize];
            System.arraycopy(buffer, 0, clone, 0, buffer.length);

            this.buffer = clone;
        }
    }

}
