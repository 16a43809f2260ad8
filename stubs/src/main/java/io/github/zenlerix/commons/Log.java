/*
 * Stand-in for the maker's framework class of the same name (not served): hands on to slf4j.
 */
package io.github.zenlerix.commons;

import io.github.zenlerix.commons.log.LogWrapper;

import org.slf4j.LoggerFactory;

public class Log {

    public static LogWrapper get(Class<?> cls) {
        return new LogWrapper(LoggerFactory.getLogger(cls));
    }
}
