/*
 * Tests the knowledge item lifecycle against the database and the embedding store together.
 * Inserting a document creates slices and typed points with vectors that hit tests find. Reference
 * docs are listed from a chat message, the item is saved, and delete removes rows in four tables
 * plus the store points. Further tests cover multi-file dispatch, one-off creation of a tenant's
 * material base and reload of lost store points. The last two tests check that the embedding model
 * is cached per index code, and that a failed first build can succeed later.
 */
package com.lorlalio.foundation.ai.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.config.AuthHeaderUtils;
import com.lorlalio.support.idworker.util.IdWorker;

import dev.langchain4j.model.embedding.EmbeddingModel;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/** knowledgeItem: insert, save, getReferenceDocs, delete, knowledgeItemDispatch, initTenantMaterialKnowledge, reloadPoints. */
class KnowledgeItemTest extends KnowledgeTestBase {

    /**
     * Restricts a points or relation query to the slices of one item; the item id fills the single
     * placeholder.
     */
    private static final String WHERE_SLICE = " where embedding_id in (select id from ejc_ai_knowledge_embedding where item_id=?)";

    private int count(String sql, Object... args) {
        // sql carries the table name plus any where clause, and args fill its placeholders in
        // order.
        return jdbc.queryForObject("select count(*) from " + sql, Integer.class, args);
    }

    private void relate(long sliceId, String field) {
        // Inserts a type-2 tag relation straight into the table, with no store metadata written.
        jdbc.update("insert into ejc_ai_ext_dict_relation(id, embedding_id, field, type) values(?,?,?,2)", IdWorker.getId(), sliceId, field);
    }

    @Test
    void insertSaveReferenceAndDelete() throws Exception {
        KnowledgeBaseEntity base = base("KI" + System.nanoTime());
        // Two short paragraphs become a single slice.
        JSONObject item = insert(base.getId(), docx("盾构机刀盘每周检修一次，", "检修记录存档。"));
        long itemId = item.getLongValue("id");
        List<Long> slices = slices(itemId);
        assertEquals(1, slices.size());
        assertEquals(1, item.getIntValue("embeddingCount"));
        // The one point of type 1 has a uuid and a vector stored as bracketed text, matching
        // '[%]'.
        assertEquals(1, count("ejc_ai_knowledge_embedding_points" + WHERE_SLICE + " and type=1 and uuid is not null and vector like '[%]'", itemId));
        assertEquals(slices, hits(base.getId(), "盾构机刀盘检修"));
        // the hit test leaves the base's code on the thread; a type set beside it reads back
        assertEquals(base.getCode(), AuthHeaderUtils.getKnowledgeBaseCode());
        // Both header values are set together so the type read back sits beside the base code.
        AuthHeaderUtils.setAuthHeader(Map.of(AuthHeaderUtils.KNOWLEDGEBASECODE, base.getCode(), AuthHeaderUtils.TYPE, "1"));
        assertEquals("1", AuthHeaderUtils.getType());

        // the message names the slice twice: the item once
        long messageId = IdWorker.getId();
        // embedding_ids_str is a comma-separated list; naming the same slice twice checks that its
        // item is listed once.
        jdbc.update("insert into ejc_ai_knowledge_message(id, embedding_ids_str) values(?,?)", messageId, slices.get(0) + "," + slices.get(0));
        List<Object> refs = ok(get("/knowledgeItem/getReferenceDocs?selectedChatId=" + messageId)).getJSONArray("data");
        assertEquals(List.of(itemId), refs.stream().map(r -> ((JSONObject) r).getLong("id")).toList());

        // The item JSON answered by insert is posted back with only the file name changed.
        item.put("fileName", "检修制度.docx");
        ok(post("/knowledgeItem/save", item));
        assertEquals("检修制度.docx", jdbc.queryForObject("select file_name from ejc_ai_knowledge_item where id=?", String.class, itemId));

        // A relation is added first so delete is shown to remove relations too.
        relate(slices.get(0), "刀盘");
        ok(post("/knowledgeItem/delete", List.of(itemId)));
        // Each count is non-negative, so a sum of 0 proves all four tables are empty for the item.
        assertEquals(0, count("ejc_ai_knowledge_item where id=?", itemId) + count("ejc_ai_knowledge_embedding where item_id=?", itemId)
                + count("ejc_ai_knowledge_embedding_points where embedding_id=?", slices.get(0))
                + count("ejc_ai_ext_dict_relation where embedding_id=?", slices.get(0)));
        // gone from the store too: a point left there would still be answered
        assertEquals(List.of(), hits(base.getId(), "盾构机刀盘检修"));
    }

    @Test
    void dispatchMakesAnItemOfEachFile() throws Exception {
        KnowledgeBaseEntity base = base("KD" + System.nanoTime());
        Path word = docx("塔吊基础混凝土强度须达到设计值。");
        Path text = txt("脚手架连墙件按两步三跨设置。");
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Multipart values are strings, so the id is sent as text.
        form.add("knowledgeBaseId", base.getId().toString());
        form.add("file", new FileSystemResource(word));
        // Both files go under the same part name file, and each must become its own item.
        form.add("file", new FileSystemResource(text));
        HttpHeaders headers = headers();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The response is taken as raw text and parsed, because ok works on a JSONObject.
        ok(JSON.parseObject(rest.postForObject("/knowledgeItem/knowledgeItemDispatch", new HttpEntity<>(form, headers), String.class)));

        Map<String, Object> items = jdbc.queryForList("select file_name, id from ejc_ai_knowledge_item where knowledge_base_id=?", base.getId())
                .stream().collect(java.util.stream.Collectors.toMap(r -> (String) r.get("file_name"), r -> r.get("id")));
        assertEquals(2, items.size());
        assertEquals(slices((Long) items.get(word.getFileName().toString())), hits(base.getId(), "塔吊基础混凝土"));
        assertEquals(slices((Long) items.get(text.getFileName().toString())), hits(base.getId(), "脚手架连墙件"));
    }

    @Test
    void tenantMaterialKnowledgeIsMadeOnce() {
        // Tenant ids fall from 800e9 to just under 900e9. This stays clear of the 900e9-and-up
        // range used by the material sync tests.
        long tenant = 800_000_000_000L + System.nanoTime() % 100_000_000_000L;
        ok(get("/knowledgeItem/initTenantMaterialKnowledge?tenantId=" + tenant));
        // The same initialization is called on two paths, yet the count below shows only one base.
        ok(get("/initTenantMaterialKnowledge?tenantId=" + tenant));
        assertEquals(1, count("ejc_ai_knowledge_base where code=?", "TenantMaterialKnowledge_" + tenant));
        KnowledgeBaseEntity base = baseService.queryBaseDataByCode("TenantMaterialKnowledge_" + tenant);
        // The created base gets retrieval settings of its own, unlike the hand-made bases that set
        // them explicitly.
        assertNotNull(base.getRetrieveMinScore());
        assertNotNull(base.getRetrieveMaxResults());
        assertEquals(List.of("MaterialKnowledge_" + tenant),
                jdbc.queryForList("select file_code from ejc_ai_knowledge_item where knowledge_base_id=?", String.class, base.getId()));
        assertEquals(List.of("默认分类"),
                jdbc.queryForList("select name from ejc_ai_ext_dict_category where knowledge_base_id=?", String.class, base.getId()));
    }

    @Test
    void reloadPointsPutsVectorsAndTagsBack() throws Exception {
        KnowledgeBaseEntity base = base("KR" + System.nanoTime());
        List<Long> slices = slices(insert(base.getId(), txt("基坑支护桩顶设置冠梁。")).getLongValue("id"));
        relate(slices.get(0), "扣件");
        // as after a restart: the store has lost the points
        store(base.getCode()).removeAll(jdbc.queryForList("select uuid from ejc_ai_knowledge_embedding_points where embedding_id=?",
                String.class, slices.get(0)));
        assertTrue(hits(base.getId(), "基坑支护").isEmpty());

        ok(get("/knowledgeItem/reloadPoints"));
        // Reload rebuilds both the vectors and the tag metadata from the rows, so the hit test
        // finds the slice by text and by tag again.
        assertEquals(slices, hits(base.getId(), "基坑支护"));
        // the text lacks the word: only the tag in the metadata finds it
        assertEquals(slices, hits(base.getId(), "扣件"));
    }

    /** Calls at once for one index, each with a string of its own, share one model. */
    @Test
    void concurrentCallsBuildOneModel() throws Exception {
        String code = "KC" + System.nanoTime();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // new String(code) gives each call a distinct but equal string, so sharing one model
            // shows the cache is keyed by value, not by string identity.
            List<Future<EmbeddingModel>> models = pool.invokeAll(Collections.nCopies(4,
                    (Callable<EmbeddingModel>) () -> ejcAiEmbeding.getEmbeddingModel(new String(code))));
            for (Future<EmbeddingModel> model : models) {
                // Every future's model must be the very same instance as the first.
                assertSame(models.get(0).get(), model.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    /** The model server not reached at the model's first call: a later call builds the model and its store. */
    @Test
    void modelFailingOnceIsBuiltLater() {
        String code = "KM" + System.nanoTime();
        // Points every embedding model row at port 9, where no server answers, so the first build
        // of the model fails.
        jdbc.update("update ejc_ai_model set base_url=replace(base_url, ':11434', ':9') where embedding_model_flag=1");
        try {
            assertThrows(RuntimeException.class, () -> ejcAiEmbeding.getEmbeddingModel(code));
        } finally {
            // Restored in finally so later tests reach the model server again even if the
            // assertion fails.
            jdbc.update("update ejc_ai_model set base_url=replace(base_url, ':9', ':11434') where embedding_model_flag=1");
        }
        // store calls getEmbeddingModel again, which now builds the model and its store for the
        // same code.
        assertNotNull(store(code));
    }
}
