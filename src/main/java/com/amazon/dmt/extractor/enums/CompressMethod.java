/*
 * Lists the compression methods for output files, each with an extension and a fixed ratio, and
 * parses a method from its name.
 */
package com.amazon.dmt.extractor.enums;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Enum for supported compression methods of files created by ds-extractor
 */
@XmlEnum(String.class)
public enum CompressMethod {
    NO_COMPRESSION("",1.0),
    GZIP("gz", 0.38d),
    @Deprecated
    LZOP("lzo", 0.64d),
    BZIP2("bz2", 0.32d),
    ZSTD("zst",0.25d);

    private final String fileExtension;
    private final double compressionRatio;

    CompressMethod(String fileExtension, double compressionRatio) {
        this.fileExtension = fileExtension;
        this.compressionRatio=compressionRatio;
    }

    public static CompressMethod valueOfByString(String compressMethod) {
        // "nocompression" in any case gives NO_COMPRESSION; any other name is upper-cased and must
        // match a constant, so "gzip" gives GZIP, an unknown name throws IllegalArgumentException,
        // and null throws NullPointerException.
        return compressMethod.equalsIgnoreCase("nocompression") ? NO_COMPRESSION : valueOf(compressMethod.toUpperCase());
    }

    public double getCompressionRatio() {
        return compressionRatio;
    }

    public String getFileExtension() {
        // NO_COMPRESSION returns its empty extension as is, so no lone dot is added; the others
        // get a leading dot, e.g. GZIP gives ".gz".
        return this==NO_COMPRESSION?fileExtension:"."+fileExtension;
    }
}
