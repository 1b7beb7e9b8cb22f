/*
 * Serves audit result rows through the shared entity service base, with every query and save
 * inherited and nothing added.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.AuditResultEntity;
import com.lorlalio.foundation.ai.mapper.AuditResultMapper;
import com.lorlalio.foundation.ai.service.IAuditResultService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("auditResultService")
public class AuditResultServiceImpl extends BaseServiceImpl<AuditResultMapper, AuditResultEntity> implements IAuditResultService {

}
