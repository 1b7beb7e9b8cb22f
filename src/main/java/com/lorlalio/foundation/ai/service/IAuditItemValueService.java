package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.AuditItemValueEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

import java.util.List;

public interface IAuditItemValueService extends IBaseService<AuditItemValueEntity> {

    /**
     * Values of every item of the category, by item sequence and then value id.
     */
    List<AuditItemValueEntity> queryItemListByCategoryId(Long categoryId);
}
