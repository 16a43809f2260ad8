package io.github.zenlerix.starter;

import io.undertow.server.session.SessionManager;
import io.undertow.servlet.api.Deployment;
import io.undertow.servlet.api.SessionManagerFactory;

import java.net.URI;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Gives the deployment a {@link RedisSessionManager}, so sessions are stored in Redis instead of
 * memory and expire after the same timeout.
 */
public class RedisSessionManagerFactory implements SessionManagerFactory {

	private final URI redisUri;

	private final int sessionTimeout;

	/**
	 * Read when createSessionManager runs, so it must be set before then.
	 */
	private JedisPoolConfig jedisPoolConfig;

	public RedisSessionManagerFactory(URI redisUri, int sessionTimeout) {
		this.redisUri = redisUri;
		this.sessionTimeout = sessionTimeout;
	}

	public void setJedisPoolConfig(JedisPoolConfig jedisPoolConfig) {
		this.jedisPoolConfig = jedisPoolConfig;
	}

	@Override
	public SessionManager createSessionManager(Deployment deployment) {
		// One manager per deployment. The deployment's class loader deserializes attributes, and
		// sessionTimeout is in seconds, as Redis EXPIRE takes it.
		return new RedisSessionManager(deployment.getDeploymentInfo().getDeploymentName(),
				deployment.getDeploymentInfo().getClassLoader(), redisUri, jedisPoolConfig, sessionTimeout);
	}
}
