/*
 * Exercises the extDictRelation endpoints (save, update, saveList, delete), the knowledgeItem
 * queries on a row seeded through the service, the per-tenant sync lock, and material training.
 * The lock is set and cleared by start and end endpoints and read back through two different
 * endpoints. Training writes to a table in a separate `ejc-ai` schema, which the test creates and
 * queries with JdbcTemplate.
 */
package com.lorlalio.foundation.ai.api;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.bean.KnowledgeItemEntity;
import com.lorlalio.foundation.ai.service.IKnowledgeItemService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** extDictRelation, knowledgeItem, the sync lock and material training. */
class KnowledgeApiTest extends ApiTest {

    @Autowired
    IKnowledgeItemService itemService;
    @Autowired
    JdbcTemplate jdbc;

    private JSONArray relations(long embeddingId) {
        // Relations are looked up by embeddingId, which each test makes unique.
        return ok(post("/extDictRelation/queryList", eq("embeddingId", embeddingId))).getJSONObject("data").getJSONArray("records");
    }

    @Test
    void extDictRelationJobs() {
        long embeddingId = System.nanoTime();
        String url = "/extDictRelation/saveOrUpdate";
        assertEquals("保存成功", ok(post(url, Map.of("embeddingId", embeddingId, "extDictId", 5, "field", "f1", "type", 2))).getString("msg"));
        Long id = relations(embeddingId).getJSONObject(0).getLong("id");
        assertEquals("修改成功", ok(post(url, Map.of("id", id, "embeddingId", embeddingId, "extDictId", 6, "field", "f2", "type", 3))).getString("msg"));
        JSONObject detail = ok(get("/extDictRelation/queryDetail?id=" + id)).getJSONObject("data");
        // All three fields changed in the update. 6L and 3 match the Long and Integer that the
        // getters return, and the list form gives one failure message.
        assertEquals(List.of("f2", 6L, 3), List.of(detail.getString("field"), detail.getLong("extDictId"), detail.getInteger("type")));

        // saveList adds the new one and updates the known one
        ok(post("/extDictRelation/saveList", List.of(Map.of("embeddingId", embeddingId, "field", "f3"),
                Map.of("id", id, "embeddingId", embeddingId, "field", "f4"))));
        JSONArray saved = relations(embeddingId);
        // Sorting is needed because the order of the query result is not fixed. The row with an id
        // keeps it, and the one without gets a new row.
        assertEquals(List.of("f3", "f4"), column(saved, "field").stream().sorted().toList());
        assertTrue(column(saved, "id").contains(id));

        // Delete takes the list of ids of every saved relation.
        ok(post("/extDictRelation/delete", column(saved, "id")));
        assertTrue(relations(embeddingId).isEmpty());
    }

    @Test
    void knowledgeItemQueries() {
        String name = "制度-" + System.nanoTime() + ".docx";
        KnowledgeItemEntity item = new KnowledgeItemEntity();
        item.setTenantId(TENANT);
        item.setFileName(name);
        item.setSequence(1);
        itemService.save(item);

        assertEquals(name, ok(get("/knowledgeItem/queryDetail?id=" + item.getId())).getJSONObject("data").getString("fileName"));
        // The fileName holds nanoTime, so the search total is exactly 1.
        JSONObject page = ok(post("/knowledgeItem/queryList", Map.of("searchText", name))).getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        assertEquals(item.getId(), page.getJSONArray("records").getJSONObject(0).getLong("id"));
        JSONArray refs = ok(get("/knowledgeItem/refKnowledgeItemData?pageNumber=1&pageSize=-1")).getJSONObject("data").getJSONArray("records");
        assertTrue(column(refs, "id").contains(item.getId()));
    }

    @Test
    void syncLock() {
        // The tenant id falls between 700e9 and 800e9 and comes from nanoTime, so no earlier lock
        // should exist for it. For example, nanoTime 123456789012345 gives 700000000000 +
        // 56789012345 = 756789012345.
        long tenant = 700_000_000_000L + System.nanoTime() % 100_000_000_000L;
        assertFalse(ok(get("/isSync?tenantId=" + tenant)).getBoolean("data"));

        ok(get("/startSyncLock?tenantId=" + tenant));
        assertTrue(ok(get("/isSync?tenantId=" + tenant)).getBoolean("data"));
        // Both endpoints must report the same lock state, both while it is held and after it ends.
        assertTrue(ok(get("/knowledgeItem/getSyncLockState?tenantId=" + tenant)).getBoolean("data"));

        ok(get("/endSyncLock?tenantId=" + tenant));
        assertFalse(ok(get("/isSync?tenantId=" + tenant)).getBoolean("data"));
        assertFalse(ok(get("/knowledgeItem/getSyncLockState?tenantId=" + tenant)).getBoolean("data"));
    }

    @Test
    void materialTraining() {
        String category = "C" + System.nanoTime();
        jdbc.execute("create database if not exists `ejc-ai`");
        // The table is created like the default schema's ejc_ai_material, so the training rows can
        // be read back from `ejc-ai`.
        jdbc.execute("create table if not exists `ejc-ai`.ejc_ai_material like ejc_ai_material");
        ok(post("/ai/material2ai/train", List.of(
                Map.of("categoryId", category, "categoryName", "钢材", "propertyId", "P1", "propertyName", "规格"),
                Map.of("categoryId", category, "propertyId", "P2", "propertyName", "材质"),
                Map.of("categoryId", category, "categoryName", "钢材", "propertyName", "牌号"))));
        // Of the three rows sent, only the one with both categoryName and propertyId is stored;
        // the row missing a name and the row missing a property id are not.
        assertEquals(List.of(Map.of("categoryname", "钢材", "propertyid", "P1", "propertyname", "规格")),
                jdbc.queryForList("select categoryname, propertyid, propertyname from `ejc-ai`.ejc_ai_material where categoryid=?", category));

        JSONObject unpaid = post("/ai/material/train", List.of(Map.of("id", 1, "name", "螺纹钢")));
        // Training without a bought resource answers with code 1, and its message names the
        // missing purchase.
        assertEquals(1, unpaid.getIntValue("code"));
        assertTrue(unpaid.getString("msg").contains("未购买资源"), unpaid::toJSONString);
    }
}
