/*
 * Tests the sessionManager bean on a live Redis, where a user's sessions live in one hash at
 * SESSION_PREFIX plus the user id. That hash maps each token to JSON holding currentTs, the last
 * activity in milliseconds, and sometimes customerChannel; each token also has a key of its own.
 * The session helper writes both directly, so a test can set any age. The tests expect the number
 * after the last dot of a token to be its timeout in seconds. User agents placed in
 * RequestContextHolder decide how the session mutex and deleteUserSession behave. After each test,
 * clear resets thread state and deletes the hash.
 */
package com.lorlalio.foundation.ai.session;

import static com.lorlalio.framework.auth.session.SessionManager.SESSION_PREFIX;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.AiTestBase;
import com.lorlalio.framework.auth.session.SessionManager;
import com.lorlalio.framework.auth.session.UserContext;
import com.lorlalio.framework.auth.token.ITokenProcessor;
import com.lorlalio.framework.core.context.InvocationInfoProxy;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/** The sessionManager bean against the real Redis. */
class SessionManagerTest extends AiTestBase {

    /**
     * A lambda ITokenProcessor returning "test", passed to every registOnlineSession call.
     */
    private static final ITokenProcessor PROCESSOR = () -> "test";
    private static final String DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0";
    private static final String PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)";
    private static final String MAC = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) Safari/605.1.15";
    /**
     * MONTH is 2,592,000 s; times 1000 that is 2,592,000,000 ms, beyond the int maximum of
     * 2,147,483,647. The month cases show that a session with so large a timeout still counts as
     * live.
     */
    private static final int MONTH = 30 * 24 * 3600;

    @Autowired
    SessionManager sessions;
    @Autowired
    JedisPool pool;

    /**
     * A nanoTime user id is unlikely to clash with other runs; id and key are derived from it.
     */
    private final long user = System.nanoTime();
    private final String id = "" + user;
    private final String key = SESSION_PREFIX + user;

    @AfterEach
    void clear() {
        // Resetting the request and InvocationInfoProxy stops one test's user agent, user id or
        // token reaching the next on this thread. Token keys are not deleted; they expire on their
        // own 600 s TTL.
        RequestContextHolder.resetRequestAttributes();
        InvocationInfoProxy.reset();
        redis(j -> j.del(key));
    }

    private <T> T redis(Function<Jedis, T> action) {
        try (Jedis jedis = pool.getResource()) {
            return action.apply(jedis);
        }
    }

    /**
     * For user 123, token("a", 1800) gives "t123a.1800".
     */
    private String token(String name, int timeout) {
        return "t" + user + name + "." + timeout;
    }

    /** Stores a session whose last activity was ageMillis ago, and its token key. */
    private String session(String token, long ageMillis, String channel) {
        JSONObject context = new JSONObject();
        // A currentTs in the past makes the session look idle: an age of 61_000 with a 60 s
        // timeout puts it one second past expiry.
        context.put("currentTs", System.currentTimeMillis() - ageMillis);
        context.put("customerChannel", channel);
        redis(j -> {
            j.hset(key, token, context.toJSONString());
            // The token's own key gets a 600 s TTL, so exists(token) can later show whether the
            // manager deleted it.
            return j.setex(token, 600, "1");
        });
        return token;
    }

    private boolean exists(String redisKey) {
        return redis(j -> j.exists(redisKey));
    }

    private long lastTs(String token) {
        return JSONObject.parseObject(sessions.getUserSessionMap(user).get(token)).getLongValue("currentTs");
    }

    private static MockHttpServletRequest req(String userAgent, String reqAgent) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A null header is left out, so a request can carry only req-agent.
        if (userAgent != null) {
            request.addHeader("user-agent", userAgent);
        }
        if (reqAgent != null) {
            request.addHeader("req-agent", reqAgent);
        }
        return request;
    }

    private static void request(String userAgent) {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req(userAgent, null)));
    }

    @Test
    void findSeed() throws Exception {
        // Clears the static localSeedValue so findSeed cannot answer from a value cached by an
        // earlier call.
        ReflectionTestUtils.setField(SessionManager.class, "localSeedValue", null);
        String stored = "seed" + user;
        redis(j -> j.set(SessionManager.TOKEN_SEED, stored));
        assertEquals(stored, sessions.findSeed());

        redis(j -> j.del(SessionManager.TOKEN_SEED));
        // With no seed stored, findSeed makes a 64-character lowercase hex seed, stores it at
        // TOKEN_SEED and returns it again on the next call.
        String seed = sessions.findSeed();
        assertTrue(seed.matches("[0-9a-f]{64}"), seed);
        assertEquals(seed, redis(j -> j.get(SessionManager.TOKEN_SEED)));
        assertEquals(seed, sessions.findSeed());
    }

    @Test
    void registWithoutMutexPrunesExpiredTokens() {
        // The old session (60 s timeout, 61 s idle) must be pruned by registering. The ever
        // session (timeout 0, 10,000 s idle) must stay.
        String expired = session(token("old", 60), 61_000, null);
        String forever = session(token("ever", 0), 10_000_000, null);
        String plain = token("plain", 1800);
        String withContext = token("ctx", 1800);
        // A null context is stored as JSON with only currentTs. A given context keeps its fields,
        // and its currentTs of 1 is replaced by the current time.
        sessions.registOnlineSession(id, null, plain, PROCESSOR);
        sessions.registOnlineSession(id, "{\"userCode\":\"u1\",\"currentTs\":1}", withContext, PROCESSOR);

        Map<String, String> map = sessions.getUserSessionMap(user);
        assertEquals(Set.of(forever, plain, withContext), map.keySet());
        assertEquals(Set.of("currentTs"), JSONObject.parseObject(map.get(plain)).keySet());
        JSONObject context = JSONObject.parseObject(map.get(withContext));
        assertEquals("u1", context.getString("userCode"));
        assertTrue(System.currentTimeMillis() - context.getLongValue("currentTs") < 60_000);
    }

    @Test
    void mutexEndsOtherSessionsExceptOnPhonesAndKeepsSessionsAlive() {
        String old = session(token("a", 1800), 0, null);
        // The setting is restored in finally because the bean is shared with the other tests.
        boolean mutex = sessions.isSessionMutex();
        sessions.setSessionMutex(true);
        try {
            request(PHONE);
            // Registering from a phone leaves the older session in place.
            sessions.registOnlineSession(id, null, token("phone", 1800), PROCESSOR);
            assertEquals(Set.of(old, token("phone", 1800)), sessions.getUserSessionMap(user).keySet());

            request(DESKTOP);
            // Registering from a desktop leaves only the new session and deletes the other tokens'
            // keys; the Mac agent gets the same treatment.
            sessions.registOnlineSession(id, null, token("pc", 1800), PROCESSOR);
            assertEquals(Set.of(token("pc", 1800)), sessions.getUserSessionMap(user).keySet());
            assertFalse(exists(old));
            request(MAC);
            sessions.registOnlineSession(id, null, token("mac", 1800), PROCESSOR);
            assertEquals(Set.of(token("mac", 1800)), sessions.getUserSessionMap(user).keySet());

            String stale = session(token("stale", 60), 61_000, null);
            // With the mutex on, a session 61 s idle with a 60 s timeout still validates. The same
            // case in validateOnlineSession, run with the bean's own setting, gives false.
            assertTrue(sessions.validateOnlineSession(id, stale));
        } finally {
            sessions.setSessionMutex(mutex);
        }
    }

    @Test
    void validateOnlineSession() {
        String live = session(token("live", 1800), 5_000, null);
        long before = lastTs(live);
        // Validating a live session moves its currentTs forward and leaves its token key with a
        // TTL.
        assertTrue(sessions.validateOnlineSession(id, live));
        assertTrue(lastTs(live) > before);
        assertTrue(redis(j -> j.ttl(live)) > 0);

        String expired = session(token("exp", 60), 61_000, null);
        // An expired session fails and its entry leaves the hash; a token never stored fails too.
        assertFalse(sessions.validateOnlineSession(id, expired));
        assertFalse(sessions.getUserSessionMap(user).containsKey(expired));
        assertFalse(sessions.validateOnlineSession(id, token("none", 1800)));
        assertTrue(sessions.validateOnlineSession(id, session(token("month", MONTH), 5_000, null)));

        // A dingding_channel session past its timeout still validates and gets a fresh currentTs.
        String dingding = session(token("dd", 60), 61_000, "dingding_channel");
        assertTrue(sessions.validateOnlineSession(id, dingding));
        assertTrue(System.currentTimeMillis() - lastTs(dingding) < 60_000);

        String forever = session(token("ever", 0), 10_000_000, null);
        long foreverTs = lastTs(forever);
        // A timeout of 0 validates without touching currentTs.
        assertTrue(sessions.validateOnlineSession(id, forever));
        assertEquals(foreverTs, lastTs(forever));
    }

    @Test
    void deleteSessions() {
        String a = session(token("a", 1800), 0, null);
        String b = session(token("b", 1800), 0, null);
        // delOnlineSession removes one entry from the hash and deletes that token's key.
        sessions.delOnlineSession(id, a);
        assertEquals(Set.of(b), sessions.getUserSessionMap(user).keySet());
        assertFalse(exists(a));

        // without a request, or from a phone, nothing goes
        sessions.deleteUserSession(id);
        request(PHONE);
        sessions.deleteUserSession(id);
        assertEquals(Set.of(b), sessions.getUserSessionMap(user).keySet());

        // From a desktop, deleteUserSession deletes the whole hash and the remaining token key.
        request(DESKTOP);
        sessions.deleteUserSession(id);
        assertFalse(exists(key) || exists(b));
    }

    @Test
    void onlineByUserIdAndClearing() {
        // No hash gives false, and an expired session alone still gives false. A month, a timeout
        // of 0 or a fresh 60 s session each give true.
        assertFalse(sessions.validateOnlineByUserId(id));
        session(token("old", 60), 61_000, null);
        assertFalse(sessions.validateOnlineByUserId(id));
        String month = session(token("month", MONTH), 5_000, null);
        assertTrue(sessions.validateOnlineByUserId(id));
        sessions.delOnlineSession(id, month);
        String forever = session(token("ever", 0), 10_000_000, null);
        assertTrue(sessions.validateOnlineByUserId(id));
        sessions.delOnlineSession(id, forever);
        String live = session(token("live", 60), 1_000, null);
        assertTrue(sessions.validateOnlineByUserId(id));

        // clearOnlineSession takes the full hash key, not the user id; afterwards only the live
        // session remains.
        sessions.clearOnlineSession(key);
        assertEquals(Set.of(live), sessions.getUserSessionMap(user).keySet());
    }

    @Test
    void userContextOfTheInvocation() {
        String token = token("ctx", 1800);
        // getUserContext and updateUserContext take the user and token from InvocationInfoProxy,
        // not from arguments.
        InvocationInfoProxy.setUserid(user);
        InvocationInfoProxy.setToken(token);
        assertNull(sessions.getUserContext());
        UserContext context = new UserContext();
        context.setCustomerChannel("dingding_channel");
        context.setCurrentTs(42L);
        // The update creates the hash entry for the invocation's token, and the given currentTs of
        // 42 is stored unchanged.
        sessions.updateUserContext(context);

        UserContext read = sessions.getUserContext();
        assertEquals("dingding_channel", read.getCustomerChannel());
        assertEquals(42L, read.getCurrentTs());
        assertEquals(Set.of(token), sessions.getUserSessionMap(user).keySet());
    }

    @Test
    void isPadDevice() {
        // A phone user agent is a pad and desktop or Mac agents are not. A req-agent header
        // decides when a user agent is also present, ignoring case ("PHONE" counts, "pc" does
        // not). req-agent "phone" with no user agent gives false.
        assertTrue(SessionManager.isPadDevice(req(PHONE, null)));
        assertFalse(SessionManager.isPadDevice(req(DESKTOP, null)));
        assertFalse(SessionManager.isPadDevice(req(MAC, null)));
        assertFalse(SessionManager.isPadDevice(req(DESKTOP, "pc")));
        assertTrue(SessionManager.isPadDevice(req(DESKTOP, "PHONE")));
        assertFalse(SessionManager.isPadDevice(req(null, "phone")));
    }
}
