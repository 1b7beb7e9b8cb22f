package com.lorlalio.foundation.ai.mapper;

import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.framework.skeleton.template.BaseCrudMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Finds the knowledge base a document, slice, point or table index belongs to, following
 * item -> embedding -> points. Each answers null when the id matches no row.
 */
@Mapper
public interface KnowledgeBaseMapper extends BaseCrudMapper<KnowledgeBaseEntity> {

    KnowledgeBaseEntity queryBaseDataByItemId(@Param("itemId") Long itemId);

    KnowledgeBaseEntity queryBaseDataByEmbeddingId(@Param("embeddingId") Long embeddingId);

    KnowledgeBaseEntity queryBaseDataByPointsId(@Param("pointsId") Long pointsId);

    KnowledgeBaseEntity queryBaseDataByTableIndexId(@Param("tableIndexId") Long tableIndexId);
}
