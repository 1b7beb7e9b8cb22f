/*
 * MyBatis mapper for receipt detail rows; every operation is inherited from BaseCrudMapper, none
 * is declared here.
 */
package com.lorlalio.foundation.ai.smart.mapper;

import com.lorlalio.foundation.ai.smart.bean.SmartReceiveDetailEntity;
import com.lorlalio.framework.skeleton.template.BaseCrudMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SmartReceiveDetailMapper extends BaseCrudMapper<SmartReceiveDetailEntity> {

}
