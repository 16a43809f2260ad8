/*
 * Stand-in for the maker's framework class of the same name (not served): hands on to slf4j, which
 * fills "{}" placeholders and prints a trailing Throwable's stack trace.
 */
package io.github.zenlerix.commons.log;

import org.slf4j.Logger;

public class LogWrapper {
    private final Logger logger;

    public LogWrapper(Logger logger) {
        this.logger = logger;
    }

    public void debug(String msg, Object... args) {
        logger.debug(msg, args);
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }
}
