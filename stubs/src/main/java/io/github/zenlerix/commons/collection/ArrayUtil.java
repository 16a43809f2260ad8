/*
 * Stand-in for the maker's framework class of the same name (not served).
 */
package io.github.zenlerix.commons.collection;

public class ArrayUtil {

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
