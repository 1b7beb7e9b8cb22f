package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.KnowledgeItemEntity;
import com.lorlalio.foundation.ai.mapper.KnowledgeItemMapper;
import com.lorlalio.foundation.ai.service.IKnowledgeItemService;
import com.lorlalio.foundation.ai.vo.KnowledgeItemVO;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service("knowledgeItemService")
public class KnowledgeItemServiceImpl extends BaseServiceImpl<KnowledgeItemMapper, KnowledgeItemEntity> implements IKnowledgeItemService {

    @Override
    public KnowledgeItemVO insert(KnowledgeItemVO saveOrUpdateVO) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public KnowledgeItemVO saveData(KnowledgeItemVO saveOrUpdateVO) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void delData(List<Long> ids) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public List<KnowledgeItemEntity> queryReferenceDocs(String embeddingIdsStr) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void insertKnowledgeItemDispatch(HttpServletRequest request) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void initTenantMaterialKnowledge(Long tenantId) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void reloadPoints() {
        throw new UnsupportedOperationException("issue 3");
    }
}
