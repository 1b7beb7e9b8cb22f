package com.lorlalio.support.idworker.util;

/**
 * Ids of new rows, from MyBatis-Plus's snowflake.
 */
public final class IdWorker {

    private IdWorker() {
    }

    public static long getId() {
        return com.baomidou.mybatisplus.core.toolkit.IdWorker.getId();
    }
}
