/*
 * Exposes HTTP endpoints under extDictRelation that link knowledge-base embeddings to extension
 * dictionary words (tags), and keep the vector store in step with those links. Plain CRUD
 * endpoints pass through to the relation service. addTag and extractEmbeddingKeywords share one
 * path: find or create the knowledge base's first category, then find or create the dictionary
 * word, then save the relation. After that they rebuild a comma-joined tag string from every
 * relation of the embedding and re-store each of its points in the embedding store with that
 * string. Any new dictionary word also clears the knowledge base's Redis dictionary key.
 */
package com.lorlalio.foundation.ai.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.lorlalio.foundation.ai.api.param.ChatParam;
import com.lorlalio.foundation.ai.bean.AgentEntity;
import com.lorlalio.foundation.ai.bean.ExtDictCategoryEntity;
import com.lorlalio.foundation.ai.bean.ExtDictEntity;
import com.lorlalio.foundation.ai.bean.ExtDictRelationEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingPointsEntity;
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
import com.lorlalio.foundation.ai.service.IAgentService;
import com.lorlalio.foundation.ai.service.IExtDictCategoryService;
import com.lorlalio.foundation.ai.service.IExtDictRelationService;
import com.lorlalio.foundation.ai.service.IExtDictService;
import com.lorlalio.foundation.ai.service.IKnowledgeBaseService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingPointsService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingService;
import com.lorlalio.foundation.ai.service.IKnowledgeItemService;
import com.lorlalio.foundation.ai.utils.DocumentSplitUtil;
import com.lorlalio.foundation.ai.vo.ExtDictRelationVO;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.kit.mapper.BeanMapper;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.core.response.Parameter;
import com.lorlalio.framework.core.response.QueryParam;
import com.lorlalio.support.idworker.util.IdWorker;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("extDictRelation")
public class ExtDictRelationController implements Serializable {
    private static final long serialVersionUID = 1L;

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private IKnowledgeEmbeddingService knowledgeEmbeddingService;

    @Autowired
    private IAgentService agentService;

    @Autowired
    private IKnowledgeItemService knowledgeItemService;

    @Autowired
    private IExtDictRelationService extDictRelationService;

    @Autowired
    private IExtDictService extDictService;

    @Autowired
    private IKnowledgeEmbeddingPointsService pointsService;

    @Autowired
    private IKnowledgeBaseService knowledgeBaseService;

    /**
     * Supplies the embedding model and embedding store, selected by knowledge base code; addTag
     * and extractEmbeddingKeywords use both to rebuild the vectors of a tagged embedding.
     */
    @Autowired
    private EjcAiEmbeding ejcAiEmbeding;

    /**
     * Its documentStoreSingle re-stores one point under its existing uuid, with the point's
     * content and the current tag string.
     */
    @Autowired
    private DocumentSplitUtil documentSplitUtil;

    @Autowired
    private IExtDictCategoryService extDictCategoryService;

    /**
     * Used only to delete the KnowledgeExtDict:<knowledge base code> key after a new dictionary
     * word is inserted.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @RequestMapping(value = "/saveOrUpdate", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<ExtDictRelationVO> saveOrUpdate(@RequestBody ExtDictRelationVO saveOrUpdateVO) {
        ExtDictRelationEntity entity = BeanMapper.map(saveOrUpdateVO, ExtDictRelationEntity.class);
        if (entity.getId() == null || entity.getId() == 0) {
            entity.setEmbeddingId(saveOrUpdateVO.getEmbeddingId());
            entity.setExtDictId(saveOrUpdateVO.getExtDictId());
            entity.setType(saveOrUpdateVO.getType());
            this.extDictRelationService.saveOrUpdate(entity, false);
            // The two branches differ only in the message returned: saved for an insert, modified
            // for an update.
            return CommonResponse.success("保存成功");
        } else {
            ExtDictRelationEntity uniqueBean = this.extDictRelationService.selectById(entity.getId());
            entity.setEmbeddingId(saveOrUpdateVO.getEmbeddingId());
            entity.setExtDictId(saveOrUpdateVO.getExtDictId());
            entity.setType(saveOrUpdateVO.getType());
            this.extDictRelationService.saveOrUpdate(entity, false);
            return CommonResponse.success("修改成功");
        }
    }

    @RequestMapping(value = "/saveList", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> saveList(@RequestBody List<ExtDictRelationVO> list) {
        this.extDictRelationService.saveList(list);
        return CommonResponse.success("修改成功");
    }

    /**
     * 添加标签
     */
    @RequestMapping(value = "/addTag", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> addTag(@RequestBody ExtDictRelationVO saveData) {
        KnowledgeEmbeddingEntity embeddingEntity = this.knowledgeEmbeddingService.selectById(saveData.getEmbeddingId());
        KnowledgeBaseEntity knowledgeBase = this.knowledgeBaseService
                .queryBaseDataByEmbeddingId(saveData.getEmbeddingId());

        QueryWrapper<ExtDictCategoryEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("knowledge_base_id", knowledgeBase.getId());
        List<ExtDictCategoryEntity> categories = extDictCategoryService.list(queryWrapper);

        EmbeddingModel embeddingModel = this.ejcAiEmbeding.getEmbeddingModel(knowledgeBase.getCode());
        EmbeddingStore<TextSegment> embeddingStore = this.ejcAiEmbeding.getEmbeddingStore(knowledgeBase.getCode());

        // Reuses the first category found for the knowledge base. If none exists, creates a
        // default category whose innerCode is the text form of its generated id, with sequence 0
        // and a fixed tenant id, so later calls find and reuse it.
        ExtDictCategoryEntity category = null;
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

        // Here the word is matched on category, field and knowledge base together. A word with the
        // same field under another category of the same knowledge base is therefore not reused,
        // and a new one is created under the first category.
        QueryWrapper<ExtDictEntity> extDictWrapper = new QueryWrapper<>();
        extDictWrapper.eq("ext_dict_category_id", category.getId());
        extDictWrapper.eq("field", saveData.getField());
        extDictWrapper.eq("knowledge_base_id", knowledgeBase.getId());
        List<ExtDictEntity> extDictList = extDictService.list(extDictWrapper);

        ExtDictEntity dict = null;
        if (extDictList != null && extDictList.size() > 0) {
            dict = extDictList.get(0);
        } else {
            dict = new ExtDictEntity();
            dict.setId(IdWorker.getId());
            dict.setKnowledgeBaseId(knowledgeBase.getId());
            dict.setField(saveData.getField());
            dict.setKnowledgeBaseCode(knowledgeBase.getCode());
            dict.setExtDictCategoryId(category.getId());
            this.extDictService.save(dict);

            // The key is cleared only when a word is inserted, not when an existing word is
            // reused.
            String extDictRedisKey = "KnowledgeExtDict:" + knowledgeBase.getCode();
            this.redisTemplate.delete(extDictRedisKey);
        }

        ExtDictRelationEntity relation = new ExtDictRelationEntity();
        relation.setId(IdWorker.getId());
        relation.setField(saveData.getField());
        relation.setEmbeddingId(saveData.getEmbeddingId());
        relation.setExtDictId(dict.getId());
        relation.setType(2);
        this.extDictRelationService.save(relation);

        // The relation saved just above is already in the table, so this query returns it along
        // with the earlier ones.
        List<ExtDictRelationVO> extDictRelationVos = this.extDictRelationService.queryListByEmbeddingIds(Arrays.asList(saveData.getEmbeddingId()));
        String dbExtStr = "";
        if (extDictRelationVos != null && extDictRelationVos.size() > 0) {
            // Each returned field is followed by a comma, for example fields x and y give "x,y,".
            for(ExtDictRelationVO extDictRelationVO : extDictRelationVos) {
                dbExtStr = dbExtStr + extDictRelationVO.getField() + ",";
            }
        }
        // The submitted field is appended only when the loop produced text. Continuing the example
        // with field z gives "x,y,z". If no relation came back, the string stays empty.
        if (StringUtils.isNotBlank(dbExtStr)) {
            dbExtStr = dbExtStr + saveData.getField();
        }

        QueryWrapper<KnowledgeEmbeddingPointsEntity> pointWrapper = new QueryWrapper<>();
        pointWrapper.eq("embedding_id", saveData.getEmbeddingId());
        List<KnowledgeEmbeddingPointsEntity> points = this.pointsService.list(pointWrapper);

        // Each point row holds a uuid and text content for the embedding. Its old vector is
        // removed from the store by uuid before the point is stored again with the new tag string.
        // With no points, the store is left unchanged.
        if (ListUtil.isNotEmpty(points)) {
            for (KnowledgeEmbeddingPointsEntity point : points) {
                embeddingStore.remove(point.getUuid());
                this.documentSplitUtil.documentStoreSingle(point.getUuid(), point.getContent()
                        , dbExtStr, embeddingModel, embeddingStore);
            }
        }

        return CommonResponse.success("添加成功");
    }

    /**
     * 某条文档知识库抽取关键词
     */
    @RequestMapping(value = "/extract/keywords", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<String> extractEmbeddingKeywords(@RequestParam Long embeddingId) {
        KnowledgeBaseEntity knowledgeBase = this.knowledgeBaseService.queryBaseDataByEmbeddingId(embeddingId);
        String indexName = knowledgeBase.getCode();
        EmbeddingModel embeddingModel = this.ejcAiEmbeding.getEmbeddingModel(indexName);
        EmbeddingStore<TextSegment> embeddingStore = this.ejcAiEmbeding.getEmbeddingStore(indexName);

        KnowledgeEmbeddingEntity embeddingEntity = this.knowledgeEmbeddingService.selectById(embeddingId);

        String extractKeywordAgentCode = "Yql_ExtractEmbeddingKeyword";
        QueryWrapper<AgentEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("code", extractKeywordAgentCode);
        AgentEntity agentEntity = this.agentService.getOne(queryWrapper);

        // The prompt asks for at most 10 keywords separated by English commas. The reply is split
        // only on ",", so a reply that uses other separators arrives as one keyword.
        String promptQuestion = "你是云筑通文档关键词提取助手，你的任务从提供的文档内容中提取核心思想的关键词，以字符串形式返回，关键词之间用英文逗号(,)隔开；\n" +
                "文档内容:\n" + embeddingEntity.getContent() + "\n" +
                "###要求与限制: 1. 关键词最多不超过10条; 2. 关键词需要符合文档的核心思想；2. 关键词来源于文档段落的标题或者文档的核心思想； ";

        ChatParam chatParam = new ChatParam();
        chatParam.setAgentId(agentEntity.getId());
        chatParam.setReqText(promptQuestion);
        CommonResponse<String> response = this.agentService.chatWithAgentByApi(chatParam);
        // If the agent call fails, no relation is saved and no vector is touched. The method still
        // falls through to the same success response.
        if (response.isSuccess()) {
            String keywords = response.getData();
            // For example, the reply "price, delivery,,terms" splits into four parts. After
            // trimming and skipping the blank part, it yields the keywords price, delivery and
            // terms.
            String[] keywordArray = keywords.split(",");

            List<ExtDictRelationVO> extDictRelationVos = new ArrayList<>();
            // String.split always returns at least one element, even for an empty reply, so this
            // block always runs. An empty reply then reaches saveList with an empty list.
            if (keywordArray.length > 0) {
                QueryWrapper<ExtDictCategoryEntity> categoryQueryWrapper = new QueryWrapper<>();
                categoryQueryWrapper.eq("knowledge_base_id", knowledgeBase.getId());
                List<ExtDictCategoryEntity> categories = extDictCategoryService.list(categoryQueryWrapper);

                // Same rule as in addTag: the first existing category is reused, otherwise a
                // default one is created once.
                ExtDictCategoryEntity category = null;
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

                for (String keyword : keywordArray) {
                    keyword = keyword.trim();
                    if (StringUtils.isBlank(keyword)) {
                        continue;
                    }
                    // Unlike addTag, the word here is matched on field and knowledge base only. A
                    // word of that name under any category is reused, and only missing words go
                    // into the first category.
                    QueryWrapper<ExtDictEntity> extDictWrapper = new QueryWrapper<>();
                    extDictWrapper.eq("field", keyword);
                    extDictWrapper.eq("knowledge_base_id", knowledgeBase.getId());
                    List<ExtDictEntity> extDictList = extDictService.list(extDictWrapper);

                    ExtDictEntity dict = null;
                    if (extDictList != null && extDictList.size() > 0) {
                        dict = extDictList.get(0);
                    } else {
                        dict = new ExtDictEntity();
                        dict.setId(IdWorker.getId());
                        dict.setKnowledgeBaseId(knowledgeBase.getId());
                        dict.setField(keyword);
                        dict.setExtDictCategoryId(category.getId());
                        dict.setKnowledgeBaseCode(knowledgeBase.getCode());
                        this.extDictService.save(dict);

                        String extDictRedisKey = "KnowledgeExtDict:" + knowledgeBase.getCode();
                        this.redisTemplate.delete(extDictRedisKey);
                    }

                    // The relations are collected and saved together after the loop. A keyword
                    // repeated in the reply yields two relation entries for the same word.
                    ExtDictRelationVO extDictRelationVO = new ExtDictRelationVO();
                    extDictRelationVO.setEmbeddingId(embeddingId);
                    extDictRelationVO.setExtDictId(dict.getId());
                    extDictRelationVO.setField(keyword);
                    extDictRelationVO.setType(3);
                    extDictRelationVos.add(extDictRelationVO);
                }

                this.extDictRelationService.saveList(extDictRelationVos);
            }

            // Runs after saveList, so the tag string covers the keywords just saved as well as any
            // earlier tags of the embedding.
            List<ExtDictRelationVO> dbExtDictRelationVos = this.extDictRelationService.queryListByEmbeddingIds(Arrays.asList(embeddingId));
            String dbExtStr = "";
            if (dbExtDictRelationVos != null && dbExtDictRelationVos.size() > 0) {
                for(ExtDictRelationVO dbExtDictRelationVO : dbExtDictRelationVos) {
                    dbExtStr = dbExtStr + dbExtDictRelationVO.getField() + ",";
                }
            }
            // Only the trailing comma is removed, for example "price,delivery," becomes
            // "price,delivery". If there are no relations, the result stays empty.
            dbExtStr = StringUtils.removeEnd(dbExtStr, ",");

            QueryWrapper<KnowledgeEmbeddingPointsEntity> pointWrapper = new QueryWrapper<>();
            pointWrapper.eq("embedding_id", embeddingId);
            List<KnowledgeEmbeddingPointsEntity> points = this.pointsService.list(pointWrapper);

            // Each point is re-stored under its own uuid as in addTag, so searches on this
            // embedding use vectors built with the full keyword list.
            if (points != null && points.size() > 0) {
                for (KnowledgeEmbeddingPointsEntity point : points) {
                    embeddingStore.remove(point.getUuid());
                    this.documentSplitUtil.documentStoreSingle(point.getUuid(), point.getContent()
                            , dbExtStr, embeddingModel, embeddingStore);
                }
            }
        }

        return CommonResponse.success("抽取成功!");
    }

    @RequestMapping(value = "/queryDetail", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<ExtDictRelationVO> queryDetail(Long id) {
        ExtDictRelationEntity entity = this.extDictRelationService.selectById(id);
        ExtDictRelationVO vo = BeanMapper.map(entity, ExtDictRelationVO.class);
        return CommonResponse.success("查询详情数据成功！", vo);
    }

    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> delete(@RequestBody List<Long> ids) {
        this.extDictRelationService.delete(ids);
        return CommonResponse.success("删除成功！");
    }

    @RequestMapping(value = "/queryList", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<IPage<ExtDictRelationVO>> queryList(@RequestBody QueryParam param) {
        param.getFuzzyFields();
        // Results are sorted newest first by createTime. Any ordering the caller already placed in
        // the map stays in it.
        param.getOrderMap().put("createTime", "desc"); //添加创建时间的排序
        // Limits the page to the tenant id of the current invocation context, whatever tenant
        // filter the request carried.
        param.getParams().put("tenantId", new Parameter("eq", InvocationInfoProxy.getTenantid()));

        IPage<ExtDictRelationEntity> page = this.extDictRelationService.queryPage(param, false);

        // Builds a page with the same current page, size and total as the entity page, then maps
        // its records one by one onto VOs.
        IPage<ExtDictRelationVO> pageData = new Page<>(page.getCurrent(), page.getSize(), page.getTotal());
        pageData.setRecords(BeanMapper.mapList(page.getRecords(), ExtDictRelationVO.class));

        return CommonResponse.success("查询列表数据成功！", pageData);
    }
}
