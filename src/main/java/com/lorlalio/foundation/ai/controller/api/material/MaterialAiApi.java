/*
 * Exposes REST endpoints that use an AI agent and a per-tenant vector knowledge base to classify
 * and store material (物资) data. The recognize endpoint sends each item to an agent chat service in
 * parallel on a shared thread pool. It then pulls a fenced JSON block out of each answer and maps
 * its Chinese keys onto category, matched-property and extension-property objects. The train
 * endpoints either insert category/property pairs into a MySQL table over plain JDBC, or embed
 * material descriptions into the tenant's embedding store while keeping dictionary, embedding,
 * relation and point rows in step. The lock endpoints pass a tenant id straight to the sync-lock
 * service.
 */
package com.lorlalio.foundation.ai.controller.api.material;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.api.param.ChatParam;
import com.lorlalio.foundation.ai.bean.ExtDictCategoryEntity;
import com.lorlalio.foundation.ai.bean.ExtDictEntity;
import com.lorlalio.foundation.ai.bean.ExtDictRelationEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingPointsEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeItemEntity;
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
import com.lorlalio.foundation.ai.service.IAgentService;
import com.lorlalio.foundation.ai.service.IExtDictCategoryService;
import com.lorlalio.foundation.ai.service.IExtDictRelationService;
import com.lorlalio.foundation.ai.service.IExtDictService;
import com.lorlalio.foundation.ai.service.IKnowledgeBaseService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingPointsService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingService;
import com.lorlalio.foundation.ai.service.IKnowledgeItemService;
import com.lorlalio.foundation.ai.service.IKnowledgeMessageService;
import com.lorlalio.foundation.ai.service.ISyncLockStateService;
import com.lorlalio.foundation.ai.utils.DocumentSplitUtil;
import com.lorlalio.foundation.ai.utils.ThreadPoolUtils;
import com.lorlalio.foundation.ai.vo.KnowledgeEmbeddingVO;
import com.lorlalio.foundation.ai.vo.material.AiMaterialParam;
import com.lorlalio.foundation.ai.vo.material.AiMaterialTrainVO;
import com.lorlalio.foundation.ai.vo.material.AiMaterialVO;
import com.lorlalio.foundation.ai.vo.material.Category;
import com.lorlalio.foundation.ai.vo.material.ExtProperty;
import com.lorlalio.foundation.ai.vo.material.MatchProperty;
import com.lorlalio.foundation.resource.api.IResourceApi;
import com.lorlalio.foundation.share.vo.MaterialVO;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.kit.mapper.BeanMapper;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.core.response.Parameter;
import com.lorlalio.framework.core.response.QueryParam;
import com.lorlalio.support.idworker.util.IdWorker;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class MaterialAiApi {
    @Autowired
    private IKnowledgeItemService knowledgeItemService;
    @Autowired
    private IKnowledgeMessageService knowledgeMessageService;
    @Autowired
    private IResourceApi resourceApi;
    @Autowired
    private IKnowledgeBaseService knowledgeBaseService;
    @Autowired
    private IExtDictService extDictService;
    @Autowired
    private DocumentSplitUtil documentSplitUtil;
    @Autowired
    private EjcAiEmbeding ejcAiEmbeding;
    @Autowired
    private IKnowledgeEmbeddingService knowledgeEmbeddingService;
    @Autowired
    private IExtDictRelationService extDictRelationService;
    @Autowired
    private IKnowledgeEmbeddingPointsService knowledgeEmbeddingPointsService;
    @Autowired
    private IExtDictCategoryService extDictCategoryService;
    @Autowired
    private ISyncLockStateService syncLockStateService;
    @Autowired
    private IAgentService agentService;
    /**
     * Used here only to delete the cached extension-dictionary entry after a new dictionary row is
     * saved.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    private static final Logger logger = LoggerFactory.getLogger(MaterialAiApi.class);

    /**
     * JDBC settings read only by putMaterial2AiTrain, which builds a fresh connection URL from the
     * address and port for every inserted row.
     */
    @Value("${ejc.ai.train.driver:com.mysql.jdbc.Driver}")
    private String driver;
    @Value("${ejc.ai.train.jdbcaddr:203.0.113.10}")
    private String jdbcaddr;
    @Value("${ejc.ai.train.jdbcport:30236}")
    private String jdbcport;
    @Value("${ejc.ai.train.username:root}")
    private String username;
    @Value("${ejc.ai.train.password:your-db-password}")
    private String password;

    @Value("${ejc.ai.material.AppBuilderAppID:your-appbuilder-app-id}")
    private String AppBuilderAppID;
    @Value("${ejc.ai.material.AppBuilderSecretKey:Bearer your-appbuilder-secret-key}")
    private String AppBuilderSecretKey;


    /**
     * An empty or null body returns an error before any task is submitted. Items whose answer is
     * unsuccessful or has no ```json block are silently left out, so the result can be shorter
     * than the request (both counts are logged at the end). The result order follows HashMap key
     * iteration, not request order.
     */
    @RequestMapping(value = "/ai/material/recognize",method = RequestMethod.POST)
    public CommonResponse<List<AiMaterialVO>> aiMaterialRecognize(@RequestBody List<AiMaterialParam> aiMaterialParams){
        if (ListUtil.isEmpty(aiMaterialParams)){
            return CommonResponse.error("参数为空!");
        }
        logger.info("请求数量：" + aiMaterialParams.size());
        List<AiMaterialVO> resList = new ArrayList<>();
        // 使用线程池进行并行处理
        List<Future<String>> futureList = new ArrayList<>();
        ThreadPoolUtils threadPoolUtils = ThreadPoolUtils.getInstance();
        Map<String, Future<String>> futureMap = new HashMap<>();

        // Every item is submitted before any result is awaited, so the agent calls run
        // concurrently and the total wait is roughly that of the slowest call.
        for (AiMaterialParam param : aiMaterialParams) {
            // 提交任务到线程池
            Future<String> future = threadPoolUtils.runTask(() -> {
                // For itemName 钢筋 and itemDesc HRB400 this builds "项目描述":"钢筋","项目特征描述":"HRB400";
                // followed by a newline; a null field is appended as the text null.
                StringBuilder content = new StringBuilder();
                content.append("\"项目描述\":\"").append(param.getItemName()).append("\",");
                content.append("\"项目特征描述\":\"").append(param.getItemDesc()).append("\";\n");
                // 通过智能体接口对话
                ChatParam chatParam = new ChatParam();
                // The agent is chosen by a fixed code, so every recognize request goes to the same
                // agent.
                chatParam.setAgentCode("krn3yvv1tl");
                chatParam.setReqText(content.toString());
                CommonResponse<String> response = agentService.chatWithAgentByApi(chatParam);
                // The response is serialized so the Future carries a plain String; it is parsed
                // back below with a TypeReference so the generic data type survives.
                return JSONObject.toJSONString(response);
            });

            futureList.add(future);
            // Tasks are keyed by param id; when two params share an id, the later put replaces the
            // earlier Future, so only one of their results is collected although both tasks run.
            futureMap.put(param.getId(), future);

        }

        for (String key : futureMap.keySet()) {
            Future<String> future = futureMap.get(key);
            // 组装结果
            try {
                // Blocks until this item's task finishes; an exception thrown inside the task
                // arrives here wrapped in ExecutionException.
                String result = future.get();
                CommonResponse<String> response = JSONObject.parseObject(
                        result, new TypeReference<CommonResponse<String>>(){}
                );
                String answer = response.getData();
                logger.info("请求 id={},返回answer={}", key, answer);
                // Requiring ```json in the answer guards the split below, where index 1 would
                // otherwise be out of range.
                if (response.isSuccess() && answer != null && answer.contains("```json")) {
                    // For an answer like intro ```json {...} ``` tail, splitting on ```json and
                    // taking [1] keeps {...} ``` tail, and splitting that on ``` and taking [0]
                    // leaves {...}; only the first fenced block is used.
                    answer = answer.split("```json")[1];
                    answer = answer.split("```")[0];
                    // A malformed block throws a runtime JSON exception that neither catch below
                    // handles, so it ends the whole request rather than skipping the item.
                    JSONObject jsonObject = JSON.parseObject(answer);
                    AiMaterialVO aiMaterialVO = new AiMaterialVO();
                    aiMaterialVO.setId(key);
                    // Each of the three sections is optional; a missing key leaves the matching
                    // field of the VO unset instead of failing.
                    if (jsonObject.getJSONObject("分类信息") != null) {
                        Category category = new Category();
                        category.setCategoryId(jsonObject.getJSONObject("分类信息").getString("分类ID"));
                        category.setCategoryName(jsonObject.getJSONObject("分类信息").getString("分类名称"));
                        aiMaterialVO.setCategory(category);
                    }
                    if (jsonObject.getJSONArray("匹配属性") != null) {
                        List<MatchProperty> matchProperties = new ArrayList<>();
                        for (Object obj : jsonObject.getJSONArray("匹配属性")) {
                            // The cast expects every element of the array to be a JSON object.
                            JSONObject mp = (JSONObject) obj;
                            MatchProperty matchProperty = new MatchProperty();
                            matchProperty.setPropertyId(mp.getString("属性ID"));
                            matchProperty.setPropertyName(mp.getString("属性名称"));
                            matchProperty.setPropertyValueId(mp.getString("属性值ID"));
                            matchProperty.setPropertyValue(mp.getString("属性值"));
                            matchProperties.add(matchProperty);
                        }
                        aiMaterialVO.setMatchProperties(matchProperties);
                    }
                    if (jsonObject.getJSONArray("扩展属性") != null) {
                        List<ExtProperty> extProperties = new ArrayList<>();
                        for (Object obj : jsonObject.getJSONArray("扩展属性")) {
                            JSONObject ep = (JSONObject) obj;
                            ExtProperty extProperty = new ExtProperty();
                            // Extension properties carry no ids; the property name itself becomes
                            // the key.
                            extProperty.setPropertyKey(ep.getString("属性名称"));
                            extProperty.setPropertyValue(ep.getString("属性值"));
                            extProperties.add(extProperty);
                        }
                        aiMaterialVO.setExtProperties(extProperties);
                    }
                    resList.add(aiMaterialVO);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
        logger.info("请求成功，返回数量：{}，请求数量：{}", resList.size(), aiMaterialParams.size());
        return CommonResponse.success(resList);
    }


    /**
     * Rows missing a category id or name, or a property id or name, are skipped without notice. A
     * null or empty list returns success with nothing written. Each valid row opens its own
     * connection and commits on its own, so when a later row fails, earlier rows stay inserted and
     * the error message is returned.
     */
    @RequestMapping(value = "/ai/material2ai/train",method = RequestMethod.POST)
    public CommonResponse<String> putMaterial2AiTrain(@RequestBody List<AiMaterialTrainVO> aiMaterialTrainVos){


        if(aiMaterialTrainVos!=null && aiMaterialTrainVos.size()>0){
            for(AiMaterialTrainVO aiMaterialTrainVO:aiMaterialTrainVos){
                if(aiMaterialTrainVO.getCategoryId()==null || StringUtils.isBlank(aiMaterialTrainVO.getCategoryName())){
                    continue;
                }
                if(aiMaterialTrainVO.getPropertyId()==null || StringUtils.isBlank(aiMaterialTrainVO.getPropertyName())){
                    continue;
                }
               // The id comes from IdWorker; the other four values are concatenated into the
               // statement as quoted text literals.
               String insertSql = "insert into ejc_ai_material(id,categoryid,categoryname,propertyid,propertyname)  values("
                        +IdWorker.getId() +",'"+aiMaterialTrainVO.getCategoryId()+"','"+
                        aiMaterialTrainVO.getCategoryName()+"' ,'"+
                        aiMaterialTrainVO.getPropertyId()+"','"+
                        aiMaterialTrainVO.getPropertyName()+"')";
                String jdbcUrl = "jdbc:mysql://" + jdbcaddr +":"+jdbcport+"/ejc-ai?useUnicode=true&characterEncoding=utf-8&autoReconnect=true&failOverReadOnly=false&useSSL=false&allowMultiQueries=true";
                try {
                    // Loads the driver class named in configuration so DriverManager can resolve
                    // the jdbc:mysql URL.
                    Class.forName(driver);
                    // try-with-resources closes the statement and then the connection even when
                    // the insert throws.
                    try (Connection connection = DriverManager.getConnection(jdbcUrl, username, password);
                         Statement statement = connection.createStatement()) {
                        statement.executeUpdate(insertSql);
                    }
                } catch (Exception e) {
                    logger.error("物资训练数据写入失败：{}", e.getMessage());
                    return CommonResponse.error("物资训练数据写入失败：" + e.getMessage());
                }
            }
        }
        return CommonResponse.success("执行成功!");
    }

    /**
     * Delegates to the item service; pushMaterialToAi returns an error until a knowledge base and
     * a category exist for the caller's tenant.
     */
    @RequestMapping(value = "/initTenantMaterialKnowledge", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<String>initTenantMaterialKnowledge(@RequestParam Long tenantId){
        knowledgeItemService.initTenantMaterialKnowledge(tenantId);
        return CommonResponse.success("执行成功！");
    }

    /**
     * The tenant comes from the query parameter, not the invocation context; nothing here pairs a
     * start with a later end call.
     */
    @RequestMapping(value = "/startSyncLock", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<String> startSyncLock(@RequestParam Long tenantId){
        syncLockStateService.startSync(tenantId);
        return CommonResponse.success("上锁成功！");
    }

    @RequestMapping(value = "/endSyncLock", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<String> endSyncLock(@RequestParam Long tenantId){
        syncLockStateService.endSync(tenantId);
        return CommonResponse.success("解锁成功！");
    }

    /**
     * Reports the lock state kept by the service that startSyncLock and endSyncLock update.
     */
    @RequestMapping(value = "/isSync", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<Boolean> isSync(@RequestParam Long tenantId){
        return CommonResponse.success("查询状态成功！", syncLockStateService.isSync(tenantId));
    }

    /**
     * Runs only when the tenant holds the material-identify resource. It processes materials in
     * order and returns at the first failure. Materials already handled stay stored, while the
     * failing material's vectors are removed from the embedding store.
     */
    @RequestMapping(value = "/ai/material/train",method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> pushMaterialToAi(@RequestBody List<MaterialVO> materialVOS){
        CommonResponse<Boolean> response = resourceApi.checkResource("material-identify", InvocationInfoProxy.getTenantid());
        if(response.isSuccess() && response.getData()){
            //添加物资底库
            String indexName = "TenantMaterialKnowledge_"+InvocationInfoProxy.getTenantid();
            KnowledgeBaseEntity knowledgeBase = knowledgeBaseService.queryBaseDataByCode(indexName);
            if (knowledgeBase == null) {
                return CommonResponse.error("租户物资知识库未初始化！");
            }
            EmbeddingModel embeddingModel = ejcAiEmbeding.getEmbeddingModel(indexName);
            QueryWrapper<ExtDictCategoryEntity> categoryQueryWrapper = new QueryWrapper<>();
            categoryQueryWrapper.eq("knowledge_base_id",knowledgeBase.getId());
            List<ExtDictCategoryEntity> categories = extDictCategoryService.list(categoryQueryWrapper);
            if (ListUtil.isEmpty(categories)) {
                return CommonResponse.error("租户物资知识库未初始化！");
            }
            // Only the first category of the base is used; every dictionary entry created below is
            // filed under it.
            ExtDictCategoryEntity category = categories.get(0);
            EmbeddingStore<TextSegment> embeddingStore = ejcAiEmbeding.getEmbeddingStore(indexName);
            QueryParam param = new QueryParam();
            param.getParams().put("knowledgeBaseId",Parameter.getEqInstance(knowledgeBase.getId()));
            param.getParams().put("fileCode",Parameter.getEqInstance("MaterialKnowledge_"+InvocationInfoProxy.getTenantid()));
            // get(0) throws when no item matches MaterialKnowledge_<tenant>; this runs before the
            // per-material try, so it is not turned into an error response.
            KnowledgeItemEntity itemEntity = knowledgeItemService.queryList(param, false).get(0);
            for(int i = 0; i<materialVOS.size(); i++){
                //如果出现异常，则将本条已经存入向量库的数据删除，避免数据错乱，并返回失败
                List<String> allEmbeddingIds = new ArrayList<>();
                try{
                    MaterialVO materialVO = materialVOS.get(i);
                    List<TextSegment> documents = new ArrayList<>();
                    List<KnowledgeEmbeddingEntity> embeddingEntitys = new ArrayList<>();
                    List<KnowledgeEmbeddingPointsEntity> listPoints = new ArrayList<>();
                    QueryWrapper<ExtDictEntity> extDictWrapper = new QueryWrapper<>();
                    extDictWrapper.eq("ext_dict_category_id",category.getId());
                    extDictWrapper.eq("field",materialVO.getName());
                    extDictWrapper.eq("knowledge_base_id",knowledgeBase.getId());
                    // The dictionary entry is looked up by category, material name and base; if
                    // several share a name, the first is reused.
                    List<ExtDictEntity> dbExtDictList = extDictService.list(extDictWrapper);
                    ExtDictEntity dict = null;
                    if(dbExtDictList != null && dbExtDictList.size() > 0){
                        dict = dbExtDictList.get(0);
                    }else{
                        dict = new ExtDictEntity();
                        dict.setId(IdWorker.getId());
                        dict.setKnowledgeBaseId(knowledgeBase.getId());
                        dict.setField(materialVO.getName());
                        dict.setKnowledgeBaseCode(knowledgeBase.getCode());
                        dict.setExtDictCategoryId(category.getId());
                        //所有数据都属于统一一个租户；
                        dict.setTenantId(999999L);
                        extDictService.save(dict);
                        //删除缓存
                        String extDictRedisKey = "KnowledgeExtDict:" + knowledgeBase.getCode();
                        // The cached dictionary for this base code is deleted after the insert so
                        // that the next reader reloads it with the new field, e.g. key
                        // KnowledgeExtDict:TenantMaterialKnowledge_1001.
                        redisTemplate.delete(extDictRedisKey);
                    }

                    JSONObject tableJson = new JSONObject();
                    // Each field is appended as label:value plus a tab. Material id 5, category 7,
                    // code M01, name 钢管, spec DN50 and unit 米 give
                    // 物资id:5\t物资分类id:7\t物资编码:M01\t物资名称:钢管\t规格:DN50\t计量单位:米\t. tableJson gets the
                    // same pairs.
                    String contentText = "";
                    contentText += "物资id:" + materialVO.getId() + "\t";
                    tableJson.put("物资id", materialVO.getId());
                    contentText += "物资分类id:" + materialVO.getCategoryId() + "\t";
                    tableJson.put("物资分类id", materialVO.getCategoryId());
                    contentText +="物资编码:" + materialVO.getCode() + "\t";
                    tableJson.put("物资编码", materialVO.getCode());
                    contentText += "物资名称:" + materialVO.getName() + "\t";
                    tableJson.put("物资名称", materialVO.getName());
                    contentText += "规格:" + materialVO.getSpec() + "\t";
                    tableJson.put("规格", materialVO.getSpec());
                    contentText += "计量单位:" + materialVO.getUnitName() + "\t";
                    tableJson.put("计量单位", materialVO.getUnitName());
                    // The metadata key and value are both the material name.
                    Metadata metadata = TextSegment.from(contentText).metadata().add(materialVO.getName(),
                            materialVO.getName());
                    TextSegment textSegment = TextSegment.from(contentText, metadata);
                    Long pointId = null;
                    documents.add(textSegment);
                    // Generated before the lookup but used only when no embedding row exists, as
                    // the new row's id and as the link from the relation and point rows.
                    Long embeddingId = IdWorker.getId();
                    // Overwrites the base query used above, which is no longer needed once
                    // itemEntity is loaded. It then searches this item's embeddings by material id
                    // with fuzzy matching on content, and the first hit is treated as this
                    // material's row.
                    param = new QueryParam();
                    param.setSearchText(materialVO.getId().toString());
                    param.getParams().put("itemId", new Parameter("eq", itemEntity.getId()));
                    List<String> fuzzyFields = param.getFuzzyFields();
                    fuzzyFields.add("content");
                    List<KnowledgeEmbeddingEntity> embeddingList = knowledgeEmbeddingService.queryList(param,
                            false);
                    if (ListUtil.isNotEmpty(embeddingList)) {
                        // An existing row only gets its content, init content, table content and
                        // tenant rewritten; the vector store, the points and the relations are not
                        // touched on this path.
                        KnowledgeEmbeddingVO saveOrUpdateVO = BeanMapper.map(embeddingList.get(0),
                                KnowledgeEmbeddingVO.class);
                        //即使有，也要将数据重新更新知识库；
                        saveOrUpdateVO.setContent(contentText);
                        saveOrUpdateVO.setInitContent(tableJson.toJSONString());
                        saveOrUpdateVO.setTableContent(tableJson.toJSONString());
                        saveOrUpdateVO.setTenantId(999999L);
                        knowledgeEmbeddingService.saveTableData(saveOrUpdateVO);
                    } else {
                        KnowledgeEmbeddingEntity embeddingEntity = new KnowledgeEmbeddingEntity();
                        embeddingEntity.setItemId(itemEntity.getId());
                        embeddingEntity.setId(embeddingId);
                        embeddingEntity.setSliceState(1);
                        embeddingEntity.setType(1);
                        embeddingEntity.setContent(contentText);
                        embeddingEntity.setInitContent(tableJson.toJSONString());
                        embeddingEntity.setTableContent(tableJson.toJSONString());
                        // Sequence counts down from the list size: with three materials they get
                        // 3, 2 and 1.
                        embeddingEntity.setSequence(materialVOS.size()-i);
                        embeddingEntity.setTenantId(999999L);
                        embeddingEntitys.add(embeddingEntity);

                        ExtDictRelationEntity relation = new ExtDictRelationEntity();
                        relation.setId(IdWorker.getId());
                        relation.setField(materialVO.getName());
                        relation.setEmbeddingId(embeddingId);
                        relation.setExtDictId(dict.getId());
                        relation.setType(2);
                        relation.setTenantId(999999L);
                        // The relation row is saved before embedding, so a later failure removes
                        // the vectors but leaves this relation and any newly created dictionary
                        // row in place.
                        extDictRelationService.save(relation);
                        // The returned JSON holds embeddings and embeddingIds as lists in the same
                        // order as documents, which the loop below indexes by j.
                        JSONObject json = documentSplitUtil.documentStoreList(documents, embeddingModel, embeddingStore);

                        List embeddings = (List) json.get("embeddings");
                        List embeddingIds = (List) json.get("embeddingIds");
                        // The store ids are recorded at once so the catch can remove them if any
                        // later save fails.
                        allEmbeddingIds.addAll(embeddingIds);
                        for (int j = 0; j < documents.size(); j++) {
                            TextSegment segment = documents.get(j);
                            Embedding embedding = (Embedding) embeddings.get(j);
                            String id = (String) embeddingIds.get(j);
                            KnowledgeEmbeddingPointsEntity p = new KnowledgeEmbeddingPointsEntity();
                            p.setEmbeddingId(embeddingId);
                            p.setUuid(id);
                            p.setContent(segment.text());
                            p.setInitContent(segment.text());
                            // The vector is stored as text such as [0.1, 0.2, 0.3].
                            p.setVector(Arrays.toString(embedding.vector()));
                            p.setType(1);
                            p.setTenantId(999999L);
                            // With the single segment built above, j is 0 and the sequence is 1.
                            p.setSequence(documents.size() - j);
                            // Only the segment built for this material gets an explicit point id;
                            // since documents holds just that segment, its point gets one.
                            if (segment.equals(textSegment)) {
                                pointId = IdWorker.getId();
                                p.setId(pointId);
                            }
                            listPoints.add(p);
                        }
                        // Both batches are saved only after all point rows are built, with batch
                        // size equal to the list size.
                        knowledgeEmbeddingService.saveOrUpdateBatch(embeddingEntitys, embeddingEntitys.size(), false);
                        if (ListUtil.isNotEmpty(listPoints)) {
                            knowledgeEmbeddingPointsService.saveOrUpdateBatch(listPoints, listPoints.size(), false);
                        }
                    }
                }catch (Exception e){
                    logger.error("生成向量数据库信息失败：{}", e.getMessage());
                    // Only vectors already written for this material are removed; database rows
                    // saved earlier in the same iteration are not rolled back.
                    if (ListUtil.isNotEmpty(allEmbeddingIds)) {
                        embeddingStore.removeAll(allEmbeddingIds);
                    }
                    return CommonResponse.error("生成向量数据库信息失败：" + e.getMessage());
                }
            }
            return CommonResponse.success("执行成功!");
        }else{
            // A failed or negative entitlement check returns the resource service's own message.
            return CommonResponse.error(response.getMsg());
        }
    }
}
