/*
 * Exposes GET /api/smart/updInStoreState and hands both request parameters straight to
 * ISmartReceiveService.updInStoreState, returning its response unchanged.
 */
package com.lorlalio.foundation.ai.smart.controller.api;

import com.lorlalio.foundation.ai.smart.service.ISmartReceiveService;
import com.lorlalio.framework.core.response.CommonResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/smart")
public class SmartApi {

    /**
     * Spring injects the ISmartReceiveService bean here; SmartReceiveServiceImpl implements that
     * interface.
     */
    @Autowired
    private ISmartReceiveService service;


    /**
     * 设置收货单单据依据入库状态的开关
     */
    @RequestMapping(value = "/updInStoreState", method = RequestMethod.GET)
    public CommonResponse<String> updInStoreState(@RequestParam List<String> ids, @RequestParam Integer instoreState) {
        // Both parameters are required, so a request missing either fails before reaching the
        // service. ids binds from repeated or comma-separated values, as in ids=3&ids=7 or
        // ids=3,7.
        return service.updInStoreState(ids, instoreState);
    }

}
