// Stand-in for the SDK core's string helpers.
package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
