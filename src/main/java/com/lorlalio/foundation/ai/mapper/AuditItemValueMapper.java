package com.lorlalio.foundation.ai.mapper;

import com.lorlalio.foundation.ai.bean.AuditItemValueEntity;
import com.lorlalio.framework.skeleton.template.BaseCrudMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AuditItemValueMapper extends BaseCrudMapper<AuditItemValueEntity> {

    /**
     * Values of every item of the category, by item sequence and then value id.
     */
    List<AuditItemValueEntity> queryItemListByCategoryId(@Param("categoryId") Long categoryId);
}
