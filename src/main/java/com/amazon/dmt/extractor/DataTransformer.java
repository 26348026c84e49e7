/*
 * Declares a string transformer that either returns its result or appends it to a StringBuilder,
 * along with shared character constants and a pass-through instance.
 */
package com.amazon.dmt.extractor;

interface DataTransformer {
    char LF = '\n';
    char CR = '\r';
    char BACK_SLASH = '\\';
    char DOUBLE_QUOTES = '\"';
    char ZERO = '\0';

    String apply(String source);

    StringBuilder append(StringBuilder sb, String source);

    /**
     * Passes text through unchanged: a null source becomes an empty string, or appends nothing.
     */
    DataTransformer NULL_DATA_TRANSFORMER = new DataTransformer() {
        @Override
        public String apply(String source) {
            return source == null ? "" : source;
        }
        @Override
        public StringBuilder append(StringBuilder sb, String source) {
            if (source == null) {
                return sb;
            }
            return sb.append(source);
        }
    };
}
