/*
 * Stand-in for the maker's framework class of the same name (not served): only the members that the
 * starters call.
 */
package io.github.zenlerix.commons;

public class ClassUtil {

    /**
     * The current thread's context class loader, else the loader of this class.
     */
    public static ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassUtil.class.getClassLoader();
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(String className) throws ClassNotFoundException {
        return (Class<T>) Class.forName(className, true, getClassLoader());
    }
}
