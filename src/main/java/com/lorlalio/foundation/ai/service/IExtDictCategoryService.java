/*
 * Service contract for extension dictionary category rows; it adds nothing beyond IBaseService.
 */
package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.ExtDictCategoryEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IExtDictCategoryService extends IBaseService<ExtDictCategoryEntity> {

}
