/*
 * Stand-in for springside's org.springside.modules.nosql.redis.JedisUtils, which is not served
 * here. Only destroyJedis, which SessionManager calls when a connection cannot go back to its pool.
 */
package org.springside.modules.nosql.redis;

import redis.clients.jedis.Jedis;

public final class JedisUtils {

    private JedisUtils() {
    }

    /**
     * Closes a connection that is no longer wanted: QUIT, then disconnect, when it is still
     * connected. Every failure is swallowed, since the connection is being thrown away anyway.
     */
    public static void destroyJedis(Jedis jedis) {
        if (jedis == null) {
            return;
        }
        try {
            if (jedis.isConnected()) {
                try {
                    jedis.quit();
                } catch (Exception ignored) {
                    // the server may already be gone
                }
                try {
                    jedis.disconnect();
                } catch (Exception ignored) {
                    // nothing more can be done
                }
            }
        } catch (Exception ignored) {
            // isConnected itself failed; the connection is unusable anyway
        }
    }
}
