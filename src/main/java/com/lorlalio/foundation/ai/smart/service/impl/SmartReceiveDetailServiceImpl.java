/*
 * Service for receipt detail rows, with all logic inherited from BaseServiceImpl. Its bean name
 * equals the serviceName string on SmartReceiveEntity's detail list.
 */
package com.lorlalio.foundation.ai.smart.service.impl;

import com.lorlalio.foundation.ai.smart.bean.SmartReceiveDetailEntity;
import com.lorlalio.foundation.ai.smart.mapper.SmartReceiveDetailMapper;
import com.lorlalio.foundation.ai.smart.service.ISmartReceiveDetailService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("smartReceiveDetailService")
public class SmartReceiveDetailServiceImpl extends BaseServiceImpl<SmartReceiveDetailMapper, SmartReceiveDetailEntity> implements ISmartReceiveDetailService {

}
