/*
 * Stand-in for the platform's material service interface (a Feign client of ejc-share in the real
 * platform). Only the members the program calls. Served here by com.lorlalio.stubs.MaterialApiStub.
 */
package com.lorlalio.foundation.share.api;

import com.lorlalio.foundation.share.vo.MaterialVO;
import com.lorlalio.foundation.share.vo.MaterialsToAiVO;
import com.lorlalio.framework.core.response.CommonResponse;

import java.util.List;

public interface IMaterialApi {

    /** The catalogue entries with the given ids (each at most once). */
    CommonResponse<List<MaterialVO>> queryMaterialByIds(List<Long> ids);

    /**
     * Marks vo.idsForUpdate as handed to the AI service, then gives the next vo.size materials of
     * vo.tenantId not handed over yet (an empty list when none is left).
     */
    CommonResponse<List<MaterialVO>> batchTakeMaterialsToAiAndUpdate(MaterialsToAiVO vo);
}
