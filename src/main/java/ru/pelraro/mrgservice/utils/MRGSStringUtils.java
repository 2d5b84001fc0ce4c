/*
 * Null-safe emptiness check for any CharSequence; null counts as empty.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {
    public static boolean isEmpty (final CharSequence str) {
        // Short-circuit order keeps length() from running on null.
        return (str == null) || (str.length() == 0);
    }
}
