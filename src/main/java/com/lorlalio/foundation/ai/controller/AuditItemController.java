/*
 * Serves HTTP endpoints under audititem for audit items, passing save and detail lookups to the
 * item service and scoping detail reads, deletes and lists to the caller's tenant from
 * InvocationInfoProxy. delete removes each item by id and tenant first, and removes its value rows
 * only when that removal succeeded. queryList forces the tenant filter and ascending sequence
 * order and returns a page.
 */
package com.lorlalio.foundation.ai.controller;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.lorlalio.foundation.ai.bean.AuditItemEntity;
import com.lorlalio.foundation.ai.bean.AuditItemValueEntity;
import com.lorlalio.foundation.ai.service.IAuditItemService;
import com.lorlalio.foundation.ai.service.IAuditItemValueService;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.core.response.Parameter;
import com.lorlalio.framework.core.response.QueryParam;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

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
@RequestMapping("audititem")
public class AuditItemController implements Serializable {
    private static final long serialVersionUID = 1L;

    @Autowired
    private IAuditItemService auditItemService;

    @Autowired
    private IAuditItemValueService auditItemValueService;

    @RequestMapping(value = "/saveOrUpdate", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> saveOrUpdate(@RequestBody AuditItemEntity saveOrUpdateVO) {
        // All validation and id handling happen inside the service, and its response is returned
        // unchanged.
        return auditItemService.saveOrUpdateAuditItem(saveOrUpdateVO);
    }

    @RequestMapping(value = "/queryDetail", method = RequestMethod.GET)
    @ResponseBody
    public CommonResponse<AuditItemEntity> queryDetail(@RequestParam Long id){
        AuditItemEntity entity = auditItemService.queryAuditItemDetail(id);
        // An item owned by another tenant is blanked to null, so the caller gets the same
        // success-with-null response as for a missing id.
        if (entity != null && !Objects.equals(entity.getTenantId(), InvocationInfoProxy.getTenantid())) {
            entity = null;
        }
        return CommonResponse.success("success", entity);
    }

    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<String> delete(@RequestBody List<Long> ids) {
        // Ids are handled one at a time. A repeated id finds nothing on its second pass and is
        // skipped, and the response is success whatever each removal returned.
        for (Long id:ids){
            UpdateWrapper<AuditItemEntity> itemWrapper = new UpdateWrapper<>();
            itemWrapper.eq("id", id);
            itemWrapper.eq("tenant_id", InvocationInfoProxy.getTenantid());
            // remove returns false when no row matched the id and tenant, for example an id from
            // another tenant. In that case its value rows are left alone.
            if (!auditItemService.remove(itemWrapper)) {
                continue;
            }
            UpdateWrapper<AuditItemValueEntity> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("item_id", id);
            // Value rows are matched on item_id only; the tenant check rests on the item removal
            // above.
            auditItemValueService.remove(updateWrapper);
        }
        return CommonResponse.success("删除成功");
    }


    @RequestMapping(value = "/queryList", method = RequestMethod.POST)
    @ResponseBody
    public CommonResponse<IPage<AuditItemEntity>> queryList(@RequestBody QueryParam param){
        // As in the category list, the context tenant replaces any client-sent tenantId, and
        // sequence order is added.
        param.getParams().put("tenantId", new Parameter("eq", InvocationInfoProxy.getTenantid()));
        param.getOrderMap().put("sequence", "asc");
        IPage<AuditItemEntity> page = auditItemService.queryPage(param, false);
        return CommonResponse.success("查询列表数据成功！", page);
    }

}
