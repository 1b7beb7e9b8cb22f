/*
 * Exercises the audit endpoints over HTTP: categories, audit items with their values, and audit
 * contents, plus parsing and auditing uploaded docx files. Services and JdbcTemplate seed rows or
 * check tables directly where the endpoints cannot set up or show a state. Requests normally carry
 * TENANT in the authority header; asOtherTenant sets a flag for one call so headers() rewrites it
 * to tenant 1002. The tests use this to show that another tenant's reads return null data and its
 * deletes leave rows in place. parseUntil starts a parse, optionally an audit, and polls
 * loadingFinished until it reaches the wanted state.
 */
package com.lorlalio.foundation.ai.api;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.bean.AuditContentDetailEntity;
import com.lorlalio.foundation.ai.bean.AuditContentEntity;
import com.lorlalio.foundation.ai.bean.AuditResultEntity;
import com.lorlalio.foundation.ai.service.IAuditContentDetailService;
import com.lorlalio.foundation.ai.service.IAuditContentService;
import com.lorlalio.foundation.ai.service.IAuditResultService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/** audititem/category, audititem and audititem/content. */
class AuditApiTest extends ApiTest {

    @Autowired
    IAuditContentService contentService;
    @Autowired
    IAuditContentDetailService detailService;
    @Autowired
    IAuditResultService resultService;
    @Autowired
    JdbcTemplate jdbc;
    /**
     * The directory is static, so docx writes every test's files into one folder; "missing.docx"
     * is resolved inside it but never created.
     */
    @TempDir
    static Path dir;

    /** Requests go as tenant 1002 while set. */
    private boolean otherTenant;

    @Override
    protected HttpHeaders headers() {
        HttpHeaders headers = super.headers();
        if (otherTenant) {
            // Only the substring "tenantid=" + TENANT inside the authority header is replaced. If
            // the header lacks that exact text, the request still goes out as the original tenant.
            headers.set("authority", headers.getFirst("authority").replace("tenantid=" + TENANT, "tenantid=1002"));
        }
        return headers;
    }

    private JSONObject asOtherTenant(Supplier<JSONObject> call) {
        // The flag covers just the supplier's call and is cleared in finally even when that call
        // throws, so later requests go as TENANT again.
        otherTenant = true;
        try {
            return call.get();
        } finally {
            otherTenant = false;
        }
    }

    private Long categoryId(String code) {
        // All categories are fetched and filtered by code. If the code is missing, orElseThrow
        // fails the test with NoSuchElementException.
        JSONArray list = ok(post("/audititem/category/queryList", "{}")).getJSONArray("data");
        return list.stream().map(JSONObject.class::cast).filter(c -> code.equals(c.getString("categoryCode")))
                .findFirst().orElseThrow().getLong("id");
    }

    @Test
    void categoryJobs() {
        // Codes come from nanoTime because a duplicate code is refused, and rows left by earlier
        // runs would otherwise collide.
        String code = "CAT" + System.nanoTime();
        String other = code + "B";
        String url = "/audititem/category/saveOrUpdate";
        assertEquals("保存成功", ok(post(url, Map.of("categoryCode", code, "categoryName", "合同", "sequence", 1))).getString("msg"));
        ok(post(url, Map.of("categoryCode", other, "categoryName", "其他", "sequence", 2)));
        // Saving without an id but with an existing code is refused with an HTTP 500 and this
        // message.
        assertEquals("分类编码不能重复", refused(post(url, Map.of("categoryCode", code, "categoryName", "重复"))));
        Long id = categoryId(code);
        Long otherId = categoryId(other);

        assertEquals("修改成功", ok(post(url, Map.of("id", id, "categoryCode", code, "categoryName", "合同2", "sequence", 3))).getString("msg"));
        // Updating a category to another category's code is refused in the same way.
        assertEquals("分类编码不能重复", refused(post(url, Map.of("id", id, "categoryCode", other, "categoryName", "x"))));
        JSONObject detail = ok(get("/audititem/category/queryDetail?id=" + id)).getJSONObject("data");
        assertEquals("合同2", detail.getString("categoryName"));
        assertEquals(code, detail.getString("categoryCode"));

        JSONArray refs = ok(get("/audititem/category/refAuditItemCategoryData?pageNumber=1&pageSize=-1"))
                .getJSONObject("data").getJSONArray("records");
        assertTrue(column(refs, "id").contains(id));
        // The condition JSON is passed as a URI template variable, so its braces and quotes are
        // encoded rather than read as template placeholders.
        String byCondition = rest.exchange("/audititem/category/refAuditItemCategoryData?pageNumber=1&pageSize=-1&condition={c}",
                HttpMethod.GET, new HttpEntity<>(headers()), String.class, "{\"categoryCode\":\"" + other + "\"}").getBody();
        // Filtering by the second code returns exactly that one category.
        assertEquals(List.of(otherId), column(ok(JSON.parseObject(byCondition)).getJSONObject("data").getJSONArray("records"), "id"));

        // a category with items is kept
        ok(post("/audititem/saveOrUpdate", Map.of("categoryId", id, "auditItemName", "付款条款", "sequence", 1)));
        // Deletion is refused while an item is attached. The test removes the item found by the eq
        // query, and only then does the category delete succeed.
        assertEquals("该分类下已有审核项，不能删除", refused(get("/audititem/category/delete?id=" + id)));
        JSONArray items = ok(post("/audititem/queryList", eq("categoryId", id))).getJSONObject("data").getJSONArray("records");
        ok(post("/audititem/delete", List.of(items.getJSONObject(0).getLong("id"))));
        ok(get("/audititem/category/delete?id=" + id));
        ok(get("/audititem/category/delete?id=" + otherId));
        // A deleted category's detail answers with success but null data.
        assertNull(ok(get("/audititem/category/queryDetail?id=" + id)).get("data"));
    }

    @Test
    void auditItemJobs() {
        // This category id belongs to no saved category, so the eq query on it finds only this
        // item; saving with it is expected to succeed.
        long categoryId = System.nanoTime();
        ok(post("/audititem/saveOrUpdate", Map.of("categoryId", categoryId, "auditItemName", "违约责任",
                "auditItemProperty", "weiyue", "sequence", 1, "auditItemValueList",
                List.of(Map.of("itemValue", "v1", "itemLevel", "高"), Map.of("itemValue", "v2", "itemLevel", "低")))));
        JSONObject page = ok(post("/audititem/queryList", eq("categoryId", categoryId))).getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        Long id = page.getJSONArray("records").getJSONObject(0).getLong("id");
        JSONArray values = ok(get("/audititem/queryDetail?id=" + id)).getJSONObject("data").getJSONArray("auditItemValueList");
        assertEquals(List.of("v1", "v2"), column(values, "itemValue"));

        // v2 marked del goes, v3 comes, v1 stays
        JSONObject v1 = values.getJSONObject(0);
        JSONObject v2 = values.getJSONObject(1);
        // Marking v2 with rowState "del" asks the save to drop it. v1 is sent back as read, and v3
        // has no id, so it is added; the expected values are v1 and v3.
        v2.put("rowState", "del");
        assertEquals("修改成功", ok(post("/audititem/saveOrUpdate", Map.of("id", id, "categoryId", categoryId,
                "auditItemName", "违约责任2", "auditItemValueList", List.of(v1, v2, Map.of("itemValue", "v3", "itemLevel", "中")))))
                .getString("msg"));
        JSONObject item = ok(get("/audititem/queryDetail?id=" + id)).getJSONObject("data");
        assertEquals("违约责任2", item.getString("auditItemName"));
        assertEquals(List.of("v1", "v3"), column(item.getJSONArray("auditItemValueList"), "itemValue"));

        // another tenant neither reads nor deletes the item
        assertNull(asOtherTenant(() -> ok(get("/audititem/queryDetail?id=" + id))).get("data"));
        // The delete from tenant 1002 still answers with success, yet the next line shows the item
        // keeps both of its values.
        asOtherTenant(() -> ok(post("/audititem/delete", List.of(id))));
        assertEquals(2, ok(get("/audititem/queryDetail?id=" + id)).getJSONObject("data").getJSONArray("auditItemValueList").size());

        ok(post("/audititem/delete", List.of(id)));
        assertNull(ok(get("/audititem/queryDetail?id=" + id)).get("data"));
        // The value rows are checked in the table itself, so deleting an item must remove its
        // values as well.
        assertEquals(0, jdbc.queryForObject("select count(*) from ejc_ai_audititem_value where item_id=?", Integer.class, id));
    }

    @Test
    void auditContentJobs() {
        String fileName = "合同-" + System.nanoTime() + ".docx";
        AuditContentEntity content = new AuditContentEntity();
        content.setTenantId(TENANT);
        content.setFileName(fileName);
        // The content is seeded directly with loadingFinished 3. The detail with sequence 2 is
        // saved before the one with sequence 1, so the later order check proves sorting by
        // sequence rather than by insert order.
        content.setLoadingFinished(3);
        contentService.save(content);
        AuditContentDetailEntity second = detail(content.getId(), 2, "第二条");
        AuditContentDetailEntity first = detail(content.getId(), 1, "第一条");
        // Risks are saved as 风险2 and then 风险1, both on the first detail, for the same reason.
        for (int i = 2; i > 0; i--) {
            AuditResultEntity result = new AuditResultEntity();
            result.setAuditContentId(content.getId());
            result.setAuditContentDetailId(first.getId());
            result.setRiskType("风险" + i);
            result.setSequence(i);
            resultService.save(result);
        }

        // The fileName includes nanoTime, so the search matches only this record.
        JSONArray list = ok(get("/audititem/content/queryList?pageIndex=1&pageSize=10&searchText=" + fileName)).getJSONArray("data");
        assertEquals(1, list.size());
        assertEquals(content.getId(), list.getJSONObject(0).getLong("id"));
        AuditContentEntity other = new AuditContentEntity();
        other.setTenantId(TENANT);
        other.setFileName(fileName + "2");
        contentService.save(other);
        // The second record also matches the search text, and page 2 with size 1 holding one row
        // shows the paging over those two matches.
        assertEquals(1, ok(get("/audititem/content/queryList?pageIndex=2&pageSize=1&searchText=" + fileName)).getJSONArray("data").size());

        JSONArray details = ok(get("/audititem/content/queryDetail?id=" + content.getId())).getJSONObject("data").getJSONArray("detailList");
        // The first detail carries both risks in sequence order; the second has an empty result
        // list.
        assertEquals(List.of(first.getId(), second.getId()), column(details, "id"));
        assertEquals(List.of("风险1", "风险2"), column(details.getJSONObject(0).getJSONArray("auditResultList"), "riskType"));
        assertTrue(details.getJSONObject(1).getJSONArray("auditResultList").isEmpty());

        // another tenant neither reads nor deletes the record
        assertNull(asOtherTenant(() -> ok(get("/audititem/content/queryDetail?id=" + content.getId()))).get("data"));
        // After the other tenant's deleteAudit, the record is still there when read through the
        // service.
        asOtherTenant(() -> ok(get("/audititem/content/deleteAudit?id=" + content.getId())));
        assertNotNull(contentService.getById(content.getId()));

        ok(get("/audititem/content/deleteAudit?id=" + content.getId()));
        assertNull(contentService.getById(content.getId()));
    }

    /** A category with one item, its property 丙方, and the item's values. */
    private Long auditCategory(List<Map<String, String>> values) {
        // The code is unique per call; the new category's id is then looked up by that code
        // because the save answer is not used for it.
        String code = "AU" + System.nanoTime();
        ok(post("/audititem/category/saveOrUpdate", Map.of("categoryCode", code, "categoryName", "合同")));
        Long id = categoryId(code);
        ok(post("/audititem/saveOrUpdate", Map.of("categoryId", id, "auditItemName", "丙方信息", "auditItemProperty", "丙方",
                "sequence", 1, "auditItemValueList", values)));
        return id;
    }

    private static Path docx(String line) throws IOException {
        // Each call makes a new temp file holding one paragraph with the given line.
        Path file = Files.createTempFile(dir, "doc", ".docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            doc.createParagraph().createRun().setText(line);
            doc.write(out);
        }
        return file;
    }

    private JSONObject parse(Long categoryId, String fileUrl) {
        // The file name is fixed; only fileUrl changes between calls.
        return post("/audititem/content/parse", Map.of("categoryId", categoryId, "fileName", "合同.docx", "fileUrl", fileUrl));
    }

    /** parse of the file over HTTP, then audit when asked; the details once loadingFinished has reached the state. */
    private JSONArray parseUntil(Long categoryId, Path file, boolean audit, int state) throws Exception {
        // The parse must answer with success, and its data id is the audit content that the
        // polling then reads.
        long id = ok(parse(categoryId, httpUrl(file))).getJSONObject("data").getLongValue("id");
        if (audit) {
            // The audit is posted only after the parse settles; -1 as the second state also lets a
            // failed parse end the wait.
            until(id, 1, -1);
            ok(post("/audititem/content/audit", Map.of("auditContentId", id)));
        }
        // The same state is passed twice, so only that value ends the wait.
        return until(id, state, state);
    }

    private JSONArray until(long id, int state, int orState) throws InterruptedException {
        // The loop tries 300 times at 100 ms apart, about 30 s plus request time. fail is generic,
        // so it can be the method's return expression, and it throws an assertion error.
        for (int i = 0; i < 300; i++) {
            JSONObject detail = ok(get("/audititem/content/queryDetail?id=" + id)).getJSONObject("data");
            int loading = detail.getIntValue("loadingFinished");
            if (loading == state || loading == orState) {
                return detail.getJSONArray("detailList");
            }
            Thread.sleep(100);
        }
        return fail("loadingFinished never " + state);
    }

    @Test
    void parseAndAuditEndInTheirState() throws Exception {
        // The category's single risk value is 丙方须有营业执照 at level 高.
        Long categoryId = auditCategory(List.of(Map.of("itemValue", "丙方须有营业执照", "itemLevel", "高")));
        // a reply of plain JSON is read as well as a fenced one
        JSONArray details = parseUntil(categoryId, docx("丙方：无围栏公司"), true, 3);
        // The text after "丙方：" becomes the detail's itemContent.
        assertEquals(List.of("无围栏公司"), column(details, "itemContent"));
        assertEquals(List.of("无围栏公司 未经核验"), column(details.getJSONObject(0).getJSONArray("auditResultList"), "riskType"));

        // a reply that is no JSON, or a file that can't be read, ends in -1 (failed)
        parseUntil(categoryId, docx("丁方：华南公司"), false, -1);
        // Here the parse succeeds, but the audit is expected to end in -1.
        parseUntil(categoryId, docx("丙方：乱码公司"), true, -1);
        // The file was never written, so the parse is expected to end in -1.
        parseUntil(categoryId, dir.resolve("missing.docx"), false, -1);
        // a category without risk values audits to the end
        parseUntil(auditCategory(List.of()), dir.resolve("missing.docx"), true, 3);

        // A file: URI is refused, and the answer's msg carries the reason.
        assertEquals("文件地址须为http或https地址!", parse(categoryId, docx("丙方：甲").toUri().toString()).getString("msg"));
    }

    private AuditContentDetailEntity detail(Long contentId, int sequence, String text) {
        AuditContentDetailEntity detail = new AuditContentDetailEntity();
        detail.setAuditContentId(contentId);
        detail.setSequence(sequence);
        detail.setItemContent(text);
        // Details are saved through the service so the test sets sequence and content directly.
        detailService.save(detail);
        return detail;
    }
}
