/*
 * Stand-in for the platform's attachment service (IAttachmentApi, a Feign client of ejc-file in the
 * real platform): the attachments listed in <stubs.data-dir>/attachments.json, each with the
 * sourceId of the bill it belongs to.
 */
package com.lorlalio.stubs;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.file.api.IAttachmentApi;
import com.lorlalio.foundation.file.vo.AttachmentVO;
import com.lorlalio.framework.core.response.CommonResponse;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AttachmentApiStub implements IAttachmentApi {

    @Value("${stubs.data-dir:stubs/data}")
    private String dataDir;

    /**
     * The attachments of the sourceIds asked for (a list of ids, or of lists of ids).
     */
    @Override
    public CommonResponse<List<AttachmentVO>> queryAllBySourceIdList(JSONObject param) {
        Set<Long> sourceIds = new HashSet<>();
        collectIds(param.get("sourceIds"), sourceIds);
        return CommonResponse.success("查询成功！", MaterialApiStub.read(dataDir, "attachments.json", AttachmentVO.class)
                .stream().filter(a -> sourceIds.contains(a.getSourceId())).collect(Collectors.toList()));
    }

    private static void collectIds(Object value, Set<Long> ids) {
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(item -> collectIds(item, ids));
        } else if (value != null) {
            ids.add(Long.valueOf(value.toString()));
        }
    }
}
