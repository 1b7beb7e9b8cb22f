/*
 * Keeps users' online sessions in Redis through a Jedis pool. Each user has one hash keyed by
 * SESSION_PREFIX plus the user id, mapping each token to a JSON context that carries a currentTs
 * timestamp in milliseconds. Registering a login either wipes the user's sessions (mutex mode,
 * non-mobile request) or prunes expired tokens, then stores the new token. Validation compares
 * currentTs plus the token's timeout against the clock and then refreshes or removes the entry.
 * All Redis access goes through the execute overloads, which borrow a pooled connection and always
 * hand it back.
 */
package com.lorlalio.framework.auth.session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.auth.security.esapi.EncryptException;
import com.lorlalio.framework.auth.security.utils.TokenGenerator;
import com.lorlalio.framework.auth.token.ITokenProcessor;
import com.lorlalio.framework.auth.token.TokenFactory;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.util.EnvironmentTools;
import com.lorlalio.framework.core.util.HttpTookit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springside.modules.nosql.redis.JedisTemplate;
import org.springside.modules.nosql.redis.JedisUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

public class SessionManager {
    /**
     * Redis key under which the shared token seed is stored.
     */
    public static final String TOKEN_SEED = "token_seed";
    /**
     * Prefix of each user's session hash key; for example, user 42 maps to ICOP_SESSION_USER:42.
     */
    public static final String SESSION_PREFIX = "ICOP_SESSION_USER:";
    public static final String DEFAULT_CHARSET = "UTF-8";
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Shared by every instance. It is set only when findSeed had to generate the seed, and nothing
     * here clears it.
     */
    private static String localSeedValue = null;

    private JedisPool sessionJedisPool;

    public SessionManager() {}

    public JedisPool getSessionJedisPool() {
        return sessionJedisPool;
    }

    public void setSessionJedisPool(JedisPool sessionJedisPool) {
        this.sessionJedisPool = sessionJedisPool;
    }

    /**
     * When true, a new login deletes the user's other sessions on non-mobile requests, and
     * validation refreshes tokens without checking their age.
     */
    private boolean sessionMutex = false;

    @Autowired
    private EnvironmentTools environmentTools;

    public boolean isSessionMutex() {
        return sessionMutex;
    }

    public void setSessionMutex(boolean sessionMutex) {
        this.sessionMutex = sessionMutex;
    }

    /**
     * Looks in the local cache first, then Redis, and only then generates a new seed and writes it
     * back unless another thread or node wrote one first; the seed Redis then holds is stored in
     * localSeedValue. A seed found in Redis at once is returned without caching, so later calls
     * read Redis again.
     */
    public String findSeed() throws EncryptException {
        if (localSeedValue != null) {
            return localSeedValue;
        }
        String seed = getSeedValue(TOKEN_SEED);
        if (StringUtils.isBlank(seed)) {
            set(TOKEN_SEED, TokenGenerator.genSeed());
            seed = getSeedValue(TOKEN_SEED);
            localSeedValue = seed;
        }

        return seed;
    }


    public String getSeedValue(String key) {
        return get(key);
    }


    public void removeSessionCache(final String sid) {
        del(sid);
    }


    public void putSessionCacheAttribute(String sid, String key, String value) {
        sessionHset(sid, key, value);
    }

    public String getSessionCacheAttribute(String sid, String key) {
        return sessionHget(sid, key);
    }

    /**
     * Timeout in seconds for the token as TokenFactory reports it. Callers treat zero or below as
     * "never expires".
     */
    private int getTimeout(String sid) {
        return TokenFactory.getTokenInfo(sid).getIntegerExpr();
    }

    /**
     * The processor argument is used only in the debug log. Expired or competing sessions are
     * cleared before the new token is written, so the new entry is never pruned by its own
     * registration.
     */
    public void registOnlineSession(final String userid, final String userContext, final String token, final ITokenProcessor processor) {
        final String key = SESSION_PREFIX + userid;
        logger.debug("token processor id is {},key is {} !", processor.getId(), key);

        boolean mutex = isSessionMutex();
        if (mutex)
            deleteUserSession(userid);
        else
            clearOnlineSession(key);
        final String currentTs = String.valueOf(System.currentTimeMillis());

        // A non-blank userContext must parse as a JSON object. currentTs is added or overwritten,
        // so expiry is counted from this login; for example, {"a":1} at clock 5000 is stored as
        // {"a":1,"currentTs":"5000"}.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(userContext)) {
            JSONObject contextObject = JSONObject.parseObject(userContext);
            contextObject.put("currentTs", currentTs);
            sessionHset(key, token, contextObject.toJSONString());
        } else {
            JSONObject contextObject = new JSONObject();
            contextObject.put("currentTs", currentTs);
            sessionHset(key, token, contextObject.toJSONString());
        }
    }

    public Map<String, String> getUserSessionMap(Long userId) {
        final String key = SESSION_PREFIX + userId;
        return this.getMap(key);
    }

    /**
     * Removes from the hash at key each token whose currentTs plus timeout has passed. Tokens with
     * a non-positive timeout, and values that parse to null, are kept. Expired fields are
     * collected first and then deleted together in one pipeline.
     */
    public void clearOnlineSession(final String key) {
        List<String> deleteKeys = new ArrayList<String>();
        Map<String, String> userSessions = getMap(key);
        if (userSessions != null) {
            for (Iterator<Map.Entry<String, String>> it = userSessions.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                String t = entry.getKey();
                String v = entry.getValue();
                JSONObject userContextObject = JSONObject.parseObject(v);
                if (userContextObject == null)
                    continue;
                String lastTsStr = userContextObject.getString("currentTs");
                // Example: a timeout of 1800 s gives 1,800,000 ms, so a token stamped at 1,000 is
                // dropped once the clock passes 1,801,000.
                long exprMillis = getTimeout(t) * 1000L;
                if (exprMillis > 0) {
                    long cts = System.currentTimeMillis();
                    if (Long.parseLong(lastTsStr) + exprMillis < cts) {
                        deleteKeys.add(t);
                    }
                }
            }
        }
        JedisTemplate.PipelineActionNoResult action = new JedisTemplate.PipelineActionNoResult() {
            @Override
            public void action(Pipeline pipeline) {
                for (int i = 0; i < deleteKeys.size(); i++) {
                    pipeline.hdel(key, deleteKeys.get(i));
                }
            }
        };
        execute(action);
    }

    /**
     * Returns true only if the token has a context in the user's hash and is still live. A live
     * token gets currentTs reset to now, and the TTL of the key named by the token itself is
     * renewed. An expired token is removed from the hash and false is returned.
     */
    public boolean validateOnlineSession(final String userid, final String token) {
        boolean result = false;
        final String key = SESSION_PREFIX + userid;
        final String userContextStr = sessionHget(key, token);
        final boolean mutex = isSessionMutex();

        if (userContextStr != null) {
            JSONObject userContextObject = JSONObject.parseObject(userContextStr);
            final String lastTsStr = userContextObject.getString("currentTs");
            final String customerChannel = userContextObject.getString("customerChannel");
            final int timeOut = getTimeout(token);
            // A non-positive timeout means no expiry, so the token is accepted without touching
            // its timestamp.
            if (timeOut <= 0)
                return true;
            // The anonymous class cannot assign a local boolean, so it signals acceptance by
            // adding to this list. An empty list after the pipeline means the token was rejected.
            final List<Object> pipelineResult = new ArrayList<>();
            JedisTemplate.PipelineActionNoResult action = new JedisTemplate.PipelineActionNoResult() {
                @Override
                public void action(Pipeline pipeline) {
                    long exprMillis = timeOut * 1000L;
                    if (exprMillis > 0) {
                        long cts = System.currentTimeMillis();
                        // These three channels, and mutex mode, are refreshed without comparing
                        // the age to the timeout, so they stay valid as long as they keep being
                        // validated.
                        if ("dingding_channel".equals(customerChannel) || "weixinee_channel".equals(customerChannel) || "ddOpenApp".equals(customerChannel) || mutex) {
                            userContextObject.put("currentTs", cts);
                            pipeline.hset(key, token, userContextObject.toJSONString());
                            // expire takes seconds, so timeOut is passed unscaled. It applies to
                            // the token's own key, not to the user hash.
                            pipeline.expire(token, timeOut);
                            pipelineResult.add(true);
                        } else {
                            // Example: timeout 600 s, currentTs 10,000 and now 500,000; 10,000 +
                            // 600,000 = 610,000 is at least 500,000, so the token is refreshed.
                            if (Long.parseLong(lastTsStr) + exprMillis >= cts) {
                                userContextObject.put("currentTs", cts);
                                pipeline.hset(key, token, userContextObject.toJSONString());
                                pipeline.expire(token, timeOut);
                                pipelineResult.add(true);
                            } else {
                                pipeline.hdel(key, token);
                            }
                        }
                    }
                }
            };
            execute(action);
            result = pipelineResult.size() > 0;
        }
        return result;
    }

    /**
     * Deletes the token's own key and its field in the user's hash, both in one pipeline.
     */
    public void delOnlineSession(final String userid, final String token) {
        final String key = SESSION_PREFIX + userid;
        JedisTemplate.PipelineActionNoResult action = new JedisTemplate.PipelineActionNoResult() {
            @Override
            public void action(Pipeline pipeline) {
                pipeline.del(token);
                pipeline.hdel(key, token);
            }
        };
        execute(action);

    }
    /**
     * Deletes every session of the user, including each token's own key and then the hash, unless
     * the current request looks like a mobile or pad client. If a base host is set and at least
     * one token was removed, a new thread posts those tokens to the webpush batchSend endpoint.
     * The caller does not wait for that HTTP call, and a failure there is only logged.
     */
    public  void deleteUserSession(final String userid) {
        // Defaults to true, so when there is no current request, or reading it throws, nothing is
        // deleted.
        boolean isMobile = true;
        try {
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            isMobile = SessionManager.isPadDevice(request);
        } catch (Exception e1) {}

        if (!isMobile) {
            final String key = SESSION_PREFIX + userid;
            Map<String, String> userSessions = getMap(key);
            if (userSessions != null) {
                final List<String> tokenList = new ArrayList<String>();
                JedisTemplate.PipelineActionNoResult action = new JedisTemplate.PipelineActionNoResult() {
                    @Override
                    public void action(Pipeline pipeline) {
                        // tokenList is filled here, inside the pipeline callback, and read after
                        // execute returns. An empty hash leaves it empty, so no push is sent.
                        for (Iterator<Map.Entry<String, String>> it = userSessions.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<String, String> entry = it.next();
                            String t = entry.getKey();
                            tokenList.add(t);
                            pipeline.del(t);
                        }
                        pipeline.del(key);
                    }
                };
                execute(action);
                final String baseHost = environmentTools.getBaseHost();
                logger.info("delete user session token count {},basehost is {} !", tokenList.size(), baseHost);
                if (org.apache.commons.lang3.StringUtils.isNotBlank(baseHost) && tokenList.size() > 0) {
                    Thread sessionMutexThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String url = baseHost + "ejc-webpush/event/batchSend";
                            Map<String, Object> paramMap = new HashMap<>();
                            paramMap.put("tokens", tokenList);
                            paramMap.put("type", "sessionMutex");
                            paramMap.put("value", "sessionMutex");
                            try {
                                logger.info("url：" + url);
                                logger.info("参数：token count " + tokenList.size());
                                HttpTookit.postByJson(url, JSON.toJSONString(paramMap));
                            } catch (Exception e) {
                                logger.error("向webpush发送退出事件失败；Msg：" + e.getMessage());
                            }
                        }
                    });
                    sessionMutexThread.start();
                }
            }
        }
    }

    /**
     * Returns true if any token in the user's hash has a non-positive timeout or is still within
     * its timeout. Unlike validateOnlineSession, it changes nothing in Redis. Any exception, such
     * as a Redis error or an unparsable timestamp, makes it return false.
     */
    public boolean validateOnlineByUserId(String userId) {
        boolean result = false;
        try {
            String key = SESSION_PREFIX + userId;
            Map<String, String> userSessions = getMap(key);
            if (userSessions.isEmpty()) {
                return result;
            }
            String token = null;
            for (Map.Entry<String, String> entry : userSessions.entrySet()) {
                token = entry.getKey();
                // Rereads each field with hget instead of using entry.getValue(), so a token
                // removed since hgetAll is skipped.
                String userContextStr = sessionHget(key, token);
                if (userContextStr != null) {
                    JSONObject userContextObject = JSONObject.parseObject(userContextStr);
                    String lastTsStr = userContextObject.getString("currentTs");
                    int timeOut = getTimeout(token);
                    // A non-positive timeout sets the result but does not break the loop.
                    // exprMillis is then not positive, so the loop moves on and the result stays
                    // true.
                    if (timeOut <= 0) {
                        result = true;
                    }
                    long exprMillis = timeOut * 1000L;
                    if (exprMillis > 0) {
                        long cts = System.currentTimeMillis();
                        if (Long.parseLong(lastTsStr) + exprMillis >= cts) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


    /**
     * Used for the seed: a key that already exists keeps its value, which is why findSeed reads
     * the key again after calling this.
     */
    private void set(final String key, final String value) {
        execute(new JedisTemplate.JedisActionNoResult() {
            @Override
            public void action(Jedis jedis) {
                // Only when the key is absent, so a value written first is kept.
                jedis.setnx(key, value);
            }
        });
    }

    private String get(final String key) {
        return execute(new JedisTemplate.JedisAction<String>() {
            @Override
            public String action(Jedis jedis) {
                return jedis.get(key);
            }
        });
    }

    /**
     * Borrows a connection for one action and always returns it in finally. On a JedisException
     * the connection is returned as broken when handleJedisException says so, and the exception is
     * rethrown to the caller.
     */
    private void execute(JedisTemplate.JedisActionNoResult jedisAction) throws JedisException {
        Jedis jedis = null;
        boolean broken = false;
        try {
            jedis = getSessionJedisPool().getResource();
            jedisAction.action(jedis);
        } catch (JedisException e) {
            broken = handleJedisException(e);
            throw e;
        } finally {
            closeResource(jedis, broken);
        }
    }

    /**
     * Same borrow-and-return pattern as the no-result overload, but hands back the action's value.
     */
    private <T> T execute(JedisTemplate.JedisAction<T> jedisAction) throws JedisException {
        Jedis jedis = null;
        boolean broken = false;

        try {
            jedis = getSessionJedisPool().getResource();
            return jedisAction.action(jedis);
        } catch (JedisException e) {
            broken = handleJedisException(e);
            throw e;
        } finally {
            closeResource(jedis, broken);
        }
    }

    /**
     * True only when every listed key existed and was deleted.
     */
    private Boolean del(final String... keys) {
        return execute(new JedisTemplate.JedisAction<Boolean>() {
            @Override
            public Boolean action(Jedis jedis) {
                return jedis.del(keys) == keys.length;
            }
        });
    }

    private void sessionHset(final String key, final String fieldName, final String value) {
        execute(new JedisTemplate.JedisActionNoResult() {
            @Override
            public void action(Jedis jedis) {
                jedis.hset(key, fieldName, value);
            }
        });
    }

    private String sessionHget(final String key, final String fieldName) {
        return execute(new JedisTemplate.JedisAction<String>() {
            @Override
            public String action(Jedis jedis) {
                return jedis.hget(key, fieldName);
            }
        });
    }

    private Map<String, String> getMap(final String key) {
        return execute(new JedisTemplate.JedisAction<Map<String, String>>() {
            @Override
            public Map<String, String> action(Jedis jedis) {
                return jedis.hgetAll(key);
            }
        });
    }


    /**
     * Decides whether the connection should be discarded. Connection losses, read-only replica
     * errors and other Jedis errors are logged and count as broken. Any other data error returns
     * false, so that connection goes back into the pool as usable.
     */
    private boolean handleJedisException(JedisException jedisException) {
        if (jedisException instanceof JedisConnectionException) {
            logger.error("Redis connection " + getSessionJedisPool() + " lost.", jedisException);
        } else if (jedisException instanceof JedisDataException) {
            if ((jedisException.getMessage() != null) && (jedisException.getMessage().indexOf("READONLY") != -1)) {
                logger.error("Redis connection " + getSessionJedisPool() + " are read-only slave.", jedisException);
            } else {
                return false;
            }
        } else {
            logger.error("Jedis exception happen.", jedisException);
        }
        return true;
    }

    /**
     * 根据连接是否已断开，调用JedisPool返回Jedis实例到连接池.
     */
    private void closeResource(Jedis jedis, boolean conectionBroken) {
        // If handing the connection back fails, it is destroyed instead, so no failed connection
        // is left open.
        try {
            if (conectionBroken) {
                getSessionJedisPool().returnBrokenResource(jedis);
            } else {
                getSessionJedisPool().returnResource(jedis);
            }
        } catch (Exception e) {
            logger.error("return back jedis failed, will fore close the jedis.", e);
            JedisUtils.destroyJedis(jedis);
        }
    }


    /**
     * Commands queued by the action are sent and their replies read at sync. This happens before
     * the connection goes back to the pool.
     */
    private void execute(JedisTemplate.PipelineActionNoResult pipelineAction) throws JedisException {
        Jedis jedis = null;
        boolean broken = false;
        try {
            jedis = getSessionJedisPool().getResource();
            Pipeline pipeline = jedis.pipelined();
            pipelineAction.action(pipeline);
            pipeline.sync();
        } catch (JedisException e) {
            broken = handleJedisException(e);
            throw e;
        } finally {
            closeResource(jedis, broken);
        }
    }

    /**
     * Takes the user id and token of the current invocation from InvocationInfoProxy to find the
     * hash and field. It then overwrites that field with userContext serialized as JSON.
     */
    public void updateUserContext(UserContext userContext) {
        String sid = SESSION_PREFIX + InvocationInfoProxy.getUserid();
        String token = InvocationInfoProxy.getToken();
        this.putSessionCacheAttribute(sid, token, JSONObject.toJSONString(userContext));
    }

    /**
     * Reads the field that updateUserContext writes and maps its JSON onto UserContext.
     */
    public UserContext getUserContext() {
        String sid = SESSION_PREFIX + InvocationInfoProxy.getUserid();
        String userContextStr = this.getSessionCacheAttribute(sid, InvocationInfoProxy.getToken());
        return JSONObject.parseObject(userContextStr, UserContext.class);
    }

    /**
     * Returns true if the lowercased user-agent contains any listed device marker. Failing that,
     * it returns true if the req-agent header equals phone in any case. A missing user-agent
     * returns false before req-agent is read.
     */
    public static boolean isPadDevice(HttpServletRequest request) {
        String requestHeader = request.getHeader("user-agent");
        String[] deviceArray = new String[] { "Android", "android", "like mac os", "iPhone", "SymbianOS", "Windows Phone", "iPad", "iPod", "iphone","symbianos", "windows phone","ipad" ,"ipod" };
        String reqAgentHeader = request.getHeader("req-agent");
        if (requestHeader == null)
            return false;
        // Example: a user-agent containing "iPhone OS" becomes "iphone os" and matches the
        // "iphone" entry.
        requestHeader = requestHeader.toLowerCase();
        for (String device : deviceArray) {
            if ((requestHeader.indexOf(device) != -1)) {
                return true;
            }
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(reqAgentHeader)) {
            return false;
        } else {
            try {
                if("phone".equals(reqAgentHeader.toLowerCase())) {
                    return true;
                }else {
                    return false;
                }
            }catch (Exception e){
                return false;
            }
        }
    }
}
