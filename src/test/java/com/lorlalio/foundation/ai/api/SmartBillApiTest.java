/*
 * Exercises the smart bill endpoints and /api/smart over HTTP: saving bills with detail rows,
 * updating rows through rowState, listing and exporting only the current user's bills, tagging
 * knowledge points, and listing files and deleting bills. Bills saved with a given id skip
 * background recognition, so their rows stay exactly as sent. Direct service saves and JDBC
 * inserts create rows that the endpoints alone cannot, such as bills of other users and tenants,
 * or knowledge points with no relations.
 */
package com.lorlalio.foundation.ai.api;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
import com.lorlalio.foundation.ai.smart.bean.SmartReceiveEntity;
import com.lorlalio.foundation.ai.smart.service.ISmartReceiveService;
import com.lorlalio.support.idworker.util.IdWorker;

import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/** smartBill and /api/smart. */
class SmartBillApiTest extends ApiTest {

    @Autowired
    ISmartReceiveService billService;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    EjcAiEmbeding ejcAiEmbeding;

    private static List<String> names(JSONArray details) {
        // Names are sorted so the comparison ignores row order.
        return details.stream().map(d -> ((JSONObject) d).getString("materialName")).sorted().toList();
    }

    private JSONObject save(Map<String, Object> bill) {
        return ok(post("/smartBill/saveOrUpdate", bill)).getJSONObject("data");
    }

    private JSONObject detail(long id) {
        return ok(get("/smartBill/queryDetail?id=" + id)).getJSONObject("data");
    }

    @Test
    void newBillGetsCodeNamesAndDetails() {
        // u makes the material names unique to this run.
        String u = "" + System.nanoTime();
        // a new bill also starts its recognition in the background; its outcome is not checked here
        JSONObject bill = save(Map.of("imageUrl", "http://127.0.0.1/receipt-" + u + ".jpg", "smartReceiveDetailList",
                List.of(Map.of("materialName", "水泥" + u), Map.of("materialName", "钢筋"), Map.of("materialName", "水泥" + u))));
        Long id = bill.getLong("id");
        // The generated code is ZS followed by 14 digits.
        assertTrue(bill.getString("billCode").matches("ZS\\d{14}"), bill::toJSONString);
        // materialNames joins distinct names with 、 in first-seen order, so three rows with 水泥u
        // twice give "水泥u、钢筋". The detail list still keeps all three rows.
        assertEquals("水泥" + u + "、钢筋", bill.getString("materialNames"));
        JSONArray details = bill.getJSONArray("smartReceiveDetailList");
        assertEquals(3, details.size());
        // Every saved detail carries the new bill id as pid.
        details.forEach(d -> assertEquals(id, ((JSONObject) d).getLong("pid")));
        assertEquals(bill.getString("billCode"), detail(id).getString("billCode"));

        // A save without imageUrl is refused with this message.
        assertEquals("收单照片不能为空！", refused(post("/smartBill/saveOrUpdate", Map.of("billCode", "x"))));
    }

    @Test
    void detailsFollowTheBill() {
        long id = IdWorker.getId();
        // with its id given the bill is saved without the background recognition
        Map<String, Object> bill = new HashMap<>(Map.of("id", id, "imageUrl", "http://127.0.0.1/r.jpg", "billCode", "SB" + id,
                "smartReceiveDetailList", List.of(Map.of("materialName", "砂"), Map.of("materialName", "石"))));
        save(bill);
        JSONObject saved = detail(id);
        // Sorted by character order, 石 (U+77F3) comes before 砂 (U+7802).
        assertEquals(List.of("石", "砂"), names(saved.getJSONArray("smartReceiveDetailList")));

        // The saved rows are copied with their ids. The stone row is marked "del", a row without
        // an id is appended, and the same bill map, id included, is saved again as an update.
        List<Object> rows = new ArrayList<>(saved.getJSONArray("smartReceiveDetailList"));
        JSONObject stone = (JSONObject) rows.stream().filter(d -> "石".equals(((JSONObject) d).getString("materialName"))).findFirst().orElseThrow();
        stone.put("rowState", "del");
        rows.add(Map.of("materialName", "灰"));
        bill.put("smartReceiveDetailList", rows);
        // materialNames is rebuilt from the rows that remain: 砂 first, then the new 灰.
        assertEquals("砂、灰", save(bill).getString("materialNames"));
        JSONObject updated = detail(id);
        assertEquals("砂、灰", updated.getString("materialNames"));
        // 灰 (U+7070) sorts before 砂, and the stone row is gone.
        assertEquals(List.of("灰", "砂"), names(updated.getJSONArray("smartReceiveDetailList")));
        assertEquals(List.of("灰", "砂"), names(ok(post("/smartBill/queryReceiveDetailList", eq("pid", id))).getJSONArray("data")));
        // Without a pid condition, the detail query is refused.
        assertEquals("缺少参数智能收单主表pid集合！", refused(post("/smartBill/queryReceiveDetailList", "{}")));
    }

    @Test
    void listsShowOnlyTheUsersBills() throws Exception {
        String u = "L" + System.nanoTime();
        long own = IdWorker.getId();
        save(Map.of("id", own, "imageUrl", "http://127.0.0.1/r.jpg", "billCode", u + "-1", "instoreState", 0));
        long ownStored = IdWorker.getId();
        save(Map.of("id", ownStored, "imageUrl", "http://127.0.0.1/r.jpg", "billCode", u + "-2", "instoreState", 0));
        // The two foreign bills share the search prefix. One belongs to tenant 1002 under user
        // admin, and one to TENANT under another user, so neither should show in the lists.
        for (Object[] other : new Object[][] {{1002L, "admin"}, {TENANT, "other"}}) {
            SmartReceiveEntity foreign = new SmartReceiveEntity();
            foreign.setTenantId((Long) other[0]);
            foreign.setCreateUserCode((String) other[1]);
            foreign.setBillCode(u + "-x");
            foreign.setInstoreState(0);
            billService.save(foreign);
        }
        // The own bill ownStored is moved to instoreState 1 before the lists are read.
        assertEquals("更新成功！", ok(get("/api/smart/updInStoreState?instoreState=1&ids=" + ownStored)).getString("msg"));
        assertEquals(1, detail(ownStored).getIntValue("instoreState"));

        JSONObject page = ok(post("/smartBill/queryList", Map.of("searchText", u))).getJSONObject("data");
        // Only the two bills this user saved count; both foreign bills are left out.
        assertEquals(2, page.getIntValue("total"));
        JSONArray refs = ok(get("/smartBill/refSmartReceiveData?pageNumber=1&pageSize=10&searchText=" + u)).getJSONObject("data").getJSONArray("records");
        // The reference list leaves out ownStored, which now has instoreState 1, and returns only
        // own.
        assertEquals(List.of(own), column(refs, "id"));

        // The export is posted with the same search text and read as raw xlsx bytes.
        byte[] xlsx = rest.exchange("/smartBill/excelExport", HttpMethod.POST,
                new HttpEntity<>("{\"searchText\":\"" + u + "\"}", headers()), byte[].class).getBody();
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = book.getSheetAt(0);
            // A last row index of 2 means a header row plus the two own bills.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("单号", sheet.getRow(0).getCell(0).getStringCellValue());
            assertTrue(sheet.getRow(1).getCell(0).getStringCellValue().startsWith(u));
        }
    }

    /** addTagToEmbeddingPoint on a material slice with no relations yet: its points are stored with the name. */
    @Test
    void tagOfASliceWithoutRelations() {
        // Init runs first so the knowledge item with file_code MaterialKnowledge_TENANT exists.
        // The embedding store is then reached under the code TenantMaterialKnowledge_TENANT.
        ok(get("/initTenantMaterialKnowledge?tenantId=" + TENANT));
        long n = System.nanoTime();
        String code = "TenantMaterialKnowledge_" + TENANT, content = "物资id:" + n + "\t物资名称:扣件\t";
        long item = jdbc.queryForObject("select id from ejc_ai_knowledge_item where file_code=?", Long.class, "MaterialKnowledge_" + TENANT);
        // The embedding and its single point are inserted directly with id n, so this slice has no
        // relations when the tag is added.
        jdbc.update("insert into ejc_ai_knowledge_embedding(id, item_id, content) values(?,?,?)", n, item, content);
        jdbc.update("insert into ejc_ai_knowledge_embedding_points(id, embedding_id, uuid, content) values(?,?,?,?)", n, n, "u" + n, content);
        // matchName holds two "key:value" parts separated by !@!. The tag name expected afterwards
        // is 直角扣件.
        ok(post("/smartBill/addTagToEmbeddingPoint", Map.of("materialId", "" + n, "matchName", "物资名称:直角扣件!@!规格:GKZ48")));

        // The search embeds "直角扣件" with the tenant's model and filters on metadata key 直角扣件 equal
        // to 直角扣件, taking up to 100 matches by embedding id.
        List<String> tagged = ejcAiEmbeding.getEmbeddingStore(code).search(EmbeddingSearchRequest.builder()
                .queryEmbedding(ejcAiEmbeding.getEmbeddingModel(code).embed("直角扣件").content())
                .filter(MetadataFilterBuilder.metadataKey("直角扣件").isIn("直角扣件")).maxResults(100).build())
                .matches().stream().map(m -> m.embeddingId()).toList();
        // Every point uuid stored for the slice must be among the tagged matches.
        assertTrue(tagged.containsAll(jdbc.queryForList("select uuid from ejc_ai_knowledge_embedding_points where embedding_id=?", String.class, n)));
        // The slice ends with two points: the inserted one and one created by the tag call.
        assertEquals(2, jdbc.queryForObject("select count(*) from ejc_ai_knowledge_embedding_points where embedding_id=?", Integer.class, n));
    }

    @Test
    void filesAndDelete() {
        JSONArray files = ok(post("/smartBill/queryFileList", List.of(List.of(9001), List.of(9002)))).getJSONArray("data");
        // File ids are sorted because the answer's order is not fixed.
        assertEquals(List.of(7001L, 7002L, 7003L), files.stream().map(f -> ((JSONObject) f).getLong("id")).sorted().toList());

        long id = IdWorker.getId();
        save(Map.of("id", id, "imageUrl", "http://127.0.0.1/r.jpg", "billCode", "D" + id,
                "smartReceiveDetailList", List.of(Map.of("materialName", "砂"))));
        // The batch holds 8888 alongside the new bill. The call answers with code 1 and a message
        // naming 8888, and the next line shows the new bill was not deleted either.
        JSONObject quoted = post("/smartBill/delete", List.of(Map.of("id", 8888), Map.of("id", id)));
        assertEquals(1, quoted.getIntValue("code"));
        assertTrue(quoted.getString("msg").startsWith("删除失败！单据【8888】已被"), quoted::toJSONString);
        assertEquals(id, detail(id).getLong("id"));
        ok(post("/smartBill/delete", List.of(Map.of("id", id))));
        assertNull(ok(get("/smartBill/queryDetail?id=" + id)).get("data"));
        // Deleting the bill also removes its detail rows, checked in the table.
        assertEquals(0, jdbc.queryForObject("select count(*) from ejc_ai_smart_bill_detail where pid=?", Integer.class, id));
    }
}
