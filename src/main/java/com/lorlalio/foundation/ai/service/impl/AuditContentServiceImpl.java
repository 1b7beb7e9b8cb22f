/*
 * Spring bean auditContentService, giving AuditContentEntity CRUD through BaseServiceImpl over
 * AuditContentMapper and adding nothing else.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.AuditContentEntity;
import com.lorlalio.foundation.ai.mapper.AuditContentMapper;
import com.lorlalio.foundation.ai.service.IAuditContentService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("auditContentService")
public class AuditContentServiceImpl extends BaseServiceImpl<AuditContentMapper, AuditContentEntity> implements IAuditContentService {

}
