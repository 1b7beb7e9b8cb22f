package com.lorlalio.framework.core.kit.mapper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Copies beans through a JSON round trip, so properties match by name and nested lists take the
 * element type of the target.
 */
public final class BeanMapper {

    private BeanMapper() {
    }

    public static <T> T map(Object source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(source), targetClass);
    }

    public static <T> List<T> mapList(Collection<?> sourceList, Class<T> targetClass) {
        List<T> result = new ArrayList<>();
        if (sourceList != null) {
            for (Object source : sourceList) {
                result.add(map(source, targetClass));
            }
        }
        return result;
    }
}
