/*
 * Reads a delivery receipt image with a vision model, stores the header fields and line items it
 * finds on the receipt, then asks an agent to match each line item to a tenant material and fills
 * in that material's catalog data. identify is the entry point: it calls QianfanUtils, cuts the
 * fenced json and markdown blocks out of the answer, flags the old detail rows "del", appends new
 * "add" rows, saves the receipt and passes a small JSON for each new row to match. match submits
 * one agent call per row to a shared pool, waits for each result in turn, and looks up the matched
 * material ids through IMaterialApi or over HTTP, depending on aiEnvModel. It then saves the
 * detail rows and sets the receipt's states. The row id made in identify travels in the match
 * payload and must come back in the agent's answer, which is what links the two steps.
 */
package com.lorlalio.foundation.ai.smart.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.lorlalio.foundation.ai.api.param.ChatParam;
import com.lorlalio.foundation.ai.service.IAgentService;
import com.lorlalio.foundation.ai.smart.bean.SmartReceiveDetailEntity;
import com.lorlalio.foundation.ai.smart.bean.SmartReceiveEntity;
import com.lorlalio.foundation.ai.smart.consts.SmartBillConsts;
import com.lorlalio.foundation.ai.smart.service.ISmartReceiveDetailService;
import com.lorlalio.foundation.ai.smart.service.ISmartReceiveService;
import com.lorlalio.foundation.ai.utils.QianfanUtils;
import com.lorlalio.foundation.share.api.IMaterialApi;
import com.lorlalio.foundation.share.vo.MaterialVO;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.core.util.ComputeUtil;
import com.lorlalio.framework.core.util.HttpTookit;
import com.lorlalio.framework.skeleton.template.BaseEntity;
import com.lorlalio.support.idworker.util.IdWorker;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * As a Spring singleton, this bean shares its executor and injected services across every
 * concurrent identify and match call.
 */
@Component
public class SmartBillUtil {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Fixed pool of ten threads with a queue bounded at 200. Once ten tasks are running and 200
     * are waiting, further submits are refused by the default abort policy with a
     * RejectedExecutionException.
     */
    private ThreadPoolExecutor executors =  new ThreadPoolExecutor(10, 10,
            60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(200));

    /**
     * Serves both as the environment marker checked in identify and as the prefix of the remote
     * material URL in match. The path is appended with no separator, so the value has to end with
     * a slash.
     */
    @Value("${common.env.base-host}")
    private String baseHost;

    /**
     * Defaults to "ejc". Only that exact value sends material lookups through the in-process
     * IMaterialApi; any other value sends them over HTTP.
     */
    @Value("${ejc.ai.env.model:ejc}")
    private String aiEnvModel;

    @Autowired
    private ISmartReceiveService smartReceiveService;

    @Autowired
    private ISmartReceiveDetailService detailService;

    @Autowired
    private IAgentService agentService;

    @Autowired
    private IMaterialApi materialApi;

    /**
     * 识别收料小票信息
     */
    public void identify(Long billId, String imageUrl, String userId, String tenantId, String authority) {

        // The json keys named in this template are the same keys read back below. Parsing depends
        // on the ```json fence and on the fenced block that follows it.
        String question = "识别图中小票内容，并分别给出指定json格式和markdown格式内容输出，注意:"
                + "1、不要其他额外分析性文字; "
                + "2、返回json格式内容要求是：{\"shipper\":\"发货方\",\"recipient\":\"收货方\",\"carNum\":\"车牌号\",\"sendDate\":\"发货日期,yyyy-MM-dd格式\","
                + "\"otherInfo\":\"其他信息\",\"materialList\":[{\"materialName\":\"货物物资名称\",\"spec\":\"规格型号\",\"unit\":\"计量单位\","
                + "\"brand\":\"品牌\",\"num\":\"数量 数字格式\",\"price\":\"单价 数字格式\",\"memo\":\"备注\",\"money\":\"金额 数字格式\"}]};"
                + "3、根据json格式内容生成markdown格式内容，要求内容是中文。";

        if (baseHost.contains("ai.portal.example")) {
            // 该环境使用测试图片地址做测试
            imageUrl = "https://attachments.portal.example/999999/202505/1924390106727190530.jpg";
        }
        String answerStr = QianfanUtils.identifyBillImg(imageUrl, question);

        logger.info("=========done==========================" + billId + "=======================");
        // The receipt row for billId is expected to exist. Its detail list is edited in place and
        // saved together with the receipt.
        SmartReceiveEntity receiveEntity = smartReceiveService.selectById(billId);

        // Stays null unless at least one material row is parsed, and that decides whether match
        // runs.
        List<JSONObject> materialListToMatch = null;
        if (answerStr.contains("```json")) {
            String markdownInfo = null;
            // The text after the first ```json fence is split on ```. Piece 0 is the JSON body,
            // and piece 1, the text right after the closing fence up to the next fence, is what
            // gets stored as markdownInfo.
            answerStr = answerStr.split("```json")[1];
            if (answerStr.split("```").length>1) {
                markdownInfo = answerStr.split("```")[1];
            }
            answerStr = answerStr.split("```")[0];
            // fastjson throws on malformed text, and the exception leaves identify before anything
            // is saved.
            JSONObject data = JSONObject.parseObject(answerStr);
            receiveEntity.setMarkdownInfo(markdownInfo);

            receiveEntity.setShipper(data.getString("shipper"));
            receiveEntity.setRecipient(data.getString("recipient"));
            receiveEntity.setCarNum(data.getString("carNum"));
            receiveEntity.setSendDate(data.getString("sendDate"));
            receiveEntity.setOtherInfo(data.getString("otherInfo"));

            JSONArray materialList = data.getJSONArray("materialList");
            List<SmartReceiveDetailEntity> smartReceiveDetailList = receiveEntity.getSmartReceiveDetailList();
            // 识别后，先把原数据置为删除
            if (materialList != null && !materialList.isEmpty()) {
                // Old rows stay in the list flagged "del" and the new rows are appended after
                // them, so one list carries both states to the save.
                for (SmartReceiveDetailEntity smartReceiveDetailEntity : smartReceiveDetailList) {
                    smartReceiveDetailEntity.setRowState("del");
                }
                materialListToMatch = new ArrayList<>();
                // 转换结果
                for (Object o : materialList) {
                    // The id is generated up front so that the same value is set on the row and
                    // sent in the match payload.
                    Long id = IdWorker.getId();
                    JSONObject materialJson = JSONObject.parseObject(o.toString());
                    SmartReceiveDetailEntity smartReceiveDetailEntity = new SmartReceiveDetailEntity();
                    smartReceiveDetailEntity.setId(id);
                    smartReceiveDetailEntity.setRowState("add");
                    // Name, spec and unit are each written twice. The ocr copies keep the model's
                    // reading, while the plain fields may later be replaced by catalog values in
                    // match.
                    smartReceiveDetailEntity.setMaterialName(materialJson.getString("materialName"));
                    smartReceiveDetailEntity.setOcrName(materialJson.getString("materialName"));
                    smartReceiveDetailEntity.setSpec(materialJson.getString("spec"));
                    smartReceiveDetailEntity.setOcrSpec(materialJson.getString("spec"));
                    smartReceiveDetailEntity.setUnit(materialJson.getString("unit"));
                    smartReceiveDetailEntity.setOcrUnit(materialJson.getString("unit"));
                    smartReceiveDetailEntity.setBrand(materialJson.getString("brand"));
					smartReceiveDetailEntity.setMemo(materialJson.getString("memo"));
                    try {
                        String numStr = materialJson.getString("num");
                        if (StringUtils.isNotEmpty(numStr)) {
                            // ASCII commas, spaces and full-width commas are removed before
                            // conversion, so "1,250 " becomes "1250". A value that fails to
                            // convert sets num to zero, and an empty value leaves num unset.
                            BigDecimal num = ComputeUtil.toBigDecimal(numStr.replaceAll("[, ，]", ""));
                            smartReceiveDetailEntity.setNum(num);
                        }
                    } catch (Exception e) {
                        smartReceiveDetailEntity.setNum(BigDecimal.ZERO);
                    }
                    try {
                        String priceStr = materialJson.getString("price");
                        if (StringUtils.isNotEmpty(priceStr)) {
                            // Same cleaning and fallback as num: a failed conversion gives zero
                            // and an empty string leaves price unset.
                            BigDecimal price = ComputeUtil.toBigDecimal(priceStr.replaceAll("[, ，]", ""));
                            smartReceiveDetailEntity.setPrice(price);
                        }
                    } catch (Exception e) {
                        smartReceiveDetailEntity.setPrice(BigDecimal.ZERO);
                    }

                    // Money is recomputed from num times price, and the model's own money field is
                    // never read. For example, num 12.5 and price 4 give 50.0.
                    smartReceiveDetailEntity.setMoney(ComputeUtil.safeMultiply(smartReceiveDetailEntity.getNum(), smartReceiveDetailEntity.getPrice()));
                    smartReceiveDetailEntity.setTenantId(receiveEntity.getTenantId());
                    smartReceiveDetailEntity.setCreateUserCode(receiveEntity.getCreateUserCode());
                    smartReceiveDetailEntity.setSourceType("自动识别");
                    // Every new row starts as unmatched (0). Only match can raise it to 1.
                    smartReceiveDetailEntity.setMatchState(0);
                    smartReceiveDetailList.add(smartReceiveDetailEntity);

                    // The agent receives these keys plus the row id and is expected to echo the id
                    // back.
                    JSONObject toMatch = new JSONObject();
                    toMatch.put("物资名称", smartReceiveDetailEntity.getMaterialName());
                    toMatch.put("规格型号", smartReceiveDetailEntity.getSpec());
                    toMatch.put("计量单位", smartReceiveDetailEntity.getUnit());
                    toMatch.put("id", id);
                    materialListToMatch.add(toMatch);
                }
            } else {
                // No rows read: the receipt is flagged as failed and its detail rows are left as they were.
                receiveEntity.setIdentifyState(SmartBillConsts.IDENTIFY_STATE_ERROR);
            }
            // Names of the rows not flagged "del" are joined with "、" after removing duplicates.
            // For example, rows A(del), B, C, B give "B、C". When no new rows were read, the old
            // rows are not flagged, so their names are used.
            if (CollectionUtils.isNotEmpty(smartReceiveDetailList)) {
                receiveEntity.setMaterialNames(smartReceiveDetailList.stream()
                        .filter(t->!"del".equals(t.getRowState()))
                        .map(SmartReceiveDetailEntity::getMaterialName).distinct().collect(Collectors.joining("、")));
            } else {
                receiveEntity.setMaterialNames(null);
            }
        } else {
            // If the answer has no json fence, only the error state is saved, and match is skipped
            // because materialListToMatch is still null.
            receiveEntity.setIdentifyState(SmartBillConsts.IDENTIFY_STATE_ERROR);
        }
        // 保存小票识别结果
        smartReceiveService.saveOrUpdateNoES(receiveEntity);

        // match runs on the calling thread after the save. That order matters because match
        // reloads each detail row by id, so the rows must already be stored, and identify returns
        // only after every agent call has finished.
        if (ListUtil.isNotEmpty(materialListToMatch)) {
            // 匹配物资
            match(materialListToMatch, receiveEntity, userId, tenantId, authority);
        }
    }

    /**
     * 物资匹配
     */
    public void match(List<JSONObject> materialListToMatch, SmartReceiveEntity receiveEntity, String userId, String tenantId, String authority) {
        logger.info("=========match start======================userId={} ，" + " tenantId={}=========================", userId, tenantId);
        List<Future<SmartReceiveDetailEntity>> futureTaskList = new ArrayList<>();
        for (JSONObject materialJson : materialListToMatch) {
            Future<SmartReceiveDetailEntity> futureTask = executors.submit(() -> {
                logger.info("=========match materialJson==========================" + JSONObject.toJSONString(materialJson));
                ChatParam chatParam = new ChatParam();
                chatParam.setAgentCode("Yql_MaterialIdentify");
                chatParam.setReqText(JSONObject.toJSONString(materialJson));
                chatParam.setKnowledgeType("TenantMaterialKnowledge");

                // The tenant and user ids are set on the pool thread itself, just before the agent
                // call that runs there. They must be numeric strings, or parseLong throws and this
                // row is skipped when its future is read.
                InvocationInfoProxy.setTenantid(Long.parseLong(tenantId));
                InvocationInfoProxy.setUserid(Long.parseLong(userId));
                CommonResponse<String> response = agentService.chatWithAgentByApi(chatParam);
                logger.info("========chatWithAgentByApi:{}",JSONObject.toJSONString(response));
                if (response.isSuccess()) {
                    String answerStr = response.getData();
                    logger.info("=========match answer==========================" + answerStr);
                    // Only the text between the first ```json fence and the next ``` is used. An
                    // answer without that fence, or a failed response, yields null for this row.
                    if (answerStr.contains("```json")) {
                        answerStr = answerStr.split("```json")[1];
                        answerStr = answerStr.split("```")[0];
                        JSONObject data = JSONObject.parseObject(answerStr);
                        if (!data.isEmpty()) {
                            // The id echoed by the agent picks the stored row. If no row has that
                            // id, selectById's result is returned as it is, and the row is ignored
                            // later.
                            SmartReceiveDetailEntity smartReceiveDetailEntity = detailService.selectById(data.getLong("id"));
                            if (smartReceiveDetailEntity != null) {
                                smartReceiveDetailEntity.setOcrInfo(data.toString());
                                // materialId is taken only when the answer holds a non-empty value
                                // for it, so a row can come back with only ocrInfo set.
                                if (StringUtils.isNotEmpty(data.getString("materialId"))) {
                                    smartReceiveDetailEntity.setMaterialId(data.getLong("materialId"));
                                }
                            }
                            return smartReceiveDetailEntity;
                        }
                    }
                } else {
                    logger.info("=========match error===={}========" + JSONObject.toJSONString(materialJson), response.getMsg());
                }
                return null;
            });
            futureTaskList.add(futureTask);
        }

        List<Long> materialIds = new ArrayList<>();
        List<SmartReceiveDetailEntity> detailList = new ArrayList<>();
        // Futures are read in submission order, and get blocks until each task finishes. An
        // exception thrown inside a task is caught here, so only that row is dropped while the
        // others continue.
        for (Future<SmartReceiveDetailEntity> futureTask : futureTaskList) {
            try {
                SmartReceiveDetailEntity smartReceiveDetailEntity = futureTask.get();
                if (smartReceiveDetailEntity != null) {
                    // The row's materialId may still be null here, so the id list can hold nulls
                    // alongside real ids.
                    materialIds.add(smartReceiveDetailEntity.getMaterialId());
                    detailList.add(smartReceiveDetailEntity);
                }
            } catch (Exception e) {
                logger.error("=========match error  futureTask catch ===={}========", e.getMessage());
                e.printStackTrace();
            }
        }
        CommonResponse<List<MaterialVO>> materialResponse = null;
        if (CollectionUtils.isNotEmpty(materialIds)) {
            //非ejc环境需要远程调用
            if (aiEnvModel.equals("ejc")) {
                materialResponse = materialApi.queryMaterialByIds(materialIds);
            } else {
                try {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("authority", authority);
                    String result = HttpTookit.postByJson(baseHost + "ejc-share-web/material/queryMaterialByIds", JSONObject.toJSONString(materialIds), headers, 20000, 20000);
                    materialResponse = JSONObject.parseObject(result, new TypeReference<CommonResponse<List<MaterialVO>>>() {
                    });
                } catch (Exception e) {
                    logger.error("同步租户【" + tenantId + "】物料知识库失败！" + e.getMessage());
                    // A failed remote call becomes an error response. Catalog filling is then
                    // skipped, but the rows and the receipt states below are still written.
                    materialResponse = CommonResponse.error("同步租户【" + tenantId + "】物料知识库失败！");
                }
            }
            logger.info("=========materialResponse={} ", JSONObject.toJSONString(materialResponse));
        } else {
            logger.info("=========materialResponse materialIds is null");
        }

        // Without a successful response, the rows keep the match state they were stored with and
        // only gain the agent's ocrInfo and materialId.
        if (materialResponse != null && materialResponse.isSuccess()) {
            Map<Long, MaterialVO> materialMap = materialResponse.getData().stream()
                    .map(t -> new AbstractMap.SimpleEntry<Long, MaterialVO>(t.getId(), t))
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

            for (SmartReceiveDetailEntity detailEntity : detailList) {
                if (detailEntity.getMaterialId() != null) {
                    // For example, if the agent returned materialId 88 and the response holds
                    // material 88, the row takes that material's name, spec, unit, code and
                    // category and gets state 1. If 88 is absent, the id is cleared and the state
                    // is set to 0.
                    MaterialVO materialVO = materialMap.get(detailEntity.getMaterialId());
                    if (materialVO != null) {
                        detailEntity.setMaterialName(materialVO.getName());
                        detailEntity.setSpec(materialVO.getSpec());
                        detailEntity.setUnit(materialVO.getUnitName());
                        detailEntity.setMaterialCode(materialVO.getCode());
                        detailEntity.setMaterialTypeId(materialVO.getCategoryId());
                        detailEntity.setMaterialTypeName(materialVO.getCategoryName());
                        detailEntity.setMatchState(1);
                    } else {
                        detailEntity.setMaterialId(null);
                        detailEntity.setMatchState(0);
                    }
                } else {
                    detailEntity.setMatchState(0);
                }
            }
        }
        // Only rows returned by their futures are saved. Rows whose task gave null or failed keep
        // what identify stored.
        if (CollectionUtils.isNotEmpty(detailList)) {
            detailService.saveOrUpdateBatch(detailList);
        }

        // This targeted update sets just the two state columns, so the receipt fields saved in
        // identify are kept. It runs whatever the outcome, marking identification successful and
        // the receipt not yet stored in, even when no row matched.
        LambdaUpdateWrapper<SmartReceiveEntity> updateWrapper = new LambdaUpdateWrapper<>();
        updateWrapper.eq(BaseEntity::getId, receiveEntity.getId());
        updateWrapper.set(SmartReceiveEntity::getInstoreState, 0);
        updateWrapper.set(SmartReceiveEntity::getIdentifyState, SmartBillConsts.IDENTIFY_STATE_SUCCESS);
        smartReceiveService.update(updateWrapper);
    }
}
