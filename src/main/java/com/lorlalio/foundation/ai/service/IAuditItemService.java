package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.AuditItemEntity;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IAuditItemService extends IBaseService<AuditItemEntity> {

    /**
     * Saves the item and replaces its values with auditItemValueList.
     */
    CommonResponse<String> saveOrUpdateAuditItem(AuditItemEntity item);

    /**
     * The item with its auditItemValueList loaded, or null when the id matches no row.
     */
    AuditItemEntity queryAuditItemDetail(Long id);
}
