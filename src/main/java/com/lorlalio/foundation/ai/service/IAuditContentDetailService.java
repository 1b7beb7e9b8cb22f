/*
 * Service contract for audit content detail rows; it declares nothing beyond what IBaseService
 * provides.
 */
package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.AuditContentDetailEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IAuditContentDetailService extends IBaseService<AuditContentDetailEntity> {

}
