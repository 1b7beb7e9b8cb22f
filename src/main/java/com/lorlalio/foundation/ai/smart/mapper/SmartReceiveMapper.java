/*
 * MyBatis mapper for receipt header rows, taking all its operations from BaseCrudMapper.
 */
package com.lorlalio.foundation.ai.smart.mapper;

import com.lorlalio.foundation.ai.smart.bean.SmartReceiveEntity;
import com.lorlalio.framework.skeleton.template.BaseCrudMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SmartReceiveMapper extends BaseCrudMapper<SmartReceiveEntity> {

}
