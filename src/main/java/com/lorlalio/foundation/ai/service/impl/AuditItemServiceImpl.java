/*
 * Keeps an audit item and its list of values in step. saveOrUpdateAuditItem writes the item,
 * deletes every stored value carrying its item_id, and saves the filtered incoming list. All of
 * this runs in one transaction, so any exception rolls back the item and value changes together.
 * queryAuditItemDetail reads the item and attaches its values in id order. Values live behind
 * IAuditItemValueService and are linked to the item only through item_id.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.bean.AuditItemEntity;
import com.lorlalio.foundation.ai.bean.AuditItemValueEntity;
import com.lorlalio.foundation.ai.mapper.AuditItemMapper;
import com.lorlalio.foundation.ai.service.IAuditItemService;
import com.lorlalio.foundation.ai.service.IAuditItemValueService;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;
import com.lorlalio.support.idworker.util.IdWorker;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("auditItemService")
public class AuditItemServiceImpl extends BaseServiceImpl<AuditItemMapper, AuditItemEntity> implements IAuditItemService {

    @Autowired
    private IAuditItemValueService auditItemValueService;

    /**
     * An item without id is new and gets one. Either way its stored values are all removed and the
     * given list saved in their place, so a value left out of the list is deleted; rows marked
     * "del" are left out too.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResponse<String> saveOrUpdateAuditItem(AuditItemEntity item) {
        // Both null and 0 count as having no id; an id of 0 is replaced by a fresh IdWorker id
        // before the insert.
        boolean isNew = item.getId() == null || item.getId() == 0;
        if (isNew) {
            item.setId(IdWorker.getId());
            save(item);
        } else {
            saveOrUpdate(item);
        }

        QueryWrapper<AuditItemValueEntity> valueWrapper = new QueryWrapper<>();
        valueWrapper.eq("item_id", item.getId());
        // This runs after the id is final, so it targets the right item_id; every stored value is
        // deleted before the incoming list is written.
        auditItemValueService.remove(valueWrapper);

        List<AuditItemValueEntity> values = new ArrayList<>();
        if (item.getAuditItemValueList() != null) {
            for (AuditItemValueEntity value : item.getAuditItemValueList()) {
                // Null entries and rows marked "del" are skipped, so the removal above leaves them
                // deleted.
                if (value == null || "del".equals(value.getRowState())) {
                    continue;
                }
                value.setItemId(item.getId());
                // A value that already has an id keeps it and is inserted again under that id,
                // which works because its old row was just removed.
                if (value.getId() == null) {
                    value.setId(IdWorker.getId());
                }
                values.add(value);
            }
        }
        if (!values.isEmpty()) {
            auditItemValueService.saveBatch(values);
        }
        // The caller's item now holds only the saved values, each with its id and item_id filled
        // in.
        item.setAuditItemValueList(values);
        return CommonResponse.success(isNew ? "保存成功" : "修改成功");
    }

    @Override
    public AuditItemEntity queryAuditItemDetail(Long id) {
        AuditItemEntity item = getById(id);
        // An unknown id returns null without querying any values.
        if (item == null) {
            return null;
        }
        QueryWrapper<AuditItemValueEntity> valueWrapper = new QueryWrapper<>();
        valueWrapper.eq("item_id", id);
        valueWrapper.orderByAsc("id");
        item.setAuditItemValueList(auditItemValueService.list(valueWrapper));
        return item;
    }
}
