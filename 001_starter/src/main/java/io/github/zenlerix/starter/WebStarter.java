/*
 * Starts an embedded Jetty server for one web application, configured in code rather than from
 * web.xml. That setup covers the Spring context file location, log4j settings, a forced UTF-8
 * encoding filter, a log4j listener registered before ContextListener, and InitServlet mapped to
 * every path. In SSL mode it serves HTTPS only, using a keystore whose path and passwords come
 * from the keystore.path, keystore.password and keymanager.password system properties, which are
 * read when the instance is created. start() consumes the fields set by the constructors and
 * setters and blocks in join() until shutdown, or exits the JVM with status 1 on a failed start.
 * stop() must therefore come from another thread.
 */
package io.github.zenlerix.starter;

import io.github.zenlerix.commons.ClassUtil;
import io.github.zenlerix.commons.Log;
import io.github.zenlerix.commons.StringUtil;
import io.github.zenlerix.commons.io.FileUtil;
import io.github.zenlerix.commons.log.LogWrapper;
import io.github.zenlerix.core.listener.ContextListener;
import io.github.zenlerix.web.servlet.InitServlet;

import java.io.File;
import java.net.BindException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.util.Log4jConfigListener;

/**
 * 
 * <pre>
 * 功能说明： Jetty服务器
 * </pre>
 */
public class WebStarter {
    private static final String DEFAULT_WEBAPP_DIRECTORY_NAME = "webapp";
    private static final LogWrapper LOGGER = Log.get(WebStarter.class);

    /**
     * 监听端口
     */
    private int port = 8080;

    /**
     * 主应用程序路径
     */
    private File app;

    /**
     * WEB根目录
     */
    private String contextPath = "/";

    /**
     * web目录名称，从应用程序根起算(默认为{@link #DEFAULT_WEBAPP_DIRECTORY_NAME})
     */
    private String webappDirectoryName;

    /**
     * 是否开启SSL
     */
    private boolean isSSL = false;

    /**
     * SSL证书所在路径
     */
    private String keyStorePath = System.getProperty("keystore.path");

    /**
     * SSL证书密码
     */
    private String keyStorePassword = System.getProperty("keystore.password");

    /**
     * SSL秘钥管理密码
     */
    private String keyManagerPassword = System.getProperty("keymanager.password");

    /**
     * Created by each start() call; stop() checks and stops this instance.
     */
    private Server server;

    public WebStarter(File app) {
        this.app = app;
    }

    public WebStarter(String apppath) {
        this(new File(apppath));
    }

    public WebStarter(int port, String apppath) {
        // Passing null as the context path keeps the "/" default, and SSL is off.
        this(port, new File(apppath), null, DEFAULT_WEBAPP_DIRECTORY_NAME, false);
    }

    public WebStarter(int port, File app, String contextPath, String webappDirectoryName, boolean isSSL) {
        this.port = port;
        this.app = app;
        if (contextPath != null) {
            this.contextPath = contextPath;
        }
        this.webappDirectoryName = webappDirectoryName;
        // The keystore fields are initialisers, which run before this body, so the system
        // properties have already been read when checked here; SSL mode is rejected at
        // construction, not at start(), when any of the three values is blank.
        if (isSSL) {
            if (StringUtil.isBlank(keyStorePath)) {
                throw new RuntimeException("Not found keystore,");
            }
            if (StringUtil.isBlank(keyStorePassword)) {
                throw new RuntimeException("Not found keystore password,");
            }
            if (StringUtil.isBlank(keyManagerPassword)) {
                throw new RuntimeException("Not found keymanager password,");
            }
        }
        this.isSSL = isSSL;
    }

    public WebStarter(int port, String apppath, String contextPath, String webappDirectoryName, boolean isSSL) {
        this(port, new File(apppath), contextPath, webappDirectoryName, isSSL);
    }

    public WebStarter(int port, String apppath, String contextPath, String webappDirectoryName) {
        this(port, new File(apppath), contextPath, webappDirectoryName, false);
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
        // 记录启动时间
        long start = System.currentTimeMillis();

        // In SSL mode no plain connector is created, so the only listener is the HTTPS connector
        // added further down on the same port.
        if (isSSL) {
            server = new Server();
        } else {
            server = new Server(port);
        }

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

        // 加载spring配置文件
        webAppContext.setInitParameter("contextConfigLocation", webappPath + "/" + "WEB-INF/applicationContext.xml");

        // 加载log4j配置文件
        webAppContext.setInitParameter("log4jConfigLocation", "/WEB-INF/log4j.properties");
        // The value is in milliseconds, so log4j's configuration file is rechecked every 60
        // seconds.
        webAppContext.setInitParameter("log4jRefreshInterval", "60000");

        // 加载propertiesIncludes
        webAppContext.setInitParameter("propertiesIncludes", "**/esm-*.properties");

        // Keeps static files from being served through memory-mapped buffers.
        webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
        webAppContext.addSystemClass("sun.");
        webAppContext.addSystemClass("com.sun.");

        // 配置编码过滤器
        CharacterEncodingFilter encodingFilter = new CharacterEncodingFilter();
        // With forced encoding on, both request and response use UTF-8 even when a request
        // declares another charset; the filter is mapped to all paths for every dispatcher type.
        encodingFilter.setEncoding("utf-8");
        // 强制使用utf-8编码
        encodingFilter.setForceEncoding(true);
        FilterHolder filterHolder = new FilterHolder(encodingFilter);
        webAppContext.addFilter(filterHolder, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.INCLUDE,
                DispatcherType.ASYNC, DispatcherType.ERROR));

        // 配置加载log4j的监听器
        webAppContext.addEventListener(new Log4jConfigListener());

        // 配置初始化上下文监听类
        webAppContext.addEventListener(new ContextListener());

        // 配置初始化Servlet
        ServletHolder servletHolder = new ServletHolder(InitServlet.class);
        servletHolder.setInitParameter("excludePath", "*.jsp");
        webAppContext.addServlet(servletHolder, "/*");

        // 设置默认欢迎页
        webAppContext.setWelcomeFiles(new String[] { "index.jsp" });

        // Static resources and the index.jsp welcome page are looked up under the absolute web
        // root.
        webAppContext.setResourceBase(webappPath);

        // Classes are looked up in the parent class loader before the webapp's own, and start-up
        // failures propagate out of server.start() to the catch blocks below.
        webAppContext.setParentLoaderPriority(true);
        webAppContext.setThrowUnavailableOnStartupException(true);
        webAppContext.setClassLoader(ClassUtil.getClassLoader());

        // 表单最大4MB
        webAppContext.setMaxFormContentSize(1024 * 1024 * 4);

        // 配置webAppContext上下文
        server.setHandler(webAppContext);

        // 设置不输出服务器版本号
        server.setSendServerVersion(false);

        // 开启SSL设置
        if (isSSL) {
            // The keystore path is appended to the absolute web root, e.g. keystore.path
            // /WEB-INF/ssl.jks with web root /opt/shop/webapp gives
            // /opt/shop/webapp/WEB-INF/ssl.jks.
            SslContextFactory sslContextFactory = new SslContextFactory();
            System.err.println(keyStorePath);
            sslContextFactory.setKeyStorePath(webappPath + keyStorePath);
            sslContextFactory.setKeyStorePassword(keyStorePassword);
            sslContextFactory.setKeyManagerPassword(keyManagerPassword);

            // Listens on the configured port, the same value shown in the logged https URL.
            SslSocketConnector httpsConnector = new SslSocketConnector(sslContextFactory);
            httpsConnector.setPort(port);
            server.addConnector(httpsConnector);
        }

        // 启动服务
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
            // A failed start calls System.exit(1), so the process ends with a failure status.
            if (!isSuccess) {
                msg = "启动失败";
                msg += supportMsg;
                LOGGER.error(msg);
                System.exit(1);
            } else {
                contextPath = contextPath.equals("/") ? "" : contextPath;
                String scheme = (isSSL ? "https" : "http");
                String webUrl = scheme + "://localhost";
                if (port == 80) {
                    webUrl += contextPath;
                } else {
                    webUrl += ":" + port + contextPath;
                }
                long alltime = System.currentTimeMillis() - start;
                msg += "[" + alltime + "毫秒] >> " + webUrl + supportMsg;
                LOGGER.info(msg);
                LOGGER.info("WebStarter build on jetty.");
                try {
                    // Blocks until stop() is called from another thread or the server stops
                    // otherwise.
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
        // Fails when start() has not run or the server is already stopped.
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
     * 4、WEB目录<br>
     * 5、是否开启SSL
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Needs at least a port and an app path, e.g. "8443 /opt/shop/app /shop webapp ssl" serves
        // the webapp directory next to /opt/shop/app over HTTPS at /shop.
        if (args == null || args.length < 2) {
            System.err.println("参数错误，格式：端口 项目路径 [CONTEXT_PATH(默认:/)] [WEB目录(当前目录:.)]");
            return;
        }

        int port = 8080;
        String apppath = null;
        String contextPath = null;
        String webappDirectoryName = null;
        boolean isSSL = false;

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
        if (args.length == 5) {
            apppath = args[1];
            contextPath = args[2];
            webappDirectoryName = args[3];
            // Only the exact lower-case word ssl turns HTTPS on; any other fifth argument leaves
            // it off.
            if ("ssl".equals(args[4])) {
                isSSL = true;
            }
        }

        // When SSL is requested, this constructor throws before any server exists if a keystore
        // system property is blank.
        WebStarter srv = new WebStarter(port, apppath, contextPath, webappDirectoryName, isSSL);
        srv.start();
    }
}
