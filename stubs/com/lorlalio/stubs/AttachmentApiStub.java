/*
 * Stand-in for the platform's attachment service (IAttachmentApi, a Feign client of ejc-file in the
 * real platform): the attachments listed in <stubs.data-dir>/attachments.json, each with the
 * sourceId of the bill it belongs to.
 */
package com.lorlalio.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.file.api.IAttachmentApi;
import com.lorlalio.foundation.file.vo.AttachmentVO;
import com.lorlalio.framework.core.response.CommonResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AttachmentApiStub implements IAttachmentApi {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentApiStub.class);

    static final String FILE = "attachments.json";

    @Value("${stubs.data-dir:stubs/data}")
    private String dataDir;

    @Override
    public CommonResponse<List<AttachmentVO>> queryAllBySourceIdList(JSONObject param) {
        Set<Long> sourceIds = new HashSet<>();
        if (param != null) {
            collectIds(param.get("sourceIds"), sourceIds);
        }
        List<AttachmentVO> result = new ArrayList<>();
        if (sourceIds.isEmpty()) {
            return CommonResponse.success("查询成功！", result);
        }
        JSONArray array;
        try {
            array = StubDataFiles.readArray(dataDir, FILE);
        } catch (IOException e) {
            logger.error("attachment stand-in: {}", e.getMessage());
            return CommonResponse.error("查询附件失败！" + e.getMessage());
        }
        for (AttachmentVO attachment : array.toJavaList(AttachmentVO.class)) {
            if (attachment.getSourceId() != null && sourceIds.contains(attachment.getSourceId())) {
                result.add(attachment);
            }
        }
        return CommonResponse.success("查询成功！", result);
    }

    /** Ids from a value that is an id, or a list (or array) of ids or of such lists. */
    private static void collectIds(Object value, Set<Long> out) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                collectIds(item, out);
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                collectIds(item, out);
            }
        } else if (value instanceof long[]) {
            for (long item : (long[]) value) {
                out.add(item);
            }
        } else {
            Long id = StubDataFiles.toLong(value);
            if (id != null) {
                out.add(id);
            }
        }
    }
}
