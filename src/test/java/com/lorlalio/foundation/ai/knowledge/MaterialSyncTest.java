/*
 * Tests the sync of a tenant's materials into its material knowledge base. A sync is refused
 * without a paid resource or while the tenant's sync lock is held. Otherwise materials are taken
 * in batches from the material API, turned into slices, points and dictionary words, and the lock
 * is released on success and on failure. Shared state is switched per test and always restored in
 * finally: the paid flag on ResourceApiStub, the taken materials in MaterialApiStub, and the
 * controller's materialApi and aiEnvModel fields. A forced stop leaves a forbidden flag that a
 * later sync clears.
 */
package com.lorlalio.foundation.ai.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.controller.KnowledgeItemController;
import com.lorlalio.foundation.ai.service.ISyncLockStateService;
import com.lorlalio.foundation.share.api.IMaterialApi;
import com.lorlalio.foundation.share.vo.MaterialVO;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.stubs.MaterialApiStub;
import com.lorlalio.stubs.ResourceApiStub;

import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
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
    @Autowired
    IMaterialApi materialApi;

    private static long newTenant() {
        // Tenant ids from 900e9 up that no other test uses, so each test gets a fresh base and
        // lock.
        return 900_000_000_000L + System.nanoTime() % 100_000_000_000L;
    }

    private String sync(long tenant) {
        // Only the message is returned, since several calls are expected to fail.
        return msg(get("/knowledgeItem/syncTenantMaterialKnowledge?tenantId=" + tenant));
    }

    /** A paid sync of tenant 1002 with its materials not yet taken. */
    private String paidSync() {
        // Marks tenant 1002's materials as not taken, so the sync finds them again.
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
        long tenant = newTenant();
        // Unpaid, the sync is refused and no lock is left.
        assertTrue(sync(tenant).contains("未购买资源"));
        assertFalse(lock.isSync(tenant));

        // A lock taken by hand makes the sync refuse as already running; it is released before the
        // next step.
        ok(get("/startSyncLock?tenantId=" + tenant));
        assertEquals("正在同步中，请勿重复操作！", sync(tenant));
        ok(get("/endSyncLock?tenantId=" + tenant));

        // a paid sync failing on the way (the base lacks its parent document) leaves no lock behind
        base("TenantMaterialKnowledge_" + tenant);
        resource.setPaid(true);
        try {
            sync(tenant);
        } finally {
            resource.setPaid(false);
        }
        assertFalse(lock.isSync(tenant));
    }

    private static MaterialVO material(long id, long tenant, String name, String description) {
        MaterialVO material = new MaterialVO();
        material.setId(id);
        material.setTenantId(tenant);
        material.setCode("WZ-" + id);
        material.setName(name);
        material.setSpec("DN100");
        material.setUnitName("米");
        material.setDescription(description);
        return material;
    }

    /** One material failing: the one saved before it stays found. */
    @Test
    void failingMaterialKeepsTheSavedOnes() {
        long tenant = newTenant();
        IMaterialApi failing = Mockito.mock(IMaterialApi.class);
        // a description longer than a dictionary word holds fails its material
        Mockito.when(failing.batchTakeMaterialsToAiAndUpdate(Mockito.any())).thenReturn(CommonResponse.success("", List.of(
                material(tenant * 10 + 1, tenant, "焊接钢管", null), material(tenant * 10 + 2, tenant, "无缝钢管", "长".repeat(501)))),
                CommonResponse.success("", List.of()));
        // The controller's API is swapped by reflection and put back in finally so other tests see
        // the autowired one.
        ReflectionTestUtils.setField(controller, "materialApi", failing);
        resource.setPaid(true);
        try {
            assertEquals("同步成功！", sync(tenant));
        } finally {
            resource.setPaid(false);
            ReflectionTestUtils.setField(controller, "materialApi", materialApi);
        }
        assertFalse(lock.isSync(tenant));
        long baseId = baseService.queryBaseDataByCode("TenantMaterialKnowledge_" + tenant).getId();
        List<Long> slices = slices(jdbc.queryForObject("select id from ejc_ai_knowledge_item where knowledge_base_id=?", Long.class, baseId));
        // Only the material saved before the failing one has a slice, and the sync still reports
        // success.
        assertEquals(1, slices.size());
        assertEquals(slices, hits(baseId, "焊接钢管"));
    }

    /** A second sync of a known material adds no relation: its slice keeps one per word. */
    @Test
    void secondSyncAddsNoRelations() {
        paidSync();
        long baseId = baseService.queryBaseDataByCode("TenantMaterialKnowledge_" + T1002).getId();
        // Counts every relation whose dictionary word belongs to the base.
        String count = "select count(*) from ejc_ai_ext_dict_relation r join ejc_ai_ext_dict d on d.id=r.ext_dict_id where d.knowledge_base_id=?";
        Integer relations = jdbc.queryForObject(count, Integer.class, baseId);
        paidSync();
        assertEquals(relations, jdbc.queryForObject(count, Integer.class, baseId));
        // The slice of material 1002002 holds exactly one relation per word, its name and its
        // description.
        assertEquals(List.of("热镀锌管", "镀锌钢管"), jdbc.queryForList("select r.field from ejc_ai_ext_dict_relation r join ejc_ai_knowledge_embedding e"
                + " on e.id=r.embedding_id where e.content like ?", String.class, "物资id:1002002%").stream().sorted().toList());
    }

    /** Outside the ejc mode the batches are asked over HTTP, where no service hands them out. */
    @Test
    void syncOutsideTheEjcModeFails() {
        MaterialApiStub.resetTaken();
        // Switching the mode to local makes the batches come over HTTP; ejc is restored in
        // finally.
        ReflectionTestUtils.setField(controller, "aiEnvModel", "local");
        try {
            assertEquals("同步租户【" + T1002 + "】物料知识库失败！", sync(T1002));
        } finally {
            ReflectionTestUtils.setField(controller, "aiEnvModel", "ejc");
        }
        // The failed sync leaves the lock released.
        assertFalse(lock.isSync(T1002));
    }

    @Test
    void syncMakesSlicesPointsAndDictOfTheMaterials() {
        assertEquals("同步成功！", paidSync());
        // The lock state endpoint reports false once the sync is done.
        assertFalse(ok(get("/knowledgeItem/getSyncLockState?tenantId=" + T1002)).getBoolean("data"));

        KnowledgeBaseEntity base = baseService.queryBaseDataByCode("TenantMaterialKnowledge_" + T1002);
        // Finds the slice of material 1002002 in the item whose file code is
        // MaterialKnowledge_1002.
        List<Long> pipe = jdbc.queryForList("select e.id from ejc_ai_knowledge_embedding e join ejc_ai_knowledge_item i on i.id=e.item_id"
                + " where i.knowledge_base_id=? and i.file_code=? and e.content like ?", Long.class, base.getId(), "MaterialKnowledge_1002", "物资id:1002002%");
        assertEquals(1, pipe.size());
        // The vectored point's text holds the name and the spec separated by a tab.
        assertTrue(jdbc.queryForObject("select content from ejc_ai_knowledge_embedding_points where embedding_id=? and vector like '[%]'",
                String.class, pipe.get(0)).contains("物资名称:镀锌钢管\t规格:DN50"));
        // The dictionary holds both materials' names and the description word of 1002002.
        assertTrue(jdbc.queryForList("select field from ejc_ai_ext_dict where knowledge_base_id=?", String.class, base.getId())
                .containsAll(List.of("螺纹钢", "镀锌钢管", "热镀锌管")));
        assertEquals(pipe, hits(base.getId(), "镀锌钢管"));

        // all taken: the next sync finds none
        resource.setPaid(true);
        try {
            // Once every material is taken, a paid sync reports nothing to sync and still releases
            // the lock.
            assertEquals("没有需要同步的物料！", sync(T1002));
        } finally {
            resource.setPaid(false);
        }
        assertFalse(lock.isSync(T1002));
    }

    /** ai/material/train: a material that fails ends the job with an error; the ones stored before it stay searchable. */
    @Test
    void trainFailureKeepsTheMaterialsBeforeIt() {
        // Makes sure the material base of the test tenant exists before training.
        ok(get("/initTenantMaterialKnowledge?tenantId=" + TENANT));
        long id = System.nanoTime();
        JSONObject answer;
        resource.setPaid(true);
        try {
            // The second material has neither id nor spec, and the whole call answers code 1.
            answer = post("/ai/material/train", List.of(Map.of("id", id, "name", "脚手架钢管", "spec", "48x3.5"), Map.of("name", "扣件")));
        } finally {
            resource.setPaid(false);
        }
        assertEquals(1, answer.getIntValue("code"), answer::toJSONString);
        // queryForObject fails unless exactly one point belongs to the first material's slice.
        String uuid = jdbc.queryForObject("select p.uuid from ejc_ai_knowledge_embedding_points p join ejc_ai_knowledge_embedding e"
                + " on e.id=p.embedding_id where e.content like ?", String.class, "物资id:" + id + "\t%");
        String code = "TenantMaterialKnowledge_" + TENANT;
        // Matches only points tagged with the material name in their metadata, and checks that the
        // first material's point is among them.
        assertTrue(store(code).search(EmbeddingSearchRequest.builder().queryEmbedding(ejcAiEmbeding.getEmbeddingModel(code).embed("脚手架钢管").content())
                .filter(MetadataFilterBuilder.metadataKey("脚手架钢管").isIn("脚手架钢管")).maxResults(100).build())
                .matches().stream().anyMatch(m -> uuid.equals(m.embeddingId())));
    }

    @Test
    void forceStopEndsTheSyncAfterItsBatch() {
        // Taking and releasing the lock first leaves the tenant unlocked before the forced stop.
        ok(get("/startSyncLock?tenantId=" + T1002));
        ok(get("/endSyncLock?tenantId=" + T1002));
        assertEquals("强制停止同步成功！", msg(ok(get("/knowledgeItem/forceStopSyncTenantMaterial?tenantId=" + T1002))));
        assertTrue(lock.forbiddenSync(T1002));

        // A sync after the forced stop still succeeds, and afterwards both the forbidden flag and
        // the lock are clear.
        assertEquals("同步成功！", paidSync());
        assertFalse(lock.forbiddenSync(T1002));
        assertFalse(lock.isSync(T1002));
    }
}
