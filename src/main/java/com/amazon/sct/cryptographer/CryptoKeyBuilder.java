package com.amazon.sct.cryptographer;

import java.io.IOException;

/**
 * Contract for producing a key as bytes from a folder path.
 */
public interface CryptoKeyBuilder {
    byte[] buildKey(String pathToFolder) throws IOException;
}
