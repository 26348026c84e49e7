package com.amazon.sct.util;

import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.CharUtils;

/**
 <p>
 It helps to serialize and parse lists of strings in a human readable way
 avoiding problems with empty and null strings. Additionally some utility
 methods to unicode handling can be found here.
 </p>

 <p>
 <b>Format:</b>
 </p>

 <p>
 Strings are separated by comma, but this can be escaped by using the backslash.
 An empty list is "@@" and a null element is "@".
 </p>

 <p>
 Example: "one,two,\,,@,three"
 </p>
 */
public final class StringListUtils {

    /**
     * "@" marks a null element and "@@" an empty list, so a literal "@" inside an element must be
     * escaped.
     */
    private static final String NULL_SYMBOL = "@";

    private static final String EMPTY_SYMBOL = NULL_SYMBOL + NULL_SYMBOL;

    private static final String ESCAPE_SYMBOL = "\\";

    private static final String SEPARATOR_SYMBOL = ",";

    private StringListUtils() {
        // private constructor to disallow instantiation
    }

    private static final Pattern ESCAPE_PATTERN =
        Pattern.compile("[" + NULL_SYMBOL + "\\\\" + SEPARATOR_SYMBOL + "]");
    private static final String ESCAPE_REPLACEMENT = "\\\\$0";

    /**
     * The reverse of ESCAPE_PATTERN: a backslash followed by '@', '\' or ',' becomes that char
     * alone.
     */
    private static final Pattern UNESCAPE_PATTERN =
        Pattern.compile("\\\\([" + NULL_SYMBOL + "\\\\" + SEPARATOR_SYMBOL + "])");
    private static final String UNESCAPE_REPLACEMENT = "$1";

    /**
     * Matches an escaped char or a separator comma; only the comma splits. Trailing empty
     * strings are dropped, so "a,," yields only "a".
     */
    private static final Pattern SPLIT_PATTERN =
        Pattern.compile("(?s)\\\\.|" + SEPARATOR_SYMBOL);

    private static Stream<String> splitElements(String listString) {
        List<String> elements = new ArrayList<>();
        Matcher matcher = SPLIT_PATTERN.matcher(listString);
        int start = 0;
        while (matcher.find()) {
            if (SEPARATOR_SYMBOL.equals(matcher.group())) {
                elements.add(listString.substring(start, matcher.start()));
                start = matcher.end();
            }
        }
        elements.add(listString.substring(start));
        while (!listString.isEmpty() && !elements.isEmpty()
            && elements.get(elements.size() - 1).isEmpty()) {
            elements.remove(elements.size() - 1);
        }
        return elements.stream();
    }

    public static String escape(final String string) {
        return ESCAPE_PATTERN.matcher(string).replaceAll(ESCAPE_REPLACEMENT);
    }

    public static String unescape(String string) {
        return UNESCAPE_PATTERN.matcher(string).replaceAll(UNESCAPE_REPLACEMENT);
    }

    /**
     Joins the given collection into a string as described in the introduction
     of this class.

     @param collection the object to print as String
     @param escape if true the special symbols of each element are escaped
     @return the string containing all elements
     */
    public static String join(Iterable<?> collection, boolean escape) {
        // Example: ["a,b", null, "c"] with escape gives "a\,b,@,c". Without escape, commas and "@"
        // inside elements are not protected when read back.
        Iterator<?> iterator = collection.iterator();
        if(!iterator.hasNext()) {
            return EMPTY_SYMBOL;
        }

        StringBuilder builder = new StringBuilder();

        boolean separatorExpected = false;
        do {
            // insert separator between elements
            if(separatorExpected) {
                builder.append(SEPARATOR_SYMBOL);
            } else {
                separatorExpected = true;
            }

            // null elements are replaced by null markers
            Object item = iterator.next();
            if(item == null) {
                builder.append(NULL_SYMBOL);
            } else if(escape) { // special symbols in elements are escaped
                builder.append(StringListUtils.escape(item.toString()));
            } else {
                builder.append(item.toString());
            }
        } while(iterator.hasNext());

        return builder.toString();
    }

    /**
     Splits a serialized list into stream of its elements. Each list element is
     separated from its neighbour using a comma. The comma can be escaped using
     a backslash. The backslash, null and empty marker symbol must be escaped
     using a backslash.

     @param listString the input string to split.
     @return the stream over the elements of the list encoded in the string
     */
    public static Stream<String> split(String listString) {

        //Check for empty string
        if(EMPTY_SYMBOL.equals(listString)) {
            return Stream.empty();
        }

        // Null handling is not done here
        return splitElements(listString);
    }

    /**
     Splits a serialized list into stream of its elements. Each list element is
     separated from its neighbour using a comma. The comma can be escaped using
     a backslash. The backslash, null and empty marker symbol must be escaped
     using a backslash.

     @param listString the input string to split.
     @param escaped if true the listString escapes are handled, otherwise each
            possibly contained escape symbol is threat as simple character.
     @return the stream over the elements of the list encoded in the string
     */
    public static Stream<String> split(String listString, boolean escaped) {
        //Check for empty string
        if(EMPTY_SYMBOL.equals(listString)) {
            return Stream.empty();
        }

        Stream<String> stream = splitElements(listString);
        if(escaped) {
            // The null marker is checked before unescaping, so "\@" reads back as the string "@",
            // not null.
            return stream.map(e -> NULL_SYMBOL.equals(e)?null:StringListUtils.unescape(e)) ;
        } else{
            return stream.map(e -> NULL_SYMBOL.equals(e)?null:e) ;
        }
    }

    /**
     * Adds to target without clearing it and returns target. elementParser receives null for "@"
     * elements.
     */
    public static <E,C extends Collection<E>> C parse(final String string, final boolean escaped,
                                                               final Function<String,E> elementParser,
                                                               final C target) {
        split(string,escaped).map(elementParser).forEach(target::add);
        return target;
    }

    public static <C extends Collection<String>> C parse(final String string, final boolean escaped,
        final C target) {
        split(string,escaped).forEach(target::add);
        return target;
    }

    private static final CharsetEncoder ASCII_ENCODER =
        StandardCharsets.US_ASCII.newEncoder();

    /**
     * Each non-ASCII char becomes "_" plus its decimal code point, so "aé" becomes "a_233". A
     * replacement is dropped when it does not fit in the remaining room, but ASCII chars are always
     * kept.
     */
    public static String replaceUnicode(String unquotedName, int maxLength) {
        if(!ASCII_ENCODER.canEncode(unquotedName)) {
            StringBuilder newString =new StringBuilder(unquotedName.length());
            char[] chars = unquotedName.toCharArray();
            for(int i = 0; i < chars.length; i++) {
                if(!CharUtils.isAscii(chars[i])) {
                    // the underline plus the decimal code point must fit
                    String codePoint = String.valueOf(unquotedName.codePointAt(i));
                    // TODO This is fixed, but we need a better solutions
                    if((newString.length() + 1 + codePoint.length()) <= maxLength) {
                        newString.append("_")
                            .append(codePoint);
                    }
                } else {
                    newString.append(chars[i]);
                }
            }

            return newString.toString();
        } else {
            return unquotedName;
        }
    }

    public static boolean hasUnicode(String unquotedName) {

        // canEncode is used as a quick test before scanning the chars.
        if(!ASCII_ENCODER.canEncode(unquotedName)) {

            char[] chars = unquotedName.toCharArray();
            for(int i = 0; i < chars.length; i++) {
                if(!CharUtils.isAscii(chars[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isNullOrEmpty(List<String> list){
        return list == null || list.size()==0;
    }
}
