/*
 * Growable byte array that collects the bytes of one row through write and append, then hands out
 * a copy through drainTo or getValueAndReset. Both hand-offs reset the write position, so the same
 * backing array is reused for the next row.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;

final class ByteRowBuffer {

    private byte[] buffer;
    /**
     * Number of bytes held and the next write index; resizeIfNeeds keeps it within buffer.length.
     */
    private int position;
    private final LogWrapper logWrapper;

    ByteRowBuffer(LogWrapper logWrapper, int capacity) {
        this.buffer = new byte[capacity];
        this.logWrapper = logWrapper;
    }

    ByteRowBuffer write(byte[] src, int srcPos, int length) {
        resizeIfNeeds(length);

        System.arraycopy(src, srcPos, buffer, position, length);
        position += length;

        return this;
    }

    ByteRowBuffer append(byte value) {
        resizeIfNeeds(1);
        buffer[position++] = value;

        return this;
    }

    ByteRowBuffer drainTo(CharacterRowProcessor rowProcessor) {
        // Hand over a copy so the internal buffer can be reused right away.
        char[] clone = new char[position];
        for (int i = 0; i < position; i++) {
            // Masking with 0xFF maps each byte to a char from 0 to 255, so byte -1 becomes char
            // 255 instead of the sign-extended 0xFFFF.
            clone[i] = (char) (buffer[i] & 0xFF);
        }

        rowProcessor.put(clone);
        position = 0;

        return this;
    }

    byte[] getValueAndReset() {
        // Return a copy so the internal buffer can be reused right away.
        byte[] clone = new byte[position];
        if (position > 0) {
            System.arraycopy(buffer, 0, clone, 0, position);
            position = 0;
        }

        return clone;
    }

    ByteRowBuffer clear() {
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
            // Capacity doubles until the data fits. With length 16, position 10 and extend 40, the
            // 50 required gives 32, then 64.
            int newSize = buffer.length << 1;
            while (requiredSize > newSize) {
                newSize = newSize << 1;
            }

            byte[] clone = new byte[newSize];
            System.arraycopy(buffer, 0, clone, 0, buffer.length);

            this.buffer = clone;
        }
    }

}
