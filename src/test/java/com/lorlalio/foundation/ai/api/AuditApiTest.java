package com.lorlalio.foundation.ai.api;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.bean.AuditContentDetailEntity;
import com.lorlalio.foundation.ai.bean.AuditContentEntity;
import com.lorlalio.foundation.ai.bean.AuditResultEntity;
import com.lorlalio.foundation.ai.service.IAuditContentDetailService;
import com.lorlalio.foundation.ai.service.IAuditContentService;
import com.lorlalio.foundation.ai.service.IAuditResultService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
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

    private Long categoryId(String code) {
        JSONArray list = ok(post("/audititem/category/queryList", "{}")).getJSONArray("data");
        return list.stream().map(JSONObject.class::cast).filter(c -> code.equals(c.getString("categoryCode")))
                .findFirst().orElseThrow().getLong("id");
    }

    @Test
    void categoryJobs() {
        String code = "CAT" + System.nanoTime();
        String other = code + "B";
        String url = "/audititem/category/saveOrUpdate";
        assertEquals("保存成功", ok(post(url, Map.of("categoryCode", code, "categoryName", "合同", "sequence", 1))).getString("msg"));
        ok(post(url, Map.of("categoryCode", other, "categoryName", "其他", "sequence", 2)));
        assertEquals("分类编码不能重复", refused(post(url, Map.of("categoryCode", code, "categoryName", "重复"))));
        Long id = categoryId(code);
        Long otherId = categoryId(other);

        assertEquals("修改成功", ok(post(url, Map.of("id", id, "categoryCode", code, "categoryName", "合同2", "sequence", 3))).getString("msg"));
        assertEquals("分类编码不能重复", refused(post(url, Map.of("id", id, "categoryCode", other, "categoryName", "x"))));
        JSONObject detail = ok(get("/audititem/category/queryDetail?id=" + id)).getJSONObject("data");
        assertEquals("合同2", detail.getString("categoryName"));
        assertEquals(code, detail.getString("categoryCode"));

        JSONArray refs = ok(get("/audititem/category/refAuditItemCategoryData?pageNumber=1&pageSize=-1"))
                .getJSONObject("data").getJSONArray("records");
        assertTrue(column(refs, "id").contains(id));

        // a category with items is kept
        ok(post("/audititem/saveOrUpdate", Map.of("categoryId", id, "auditItemName", "付款条款", "sequence", 1)));
        assertEquals("该分类下已有审核项，不能删除", refused(get("/audititem/category/delete?id=" + id)));
        JSONArray items = ok(post("/audititem/queryList", eq("categoryId", id))).getJSONObject("data").getJSONArray("records");
        ok(post("/audititem/delete", List.of(items.getJSONObject(0).getLong("id"))));
        ok(get("/audititem/category/delete?id=" + id));
        ok(get("/audititem/category/delete?id=" + otherId));
        assertNull(ok(get("/audititem/category/queryDetail?id=" + id)).get("data"));
    }

    @Test
    void auditItemJobs() {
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
        v2.put("rowState", "del");
        assertEquals("修改成功", ok(post("/audititem/saveOrUpdate", Map.of("id", id, "categoryId", categoryId,
                "auditItemName", "违约责任2", "auditItemValueList", List.of(v1, v2, Map.of("itemValue", "v3", "itemLevel", "中")))))
                .getString("msg"));
        JSONObject item = ok(get("/audititem/queryDetail?id=" + id)).getJSONObject("data");
        assertEquals("违约责任2", item.getString("auditItemName"));
        assertEquals(List.of("v1", "v3"), column(item.getJSONArray("auditItemValueList"), "itemValue"));

        ok(post("/audititem/delete", List.of(id)));
        assertNull(ok(get("/audititem/queryDetail?id=" + id)).get("data"));
        assertEquals(0, jdbc.queryForObject("select count(*) from ejc_ai_audititem_value where item_id=?", Integer.class, id));
    }

    @Test
    void auditContentJobs() {
        String fileName = "合同-" + System.nanoTime() + ".docx";
        AuditContentEntity content = new AuditContentEntity();
        content.setTenantId(TENANT);
        content.setFileName(fileName);
        content.setLoadingFinished(3);
        contentService.save(content);
        AuditContentDetailEntity second = detail(content.getId(), 2, "第二条");
        AuditContentDetailEntity first = detail(content.getId(), 1, "第一条");
        for (int i = 2; i > 0; i--) {
            AuditResultEntity result = new AuditResultEntity();
            result.setAuditContentId(content.getId());
            result.setAuditContentDetailId(first.getId());
            result.setRiskType("风险" + i);
            result.setSequence(i);
            resultService.save(result);
        }

        JSONArray list = ok(get("/audititem/content/queryList?pageIndex=1&pageSize=10&searchText=" + fileName)).getJSONArray("data");
        assertEquals(1, list.size());
        assertEquals(content.getId(), list.getJSONObject(0).getLong("id"));
        AuditContentEntity other = new AuditContentEntity();
        other.setTenantId(TENANT);
        other.setFileName(fileName + "2");
        contentService.save(other);
        assertEquals(1, ok(get("/audititem/content/queryList?pageIndex=2&pageSize=1&searchText=" + fileName)).getJSONArray("data").size());

        JSONArray details = ok(get("/audititem/content/queryDetail?id=" + content.getId())).getJSONObject("data").getJSONArray("detailList");
        assertEquals(List.of(first.getId(), second.getId()), column(details, "id"));
        assertEquals(List.of("风险1", "风险2"), column(details.getJSONObject(0).getJSONArray("auditResultList"), "riskType"));
        assertTrue(details.getJSONObject(1).getJSONArray("auditResultList").isEmpty());

        ok(get("/audititem/content/deleteAudit?id=" + content.getId()));
        assertNull(contentService.getById(content.getId()));
    }

    private AuditContentDetailEntity detail(Long contentId, int sequence, String text) {
        AuditContentDetailEntity detail = new AuditContentDetailEntity();
        detail.setAuditContentId(contentId);
        detail.setSequence(sequence);
        detail.setItemContent(text);
        detailService.save(detail);
        return detail;
    }
}
