package com.lorlalio.foundation.ai.mapper;

import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingPointsEntity;
import com.lorlalio.framework.skeleton.template.BaseCrudMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface KnowledgeEmbeddingPointsMapper extends BaseCrudMapper<KnowledgeEmbeddingPointsEntity> {

    /**
     * Highest sequence among the slice's points, 0 when it has none.
     */
    Integer selectMaxSequence(@Param("embeddingId") Long embeddingId);

    /**
     * Number of points under all slices of the document.
     */
    Integer countEmbeddingByItemId(@Param("itemId") Long itemId);
}
