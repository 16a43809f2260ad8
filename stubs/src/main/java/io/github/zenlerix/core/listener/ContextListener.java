/*
 * Plain stand-in for the maker's framework context bootstrap (not served): it builds no framework and
 * only logs the contextConfigLocation it is given.
 */
package io.github.zenlerix.core.listener;

import io.github.zenlerix.commons.Log;
import io.github.zenlerix.commons.log.LogWrapper;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {
    private static final LogWrapper LOGGER = Log.get(ContextListener.class);

    public void contextInitialized(ServletContextEvent sce) {
        LOGGER.info("Context initialized, contextConfigLocation:{}.",
                sce.getServletContext().getInitParameter("contextConfigLocation"));
    }

    public void contextDestroyed(ServletContextEvent sce) {
    }
}
