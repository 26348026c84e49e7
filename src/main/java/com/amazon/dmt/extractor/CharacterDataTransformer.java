/*
 * Escapes chosen characters in strings by replacing each with a configured string. The default
 * builder, for example, puts a backslash before a double quote, newline, carriage return or
 * backslash. Instances come from CharacterDataTransformerBuilder and are cached by rule set, so
 * equal rule sets share one transformer. A BitSet of the replaceable characters gives a quick
 * per-character test before the linear search for the replacement.
 */
package com.amazon.dmt.extractor;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CharacterDataTransformer implements DataTransformer {

    /**
     * Keyed by the replaceable characters followed by the replacements joined with semicolons; the
     * concurrent map lets builders on several threads share it.
     */
    private static Map<String, CharacterDataTransformer> cache = new ConcurrentHashMap<>();

    private final char[] replaceable;
    private final String[] replacement;
    private final BitSet matchChars;
    /**
     * Scales the initial StringBuilder capacity to leave room for escapes; it is 1.5 for every
     * builder-made instance.
     */
    private final float bufferSizeMultiplier;

    private CharacterDataTransformer(char[] replaceable, String[] replacement, float bufferSizeMultiplier) {
        this.replacement = replacement;
        this.replaceable = replaceable;

        this.matchChars = new BitSet();
        this.bufferSizeMultiplier = bufferSizeMultiplier;

        // Mark the replaceable characters so non-matching ones skip the lookup
        for (int i = 0; i < replaceable.length; i++) {
            this.matchChars.set(replaceable[i]);
        }
    }

    private CharacterDataTransformer(char[] replaceable, String[] replacement) {
        this(replaceable, replacement, 1.5f);
    }

    private static int indexOf(char[] arr, char value) {
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == value) {
                return i;
            }
        }

        return -1;
    }

    public static CharacterDataTransformerBuilder getDefaultBuilder() {
        CharacterDataTransformerBuilder builder = new CharacterDataTransformerBuilder();

        return builder
                .rule('\"',String.valueOf('\\') + '\"')
                .rule('\n', String.valueOf('\\') + '\n')
                .rule('\r', String.valueOf('\\') + '\r')
                .rule('\\', String.valueOf('\\') + '\\');
    }

    private StringBuilder transformAndAppend(StringBuilder sb, String source, int sourceLength) {
        for (int i = 0; i < sourceLength; i++) {
            char current = source.charAt(i);

            // Characters absent from the BitSet skip indexOf; only marked ones pay for the linear
            // scan.
            int index = this.matchChars.get(current) ? indexOf(this.replaceable, current) : -1;
            if (index < 0) {
                sb.append(current);
            } else {
                sb.append(this.replacement[index]);
            }
        }

        return sb;
    }

    @Override
    public String apply(String source) {
        // Null and empty input both yield an empty string.
        if ((source == null) || source.isEmpty()) {
            return "";
        }

        int sourceLength = source.length();
        // Inputs shorter than 10 get a fixed capacity of 20, while 100 characters get 150.
        StringBuilder sb = new StringBuilder(
                sourceLength < 10? 20: (int) (sourceLength * this.bufferSizeMultiplier));

        return transformAndAppend(sb, source, sourceLength).toString();
    }

    @Override
    public StringBuilder append(StringBuilder sb, String source) {
        if ((source == null) || source.isEmpty()) {
            return sb;
        }

        int sourceLength = source.length();
        // Reserves the same estimate as apply on top of the current length, so the appended
        // escapes rarely force a regrowth.
        sb.ensureCapacity(
                sb.length() + (sourceLength < 10? 20: (int) (sourceLength * this.bufferSizeMultiplier))
        );

        return transformAndAppend(sb, source, sourceLength);
    }

    public static class CharacterDataTransformerBuilder {

        /**
         * Insertion order fixes the array order and therefore the cache key; a second rule for the
         * same character replaces the earlier replacement in its original slot.
         */
        private final Map<Character, String> pairs = new LinkedHashMap<>();

        CharacterDataTransformerBuilder() {
        }

        public CharacterDataTransformerBuilder rule(char key, String value) {
            this.pairs.put(key, value);
            return this;
        }

        public CharacterDataTransformer build() {
            char[] replaceable = new char[this.pairs.size()];
            String[] replacement = new String[this.pairs.size()];

            int index = 0;
            for (Map.Entry<Character, String> entry : this.pairs.entrySet()) {
                replaceable[index] = entry.getKey();
                replacement[index] = entry.getValue();

                index++;
            }

            // Example: the rules a to x and b to yz give the key "ab" + "x;yz" = "abx;yz".
            String key = String.copyValueOf(replaceable) + String.join(";", replacement);

            // computeIfAbsent creates at most one transformer per key, so later builds with the
            // same rules return the cached instance.
            CharacterDataTransformer cachedValue =
                    CharacterDataTransformer.cache.computeIfAbsent(key, k -> new CharacterDataTransformer(replaceable, replacement));

            return cachedValue;
        }

    }
}
