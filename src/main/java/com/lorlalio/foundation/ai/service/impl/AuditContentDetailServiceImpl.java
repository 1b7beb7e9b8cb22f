/*
 * Spring bean auditContentDetailService, giving CRUD on AuditContentDetailEntity through
 * BaseServiceImpl over AuditContentDetailMapper, with no behaviour of its own.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.AuditContentDetailEntity;
import com.lorlalio.foundation.ai.mapper.AuditContentDetailMapper;
import com.lorlalio.foundation.ai.service.IAuditContentDetailService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("auditContentDetailService")
public class AuditContentDetailServiceImpl extends BaseServiceImpl<AuditContentDetailMapper, AuditContentDetailEntity> implements IAuditContentDetailService {

}
