/*
 * Spring MVC controller for smart receiving bills, with JSON endpoints under "smartBill" that save
 * bills and their detail rows, start or restart recognition on a background thread, return paged
 * or full lists, export to Excel, and look up similar materials. List, reference and export
 * queries are always narrowed to the current tenant and the creating user's code taken from
 * InvocationInfoProxy, and paged results are enriched with attachments fetched in one batch per
 * page. addTagToEmbeddingPoint keeps three stores in step for one tenant knowledge base: the
 * extension dictionary tables, the embedding-point table and the vector store. The injected
 * request supplies the "authority" header, which is handed to background threads and outgoing HTTP
 * calls.
 */
package com.lorlalio.foundation.ai.smart.controller;

import com.alibaba.fastjson.JSONArray;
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
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
import com.lorlalio.foundation.ai.service.IExtDictCategoryService;
import com.lorlalio.foundation.ai.service.IExtDictRelationService;
import com.lorlalio.foundation.ai.service.IExtDictService;
import com.lorlalio.foundation.ai.service.IKnowledgeBaseService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingPointsService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingService;
import com.lorlalio.foundation.ai.service.IKnowledgeItemService;
import com.lorlalio.foundation.ai.smart.bean.SmartReceiveDetailEntity;
import com.lorlalio.foundation.ai.smart.bean.SmartReceiveEntity;
import com.lorlalio.foundation.ai.smart.consts.SmartBillConsts;
import com.lorlalio.foundation.ai.smart.service.ISmartReceiveDetailService;
import com.lorlalio.foundation.ai.smart.service.ISmartReceiveService;
import com.lorlalio.foundation.ai.smart.util.SmartBillThread;
import com.lorlalio.foundation.ai.smart.util.SmartBillUtil;
import com.lorlalio.foundation.ai.smart.vo.SmartReceiveDetailVO;
import com.lorlalio.foundation.ai.smart.vo.SmartReceiveVO;
import com.lorlalio.foundation.ai.utils.DocumentSplitUtil;
import com.lorlalio.foundation.file.api.IAttachmentApi;
import com.lorlalio.foundation.file.vo.AttachmentVO;
import com.lorlalio.foundation.share.api.IMaterialApi;
import com.lorlalio.foundation.share.vo.MaterialVO;
import com.lorlalio.foundation.support.api.IBillTypeApi;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.kit.mapper.BeanMapper;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.core.response.Parameter;
import com.lorlalio.framework.core.response.QueryParam;
import com.lorlalio.framework.core.util.ExcelExport;
import com.lorlalio.framework.core.util.HttpTookit;
import com.lorlalio.framework.skeleton.template.BaseVO;
import com.lorlalio.support.idworker.util.IdWorker;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("smartBill")
public class SmartReceiveController implements Serializable {
    private static final long serialVersionUID = 1L;
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private IKnowledgeBaseService baseService;

    @Autowired
    private IKnowledgeItemService itemService;

    @Autowired
    private IKnowledgeEmbeddingService embeddingService;

    /**
     * Joined straight onto "ejc-share-web/..." with no separator, so the configured host must end
     * with a slash for the remote material URL to be well formed.
     */
    @Value("${common.env.base-host}")
    private String baseHost;

    /**
     * Defaults to "ejc". Only that exact value makes querySimilarMaterialList call materialApi in
     * process; any other value switches it to an HTTP call against baseHost.
     */
    @Value("${ejc.ai.env.model:ejc}")
    private String aiEnvModel;

    /**
     * Used only to read a segment's existing relations when building its tag string; new relations
     * are saved through extDictRelationService.
     */
    @Autowired
    private IExtDictRelationService relationService;

    @Autowired
    private IExtDictCategoryService extDictCategoryService;

    /**
     * Used only by delete, to check each bill against references before anything is removed.
     */
    @Autowired
    private IBillTypeApi billTypeApi;

    /**
     *单据编码
     */
    private static final String BILL_CODE = "SMART_RECEIVE_CODE";

    @Autowired
    private ISmartReceiveService service;

    @Autowired
    private ISmartReceiveDetailService detailService;

    /**
     * Not called here directly; it is passed to every SmartBillThread through setCozeUtil.
     */
    @Autowired
    private SmartBillUtil smartBillUtil;

    @Autowired
    private IAttachmentApi attachmentApi;

    @Autowired
    private DocumentSplitUtil documentSplitUtil;

    /**
     * Supplies the embedding model and the embedding store, both looked up by knowledge base code.
     */
    @Autowired
    private EjcAiEmbeding ejcAiEmbeding;

    @Autowired
    private IKnowledgeEmbeddingPointsService pointsService;

    @Autowired
    private IExtDictService extDictService;

    @Autowired
    private IExtDictRelationService extDictRelationService;

    /**
     * Used only to delete the cached extension dictionary key of a knowledge base once a new
     * dictionary entry has been saved.
     */
    @Autowired
    private RedisTemplate<String,Object> redisTemplate;

    /**
     * Read on the request thread so that the "authority" header can be copied into the background
     * thread and into outgoing HTTP headers.
     */
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private IMaterialApi materialApi;

    @RequestMapping(value = "/saveOrUpdate", method = RequestMethod.POST)
    public @ResponseBody
    CommonResponse<SmartReceiveVO> saveOrUpdate(@RequestBody SmartReceiveVO saveOrUpdateVO) {
        // The receipt photo URL is required on every save, edits included. Null, empty or
        // all-whitespace values throw before anything is mapped or stored.
        Assert.hasText(saveOrUpdateVO.getImageUrl(), "收单照片不能为空！");
        SmartReceiveEntity entity = BeanMapper.map(saveOrUpdateVO, SmartReceiveEntity.class);
        // A code is generated only when the client sent none: "ZS" followed by the local time as
        // 14 digits, to the second, which makes 16 characters in all.
        if(StringUtils.isBlank(entity.getBillCode())){
            LocalDateTime now = LocalDateTime.now();
            // 使用DateTimeFormatter定义格式
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
            String formattedDate = now.format(formatter);
            entity.setBillCode("ZS"+formattedDate);
        }
        // Both defaults apply only when the field is null, so a client-supplied bill date or
        // identify state is kept as sent.
        entity.setBillDate(Optional.ofNullable(entity.getBillDate()).orElse(new Date()));
        entity.setIdentifyState(Optional.ofNullable(entity.getIdentifyState()).orElse(SmartBillConsts.IDENTIFY_STATEING));
        List<SmartReceiveDetailEntity> smartReceiveDetailList = entity.getSmartReceiveDetailList();
        // The summary holds the names of rows not marked "del", with duplicates dropped in
        // first-seen order and the rest joined with "、". Rows A, B(del), A, C give "A、C". If every
        // row is marked "del" the summary becomes an empty string, and a null or empty list sets
        // it to null.
        if(CollectionUtils.isNotEmpty(smartReceiveDetailList)){
            List<String> materialNames = new ArrayList<>();
            for (SmartReceiveDetailEntity t:smartReceiveDetailList) {
                if(!"del".equals(t.getRowState())){
                    materialNames.add(t.getMaterialName());
                }
            }
            entity.setMaterialNames(materialNames.stream().distinct().collect(Collectors.joining("、")));
        }else{
            entity.setMaterialNames(null);
        }

        // The entity id read below for the background thread must be filled in by this call when
        // the bill is new.
        service.saveOrUpdate(entity, false);
        SmartReceiveVO vo = BeanMapper.map(entity, SmartReceiveVO.class);
        // The incoming VO id decides new versus edit, so only a newly created bill starts
        // recognition; edits go through reIdentify to restart it.
        if(saveOrUpdateVO.getId() == null){
            //新增单据时异步启动识别
            SmartBillThread smartBillThread = new SmartBillThread();
            // Header, tenant and user are captured here as plain strings and handed to the thread,
            // which runs outside this request.
            String authority = request.getHeader("authority");
            smartBillThread.setBillId(entity.getId());
            smartBillThread.setCozeUtil(smartBillUtil);
            smartBillThread.setImageUrl(entity.getImageUrl());
            smartBillThread.setTenantId(InvocationInfoProxy.getTenantid().toString());
            smartBillThread.setUserID(InvocationInfoProxy.getUserid().toString());
            smartBillThread.setAuthority(authority);
            // A new plain thread starts for each call and nothing waits for it, so the returned VO
            // still shows the identify state set before recognition ran.
            Thread thread = new Thread(smartBillThread);
            thread.start();
        }
        return CommonResponse.success("保存或修改单据成功！", vo);
    }

    /**
     * Standalone entry point that no endpoint calls. The Java literal ":\\t" is a colon, a
     * backslash and the letter t, so each full-width colon becomes those three characters rather
     * than a colon and a tab.
     */
    public static void main(String[] args) {
        String text = "物资id：1328280508140982274  物资名称：圆盘锯防护罩  规格：  计量单位：个";

        // 将中文冒号替换为英文冒号加\t
        text = text.replace("：",":\\t");

        System.out.println(text);
    }

    @RequestMapping(value = "/reIdentify", method = RequestMethod.POST)
    public @ResponseBody
    CommonResponse<SmartReceiveVO> reIdentify(@RequestBody SmartReceiveVO vo) {
        Long id = vo.getId();
        // Only the id is required. The image URL is optional and replaces the stored one only when
        // it is non-blank, so the thread otherwise reuses the stored photo.
        Assert.notNull(id, "单据ID不能为空！");
        SmartReceiveEntity entity = service.getById(id);
        if(StringUtils.isNotBlank(vo.getImageUrl())){
            entity.setImageUrl(vo.getImageUrl());
        }
        // The in-store state is cleared and the identify state reset before the thread starts. The
        // thread runs only after saveOrUpdateNoES reports success.
        entity.setInstoreState(null);
        entity.setIdentifyState(SmartBillConsts.IDENTIFY_STATEING);
        boolean b = service.saveOrUpdateNoES(entity);
        if(b){
            SmartBillThread smartBillThread = new SmartBillThread();
            smartBillThread.setBillId(id);
            smartBillThread.setCozeUtil(smartBillUtil);
            smartBillThread.setImageUrl(entity.getImageUrl());
            smartBillThread.setUserID(InvocationInfoProxy.getUserid().toString());
            smartBillThread.setTenantId(InvocationInfoProxy.getTenantid().toString());
            String authority = request.getHeader("authority");
            smartBillThread.setAuthority(authority);
            Thread thread = new Thread(smartBillThread);
            thread.start();
        }
        return CommonResponse.success("重新识别中...", BeanMapper.map(entity, SmartReceiveVO.class));
    }

    @RequestMapping(value = "/queryDetail", method = RequestMethod.GET)
    public @ResponseBody
    CommonResponse<SmartReceiveVO> queryDetail(Long id) {
        SmartReceiveEntity entity = service.selectById(id);
        SmartReceiveVO vo = BeanMapper.map(entity, SmartReceiveVO.class);
        return CommonResponse.success("查询详情数据成功！", vo);
    }

    @RequestMapping(value = "/queryReceiveDetailList", method = RequestMethod.POST)
    public @ResponseBody
    CommonResponse<List<SmartReceiveDetailVO>> queryReceiveDetailList(@RequestBody QueryParam param) {
        List<String> fuzzyFields = param.getFuzzyFields();
        // Search text is fuzzily matched against code, name, spec, unit and OCR name, on top of
        // any fuzzy fields the client already listed.
        fuzzyFields.addAll(Arrays.asList("materialCode","materialName","spec","unit","ocrName"));
        Map<String, Parameter> params = param.getParams();
        // The pid parameter must be present and carry a non-null value, or a BusinessException is
        // thrown. An empty string still counts as present.
        if(params.containsKey("pid") && params.get("pid").getValue() != null){
            List<SmartReceiveDetailEntity> smartReceiveDetailEntities = detailService.queryList(param);
            return CommonResponse.success("查询物料明细成功！", BeanMapper.mapList(smartReceiveDetailEntities, SmartReceiveDetailVO.class));
        }else{
            throw new BusinessException("缺少参数智能收单主表pid集合！");
        }
    }

    /**
     * 查询附件列表
     */
    @RequestMapping(value = "/queryFileList", method = RequestMethod.POST)
    public @ResponseBody
    CommonResponse<List<AttachmentVO>> queryFileList(@RequestBody List<List> sourceIds) {
        // The posted list is wrapped as "sourceIds", and the attachment service's response is
        // returned unchanged.
        JSONObject paramStr = new JSONObject();
        paramStr.put("sourceIds",sourceIds);
        return attachmentApi.queryAllBySourceIdList(paramStr);
    }

    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    public @ResponseBody
    CommonResponse<String> delete(@RequestBody List<SmartReceiveVO> vos) {

        // Each bill is checked for references against a fixed bill type code. The first failing
        // check returns an error before removal, so either all listed bills are removed or none
        // is.
        if(ListUtil.isNotEmpty(vos)){
            for (SmartReceiveVO vo : vos){
                CommonResponse<String> resp = billTypeApi.checkQuote("BT202507000001", vo.getId());
                if(!resp.isSuccess()){
                    return CommonResponse.error("删除失败！" + resp.getMsg());
                }
            }
        }
        service.removeByIds(vos.stream().map(BaseVO::getId).collect(Collectors.toList()), true);
        return CommonResponse.success("删除成功！");
    }

    @RequestMapping(value = "/queryList", method = RequestMethod.POST)
    public @ResponseBody
    CommonResponse<IPage<SmartReceiveVO>> queryList(@RequestBody QueryParam param) {
        List<String> fuzzyFields = param.getFuzzyFields();
        fuzzyFields.addAll(Arrays.asList("billCode","shipper","recipient","sayMemo","materialNames"));
        // put overwrites any client-supplied tenantId or createUserCode, so one user sees only
        // their own bills within their own tenant.
        param.getParams().put("tenantId", new Parameter("eq", InvocationInfoProxy.getTenantid()));
        param.getParams().put("createUserCode", new Parameter("eq", InvocationInfoProxy.getUsercode()));
        IPage<SmartReceiveEntity> page = service.queryPage(param, false);
        // A new page copies current, size and total from the entity page, so paging metadata
        // survives the switch to VOs.
        IPage<SmartReceiveVO> pageData = new Page<>(page.getCurrent(), page.getSize(), page.getTotal());
        List<SmartReceiveVO> smartReceiveVOS = BeanMapper.mapList(page.getRecords(), SmartReceiveVO.class);
        // One attachment call covers every bill on the page, and the results are grouped by
        // sourceId. With ids 1 and 2 and attachments a and b both on 1, bill 1 gets [a, b] and
        // bill 2 gets null. When the call fails or returns nothing, every fileList is left as
        // mapped.
        if(CollectionUtils.isNotEmpty(smartReceiveVOS)){
            JSONObject paramStr = new JSONObject();
            paramStr.put("sourceIds", smartReceiveVOS.stream().map(BaseVO::getId).collect(Collectors.toList()));
            CommonResponse<List<AttachmentVO>> resp = attachmentApi.queryAllBySourceIdList(paramStr);
            if(resp.isSuccess() && CollectionUtils.isNotEmpty(resp.getData())){
                List<AttachmentVO> attachmentVOList = resp.getData();
                //sourceId分组
                Map<Long, List<AttachmentVO>> map = attachmentVOList.stream().collect(Collectors.groupingBy(AttachmentVO::getSourceId));
                for (SmartReceiveVO smartReceiveVO : smartReceiveVOS) {
                    smartReceiveVO.setFileList(map.get(smartReceiveVO.getId()));
                }
            }
        }
        pageData.setRecords(smartReceiveVOS);

        return CommonResponse.success("查询列表数据成功！", pageData);
    }

    @RequestMapping(value = "/excelExport", method = RequestMethod.POST)
    public @ResponseBody
    void excelExport(@RequestBody QueryParam param, HttpServletResponse response) {
        List<String> fuzzyFields = param.getFuzzyFields();
        fuzzyFields.addAll(Arrays.asList("billCode","shipper","recipient","sayMemo","materialNames"));
        // Same tenant, user and fuzzy filters as queryList, so the export matches the list view.
        // The rows come from queryList instead of a paged query.
        param.getParams().put("tenantId", new Parameter("eq", InvocationInfoProxy.getTenantid()));
        param.getParams().put("createUserCode", new Parameter("eq", InvocationInfoProxy.getUsercode()));
        param.setPageIndex(1);
        param.setPageSize(-1);
        List<SmartReceiveEntity> list = service.queryList(param);
        Map<String, Object> beans = new HashMap<>();
        beans.put("records", list);
        // The rows are exposed to the template under "records", and the workbook is written
        // straight to the servlet response, so nothing is returned.
        ExcelExport.getInstance().exportWithTrans("SmartReceive-export.xlsx", beans, response);
    }

    /**
     * 参照：智能收单数据
     */
    @RequestMapping(value = "/refSmartReceiveData", method = RequestMethod.GET)
    public @ResponseBody
    CommonResponse<IPage<SmartReceiveVO>> refSmartReceiveData(@RequestParam Integer pageNumber, @RequestParam Integer pageSize, String condition, String searchObject, String searchText) {
        QueryParam param = new QueryParam();
        List<String> fuzzyFields = param.getFuzzyFields();
        fuzzyFields.addAll(Arrays.asList("billCode","shipper","recipient","sayMemo","materialNames"));
        param.setPageSize(pageSize);
        param.setPageIndex(pageNumber);
        param.setSearchText(searchText);
        param.setSearchObject(searchObject);
        param.getParams().put("tenantId", new Parameter("eq", InvocationInfoProxy.getTenantid()));
        param.getParams().put("createUserCode", new Parameter("eq", InvocationInfoProxy.getUsercode()));
        // The reference list offers only bills whose instoreState equals 0, newest first, within
        // the current tenant and user.
        param.getParams().put("instoreState", new Parameter("eq", 0));
        param.getOrderMap().put("createTime", "desc");
        if(StringUtils.isNotEmpty(condition)){
            JSONObject.parseObject(condition);
        }
        // Attachment enrichment below follows the same steps as queryList: one batch call,
        // grouping by sourceId, and null for bills without files.
        IPage<SmartReceiveEntity> page = service.queryPage(param, false);
        IPage<SmartReceiveVO> pageData = new Page<>(page.getCurrent(), page.getSize(), page.getTotal());
        List<SmartReceiveVO> smartReceiveVOS = BeanMapper.mapList(page.getRecords(), SmartReceiveVO.class);
        if(CollectionUtils.isNotEmpty(smartReceiveVOS)){
            JSONObject paramStr = new JSONObject();
            paramStr.put("sourceIds", smartReceiveVOS.stream().map(BaseVO::getId).collect(Collectors.toList()));
            CommonResponse<List<AttachmentVO>> resp = attachmentApi.queryAllBySourceIdList(paramStr);
            if(resp.isSuccess() && CollectionUtils.isNotEmpty(resp.getData())){
                List<AttachmentVO> attachmentVOList = resp.getData();
                //sourceId分组
                Map<Long, List<AttachmentVO>> map = attachmentVOList.stream().collect(Collectors.groupingBy(AttachmentVO::getSourceId));
                for (SmartReceiveVO smartReceiveVO : smartReceiveVOS) {
                    smartReceiveVO.setFileList(map.get(smartReceiveVO.getId()));
                }
            }
        }
        pageData.setRecords(smartReceiveVOS);
        return CommonResponse.success("查询参照数据成功！", pageData);
    }

    /**
     * 为物料识别匹配知识库中命中物资id的切片添加标签，并维护扩展字典及其关联
     */
    @RequestMapping(value = "addTagToEmbeddingPoint", method = RequestMethod.POST)
    public @ResponseBody
    CommonResponse<String> addTagToEmbeddingPoint(@RequestBody JSONObject jsonObject) {
        // materialId is matched against segment content; matchName carries "label:value" parts
        // joined with "!@!".
        String materialId = jsonObject.getString("materialId");
        String tagName = jsonObject.getString("matchName");
        //查询租户所属的物料识别匹配知识库
        KnowledgeBaseEntity knowledgeBaseEntity = baseService.queryBaseDataByCode("TenantMaterialKnowledge_" +
                InvocationInfoProxy.getTenantid());
        if(knowledgeBaseEntity == null){
            logger.error("未找到租户匹配的物料识别匹配知识库：{}",jsonObject);
            return CommonResponse.error("未找到租户匹配的物料识别匹配知识库");
        }
        QueryParam param = new QueryParam();
        param.getParams().put("knowledgeBaseId", new Parameter("eq", knowledgeBaseEntity.getId()));
        // Only the first item of the knowledge base is used for the segment search below.
        List<KnowledgeItemEntity> itemEntities = itemService.queryList(param, false);
        if(ListUtil.isEmpty(itemEntities)){
            logger.error("未找到租户匹配的知识库文档：{}",jsonObject);
            return CommonResponse.error("未找到匹配的物料");
        }
        // A fresh QueryParam restricts the search to that item and finds the segments whose
        // content fuzzily contains the material id.
        param = new QueryParam();
        param.setSearchText(materialId);
        param.getParams().put("itemId", new Parameter("eq", itemEntities.get(0).getId()));
        List<String> fuzzyFields = param.getFuzzyFields();
        //模糊查询切片内容
        fuzzyFields.add("content");
        //按物资id从数据库查询切片
        List<KnowledgeEmbeddingEntity> embeddingList = embeddingService.queryList(param, false);
        if(ListUtil.isEmpty(embeddingList)){
            logger.error("未找到租户匹配的知识库文档切片：{}",jsonObject);
            return CommonResponse.error("未找到租户匹配的知识库文档切片");
        }
        EmbeddingModel embeddingModel = ejcAiEmbeding.getEmbeddingModel(knowledgeBaseEntity.getCode());
        EmbeddingStore<TextSegment> embeddingStore = ejcAiEmbeding.getEmbeddingStore(knowledgeBaseEntity.getCode());

        String tagNameStr = "";
        String materialName = ""; //物资名称
        // Non-blank parts are joined with tabs into tagNameStr, and materialName comes from the
        // part whose label is "物资名称". The input "物资名称:圆盘锯防护罩!@!计量单位:个" gives tagNameStr
        // "物资名称:圆盘锯防护罩\t计量单位:个" and materialName "圆盘锯防护罩". If several such parts exist, the last
        // one wins.
        if(StringUtils.isNotBlank(tagName)){
            String[] tagNames = tagName.split("!@!");
            for(int i=0;i<tagNames.length;i++){
                if(StringUtils.isNotBlank(tagNames[i])){
                    try {
                        // Only the text between the first and second colon is taken, so "物资名称:A:B"
                        // yields "A". The label with no value ("物资名称:") throws an index error that
                        // is swallowed, which leaves materialName blank.
                        String[] tagNameArr = tagNames[i].split(":");
                        if("物资名称".equals(tagNameArr[0])){
                            materialName = tagNameArr[1];
                        }
                    }catch (Exception ex){

                    }

                    if(i < tagNames.length - 1){
                        tagNameStr += tagNames[i]+"\t";
                    }else{
                        tagNameStr += tagNames[i];
                    }
                }
            }
        }

        // Unlike the lookups above, a missing material name throws instead of returning an error
        // response, and it does so before any dictionary row is written.
        if(StringUtils.isBlank(materialName)){
            throw new BusinessException("物料名称不能为空");
        }

        //添加扩展字段功能
        QueryWrapper<ExtDictCategoryEntity> categoryQueryWrapper = new QueryWrapper<>();
        categoryQueryWrapper.eq("knowledge_base_id",knowledgeBaseEntity.getId());
        List<ExtDictCategoryEntity> categories = extDictCategoryService.list(categoryQueryWrapper);
        ExtDictCategoryEntity category = null;
        if(categories != null && categories.size() > 0){
            category = categories.get(0);
        }else{
            category = new ExtDictCategoryEntity();
            category.setId(IdWorker.getId());
            category.setKnowledgeBaseId(knowledgeBaseEntity.getId());
            category.setName("默认分类");
            category.setInnerCode(category.getId()+"");
            category.setSequence(0);
            category.setTenantId(999999L);
            extDictCategoryService.saveOrUpdate(category,false);
        }

        // Dictionary entries are unique per category, field and knowledge base. The cache key is
        // deleted only when a new entry is created, so any cached copy stays out of date for at
        // most that one change.
        QueryWrapper<ExtDictEntity> extDictWrapper = new QueryWrapper<>();
        extDictWrapper.eq("ext_dict_category_id",category.getId());
        extDictWrapper.eq("field",materialName);
        extDictWrapper.eq("knowledge_base_id",knowledgeBaseEntity.getId());
        List<ExtDictEntity> dbExtDictList = extDictService.list(extDictWrapper);
        ExtDictEntity dict = null;
        if(dbExtDictList != null && dbExtDictList.size() > 0){
            dict = dbExtDictList.get(0);
        }else{
            dict = new ExtDictEntity();
            dict.setId(IdWorker.getId());
            dict.setKnowledgeBaseId(knowledgeBaseEntity.getId());
            dict.setField(materialName);
            dict.setKnowledgeBaseCode(knowledgeBaseEntity.getCode());
            dict.setExtDictCategoryId(category.getId());
            extDictService.save(dict);

            String extDictRedisKey = "KnowledgeExtDict:"+knowledgeBaseEntity.getCode();
            redisTemplate.delete(extDictRedisKey);
        }

        // A segment is skipped when it already has a point whose content equals tagNameStr
        // exactly, so repeating a call with the same matchName adds no points or relations.
        for (KnowledgeEmbeddingEntity embeddingEntity : embeddingList){
            //检查是否已有此关键字
            QueryWrapper<KnowledgeEmbeddingPointsEntity> pointsWrapper = new QueryWrapper<>();
            pointsWrapper.eq("embedding_id",embeddingEntity.getId());
            pointsWrapper.eq("content",tagNameStr);
            List<KnowledgeEmbeddingPointsEntity> pointsList = pointsService.list(pointsWrapper);
            if(pointsList == null || pointsList.size() == 0){
                QueryWrapper<ExtDictRelationEntity> relationWrapper = new QueryWrapper<>();
                relationWrapper.eq("embedding_id",embeddingEntity.getId());
                List<ExtDictRelationEntity> relationList = relationService.list(relationWrapper);
                // The tag string is the segment's existing relation fields, each followed by a
                // comma, then the material name. Relations "X" and "Y" with material "Z" give
                // "X,Y,Z".
                String extDictTag = "";
                if(relationList != null && relationList.size() > 0){
                    for(ExtDictRelationEntity relationEntity : relationList){
                        extDictTag += relationEntity.getField() +",";
                    }
                }
                extDictTag = extDictTag+materialName;

                //已有的点用新的扩展标签重新入库
                QueryWrapper<KnowledgeEmbeddingPointsEntity> dbPointsWrapper = new QueryWrapper<>();
                dbPointsWrapper.eq("embedding_id",embeddingEntity.getId());
                List<KnowledgeEmbeddingPointsEntity> dbPointsList = pointsService.list(dbPointsWrapper);
                for (KnowledgeEmbeddingPointsEntity point : dbPointsList){
                    embeddingStore.remove(point.getUuid());
                    documentSplitUtil.documentStoreSingle(point.getUuid(),point.getContent(),extDictTag,embeddingModel,embeddingStore);
                }
                //向量化标签并插入点集合库
                JSONObject json = documentSplitUtil.documentStoreSingle(tagNameStr,extDictTag,embeddingModel,embeddingStore);
                Embedding embedding = (Embedding) json.get("embedding");
                String embeddingId = (String)json.get("embeddingId");

                KnowledgeEmbeddingPointsEntity pointsEntity = new KnowledgeEmbeddingPointsEntity();
                pointsEntity.setId(IdWorker.getId());
                pointsEntity.setContent(tagNameStr);
                pointsEntity.setType(2);
                pointsEntity.setEmbeddingId(embeddingEntity.getId());
                pointsEntity.setUuid(embeddingId);
                // The vector is kept as its Arrays.toString text, such as "[0.1, 0.2]", and the
                // store id is kept as the uuid used for later removal.
                pointsEntity.setVector(Arrays.toString(embedding.vector()));
                pointsEntity.setSequence(0);
                pointsService.save(pointsEntity);

                // The relation is saved after its point, so the next call for this segment adds
                // materialName to the tag string it builds.
                ExtDictRelationEntity relation = new ExtDictRelationEntity();
                relation.setId(IdWorker.getId());
                relation.setField(materialName);
                relation.setEmbeddingId(embeddingEntity.getId());
                relation.setExtDictId(dict.getId());
                relation.setType(2);
                extDictRelationService.save(relation);
            }
        }
        return CommonResponse.success("添加成功！");
    }

    /**
     * 查询当前物资近似物资
     */
    @RequestMapping(value = "/querySimilarMaterialList", method = RequestMethod.POST)
    public @ResponseBody
    CommonResponse<List<MaterialVO>> querySimilarMaterialList(@RequestBody SmartReceiveDetailVO detailVO) {
        // 物料名称匹配
        String indexName = "TenantMaterialKnowledge_" + InvocationInfoProxy.getTenantid();
        KnowledgeBaseEntity knowledgeBase = baseService.queryBaseDataByCode(indexName);
        if (knowledgeBase == null) {
            return CommonResponse.error("知识库不存在！");
        }
        // The three labelled fields are sent to hitMaterial as one JSON string. Each hit is
        // expected to carry its material id under "物资id".
        JSONObject toMatch = new JSONObject();
        toMatch.put("物资名称", detailVO.getMaterialName());
        toMatch.put("规格型号", detailVO.getSpec());
        toMatch.put("计量单位", detailVO.getUnit());
        CommonResponse<JSONArray> result = baseService.hitMaterial(knowledgeBase, JSONObject.toJSONString(toMatch));
        if (result.isSuccess()) {
            JSONArray data = result.getData();
            List<Long> materialIds = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                JSONObject item = data.getJSONObject(i);
                materialIds.add(item.getLong("物资id"));
            }
            CommonResponse<List<MaterialVO>> materialResponse;
            // Both branches return the material service's response in the same form. The HTTP
            // branch forwards the caller's authority header, posts the ids as a JSON array with
            // 20000 for both timeout arguments, and turns any exception into a logged error
            // response naming the tenant.
            if(aiEnvModel.equals("ejc")){
                materialResponse = materialApi.queryMaterialByIds(materialIds);
            }else{
                try {
                    Map<String,String> headers = new HashMap<>();
                    headers.put("authority",request.getHeader("authority"));
                    String res = HttpTookit.postByJson(baseHost + "ejc-share-web/material/queryMaterialByIds", JSONObject.toJSONString(materialIds), headers, 20000, 20000);
                    materialResponse = JSONObject.parseObject(res,
                            new TypeReference<CommonResponse<List<MaterialVO>>>() {
                            });
                } catch (Exception e) {
                    logger.error("查询租户【"+InvocationInfoProxy.getTenantid()+"】物料库失败！" + e.getMessage());
                    materialResponse = CommonResponse.error("查询租户【"+InvocationInfoProxy.getTenantid()+"】物料库失败！");
                }
            }
            return materialResponse;
        } else {
            return CommonResponse.error(result.getMsg());
        }
    }

}
