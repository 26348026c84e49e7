/*
 * Two extractor versions, each carrying the digit string that getUiView returns.
 */
package com.amazon.sct.common.extractor;

public enum OlapExtractorVersion {
    VERSION_1("1"),
    VERSION_2("2");

    private final String uiView;

    OlapExtractorVersion(String uiView) {
        this.uiView = uiView;
    }

    public String getUiView() {
        return uiView;
    }


}
