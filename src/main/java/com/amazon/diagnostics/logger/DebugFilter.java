package com.amazon.diagnostics.logger;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Encapsulates filtering of debug trace ids by the {@code debug.filter} setting.
 */
public final class DebugFilter {
    private DebugFilter() {
    }

    /**
     * This is computed once, at class initialization; later changes to the property are ignored.
     */
    static final Predicate<String> DEBUG_ACCEPTANCE = getDebugAcceptancePredicate();

    private static Predicate<String> getDebugAcceptancePredicate() {
        // We wrap everything into try/catch block to ensure that exceptions in this section
        // don't fail class initialization; in particular we always make sure that a predicate is returned.
        try {
            String debugFilterMask = System.getProperty("debug.filter");
            if (debugFilterMask != null) {
                // asPredicate uses find(), so the mask may match anywhere in the trace id,
                // ignoring case.
                return Pattern.compile(debugFilterMaskToRegex(debugFilterMask), Pattern.CASE_INSENSITIVE).asPredicate();
            }
        } catch (Exception e) {
            Logger.GENERAL.writeError(e, "Failed to apply 'debug.filter' setting.");
        }

        // Default behavior - always accept
        return s -> true;
    }

    /**
     * The mask is quoted literally; only '(', '|', ')' and '*' leave the quote. Parentheses and
     * '|' keep their regex meaning, and '*' matches any run of characters. For example, "a*b"
     * becomes \Qa\E.*?\Qb\E.
     */
    private static String debugFilterMaskToRegex(String debugFilgerMask) {
        return "\\Q"
                + debugFilgerMask
                .replaceAll("([(|)])", "\\\\E$1\\\\Q")
                .replaceAll("\\*", "\\\\E.*?\\\\Q")
                + "\\E";
    }

    static boolean isEnabledTraceId(String traceId) {
        return DEBUG_ACCEPTANCE.test(traceId);
    }

    static boolean isEnabledLegacyDebugLogging(SubsystemLogger subsystem) {
        return isEnabledTraceId(subsystem.getName());
    }
}
