/*
 * Declares string-value get and set operations, with an optional expiry given as an amount and
 * unit.
 */
package org.springframework.data.redis.core;

import java.util.concurrent.TimeUnit;

import org.springframework.lang.Nullable;

public interface ValueOperations<K, V> {

    void set(K key, V value);

    void set(K key, V value, long timeout, TimeUnit unit);

    @Nullable
    V get(Object key);
}
