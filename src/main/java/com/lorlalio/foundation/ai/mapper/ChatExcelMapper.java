package com.lorlalio.foundation.ai.mapper;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.bean.ChatExcelEntity;
import com.lorlalio.framework.skeleton.template.BaseCrudMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Besides the sheet rows, works on the data tables the import creates. executeSql, dropChatExcelTable
 * and queryDatas put their argument into the statement as it is: callers must build it themselves.
 */
@Mapper
public interface ChatExcelMapper extends BaseCrudMapper<ChatExcelEntity> {

    void executeSql(@Param("sql") String sql);

    void dropChatExcelTable(@Param("tableName") String tableName);

    /**
     * Column names of the table in the current database, in table order.
     */
    List<String> getColumnList(@Param("tableName") String tableName);

    /**
     * Rows of the query, each keyed by column label in select order.
     */
    List<LinkedHashMap<String, Object>> queryRows(@Param("sql") String sql);

    /**
     * queryRows with each row as a JSONObject over the same ordered map. A row whose columns are
     * all null comes back empty.
     */
    default List<JSONObject> queryDatas(String sql) {
        List<LinkedHashMap<String, Object>> rows = queryRows(sql);
        List<JSONObject> datas = new ArrayList<>();
        if (rows != null) {
            for (LinkedHashMap<String, Object> row : rows) {
                datas.add(new JSONObject(row != null ? row : new LinkedHashMap<>()));
            }
        }
        return datas;
    }
}
