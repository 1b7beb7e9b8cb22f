/*
 * Service contract for receipt detail rows, adding nothing to IBaseService.
 */
package com.lorlalio.foundation.ai.smart.service;

import com.lorlalio.foundation.ai.smart.bean.SmartReceiveDetailEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface ISmartReceiveDetailService extends IBaseService<SmartReceiveDetailEntity> {

}
