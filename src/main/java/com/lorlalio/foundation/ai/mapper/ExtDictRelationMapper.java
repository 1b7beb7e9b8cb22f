package com.lorlalio.foundation.ai.mapper;

import com.lorlalio.foundation.ai.bean.ExtDictRelationEntity;
import com.lorlalio.framework.skeleton.template.BaseCrudMapper;

import org.apache.ibatis.annotations.Mapper;

/**
 * All CRUD comes from BaseCrudMapper.
 */
@Mapper
public interface ExtDictRelationMapper extends BaseCrudMapper<ExtDictRelationEntity> {

}
