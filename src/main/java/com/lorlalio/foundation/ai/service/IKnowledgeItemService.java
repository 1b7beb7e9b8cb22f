package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.KnowledgeItemEntity;
import com.lorlalio.foundation.ai.vo.KnowledgeItemVO;
import com.lorlalio.framework.skeleton.template.IBaseService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface IKnowledgeItemService extends IBaseService<KnowledgeItemEntity> {

    KnowledgeItemVO insert(KnowledgeItemVO saveOrUpdateVO);

    KnowledgeItemVO saveData(KnowledgeItemVO saveOrUpdateVO);

    void delData(List<Long> ids);

    /**
     * Documents the slices of embeddingIdsStr (ids joined by commas) belong to.
     */
    List<KnowledgeItemEntity> queryReferenceDocs(String embeddingIdsStr);

    void insertKnowledgeItemDispatch(HttpServletRequest request);

    /**
     * Creates the tenant's material knowledge base and its document when missing.
     */
    void initTenantMaterialKnowledge(Long tenantId);

    /**
     * Puts the stored points back into the vector stores.
     */
    void reloadPoints();
}
