/*
 * Turns an uploaded document into stored audit findings in two background stages, each driven by
 * an agent looked up by a fixed code. parseDoc saves an audit record and one empty detail row per
 * audit item of the chosen category, then a thread loads the file, splits it into chunks, asks the
 * agent in parallel to extract each item's content from every chunk, and merges the answers into
 * the detail rows. auditDoc expects that parsing has filled those rows: it sends each row's
 * content, with the item's configured risk values, to the agent and saves one AuditResultEntity
 * per returned finding. The record's loadingFinished field carries progress: 0 parsing, 1 parsed,
 * 2 auditing, 3 audited, -1 failed. queryList, queryDetail and deleteAudit read or remove records,
 * each limited to the current tenant.
 */
package com.lorlalio.foundation.ai.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.api.param.ChatParam;
import com.lorlalio.foundation.ai.bean.AgentEntity;
import com.lorlalio.foundation.ai.bean.AuditContentDetailEntity;
import com.lorlalio.foundation.ai.bean.AuditContentEntity;
import com.lorlalio.foundation.ai.bean.AuditItemCategoryEntity;
import com.lorlalio.foundation.ai.bean.AuditItemEntity;
import com.lorlalio.foundation.ai.bean.AuditItemValueEntity;
import com.lorlalio.foundation.ai.bean.AuditResultEntity;
import com.lorlalio.foundation.ai.controller.param.ParseDocParam;
import com.lorlalio.foundation.ai.service.IAgentService;
import com.lorlalio.foundation.ai.service.IAuditContentDetailService;
import com.lorlalio.foundation.ai.service.IAuditContentService;
import com.lorlalio.foundation.ai.service.IAuditItemCategoryService;
import com.lorlalio.foundation.ai.service.IAuditItemService;
import com.lorlalio.foundation.ai.service.IAuditItemValueService;
import com.lorlalio.foundation.ai.service.IAuditResultService;
import com.lorlalio.foundation.ai.vo.AuditContentDetailVO;
import com.lorlalio.foundation.ai.vo.AuditContentVO;
import com.lorlalio.foundation.ai.vo.AuditResultVO;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.kit.mapper.BeanMapper;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.core.response.Parameter;
import com.lorlalio.framework.core.response.QueryParam;
import com.lorlalio.framework.core.util.CookieUtil;
import com.lorlalio.support.idworker.util.IdWorker;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.loader.UrlDocumentLoader;
import dev.langchain4j.data.document.parser.apache.poi.ApachePoiDocumentParser;
import dev.langchain4j.data.document.splitter.DocumentByCharacterSplitter;
import dev.langchain4j.data.segment.TextSegment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Controller
@RequestMapping("audititem/content")
public class AuditContentController implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private IAuditContentService auditContentService;
    
    @Autowired
    private IAuditItemService auditItemService;
    
    @Autowired
    private IAgentService agentService;
    
    @Autowired
    private IAuditItemCategoryService auditItemCategoryService;
    
    @Autowired
    private IAuditContentDetailService auditContentDetailService;
    
    @Autowired
    private IAuditItemValueService auditItemValueService;
    
    @Autowired
    private IAuditResultService auditResultService;

    /** The audit record of this id, when it belongs to the current tenant. */
    private QueryWrapper<AuditContentEntity> tenantContent(Object id){
        // Both conditions are ANDed, so an id belonging to another tenant matches nothing: getOne
        // then yields null in auditDoc and queryDetail, and remove deletes no row.
        return new QueryWrapper<AuditContentEntity>().eq("id", id).eq("tenant_id", InvocationInfoProxy.getTenantid());
    }

    /**
     * Parses a Cookie-style header value such as "token=t; tenantid=5" into Cookie objects and
     * copies token, user id, user code and tenant id into InvocationInfoProxy, so agent calls made
     * on pool threads carry the caller's identity. A blank value leaves the context untouched;
     * Long.parseLong throws NumberFormatException when a found id is not numeric.
     */
    private void setInvocation(String authority){
        if (StringUtils.isNotBlank(authority)) {
            Set<Cookie> cookieSet = new HashSet<>();
            String[] ac = authority.split(";");
            for (String s : ac) {
                // The limit of 2 keeps any further '=' inside the value, e.g. "token=a=b" gives
                // key "token" and value "a=b"; pieces with no '=' at all are skipped.
                String[] cookieArr = s.split("=", 2);
                if (cookieArr.length < 2) {
                    continue;
                }
                String key = StringUtils.trim(cookieArr[0]);
                String value = StringUtils.trim(cookieArr[1]);
                Cookie cookie = new Cookie(key,value);
                cookieSet.add(cookie);
            }
            Cookie[] cookies = cookieSet.toArray(new Cookie[0]);
            InvocationInfoProxy.setToken(CookieUtil.findCookieValue(cookies, "token"));
            InvocationInfoProxy.setUserid(Long.parseLong(CookieUtil.findCookieValue(cookies, "u_usercode")));
            InvocationInfoProxy.setUsercode(CookieUtil.findCookieValue(cookies, "userCode"));
            InvocationInfoProxy.setTenantid(Long.parseLong(CookieUtil.findCookieValue(cookies, "tenantid")));
        }
    }

    /**
     * Work done before the thread starts is synchronous: validation, then saving the record and
     * its detail rows. The response returns the record while loadingFinished is still 0; the
     * thread later writes 1 when every chunk merged, or -1 when loading failed or any chunk
     * failed.
     */
    @RequestMapping(value = "/parse", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<AuditContentEntity> parseDoc(@RequestBody ParseDocParam param, HttpServletRequest request) {

        //设置上下文-认证授权
        String authority = request.getHeader("authority");
        // The request attributes and the header value are captured here because the pool tasks run
        // on other threads, possibly after this request has ended; each task reinstalls them at
        // the start of its work.
        RequestAttributes context = RequestContextHolder.getRequestAttributes();
        context.setAttribute("authority", authority, RequestAttributes.SCOPE_REQUEST);

        QueryWrapper<AuditItemEntity> itemWrapper = new QueryWrapper<>();
        itemWrapper.eq("category_id", param.getCategoryId());
        itemWrapper.orderByAsc("sequence");
        // Items come back ordered by sequence, and that order fixes the numbering of items in the
        // extraction prompt.
        List<AuditItemEntity> auditItemEntities = auditItemService.list(itemWrapper);
        if(auditItemEntities == null || auditItemEntities.size() == 0){
            return CommonResponse.error("未找到对应的审核项, 请先进行定义!");
        }

        //只读取http或https地址的文件
        if(!StringUtils.startsWithAny(StringUtils.lowerCase(param.getFileUrl()), "http://", "https://")){
            return CommonResponse.error("文件地址须为http或https地址!");
        }

        AuditItemCategoryEntity auditItemCategoryEntity = auditItemCategoryService.selectById(param.getCategoryId());

        //保存审核记录
        AuditContentEntity auditContentEntity = new AuditContentEntity();
        auditContentEntity.setId(IdWorker.getId());
        auditContentEntity.setCategoryId(auditItemCategoryEntity.getId());
        auditContentEntity.setCategoryName(auditItemCategoryEntity.getCategoryName());
        auditContentEntity.setFileName(param.getFileName());
        auditContentEntity.setCreateTime(new Date());
        auditContentEntity.setUploadUserId(InvocationInfoProxy.getUserid());
        auditContentEntity.setUploadDate(new Date());
        // 0 means extraction is still running; the background thread overwrites it with 1 or -1.
        auditContentEntity.setLoadingFinished(0);

        //保存项目详情
        List<AuditContentDetailEntity> contentDetailEntities = new ArrayList<>();
        // Keyed by item property, which is the exact string the agent is told to use as a JSON
        // key, so answers route back to their detail row. If two items share a property, the later
        // item owns the map entry and the earlier row never receives content.
        Map<String, AuditContentDetailEntity> auditContentDetailEntityMap = new HashMap<>();
        for(AuditItemEntity auditItemEntity : auditItemEntities){
            AuditContentDetailEntity auditContentDetailEntity = new AuditContentDetailEntity();
            auditContentDetailEntity.setId(IdWorker.getId());
            auditContentDetailEntity.setAuditContentId(auditContentEntity.getId());
            auditContentDetailEntity.setItemId(auditItemEntity.getId());
            auditContentDetailEntity.setItemName(auditItemEntity.getAuditItemName());
            auditContentDetailEntity.setItemProperty(auditItemEntity.getAuditItemProperty());
            auditContentDetailEntity.setSequence(auditItemEntity.getSequence());
            contentDetailEntities.add(auditContentDetailEntity);
            auditContentDetailEntityMap.put(auditItemEntity.getAuditItemProperty(), auditContentDetailEntity);
        }

        // Record and detail rows are written before the thread starts, so the thread's updateById
        // and saveOrUpdate calls act on rows that already exist.
        auditContentService.saveOrUpdate(auditContentEntity);
        auditContentDetailService.saveOrUpdateBatch(contentDetailEntities);

        //再开一个异步线程，去解析文档返回结构化数据
        Thread auditThread = new Thread(() -> {

            //定义文档分割器
            DocumentSplitter documentSplitter = new DocumentByCharacterSplitter(5000, 20);

            //分割文档
            List<TextSegment> segments;
            try{
                // ApachePoiDocumentParser reads Office formats; any failure to fetch or parse
                // marks the record -1 and ends the thread before any agent call is made.
                Document document = UrlDocumentLoader.load(param.getFileUrl(), new ApachePoiDocumentParser());
                List<Document> documents = Collections.singletonList(document);
                segments = documentSplitter.splitAll(documents);
            }catch (Exception e){
                auditContentEntity.setLoadingFinished(-1);//解析失败
                auditContentService.updateById(auditContentEntity);
                return;
            }

            //开一个线程池并发调用智能体, 队列满时由提交线程自己执行
            ThreadPoolExecutor executors = new ThreadPoolExecutor(10, 10, 60L,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<>(200), new ThreadPoolExecutor.CallerRunsPolicy());

            //使用的智能体
            String auditAgentCode = "Yql_AuditDoc";
            QueryWrapper<AgentEntity> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code", auditAgentCode);
            // The same agent code is used later by auditDoc. If no agent has this code, every task
            // fails when reading its id, and the record ends at -1.
            AgentEntity agentEntity = agentService.getOne(queryWrapper);

            // Set by any failed chunk; content already merged from other chunks stays saved, but
            // the record as a whole is marked -1.
            boolean failed = false;
            if(segments != null && !segments.isEmpty()){
                List<Future<JSONObject>> futureList = new ArrayList<>();
                for(int i = 0; i < segments.size(); i++){
                    //文档内容
                    String docText = segments.get(i).text();
                    // The pool runs 10 tasks at once and queues 200 more, so the 211th pending
                    // submission is executed on this thread itself under CallerRunsPolicy, which
                    // pauses submission until that chunk finishes.
                    Future<JSONObject> futureTask = executors.submit(() -> {

                        // Pool threads start without request context, so the captured attributes
                        // and identity are installed before the agent service is called.
                        RequestContextHolder.setRequestAttributes(context);

                        setInvocation(authority);

                        String auditItemContents = "";
                        String auditItemProperties = "";

                        for(int j = 0; j < auditItemEntities.size(); j++){
                            auditItemContents += (j + 1) + ". " + auditItemEntities.get(j).getAuditItemName() + "\n";
                            auditItemProperties += auditItemEntities.get(j).getAuditItemProperty() + "、";
                        }
                        // The item list is known to be non-empty, so both strings end with a
                        // separator to trim. Example: items "Party A" (property partyA) and
                        // "Amount" (property amount) give "1. Party A\n2. Amount" and
                        // "partyA、amount".
                        auditItemContents = auditItemContents.substring(0, auditItemContents.length() - 1);
                        auditItemProperties = auditItemProperties.substring(0, auditItemProperties.length() - 1);

                        String promptQuestion = "你是智审文档内容提取助手，你的任务从以下文本中提取关键实体信息，包括：\n" +
                                auditItemContents + "\n" +
                                "以JSON格式返回结果，JSON的Key必须为：" + auditItemProperties + "\n" +
                                "文档内容:\n" + docText +
                                "\n###要求与限制: 1. 返回JSON结果中对应键(Key)的关键实体信息为空时，则返回的结果JSON中就不要显示该键(Key), JSON中对应键(Key)内容值不要显示\"未提供\"汉字;" +
                                " 2. 返回的JSON键只能是提供的字段Key,不要自己联想;";

                        ChatParam chatParam = new ChatParam();
                        chatParam.setAgentId(agentEntity.getId());
                        chatParam.setReqText(promptQuestion);

                        try{
                            // An unsuccessful response, an unparsable reply or a call error all
                            // leave this task by exception, which future.get later rethrows as an
                            // ExecutionException.
                            CommonResponse<String> response = agentService.chatWithAgentByApi(chatParam);

                            if(response.isSuccess()){
                                String auditContent = response.getData();

                                if(!StringUtils.isBlank(auditContent)){
                                    String startStr = "```json";
                                    int startIndex = auditContent.indexOf(startStr);
                                    int endIndex = auditContent.lastIndexOf("```");

                                    // Keeps only the text between the first "```json" and the last
                                    // "```", e.g. "```json\n{\"amount\":\"100\"}\n```" becomes
                                    // "\n{\"amount\":\"100\"}\n"; a reply without such a fence is
                                    // parsed whole.
                                    if(startIndex >= 0 && endIndex > startIndex){
                                        auditContent = auditContent.substring(startIndex + startStr.length(), endIndex);
                                    }
                                    System.out.println(auditContent);

                                    return JSONObject.parseObject(auditContent);
                                }
                            }else{
                                throw new BusinessException(response.getMsg());
                            }
                        }catch (Exception e){
                            //失败交给下面标记解析失败
                            throw e;
                        }

                        // Reached only when the reply is blank; an empty object merges nothing but
                        // does not count as a failure.
                        return new JSONObject();
                    });

                    futureList.add(futureTask);
                }

                // Futures are read in submission order, so chunks merge in document order: the
                // first chunk that gives a key sets that item's content and later chunks can only
                // append to it.
                for(Future<JSONObject> future : futureList){
                    try{
                        JSONObject jsonObject = future.get();
                        for(String key : jsonObject.keySet()){
                            //根据属性找到对应的审核明细
                            AuditContentDetailEntity auditContentDetailEntity = auditContentDetailEntityMap.get(key);
                            // Only keys equal to an item property reach a detail row; other keys
                            // the agent invents update nothing.
                            if(auditContentDetailEntity != null){

                                // First value for an item. A nested object is flattened into
                                // "key:value" lines, skipping blank and "未提供" fields, e.g.
                                // {"name":"X","phone":""} becomes "name:X\n". If every field was
                                // dropped the content stays empty, so a later chunk may still fill
                                // it.
                                if(StringUtils.isBlank(auditContentDetailEntity.getItemContent())){
                                    if(StringUtils.isNotBlank(jsonObject.getString(key))
                                            && !jsonObject.getString(key).contains("未提供")){

                                        String contentStr = "";
                                        try{
                                            JSONObject contentJson = jsonObject.getJSONObject(key);

                                            for(String contentKey : contentJson.keySet()){
                                                String contentValue = contentJson.getString(contentKey);
                                                if(StringUtils.isNotBlank(contentValue) && !"未提供".equals(contentValue)){
                                                    contentStr += contentKey + ":" + contentValue + "\n";
                                                }
                                            }

                                            auditContentDetailEntity.setItemContent(contentStr);
                                        }catch (Exception e){
                                            // A plain-text value such as "X Corp" cannot be read
                                            // as an object, so getJSONObject throws and the value
                                            // is stored as it came.
                                            auditContentDetailEntity.setItemContent(jsonObject.getString(key));
                                        }
                                    }
                                }else{
                                    // Later values are appended only when neither text contains
                                    // the other, so a repeated "X Corp" from another chunk is not
                                    // added twice.
                                    if(StringUtils.isNotBlank(jsonObject.getString(key))
                                            && !jsonObject.getString(key).contains("未提供")
                                            && !auditContentDetailEntity.getItemContent().contains(jsonObject.getString(key))
                                            && !jsonObject.getString(key).contains(auditContentDetailEntity.getItemContent())){

                                        String contentStr = "";

                                        try{
                                            JSONObject contentJson = jsonObject.getJSONObject(key);

                                            for(String contentKey : contentJson.keySet()){
                                                String contentValue = contentJson.getString(contentKey);
                                                // A nested field is kept only when neither its key
                                                // nor its value already appears in the content, so
                                                // once "name:X" is stored, a later "name":"Y" is
                                                // dropped because the key "name" is present.
                                                if(StringUtils.isNotBlank(contentValue)
                                                        && !contentValue.contains("未提供")
                                                        && !auditContentDetailEntity.getItemContent().contains(contentKey)
                                                        && !auditContentDetailEntity.getItemContent().contains(contentValue)){
                                                    contentStr += contentKey + ":" + contentValue + "\n";
                                                }
                                            }

                                            if(StringUtils.isNotBlank(contentStr)){
                                                // New lines are joined after a newline, and only
                                                // when at least one field survived the filter above.
                                                auditContentDetailEntity.setItemContent(auditContentDetailEntity.getItemContent() + "\n" + contentStr);
                                            }
                                        }catch (Exception e){
                                            if(StringUtils.isNotBlank(jsonObject.getString(key))){
                                                auditContentDetailEntity.setItemContent(auditContentDetailEntity.getItemContent() + "\n" + jsonObject.getString(key));
                                            }
                                        }
                                    }
                                }
                            }

                            // Saved once per key of every chunk, so the stored row grows as chunks
                            // merge rather than only at the end.
                            auditContentDetailService.saveOrUpdate(auditContentDetailEntity);
                        }
                    }catch (Exception e){
                        // Covers an ExecutionException from a failed task as well as any merge
                        // error; the remaining futures are still processed.
                        failed = true;
                    }
                }
            }

            // The pool is created per parse, so shutting it down here releases its ten worker
            // threads once every future has been read.
            executors.shutdown();

            // Written on the same in-memory record that was saved at the start, replacing the 0
            // with the final state.
            auditContentEntity.setLoadingFinished(failed ? -1 : 1);//解析完成, 失败为-1
            auditContentService.updateById(auditContentEntity);

        });

        //启动子线程
        auditThread.start();

        return CommonResponse.success(auditContentEntity);
    }

    /**
     * Marks the record 2 and returns at once; the background thread then audits each detail row
     * and ends with 3, or -1 if any row failed. Run after parsing so the rows hold extracted
     * content.
     */
    @RequestMapping(value = "/audit", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> auditDoc(@RequestBody JSONObject param) {

        AuditContentEntity auditContentEntity = auditContentService.getOne(tenantContent(param.getString("auditContentId")));
        auditContentEntity.setIssueDate(new Date());
        auditContentEntity.setLoadingFinished(2);//审核中
        auditContentService.updateById(auditContentEntity);

        // Category and id are copied out for the thread; the record itself is re-read by id at the
        // end instead of reusing this object.
        Long categoryId = auditContentEntity.getCategoryId();
        Long auditId = auditContentEntity.getId();

        //启动异步线程
        Thread auditThread = new Thread(() -> {
            //使用的智能体
            String auditAgentCode = "Yql_AuditDoc";
            QueryWrapper<AgentEntity> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code", auditAgentCode);
            AgentEntity agentEntity = agentService.getOne(queryWrapper);

            // A category can define several risk values per item, each with its own level.
            List<AuditItemValueEntity> auditItemValueEntities = auditItemValueService.queryItemListByCategoryId(categoryId);
            //去重后的项目ID列表
            List<Long> itemIds = new ArrayList<>();
            // Serves only as a seen-set that keeps itemIds unique in first-seen order. Example:
            // values (item 7, a), (item 7, b), (item 9, c) give itemIds [7, 9] and itemValueMap
            // {7: [a, b], 9: [c]}.
            Map<Long, Long> itemMap = new HashMap<>();
            Map<Long, List<AuditItemValueEntity>> itemValueMap = new HashMap<>();

            boolean failed = false;
            if(auditItemValueEntities != null && !auditItemValueEntities.isEmpty()){
                for(AuditItemValueEntity auditItemValueEntity : auditItemValueEntities){
                    if(!itemMap.containsKey(auditItemValueEntity.getItemId())){
                        itemIds.add(auditItemValueEntity.getItemId());
                        itemMap.put(auditItemValueEntity.getItemId(), auditItemValueEntity.getItemId());
                    }

                    if(itemValueMap.containsKey(auditItemValueEntity.getItemId())){
                        itemValueMap.get(auditItemValueEntity.getItemId()).add(auditItemValueEntity);
                    }else{
                        itemValueMap.put(auditItemValueEntity.getItemId(), new ArrayList<>());
                        itemValueMap.get(auditItemValueEntity.getItemId()).add(auditItemValueEntity);
                    }
                }
                itemMap.clear();

                //根据项目ID和审核ID所有的审核项
                List<AuditContentDetailEntity> auditContentDetailEntities = new ArrayList<>();

                // Only items that have configured values are audited; an item with values but no
                // detail row for this audit adds nothing.
                for(Long itemId : itemIds){
                    QueryWrapper<AuditContentDetailEntity> detailWrapper = new QueryWrapper<>();
                    detailWrapper.eq("audit_content_id", auditId);
                    detailWrapper.eq("item_id", itemId);
                    detailWrapper.orderByAsc("sequence");
                    List<AuditContentDetailEntity> detailEntities = auditContentDetailService.list(detailWrapper);
                    if(detailEntities != null && detailEntities.size() > 0){
                        auditContentDetailEntities.addAll(detailEntities);
                    }
                }

                // With no rows to audit no pool is created, failed stays false and the record goes
                // straight to 3.
                if(!auditContentDetailEntities.isEmpty()){
                    //开一个线程池并发调用智能体, 队列满时由提交线程自己执行
                    ThreadPoolExecutor executors = new ThreadPoolExecutor(10, 10, 60L,
                            TimeUnit.SECONDS, new LinkedBlockingQueue<>(200), new ThreadPoolExecutor.CallerRunsPolicy());

                    List<Future<JSONObject>> futureList = new ArrayList<>();
                    for(AuditContentDetailEntity auditContentDetailEntity : auditContentDetailEntities){
                        // One task per detail row, with the same pool limits as parsing: beyond
                        // 210 pending tasks the extra task runs on this thread.
                        Future<JSONObject> futureTask = executors.submit(() -> {

                            List<AuditItemValueEntity> valueEntities = itemValueMap.get(auditContentDetailEntity.getItemId());

                            String itemValues = "";
                            String itemLevels = "";

                            // Every row was fetched through an item id taken from itemValueMap, so
                            // this list holds at least one value and the trims below never see an
                            // empty string. Example: values "Missing penalty clause" (level high)
                            // and "Vague date" (level low) give "1. Missing penalty clause\n2.
                            // Vague date" and "high,low".
                            if(valueEntities != null && valueEntities.size() > 0){
                                for(int j = 0; j < valueEntities.size(); j++){
                                    itemValues += (j + 1) + ". " + valueEntities.get(j).getItemValue() + "\n";
                                    itemLevels += valueEntities.get(j).getItemLevel() + ",";
                                }
                            }

                            itemValues = itemValues.substring(0, itemValues.length() - 1);
                            itemLevels = itemLevels.substring(0, itemLevels.length() - 1);

                            //让智能体做文档审核
                            String promptQuestion = "你是智审文档风险识别助手，你的任务从提供的风险项识别出的文本中的风险点(包含修改建议、修改理由)，包括：\n" +
                                    itemValues + "\n" +
                                    "以JSON格式返回结果，字段Key为：" + itemLevels +"；JSON中每个Key的内容都需包含风险点内容、修改建议、修改理由（修改理由如果能引用到国家和法律标准，也在修改理由中列举出来）；\n" +
                                    "文档内容:\n" +
                                    auditContentDetailEntity.getItemContent() +
                                    "\n###要求与限制: 1. 没有风险就不需要列出;";

                            ChatParam chatParam = new ChatParam();
                            chatParam.setAgentId(agentEntity.getId());
                            chatParam.setReqText(promptQuestion);

                            try{
                                CommonResponse<String> response = agentService.chatWithAgentByApi(chatParam);

                                if(response.isSuccess()){
                                    String auditContent = response.getData();
                                    if(StringUtils.isNotBlank(auditContent)){
                                        String startStr = "```json";
                                        int startIndex = auditContent.indexOf(startStr);
                                        int endIndex = auditContent.lastIndexOf("```");

                                        if(startIndex >= 0 && endIndex > startIndex){
                                            auditContent = auditContent.substring(startIndex + startStr.length(), endIndex);
                                        }

                                        // The reply is expected to be an object keyed by risk
                                        // level; a reply that is not JSON throws and fails this
                                        // row.
                                        JSONObject auditJson = JSONObject.parseObject(auditContent);

                                        JSONObject resultJson = new JSONObject();
                                        // Wrapped under the detail row id, since the collecting
                                        // loop receives only this JSON and needs it to know which
                                        // row the findings belong to.
                                        resultJson.put(auditContentDetailEntity.getId().toString(), auditJson);
                                        return resultJson;
                                    }
                                }else{
                                    throw new BusinessException(response.getMsg());
                                }
                            }catch (Exception e){
                                //失败交给下面标记审核失败
                                throw e;
                            }

                            // A blank reply yields an empty object, which the collecting loop
                            // skips without marking a failure.
                            return new JSONObject();
                        });

                        futureList.add(futureTask);
                    }

                    for(Future<JSONObject> future : futureList) {
                        try {
                            JSONObject jsonObject = future.get();
                            if (!jsonObject.isEmpty()) {
                                ArrayList<String> keys = new ArrayList<>(jsonObject.keySet());
                                // A non-empty result always holds exactly one key, the detail row
                                // id set by the task.
                                String auditContentDetailId = keys.get(0);

                                //去表里获取数据
                                AuditContentDetailEntity auditContentDetailEntity = auditContentDetailService.getById(auditContentDetailId);

                                JSONObject auditJson = jsonObject.getJSONObject(auditContentDetailId);

                                if(auditJson != null && !auditJson.isEmpty()){

                                    for (String key : auditJson.keySet()) {
                                        try {
                                            // Each level may hold an array of findings or a single
                                            // finding object; reading a single object as an array
                                            // throws, and the catch below saves it as one result
                                            // instead.
                                            JSONArray auditArray = auditJson.getJSONArray(key);
                                            if(auditArray != null && auditArray.size() > 0){

                                                for(int i = 0; i < auditArray.size(); i++){
                                                    JSONObject auditObject = auditArray.getJSONObject(i);
                                                    if(auditObject != null && !auditObject.isEmpty()){
                                                        AuditResultEntity auditResultEntity = new AuditResultEntity();
                                                        // Fields are read under the same labels the prompt
                                                        // asks the agent to include; a missing label leaves
                                                        // that field null.
                                                        String riskType = auditObject.getString("风险点内容");
                                                        String riskLevel = key;
                                                        String modifySuggestion = auditObject.getString("修改建议");
                                                        String modifyReason = auditObject.getString("修改理由");

                                                        auditResultEntity.setId(IdWorker.getId());
                                                        auditResultEntity.setAuditContentId(auditId);

                                                        auditResultEntity.setAuditContentDetailId(auditContentDetailEntity.getId());
                                                        auditResultEntity.setRiskType(riskType);
                                                        auditResultEntity.setRiskLevel(riskLevel);
                                                        auditResultEntity.setModifySuggestion(modifySuggestion);
                                                        auditResultEntity.setModifyReason(modifyReason);
                                                        // Results copy the detail row's sequence, so they
                                                        // sort alongside their item.
                                                        auditResultEntity.setSequence(auditContentDetailEntity.getSequence());

                                                        //设置日期
                                                        Calendar calendar = Calendar.getInstance();
                                                        calendar.setTime(new Date());
                                                        // Each finding in an array gets a distinct, rising
                                                        // timestamp in array order: the first at now plus 5
                                                        // seconds, the second at now plus 6. The
                                                        // single-object form below uses the current time.
                                                        calendar.add(Calendar.SECOND, i + 5);
                                                        auditResultEntity.setCreateTime(calendar.getTime());
                                                        auditResultService.save(auditResultEntity);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            JSONObject auditObject = auditJson.getJSONObject(key);
                                            if(auditObject != null && !auditObject.isEmpty()){
                                                AuditResultEntity auditResultEntity = new AuditResultEntity();
                                                String riskType = auditObject.getString("风险点内容");
                                                String riskLevel = key;
                                                String modifySuggestion = auditObject.getString("修改建议");
                                                String modifyReason = auditObject.getString("修改理由");

                                                auditResultEntity.setId(IdWorker.getId());
                                                auditResultEntity.setAuditContentId(auditId);

                                                auditResultEntity.setAuditContentDetailId(auditContentDetailEntity.getId());
                                                auditResultEntity.setRiskType(riskType);
                                                auditResultEntity.setRiskLevel(riskLevel);
                                                auditResultEntity.setModifySuggestion(modifySuggestion);
                                                auditResultEntity.setModifyReason(modifyReason);
                                                auditResultEntity.setSequence(auditContentDetailEntity.getSequence());
                                                auditResultEntity.setCreateTime(new Date());
                                                auditResultService.save(auditResultEntity);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure on any row marks the whole audit -1, while results already
                            // saved for other rows remain.
                            failed = true;
                        }
                    }

                    executors.shutdown();
                }
            }

            //设置审核完成
            AuditContentEntity auditContent = auditContentService.getById(auditId);
            auditContent.setLoadingFinished(failed ? -1 : 3);//审核完成, 失败为-1
            auditContentService.updateById(auditContent);
        });

        auditThread.start();

        return CommonResponse.success();
    }

    @GetMapping("queryList")
    @ResponseBody
    public CommonResponse<List<AuditContentEntity>> queryList(@RequestParam(required = false) String searchText,
                                                              @RequestParam Integer pageIndex, @RequestParam Integer pageSize){
        QueryParam param = QueryParam.getInstance();
        param.setSearchText(searchText);
        param.setPageIndex(pageIndex);
        param.setPageSize(pageSize);
        param.getFuzzyFields().add("fileName");
        param.getParams().put("tenantId", new Parameter("eq", InvocationInfoProxy.getTenantid()));
        // Pages the tenant's records, matching searchText fuzzily against fileName.
        return CommonResponse.success(auditContentService.queryList(param, false));
    }

    @GetMapping("queryDetail")
    @ResponseBody
    public CommonResponse<AuditContentVO> queryDetail(Long id){
        // An id outside the tenant gives a null record, which maps to a null VO and is returned as
        // a success with no data.
        AuditContentEntity auditContentEntity = auditContentService.getOne(tenantContent(id));
        AuditContentVO vo = BeanMapper.map(auditContentEntity, AuditContentVO.class);
        if(vo == null){
            return CommonResponse.success(vo);
        }
        QueryParam param = new QueryParam();
        param.getParams().put("auditContentId", new Parameter("eq", id));
        param.getOrderMap().put("sequence", "asc");
        // Detail rows are ordered by sequence, then one query per row loads its results, also
        // ordered by sequence, so the response nests record, rows and findings in display order.
        List<AuditContentDetailEntity> detailList = auditContentDetailService.queryList(param, false);
        List<AuditContentDetailVO> detailVOList = new ArrayList<>();
        if(ListUtil.isNotEmpty(detailList)){
            for(int i = 0; i < detailList.size(); i++){
                AuditContentDetailEntity detailEntity = detailList.get(i);
                param = new QueryParam();
                param.getParams().put("auditContentDetailId", new Parameter("eq", detailEntity.getId()));
                param.getOrderMap().put("sequence", "asc");
                List<AuditResultEntity> resultList = auditResultService.queryList(param, false);
                AuditContentDetailVO detailVO = BeanMapper.map(detailEntity, AuditContentDetailVO.class);
                detailVO.setAuditResultList(BeanMapper.mapList(resultList, AuditResultVO.class));
                detailVOList.add(detailVO);
            }
        }
        vo.setDetailList(detailVOList);
        return CommonResponse.success(vo);
    }

    @GetMapping("deleteAudit")
    @ResponseBody
    public CommonResponse<String> deleteAudit(Long id){
        // Success is returned whether or not a row matched the id and tenant.
        auditContentService.remove(tenantContent(id));
        return CommonResponse.success();
    }
}
