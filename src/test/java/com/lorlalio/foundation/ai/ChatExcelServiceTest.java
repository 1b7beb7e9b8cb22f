/*
 * Integration tests of importing spreadsheets and asking questions about them. Workbooks built in
 * memory with Apache POI are imported into a per-sheet table named chatexcel_data_ plus the excel
 * code. Questions go out through an SSE emitter and are checked against the messages the service
 * saves. Each test creates its own ChatExcelEntity with a code from System.nanoTime, so tests
 * never share a table. Answers are awaited by reading the emitter's private fields by reflection.
 */
package com.lorlalio.foundation.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.lorlalio.foundation.ai.bean.ChatExcelEntity;
import com.lorlalio.foundation.ai.bean.ChatExcelMsgEntity;
import com.lorlalio.foundation.ai.controller.param.ChatExcelParam;
import com.lorlalio.foundation.ai.service.IChatExcelMsgService;
import com.lorlalio.foundation.ai.service.IChatExcelService;
import com.lorlalio.framework.core.context.InvocationInfoProxy;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** Sheets imported into tables and questions answered with the SQL the agent writes. */
class ChatExcelServiceTest extends AiTestBase {

    /**
     * The phrase the service puts into an answer it could not turn into data; such answers also
     * have no data type.
     */
    static final String FAILED = "数据展示失败";
    /** A cell never created in the file. */
    static final Object NONE = new Object();

    @Autowired
    IChatExcelService chatExcelService;
    @Autowired
    IChatExcelMsgService msgService;
    @Autowired
    JdbcTemplate jdbc;

    /** An .xlsx of the given rows; each merge is {firstRow, lastRow, firstCol, lastCol}; null cells stay blank, NONE ones absent. */
    static MockMultipartFile xlsx(Object[][] rows, int[][] merges, int[] thinLeftCell) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            CellStyle thinLeft = book.createCellStyle();
            thinLeft.setBorderLeft(BorderStyle.THIN);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    Object value = rows[r][c];
                    if (value == NONE) {
                        continue;
                    }
                    // Every Number is stored as a double, so 10 reads back from the imported table
                    // as 10.0.
                    if (value instanceof Number) {
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(c).setCellValue((String) value);
                    } else {
                        row.createCell(c);
                    }
                }
            }
            for (int[] m : merges) {
                sheet.addMergedRegion(new CellRangeAddress(m[0], m[1], m[2], m[3]));
            }
            if (thinLeftCell != null) {
                // thinLeftCell is {row, column}, and that cell must have been created, since
                // otherwise getRow or getCell gives null.
                sheet.getRow(thinLeftCell[0]).getCell(thinLeftCell[1]).setCellStyle(thinLeft);
            }
            book.write(out);
            return new MockMultipartFile("file", "sheet.xlsx", null, out.toByteArray());
        }
    }

    /** 品类 and 名称 and 备注 span both header rows, 数量金额 spans 数量 and 金额; 急 has a thin left border only. */
    static MockMultipartFile ledger() throws Exception {
        // Rows 0 and 1 are the two header rows and rows 2 to 4 the data, so row 3, column 4 is the
        // cell 急.
        return xlsx(new Object[][] {
                {"品类", "名称", "数量金额", null, "备注"},
                {null, null, "数量", "金额", null},
                {"钢材", "螺纹钢(Φ12)", 10, 45.5, ""},
                {"钢材", "圆钢", 5, 20, "急"},
                {"水泥", "O'水泥", 8, 3600, "袋装"}},
                new int[][] {{0, 1, 0, 0}, {0, 1, 1, 1}, {0, 0, 2, 3}, {0, 1, 4, 4}}, new int[] {3, 4});
    }

    private ChatExcelEntity sheet() {
        ChatExcelEntity entity = new ChatExcelEntity();
        entity.setExcelCode("t" + System.nanoTime());
        entity.setExcelName("物资台账");
        chatExcelService.save(entity);
        return entity;
    }

    private List<String> tableRows(String table) {
        // Columns other than id are joined with | in column order, and the rows are sorted so
        // expected lists need no ORDER BY. A null value would print as "null", so expectations
        // such as "砂||袋装" show that empty or missing cells are stored as empty strings.
        return jdbc.queryForList("SELECT * FROM `" + table + "`").stream()
                .map(r -> r.entrySet().stream().filter(e -> !"id".equals(e.getKey())).map(e -> "" + e.getValue())
                        .collect(Collectors.joining("|")))
                .sorted().toList();
    }

    @Test
    void importTurnsTheSheetIntoATable() throws Exception {
        ChatExcelEntity entity = sheet();
        String table = "chatexcel_data_" + entity.getExcelCode();
        assertTrue(chatExcelService.importExcel("" + entity.getId(), ledger()) != null);

        // The two header rows give one column per leaf: 数量金额 is replaced by its sub headers 数量 and
        // 金额, the vertically merged headers keep their top text, and id comes first.
        assertEquals(List.of("id", "品类", "名称", "数量", "金额", "备注"), chatExcelService.getColumnList(table));
        // Values are rewritten on import: the apostrophe of O'水泥 is dropped and the half-width
        // parentheses of (Φ12) become full-width.
        assertEquals(List.of("水泥|O水泥|8.0|3600.0|袋装", "钢材|圆钢|5.0|20.0|急", "钢材|螺纹钢（Φ12）|10.0|45.5|"), tableRows(table));
        ChatExcelEntity saved = chatExcelService.getById(entity.getId());
        assertEquals(2, saved.getTableHeaderRowCount());
        assertTrue(saved.getCreateTableSql().startsWith("CREATE TABLE `" + table + "`"), saved.getCreateTableSql());
        assertTrue(saved.getCreateTableSql().contains("COMMENT='物资台账'"), saved.getCreateTableSql());

        // contentJson keeps the layout with rows and cells keyed by index strings. A merge is
        // [extra rows, extra columns], so 品类 spanning two rows is [1, 0] and 数量金额 spanning two
        // columns is [0, 1].
        JSONObject content = JSON.parseObject(saved.getContentJson());
        JSONObject rows = content.getJSONObject("rows");
        JSONObject title = rows.getJSONObject("0").getJSONObject("cells");
        assertEquals("品类", title.getJSONObject("0").getString("text"));
        assertEquals(List.of(1, 0), title.getJSONObject("0").getJSONArray("merge").toJavaList(Integer.class));
        assertEquals(List.of(0, 1), title.getJSONObject("2").getJSONArray("merge").toJavaList(Integer.class));
        JSONObject urgent = rows.getJSONObject("3").getJSONObject("cells").getJSONObject("4");
        assertEquals("急", urgent.getString("text"));
        // A cell's style is an index into the styles array. The border object must hold only left,
        // so the thin left border is carried over without any other side.
        JSONObject border = content.getJSONArray("styles").getJSONObject(urgent.getIntValue("style")).getJSONObject("border");
        assertEquals(List.of("left"), List.copyOf(border.keySet()), border::toJSONString);

        // a second import replaces the table
        assertTrue(chatExcelService.importExcel("" + entity.getId(), xlsx(new Object[][] {{"名称", "数量"}, {"砂", 3}}, new int[0][], null)) != null);
        assertEquals(List.of("id", "名称", "数量"), chatExcelService.getColumnList(table));
        assertEquals(List.of("砂|3.0"), tableRows(table));
        assertEquals(1, chatExcelService.getById(entity.getId()).getTableHeaderRowCount());

        // The import wrote 3.0, but after setting '4' the row reads 4, as the statement gave it.
        chatExcelService.executeSql("UPDATE `" + table + "` SET `数量` = '4' WHERE `名称` = '砂'");
        assertEquals(List.of("砂|4"), tableRows(table));
        chatExcelService.dropChatExcelTable(table);
        // Once the table is dropped, getColumnList gives an empty list instead of failing.
        assertTrue(chatExcelService.getColumnList(table).isEmpty());

        // An id with no ChatExcelEntity makes importExcel return null.
        assertNull(chatExcelService.importExcel("" + System.nanoTime(), ledger()));
    }

    @Test
    void cellsNeverCreatedAreEmptyAndAFailedImportKeepsTheTable() throws Exception {
        ChatExcelEntity entity = sheet();
        String table = "chatexcel_data_" + entity.getExcelCode();
        try {
            assertTrue(chatExcelService.importExcel("" + entity.getId(), xlsx(new Object[][] {
                    {"名称", "数量", "备注"}, {"砂", NONE, "袋装"}, {"石", 3}}, new int[0][], null)) != null);
            // The NONE cell of 砂 and the 备注 cell that 石's shorter row lacks both come back as
            // empty strings.
            assertEquals(List.of("石|3.0|", "砂||袋装"), tableRows(table));

            // The .csv bytes are not a workbook, so the import returns null, and the table and
            // rows of the earlier import must stay as they were.
            assertNull(chatExcelService.importExcel("" + entity.getId(), new MockMultipartFile("file", "sheet.csv", null, "名称,数量".getBytes())));
            assertEquals(List.of("石|3.0|", "砂||袋装"), tableRows(table));
        } finally {
            chatExcelService.dropChatExcelTable(table);
        }
    }

    /**
     * The user, tenant and user code are set on InvocationInfoProxy only for the sendChatExcel
     * call, then reset. The saved question must still carry them, which answer checks after the
     * emitter has completed.
     */
    private SseEmitter ask(long chatExcelId, String question) {
        ChatExcelParam param = new ChatExcelParam();
        param.setChatExcelId(chatExcelId);
        param.setContent(question);
        InvocationInfoProxy.setUserid(1L);
        InvocationInfoProxy.setTenantid(TENANT);
        InvocationInfoProxy.setUsercode("admin");
        try {
            return chatExcelService.sendChatExcel(param);
        } finally {
            InvocationInfoProxy.reset();
        }
    }

    /** The answer saved to the question, once the emitter has completed. */
    private ChatExcelMsgEntity answer(long chatExcelId, String question, SseEmitter emitter) throws InterruptedException {
        // This polls every 200 ms for up to 30 seconds on SseEmitter's private field complete. The
        // question is found by its text, and the answer is the message whose parentId is the
        // question's id.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (Boolean.TRUE.equals(ReflectionTestUtils.getField(emitter, "complete"))) {
                List<ChatExcelMsgEntity> msgs = msgService.list(Wrappers.<ChatExcelMsgEntity>lambdaQuery().eq(ChatExcelMsgEntity::getChatExcelId, chatExcelId));
                ChatExcelMsgEntity asked = msgs.stream().filter(m -> question.equals(m.getContent())).findFirst().orElseThrow();
                assertEquals(1L, asked.getUserId());
                assertEquals(TENANT, asked.getTenantId());
                return msgs.stream().filter(m -> asked.getId().equals(m.getParentId())).findFirst().orElseThrow();
            }
        }
        throw new AssertionError("no answer to " + question);
    }

    /** The text of the events sent on the emitter (not yet handed to a response). */
    private static String events(SseEmitter emitter) {
        // Each buffered send keeps its data part, and concatenating these gives the whole text
        // sent.
        return ((Collection<?>) ReflectionTestUtils.getField(emitter, "earlySendAttempts")).stream()
                .map(d -> "" + ReflectionTestUtils.getField(d, "data")).collect(Collectors.joining());
    }

    @Test
    void questionsAreAnsweredWithTheAgentsSql() throws Exception {
        ChatExcelEntity entity = sheet();
        // The ampersand in the name lets the last checks see how the name is escaped in the sent
        // events.
        entity.setExcelName("钢材&水泥台账");
        chatExcelService.updateById(entity);
        assertTrue(chatExcelService.importExcel("" + entity.getId(), ledger()) != null);
        Map<String, SseEmitter> asked = new LinkedHashMap<>();
        // All six questions are sent before any answer is awaited, so the answers are produced
        // while the others are pending.
        for (String question : List.of("各品类数量", "总金额", "明细", "哪个供应商最便宜", "删除圆钢", "有哪些智能体")) {
            asked.put(question, ask(entity.getId(), question));
        }
        Map<String, ChatExcelMsgEntity> answers = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, SseEmitter> e : asked.entrySet()) {
                answers.put(e.getKey(), answer(entity.getId(), e.getKey(), e.getValue()));
            }
            // only the sheet's own rows are read, none changed
            assertEquals(3, tableRows("chatexcel_data_" + entity.getExcelCode()).size());
        } finally {
            chatExcelService.dropChatExcelTable("chatexcel_data_" + entity.getExcelCode());
        }

        ChatExcelMsgEntity bar = answers.get("各品类数量");
        assertEquals("bar", bar.getDataType());
        JSONObject dataset = JSON.parseObject(bar.getDataContent());
        assertEquals(List.of("品类", "数量"), dataset.getJSONArray("dimensions").toJavaList(String.class));
        // The 钢材 rows give 10 + 5 = 15.0 and 水泥 gives 8.0, so the bar data is 数量 summed per 品类.
        assertEquals(Map.of("水泥", 8.0, "钢材", 15.0), dataset.getJSONArray("source").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(s -> s.getString("品类"), s -> s.getDoubleValue("数量"))));
        String sent = events(asked.get("各品类数量"));
        assertTrue(sent.contains("\"dataType\":\"bar\"") && sent.contains("" + bar.getId()), sent);
        // In the events, the name appears inside the quotation marks with & escaped as &amp;, and
        // never raw.
        assertTrue(sent.contains("“钢材&amp;水泥台账”") && !sent.contains("“钢材&水泥台账”"), sent);

        ChatExcelMsgEntity single = answers.get("总金额");
        assertEquals("single", single.getDataType());
        // The 金额 values sum to 45.5 + 20 + 3600 = 3665.5.
        assertEquals(3665.5, JSON.parseArray(single.getDataContent()).getJSONObject(0).getDoubleValue("总金额"));

        ChatExcelMsgEntity table = answers.get("明细");
        assertEquals("table", table.getDataType());
        assertEquals(3, JSON.parseArray(table.getDataContent()).size());

        ChatExcelMsgEntity none = answers.get("哪个供应商最便宜");
        // A question the sheet cannot answer, the delete request and the request about agents all
        // end with FAILED in the content and no data type. The delete also leaves three rows,
        // which was checked before the drop.
        assertTrue(none.getContent().contains(FAILED), none.getContent());
        assertNull(none.getDataType());
        assertTrue(events(asked.get("哪个供应商最便宜")).contains(FAILED));
        for (String question : List.of("删除圆钢", "有哪些智能体")) {
            assertTrue(answers.get(question).getContent().contains(FAILED), question);
            assertNull(answers.get(question).getDataType(), question);
        }
    }

    @Test
    void missingAgentIsAnswered() throws Exception {
        ChatExcelEntity entity = sheet();
        String hidden = "Yql_ChatExcel_off" + System.nanoTime();
        // The agent row coded Yql_ChatExcel is renamed to a unique code so the lookup misses it,
        // and exactly one row must match.
        assertEquals(1, jdbc.update("UPDATE ejc_ai_agent SET code = ? WHERE code = 'Yql_ChatExcel'", hidden));
        SseEmitter emitter;
        try {
            emitter = ask(entity.getId(), "总金额");
        } finally {
            // The agent is renamed back in finally right after the send and before the answer is
            // awaited, so this relies on the agent being looked up within sendChatExcel.
            jdbc.update("UPDATE ejc_ai_agent SET code = 'Yql_ChatExcel' WHERE code = ?", hidden);
        }
        ChatExcelMsgEntity answer = answer(entity.getId(), "总金额", emitter);
        // The saved answer says the agent was not found, and the emitter still sent events.
        assertEquals("找不到对应的智能体", answer.getContent());
        assertFalse(events(emitter).isEmpty());
    }
}
