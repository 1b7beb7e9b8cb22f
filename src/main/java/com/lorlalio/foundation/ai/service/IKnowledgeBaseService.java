package com.lorlalio.foundation.ai.service;

import com.alibaba.fastjson.JSONArray;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IKnowledgeBaseService extends IBaseService<KnowledgeBaseEntity> {

    KnowledgeBaseEntity queryBaseDataByItemId(Long itemId);

    /**
     * The knowledge base with the code, or null for a blank code or no match.
     */
    KnowledgeBaseEntity queryBaseDataByCode(String code);

    KnowledgeBaseEntity queryBaseDataByEmbeddingId(Long embeddingId);

    KnowledgeBaseEntity queryBaseDataByPointsId(Long pointsId);

    KnowledgeBaseEntity queryBaseDataByTableIndexId(Long tableIndexId);

    /**
     * Searches the knowledge base for text and lists the matched points with their scores.
     */
    CommonResponse<JSONArray> hitTest(Long baseId, String text);

    /**
     * Searches a material knowledge base for text and lists the matched slices' row JSON.
     */
    CommonResponse<JSONArray> hitMaterial(KnowledgeBaseEntity entity, String text);
}
