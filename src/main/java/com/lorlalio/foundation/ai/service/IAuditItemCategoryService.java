/*
 * Service contract for audit item category rows; it declares nothing beyond IBaseService's own
 * methods.
 */
package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.AuditItemCategoryEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IAuditItemCategoryService extends IBaseService<AuditItemCategoryEntity> {

}
