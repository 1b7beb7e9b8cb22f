/*
 * Wraps a Jedis pool so that each delete and each hash or value operation runs its Redis commands
 * on one connection borrowed just for that call. The hash and value views are inner classes, so
 * they use this template's pool and logger rather than their own. Keys, fields and values go to
 * Redis as their toString() text, and reads hand back the returned string cast to the caller's
 * type parameter.
 */
package org.springframework.data.redis.core;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Every operation borrows one Jedis connection from the pool and hands it back in finally, a
 * broken one as broken so the pool drops it. Errors are logged and turned into a default result
 * (false, 0, null) instead of being thrown.
 */
public class RedisTemplate<K, V> {
    private static Logger logger = LoggerFactory.getLogger(RedisTemplate.class);
    /**
     * Stays null with the no-arg constructor; every operation then fails at getResource, logs the
     * NullPointerException and returns its default.
     */
    private JedisPool jedisPool;

    public RedisTemplate() {
    }

    public RedisTemplate(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }



    public boolean delete(K key) {
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            // DEL returns how many keys it removed, so a key that was already absent gives false,
            // the same as a failure.
            return jedis.del(key.toString()) > 0;
        } catch (Exception e) {
            logger.error("Jedis exception happen.", e);
        }
        finally {
            if (jedis != null) jedis.close();
        }

        return false;
    }

    /**
     * Returns the number of keys a DEL was sent for, not how many existed; an empty or null
     * collection returns 0 without touching the pool.
     */
    public Long delete(Collection<K> keys) {
        if (CollectionUtils.isEmpty(keys)) {
            return 0L;
        }
        Jedis jedis = null;
        try {
            Long count = 0L;
            jedis = jedisPool.getResource();
            // One DEL per key; if one throws, the earlier deletions stay done but the method still
            // falls through to return 0.
            for (K key : keys) {
                jedis.del(key.toString());
                ++count;
            }
            return count;

        } catch (Exception e) {
            logger.error("Jedis exception happen.", e);
        }
        finally {
            if (jedis != null) jedis.close();
        }

        return 0L;
    }

    /**
     * Each call builds a new view that holds no state of its own and borrows from this template's
     * pool per operation.
     */
    public <HK, HV> HashOperations<K, HK, HV> opsForHash() {
        return new DefaultHashOperations<>();
    }

    public ValueOperations<K, V> opsForValue() {
        return new DefaultValueOperations<>();
    }

    public class DefaultValueOperations<K, V> implements ValueOperations<K, V> {

        @Override
        public V get(Object key) {
            Jedis jedis = null;
            try {
                jedis = jedisPool.getResource();
                // A missing key and a failed call both return null, so callers cannot tell them
                // apart.
                return (V) jedis.get(key.toString());
            } catch (Exception e) {
                logger.error("Jedis exception happen.", e);
            }
            finally {
                if (jedis != null) jedis.close();
            }

            return null;
        }

        public void set(K key, V value) {
            Jedis jedis = null;
            try {
                jedis = jedisPool.getResource();
                // A null key or value throws inside the try, so it is logged and nothing is
                // written.
                jedis.set(key.toString(), value.toString());
            } catch (Exception e) {
                logger.error("Jedis exception happen.", e);
            }
            finally {
                if (jedis != null) jedis.close();
            }
        }

        @Override
        public void set(K key, V value, long timeout, TimeUnit unit) {
            Jedis jedis = null;
            try {
                // TimeUnit.toMillis saturates at Long.MAX_VALUE on overflow; for example a timeout
                // of 2 with SECONDS is sent as PSETEX with 2000.
                jedis = jedisPool.getResource();
                // In milliseconds, so sub-second timeouts are kept.
                jedis.psetex(key.toString(), unit.toMillis(timeout), value.toString());
            } catch (Exception e) {
                logger.error("Jedis exception happen.", e);
            }
            finally {
                if (jedis != null) jedis.close();
            }
        }
    }

    public class DefaultHashOperations<H, HK, HV> implements HashOperations<H, HK, HV> {

        public void put(H key, HK hashKey, HV value) {
            Jedis jedis = null;
            try {
                jedis = jedisPool.getResource();
                // HSET creates the hash if the key does not exist yet and overwrites an existing
                // field.
                jedis.hset(key.toString(), hashKey.toString(), value.toString());
            } catch (Exception e) {
                logger.error("Jedis exception happen.", e);
            }
            finally {
                if (jedis != null) jedis.close();
            }
        }

        @Override
        public HV get(H key, Object hashKey) {
            Jedis jedis = null;
            try {
                jedis = jedisPool.getResource();
                return (HV) jedis.hget(key.toString(), hashKey.toString());
            } catch (Exception e) {
                logger.error("Jedis exception happen.", e);
            }
            finally {
                if (jedis != null) jedis.close();
            }

            return null;
        }

        @Override
        public Boolean hasKey(H key, Object hashKey) {
            Jedis jedis = null;
            try {
                jedis = jedisPool.getResource();
                // On any failure the method returns false, which reads the same as an absent
                // field.
                return jedis.hexists(key.toString(), hashKey.toString());
            } catch (Exception e) {
                logger.error("Jedis exception happen.", e);
            }
            finally {
                if (jedis != null) jedis.close();
            }

            return false;
        }

        public void hdel(H key, Object hashKey) {
            Jedis jedis = null;
            try {
                jedis = jedisPool.getResource();
                jedis.hdel(key.toString(), hashKey.toString());
            } catch (Exception e) {
                logger.error("Jedis exception happen.", e);
            }
            finally {
                if (jedis != null) jedis.close();
            }
        }

        @Override
        public void hdel(H key, Collection<Object> hashKey) {
            Jedis jedis = null;
            try {
                jedis = jedisPool.getResource();
                // Sends one HDEL per field over the same borrowed connection; an empty collection
                // borrows and returns a connection without sending anything, and a failure stops
                // the loop with earlier fields already removed.
                for (Object o : hashKey) {
                    jedis.hdel(key.toString(), o.toString());
                }
            } catch (Exception e) {
                logger.error("Jedis exception happen.", e);
            }
            finally {
                if (jedis != null) jedis.close();
            }
        }
    }
}
