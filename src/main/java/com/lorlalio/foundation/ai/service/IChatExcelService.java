package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.ChatExcelEntity;
import com.lorlalio.foundation.ai.controller.param.ChatExcelParam;
import com.lorlalio.framework.skeleton.template.IBaseService;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface IChatExcelService extends IBaseService<ChatExcelEntity> {

    /**
     * Loads the first sheet of the file into the data table of the ChatExcel row, replacing it, and
     * answers the sheet's cells and styles; null when the import failed.
     */
    Map<String, Object> importExcel(String chatExcelId, MultipartFile file);

    void dropChatExcelTable(String dataTableName);

    void executeSql(String executeSql);

    List<String> getColumnList(String dataTableName);

    /**
     * Answers a question on the sheet as a stream of server-sent events.
     */
    SseEmitter sendChatExcel(ChatExcelParam chatExcelParam);
}
