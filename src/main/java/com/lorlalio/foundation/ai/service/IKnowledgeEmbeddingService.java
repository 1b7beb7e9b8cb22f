package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingEntity;
import com.lorlalio.foundation.ai.vo.KnowledgeEmbeddingVO;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IKnowledgeEmbeddingService extends IBaseService<KnowledgeEmbeddingEntity> {

    /**
     * Saves a table slice with its new content and stores its points again.
     */
    void saveTableData(KnowledgeEmbeddingVO vo);
}
