/*
 * Implements Undertow's SessionManager over a Jedis pool, so sessions live outside the server
 * process. start() must run before any call that reaches Redis, because it creates the pool that
 * execute() borrows one connection from per operation; stop() closes that pool. createSession
 * writes a new hash and sets the id on the exchange, and getSession looks the hash up and renews
 * its expiry. The inner RedisSession keeps only its id and an invalid flag in memory and reads or
 * writes the hash on each call. Attribute values go through Java serialization, and classes are
 * resolved through the deployment's loader.
 */
package io.github.zenlerix.starter;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.session.SecureRandomSessionIdGenerator;
import io.undertow.server.session.Session;
import io.undertow.server.session.SessionConfig;
import io.undertow.server.session.SessionIdGenerator;
import io.undertow.server.session.SessionListener;
import io.undertow.server.session.SessionListeners;
import io.undertow.server.session.SessionManager;
import io.undertow.server.session.SessionManagerStatistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.util.SafeEncoder;

/**
 * Keeps each session in Redis as one hash under "session:" + id: its creation time, last access,
 * max inactive interval, and each attribute as a serialized value under "attr:" + name. The key
 * expires after the max inactive interval and the expiry is renewed by each request that carries
 * the session's id, so an idle session is dropped by Redis itself.
 */
public class RedisSessionManager implements SessionManager {

	/**
	 * A session's hash key is this prefix plus its id, so id abc gives session:abc; getAllSessions
	 * strips the prefix back off.
	 */
	private static final String KEY_PREFIX = "session:";

	/**
	 * Attribute fields share the hash with the three fixed fields. The prefix keeps an attribute
	 * named creationTime from overwriting the timestamp and lets getAttributeNames tell the two
	 * kinds apart.
	 */
	private static final String ATTRIBUTE_PREFIX = "attr:";

	private static final byte[] CREATION_TIME = SafeEncoder.encode("creationTime");

	private static final byte[] LAST_ACCESSED_TIME = SafeEncoder.encode("lastAccessedTime");

	private static final byte[] MAX_INACTIVE_INTERVAL = SafeEncoder.encode("maxInactiveInterval");

	private final String deploymentName;

	/**
	 * Used by deserialize so that the web app's attribute classes resolve even where this class's
	 * own loader cannot see them.
	 */
	private final ClassLoader classLoader;

	private final URI redisUri;

	private final JedisPoolConfig jedisPoolConfig;

	private final SessionListeners sessionListeners = new SessionListeners();

	private final SessionIdGenerator sessionIdGenerator = new SecureRandomSessionIdGenerator();

	/**
	 * Volatile because setDefaultSessionTimeout can run on a different thread than createSession;
	 * it only affects sessions created afterwards.
	 */
	private volatile int defaultSessionTimeout;

	/**
	 * Null until start(), so execute() on a manager that was never started throws a
	 * NullPointerException.
	 */
	private volatile JedisPool jedisPool;

	public RedisSessionManager(String deploymentName, ClassLoader classLoader, URI redisUri,
			JedisPoolConfig jedisPoolConfig, int defaultSessionTimeout) {
		this.deploymentName = deploymentName;
		this.classLoader = classLoader;
		this.redisUri = redisUri;
		this.jedisPoolConfig = jedisPoolConfig;
		this.defaultSessionTimeout = defaultSessionTimeout;
	}

	@Override
	public String getDeploymentName() {
		return deploymentName;
	}

	@Override
	public void start() {
		jedisPool = new JedisPool(jedisPoolConfig, redisUri);
	}

	@Override
	public void stop() {
		jedisPool.close();
	}

	@Override
	public Session createSession(HttpServerExchange serverExchange, SessionConfig sessionCookieConfig) {
		final String id = sessionIdGenerator.createSessionId();
		// Creation and last-access times start equal, stored as decimal millisecond strings that
		// the session getters parse back.
		final String now = String.valueOf(System.currentTimeMillis());
		final Map<byte[], byte[]> fields = new HashMap<byte[], byte[]>();
		fields.put(CREATION_TIME, SafeEncoder.encode(now));
		fields.put(LAST_ACCESSED_TIME, SafeEncoder.encode(now));
		fields.put(MAX_INACTIVE_INTERVAL, SafeEncoder.encode(String.valueOf(defaultSessionTimeout)));
		// The hash and its expiry are written before the cookie is set and listeners run, so a
		// listener reading the session finds its fields.
		execute(jedis -> {
			jedis.hmset(key(id), fields);
			expire(jedis, key(id), defaultSessionTimeout);
			return null;
		});
		sessionCookieConfig.setSessionId(serverExchange, id);
		RedisSession session = new RedisSession(id);
		sessionListeners.sessionCreated(session, serverExchange);
		return session;
	}

	@Override
	public Session getSession(HttpServerExchange serverExchange, SessionConfig sessionCookieConfig) {
		final String sessionId = sessionCookieConfig.findSessionId(serverExchange);
		if (sessionId == null)
			return null;
		// A request's access renews the key's expiry.
		boolean exists = execute(jedis -> {
			// The interval comes from the session's own hash, not defaultSessionTimeout, so a
			// per-session setMaxInactiveInterval is kept. A missing field means the key expired or
			// was deleted, and the request gets no session.
			byte[] interval = jedis.hget(key(sessionId), MAX_INACTIVE_INTERVAL);
			if (interval != null)
				expire(jedis, key(sessionId), Integer.parseInt(SafeEncoder.encode(interval)));
			return interval != null;
		});
		return exists ? new RedisSession(sessionId) : null;
	}

	@Override
	public Session getSession(final String sessionId) {
		if (sessionId == null)
			return null;
		// Unlike the exchange variant, this lookup only checks that the key exists and leaves its
		// expiry unchanged.
		boolean exists = execute(jedis -> jedis.exists(key(sessionId)));
		return exists ? new RedisSession(sessionId) : null;
	}

	@Override
	public void registerSessionListener(SessionListener listener) {
		sessionListeners.addSessionListener(listener);
	}

	@Override
	public void removeSessionListener(SessionListener listener) {
		sessionListeners.removeSessionListener(listener);
	}

	@Override
	public void setDefaultSessionTimeout(int timeout) {
		this.defaultSessionTimeout = timeout;
	}

	/**
	 * Every session is stored in Redis, so none is transient.
	 */
	@Override
	public Set<String> getTransientSessions() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getActiveSessions() {
		// Every stored session counts as active, since Redis has already dropped the expired ones.
		return getAllSessions();
	}

	@Override
	public Set<String> getAllSessions() {
		return execute(jedis -> {
			Set<String> ids = new HashSet<String>();
			// Matches every key with the prefix in the Redis database in use, so sessions of all
			// starters sharing that database are returned.
			for (String key : jedis.keys(KEY_PREFIX + "*")) {
				ids.add(key.substring(KEY_PREFIX.length()));
			}
			return ids;
		});
	}

	/**
	 * No statistics are kept.
	 */
	@Override
	public SessionManagerStatistics getStatistics() {
		return null;
	}

	private <T> T execute(Function<Jedis, T> action) {
		// Try-with-resources hands the connection back to the pool after each action, even when it
		// throws.
		try (Jedis jedis = jedisPool.getResource()) {
			return action.apply(jedis);
		}
	}

	private static byte[] key(String sessionId) {
		return SafeEncoder.encode(KEY_PREFIX + sessionId);
	}

	/**
	 * A positive interval sets the key's expiry; any other keeps the session until it is
	 * invalidated.
	 */
	private static void expire(Jedis jedis, byte[] key, int seconds) {
		// For example, 1800 sets an 1800-second expiry, while 0 or -1 removes any expiry with
		// PERSIST.
		if (seconds > 0)
			jedis.expire(key, seconds);
		else
			jedis.persist(key);
	}

	private static byte[] serialize(Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			// Closing flushes the object stream's buffer into bytes, so toByteArray must come
			// after it.
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("Session attribute can not be serialized: " + value, e);
		}
	}

	private Object deserialize(byte[] data) {
		if (data == null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
				// resolveClass is overridden so that classes are looked up in the deployment's
				// loader; passing false leaves class initialization until first use.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					return Class.forName(desc.getName(), false, classLoader);
				}
			};
			return in.readObject();
		} catch (Exception e) {
			// Any failure, including a class that cannot be found, becomes an
			// IllegalStateException that keeps the cause.
			throw new IllegalStateException("Session attribute can not be deserialized.", e);
		}
	}

	/**
	 * A view of one session's hash; every call reads or writes Redis, so all instances of the
	 * starter that share the Redis server see the same session.
	 */
	private class RedisSession implements Session {

		/**
		 * Volatile and mutable because changeSessionId replaces it; every Redis call builds its
		 * key from the current id.
		 */
		private volatile String id;

		/**
		 * Set only by this object's invalidate; another RedisSession for the same id does not see
		 * it and finds the hash gone instead.
		 */
		private volatile boolean invalid;

		RedisSession(String id) {
			this.id = id;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public void requestDone(HttpServerExchange serverExchange) {
			// An invalidated session is skipped before any Redis call is made.
			if (invalid)
				return;
			final byte[] key = key(id);
			// The exists check stops hset from recreating a deleted or expired hash as a new key
			// holding only the last-access field.
			execute(jedis -> jedis.exists(key)
					? jedis.hset(key, LAST_ACCESSED_TIME, SafeEncoder.encode(String.valueOf(System.currentTimeMillis())))
					: null);
		}

		@Override
		public long getCreationTime() {
			// field throws an IllegalStateException when the hash or field is gone, so these
			// getters never fall back to a default.
			return Long.parseLong(field(CREATION_TIME));
		}

		@Override
		public long getLastAccessedTime() {
			return Long.parseLong(field(LAST_ACCESSED_TIME));
		}

		@Override
		public void setMaxInactiveInterval(final int interval) {
			checkValid();
			execute(jedis -> {
				jedis.hset(key(id), MAX_INACTIVE_INTERVAL, SafeEncoder.encode(String.valueOf(interval)));
				// The interval is stored in the hash so that getSession renews with it, and it is
				// also applied to the key's current expiry right away.
				expire(jedis, key(id), interval);
				return null;
			});
		}

		@Override
		public int getMaxInactiveInterval() {
			return Integer.parseInt(field(MAX_INACTIVE_INTERVAL));
		}

		@Override
		public Object getAttribute(final String name) {
			checkValid();
			// hget returns null for a missing attribute, and deserialize passes that null through.
			return deserialize(execute(jedis -> jedis.hget(key(id), SafeEncoder.encode(ATTRIBUTE_PREFIX + name))));
		}

		@Override
		public Set<String> getAttributeNames() {
			checkValid();
			return execute(jedis -> {
				Set<String> names = new HashSet<String>();
				// Only prefixed fields count as attributes: attr:user yields user, while
				// creationTime is skipped.
				for (byte[] field : jedis.hkeys(key(id))) {
					String name = SafeEncoder.encode(field);
					if (name.startsWith(ATTRIBUTE_PREFIX))
						names.add(name.substring(ATTRIBUTE_PREFIX.length()));
				}
				return names;
			});
		}

		@Override
		public Object setAttribute(final String name, Object value) {
			// Reading the old value first supplies the return value and also checks validity.
			// Serializing before the Redis call means an unserializable value throws
			// IllegalArgumentException and leaves the stored attribute unchanged.
			Object old = getAttribute(name);
			final byte[] data = serialize(value);
			execute(jedis -> jedis.hset(key(id), SafeEncoder.encode(ATTRIBUTE_PREFIX + name), data));
			return old;
		}

		@Override
		public Object removeAttribute(final String name) {
			Object old = getAttribute(name);
			// hdel on a missing field changes nothing, and the returned old value is then null.
			execute(jedis -> jedis.hdel(key(id), SafeEncoder.encode(ATTRIBUTE_PREFIX + name)));
			return old;
		}

		/**
		 * Listeners are told first, while the session can still be read; then the hash is removed.
		 */
		@Override
		public void invalidate(HttpServerExchange exchange) {
			checkValid();
			sessionListeners.sessionDestroyed(this, exchange, SessionListener.SessionDestroyedReason.INVALIDATED);
			// The flag is set before the delete, so later calls on this object throw even if the
			// delete fails.
			invalid = true;
			execute(jedis -> jedis.del(key(id)));
		}

		@Override
		public SessionManager getSessionManager() {
			return RedisSessionManager.this;
		}

		@Override
		public String changeSessionId(HttpServerExchange exchange, SessionConfig config) {
			checkValid();
			final String oldId = id;
			final String newId = sessionIdGenerator.createSessionId();
			// RENAME moves the whole hash along with its expiry. The in-memory id changes only
			// after Redis succeeds, and the cookie and listeners are updated last.
			execute(jedis -> jedis.rename(key(oldId), key(newId)));
			id = newId;
			config.setSessionId(exchange, newId);
			sessionListeners.sessionIdChanged(this, oldId);
			return newId;
		}

		/**
		 * A field of the session's hash; a missing one means the session has expired or was
		 * invalidated.
		 */
		private String field(final byte[] name) {
			checkValid();
			byte[] value = execute(jedis -> jedis.hget(key(id), name));
			if (value == null)
				throw new IllegalStateException("Session " + id + " has expired or was invalidated.");
			return SafeEncoder.encode(value);
		}

		private void checkValid() {
			if (invalid)
				throw new IllegalStateException("Session " + id + " was invalidated.");
		}
	}
}
