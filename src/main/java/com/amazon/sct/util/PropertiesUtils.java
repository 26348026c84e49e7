package com.amazon.sct.util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PropertiesUtils {

    private PropertiesUtils() {

    }

    /**
     * Matches "@{name}", with the name in group 1. The name is non-empty and cannot contain '}'.
     */
    private static final Pattern SUBSTITUTION_PATTERN =
        Pattern.compile("@\\{([^}]+)\\}");

    /**
     Replaces all properties having other properties as values, thus effectively
     substituting those references in the properties being read from the ones
     being named.

     @param props the properties to analyze and substituting properties
     */
    public static void replaceSubstitutions(Properties props) {
        replaceSubstitutions(props, true);
    }

    /**
     Replaces all properties having other properties as values, thus effectively
     substituting those references in the properties being read from the ones
     being named.

     @param props the properties to analyze and substituting properties
     @param recursive if true it recursively substitutes properties found in
     substituted properties
     */
    public static void replaceSubstitutions(Properties props,
                                            boolean recursive) {
        // The property names include those from defaults. Their order is unspecified, so without
        // recursion a reference may be expanded from a value that is itself still unexpanded.
        for (String propName : props.stringPropertyNames()) {
            replaceSubstitutions(props, propName, recursive);
        }
    }

    private static void replaceSubstitutions(Properties props,
                                             String propName,
                                             boolean recursive) {
        boolean containsSubstitutions;
        // Without a cycle, a chain of references cannot be longer than the number of properties.
        final int maxPasses = props.stringPropertyNames().size();
        int passes = 0;
        do {
            // get the current value of the property and prepare a matcher
            String text = props.getProperty(propName);
            // The value may come from defaults, but the result is written into props itself.
            Matcher matcher = SUBSTITUTION_PATTERN.matcher(text);
            StringBuffer sb = new StringBuffer();

            // try to find substitution markers and replace them
            containsSubstitutions = false;
            while (matcher.find()) {

                String substitutionName = matcher.group(1);
                // With recursion an indirect cycle through propName also ends here. For a=@{b}
                // and b=@{a}, expanding a yields "@{a}", which then throws.
                if (substitutionName.equals(propName)) {
                    // recursive invariant violated
                    throw new IllegalStateException(
                        propName + " contains recursive substitution.");
                } else {
                    // try to get the value for the named property
                    String substitutionValue =
                        props.getProperty(substitutionName);
                    if (substitutionValue != null) {
                        // do the actual substitution
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(substitutionValue));
                        containsSubstitutions = true;
                    } else {
                        // referenced property not set
                        throw new IllegalStateException(
                            propName
                            + " contains undefined substitution "
                            + substitutionName
                            + ".");
                    }
                }
            }

            // complete substitution and set the new value for the property
            matcher.appendTail(sb);
            String substituted = sb.toString();
            props.setProperty(propName, substituted);

            if (containsSubstitutions && recursive && ++passes > maxPasses) {
                // a cycle among the referenced properties
                throw new IllegalStateException(
                    propName + " contains recursive substitution.");
            }

            // continue for as long we found substitution markers and recursion
            // is enabled
        } while(containsSubstitutions && recursive);
    }

    /**
     Overwrites each property present in the property list being updated with
     the value of the same property in the property list being read, if it is
     set there.

     @param properties the properties being updated
     @param overwrites the properties providing the new values
     */
    public static void overwritePresentValues(Properties properties,
                                              Properties overwrites) {
        // Only keys already present are updated, and extra keys in overwrites are ignored.
        // containsKey does not consult the defaults of overwrites.
        for(String property:properties.stringPropertyNames()) {
            if(overwrites.containsKey(property)){
                String readValue = overwrites.getProperty(property);
                properties.setProperty(property, readValue);
            }
        }
    }

    /**
     Converts a Properties object into a String in property format as specified
     in {@link java.util.Properties}.

     @param properties the java property to print
     @return the formatted set of properties as string
     */
    public static String toString(Properties properties) {
        // With a null header no header comment is written, but store still writes its timestamp
        // comment line.
        final String result, header = null;
        try {
            final StringWriter sw = new StringWriter();
            properties.store(sw, header);
            result = sw.toString();
        } catch(final IOException e) {
            // StringWriter does not throw IOException, so this is only rethrown unchecked.
            throw new RuntimeException(e);
        }
        return result;
    }
}
