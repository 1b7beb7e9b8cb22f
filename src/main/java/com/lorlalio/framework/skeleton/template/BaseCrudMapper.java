package com.lorlalio.framework.skeleton.template;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * Mapper base of every entity; CRUD comes from MyBatis-Plus.
 */
public interface BaseCrudMapper<T> extends BaseMapper<T> {

}
