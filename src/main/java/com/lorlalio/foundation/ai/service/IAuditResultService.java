/*
 * Service contract for audit result rows, declaring nothing beyond what IBaseService provides.
 */
package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.AuditResultEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IAuditResultService extends IBaseService<AuditResultEntity> {

}
