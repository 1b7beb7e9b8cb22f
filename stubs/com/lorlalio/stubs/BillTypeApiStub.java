/*
 * Stand-in for the platform's bill-type service (IBillTypeApi, a Feign client of ejc-support in the
 * real platform): checkQuote refuses the bill ids listed in <stubs.data-dir>/quotes.json, as if a
 * downstream bill quoted them.
 */
package com.lorlalio.stubs;

import com.lorlalio.foundation.support.api.IBillTypeApi;
import com.lorlalio.framework.core.response.CommonResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BillTypeApiStub implements IBillTypeApi {

    @Value("${stubs.data-dir:stubs/data}")
    private String dataDir;

    @Override
    public CommonResponse<String> checkQuote(String billTypeCode, Long billId) {
        if (MaterialApiStub.read(dataDir, "quotes.json", Long.class).contains(billId)) {
            return CommonResponse.error("单据【" + billId + "】已被下游单据引用，不能操作！");
        }
        return CommonResponse.success("单据未被引用！", null);
    }
}
