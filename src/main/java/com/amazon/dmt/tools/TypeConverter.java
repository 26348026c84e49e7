/*
 * Small conversion helpers: parsing flag-like strings to boolean with a default, and copying a
 * list into an array of a runtime component type.
 */
package com.amazon.dmt.tools;

import java.lang.reflect.Array;
import java.util.List;

public final class TypeConverter {
    private TypeConverter()
    { }

    /**
     * Null or empty input gives defaultValue; other input is trimmed and matched
     * case-insensitively, so " yes " is true and "Off" is false. Unknown words throw
     * ClassCastException, including whitespace-only input, which trims to empty.
     */
    public static boolean getBoolean(final String value, final boolean defaultValue) {
        boolean result = defaultValue;

        if ((value != null) && !value.isEmpty()) {
            switch (value.trim().toUpperCase()) {
                case "ON":
                case "YES":
                case "Y":
                case "TRUE":
                case "T":
                case "1":
                    result = true;
                    break;
                case "OFF":
                case "NO":
                case "N":
                case "FALSE":
                case "F":
                case "0":
                    result = false;
                    break;
                default:
                    throw new ClassCastException("Can't cast string \"" + value + "\" to boolean");
            }
        }

        return result;
    }

    // Converts a list into an array of the given component type
    static <T> T[] listToArray(List<T> list, Class<?> componentType)
    {
        if (list == null)
        {
            return null;
        }

        // The array has exactly list.size() slots, so toArray fills it instead of allocating
        // another; componentType must suit the elements or storing them throws
        // ArrayStoreException.
        @SuppressWarnings("unchecked")
        T[] arr = (T[]) Array.newInstance(componentType, list.size());
        return list.toArray(arr);
    }

}
