/*
 * Stand-in for the platform's bill-type service interface (a Feign client of ejc-support in the
 * real platform). Only the member the program calls. Served here by com.lorlalio.stubs.BillTypeApiStub.
 */
package com.lorlalio.foundation.support.api;

import com.lorlalio.framework.core.response.CommonResponse;

public interface IBillTypeApi {

    /** Success when no other bill quotes the bill; an error naming the quoting bill otherwise. */
    CommonResponse<String> checkQuote(String billTypeCode, Long billId);
}
