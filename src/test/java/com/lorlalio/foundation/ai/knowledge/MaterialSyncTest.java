package com.lorlalio.foundation.ai.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.controller.KnowledgeItemController;
import com.lorlalio.foundation.ai.service.ISyncLockStateService;
import com.lorlalio.stubs.MaterialApiStub;
import com.lorlalio.stubs.ResourceApiStub;

import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** knowledgeItem/syncTenantMaterialKnowledge and forceStopSyncTenantMaterial. */
class MaterialSyncTest extends KnowledgeTestBase {

    /** materials.json: tenant 1002 has 螺纹钢 (1002001) and 镀锌钢管 (1002002, 热镀锌管). */
    private static final long T1002 = 1002L;

    @Autowired
    ResourceApiStub resource;
    @Autowired
    ISyncLockStateService lock;
    @Autowired
    KnowledgeItemController controller;

    private String sync(long tenant) {
        return msg(get("/knowledgeItem/syncTenantMaterialKnowledge?tenantId=" + tenant));
    }

    /** A paid sync of tenant 1002 with its materials not yet taken. */
    private String paidSync() {
        MaterialApiStub.resetTaken();
        resource.setPaid(true);
        try {
            return sync(T1002);
        } finally {
            resource.setPaid(false);
        }
    }

    @Test
    void syncRefusals() {
        long tenant = 900_000_000_000L + System.nanoTime() % 100_000_000_000L;
        assertTrue(sync(tenant).contains("未购买资源"));
        assertFalse(lock.isSync(tenant));

        ok(get("/startSyncLock?tenantId=" + tenant));
        assertEquals("正在同步中，请勿重复操作！", sync(tenant));
        ok(get("/endSyncLock?tenantId=" + tenant));
    }

    /** Outside the ejc mode the batches are asked over HTTP, where no service hands them out. */
    @Test
    void syncOutsideTheEjcModeFails() {
        MaterialApiStub.resetTaken();
        ReflectionTestUtils.setField(controller, "aiEnvModel", "local");
        try {
            assertEquals("同步租户【" + T1002 + "】物料知识库失败！", sync(T1002));
        } finally {
            ReflectionTestUtils.setField(controller, "aiEnvModel", "ejc");
        }
        assertFalse(lock.isSync(T1002));
    }

    @Test
    void syncMakesSlicesPointsAndDictOfTheMaterials() {
        assertEquals("同步成功！", paidSync());
        assertFalse(ok(get("/knowledgeItem/getSyncLockState?tenantId=" + T1002)).getBoolean("data"));

        KnowledgeBaseEntity base = baseService.queryBaseDataByCode("TenantMaterialKnowledge_" + T1002);
        List<Long> pipe = jdbc.queryForList("select e.id from ejc_ai_knowledge_embedding e join ejc_ai_knowledge_item i on i.id=e.item_id"
                + " where i.knowledge_base_id=? and i.file_code=? and e.content like ?", Long.class, base.getId(), "MaterialKnowledge_1002", "物资id:1002002%");
        assertEquals(1, pipe.size());
        assertTrue(jdbc.queryForObject("select content from ejc_ai_knowledge_embedding_points where embedding_id=? and vector like '[%]'",
                String.class, pipe.get(0)).contains("物资名称:镀锌钢管\t规格:DN50"));
        assertTrue(jdbc.queryForList("select field from ejc_ai_ext_dict where knowledge_base_id=?", String.class, base.getId())
                .containsAll(List.of("螺纹钢", "镀锌钢管", "热镀锌管")));
        assertEquals(pipe, hits(base.getId(), "镀锌钢管"));

        // all taken: the next sync finds none
        resource.setPaid(true);
        try {
            assertEquals("没有需要同步的物料！", sync(T1002));
        } finally {
            resource.setPaid(false);
        }
        assertFalse(lock.isSync(T1002));
    }

    /** ai/material/train: a material that fails ends the job with an error; the ones stored before it stay searchable. */
    @Test
    void trainFailureKeepsTheMaterialsBeforeIt() {
        ok(get("/initTenantMaterialKnowledge?tenantId=" + TENANT));
        long id = System.nanoTime();
        JSONObject answer;
        resource.setPaid(true);
        try {
            answer = post("/ai/material/train", List.of(Map.of("id", id, "name", "脚手架钢管", "spec", "48x3.5"), Map.of("name", "扣件")));
        } finally {
            resource.setPaid(false);
        }
        assertEquals(1, answer.getIntValue("code"), answer::toJSONString);
        String uuid = jdbc.queryForObject("select p.uuid from ejc_ai_knowledge_embedding_points p join ejc_ai_knowledge_embedding e"
                + " on e.id=p.embedding_id where e.content like ?", String.class, "物资id:" + id + "\t%");
        String code = "TenantMaterialKnowledge_" + TENANT;
        assertTrue(store(code).search(EmbeddingSearchRequest.builder().queryEmbedding(ejcAiEmbeding.getEmbeddingModel(code).embed("脚手架钢管").content())
                .filter(MetadataFilterBuilder.metadataKey("脚手架钢管").isIn("脚手架钢管")).maxResults(100).build())
                .matches().stream().anyMatch(m -> uuid.equals(m.embeddingId())));
    }

    @Test
    void forceStopEndsTheSyncAfterItsBatch() {
        ok(get("/startSyncLock?tenantId=" + T1002));
        ok(get("/endSyncLock?tenantId=" + T1002));
        assertEquals("强制停止同步成功！", msg(ok(get("/knowledgeItem/forceStopSyncTenantMaterial?tenantId=" + T1002))));
        assertTrue(lock.forbiddenSync(T1002));

        assertEquals("同步成功！", paidSync());
        assertFalse(lock.forbiddenSync(T1002));
        assertFalse(lock.isSync(T1002));
    }
}
