/*
 * Stand-in for the platform's attachment service interface (a Feign client of ejc-file in the real
 * platform). Only the member the program calls. Served here by com.lorlalio.stubs.AttachmentApiStub.
 */
package com.lorlalio.foundation.file.api;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.file.vo.AttachmentVO;
import com.lorlalio.framework.core.response.CommonResponse;

import java.util.List;

public interface IAttachmentApi {

    /**
     * The attachments of the bills named by param.sourceIds: a list of ids, or a list of lists of
     * ids (nested lists are flattened).
     */
    CommonResponse<List<AttachmentVO>> queryAllBySourceIdList(JSONObject param);
}
