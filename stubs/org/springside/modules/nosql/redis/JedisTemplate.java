/*
 * Stand-in for springside's org.springside.modules.nosql.redis.JedisTemplate, which is not served
 * here. Only the callback interfaces SessionManager hands to its own execute(...) methods exist;
 * the borrowing and returning of pooled connections is done by SessionManager itself.
 */
package org.springside.modules.nosql.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class JedisTemplate {

    /** Work on a borrowed connection that gives a result. */
    public interface JedisAction<T> {
        T action(Jedis jedis);
    }

    /** Work on a borrowed connection without a result. */
    public interface JedisActionNoResult {
        void action(Jedis jedis);
    }

    /** Commands queued on a pipeline of a borrowed connection, sent together afterwards. */
    public interface PipelineActionNoResult {
        void action(Pipeline pipeline);
    }
}
