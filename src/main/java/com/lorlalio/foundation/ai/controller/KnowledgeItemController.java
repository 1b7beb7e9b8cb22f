/*
 * Exposes HTTP endpoints under knowledgeItem for knowledge document items. Create, update, detail,
 * delete and paged queries go to the item service and map entities to VOs, while reference-doc
 * lookup turns a chat message's stored embedding ids into items. Most of the code is a tenant
 * material sync: it pulls materials in batches of 500, either through the material API or by an
 * HTTP POST to baseHost depending on aiEnvModel, and turns each material into dictionary rows,
 * dictionary relations, an embedding row, vector points and a vector-store entry in the tenant's
 * material knowledge base. A per-tenant lock row kept by the sync lock service guards that sync.
 * It is checked and started before the work, ended on every return and runtime exception after
 * that, and can be flagged by forceStopSyncTenantMaterial so the loop stops after the current
 * batch.
 */
package com.lorlalio.foundation.ai.controller;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.lorlalio.foundation.ai.bean.ExtDictCategoryEntity;
import com.lorlalio.foundation.ai.bean.ExtDictEntity;
import com.lorlalio.foundation.ai.bean.ExtDictRelationEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingPointsEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeItemEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeMessageEntity;
import com.lorlalio.foundation.ai.bean.SyncLockStateEntity;
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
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
import com.lorlalio.foundation.ai.vo.KnowledgeEmbeddingVO;
import com.lorlalio.foundation.ai.vo.KnowledgeItemVO;
import com.lorlalio.foundation.resource.api.IResourceApi;
import com.lorlalio.foundation.share.api.IMaterialApi;
import com.lorlalio.foundation.share.vo.MaterialVO;
import com.lorlalio.foundation.share.vo.MaterialsToAiVO;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.kit.mapper.BeanMapper;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.core.response.Parameter;
import com.lorlalio.framework.core.response.QueryParam;
import com.lorlalio.framework.core.util.HttpTookit;
import com.lorlalio.support.idworker.util.IdWorker;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 知识文档项控制器类
 */
@Controller
@RequestMapping("knowledgeItem")
public class KnowledgeItemController implements Serializable {

    private static final long serialVersionUID = 1L;

    private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private IKnowledgeItemService service;

    @Autowired
    private IKnowledgeMessageService knowledgeMessageService;

    @Autowired
    private IResourceApi resourceApi;

    @Autowired
    private IKnowledgeBaseService knowledgeBaseService;

    @Autowired
    private IExtDictService extDictService;

    @Autowired
    private IMaterialApi materialApi;

    /**
     * Embeds text segments and writes them to the vector store, returning the vectors and store
     * ids that the sync saves as points.
     */
    @Autowired
    private DocumentSplitUtil documentSplitUtil;

    /**
     * Supplies the embedding model and the embedding store, which the sync looks up by the
     * knowledge base's index name.
     */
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

    /**
     * Holds the per-tenant lock row used to refuse a second concurrent sync and to request a
     * forced stop.
     */
    @Autowired
    private ISyncLockStateService syncLockStateService;

    /**
     * Used only to delete a knowledge base's dictionary cache key whenever the sync inserts a new
     * dictionary row.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Selects the deployment mode. The default "ejc" turns on the resource check and calls
     * materialApi directly; any other value makes the sync post JSON to baseHost instead.
     */
    @Value("${ejc.ai.env.model:ejc}")
    private String aiEnvModel;

    /**
     * The path "ejc-share-web/material/batchTakeMaterialsToAiAndUpdate" is appended to this value
     * with no separator, so the value must end with one.
     */
    @Value("${common.env.base-host}")
    private String baseHost;

    /**
     * 新增
     *
     * @param saveOrUpdateVO 数据VO
     * @return 通用返回结果
     */
    @RequestMapping(value = "/insert", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<KnowledgeItemVO> insert(@RequestBody KnowledgeItemVO saveOrUpdateVO) {
        // Persistence is left to the service, and the response carries the VO the service returns
        // rather than the request body.
        KnowledgeItemVO vo = service.insert(saveOrUpdateVO);
        return CommonResponse.success("保存或修改单据成功！", vo);
    }

    /**
     * 修改
     *
     * @param saveOrUpdateVO 数据VO
     * @return 通用返回结果
     */
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<KnowledgeItemVO> save(@RequestBody KnowledgeItemVO saveOrUpdateVO) {
        // The service's saveData handles the update, and the response carries whatever VO it
        // returns.
        KnowledgeItemVO vo = service.saveData(saveOrUpdateVO);
        return CommonResponse.success("保存或修改单据成功！", vo);
    }

    /**
     * 单条详细信息
     *
     * @param id 数据ID
     * @return 通用返回结果
     */
    @RequestMapping(value = "/queryDetail", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<KnowledgeItemVO> queryDetail(Long id) {
        KnowledgeItemEntity entity = service.selectById(id);
        // Converts the entity to the client-facing VO by property mapping.
        KnowledgeItemVO vo = BeanMapper.map(entity, KnowledgeItemVO.class);
        return CommonResponse.success("查询详情数据成功！", vo);
    }

    /**
     * 删除
     *
     * @param ids 数据ID集合
     * @return 通用返回结果
     */
    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> delete(@RequestBody List<Long> ids) {
        // The whole id list goes to the service in one call, and the response does not report how
        // many rows were removed.
        service.delData(ids);
        return CommonResponse.success("删除成功！");
    }

    /**
     * 获取对话参考文档
     *
     * @param selectedChatId 当前对话id
     * @return 通用返回结果
     */
    @RequestMapping(value = "/getReferenceDocs", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<List<KnowledgeItemEntity>> queryReferenceDocs(@RequestParam String selectedChatId) {
        // The message's embeddingIdsStr records which embeddings answered it. A blank value gives
        // an empty list without calling the service.
        KnowledgeMessageEntity messageEntity = knowledgeMessageService.selectById(selectedChatId);
        List<KnowledgeItemEntity> itemList = null;
        if (StringUtils.isNotBlank(messageEntity.getEmbeddingIdsStr())) {
            itemList = service.queryReferenceDocs(messageEntity.getEmbeddingIdsStr());
        } else {
            itemList = new ArrayList<>();
        }
        return CommonResponse.success("查询列表数据成功！", itemList);
    }

    /**
     * 查询分页列表
     *
     * @param param 查询条件
     * @return 通用返回结果
     */
    @RequestMapping(value = "/queryList", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<IPage<KnowledgeItemVO>> queryList(@RequestBody QueryParam param) {
        // Changes the caller's QueryParam in place. fileName joins the fuzzy fields so searchText
        // also matches file names, and the sort is set to sequence ascending and createTime
        // descending.
        List<String> fuzzyFields = param.getFuzzyFields();
        fuzzyFields.add("fileName");
        param.getOrderMap().put("sequence", "asc");
        param.getOrderMap().put("createTime", "desc");
        // The tenant filter comes from the invocation context. Because it is put in after the
        // client's params, it replaces any tenantId condition the client sent.
        param.getParams().put("tenantId", new Parameter("eq", InvocationInfoProxy.getTenantid()));
        IPage<KnowledgeItemEntity> page = service.queryPage(param, false);
        // Rebuilds the page with the same current, size and total, so only the record type changes
        // from entity to VO.
        IPage<KnowledgeItemVO> pageData = new Page<>(page.getCurrent(), page.getSize(), page.getTotal());
        pageData.setRecords(BeanMapper.mapList(page.getRecords(), KnowledgeItemVO.class));
        return CommonResponse.success("查询列表数据成功！", pageData);
    }

    /**
     * 获取参照分页数据
     *
     * @param pageNumber   页码
     * @param pageSize     页大小
     * @param condition    查询条件
     * @param searchText   模糊查询文本
     * @param searchObject 普通窗参照id
     * @return CommonResponse<IPage < KnowledgeItemVO>>
     */
    @RequestMapping(value = "/refKnowledgeItemData", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<IPage<KnowledgeItemVO>> refKnowledgeItemData(@RequestParam Integer pageNumber, @RequestParam Integer pageSize,
                                                                       String condition, String searchObject, String searchText) {
        // 构造查询参数
        QueryParam param = new QueryParam();
        param.setPageSize(pageSize);
        param.setPageIndex(pageNumber);
        param.setSearchText(searchText);
        param.setSearchObject(searchObject);
        // The context tenant filter is added before the condition keys, so a tenantId key inside
        // condition would replace it.
        param.getParams().put("tenantId", new Parameter("eq", InvocationInfoProxy.getTenantid()));
        if (StringUtils.isNotEmpty(condition)) {
            // condition is a JSON object, and each entry becomes an equality filter; for example
            // {"knowledgeBaseId":5} adds knowledgeBaseId = 5. An empty or null string adds
            // nothing.
            JSONObject.parseObject(condition).forEach((key, value) -> param.getParams().put(key, Parameter.getEqInstance(value)));
        }
        // 调用查询方法
        IPage<KnowledgeItemEntity> page = service.queryPage(param, false);
        // 返回处理后的页面数据
        IPage<KnowledgeItemVO> pageData = new Page<>(page.getCurrent(), page.getSize(), page.getTotal());
        pageData.setRecords(BeanMapper.mapList(page.getRecords(), KnowledgeItemVO.class));
        return CommonResponse.success("查询参照数据成功！", pageData);
    }

    /**
     * Passes the raw servlet request straight to the service; this method reads nothing from it.
     */
    @RequestMapping(value = "/knowledgeItemDispatch", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> knowledgeItemDispatch(HttpServletRequest request) {
        service.insertKnowledgeItemDispatch(request);
        return CommonResponse.success("执行成功！");
    }

    /**
     * The sync also calls this when the tenant's material knowledge base does not exist yet.
     */
    @RequestMapping(value = "/initTenantMaterialKnowledge", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<String> initTenantMaterialKnowledge(@RequestParam Long tenantId) {
        service.initTenantMaterialKnowledge(tenantId);
        return CommonResponse.success("执行成功！");
    }

    /**
     * Reports the same lock state the sync checks before it starts, so a client can see whether a
     * sync is running.
     */
    @RequestMapping(value = "/getSyncLockState", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<Boolean> getSyncLockState(@RequestParam Long tenantId) {
        return CommonResponse.success("查询成功！", syncLockStateService.isSync(tenantId));
    }

    /**
     * 同步物料知识库
     *
     * @param tenantId 租户ID
     * @return CommonResponse<String>
     */
    @RequestMapping(value = "/syncTenantMaterialKnowledge", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<String> syncTenantMaterialKnowledge(@RequestParam Long tenantId) {
        // 判断是否正在同步，若正在同步则不允许操作
        Boolean isSync = syncLockStateService.isSync(tenantId);
        // A request that arrives while the lock reports a running sync is refused before any work
        // is done or the lock is changed.
        if (isSync) {
            return CommonResponse.error("正在同步中，请勿重复操作！");
        }
        // 查询资源是否充足
        if (aiEnvModel.equals("ejc")) {
            // The resource check runs only in ejc mode. It fails the request both when the call
            // fails and when it succeeds with false, and returns the API's message. This path
            // exits before the lock is taken, so it needs no endSync.
            CommonResponse<Boolean> response = resourceApi.checkResource("material-identify", tenantId);
            if (!response.isSuccess() || !response.getData()) {
                return CommonResponse.error(response.getMsg());
            }
        }
        // 标记租户开启同步
        syncLockStateService.startSync(tenantId);
        // From here on the lock is held, so every return below and any runtime exception ends it.
        // A new early return must call endSync too.
        try {
            // 查询租户物料知识库
            String indexName = "TenantMaterialKnowledge_" + tenantId;
            KnowledgeBaseEntity knowledgeBase = knowledgeBaseService.queryBaseDataByCode(indexName);
            // A missing base is created through initTenantMaterialKnowledge and then looked up
            // again by the same code.
            if (knowledgeBase == null) {
                initTenantMaterialKnowledge(tenantId);
                knowledgeBase = knowledgeBaseService.queryBaseDataByCode("TenantMaterialKnowledge_" + tenantId);
            }
            //查询该知识库的父级文档
            QueryParam param = QueryParam.getInstance();
            param.getParams().put("knowledgeBaseId", Parameter.getEqInstance(knowledgeBase.getId()));
            param.getParams().put("fileCode", Parameter.getEqInstance("MaterialKnowledge_" + tenantId));
            // The parent item whose fileCode is MaterialKnowledge_<tenantId> anchors every
            // embedding row this sync writes. The code takes the first match and expects one to
            // exist.
            KnowledgeItemEntity itemEntity = service.queryList(param, false).get(0);
            QueryWrapper<ExtDictEntity> wrapper = new QueryWrapper<>();
            wrapper.eq("knowledge_base_id", knowledgeBase.getId());
            // 分批次同步物料信息开始
            MaterialsToAiVO materialsToAiVO = new MaterialsToAiVO();
            // Every fetch sends size 500. The same VO is reused for later fetches, with
            // idsForUpdate added to it.
            materialsToAiVO.setTenantId(tenantId);
            materialsToAiVO.setSize(500);
            CommonResponse<List<MaterialVO>> materialResp;
            // The first batch is fetched the same way as later ones: a direct API call in ejc
            // mode, otherwise a JSON POST whose reply is parsed back into a CommonResponse. Any
            // exception becomes an error response.
            if (aiEnvModel.equals("ejc")) {
                materialResp = materialApi.batchTakeMaterialsToAiAndUpdate(materialsToAiVO);
            } else {
                try {
                    String result = HttpTookit.postByJson(baseHost + "ejc-share-web/material/batchTakeMaterialsToAiAndUpdate",
                            JSONObject.toJSONString(materialsToAiVO));
                    materialResp = JSONObject.parseObject(result, new TypeReference<CommonResponse<List<MaterialVO>>>() {
                    });
                } catch (Exception e) {
                    logger.error("同步租户【" + tenantId + "】物料知识库失败！" + e.getMessage());
                    materialResp = CommonResponse.error("同步租户【" + tenantId + "】物料知识库失败！");
                }
            }
            // A failed first fetch, or an empty first batch just below, ends the lock and returns
            // an error. The empty case is reported as an error, not as a success.
            if (!materialResp.isSuccess()) {
                // 物料远程接口调用失败，标记租户同步结束
                syncLockStateService.endSync(tenantId);
                logger.error("同步租户【" + tenantId + "】物料知识库失败！" + materialResp.getMsg());
                return CommonResponse.error(materialResp.getMsg());
            }
            List<MaterialVO> materials = materialResp.getData();
            if (ListUtil.isEmpty(materials)) {
                // 无需同步物料信息，标记租户同步结束
                syncLockStateService.endSync(tenantId);
                logger.info("没有需要同步的物料! 同步租户【" + tenantId + "】物料知识库结束！");
                return CommonResponse.error("没有需要同步的物料！");
            }
            logger.info("开始同步租户【" + tenantId + "】物料知识库, Material-Size:" + materials.size());
            // The model and store are obtained once and reused for every material in every batch.
            EmbeddingModel embeddingModel = ejcAiEmbeding.getEmbeddingModel(indexName);
            EmbeddingStore<TextSegment> embeddingStore = ejcAiEmbeding.getEmbeddingStore(indexName);
            // Collects the store ids written for the material being processed, so that the catch
            // block can remove them from the store.
            List<String> allEmbeddingIds = new ArrayList<>();
            //查询字典分类
            QueryWrapper<ExtDictCategoryEntity> categoryQueryWrapper = new QueryWrapper<>();
            categoryQueryWrapper.eq("knowledge_base_id", knowledgeBase.getId());
            List<ExtDictCategoryEntity> categories = extDictCategoryService.list(categoryQueryWrapper);
            ExtDictCategoryEntity category = null;
            // The knowledge base's first category is reused. Only when none exists is a default
            // one created, with its innerCode set to its own id as text.
            if (categories != null && categories.size() > 0) {
                category = categories.get(0);
            } else {
                category = new ExtDictCategoryEntity();
                category.setId(IdWorker.getId());
                category.setKnowledgeBaseId(knowledgeBase.getId());
                category.setName("默认分类");
                category.setInnerCode(category.getId() + "");
                category.setSequence(0);
                category.setTenantId(999999L);
                extDictCategoryService.saveOrUpdate(category, false);
            }

            // Cache key for this base's dictionary, for example
            // KnowledgeExtDict:TenantMaterialKnowledge_42. It is deleted after each new dictionary
            // row, so no cached copy lacks that row.
            String extDictRedisKey = "KnowledgeExtDict:" + knowledgeBase.getCode();
            int index = 1;
            // Loops once per batch while the latest fetch succeeded and returned materials. If a
            // later fetch fails, the loop stops and that fetch's message becomes the final error.
            while (materialResp.isSuccess() && ListUtil.isNotEmpty(materials)) {
                //开始遍历物料
                for (int i = 0; i < materials.size(); i++) {
                    try {
                        // 失败时只移除本条物料存入的向量
                        allEmbeddingIds.clear();
                        MaterialVO materialVO = materials.get(i);
                        List<TextSegment> documents = new ArrayList<>();
                        List<KnowledgeEmbeddingEntity> embeddingEntitys = new ArrayList<>();
                        List<KnowledgeEmbeddingPointsEntity> listPoints = new ArrayList<>();
                        // 物料名称和字典关系
                        QueryWrapper<ExtDictEntity> extDictWrapper = new QueryWrapper<>();
                        extDictWrapper.eq("ext_dict_category_id", category.getId());
                        extDictWrapper.eq("field", materialVO.getName());
                        extDictWrapper.eq("knowledge_base_id", knowledgeBase.getId());
                        // The material name is looked up as a dictionary field within this
                        // category and base. A new dictionary row is saved only when none matches,
                        // so repeated syncs reuse the same row.
                        List<ExtDictEntity> dbExtDictList = extDictService.list(extDictWrapper);
                        ExtDictEntity dict = null;
                        if (dbExtDictList != null && dbExtDictList.size() > 0) {
                            dict = dbExtDictList.get(0);
                        } else {
                            dict = new ExtDictEntity();
                            dict.setId(IdWorker.getId());
                            dict.setKnowledgeBaseId(knowledgeBase.getId());
                            dict.setField(materialVO.getName());
                            dict.setKnowledgeBaseCode(knowledgeBase.getCode());
                            dict.setExtDictCategoryId(category.getId());
                            dict.setTenantId(999999L);
                            extDictService.save(dict);
                            redisTemplate.delete(extDictRedisKey);
                        }
                        //构造参数查询当前物资是否已经有了对应的embeddingEntity
                        param = new QueryParam();
                        param.setSearchText("物资id:" + materialVO.getId() + "\t");
                        param.getParams().put("itemId", new Parameter("eq", itemEntity.getId()));
                        List<String> fuzzyFields = param.getFuzzyFields();
                        fuzzyFields.add("content");
                        List<KnowledgeEmbeddingEntity> embeddingList = knowledgeEmbeddingService.queryList(param, false);
                        // 已有的物资沿用其切片
                        Long embeddingId = ListUtil.isNotEmpty(embeddingList) ? embeddingList.get(0).getId() : IdWorker.getId();
                        ExtDictRelationEntity relation = new ExtDictRelationEntity();
                        relation.setId(IdWorker.getId());
                        relation.setField(materialVO.getName());
                        relation.setEmbeddingId(embeddingId);
                        relation.setExtDictId(dict.getId());
                        relation.setType(2);
                        relation.setTenantId(999999L);
                        // The relation is saved only if none exists yet for this embedding id and
                        // field, so running the sync again does not duplicate relations.
                        if (extDictRelationService.count(new QueryWrapper<ExtDictRelationEntity>().eq("embedding_id", embeddingId).eq("field", relation.getField())) == 0) {
                            extDictRelationService.save(relation);
                        }

                        // The description gets the same dictionary-and-relation handling as the
                        // name, but only when it is non-empty.
                        if (StringUtils.isNotEmpty(materialVO.getDescription())) {
                            //物料描述字典
                            extDictWrapper = new QueryWrapper<>();
                            extDictWrapper.eq("ext_dict_category_id", category.getId());
                            extDictWrapper.eq("field", materialVO.getDescription());
                            extDictWrapper.eq("knowledge_base_id", knowledgeBase.getId());
                            dbExtDictList = extDictService.list(extDictWrapper);
                            if (dbExtDictList != null && dbExtDictList.size() > 0) {
                                dict = dbExtDictList.get(0);
                            } else {
                                dict = new ExtDictEntity();
                                dict.setId(IdWorker.getId());
                                dict.setKnowledgeBaseId(knowledgeBase.getId());
                                dict.setField(materialVO.getDescription());
                                dict.setKnowledgeBaseCode(knowledgeBase.getCode());
                                dict.setExtDictCategoryId(category.getId());
                                dict.setTenantId(999999L);
                                extDictService.save(dict);
                                redisTemplate.delete(extDictRedisKey);
                            }
                            relation = new ExtDictRelationEntity();
                            relation.setId(IdWorker.getId());
                            relation.setField(materialVO.getDescription());
                            relation.setEmbeddingId(embeddingId);
                            relation.setExtDictId(dict.getId());
                            relation.setType(2);
                            relation.setTenantId(999999L);
                            if (extDictRelationService.count(new QueryWrapper<ExtDictRelationEntity>().eq("embedding_id", embeddingId).eq("field", relation.getField())) == 0) {
                                extDictRelationService.save(relation);
                            }
                        }

                        JSONObject tableJson = new JSONObject();
                        String segmentText = "";
                        //构造文档内容
                        segmentText = segmentText + "物资id:" + materialVO.getId() + "\t";
                        tableJson.put("物资id", materialVO.getId());
                        segmentText = segmentText + "物资分类id:" + materialVO.getCategoryId() + "\t";
                        tableJson.put("物资分类id", materialVO.getCategoryId());
                        segmentText = segmentText + "物资编码:" + materialVO.getCode() + "\t";
                        tableJson.put("物资编码", materialVO.getCode());
                        segmentText = segmentText + "物资名称:" + materialVO.getName() + "\t";
                        tableJson.put("物资名称", materialVO.getName());
                        segmentText = segmentText + "规格:" + materialVO.getSpec() + "\t";
                        tableJson.put("规格", materialVO.getSpec());
                        segmentText = segmentText + "计量单位:" + materialVO.getUnitName() + "\t";
                        tableJson.put("计量单位", materialVO.getUnitName());
                        // The name, and the description when present, are each added to the
                        // metadata as both key and value.
                        Metadata metadata = TextSegment.from(segmentText).metadata().add(materialVO.getName(), materialVO.getName());
                        if (StringUtils.isNotEmpty(materialVO.getDescription())) {
                            metadata.add(materialVO.getDescription(), materialVO.getDescription());
                        }
                        TextSegment textSegment = TextSegment.from(segmentText, metadata);
                        Long pointId = null;
                        //转化成文档向量
                        documents.add(textSegment);
                        // For an existing embedding row, saveTableData updates only content,
                        // initContent, tableContent and tenant. No new vector is computed or
                        // stored for it here.
                        if (ListUtil.isNotEmpty(embeddingList)) {
                            KnowledgeEmbeddingVO saveOrUpdateVO = BeanMapper.map(embeddingList.get(0), KnowledgeEmbeddingVO.class);
                            saveOrUpdateVO.setContent(segmentText);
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
                            embeddingEntity.setContent(segmentText);
                            embeddingEntity.setInitContent(tableJson.toJSONString());
                            embeddingEntity.setTableContent(tableJson.toJSONString());
                            // Sequence counts down through the batch; with 500 materials, the
                            // first gets 500 and the last gets 1.
                            embeddingEntity.setSequence(materials.size() - i);
                            embeddingEntity.setTenantId(999999L);
                            embeddingEntitys.add(embeddingEntity);
                            //构造embeddings向量
                            JSONObject json = documentSplitUtil.documentStoreList(documents, embeddingModel, embeddingStore);
                            List embeddings = (List) json.get("embeddings");
                            List embeddingIds = (List) json.get("embeddingIds");

                            // Recorded before the database writes, so a later failure for this
                            // material can remove these vectors from the store.
                            allEmbeddingIds.addAll(embeddingIds);

                            for (int j = 0; j < documents.size(); j++) {
                                TextSegment segment = documents.get(j);
                                Embedding embedding = (Embedding) embeddings.get(j);
                                String id = (String) embeddingIds.get(j);

                                KnowledgeEmbeddingPointsEntity point = new KnowledgeEmbeddingPointsEntity();
                                point.setEmbeddingId(embeddingId);
                                point.setUuid(id);
                                point.setContent(segment.text());
                                point.setInitContent(segment.text());
                                // The vector is stored as its Arrays.toString text, for example
                                // [0.1, 0.2].
                                point.setVector(Arrays.toString(embedding.vector()));
                                point.setType(1);
                                point.setTenantId(999999L);
                                // documents holds only this material's segment, so this loop runs
                                // once and the point gets sequence 1.
                                point.setSequence(documents.size() - j);
                                // The single segment is the one built above, so the point always
                                // receives a generated id.
                                if (segment.equals(textSegment)) {
                                    pointId = IdWorker.getId();
                                    point.setId(pointId);
                                }
                                listPoints.add(point);
                            }
                            // The embedding row and its points are written only after the vectors
                            // are stored. A failure here is caught below like any other.
                            knowledgeEmbeddingService.saveOrUpdateBatch(embeddingEntitys, embeddingEntitys.size(), false);
                            if (ListUtil.isNotEmpty(listPoints)) {
                                knowledgeEmbeddingPointsService.saveOrUpdateBatch(listPoints, listPoints.size(), false);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("生成向量数据库信息失败：{}", e.getMessage());
                        // Rows already written for this material stay in the database; only the
                        // vectors recorded in allEmbeddingIds are removed from the store.
                        if (ListUtil.isNotEmpty(allEmbeddingIds)) {
                            embeddingStore.removeAll(allEmbeddingIds);
                        }
                    }
                }
                logger.info("第" + index + "次同步租户【" + tenantId + "】物料知识库, Material-Size:" + materials.size());
                // The ids of the batch just processed are sent with the next fetch request.
                materialsToAiVO.setIdsForUpdate(materials.stream().map(MaterialVO::getId).collect(Collectors.toList()));
                if (aiEnvModel.equals("ejc")) {
                    materialResp = materialApi.batchTakeMaterialsToAiAndUpdate(materialsToAiVO);
                } else {
                    try {
                        String result = HttpTookit.postByJson(baseHost + "ejc-share-web/material/batchTakeMaterialsToAiAndUpdate",
                                JSONObject.toJSONString(materialsToAiVO));
                        materialResp = JSONObject.parseObject(result, new TypeReference<CommonResponse<List<MaterialVO>>>() {
                        });
                    } catch (Exception e) {
                        materialResp = CommonResponse.error("同步租户【" + tenantId + "】物料知识库失败！");
                        logger.error("同步租户【" + tenantId + "】物料知识库失败！" + e.getMessage());
                    }
                }
                // 若无需强制结束，根据当前状态判断是否继续同步，若开启强制结束，更新当前同步状态，结束同步
                if (!syncLockStateService.forbiddenSync(tenantId)) {
                    // forceStopSyncTenantMaterial sets runState to true on the lock row. While
                    // forbiddenSync reports false, materials is replaced here, so the loop
                    // condition sees the new batch together with materialResp from the fetch
                    // above.
                    materials = materialResp.getData();
                    index++;
                } else {
                    // 查询租户同步锁，并设置状态为结束,其他信息不做处理
                    QueryParam queryParam = QueryParam.getInstance();
                    queryParam.getParams().put("tenantId", new Parameter("eq", tenantId));
                    List<SyncLockStateEntity> entities = syncLockStateService.queryList(queryParam, false);
                    // The stop path sets runState back to false and expects the lock row to exist.
                    // The loop exits only after the batch in progress, and a stopped sync still
                    // returns success if its last fetch succeeded.
                    SyncLockStateEntity entity = entities.get(0);
                    entity.setRunState(false);
                    syncLockStateService.saveOrUpdate(entity, false);
                    logger.info("同步租户【" + tenantId + "】物料知识库已强制停止！");
                    break;
                }
            }
            logger.info("同步租户【" + tenantId + "】物料知识库结束！");
            // 标记租户同步结束
            syncLockStateService.endSync(tenantId);
            // The result reflects only the last fetch. Failures of single materials were logged
            // and skipped, so they do not show here.
            return materialResp.isSuccess() ? CommonResponse.success("同步成功！") : CommonResponse.error(materialResp.getMsg());
        } catch (RuntimeException e) {
            // 同步异常中断，标记租户同步结束
            syncLockStateService.endSync(tenantId);
            // The exception is rethrown after the lock is ended, so the caller still sees the
            // failure.
            throw e;
        }
    }

    /**
     * Only marks the tenant's lock row. The running sync notices the mark after it finishes its
     * current batch.
     */
    @RequestMapping(value = "/forceStopSyncTenantMaterial", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<String> forceStopSyncTenantMaterial(@RequestParam Long tenantId) {
        // 查询租户同步锁，并对强制结束标志设为true
        QueryParam queryParam = QueryParam.getInstance();
        queryParam.getParams().put("tenantId", new Parameter("eq", tenantId));
        List<SyncLockStateEntity> entities = syncLockStateService.queryList(queryParam, false);
        // With no lock row there is nothing to stop, and the request is answered as already
        // finished.
        if (ListUtil.isEmpty(entities)) {
            return CommonResponse.success("同步已结束！");
        }
        SyncLockStateEntity entity = entities.get(0);
        entity.setRunState(true);
        syncLockStateService.saveOrUpdate(entity, false);
        return CommonResponse.success("强制停止同步成功！");
    }

    @RequestMapping(value = "/reloadPoints", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<String> reloadPoints() {
        // Hands off to the service. This method takes no input and reports success once the call
        // returns.
        service.reloadPoints();
        return CommonResponse.success("重载成功！");
    }
}
