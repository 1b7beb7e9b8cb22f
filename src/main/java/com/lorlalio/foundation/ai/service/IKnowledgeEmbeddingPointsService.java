package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingPointsEntity;
import com.lorlalio.foundation.ai.vo.KnowledgeEmbeddingPointsVO;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IKnowledgeEmbeddingPointsService extends IBaseService<KnowledgeEmbeddingPointsEntity> {

    KnowledgeEmbeddingPointsVO saveData(KnowledgeEmbeddingPointsVO saveOrUpdateVO);

    void delData(KnowledgeEmbeddingPointsVO vo);

    Integer countEmbeddingByItemId(Long itemId);

    /**
     * Puts a point back to its first imported content.
     */
    KnowledgeEmbeddingPointsVO restoreData(KnowledgeEmbeddingPointsVO data);

    /**
     * The slice's earliest first-import point, or null.
     */
    KnowledgeEmbeddingPointsEntity getFirstInitData(Long embeddingId);
}
