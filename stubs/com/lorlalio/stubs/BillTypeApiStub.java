/*
 * Stand-in for the platform's bill-type service (IBillTypeApi, a Feign client of ejc-support in the
 * real platform): checkQuote refuses the bills listed in <stubs.data-dir>/quotes.json, as if a
 * downstream bill quoted them. Entries are bill ids, or objects {"billId": id, "quoteBill": name}
 * naming the quoting bill.
 */
package com.lorlalio.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.support.api.IBillTypeApi;
import com.lorlalio.framework.core.response.CommonResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BillTypeApiStub implements IBillTypeApi {

    private static final Logger logger = LoggerFactory.getLogger(BillTypeApiStub.class);

    static final String FILE = "quotes.json";
    static final String DEFAULT_QUOTE_BILL = "材料入库单";

    @Value("${stubs.data-dir:stubs/data}")
    private String dataDir;

    @Override
    public CommonResponse<String> checkQuote(String billTypeCode, Long billId) {
        JSONArray quotes;
        try {
            quotes = StubDataFiles.readArray(dataDir, FILE);
        } catch (IOException e) {
            logger.error("bill-type stand-in: {}", e.getMessage());
            return CommonResponse.error("校验单据引用失败！" + e.getMessage());
        }
        if (billId != null) {
            for (Object entry : quotes) {
                Long quotedId;
                String quoteBill = DEFAULT_QUOTE_BILL;
                if (entry instanceof JSONObject) {
                    JSONObject object = (JSONObject) entry;
                    quotedId = StubDataFiles.toLong(object.get("billId"));
                    String name = object.getString("quoteBill");
                    if (name != null && !name.trim().isEmpty()) {
                        quoteBill = name;
                    }
                } else {
                    quotedId = StubDataFiles.toLong(entry);
                }
                if (billId.equals(quotedId)) {
                    return CommonResponse.error("单据【" + billId + "】已被【" + quoteBill + "】引用，不能操作！");
                }
            }
        }
        return CommonResponse.success("单据未被引用！", (String) null);
    }
}
