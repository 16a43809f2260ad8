/*
 * Stand-in for the maker's framework class of the same name (not served).
 */
package io.github.zenlerix.commons.io;

import java.io.File;

public class FileUtil {

    /**
     * The file named name in parent; a null parent resolves name against the working directory.
     */
    public static File getFile(File parent, String name) {
        return new File(parent, name);
    }
}
