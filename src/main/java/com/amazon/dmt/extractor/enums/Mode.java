/*
 * Parses the run modes named in a string, falling back to EXTRACT.
 */
package com.amazon.dmt.extractor.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum Mode {
    EXTRACT,
    UPLOAD,
    TRANSFER,
    COPY;

    public static List<Mode> getModes(String modes) {
        if (modes == null || modes.isEmpty())
            return Collections.singletonList(EXTRACT);
        List<Mode> modeList = new ArrayList<>();
        for (Mode m : values()) {
            // Matching is a case-sensitive substring search, so "EXTRACT,UPLOAD" yields both.
            // Results come in enum order, not input order, and a name repeated in the input is
            // added once.
            if (modes.contains(m.toString()))
                modeList.add(m);
        }
        return modeList.isEmpty() ? Collections.singletonList(EXTRACT) : modeList;
    }
}
