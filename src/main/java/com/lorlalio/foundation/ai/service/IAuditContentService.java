/*
 * Service contract for audit content rows, declaring nothing beyond what IBaseService provides.
 */
package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.AuditContentEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IAuditContentService extends IBaseService<AuditContentEntity> {

}
