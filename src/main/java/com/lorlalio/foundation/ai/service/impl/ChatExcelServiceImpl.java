/*
 * Turns the first sheet of an uploaded .xlsx workbook into a MySQL table for one spreadsheet, plus
 * a JSON layout of its cells, merges and styles, and then answers questions about that table over
 * server-sent events. importExcel reads each row through toMergedResult and parseCell and writes
 * the values into a staging table. That table replaces the data table only after every INSERT
 * succeeds; the layout JSON, the CREATE TABLE text and the header row count are then stored on the
 * ChatExcelEntity. sendChatExcel later passes that stored CREATE TABLE text to an agent, so an
 * import has to finish before questions can be answered. One thread waits on the agent call while
 * another streams status events, checks that the returned SQL is a SELECT reading only this
 * spreadsheet's table, runs it and picks a single, bar or table display. Both methods derive the
 * table name from the entity's excel code.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.api.param.ChatParam;
import com.lorlalio.foundation.ai.bean.AgentEntity;
import com.lorlalio.foundation.ai.bean.ChatExcelEntity;
import com.lorlalio.foundation.ai.bean.ChatExcelMsgEntity;
import com.lorlalio.foundation.ai.bean.MergedResult;
import com.lorlalio.foundation.ai.controller.param.ChatExcelParam;
import com.lorlalio.foundation.ai.mapper.ChatExcelMapper;
import com.lorlalio.foundation.ai.service.IAgentService;
import com.lorlalio.foundation.ai.service.IChatExcelMsgService;
import com.lorlalio.foundation.ai.service.IChatExcelService;
import com.lorlalio.foundation.ai.sse.helper.SSEEmitterHelper;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;
import com.lorlalio.support.idworker.util.IdWorker;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.springframework.web.util.HtmlUtils;

@Service("chatExcelService")
public class ChatExcelServiceImpl extends BaseServiceImpl<ChatExcelMapper, ChatExcelEntity> implements IChatExcelService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Used for entity reads and updates and also to run the DDL, INSERT, RENAME and SELECT
     * statements built here as raw SQL text.
     */
    @Autowired
    private ChatExcelMapper chatExcelMapper;

    @Autowired
    private IAgentService agentService;

    @Autowired
    private IChatExcelMsgService chatExcelMsgService;

    /**
     * Only ever writes RESP_ANSWER keys with a 30-minute expiry in this class.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Sends each status step of an answer as one event on the emitter.
     */
    @Autowired
    private SSEEmitterHelper sseEmitterHelper;

    /**
     * 导入ExcelChat表格
     * @param chatExcelId
     * @param file
     * @return
     */
    @Override
    public Map<String, Object> importExcel(String chatExcelId, MultipartFile file) {
        // Every failure in this block, including the BusinessException for a missing entity, is
        // caught below, logged and turned into a null return, so callers get null rather than an
        // exception.
        try {
            ChatExcelEntity chatExcelEntity = chatExcelMapper.selectById(chatExcelId);
            if (chatExcelEntity == null) {
                throw new BusinessException("ChatExcelId在数据库不存在!");
            }

            // sendChatExcel rebuilds this same name to validate and run queries, so both places
            // must keep the same prefix.
            String dataTableName = "chatexcel_data_" + chatExcelEntity.getExcelCode();
            //先导入临时表，成功后再替换原表，导入失败时原表数据仍在
            String importTableName = dataTableName + "_import";
            // Dropping the staging table first clears one left behind by an earlier import that
            // failed after creating it.
            this.dropChatExcelTable(importTableName);

            // The DDL is built with the final table name because this text is stored on the entity
            // and later shown to the agent; only the copy that is executed swaps in the staging
            // name.
            StringBuilder createTableSql = new StringBuilder("CREATE TABLE `").append(dataTableName)
                    .append("` ( `id` bigint(20) NOT NULL COMMENT '主键ID', ");

            InputStream inputStream = file.getInputStream();
            // XSSFWorkbook reads only the .xlsx format, and parseCell casts cells to XSSFCell,
            // which relies on this; only sheet 0 is imported.
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
            Sheet sheetAt = xssfWorkbook.getSheetAt(0);
            // resultMap holds 'rows' and 'styles', rowMap is keyed by row number and styleMap by
            // style index; all three compare keys by reference rather than by equals.
            Map<String, Object> resultMap = new IdentityHashMap<>();
            Map<String, Object> styleMap = new IdentityHashMap<>();
            Map<String, Object> rowMap = new IdentityHashMap<>();
            // Count of styled cells so far: each styled cell takes the next value starting at 1,
            // used both as its styleMap key and as its 'style' reference.
            int index = 0;
            Iterator<Row> rows = sheetAt.iterator();
            // Row 0 always starts as a header row. A later row becomes a header row when one of
            // its blank cells lies inside a merged region, so a merged title stacked over
            // sub-headers counts as several header rows.
            boolean isTableHeader = true;
            boolean isInitColumnList = false;
            //表头列名集合
            List<String> headerColumn = new ArrayList<>();
            //所有数据集合
            List<List<String>> allDataList = new ArrayList<>();
            // Column count of the most recent header row; data rows are padded or cut to this
            // width.
            int rowCellCount = 0;
            int tableHeaderRowCount = 0;
            while (rows.hasNext()) {
                Row row = rows.next();
                int rowNumber = row.getRowNum();
                // The flag is reset only here, at the start of each row after the first, so a
                // header decision made partway through a row holds for the rest of that row.
                if (rowNumber > 0) {
                    isTableHeader = false;
                }
                //当前行数据
                List<String> columnDataList = new ArrayList<>();
                Map<String, Object> cellsMap = new IdentityHashMap<>();
                Map<String, Object> columnMap = new IdentityHashMap<>();
                int cellIndex = 0;
                // POI's row iterator yields only cells that exist in the file, so gaps between
                // them must be filled by hand for data rows.
                Iterator<Cell> cellIterator = row.iterator();
                while (cellIterator.hasNext()) {
                    Cell cell = cellIterator.next();
                    //数据行中未创建的单元格按空值补齐，表头以外的列不取
                    while (!isTableHeader && cellIndex < Math.min(cell.getColumnIndex(), rowCellCount)) {
                        columnDataList.add("");
                        cellIndex++;
                    }
                    // A data cell beyond the header width, reached after padding, is dropped
                    // together with the rest of the row.
                    if (!isTableHeader && cellIndex >= rowCellCount) {
                        break;
                    }
                    // The layout entry for one cell: 'text' keeps the unaltered display value,
                    // 'merge' the span and 'style' the styleMap index.
                    Map<String, Object> cellMap = new IdentityHashMap<>();
                    MergedResult mergedResult = null;
                    if (cell.getCellType() != CellType.BLANK) {
                        switch (cell.getCellType()) {
                            case STRING:
                                // The raw text goes to the layout JSON, while the copy in
                                // columnDataList is altered for the INSERT, which wraps every
                                // value in single quotes.
                                String cellValue = cell.getRichStringCellValue().toString();
                                cellMap.put("text",cellValue);
                                if (StringUtils.isNotBlank(cellValue)) {
                                    // Half-width brackets, commas and semicolons become
                                    // full-width, and quotes and backslashes are removed, so none
                                    // of them appears inside the quoted INSERT literal. Text over
                                    // 250 characters is cut to fit the VARCHAR(255) column.
                                    // Example: it's (a),b becomes its （a），b.
                                    cellValue = cellValue.replace("(", "（");
                                    cellValue = cellValue.replace(")", "）");
                                    cellValue = cellValue.replace("'", "");
                                    cellValue = cellValue.replace("\"", "");
                                    cellValue = cellValue.replace(",", "，");
                                    cellValue = cellValue.replace(";", "；");
                                    cellValue = cellValue.replace("\\", "");
                                    if (cellValue.length() > 250) {
                                        columnDataList.add(cellValue.substring(0, 250));
                                    } else {
                                        columnDataList.add(cellValue);
                                    }
                                } else {
                                    columnDataList.add("");
                                }
                                break;
                            case NUMERIC:
                                // The display format chosen in the sheet decides the pattern: if
                                // its formatted text contains a colon, the full date and time are
                                // kept; otherwise only yyyy-MM-dd is written and any time part is
                                // dropped.
                                if (DateUtil.isCellDateFormatted(cell)) {
                                    DataFormatter formatter = new DataFormatter();
                                    String formattedDate = formatter.formatCellValue(cell);
                                    if (formattedDate.contains(":")) {
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String numCellValue = simpleDateFormat.format(DateUtil.getJavaDate(cell.getNumericCellValue()));
                                        cellMap.put("text",numCellValue);
                                        columnDataList.add(numCellValue);
                                    } else {
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        String numCellValue = simpleDateFormat.format(DateUtil.getJavaDate(cell.getNumericCellValue()));
                                        cellMap.put("text",numCellValue);
                                        columnDataList.add(numCellValue);
                                    }
                                } else {
                                    // BigDecimal.valueOf goes through Double.toString, so a whole
                                    // number stored as 3 is written as 3.0, while 12.5 stays 12.5.
                                    BigDecimal bigDecimal = BigDecimal.valueOf(cell.getNumericCellValue());
                                    cellMap.put("text",bigDecimal.toString());
                                    columnDataList.add(bigDecimal + "");
                                }
                                break;
                            case BOOLEAN:
                                // The layout receives a Boolean object, while the data row
                                // receives the text true or false.
                                cellMap.put("text", cell.getBooleanCellValue());
                                columnDataList.add(cell.getBooleanCellValue() + "");
                                break;
                            // Formula, error and other types land here: they add an empty value
                            // and no 'text' entry, but still get merge and style data below.
                            default:
                                columnDataList.add("");
                                break;
                        }
                        //判断单元格合并情况
                        int columnIndex = cell.getColumnIndex();
                        // merges holds the extra rows and columns the region spans, so a region
                        // from A1 to C2 gives [1, 2]. Every non-blank cell inside a region records
                        // the whole span, not only the top-left cell.
                        mergedResult = toMergedResult(sheetAt, rowNumber, columnIndex);
                        if (mergedResult.isMerged()) {
                            int[] merges = new int[2];
                            merges[0] = mergedResult.getEndRow() - mergedResult.getStartRow();
                            merges[1] = mergedResult.getEndCol() - mergedResult.getStartCol();
                            cellMap.put("merge", merges);
                        }
                        // Each non-blank cell gets its own style entry, even when it matches an
                        // earlier cell's style, so styleMap grows by one for every styled cell.
                        Map<String, Object> mergeCell = this.parseCell(cell, mergedResult.isMerged());
                        index += 1;
                        styleMap.put(String.valueOf(index), mergeCell);
                        cellMap.put("style", index);
                        columnMap.put(String.valueOf(columnIndex), cellMap);
                    } else {
                        // A blank cell still takes a data position so that later values stay under
                        // the right column.
                        columnDataList.add("");
                        int columnIndex = cell.getColumnIndex();
                        mergedResult = toMergedResult(sheetAt, rowNumber, columnIndex);
                        if (mergedResult.isMerged()) {
                            // A blank cell inside a merged region switches the current row to
                            // header handling: from here on the row is neither padded nor capped,
                            // and it is counted as a header row.
                            isTableHeader = true;
                            int[] merges = new int[2];
                            merges[0] = mergedResult.getEndRow() - mergedResult.getStartRow();
                            merges[1] = mergedResult.getEndCol() - mergedResult.getStartCol();
                            cellMap.put("merge", merges);
                        }
                        //处理空单元格
                        if (!mergedResult.isMerged()) {
                            Map<String, Object> mergeCell = this.parseCell(cell, mergedResult.isMerged());
                            index += 1;
                            styleMap.put(String.valueOf(index), mergeCell);
                            cellMap.put("style", index);
                            columnMap.put(String.valueOf(columnIndex), cellMap);
                        }
                    }
                    // cellIndex counts data columns only; header rows never increase it, so the
                    // width checks never stop a header row early.
                    if (!isTableHeader) {
                        cellIndex++;
                    }
                    //提取完所有列，不再遍历列（处理空单元格）
                    if (!isTableHeader && cellIndex >= rowCellCount) {
                        cellIndex = 0;
                        break;
                    }
                    // 'styles' is registered only when a cell runs through to the end of the loop
                    // body. A sheet with no such cell leaves it out, the styles lookup after the
                    // loops then fails, and the method returns null through the catch.
                    resultMap.put("styles", styleMap);
                }
                cellsMap.put("cells", columnMap);
                // Row heights under 30 points are raised to 30 in the layout.
                cellsMap.put("height", row.getHeightInPoints() > 30 ? row.getHeightInPoints() : 30);
                rowMap.put(String.valueOf(rowNumber), cellsMap);
                resultMap.put("rows", rowMap);
                if (isTableHeader) {
                    //统计表头行数
                    tableHeaderRowCount++;
                    // The first header row sets the column names. Each later header row overwrites
                    // the name at the same position only where its own text is non-blank. Example:
                    // headers ['Region', 'Sales'], then a second header row ['', 'Q1'] whose blank
                    // cell lies in a region merged down from Region, give Region and Q1.
                    if (!columnDataList.isEmpty()) {
                        rowCellCount = columnDataList.size();
                        for (int i = 0; i < columnDataList.size(); i++) {
                            if (!isInitColumnList) {
                                headerColumn.add(columnDataList.get(i));
                            } else {
                                if (StringUtils.isNotBlank(columnDataList.get(i))) {
                                    headerColumn.set(i, columnDataList.get(i));
                                }
                            }
                        }
                    }
                    if (!isInitColumnList) {
                        isInitColumnList = true;
                    }
                } else {
                    //末尾未创建的单元格按空值补齐
                    while (columnDataList.size() < rowCellCount) {
                        columnDataList.add("");
                    }
                    allDataList.add(columnDataList);
                }
            }
            if (!headerColumn.isEmpty()) {
                for (int i = 0; i < headerColumn.size(); i++) {
                    // 列名中的反引号需转义，表名备注中的单引号需转义
                    if (i == headerColumn.size() - 1) {
                        // Each header becomes a VARCHAR(255) column named by its text with
                        // backticks doubled, and the raw text is also the column comment. The last
                        // column closes the statement with the id primary key and uses the
                        // spreadsheet name, with single quotes doubled, as the table comment.
                        createTableSql.append(" `").append(StringUtils.replace(headerColumn.get(i), "`", "``"))
                                .append("` VARCHAR(255) DEFAULT NULL COMMENT '").append(headerColumn.get(i))
                                .append("' , PRIMARY KEY (`id`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8 ROW_FORMAT=COMPACT COMMENT='")
                                .append(StringUtils.replace(chatExcelEntity.getExcelName(), "'", "''")).append("' ");
                    } else {
                        createTableSql.append(" `").append(StringUtils.replace(headerColumn.get(i), "`", "``")).append("` VARCHAR(255) DEFAULT NULL COMMENT '")
                                .append(headerColumn.get(i)).append("', ");
                    }
                }
            }
            // The same DDL runs against the staging table by replacing the first backticked
            // occurrence of the final name.
            chatExcelMapper.executeSql(StringUtils.replaceOnce(createTableSql.toString(), "`" + dataTableName + "`", "`" + importTableName + "`"));
            //所有单元格数据入库
            if (!allDataList.isEmpty()) {
                // Rows are inserted 100 per statement; for example, 250 rows take three statements
                // covering 0–99, 100–199 and 200–249.
                int batchSize = 100;
                //按批次插入100条数据
                for (int i = 0; i < allDataList.size(); i += batchSize) {
                    List<List<String>> subList = allDataList.subList(i, Math.min(i + batchSize, allDataList.size()));
                    // VALUES lists no column names, so each tuple must follow table order: a
                    // generated id first, then one quoted value per header column.
                    StringBuilder insertSql = new StringBuilder("INSERT INTO `").append(importTableName).append("` VALUES ");
                    for (int j = 0; j < subList.size(); j++) {
                        // A row holding fewer values than rowCellCount is left out of the
                        // statement.
                        if (subList.get(j).size() >= rowCellCount) {
                            insertSql.append("(")
                                    .append(IdWorker.getId())
                                    .append(",'").append(StringUtils.join(subList.get(j), "','")).append("'),");
                        }
                    }
                    // Removes the comma after the last tuple.
                    insertSql = new StringBuilder(insertSql.substring(0, insertSql.lastIndexOf(",")));
                    chatExcelMapper.executeSql(insertSql.toString());
                }
            }
            // Styles are turned from a map keyed by index into an array whose position equals the
            // index. Slot 0 holds an empty object, so with three styled cells the array is [{},
            // s1, s2, s3] and 'style': 2 points at s2. Keys are sorted as numbers because a string
            // sort would put 10 before 2.
            JSONObject jsonObject = new JSONObject(resultMap);
            JSONObject styles = jsonObject.getJSONObject("styles");
            List<String> sortedKeys = new ArrayList<>(styles.keySet());
            sortedKeys.sort(Comparator.comparingInt(Integer::parseInt));
            JSONArray jsonArray = new JSONArray();
            JSONObject firstObj = new JSONObject();
            jsonArray.add(firstObj);
            //按序重新排列
            for (String key : sortedKeys) {
                jsonArray.add(styles.getJSONObject(key));
            }
            jsonObject.put("styles", jsonArray);
            //存表格映射JSON
            String contentJson = jsonObject.toString();
            chatExcelEntity.setContentJson(contentJson);
            //存创建表语句
            chatExcelEntity.setCreateTableSql(createTableSql.toString());
            //存表头行数
            chatExcelEntity.setTableHeaderRowCount(tableHeaderRowCount);
            // The live table is replaced only after every INSERT has succeeded: the old data table
            // is dropped and the staging table is renamed into its place.
            this.dropChatExcelTable(dataTableName);
            chatExcelMapper.executeSql("RENAME TABLE `" + importTableName + "` TO `" + dataTableName + "`");
            chatExcelMapper.updateById(chatExcelEntity);
            // Returns the layout map itself, not the JSON string stored on the entity.
            return resultMap;
        } catch (Exception e) {
            logger.error("excel导入失败！Msg:" + e.getMessage());
        }
        return null;
    }

    /**
     * 删除表
     * @param dataTableName
     */
    @Override
    public void dropChatExcelTable(String dataTableName) {
        // Passes straight to the mapper; importExcel uses it to clear the staging table and the
        // old data table.
        chatExcelMapper.dropChatExcelTable(dataTableName);
    }

    /**
     * 执行SQL
     * @param executeSql
     */
    @Override
    public void executeSql(String executeSql) {
        // Runs the given SQL text through the mapper as is.
        chatExcelMapper.executeSql(executeSql);
    }

    /**
     * 根据表名查列
     * @param dataTableName
     * @return
     */
    @Override
    public List<String> getColumnList(String dataTableName) {
        // Column names of the named table, as the mapper reports them.
        return chatExcelMapper.getColumnList(dataTableName);
    }

    /**
     * 发送给AI
     * @param chatExcelParam
     * @return
     */
    @Override
    public SseEmitter sendChatExcel(ChatExcelParam chatExcelParam) {
        //6000秒
        SseEmitter sseEmitter = new SseEmitter(6000000L);
        // User and tenant are read on the request thread and captured, because the worker threads
        // below still need them after this method has returned the emitter.
        Long userId = InvocationInfoProxy.getUserid();
        Long tenantId = InvocationInfoProxy.getTenantid();
        JSONObject res = new JSONObject();
        ChatExcelEntity chatExcel = chatExcelMapper.selectById(chatExcelParam.getChatExcelId());
        // The agent is looked up by this fixed code; getOne expects at most one matching row.
        String chatExcelAgentCode = "Yql_ChatExcel";
        QueryWrapper<AgentEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("code", chatExcelAgentCode);
        AgentEntity agentEntity = agentService.getOne(queryWrapper);
        Long chatExcelMsgId = null;
        ChatExcelMsgEntity chatExcelQuestionMsgEntity = null;
        // Without a session id this is a new conversation: the question is saved, and its id
        // becomes the parent of the answer. With a session id, the earlier question message is
        // loaded and reused as parent, and the new question text is not stored as a message.
        if (chatExcelParam.getChatExcelSessionId() == null) {
            //保存question
            chatExcelMsgId = IdWorker.getId();
            chatExcelQuestionMsgEntity = new ChatExcelMsgEntity();
            chatExcelQuestionMsgEntity.setId(chatExcelMsgId);
            chatExcelQuestionMsgEntity.setChatExcelId(chatExcel.getId());
            chatExcelQuestionMsgEntity.setUserId(userId);
            chatExcelQuestionMsgEntity.setContent(chatExcelParam.getContent());
            chatExcelMsgService.saveOrUpdate(chatExcelQuestionMsgEntity, false);
        } else {
            chatExcelQuestionMsgEntity = chatExcelMsgService.selectById(chatExcelParam.getChatExcelSessionId());
            chatExcelMsgId = chatExcelQuestionMsgEntity.getId();
        }
        String resStr = "";
        // With no agent, the answer is a single text message: it is saved, its Redis key is
        // written, one event is sent and the stream closes before any thread is started.
        if (agentEntity == null) {
            resStr = "找不到对应的智能体";
            Long pkId = IdWorker.getId();
            this.saveChatExcelAnswer(pkId, chatExcelMsgId, chatExcel.getId(), userId, tenantId, resStr);
            res.put("botMsg", resStr);
            res.put("chatExcelId", chatExcel.getId());
            res.put("chatExcelSessionId", chatExcelMsgId);
            res.put("currentAnswerId", pkId);
            // The key is written before the event that carries currentAnswerId, so it already
            // exists when the client sees that id.
            String respKey = "RESP_ANSWER:" + pkId;
            redisTemplate.opsForValue().set(respKey, "true", 30, TimeUnit.MINUTES);
            this.sseEmitterHelper.sendComplete(sseEmitter, res);
            sseEmitter.complete();
            return sseEmitter;
        }
        // The agent call runs on its own thread so the streaming thread can send its first status
        // events while the model works. The result map always has 'code' set to success or failed,
        // plus either sqlContent or errorMsg.
        FutureTask<Map<String, String>> futureTask = new FutureTask<>(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() throws Exception {
                // Puts the captured user and tenant back on this new thread, so the agent service
                // runs under the requesting user's context.
                InvocationInfoProxy.setUserid(userId);
                InvocationInfoProxy.setTenantid(tenantId);
                Map<String, String> respMap = new HashMap<>();
                // The prompt carries the stored CREATE TABLE text and the user's question, which
                // gives the model the column names that importExcel wrote.
                String promptQuestion = "你是云帆ChatExcel助手，你的任务将自然语言转换成符合Mysql数据库语法的SQL语句，"
                        +"### 注意事项 1、返回内容仅仅是sql语句即可,不需要分析性语句，以便我直接执行sql；"
                        +"2、sql末尾的分号去掉，不需要sql末尾的分号；"
                        +"3、sql末尾的分号去掉，不需要sql末尾的分号；"
                        +"4、sql条件判断语句中涉及到名称字段，要使用LIKE关键词查询；"
                        +"5、不要查出表中的id字段，确保字段在表中存在，不要臆造字段；"
                        +"6、如果问题出现占比请换算成百分号；"
                        +"\n，基于以下创建表语句进行回答：\n" + chatExcel.getCreateTableSql()
                        +"\n提问:\n"+chatExcelParam.getContent();
                ChatParam chatParam = new ChatParam();
                chatParam.setAgentId(agentEntity.getId());
                chatParam.setReqText(promptQuestion);
                try {
                    CommonResponse<String> response = agentService.chatWithAgentByApi(chatParam);
                    if (response.isSuccess()) {
                        String sqlContent = response.getData();
                        respMap.put("code", "success");
                        respMap.put("sqlContent", sqlContent);
                        return respMap;
                    } else {
                        respMap.put("code", "failed");
                        respMap.put("errorMsg", response.getMsg());
                        return respMap;
                    }
                } catch (Exception ex) {
                    // Exceptions from the agent call are logged and then fall through to the
                    // generic failed result below.
                    logger.error("AI大模型调用失败！Msg:" + ex.getMessage());
                }
                respMap.put("code", "failed");
                respMap.put("errorMsg","AI大模型调用失败");
                return respMap;
            }
        });
        // Both worker threads are plain threads rather than pooled ones; the emitter is returned
        // at once and filled from these threads.
        new Thread(futureTask).start();
        // pkId is the answer id sent to the client as currentAnswerId, while the saved answer
        // message uses msgId or another fresh id, so the two ids differ.
        Long pkId = IdWorker.getId();
        String respKey = "RESP_ANSWER:" + pkId;
        redisTemplate.opsForValue().set(respKey, "true", 30, TimeUnit.MINUTES);
        // An effectively final copy is needed to use the id inside the anonymous Runnable.
        Long finalChatExcelMsgId = chatExcelMsgId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The spreadsheet name is HTML-escaped because it is placed inside the HTML
                // snippets sent as botMsg.
                String excelName = HtmlUtils.htmlEscape(chatExcel.getExcelName(), "UTF-8");
                //第一步发送botMsg
                Random random = new Random();
                // nextInt(3) yields 0, 1 or 2, and 0 falls to the else branch, so each of the
                // three wordings is equally likely. Every wording opens a div that stays open
                // until a third-step or failure message closes it.
                int randomNum = random.nextInt(3);
                if (1 == randomNum) {
                    res.put("botMsg", "<div class=\"t-t-c\" ><div class=\"intr\">您好，我明白您的需求。接下来的计划是根据您提供的“" + excelName + "”表格，提取出相关数据，并展示出来；</div>");
                } else if (2 == randomNum) {
                    res.put("botMsg", "<div class=\"t-t-c\" ><div class=\"intr\">好的，接下来我会根据您提供的“" + excelName + "”表格，提取出相关数据，并展示出来；</div>");
                } else {
                    res.put("botMsg", "<div class=\"t-t-c\" ><div class=\"intr\">好的，我已了解您的需求。接下来我会根据您提供的“" + excelName + "”表格，提取出相关数据，并展示出来；</div>");
                }
                // One JSONObject is reused for every event, so fields set earlier, such as
                // dataContent, go out again with later events; resStr collects every botMsg for
                // the saved answer.
                res.put("chatExcelId", chatExcel.getId());
                res.put("chatExcelSessionId", finalChatExcelMsgId);
                res.put("currentAnswerId", pkId);
                String resStr = res.getString("botMsg");
                sseEmitterHelper.sendComplete(sseEmitter, res);
                // Fixed one-second pauses space the status events apart.
                sleepThread();
                res.put("botMsg", "<div class=\"think-step first\"><i class=\"anticon anticon-check-circle\"></i>提取表格：“" + excelName + "”中相关数据。</div>");
                resStr += res.getString("botMsg");
                sseEmitterHelper.sendComplete(sseEmitter, res);
                try {
                    // Blocks until the agent thread finishes. A failed result goes to the else
                    // branch, and an exception from get or from any later step goes to the catch.
                    Map<String, String> sqlMap = futureTask.get();
                    if ("success".equals(sqlMap.get("code"))) {
                        res.put("botMsg", "<div class=\"think-step second\"><i class=\"anticon anticon-check-circle\"></i>数据提取完成，分析相关数据。</div>");
                        resStr += res.getString("botMsg");
                        sseEmitterHelper.sendComplete(sseEmitter, res);
                        String sqlContent = sqlMap.get("sqlContent");
                        if (StringUtils.isNotBlank(sqlContent)) {
                            // Markdown code fences around the reply are removed before parsing.
                            sqlContent = sqlContent.replace("```sql", "");
                            sqlContent = sqlContent.replace("```", "");
                        }
                        //只执行查询本表格数据表的单条SELECT语句
                        String dataTableName = "chatexcel_data_" + chatExcel.getExcelCode();
                        // Only a parsed SELECT whose tables all equal this spreadsheet's table,
                        // with backticks removed, is run. Example: SELECT `Region` FROM
                        // `chatexcel_data_A1` lists one table, which matches when the excel code
                        // is A1. An UPDATE, or a join with any other table, throws and ends in the
                        // failure message, as does a reply that cannot be parsed.
                        Statement statement = CCJSqlParserUtil.parse(sqlContent);
                        if (!(statement instanceof Select) || !new TablesNamesFinder().getTableList(statement).stream()
                                .allMatch(table -> dataTableName.equals(StringUtils.remove(table, "`")))) {
                            throw new BusinessException("只能查询表格中的数据");
                        }
                        //执行sql
                        List<JSONObject> resultDatas = chatExcelMapper.queryDatas(statement.toString());
                        // An empty result is reported with the same failure message as a rejected
                        // query.
                        if (ListUtil.isEmpty(resultDatas)) {
                            // 未查到数据，按失败回答
                            throw new BusinessException("未查询到数据");
                        }
                        if (ListUtil.isNotEmpty(resultDatas)) {
                            List<String> columnList = chatExcelMapper.getColumnList("chatexcel_data_" + chatExcel.getExcelCode());
                            Map<String, String> columnMap = new HashMap<>();
                            for (String column : columnList) {
                                columnMap.put(column, column);
                            }
                            Long msgId = IdWorker.getId();
                            String dataType = "";
                            // By default the client receives the rows as a JSON array; only the
                            // bar case below replaces it.
                            String dataContent = JSON.toJSONString(resultDatas);
                            res.put("dataContent", dataContent);
                            //判断数据是否需要生成卡片
                            if (resultDatas.size() == 1) {
                                JSONObject jsonObject = resultDatas.get(0);
                                //判断是否是单个卡片
                                if (jsonObject.size() <= 2) {
                                    //发送给前端
                                    dataType = "single";
                                    sleepThread();
                                    res.put("botMsg", "<div class=\"think-step third\"><i class=\"anticon anticon-check-circle\"></i>数据将以卡片形式进行展示</div></div>");
                                    resStr += res.getString("botMsg");
                                    sseEmitterHelper.sendComplete(sseEmitter, res);
                                } else {
                                    //判断是否是柱状统计图
                                    boolean passFlag = true;
                                    Map<String,Object> dataset = new HashMap<>();
                                    // Keys are the union over all rows, in order of first
                                    // appearance; the first key must hold a non-null String in
                                    // every row.
                                    Set<String> allKeys = new LinkedHashSet<>();
                                    for (JSONObject row : resultDatas) {
                                        allKeys.addAll(row.keySet());
                                    }
                                    List<String> keys = new ArrayList<>(allKeys);
                                    boolean validStructure = resultDatas.stream()
                                            .allMatch(row -> {
                                                Object firstValue = row.get(keys.get(0));
                                                return firstValue != null && (firstValue instanceof String);
                                            });
                                    if (validStructure) {
                                        // 判断剩余字段是否都是数字
                                        for (int i = 1; i < keys.size(); i++) {
                                            int idx = i;
                                            // Every other key must hold a Number or a string that
                                            // NumberUtils.isCreatable accepts, such as '95' or
                                            // '12.5'. A missing value is null and fails, so any
                                            // row lacking a key forces the table view.
                                            boolean numericValid = resultDatas.stream()
                                                    .allMatch(row -> {
                                                        Object value = row.get(keys.get(idx));
                                                        if (value instanceof Number) {
                                                            return true;
                                                        } else if (value instanceof String) {
                                                            return NumberUtils.isCreatable((String) value);
                                                        } else {
                                                            return false;
                                                        }
                                                    });
                                            if (!numericValid) {
                                                passFlag = false;
                                                break;
                                            }
                                        }

                                        // 结构验证通过后构建数据集
                                        if (passFlag) {
                                            // 构建 dimensions
                                            dataset.put("dimensions", keys);
                                            // 构建 source 数据
                                            List<Map<String, Object>> source = new ArrayList<>();
                                            for (JSONObject row : resultDatas) {
                                                Map<String, Object> rowData = new LinkedHashMap<>();
                                                for (String key : keys) {
                                                    rowData.put(key, row.get(key));
                                                }
                                                source.add(rowData);
                                            }
                                            dataset.put("source", source);
                                        }
                                    }else {
                                        passFlag = false;
                                    }
                                    if (passFlag) {
                                        dataType = "bar";
                                        sleepThread();
                                        res.put("botMsg", "<div class=\"think-step third\"><i class=\"anticon anticon-check-circle\"></i>使用柱状图进行展示</div></div>");
                                        resStr += res.getString("botMsg");
                                        dataContent = JSON.toJSONString(dataset);
                                        res.put("dataContent",dataContent);
                                        res.put("id", msgId);
                                        sseEmitterHelper.sendComplete(sseEmitter, res);
                                    } else {
                                        dataType = "table";
                                        sleepThread();
                                        res.put("botMsg", "<div class=\"think-step third\"><i class=\"anticon anticon-check-circle\"></i>使用表格进行展示</div></div>");
                                        resStr += res.getString("botMsg");
                                        sseEmitterHelper.sendComplete(sseEmitter, res);
                                    }
                                }
                            } else {
                                //判断是否是柱状统计图
                                boolean passFlag = true;
                                Map<String,Object> dataset = new HashMap<>();
                                // Several rows qualify for a bar chart only when there are fewer
                                // than 9 and the first row has at most 4 fields. Example:
                                // [{region: 'East', sales: 120}, {region: 'West', sales: '95'}]
                                // passes and gives dimensions [region, sales]; 9 rows, or a number
                                // in the first field, give a table.
                                if (resultDatas.size() < 9) {
                                    JSONObject firstRow = resultDatas.get(0);
                                    if (firstRow.size() <= 4) {
                                        Set<String> allKeys = new LinkedHashSet<>();
                                        for (JSONObject row : resultDatas) {
                                            allKeys.addAll(row.keySet());
                                        }
                                        List<String> keys = new ArrayList<>(allKeys);
                                        boolean validStructure = resultDatas.stream()
                                                .allMatch(row -> {
                                                    Object firstValue = row.get(keys.get(0));
                                                    return firstValue != null && (firstValue instanceof String);
                                                });
                                        if (validStructure) {
                                            // 判断剩余字段是否都是数字
                                            for (int i = 1; i < keys.size(); i++) {
                                                int idx = i;
                                                boolean numericValid = resultDatas.stream()
                                                        .allMatch(row -> {
                                                            Object value = row.get(keys.get(idx));
                                                            if (value instanceof Number) {
                                                                return true;
                                                            } else if (value instanceof String) {
                                                                return NumberUtils.isCreatable((String) value);
                                                            } else {
                                                                return false;
                                                            }
                                                        });
                                                if (!numericValid) {
                                                    passFlag = false;
                                                    break;
                                                }
                                            }

                                            // 结构验证通过后构建数据集
                                            if (passFlag) {
                                                // 构建 dimensions
                                                dataset.put("dimensions",keys);
                                                // 构建 source 数据
                                                List<Map<String, Object>> source = new ArrayList<>();
                                                for (JSONObject row : resultDatas) {
                                                    Map<String, Object> rowData = new LinkedHashMap<>();
                                                    for (String key : keys) {
                                                        rowData.put(key, row.get(key));
                                                    }
                                                    source.add(rowData);
                                                }
                                                dataset.put("source",source);
                                            }
                                        } else {
                                            passFlag = false;
                                        }
                                    } else {
                                        passFlag = false;
                                    }
                                } else {
                                    passFlag = false;
                                }
                                if (passFlag) {
                                    dataType = "bar";
                                    sleepThread();
                                    res.put("botMsg", "<div class=\"think-step third\"><i class=\"anticon anticon-check-circle\"></i>使用柱状图进行展示</div></div>");
                                    resStr += res.getString("botMsg");
                                    dataContent = JSON.toJSONString(dataset);
                                    res.put("dataContent",dataContent);
                                    res.put("id", msgId);
                                    sseEmitterHelper.sendComplete(sseEmitter, res);
                                } else {
                                    dataType = "table";
                                    sleepThread();
                                    res.put("botMsg", "<div class=\"think-step third\"><i class=\"anticon anticon-check-circle\"></i>使用表格进行展示</div></div>");
                                    resStr += res.getString("botMsg");
                                    sseEmitterHelper.sendComplete(sseEmitter, res);
                                }
                            }
                            sleepThread();
                            // The closing event has an empty botMsg and adds dataType and the
                            // message id; the answer is saved before this event is sent.
                            res.put("botMsg", "");
                            res.put("dataType", dataType);
                            res.put("id", msgId);
                            //保存answer MSG
                            ChatExcelMsgEntity chatExcelAnswerMsgEntity = new ChatExcelMsgEntity();
                            chatExcelAnswerMsgEntity.setId(msgId);
                            chatExcelAnswerMsgEntity.setParentId(finalChatExcelMsgId);
                            chatExcelAnswerMsgEntity.setChatExcelId(chatExcel.getId());
                            chatExcelAnswerMsgEntity.setUserId(userId);
                            chatExcelAnswerMsgEntity.setContent(resStr);
                            chatExcelAnswerMsgEntity.setDataType(dataType);
                            chatExcelAnswerMsgEntity.setDataContent(dataContent);
                            chatExcelMsgService.saveOrUpdate(chatExcelAnswerMsgEntity, false);
                            sseEmitterHelper.sendComplete(sseEmitter, res);
                            sseEmitter.complete();
                        }
                    } else {
                        // A failed agent call gets the same failure HTML as a rejected or empty
                        // query, and its leading closing tag ends the div opened by the intro. The
                        // saved answer has no dataType or dataContent.
                        res.put("botMsg", "</div><div class=\"process-result\"><i class=\"anticon anticon-cross-circle\"></i>数据展示失败，可能表格文档中没有您提问的数据，请再明确您的问题。</div>");
                        resStr += res.getString("botMsg");
                        //保存answer MSG
                        ChatExcelMsgEntity chatExcelAnswerMsgEntity = new ChatExcelMsgEntity();
                        chatExcelAnswerMsgEntity.setId(IdWorker.getId());
                        chatExcelAnswerMsgEntity.setParentId(finalChatExcelMsgId);
                        chatExcelAnswerMsgEntity.setChatExcelId(chatExcel.getId());
                        chatExcelAnswerMsgEntity.setUserId(userId);
                        chatExcelAnswerMsgEntity.setContent(resStr);
                        chatExcelMsgService.saveOrUpdate(chatExcelAnswerMsgEntity, false);
                        sseEmitterHelper.sendComplete(sseEmitter, res);
                        sseEmitter.complete();
                    }
                } catch (Exception e) {
                    // Any exception after the wait ends here, including the parse and table checks
                    // and an interrupted pause: the failure text is appended, the answer saved and
                    // the stream completed.
                    res.put("botMsg", "</div><div class=\"process-result\"><i class=\"anticon anticon-cross-circle\"></i>数据展示失败，可能表格文档中没有您提问的数据，请再明确您的问题。</div>");
                    resStr += res.getString("botMsg");
                    //保存answer MSG
                    ChatExcelMsgEntity chatExcelAnswerMsgEntity = new ChatExcelMsgEntity();
                    chatExcelAnswerMsgEntity.setId(IdWorker.getId());
                    chatExcelAnswerMsgEntity.setParentId(finalChatExcelMsgId);
                    chatExcelAnswerMsgEntity.setChatExcelId(chatExcel.getId());
                    chatExcelAnswerMsgEntity.setUserId(userId);
                    chatExcelAnswerMsgEntity.setContent(resStr);
                    chatExcelMsgService.saveOrUpdate(chatExcelAnswerMsgEntity, false);
                    sseEmitterHelper.sendComplete(sseEmitter, res);
                    sseEmitter.complete();
                }
            }
        }).start();
        return sseEmitter;
    }



    /**
     * 线程睡眠
     */
    private void sleepThread() {
        try {
            // An interrupt during the pause is rethrown unchecked; inside the streaming thread's
            // try block it leads to the failure message.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 保存AI回答
     */
    private void saveChatExcelAnswer(Long pkId, Long chatExcelMsgId,
                                     Long chatExcelId,
                                     Long userId, Long tenantId, String resStr) {
        // Used only for the reply given when no agent is found; it records the tenant id along
        // with the user, the spreadsheet and the parent question.
        ChatExcelMsgEntity chatExcelAnswerMsgEntity = new ChatExcelMsgEntity();
        chatExcelAnswerMsgEntity.setId(pkId);
        chatExcelAnswerMsgEntity.setParentId(chatExcelMsgId);
        chatExcelAnswerMsgEntity.setChatExcelId(chatExcelId);
        chatExcelAnswerMsgEntity.setUserId(userId);
        chatExcelAnswerMsgEntity.setTenantId(tenantId);
        chatExcelAnswerMsgEntity.setContent(resStr);
        chatExcelMsgService.saveOrUpdate(chatExcelAnswerMsgEntity, false);
    }


    /**
     * 单元格合并
     * @param sheet
     * @param rowNum
     * @param colNum
     * @return
     */
    private MergedResult toMergedResult(Sheet sheet, int rowNum, int colNum) {
        // Scans every merged region and returns the first one containing the cell, with its
        // bounds; a cell outside all regions gets an unmerged result with all bounds zero.
        // importExcel calls this for each cell it reads, so the cost grows with cells times
        // regions.
        int numMergedRegions = sheet.getNumMergedRegions();
        for (int i = 0; i < numMergedRegions; i++) {
            CellRangeAddress cellRangeAddress = sheet.getMergedRegion(i);
            int firstColumn = cellRangeAddress.getFirstColumn();
            int lastColumn = cellRangeAddress.getLastColumn();
            int firstRow = cellRangeAddress.getFirstRow();
            int lastRow = cellRangeAddress.getLastRow();
            if (rowNum >= firstRow && rowNum <= lastRow && colNum >= firstColumn && colNum <= lastColumn) {
                return new MergedResult(true, firstRow, lastRow, firstColumn, lastColumn);
            }
        }
        return new MergedResult(false, 0, 0, 0, 0);
    }


    /**
     * 解析Excel样式
     * @param cell
     * @param isMerged
     * @return
     */
    private Map<String, Object> parseCell(Cell cell, boolean isMerged) {
        // Builds one cell's style entry: the font size always, bold only when set, thin borders,
        // center alignment, the font color and the solid fill color.
        CellStyle cellStyle = cell.getCellStyle();
        Map<String, Object> resultMap = new HashMap<>();
        Map<String, Object> borderMap = new HashMap<>();
        Map<String, Object> fontMap = new HashMap<>();
        if (((XSSFCell) cell).getCellStyle().getFont().getBold()) {
            fontMap.put("bold", true);
        }
        fontMap.put("size", ((XSSFCell) cell).getCellStyle().getFont().getFontHeightInPoints());
        // Only THIN borders are recorded, each as ['thin', '#000']. Any side that is not NONE
        // still adds a 'border' entry, so a cell with only medium or dashed borders gets an empty
        // border map.
        String[] thins = new String[]{"thin", "#000"};
        if (cellStyle.getBorderBottom() == BorderStyle.THIN) {
            borderMap.put("bottom", thins);
        }
        if (cellStyle.getBorderLeft() == BorderStyle.THIN) {
            borderMap.put("left", thins);
        }
        if (cellStyle.getBorderRight() == BorderStyle.THIN) {
            borderMap.put("right", thins);
        }
        if (cellStyle.getBorderTop() == BorderStyle.THIN) {
            borderMap.put("top", thins);
        }
        if (cellStyle.getAlignment() == HorizontalAlignment.CENTER) {
            resultMap.put("align", "center");
        }
        // A merged cell with thin bottom, left and top borders also gets a right border, even when
        // its own right side is not thin.
        if (cellStyle.getBorderBottom() == BorderStyle.THIN
                && cellStyle.getBorderLeft() == BorderStyle.THIN
                && cellStyle.getBorderTop() == BorderStyle.THIN) {
            if (isMerged) {
                borderMap.put("right", thins);
            }
        }
        if (cellStyle.getBorderRight() == BorderStyle.NONE
                && cellStyle.getBorderBottom() == BorderStyle.NONE
                && cellStyle.getBorderLeft() == BorderStyle.NONE
                && cellStyle.getBorderTop() == BorderStyle.NONE) {

        } else {
            resultMap.put("border", borderMap);
        }
        XSSFFont xssfFont = ((XSSFCell) cell).getCellStyle().getFont();
        if (xssfFont.getXSSFColor() != null) {
            XSSFColor xssfColor = xssfFont.getXSSFColor();
            byte[] rgbs = xssfColor.getRGB();
            if (rgbs.length >= 3) {
                // 将 byte[] 转换为 16 进制颜色字符串
                String hexColor = String.format("#%02X%02X%02X", rgbs[0], rgbs[1], rgbs[2]);
                resultMap.put("color", hexColor);
            }
        }
        // 获取背景色
        if (((XSSFCell) cell).getCellStyle().getFillPattern() == FillPatternType.SOLID_FOREGROUND) {
            byte[] bgRgb = ((XSSFCell) cell).getCellStyle().getFillForegroundColorColor().getRGB();
            String bgColor = String.format("#%02X%02X%02X", bgRgb[0], bgRgb[1], bgRgb[2]);
            resultMap.put("bgcolor", bgColor);
        }
        // The font entry is always present, even when it holds only the size.
        resultMap.put("font", fontMap);
        return resultMap;
    }
}
