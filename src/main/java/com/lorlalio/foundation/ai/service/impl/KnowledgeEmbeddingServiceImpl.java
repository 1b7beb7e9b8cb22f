package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingEntity;
import com.lorlalio.foundation.ai.mapper.KnowledgeEmbeddingMapper;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingService;
import com.lorlalio.foundation.ai.vo.KnowledgeEmbeddingVO;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("knowledgeEmbeddingService")
public class KnowledgeEmbeddingServiceImpl extends BaseServiceImpl<KnowledgeEmbeddingMapper, KnowledgeEmbeddingEntity> implements IKnowledgeEmbeddingService {

    @Override
    public void saveTableData(KnowledgeEmbeddingVO vo) {
        throw new UnsupportedOperationException("issue 3");
    }
}
