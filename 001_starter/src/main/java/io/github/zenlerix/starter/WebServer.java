/*
 * Starts an embedded Jetty server that serves one web application, configured by the
 * WEB-INF/web.xml under a web root derived from app. Configuration is held in fields set by the
 * constructors or setters and read by start(). start() builds a WebAppContext, starts the server,
 * logs the local URL and then blocks in join() until the server stops; a failed start exits the
 * JVM with status 1. Because start() does not return while serving, stop() has to be called from
 * another thread. main() takes the port, app path, context path and web directory from the command
 * line.
 */
package io.github.zenlerix.starter;

import io.github.zenlerix.commons.ClassUtil;
import io.github.zenlerix.commons.Log;
import io.github.zenlerix.commons.io.FileUtil;
import io.github.zenlerix.commons.log.LogWrapper;

import java.io.File;
import java.io.FilenameFilter;
import java.net.BindException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 
 * <pre>
 * 功能说明： WebServer
 * </pre>
 */
public class WebServer {
    private static final String DEFAULT_WEBAPP_DIRECTORY_NAME = "webapp";
    private static final LogWrapper LOGGER = Log.get(WebServer.class);

    /**
     * Default port for the constructors that take none; main always replaces it with the first
     * argument.
     */
    private int port = 8080;

    private File app;

    /**
     * Defaults to root; the full constructor keeps this default when passed null, while
     * setContextPath stores whatever it is given.
     */
    private String contextPath = "/";

    /**
     * Web root name resolved against the parent directory of app, or "." to use app itself; null
     * is replaced with "webapp" when start() runs.
     */
    private String webappDirectoryName;

    /**
     * Created anew by each start() call and used by stop() to check and shut down the running
     * instance.
     */
    private Server server;

    public WebServer(File app) {
        this.app = app;
    }

    public WebServer(String apppath) {
        this(new File(apppath));
    }

    public WebServer(int port, String apppath) {
        // Passing null as the context path keeps the "/" default.
        this(port, new File(apppath), null, DEFAULT_WEBAPP_DIRECTORY_NAME);
    }

    public WebServer(int port, File app, String contextPath, String webappDirectoryName) {
        this.port = port;
        this.app = app;
        if (contextPath != null) {
            this.contextPath = contextPath;
        }
        this.webappDirectoryName = webappDirectoryName;
    }

    public WebServer(int port, String apppath, String contextPath, String webappDirectoryName) {
        this(port, new File(apppath), contextPath, webappDirectoryName);
    }

    /**
     * @param port
     *            the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @param app
     *            the app to set
     */
    public void setApp(File app) {
        this.app = app;
    }

    /**
     * @param apppath
     *            the app path to set
     */
    public void setApp(String apppath) {
        this.app = new File(apppath);
    }

    /**
     * @param webappDirectoryName
     *            the webappDirectoryName to set
     */
    public void setWebappDirectoryName(String webappDirectoryName) {
        this.webappDirectoryName = webappDirectoryName;
    }

    /**
     * @param contextPath
     *            the contextPath to set
     */
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    /**
     * start
     */
    public void start() {
        long start = System.currentTimeMillis();
        // Giving the port to the constructor makes Jetty open a plain HTTP connector on it.
        server = new Server(port);

        // webapp path
        if (webappDirectoryName == null) {
            webappDirectoryName = DEFAULT_WEBAPP_DIRECTORY_NAME;
        }

        File webapp = null;
        WebAppContext webAppContext = null;
        // With "." the app path itself is the web root; otherwise webappDirectoryName is resolved
        // against the parent directory of app through FileUtil.getFile.
        if (".".equals(webappDirectoryName)) {
            webapp = app;
            webAppContext = new WebAppContext();
            webAppContext.setContextPath(contextPath);
        } else {
            webapp = FileUtil.getFile(app.getParentFile(), webappDirectoryName);
            webAppContext = new WebAppContext(webappDirectoryName, contextPath);
        }

        String webappPath = webapp.getAbsolutePath();

        // Turns off directory listings from Jetty's default servlet; the next two settings keep
        // static files from being served through memory-mapped buffers and let welcome files be
        // resolved to servlets.
        webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

        webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");

        webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.welcomeServlets", "true");

        webAppContext.setDescriptor(webappPath + "/" + "WEB-INF/web.xml");
        webAppContext.setResourceBase(webappPath);

        // Classes in the sun. and com.sun. packages count as system classes, so the webapp class
        // loader takes them from the server side rather than from the webapp.
        webAppContext.addSystemClass("sun.");
        webAppContext.addSystemClass("com.sun.");

        // Makes a failure while the webapp starts propagate out of server.start(), so it reaches
        // the catch blocks below and ends the process instead of leaving a server running with an
        // unavailable app.
        webAppContext.setThrowUnavailableOnStartupException(true);
        webAppContext.setClassLoader(ClassUtil.getClassLoader());

        StringBuilder sb = new StringBuilder();
        sb.append(webappPath).append("/").append("WEB-INF/classes").append(";");
        File libDir = new File(webappPath + "/" + "WEB-INF/lib");
        if (libDir.exists() && libDir.isDirectory()) {
            File[] files = libDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".zip") || name.endsWith(".jar")) {
                        return true;
                    }
                    return false;
                }
            });
            for (File jar : files) {
                sb.append(jar.getAbsolutePath()).append(";");
            }
        }

        // 表单最大4MB
        webAppContext.setMaxFormContentSize(1024 * 1024 * 4);

        server.setHandler(webAppContext);
        // Keeps Jetty from reporting its version in response headers.
        server.setSendServerVersion(false);

        // start
        boolean isSuccess = true;
        // Both catch blocks only print the trace and clear isSuccess, so the finally block alone
        // decides between exiting and serving.
        try {
            LOGGER.info("开始启动...");
            server.start();
        } catch (BindException e) {
            e.printStackTrace();
            isSuccess = false;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            String msg = "启动成功";
            String supportMsg = " ";
            if (!isSuccess) {
                msg = "启动失败";
                msg += supportMsg;
                LOGGER.error(msg);
                System.exit(1);
            } else {
                contextPath = contextPath.equals("/") ? "" : contextPath;
                String webUrl = "http://localhost";
                if (port == 80) {
                    webUrl += contextPath;
                } else {
                    webUrl += ":" + port + contextPath;
                }
                long alltime = System.currentTimeMillis() - start;
                msg += "[" + alltime + "毫秒] >> " + webUrl + supportMsg;
                LOGGER.info(msg);
                LOGGER.info("WebServer build on jetty.");
                try {
                    // Blocks the calling thread until the server stops.
                    server.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * stop
     */
    public void stop() {
        // Fails when start() was never called or the server is no longer running.
        if (server == null || !server.isRunning()) {
            throw new RuntimeException("App is not running.");
        }
        try {
            server.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 
     * 功能说明：接收参数<br>
     * 1、端口 <br>
     * 2、项目路径 <br>
     * 3、CONTEXT_PATH<br>
     * 4、WEB目录
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Needs at least a port and an app path, e.g. "8080 /opt/shop/app /shop ." serves the
        // directory /opt/shop/app itself at /shop.
        if (args == null || args.length < 2) {
            System.err.println("参数错误，格式：端口 项目路径 [CONTEXT_PATH(默认:/)] [WEB目录(当前目录:.)]");
            return;
        }
        int port = 8080;
        String apppath = null;
        String contextPath = null;
        String webappDirectoryName = null;

        // A non-numeric port makes parseInt throw NumberFormatException before anything is built.
        port = Integer.parseInt(args[0]);
        if (args.length == 2) {
            apppath = args[1];
        }
        if (args.length == 3) {
            apppath = args[1];
            contextPath = args[2];
        }
        if (args.length == 4) {
            apppath = args[1];
            contextPath = args[2];
            webappDirectoryName = args[3];
        }
        // A null context path keeps "/", and a null web directory name becomes "webapp" inside
        // start().
        WebServer srv = new WebServer(port, apppath, contextPath, webappDirectoryName);
        srv.start();
    }
}
