/*
 * Tests tags on knowledge slices. A tag can be added by hand through addTag or extracted by the
 * keyword endpoint. Each word is kept once per base in ejc_ai_ext_dict and once per tagging in
 * ejc_ai_ext_dict_relation, with type 2 for added tags and 3 for extracted ones. It is also
 * written into the store points' metadata, so a filter on the word finds the slice even when its
 * text lacks the word. The last test has getMaterialMatchList answer a tag point's text from a
 * material-name query.
 */
package com.lorlalio.foundation.ai.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingPointsService;
import com.lorlalio.foundation.ai.vo.KnowledgeEmbeddingPointsVO;
import com.lorlalio.support.idworker.util.IdWorker;

import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** extDictRelation/addTag and extract/keywords; tag points in EjcAiEmbeding.getMaterialMatchList. */
class ExtDictTest extends KnowledgeTestBase {

    @Autowired
    IKnowledgeEmbeddingPointsService pointService;

    /**
     * The SQL suffix must hold exactly one placeholder, and id fills it.
     */
    private List<String> fields(String sql, Object id) {
        return jdbc.queryForList("select field from ejc_ai_ext_dict" + sql, String.class, id);
    }

    /** The uuids the store keeps with the word under its own metadata key. */
    private Set<String> tagged(String code, String word) {
        // Embeds the word only to have a query vector. The filter keeps just points whose metadata
        // has the word as key with the word as value. Up to 10 matches are kept, and their
        // embedding ids are the points' uuids, so the result compares directly with uuids().
        return store(code).search(EmbeddingSearchRequest.builder().queryEmbedding(ejcAiEmbeding.getEmbeddingModel(code).embed(word).content())
                .filter(MetadataFilterBuilder.metadataKey(word).isIn(word)).maxResults(10).build())
                .matches().stream().map(m -> m.embeddingId()).collect(Collectors.toSet());
    }

    private Set<String> uuids(long sliceId) {
        // Set.copyOf drops duplicate uuids and would throw on a null one.
        return Set.copyOf(jdbc.queryForList("select uuid from ejc_ai_knowledge_embedding_points where embedding_id=?", String.class, sliceId));
    }

    @Test
    void addTagStoresTheTagWithThePoints() throws Exception {
        KnowledgeBaseEntity base = base("KT" + System.nanoTime());
        long slice = slices(insert(base.getId(), txt("基坑支护桩顶设置冠梁。")).getLongValue("id")).get(0);
        // The text lacks the word, so before tagging the hit test finds nothing.
        assertTrue(hits(base.getId(), "扣件").isEmpty());

        assertEquals("添加成功", msg(ok(post("/extDictRelation/addTag", Map.of("embeddingId", slice, "field", "扣件")))));
        // A second add of the same tag still succeeds. The dictionary keeps the word once, but the
        // relation table gets a second type-2 row.
        ok(post("/extDictRelation/addTag", Map.of("embeddingId", slice, "field", "扣件")));
        assertEquals(List.of("扣件"), fields(" where knowledge_base_id=?", base.getId()));
        assertEquals(List.of(2, 2), jdbc.queryForList("select type from ejc_ai_ext_dict_relation where embedding_id=? and field='扣件'", Integer.class, slice));
        // the text lacks the word: the single-word filter finds the tag in the points' metadata
        assertEquals(List.of(slice), hits(base.getId(), "扣件"));
    }

    @Test
    void extractedKeywordsBecomeTags() throws Exception {
        KnowledgeBaseEntity base = base("KE" + System.nanoTime());
        long slice = slices(insert(base.getId(), txt("本章规定施工安全与质量验收的要求。")).getLongValue("id")).get(0);
        // Extraction for this text is expected to yield exactly the two words below, stored as
        // dictionary words of the base and as type-3 relations of the slice.
        assertEquals("抽取成功!", msg(ok(get("/extDictRelation/extract/keywords?embeddingId=" + slice))));
        assertEquals(Set.of("施工安全", "质量验收"), Set.copyOf(fields(" where knowledge_base_id=?", base.getId())));
        assertEquals(List.of(Map.of("field", "施工安全", "type", 3), Map.of("field", "质量验收", "type", 3)), jdbc.queryForList(
                "select field, type from ejc_ai_ext_dict_relation where embedding_id=? order by field", slice));
        // Every point of the slice carries the extracted word in its metadata, not just some of
        // them.
        assertEquals(uuids(slice), tagged(base.getCode(), "质量验收"));
    }

    @Test
    void keywordsAfterCommaAndSpaceAreTrimmed() throws Exception {
        KnowledgeBaseEntity base = base("KS" + System.nanoTime());
        long slice = slices(insert(base.getId(), txt("本章规定模板支撑与钢筋绑扎的要求。")).getLongValue("id")).get(0);
        ok(get("/extDictRelation/extract/keywords?embeddingId=" + slice));
        // Compared by exact value: a word kept with the leading space from a comma-and-space
        // separated answer would differ from 钢筋绑扎.
        assertEquals(List.of("模板支撑", "钢筋绑扎"), fields(" where knowledge_base_id=? order by field", base.getId()));
        assertEquals(List.of("模板支撑", "钢筋绑扎"), jdbc.queryForList("select field from ejc_ai_ext_dict_relation where embedding_id=? order by field", String.class, slice));
        assertEquals(uuids(slice), tagged(base.getCode(), "钢筋绑扎"));
    }

    @Test
    void materialMatchAnswersTheTagPointText() throws Exception {
        KnowledgeBaseEntity base = base("KM" + System.nanoTime());
        long slice = slices(insert(base.getId(), txt("Q235 steel pipe 48x3.5")).getLongValue("id")).get(0);
        // Writes the relation straight into the table, so only points saved afterwards can pick
        // the tag up.
        jdbc.update("insert into ejc_ai_ext_dict_relation(id, embedding_id, field, type) values(?,?,?,2)", IdWorker.getId(), slice, "扣件");
        KnowledgeEmbeddingPointsVO tag = new KnowledgeEmbeddingPointsVO();
        tag.setEmbeddingId(slice);
        tag.setContent("GKZ48");
        // Saving a point for a slice that already has a tag relation gives it type 2, a tag point.
        assertEquals(2, pointService.saveData(tag).getType());

        // only the tag point carries the name and neither text holds a word of the request:
        // the tag point found by the name filter is the answer, with its text
        assertEquals(Map.of(base.getCode() + ":" + slice, "GKZ48"),
                ejcAiEmbeding.getMaterialMatchList(base.getCode(), "{\"物资名称\":\"扣件\"}", 0.5, 10));
    }
}
