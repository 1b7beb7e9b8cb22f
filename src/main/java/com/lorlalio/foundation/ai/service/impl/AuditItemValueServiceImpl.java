/*
 * Spring bean for audit item values; queryItemListByCategoryId hands straight to the mapper query
 * of the same name, which defines its filtering and order.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.AuditItemValueEntity;
import com.lorlalio.foundation.ai.mapper.AuditItemValueMapper;
import com.lorlalio.foundation.ai.service.IAuditItemValueService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import java.util.List;

import org.springframework.stereotype.Service;

@Service("auditItemValueService")
public class AuditItemValueServiceImpl extends BaseServiceImpl<AuditItemValueMapper, AuditItemValueEntity> implements IAuditItemValueService {

    @Override
    public List<AuditItemValueEntity> queryItemListByCategoryId(Long categoryId) {
        return baseMapper.queryItemListByCategoryId(categoryId);
    }
}
