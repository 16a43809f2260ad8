/*
 * Stand-in for the maker's framework class of the same name (not served).
 */
package io.github.zenlerix.commons;

public class Println {

    public static void println(String str) {
        System.out.println(str);
    }
}
