/*
 * Stand-in for the maker's framework class of the same name (not served).
 */
package io.github.zenlerix.commons.random;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtil {

    /**
     * length characters, each drawn at random from chars.
     */
    public static String randomString(String chars, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        }
        return sb.toString();
    }
}
