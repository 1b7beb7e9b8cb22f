/*
 * Stand-in for the platform's material service (IMaterialApi, a Feign client of ejc-share in the
 * real platform): the material catalogue of <stubs.data-dir>/materials.json. The same bean answers
 * the HTTP routes the program calls when ejc.ai.env.model is not "ejc":
 *   POST /ejc-share-web/material/queryMaterialByIds             body: [id, ...]
 *   POST /ejc-share-web/material/batchTakeMaterialsToAiAndUpdate body: MaterialsToAiVO
 * Which materials have been handed to the AI service is kept in memory for the life of the JVM.
 */
package com.lorlalio.stubs;

import com.alibaba.fastjson.JSONArray;
import com.lorlalio.foundation.share.api.IMaterialApi;
import com.lorlalio.foundation.share.vo.MaterialVO;
import com.lorlalio.foundation.share.vo.MaterialsToAiVO;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.response.CommonResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ejc-share-web/material")
public class MaterialApiStub implements IMaterialApi {

    private static final Logger logger = LoggerFactory.getLogger(MaterialApiStub.class);

    static final String FILE = "materials.json";
    static final int DEFAULT_SIZE = 500;

    /** Ids of the materials already handed to the AI service. */
    private static final Set<Long> TAKEN = ConcurrentHashMap.newKeySet();

    @Value("${stubs.data-dir:stubs/data}")
    private String dataDir;

    @Override
    @PostMapping("/queryMaterialByIds")
    public CommonResponse<List<MaterialVO>> queryMaterialByIds(@RequestBody(required = false) List<Long> ids) {
        List<MaterialVO> catalogue;
        try {
            catalogue = catalogue();
        } catch (IOException e) {
            logger.error("material stand-in: {}", e.getMessage());
            return CommonResponse.error("查询物料失败！" + e.getMessage());
        }
        Map<Long, MaterialVO> byId = new LinkedHashMap<>();
        for (MaterialVO material : catalogue) {
            byId.putIfAbsent(material.getId(), material);
        }
        // In the order asked, each material once.
        Map<Long, MaterialVO> found = new LinkedHashMap<>();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null && byId.containsKey(id)) {
                    found.putIfAbsent(id, byId.get(id));
                }
            }
        }
        return CommonResponse.success("查询成功！", new ArrayList<>(found.values()));
    }

    @Override
    @PostMapping("/batchTakeMaterialsToAiAndUpdate")
    public CommonResponse<List<MaterialVO>> batchTakeMaterialsToAiAndUpdate(@RequestBody(required = false) MaterialsToAiVO vo) {
        Long tenantId = vo == null ? null : vo.getTenantId();
        if (tenantId == null) {
            tenantId = InvocationInfoProxy.getTenantid();
        }
        if (tenantId == null) {
            return CommonResponse.error("租户id不能为空！");
        }
        List<MaterialVO> catalogue;
        try {
            catalogue = catalogue();
        } catch (IOException e) {
            logger.error("material stand-in: {}", e.getMessage());
            return CommonResponse.error("获取物料失败！" + e.getMessage());
        }
        List<Long> idsForUpdate = vo == null ? null : vo.getIdsForUpdate();
        if (idsForUpdate != null) {
            for (Long id : idsForUpdate) {
                if (id != null) {
                    TAKEN.add(id);
                }
            }
        }
        int size = vo == null || vo.getSize() == null ? DEFAULT_SIZE : vo.getSize();
        List<MaterialVO> next = new ArrayList<>();
        for (MaterialVO material : catalogue) {
            if (next.size() >= size) {
                break;
            }
            if (tenantId.equals(material.getTenantId()) && material.getId() != null && !TAKEN.contains(material.getId())) {
                next.add(material);
            }
        }
        logger.info("material stand-in: tenant {} marked {} taken, gives {} more",
                tenantId, idsForUpdate == null ? 0 : idsForUpdate.size(), next.size());
        return CommonResponse.success("获取物料成功！", next);
    }

    /** Forgets which materials have been taken (for tests). */
    public static void resetTaken() {
        TAKEN.clear();
    }

    private List<MaterialVO> catalogue() throws IOException {
        JSONArray array = StubDataFiles.readArray(dataDir, FILE);
        return array.toJavaList(MaterialVO.class);
    }
}
