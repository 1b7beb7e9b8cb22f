/*
 * Declares per-field read, write, existence and delete operations on a hash stored under one key.
 */
package org.springframework.data.redis.core;

import java.util.Collection;

public interface HashOperations<H, HK, HV> {

    void put(H key, HK hashKey, HV value);
    HV get(H key, Object hashKey);

    Boolean hasKey(H key, Object hashKey);
    void hdel(H key, Object hashKey);
    void hdel(H key, Collection<Object> hashKey);
}
