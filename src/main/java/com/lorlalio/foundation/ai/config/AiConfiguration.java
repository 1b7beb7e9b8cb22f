/*
 * Registers Redis, session, embedding and paging beans for Spring. One JedisPool, built from
 * redis.host and redis.port, is shared by the RedisTemplate and the SessionManager, and Spring
 * closes it on shutdown. The EjcAiEmbeding bean takes the milvus connection properties and two
 * lazily injected services.
 */
package com.lorlalio.foundation.ai.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.lorlalio.foundation.ai.service.IExtDictService;
import com.lorlalio.foundation.ai.service.IModelService;
import com.lorlalio.framework.auth.session.SessionManager;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Builds what has no annotation of its own.
 */
@Configuration
public class AiConfiguration {

    @Bean(destroyMethod = "close")
    public JedisPool jedisPool(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
        // Uses default pool settings; only the host and port come from configuration.
        return new JedisPool(new JedisPoolConfig(), host, port);
    }

    @Bean
    public RedisTemplate<String, Object> redisTemplate(JedisPool jedisPool) {
        return new RedisTemplate<>(jedisPool);
    }

    @Bean
    public SessionManager sessionManager(JedisPool jedisPool, @Value("${session.mutex:false}") boolean sessionMutex) {
        SessionManager sessionManager = new SessionManager();
        sessionManager.setSessionJedisPool(jedisPool);
        sessionManager.setSessionMutex(sessionMutex);
        return sessionManager;
    }

    /**
     * Lazy passes proxies to the constructor, so the model and dictionary services need not exist
     * when this bean is built and are resolved on their first call.
     */
    @Bean
    public EjcAiEmbeding ejcAiEmbeding(@Value("${milvus.host}") String host, @Value("${milvus.port}") Integer port,
                                       @Value("${milvus.username}") String username, @Value("${milvus.password}") String password,
                                       @Lazy IModelService modelService, @Lazy IExtDictService extDictService) {
        return new EjcAiEmbeding(host, port, username, password, modelService, extDictService);
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The MariaDB dialect decides the SQL that the paging interceptor adds to paged queries.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }
}
