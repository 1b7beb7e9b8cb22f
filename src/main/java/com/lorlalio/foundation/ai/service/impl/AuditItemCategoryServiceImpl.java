/*
 * Spring bean auditItemCategoryService, giving AuditItemCategoryEntity CRUD through
 * BaseServiceImpl over AuditItemCategoryMapper, with no methods of its own.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.AuditItemCategoryEntity;
import com.lorlalio.foundation.ai.mapper.AuditItemCategoryMapper;
import com.lorlalio.foundation.ai.service.IAuditItemCategoryService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("auditItemCategoryService")
public class AuditItemCategoryServiceImpl extends BaseServiceImpl<AuditItemCategoryMapper, AuditItemCategoryEntity> implements IAuditItemCategoryService {

}
