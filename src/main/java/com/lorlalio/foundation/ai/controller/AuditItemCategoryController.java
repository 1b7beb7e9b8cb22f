/*
 * Serves HTTP endpoints under audititem/category to create, edit, read, delete, list and page
 * audit item categories, storing them through the category service and using the item service only
 * to check for linked audit items. saveOrUpdate treats a posted entity without an id as a create,
 * guarded by a category_code uniqueness lookup. With an id, it loads the stored row and copies
 * code, name and sequence onto it. delete refuses while any audit item row has the category in
 * category_id. Both list endpoints force a tenant equality filter from the invocation context and
 * ascending sequence order before querying.
 */
package com.lorlalio.foundation.ai.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.lorlalio.foundation.ai.bean.AuditItemCategoryEntity;
import com.lorlalio.foundation.ai.bean.AuditItemEntity;
import com.lorlalio.foundation.ai.service.IAuditItemCategoryService;
import com.lorlalio.foundation.ai.service.IAuditItemService;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.core.response.Parameter;
import com.lorlalio.framework.core.response.QueryParam;
import com.lorlalio.support.idworker.util.IdWorker;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 控制器实现类。
 */
@Controller
@RequestMapping("audititem/category")
public class AuditItemCategoryController implements Serializable {
    private static final long serialVersionUID = 1L;

    @Autowired
    private IAuditItemCategoryService auditItemCategoryService;

    @Autowired
    private IAuditItemService auditItemService;

    @RequestMapping(value = "/saveOrUpdate", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> saveOrUpdate(@RequestBody AuditItemCategoryEntity saveOrUpdateVO) {
        //新增
        if (saveOrUpdateVO.getId() == null) {
            // The duplicate lookup filters on category_code alone. MyBatis-Plus getOne by default
            // throws if several rows match, so an existing duplicate surfaces as an error rather
            // than a null.
            QueryWrapper<AuditItemCategoryEntity> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("category_code", saveOrUpdateVO.getCategoryCode());
            AuditItemCategoryEntity categoryEntity = auditItemCategoryService.getOne(queryWrapper);
            if (categoryEntity != null) {
                throw new BusinessException("分类编码不能重复");
            }
            // The id is generated here, before save, so the stored row gets its key from IdWorker;
            // a null id in the body is the only signal for the create path.
            saveOrUpdateVO.setId(IdWorker.getId());
            auditItemCategoryService.save(saveOrUpdateVO);
            return CommonResponse.success("保存成功");
        }
        //更新
        AuditItemCategoryEntity uniqueBean = auditItemCategoryService.selectById(saveOrUpdateVO.getId());
        // An id that matches no stored row is rejected instead of falling through to an insert.
        if (uniqueBean == null) {
            throw new BusinessException("分类不存在");
        }
        // The uniqueness check runs only when the code changes. StringUtils.equals treats two
        // nulls as equal. For example, stored A01 and posted A01 skips the check, while posted A02
        // searches the other rows for A02.
        if (!StringUtils.equals(uniqueBean.getCategoryCode(), saveOrUpdateVO.getCategoryCode())) {
            QueryWrapper<AuditItemCategoryEntity> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("category_code", saveOrUpdateVO.getCategoryCode());
            // Excluding the edited row's own id keeps the record from counting as its own
            // duplicate.
            queryWrapper.ne("id", saveOrUpdateVO.getId());
            AuditItemCategoryEntity categoryEntity = auditItemCategoryService.getOne(queryWrapper);
            if (categoryEntity != null) {
                throw new BusinessException("分类编码不能重复");
            }
            uniqueBean.setCategoryCode(saveOrUpdateVO.getCategoryCode());
        }
        // Only code, name and sequence are copied onto the loaded entity, so any other fields in
        // the posted body are ignored and keep their stored values.
        uniqueBean.setCategoryName(saveOrUpdateVO.getCategoryName());
        uniqueBean.setSequence(saveOrUpdateVO.getSequence());
        auditItemCategoryService.updateById(uniqueBean);
        return CommonResponse.success("修改成功");
    }

    @RequestMapping(value = "/queryDetail", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<AuditItemCategoryEntity> queryDetail(@RequestParam Long id) {
        // The result is wrapped as success even when selectById finds nothing, so callers must
        // check the payload for null.
        AuditItemCategoryEntity entity = auditItemCategoryService.selectById(id);
        return CommonResponse.success("查询详情数据成功！", entity);
    }

    @RequestMapping(value = "/delete", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<String> delete(@RequestParam Long id) {
        QueryWrapper<AuditItemEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("category_id", id);
        List<AuditItemEntity> auditItemEntityList = auditItemService.list(queryWrapper);
        // A null or empty item list lets the delete go ahead; a single linked item blocks it.
        if (auditItemEntityList!=null && auditItemEntityList.size()>0){
            throw new BusinessException("该分类下已有审核项，不能删除");
        }
        auditItemCategoryService.removeById(id);
        return CommonResponse.success("删除成功");
    }



    @RequestMapping(value = "/queryList", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<List<AuditItemCategoryEntity>> queryList(@RequestBody QueryParam param){
        // put replaces any tenantId parameter the client sent with the context tenant.
        param.getParams().put("tenantId", new Parameter("eq", InvocationInfoProxy.getTenantid()));
        // This adds or replaces a sequence entry in the order map; other ordering keys the client
        // supplied stay in place.
        param.getOrderMap().put("sequence", "asc");
        List<AuditItemCategoryEntity> resultList = auditItemCategoryService.queryList(param);
        return CommonResponse.success("查询列表数据成功！", resultList);
    }

    @RequestMapping(value = "/refAuditItemCategoryData", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<IPage<AuditItemCategoryEntity>> refAuditItemCategoryData(
            @RequestParam Integer pageNumber,
            @RequestParam Integer pageSize,
            @RequestParam(required = false) String condition,
            @RequestParam(required = false) String searchObject,
            @RequestParam(required = false) String searchText) {

        QueryParam param =QueryParam.getInstance();
        param.getParams().put("tenantId", new Parameter("eq", InvocationInfoProxy.getTenantid()));
        param.getOrderMap().put("sequence", "asc");
        param.setPageSize(pageSize);
        param.setPageIndex(pageNumber);
        param.setSearchText(searchText);
        param.setSearchObject(searchObject);
        // A null or empty condition skips parsing. For example, condition {"categoryCode":"A01"}
        // adds an eq filter on categoryCode next to the tenant filter.
        if (StringUtils.isNotEmpty(condition)) {
            //参照条件按属性相等过滤, 不覆盖租户条件
            JSONObject.parseObject(condition).forEach((key, value) -> param.getParams().putIfAbsent(key, new Parameter("eq", value)));
        }
        // pageNumber is passed as the page index set above, with pageSize as given.
        IPage<AuditItemCategoryEntity> pageData = auditItemCategoryService.queryPage(param);
        return CommonResponse.success("查询参照数据成功！", pageData);
    }

}
