/*
 * Shared setup for the knowledge tests. It creates bases owned by the test tenant, writes docx and
 * txt files into a temp dir, inserts them as knowledge items and reads back slice ids. It also
 * runs hit tests and fetches the embedding store of a base code. The ok and msg helpers read the
 * code/msg envelope the endpoints answer with.
 */
package com.lorlalio.foundation.ai.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.AiTestBase;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
import com.lorlalio.foundation.ai.service.IKnowledgeBaseService;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Knowledge bases of the test's own, documents written to a temp dir, hit tests. */
abstract class KnowledgeTestBase extends AiTestBase {

    /**
     * Static so the static file helpers can use it; JUnit shares this one directory across the
     * class's tests.
     */
    @TempDir
    static Path dir;
    @Autowired
    IKnowledgeBaseService baseService;
    @Autowired
    EjcAiEmbeding ejcAiEmbeding;
    @Autowired
    JdbcTemplate jdbc;

    static JSONObject ok(JSONObject answer) {
        // The supplier renders the whole answer only when the assertion fails, so the failure
        // shows the server's message.
        assertEquals(0, answer.getIntValue("code"), answer::toJSONString);
        return answer;
    }

    static String msg(JSONObject answer) {
        return answer.getString("msg");
    }

    /**
     * Code and name are the same. The base uses a minimum score of 0.5 and at most 5 results, and
     * saving it fills its id.
     */
    KnowledgeBaseEntity base(String code) {
        KnowledgeBaseEntity base = new KnowledgeBaseEntity();
        base.setCode(code);
        base.setName(code);
        base.setRetrieveMinScore(new BigDecimal("0.5"));
        base.setRetrieveMaxResults(5);
        base.setTenantId(TENANT);
        baseService.save(base);
        return base;
    }

    static Path docx(String... lines) throws IOException {
        Path file = Files.createTempFile(dir, "doc", ".docx");
        // Try-with-resources closes both the document and the stream after writing, and each line
        // becomes its own paragraph.
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            for (String line : lines) {
                doc.createParagraph().createRun().setText(line);
            }
            doc.write(out);
        }
        return file;
    }

    static Path txt(String text) throws IOException {
        // writeString writes UTF-8 and returns the path it wrote.
        return Files.writeString(Files.createTempFile(dir, "doc", ".txt"), text);
    }

    /** knowledgeItem/insert of the file by its file: URL; answers the item. */
    JSONObject insert(long baseId, Path file) {
        return ok(post("/knowledgeItem/insert", Map.of("knowledgeBaseId", baseId, "fileUrl", file.toUri().toString())))
                .getJSONObject("data");
    }

    List<Long> slices(long itemId) {
        // Ordered by sequence so the list follows the order of the slices in the document.
        return jdbc.queryForList("select id from ejc_ai_knowledge_embedding where item_id=? order by sequence", Long.class, itemId);
    }

    /** The slices hitTest answers (null for a store hit without its point row). */
    List<Long> hits(long baseId, String text) {
        // Maps each hit to its embeddingId; getLong gives null when the hit has no point row.
        return baseService.hitTest(baseId, text).getData().stream().map(h -> ((JSONObject) h).getLong("embeddingId")).toList();
    }

    EmbeddingStore<TextSegment> store(String code) {
        // Builds or fetches the model first, since that call also creates the store the next line
        // reads.
        ejcAiEmbeding.getEmbeddingModel(code);
        return ejcAiEmbeding.getEmbeddingStore(code);
    }
}
