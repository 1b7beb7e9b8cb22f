/*
 * Stand-in for the platform's material service (IMaterialApi, a Feign client of ejc-share in the
 * real platform): the material catalogue of <stubs.data-dir>/materials.json. When ejc.ai.env.model
 * is not "ejc" the same bean answers POST /ejc-share-web/material/queryMaterialByIds (body: [id, ...]).
 * batchTakeMaterialsToAiAndUpdate, the paid step of the material sync, is served in process only: a
 * sync in any other mode ends in its own failure message, so no setting passes the billing check.
 * Which materials have been handed to the AI service is kept in memory for the life of the JVM.
 */
package com.lorlalio.stubs;

import com.alibaba.fastjson.JSON;
import com.lorlalio.foundation.share.api.IMaterialApi;
import com.lorlalio.foundation.share.vo.MaterialVO;
import com.lorlalio.foundation.share.vo.MaterialsToAiVO;
import com.lorlalio.framework.core.response.CommonResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ejc-share-web/material")
public class MaterialApiStub implements IMaterialApi {

    /** Ids of the materials already handed to the AI service. */
    private static final Set<Long> TAKEN = ConcurrentHashMap.newKeySet();

    @Value("${stubs.data-dir:stubs/data}")
    private String dataDir;

    @Override
    @PostMapping("/queryMaterialByIds")
    public CommonResponse<List<MaterialVO>> queryMaterialByIds(@RequestBody List<Long> ids) {
        return CommonResponse.success("查询成功！", catalogue().stream().filter(m -> ids.contains(m.getId())).collect(Collectors.toList()));
    }

    /**
     * Marks idsForUpdate as taken and gives the next `size` materials of the tenant not taken yet.
     */
    @Override
    public CommonResponse<List<MaterialVO>> batchTakeMaterialsToAiAndUpdate(MaterialsToAiVO vo) {
        if (vo.getIdsForUpdate() != null) {
            TAKEN.addAll(vo.getIdsForUpdate());
        }
        return CommonResponse.success("获取物料成功！", catalogue().stream()
                .filter(m -> vo.getTenantId().equals(m.getTenantId()) && !TAKEN.contains(m.getId()))
                .limit(vo.getSize()).collect(Collectors.toList()));
    }

    /** Forgets which materials have been taken (for tests). */
    public static void resetTaken() {
        TAKEN.clear();
    }

    private List<MaterialVO> catalogue() {
        return read(dataDir, "materials.json", MaterialVO.class);
    }

    /** A JSON list of the stand-ins' data directory. */
    static <T> List<T> read(String dataDir, String file, Class<T> type) {
        try {
            return JSON.parseArray(new String(Files.readAllBytes(Paths.get(dataDir, file)), "UTF-8"), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
