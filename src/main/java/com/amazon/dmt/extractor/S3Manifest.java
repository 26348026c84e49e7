/*
 * Holds the manifest entries that Jackson writes under 'entries'; the list is created on the first
 * addEntry and stays null until then.
 */
package com.amazon.dmt.extractor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class S3Manifest {
    @JsonProperty("entries")
    private List<S3ManifestEntry> entries;

    public void addEntry(S3ManifestEntry s3ManifestEntry){
        if (Objects.isNull(entries)) {
            entries = new ArrayList<>();
        }
        entries.add(s3ManifestEntry);
    }
}
