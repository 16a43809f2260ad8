/*
 * Embeds an Undertow server that deploys one servlet application from a directory on disk. start()
 * resolves the web root and reads optional settings from undertow.properties on the classpath into
 * the shared properties field. It then builds a DeploymentInfo with a catch-all init servlet, a
 * UTF-8 encoding filter, the log4j and context listeners, optional Redis-backed sessions, cookie
 * settings and extra listeners. It deploys that, wraps the resulting handler in header-setting
 * handlers and mounts it under the context path on a new Undertow instance. start() fills the
 * server and manager fields that stop() needs, and main turns command-line arguments into a
 * constructor call followed by start().
 */
package io.github.zenlerix.starter;

import io.github.zenlerix.commons.ClassUtil;
import io.github.zenlerix.commons.Log;
import io.github.zenlerix.commons.Println;
import io.github.zenlerix.commons.StringUtil;
import io.github.zenlerix.commons.collection.ArrayUtil;
import io.github.zenlerix.commons.io.FileUtil;
import io.github.zenlerix.commons.log.LogWrapper;
import io.github.zenlerix.commons.random.RandomUtil;
import io.github.zenlerix.core.listener.ContextListener;
import io.github.zenlerix.web.servlet.InitServlet;
import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.PathHandler;
import io.undertow.server.handlers.SetHeaderHandler;
import io.undertow.server.handlers.resource.FileResourceManager;
import io.undertow.server.handlers.resource.ResourceManager;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.FilterInfo;
import io.undertow.servlet.api.ListenerInfo;
import io.undertow.servlet.api.ServletContainer;
import io.undertow.servlet.api.ServletInfo;
import io.undertow.servlet.api.ServletSessionConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.EventListener;
import java.util.Properties;

import javax.servlet.DispatcherType;

import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.util.Log4jConfigListener;

import redis.clients.jedis.JedisPoolConfig;

public class WebStarter {

	private static final LogWrapper LOGGER = Log.get(WebStarter.class);

	private static final String DEFAULT_WEBAPP_DIRECTORY_NAME = "webapp";

	private static final String DEFAULT_CONFIG_FILE_NAME = "undertow.properties";

	/**
	 * Keys read from undertow.properties; each lookup sits inside a properties != null check, so
	 * none has any effect when the file was not found.
	 */
	private static final String SERVER_ID = "starter.server.id";

	private static final String SESSION_DEFAULT_SESSION_ID = "starter.session.id";

	private static final String SESSION_DEFAULT_DOMAIN = "starter.cookie.domain";

	private static final String SESSION_DEFAULT_MAXAGE = "starter.cookie.maxage";

	private static final String SESSION_DEFAULT_HTTPONLY = "starter.cookie.httponly";

	private static final String SESSION_DEFAULT_SECURE = "starter.cookie.secure";

	private static final String DEFAULT_IO_THREADS = "starter.io-threads";

	private static final String DEFAULT_WORKER_THREADS = "starter.worker-threads";

	private static final String DEFAULT_BUFFER_SIZE = "starter.buffer-size";

	private static final String DEFAULT_DIRECT_BUFFERS = "starter.direct-buffers";
	
	private static final String DEFAULT_MAX_HTTP_POST_SIZE = "starter.max-http-post-size";
	
	private static final String SESSION_REDIS_URL = "starter.session.redis.url";

	private static final String SESSION_TIMEOUT = "starter.session.timeout";

	private static final String LISTENER_EXTENSIONS = "starter.listeners";

	/**
	 * Redis pool keys, consulted only when starter.session.redis.url is non-blank and parses as a
	 * URI; each has a string default supplied to getProperty.
	 */
	private static final String REDIS_POOL_MAXTOTAL = "redis.pool.maxTotal";

	private static final String REDIS_POOL_MAXIDLE = "redis.pool.maxIdle";

	private static final String REDIS_POOL_MINIDLE = "redis.pool.minIdle";

	private static final String REDIS_POOL_MAXWAITMILLIS = "redis.pool.maxWaitMillis";

	private static final String REDIS_POOL_TESTONBORROW = "redis.pool.testOnBorrow";

	private static final String REDIS_POOL_TESTONRETURN = "redis.pool.testOnReturn";

	private static final String REDIS_POOL_TIMEBETWEENEVICTIONRUNSMILLIS = "redis.pool.timeBetweenEvictionRunsMillis";

	private static final String REDIS_POOL_TESTWHILEIDLE = "redis.pool.testWhileIdle";

	private static final String REDIS_POOL_NUMTESTSPEREVICTIONRUN = "redis.pool.numTestsPerEvictionRun";

	/**
	 * Kept at 8080 when a constructor without a port is used.
	 */
	private int port = 8080;

	/**
	 * With webappDirectoryName ".", this directory itself becomes the web root; otherwise the root
	 * is looked up from its parent directory.
	 */
	private File app;

	/**
	 * The four-argument constructor keeps this "/" default when it is given null.
	 */
	private String contextPath = "/";

	/**
	 * Left null by the short constructors; start() replaces null with "webapp".
	 */
	private String webappDirectoryName;

	/**
	 * Assigned by start() and required by stop(), which throws while it is still null.
	 */
	private Undertow server;

	private DeploymentManager manager;

	/**
	 * Stays null when the config file is missing, and every optional setting in start() is skipped
	 * in that case.
	 */
	private Properties properties;

	/**
	 * Keeps port 8080, context path "/" and a null directory name, which start() turns into
	 * "webapp".
	 */
	public WebStarter(File app) {
		this.app = app;
	}

	public WebStarter(String apppath) {
		this(new File(apppath));
	}

	/**
	 * Passes a null context path so the "/" default is kept.
	 */
	public WebStarter(int port, String apppath) {
		this(port, new File(apppath), null, DEFAULT_WEBAPP_DIRECTORY_NAME);
	}

	public WebStarter(int port, File app, String contextPath, String webappDirectoryName) {
		this.port = port;
		this.app = app;
		if (contextPath != null)
			this.contextPath = contextPath;
		this.webappDirectoryName = webappDirectoryName;
	}

	public WebStarter(int port, String apppath, String contextPath, String webappDirectoryName) {
		this(port, new File(apppath), contextPath, webappDirectoryName);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setApp(File app) {
		this.app = app;
	}

	public void setApp(String apppath) {
		this.app = new File(apppath);
	}

	public void setWebappDirectoryName(String webappDirectoryName) {
		this.webappDirectoryName = webappDirectoryName;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * Fills the properties field from the classpath resource before start() builds the deployment;
	 * problems are printed to stderr, not thrown.
	 */
	private void loadConfig() {
		InputStream is = ClassUtil.getClassLoader()
				.getResourceAsStream(DEFAULT_CONFIG_FILE_NAME);
		if (is == null) {
			System.err.println("[Starter]config file[" + DEFAULT_CONFIG_FILE_NAME + "] was not found.");
			return;
		}
		try {
			// The object is assigned before load, so a failure partway through leaves a non-null,
			// partly filled Properties that start() treats as present.
			properties = new Properties();
			properties.load(is);
		} catch (Exception e) {
			System.err.println("[Starter]config file[" + DEFAULT_CONFIG_FILE_NAME + "] load error.");
			return;
		} finally {
			// Runs on both success and failure so the stream is closed; an error while closing is
			// ignored.
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Synchronized so concurrent calls cannot interleave the field updates. A failure in deploying
	 * or starting the deployment, or in starting the server, ends the JVM with System.exit(1)
	 * instead of throwing.
	 */
	public synchronized void start() {
		long start = System.currentTimeMillis();
		if (webappDirectoryName == null)
			webappDirectoryName = DEFAULT_WEBAPP_DIRECTORY_NAME;
		File webapp = null;
		// "." serves the application directory itself as the web root
		if (".".equals(webappDirectoryName)) {
			webapp = app;
		} else {
			// For example, app "/opt/app/site" and the default name give FileUtil.getFile the
			// parent "/opt/app" and "webapp".
			webapp = FileUtil.getFile(app.getParentFile(), webappDirectoryName);
		}
		// Must run before the deployment is built, because every optional setting below branches
		// on the properties it loads.
		loadConfig();
		String listenerExtensions = "";
		ServletInfo initServlet = Servlets.servlet("InitServlet", InitServlet.class);
		initServlet.addMapping("/*");
		final DeploymentInfo deploymentInfo = Servlets.deployment();
		deploymentInfo.setClassLoader(ClassUtil.getClassLoader());
		deploymentInfo.setContextPath(contextPath);
		deploymentInfo.addServlet(initServlet);
		FilterInfo encodingFilter = new FilterInfo("CharacterEncodingFilter", CharacterEncodingFilter.class);
		encodingFilter.addInitParam("encoding", "utf-8");
		encodingFilter.addInitParam("forceEncoding", "true");
		// The filter is mapped for all five dispatcher types, so forwards, includes, error pages
		// and async dispatches also get UTF-8 encoding.
		deploymentInfo.addFilterUrlMapping("CharacterEncodingFilter", "/*", DispatcherType.REQUEST);
		deploymentInfo.addFilterUrlMapping("CharacterEncodingFilter", "/*", DispatcherType.FORWARD);
		deploymentInfo.addFilterUrlMapping("CharacterEncodingFilter", "/*", DispatcherType.INCLUDE);
		deploymentInfo.addFilterUrlMapping("CharacterEncodingFilter", "/*", DispatcherType.ERROR);
		deploymentInfo.addFilterUrlMapping("CharacterEncodingFilter", "/*", DispatcherType.ASYNC);
		deploymentInfo.addFilter(encodingFilter);
		deploymentInfo.addInitParameter("contextConfigLocation", "/WEB-INF/applicationContext.xml");
		deploymentInfo.addInitParameter("log4jConfigLocation", "/WEB-INF/log4j.properties");
		// Spring's Log4jConfigListener reads this interval in milliseconds, here 60000 ms, that is
		// 60 seconds.
		deploymentInfo.addInitParameter("log4jRefreshInterval", "60000");
		deploymentInfo.addInitParameter("propertiesIncludes", "**/esm-*.properties");
		// Added before ContextListener, so it is registered first and notified of context startup
		// first.
		ListenerInfo log4jListenerInfo = new ListenerInfo(Log4jConfigListener.class);
		deploymentInfo.addListener(log4jListenerInfo);
		if (properties != null) {
			String sessionId = StringUtil.defaultIfBlank(
					properties.getProperty(SESSION_DEFAULT_SESSION_ID), "JSESSIONID");
			String sessionDomain = properties.getProperty(SESSION_DEFAULT_DOMAIN);
			String sessionMaxAge = properties.getProperty(SESSION_DEFAULT_MAXAGE);
			String sessionHttpOnly = properties.getProperty(SESSION_DEFAULT_HTTPONLY);
			String sessionSecure = properties.getProperty(SESSION_DEFAULT_SECURE);
			// Default of 1800 seconds; a value that fails StringUtil.isNumeric, such as "30m",
			// keeps 1800, while "900" gives 900.
			int sessionTimeout = 1800;
			String sessionTimeoutProp = properties.getProperty(SESSION_TIMEOUT);
			if (StringUtil.isNumeric(sessionTimeoutProp)) {
				sessionTimeout = Integer.parseInt(sessionTimeoutProp);
			}
			// The same timeout is handed to the Redis factory below, so both session paths share
			// it.
			deploymentInfo.setDefaultSessionTimeout(sessionTimeout);
			String redisUrl = properties.getProperty(SESSION_REDIS_URL);
			if (StringUtil.isNotBlank(redisUrl)) {
				URI redisUri = null;
				try {
					redisUri = URI.create(redisUrl);
				} catch (Exception e) {
					LOGGER.error("The url of redis was incorrect, it was used to connect redis and storage session data.");
				}
				if(redisUri != null) {
					// These values go through Integer.parseInt and Boolean.parseBoolean without
					// checks, so a non-numeric pool value throws NumberFormatException out of
					// start(), and any boolean text other than "true" (ignoring case) gives false.
					String maxTotal = properties.getProperty(REDIS_POOL_MAXTOTAL, "500");
					String maxIdle = properties.getProperty(REDIS_POOL_MAXIDLE, "100");
					String minIdle = properties.getProperty(REDIS_POOL_MINIDLE, "50");
					String maxWaitMillis = properties.getProperty(REDIS_POOL_MAXWAITMILLIS, "10000");
					String testOnBorrow = properties.getProperty(REDIS_POOL_TESTONBORROW, "true");
					String testOnReturn = properties.getProperty(REDIS_POOL_TESTONRETURN, "true");
					String timeBetweenEvictionRunsMillis = properties.getProperty(REDIS_POOL_TIMEBETWEENEVICTIONRUNSMILLIS, "-1");
					String testWhileIdle = properties.getProperty(REDIS_POOL_TESTWHILEIDLE,"true");
					String numTestsPerEvictionRun = properties.getProperty(REDIS_POOL_NUMTESTSPEREVICTIONRUN,"50");
					JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
					jedisPoolConfig.setMaxTotal(Integer.parseInt(maxTotal));
					jedisPoolConfig.setMaxIdle(Integer.parseInt(maxIdle));
					jedisPoolConfig.setMinIdle(Integer.parseInt(minIdle));
					jedisPoolConfig.setMaxWaitMillis(Integer.parseInt(maxWaitMillis));
					jedisPoolConfig.setTestOnBorrow(Boolean.parseBoolean(testOnBorrow));
					jedisPoolConfig.setTestOnReturn(Boolean.parseBoolean(testOnReturn));
					jedisPoolConfig.setTimeBetweenEvictionRunsMillis(Integer.parseInt(timeBetweenEvictionRunsMillis));
					jedisPoolConfig.setTestWhileIdle(Boolean.parseBoolean(testWhileIdle));
					jedisPoolConfig.setNumTestsPerEvictionRun(Integer.parseInt(numTestsPerEvictionRun));
					// The pool config is attached before the factory is installed on the
					// deployment, so deploy() sees the full setup.
					RedisSessionManagerFactory redisSessionManagerFactory = new RedisSessionManagerFactory(
							redisUri, sessionTimeout);
					redisSessionManagerFactory.setJedisPoolConfig(jedisPoolConfig);
					deploymentInfo.setSessionManagerFactory(redisSessionManagerFactory);
					LOGGER.info("Redis session manager was loaded.");
				}
			}
			ServletSessionConfig servletSessionConfig = new ServletSessionConfig();
			servletSessionConfig.setName(sessionId);
			if (StringUtil.isNotBlank(sessionDomain)) {
				servletSessionConfig.setDomain(StringUtil.trim(sessionDomain));
			}
			// Set only for numeric text; otherwise the container's default max age is left in
			// place.
			if (StringUtil.isNotBlank(sessionMaxAge) && StringUtil.isNumeric(sessionMaxAge)) {
				servletSessionConfig.setMaxAge(Integer.parseInt(sessionMaxAge));
			}
			// HttpOnly stays on unless the value is exactly "false", so "FALSE" still enables it;
			// Secure is enabled only for exactly "true".
			if (!"false".equals(sessionHttpOnly)) {
				servletSessionConfig.setHttpOnly(true);
			}
			if ("true".equals(sessionSecure)) {
				servletSessionConfig.setSecure(true);
			}
			deploymentInfo.setServletSessionConfig(servletSessionConfig);
			listenerExtensions = properties.getProperty(LISTENER_EXTENSIONS, "");
		}
		// Registered whether or not the config file was loaded, after the log4j listener and
		// before any extensions.
		ListenerInfo contextListenerInfo = new ListenerInfo(ContextListener.class);
		deploymentInfo.addListener(contextListenerInfo);
		if (StringUtil.isNotBlank(listenerExtensions)) {
			// Entries are not trimmed, so "a.B, c.D" passes " c.D" to loadClass; empty entries
			// such as the middle one in "a.B,,c.D" are skipped by the blank check.
			String[] extListener = listenerExtensions.split(",");
			if (ArrayUtil.isNotEmpty(extListener)) {
				for (String listenerStr : extListener) {
					if (!StringUtil.isBlank(listenerStr)) {
						try {
							Class<? extends EventListener> listenerCls = ClassUtil.loadClass(
									listenerStr);
							ListenerInfo listener = new ListenerInfo(listenerCls);
							deploymentInfo.addListener(listener);
							LOGGER.info("Extended listener initialize success, class:{}.",
									listenerStr);
						} catch (Exception e) {
							LOGGER.error("Extended listener initialize error, class:{}.",
									listenerStr, e);
						}
					}
				}
			}
		}
		deploymentInfo.setDeploymentName("XSM Starter");
		// Static files are served from the resolved web root, and a directory request tries
		// index.html before index.htm.
		final ResourceManager resourceManager = new FileResourceManager(webapp);
		deploymentInfo.setResourceManager(resourceManager);
		deploymentInfo.addWelcomePage("index.html");
		deploymentInfo.addWelcomePage("index.htm");
		ServletContainer container = Servlets.defaultContainer();
		// Stored in the field so stop() can stop and undeploy the same deployment.
		manager = container.addDeployment(deploymentInfo);
		PathHandler pathHandler = Handlers.path();
		HttpHandler httpHandler = null;
		try {
			manager.deploy();
			// Each wrapper below becomes the new outer handler, giving the chain St, Server, Said,
			// MaxPostSize, then the deployment.
			httpHandler = manager.start();
			if (properties != null) {
				String maxHttpPostSize = properties.getProperty(DEFAULT_MAX_HTTP_POST_SIZE);
				if(StringUtil.isNotBlank(maxHttpPostSize) && StringUtil.isNumeric(maxHttpPostSize))
					httpHandler = new MaxPostSizeHandler(httpHandler, Integer.parseInt(maxHttpPostSize));
				String serverId = properties.getProperty(SERVER_ID);
				if (StringUtil.isBlank(serverId)) {
					// A fresh random five-letter id is generated on each start when none is
					// configured.
					serverId = RandomUtil.randomString("abcdefghijklmnopqrstuvwxyz", 5);
				}
				httpHandler = new SetHeaderHandler(httpHandler, "Said", serverId);
			}
			httpHandler = new SetHeaderHandler(httpHandler, "Server", "XSM Server");
			// The timestamp is computed once here, so every response carries the server start
			// time, not the request time.
			httpHandler = new SetHeaderHandler(httpHandler, "St", String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			String msg = "Startup failed";
			LOGGER.error(msg + " >> " + e.getMessage(), e);
			System.exit(1);
		}
		pathHandler.addPrefixPath(contextPath, httpHandler);
		Undertow.Builder builder = Undertow.builder();
		// Listens on all IPv4 interfaces at the configured port.
		builder.addHttpListener(port, "0.0.0.0");
		builder.setHandler(pathHandler);
		if (properties != null) {
			String ioThreads = properties.getProperty(DEFAULT_IO_THREADS);
			String workerThreads = properties.getProperty(DEFAULT_WORKER_THREADS);
			String bufferSize = properties.getProperty(DEFAULT_BUFFER_SIZE);
			String directBuffers = properties.getProperty(DEFAULT_DIRECT_BUFFERS);
			// Each tuning value is applied only when it is non-blank and numeric; otherwise
			// Undertow's own default stays.
			if (StringUtil.isNotBlank(ioThreads) && StringUtil.isNumeric(ioThreads)) {
				builder.setIoThreads(Integer.parseInt(ioThreads));
			}
			if (StringUtil.isNotBlank(workerThreads) && StringUtil.isNumeric(workerThreads)) {
				builder.setWorkerThreads(Integer.parseInt(workerThreads));
			}
			if (StringUtil.isNotBlank(bufferSize) && StringUtil.isNumeric(bufferSize)) {
				builder.setBufferSize(Integer.parseInt(bufferSize));
			}
			// Accepts "true" or "false" in any case; any other text leaves the builder default.
			if (StringUtil.isNotBlank(directBuffers)) {
				if ("true".equalsIgnoreCase(directBuffers))
					builder.setDirectBuffers(true);
				if ("false".equalsIgnoreCase(directBuffers))
					builder.setDirectBuffers(false);
			}
		}
		server = builder.build();
		boolean isSuccess = true;
		try {
			LOGGER.info("Start up...");
			server.start();

		} catch (Exception err) {
			LOGGER.info("Startup failed.", err);
			isSuccess = false;
		} finally {
			String msg = "Startup completed";
			String supportMsg = " ";
			// Runs in finally, so a failed server.start() is logged as an error and ends the JVM
			// with exit code 1.
			if (!isSuccess) {
				msg = "Startup failed";
				msg = msg + supportMsg;
				LOGGER.error(msg);
				System.exit(1);
			} else {
				showAsciiPaint();
				// Overwrites the field, so "/" becomes "" both for this URL and for any later use
				// of contextPath.
				contextPath = contextPath.equals("/") ? "" : contextPath;
				String webUrl = "http://localhost";
				if (this.port == 80) {
					webUrl += contextPath;
				} else {
					webUrl += (":" + this.port + contextPath);
				}
				// The elapsed time is measured from the entry to start(), so it includes config
				// loading and deployment.
				long alltime = System.currentTimeMillis() - start;
				msg = msg + " in " + alltime + " ms >> " + webUrl + supportMsg;
				LOGGER.info(msg);
				LOGGER.info("WebStarter build by undertow.");
			}
		}
	}

	/**
	 * The listener is stopped first, then the deployment is stopped and undeployed; the fields are
	 * not cleared, so server stays non-null afterwards.
	 */
	public void stop() {
		if (server == null)
			throw new RuntimeException("App is not running.");
		try {
			server.stop();
			manager.stop();
			manager.undeploy();
		} catch (Exception e) {
			// Any failure during shutdown is rethrown unchecked with the original as its cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the banner at the most detailed enabled level among debug, info and error, and falls
	 * back to Println when none of them is enabled.
	 */
	private void showAsciiPaint() {
		String asciiPt = "\r\n" + "     _             _                                 _           _                \r\n"
				+ " ___| |_ __ _ _ __| |_ ___ _ __      _   _ _ __   __| | ___ _ __| |_ _____      __\r\n"
				+ "/ __| __/ _` | '__| __/ _ \\ '__|____| | | | '_ \\ / _` |/ _ \\ '__| __/ _ \\ \\ /\\ / /\r\n"
				+ "\\__ \\ || (_| | |  | ||  __/ | |_____| |_| | | | | (_| |  __/ |  | || (_) \\ V  V / \r\n"
				+ "|___/\\__\\__,_|_|   \\__\\___|_|        \\__,_|_| |_|\\__,_|\\___|_|   \\__\\___/ \\_/\\_/  \r\n"
				+ "                                                                                  ";
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(asciiPt);
		} else if (LOGGER.isInfoEnabled()) {
			LOGGER.info(asciiPt);
		} else if (LOGGER.isErrorEnabled()) {
			LOGGER.error(asciiPt);
		} else {
			Println.println(asciiPt);
		}
	}

	/**
	 * Expects the port, the application path, then an optional context path and directory name;
	 * only argument counts of 2, 3 and 4 fill in the path.
	 */
	public static void main(String[] args) {
		if (args == null || args.length < 2) {
			System.err.println("Parameter error，format：PORT PATH OF PROJECT [CONTEXT_PATH(default:/)] [WEBAPP DIR(default:.)]");
			return;
		}
		int port = 8080;
		String apppath = null;
		String contextPath = null;
		String webappDirectoryName = null;
		// A non-numeric first argument throws NumberFormatException here, before the server is
		// constructed.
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
		// Arguments that were not given stay null, so the constructor keeps "/" and start() falls
		// back to "webapp".
		WebStarter srv = new WebStarter(port, apppath, contextPath, webappDirectoryName);
		srv.start();
	}
}
