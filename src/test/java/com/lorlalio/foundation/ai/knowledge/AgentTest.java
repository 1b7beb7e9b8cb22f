/*
 * Tests agent chat both through IAgentService and through the HTTP endpoints that answer with it:
 * material recognition, audit content parsing and auditing. A test first builds a category whose
 * audit items come from the given properties, then starts a parse of a generated docx. It then
 * polls queryDetail until loadingFinished reaches the wanted state. Auditing is posted only after
 * the parse is seen at state 1, and its results are read once the state reaches 3. The tenant set
 * on the thread for the knowledge test is reset in a finally block so it does not reach later
 * tests on that thread.
 */
package com.lorlalio.foundation.ai.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.api.param.ChatParam;
import com.lorlalio.foundation.ai.bean.AuditItemCategoryEntity;
import com.lorlalio.foundation.ai.service.IAgentService;
import com.lorlalio.foundation.ai.service.IAuditItemCategoryService;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.response.CommonResponse;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** IAgentService.chatWithAgentByApi and its callers: /ai/material/recognize, audititem/content/parse and audit. */
class AgentTest extends KnowledgeTestBase {

    @Autowired
    IAgentService agentService;
    @Autowired
    IAuditItemCategoryService categoryService;

    /**
     * Leaves knowledgeType unset. The knowledge test relies on this to compare an answer without
     * tenant knowledge against one with it.
     */
    private static ChatParam ask(String agentCode, String text) {
        ChatParam param = new ChatParam();
        param.setAgentCode(agentCode);
        param.setReqText(text);
        return param;
    }

    /** A category with one audit item per property, each with a value of level 高. */
    private long category(String... properties) {
        // The nanoTime suffix keeps each category code unique across tests and runs.
        AuditItemCategoryEntity category = new AuditItemCategoryEntity();
        category.setCategoryCode("AG" + System.nanoTime());
        category.setCategoryName("合同");
        // Saved before the loop because each audit item needs the generated category id.
        categoryService.save(category);
        for (int i = 0; i < properties.length; i++) {
            // Sequence starts at 1 and follows argument order, which is the order the parsed
            // details are asserted in. Each item gets one value whose level is 高, and the audit
            // test expects that level back as the risk level. With no properties no item is saved,
            // which is how the refusal at the end of the error-path test is reached.
            ok(post("/audititem/saveOrUpdate", Map.of("categoryId", category.getId(), "auditItemName", properties[i] + "信息",
                    "auditItemProperty", properties[i], "sequence", i + 1,
                    "auditItemValueList", List.of(Map.of("itemValue", properties[i] + "须有营业执照", "itemLevel", "高")))));
        }
        return category.getId();
    }

    private JSONObject parse(long categoryId, Path docx) throws IOException {
        // The file is handed over as an HTTP URL from httpUrl, unlike insert, which passes a file:
        // URL. The file name is fixed whatever the temp file is called.
        return post("/audititem/content/parse", Map.of("categoryId", categoryId, "fileName", "合同.docx", "fileUrl", httpUrl(docx)));
    }

    /** queryDetail once loadingFinished has reached the state. */
    private JSONObject until(long id, int state) throws InterruptedException {
        // Polls at most 300 times, 100 ms apart, so a state that never arrives fails after about
        // 30 seconds instead of hanging.
        for (int i = 0; i < 300; i++) {
            JSONObject detail = ok(get("/audititem/content/queryDetail?id=" + id)).getJSONObject("data");
            // getIntValue reads a missing loadingFinished as 0.
            if (detail.getIntValue("loadingFinished") == state) {
                return detail;
            }
            Thread.sleep(100);
        }
        // fail throws, and its generic return type lets it stand as the return value.
        return fail("loadingFinished never " + state);
    }

    private static List<Object> of(JSONArray details, String field) {
        // Keeps element order and puts null where the field is absent. Stream.toList accepts
        // nulls, which the Arrays.asList(null, null) check relies on.
        return details.stream().map(d -> ((JSONObject) d).get(field)).toList();
    }

    @Test
    void recognizeAnswersTheItemsWithJson() {
        // r2 is meant to be unrecognizable, so only r1 should come back.
        JSONArray found = ok(post("/ai/material/recognize", List.of(Map.of("id", "r1", "itemName", "螺纹钢", "itemDesc", "HRB400"),
                Map.of("id", "r2", "itemName", "无法识别的项目", "itemDesc", "x")))).getJSONArray("data");
        assertEquals(1, found.size());
        JSONObject material = found.getJSONObject(0);
        assertEquals("r1", material.getString("id"));
        assertEquals("螺纹钢", material.getJSONObject("category").getString("categoryName"));
        assertEquals("HRB400", material.getJSONArray("matchProperties").getJSONObject(0).getString("propertyValue"));
        // The extended property joins the name and the description: 螺纹钢 + HRB400 gives 螺纹钢HRB400.
        assertEquals("螺纹钢HRB400", material.getJSONArray("extProperties").getJSONObject(0).getString("propertyValue"));
        // an answer without the category object still gives its item, and the others
        JSONArray mixed = ok(post("/ai/material/recognize", List.of(Map.of("id", "r1", "itemName", "螺纹钢", "itemDesc", "HRB400"),
                Map.of("id", "r3", "itemName", "未分类项目", "itemDesc", "x")))).getJSONArray("data");
        // Sorted because the order of the answer is not part of the contract.
        assertEquals(List.of("r1", "r3"), of(mixed, "id").stream().sorted().toList());

        // Sent as a raw empty array and not wrapped in ok, since this answer is an error carrying
        // only its message.
        assertEquals("参数为空!", msg(post("/ai/material/recognize", "[]")));
    }

    @Test
    void parseThenAuditFillsDetailsAndRisks() throws Exception {
        long categoryId = category("甲方", "乙方");
        // The two lines supply 甲方 and 乙方, matching the two properties in sequence order.
        long id = ok(parse(categoryId, docx("采购合同", "甲方：华东建材有限公司", "乙方：城建三公司"))).getJSONObject("data").getLongValue("id");
        JSONArray details = until(id, 1).getJSONArray("detailList");
        assertEquals(List.of("华东建材有限公司", "城建三公司"), of(details, "itemContent"));

        // Audit is posted only after the parse has reached state 1; state 3 marks the audit as
        // done.
        ok(post("/audititem/content/audit", Map.of("auditContentId", id)));
        details = until(id, 3).getJSONArray("detailList");
        for (Object detail : details) {
            JSONArray results = ((JSONObject) detail).getJSONArray("auditResultList");
            // Each detail has exactly one result. Its level comes from the item value, and its
            // risk type is the detail's content followed by 未经核验.
            assertEquals(List.of("高"), of(results, "riskLevel"));
            assertEquals(List.of(((JSONObject) detail).getString("itemContent") + " 未经核验"), of(results, "riskType"));
        }
    }

    @Test
    void unknownAgentOrNoAnswerTakesTheErrorPath() throws Exception {
        // The nanoTime suffix guarantees an agent code that exists nowhere.
        CommonResponse<String> answer = agentService.chatWithAgentByApi(ask("NoSuchAgent" + System.nanoTime(), "ping"));
        assertFalse(answer.isSuccess());
        assertEquals("找不到对应的智能体", answer.getMsg());

        // no 甲方/乙方 in the document: the agent answers nothing, the details stay empty, the parse still ends
        long id = ok(parse(category("甲方", "乙方"), docx("本合同无当事人信息。"))).getJSONObject("data").getLongValue("id");
        // Two properties still give two details, each without itemContent, and the parse still
        // reaches state 1.
        assertEquals(Arrays.asList(null, null), of(until(id, 1).getJSONArray("detailList"), "itemContent"));

        // A category with no properties has no audit items, so the parse is refused with this
        // message.
        assertEquals("未找到对应的审核项, 请先进行定义!", msg(parse(category(), docx("甲方：甲"))));
    }

    @Test
    void knowledgeOfTheTenantComesBeforeTheRequest() throws Exception {
        // The base code is the type followed by _ and the tenant. The request carries only the
        // type, so the tenant on the thread has to complete the code.
        String type = "KA" + System.nanoTime();
        insert(base(type + "_" + TENANT).getId(), txt("盾构机刀盘每周检修一次。"));
        ChatParam param = ask("Yql_ChatExcel", "知识回显：盾构机刀盘检修");
        InvocationInfoProxy.setTenantid(TENANT);
        try {
            // Without a knowledge type the data is an empty string. With the type set, the
            // inserted text is answered verbatim.
            assertEquals("", agentService.chatWithAgentByApi(param).getData());
            param.setKnowledgeType(type);
            assertEquals("盾构机刀盘每周检修一次。", agentService.chatWithAgentByApi(param).getData());
        } finally {
            InvocationInfoProxy.reset();
        }
    }
}
