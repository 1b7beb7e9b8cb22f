/*
 * Runs receipt recognition end to end over HTTP. Each test saves a bill with an image URL, polls
 * the bill until identifyState leaves 0, then checks its header fields and its sorted detail rows
 * against RECOGNIZED. Before the first test, the tenant's material knowledge is initialised and
 * synced once, and the resource stub is marked paid only while the sync request runs. Further
 * tests repeat the sync, check that a failed reading keeps hand-entered rows, check that
 * reIdentify replaces them, and read the catalogue with aiEnvModel switched to "standalone".
 */
package com.lorlalio.foundation.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.smart.util.SmartBillUtil;
import com.lorlalio.stubs.MaterialApiStub;
import com.lorlalio.stubs.ResourceApiStub;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** Receipts read by the vision model (stand-in rules) and matched to the catalogue. */
class SmartReceiveRecognitionTest extends AiTestBase {

    /** ocrName|num|price|money|sourceType|materialId|code|name|spec|unit|typeId|typeName|matchState of the receipt- rule. */
    static final List<String> RECOGNIZED = List.of(
            "不锈钢合页|20|3|60|自动识别|null|null|不锈钢合页|4寸|个|null|null|0",
            "水泥|30|450|13500|自动识别|1001004|WZ-SN-0001|水泥|P.O 42.5|吨|2002|水泥|1",
            "螺纹钢|1200|4.5|5400|自动识别|1001001|WZ-GC-0001|螺纹钢|HRB400 Φ12|吨|2001|钢材|1");

    /**
     * The field is static so the flag outlives the fresh instance JUnit makes for each test
     * method, which keeps init and sync to one run per class load.
     */
    private static boolean synced;

    @Autowired
    ResourceApiStub resourceApi;
    @Autowired
    SmartBillUtil smartBillUtil;

    @BeforeEach
    void syncTenantMaterialKnowledge() {
        if (synced) {
            return;
        }
        // If init does not answer code 0, the assertion throws before synced is set, so the next
        // test tries the whole setup again.
        assertEquals(0, get("/knowledgeItem/initTenantMaterialKnowledge?tenantId=" + TENANT).getIntValue("code"));
        sync();
        synced = true;
    }

    private void sync() {
        MaterialApiStub.resetTaken();
        // The paid flag covers only the sync request, and the finally block turns it off again
        // even when the assertion fails, so later requests see the unpaid stub.
        resourceApi.setPaid(true);
        try {
            JSONObject answer = get("/knowledgeItem/syncTenantMaterialKnowledge?tenantId=" + TENANT);
            assertEquals(0, answer.getIntValue("code"), answer::toJSONString);
        } finally {
            resourceApi.setPaid(false);
        }
    }

    private long save(Map<String, Object> bill) {
        JSONObject answer = post("/smartBill/saveOrUpdate", bill);
        assertEquals(0, answer.getIntValue("code"), answer::toJSONString);
        // The id of the saved bill is read from the answer's data.
        return answer.getJSONObject("data").getLong("id");
    }

    /** The bill once its recognition has ended (identifyState no longer 0). */
    private JSONObject recognized(long id) throws InterruptedException {
        // The loop polls every 300 ms for up to 60 s. The sleep is the loop's update step, so the
        // first query is made at once and a bill that is already done returns without waiting.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            JSONObject bill = get("/smartBill/queryDetail?id=" + id).getJSONObject("data");
            if (bill.getIntValue("identifyState") != 0) {
                return bill;
            }
        }
        // Reaching the deadline fails the test, and the message names the bill id.
        throw new AssertionError("bill " + id + " still 识别中");
    }

    private static String plain(BigDecimal value) {
        // stripTrailingZeros and toPlainString make 4.50 and 4.5 print alike, and 13500.00 print
        // as "13500" rather than in exponent form. A null value prints as "null", matching
        // RECOGNIZED.
        return value == null ? "null" : value.stripTrailingZeros().toPlainString();
    }

    private static List<String> rows(JSONObject bill) {
        // Each detail becomes one string with its fields in RECOGNIZED's order. Long and Integer
        // values are joined through "" so a null prints as "null". The rows are sorted so the
        // server's row order does not matter; RECOGNIZED is written in that sorted order (不, 水,
        // 螺).
        return bill.getJSONArray("smartReceiveDetailList").stream().map(JSONObject.class::cast)
                .map(d -> String.join("|", d.getString("ocrName"), plain(d.getBigDecimal("num")), plain(d.getBigDecimal("price")),
                        plain(d.getBigDecimal("money")), d.getString("sourceType"), "" + d.getLong("materialId"), d.getString("materialCode"),
                        d.getString("materialName"), d.getString("spec"), d.getString("unit"), "" + d.getLong("materialTypeId"),
                        d.getString("materialTypeName"), "" + d.getInteger("matchState")))
                .sorted().toList();
    }

    private static void assertRecognized(JSONObject bill) {
        // Comparing the two states as one pair puts both values in a single failure message, along
        // with the whole bill.
        assertEquals(List.of(1, 0), List.of(bill.getIntValue("identifyState"), bill.getIntValue("instoreState")), bill::toJSONString);
        assertEquals(List.of("华东建材有限公司", "城建三公司项目部", "沪A12345", "2026-12-01", "送货单号SH001", "螺纹钢、水泥、不锈钢合页"),
                List.of(bill.getString("shipper"), bill.getString("recipient"), bill.getString("carNum"), bill.getString("sendDate"),
                        bill.getString("otherInfo"), bill.getString("materialNames")));
        // The markdown table shows the quantity as 1,200 with a thousands separator, while the
        // detail row holds 1200.
        assertTrue(bill.getString("markdownInfo").contains("| 螺纹钢 | HRB400 Φ12 | 1,200 | 4.5 |"), bill::toJSONString);
        assertEquals(RECOGNIZED, rows(bill));
    }

    @Test
    void newReceiptIsReadAndMatched() throws Exception {
        // nanoTime keeps every image URL unique, so no two tests save the same receipt.
        assertRecognized(recognized(save(Map.of("imageUrl", "http://files.local/receipt-" + System.nanoTime() + ".jpg"))));
    }

    @Test
    void secondSyncKeepsRowsMatched() throws Exception {
        // This sync runs on top of the one done in setup, and the rows must still come back
        // matched.
        sync();
        assertRecognized(recognized(save(Map.of("imageUrl", "http://files.local/receipt-" + System.nanoTime() + ".jpg"))));
    }

    @Test
    void answerWithoutJsonKeepsRowsAndReIdentifyReplacesThem() throws Exception {
        long n = System.nanoTime();
        // The "receipt-bad-" URL together with one hand-entered row is expected to end in
        // identifyState 2 with that row untouched.
        long id = save(Map.of("imageUrl", "http://files.local/receipt-bad-" + n + ".jpg",
                "smartReceiveDetailList", List.of(Map.of("materialName", "手工" + n))));
        JSONObject failed = recognized(id);
        assertEquals(2, failed.getIntValue("identifyState"));
        List<Object> kept = failed.getJSONArray("smartReceiveDetailList");
        assertEquals(1, kept.size());
        assertEquals("手工" + n, ((JSONObject) kept.get(0)).getString("materialName"));

        // reIdentify with a normal receipt URL must store the new URL. Because assertRecognized
        // compares the full row list, the hand-entered row must also be gone.
        String url = "http://files.local/receipt-" + n + ".jpg";
        JSONObject answer = post("/smartBill/reIdentify", Map.of("id", id, "imageUrl", url));
        assertEquals(0, answer.getIntValue("code"), answer::toJSONString);
        JSONObject again = recognized(id);
        assertEquals(url, again.getString("imageUrl"));
        assertRecognized(again);
    }

    @Test
    void answerWithoutRowsFailsTheReceipt() throws Exception {
        // The "receipt-empty-" URL is also expected to end in state 2 and keep its single row.
        long id = save(Map.of("imageUrl", "http://files.local/receipt-empty-" + System.nanoTime() + ".jpg",
                "smartReceiveDetailList", List.of(Map.of("materialName", "手工"))));
        JSONObject failed = recognized(id);
        assertEquals(2, failed.getIntValue("identifyState"));
        assertEquals(1, failed.getJSONArray("smartReceiveDetailList").size());
    }

    @Test
    void catalogueReadOverHttpOutsideEjc() throws Exception {
        // The original aiEnvModel is saved first and put back in finally, so later tests run with
        // the usual setting whatever this test does.
        Object model = ReflectionTestUtils.getField(smartBillUtil, "aiEnvModel");
        ReflectionTestUtils.setField(smartBillUtil, "aiEnvModel", "standalone");
        try {
            assertRecognized(recognized(save(Map.of("imageUrl", "http://files.local/receipt-" + System.nanoTime() + ".jpg"))));
        } finally {
            ReflectionTestUtils.setField(smartBillUtil, "aiEnvModel", model);
        }
    }
}
