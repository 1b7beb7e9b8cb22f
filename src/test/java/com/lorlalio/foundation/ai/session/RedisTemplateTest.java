/*
 * Tests the redisTemplate bean against a live Redis, reached also through the injected JedisPool
 * to check what the template wrote. It covers value and hash operations, a read after the server
 * kills a pooled connection, and a template on a pool with nothing listening. Values come back as
 * strings, and deletes report whether anything went. On the dead pool, every call is expected to
 * give false, 0 or null, or do nothing, instead of throwing.
 */
package com.lorlalio.foundation.ai.session;

import static org.junit.jupiter.api.Assertions.*;

import com.lorlalio.foundation.ai.AiTestBase;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/** The first commit's RedisTemplate (bean redisTemplate). */
class RedisTemplateTest extends AiTestBase {

    @Autowired
    RedisTemplate<String, Object> redisTemplate;
    @Autowired
    JedisPool pool;

    @Test
    void valueAndHashOperations() {
        // The nanoTime suffix gives each run its own key, so keys left by an earlier run cannot
        // change the delete results below.
        String key = "rt:" + System.nanoTime();
        ValueOperations<String, Object> values = redisTemplate.opsForValue();
        // The integer 12 is read back as the string "12", so a test that changes what is stored
        // must expect strings.
        values.set(key, 12);
        assertEquals("12", values.get(key));
        values.set(key + "t", "v", 30, TimeUnit.SECONDS);
        try (Jedis jedis = pool.getResource()) {
            // The TTL is read with Jedis, not the template, so the test proves the 30 second
            // expiry reached Redis; it may already be below 30.
            long ttl = jedis.ttl(key + "t");
            assertTrue(ttl > 0 && ttl <= 30, "ttl " + ttl);
        }
        assertTrue(redisTemplate.delete(key));
        // A second delete of the same key gives false, so delete tells whether the key existed.
        assertFalse(redisTemplate.delete(key));
        assertNull(values.get(key));
        // The list form returns how many keys were removed: one here.
        assertEquals(1L, redisTemplate.delete(List.of(key + "t")));
        assertNull(values.get(key + "t"));

        HashOperations<String, Object, Object> hash = redisTemplate.opsForHash();
        hash.put(key, "a", 1);
        hash.put(key, "b", "2");
        hash.put(key, "c", "3");
        assertEquals("1", hash.get(key, "a"));
        assertTrue(hash.hasKey(key, "b"));
        hash.hdel(key, "a");
        assertFalse(hash.hasKey(key, "a"));
        List<Object> fields = List.of("b", "c");
        // After this hdel the hash has no fields left, and Redis drops an empty hash, so the test
        // leaves no key behind.
        hash.hdel(key, fields);
        assertNull(hash.get(key, "c"));
        assertFalse(hash.hasKey(key, "b"));
    }

    @Test
    void aLostConnectionLeavesThePool() {
        String key = "rt:" + System.nanoTime();
        ValueOperations<String, Object> values = redisTemplate.opsForValue();
        values.set(key, "v");
        // the server drops the connection the pool hands out next, as on its restart
        try (Jedis jedis = pool.getResource()) {
            Socket socket = jedis.getClient().getSocket();
            // The server sees this connection's local address and port as the client's address, so
            // the kill ends this pooled connection, which then goes back to the pool.
            jedis.clientKill(socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort());
        }
        // The result of the first read after the kill is ignored; the test needs the read after it
        // to return "v".
        values.get(key);
        assertEquals("v", values.get(key));
        assertTrue(redisTemplate.delete(key));
    }

    @Test
    void defaultsWhenRedisFails() throws Exception {
        int port;
        // Port 0 asks the OS for a free port, and closing the socket at once leaves that port with
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The 500 ms timeout keeps each failed connect short.
        JedisPool closed = new JedisPool(new JedisPoolConfig(), "127.0.0.1", port, 500);
        try {
            RedisTemplate<String, Object> broken = new RedisTemplate<>(closed);
            assertFalse(broken.delete("k"));
            assertEquals(0L, broken.delete(List.of("k")));
            broken.opsForValue().set("k", "v");
            broken.opsForValue().set("k", "v", 1, TimeUnit.SECONDS);
            assertNull(broken.opsForValue().get("k"));
            HashOperations<String, Object, Object> hash = broken.opsForHash();
            hash.put("k", "f", "v");
            hash.hdel("k", "f");
            assertNull(hash.get("k", "f"));
            assertFalse(hash.hasKey("k", "f"));
        } finally {
            // The pool is closed even when an assertion fails.
            closed.close();
        }
    }
}
