package com.lorlalio.foundation.ai.mapper;

import com.lorlalio.foundation.ai.bean.AuditContentDetailEntity;
import com.lorlalio.framework.skeleton.template.BaseCrudMapper;

import org.apache.ibatis.annotations.Mapper;

/**
 * All CRUD comes from BaseCrudMapper.
 */
@Mapper
public interface AuditContentDetailMapper extends BaseCrudMapper<AuditContentDetailEntity> {

}
