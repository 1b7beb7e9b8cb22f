/*
 * Generic MyBatis-Plus service that treats the entity's @SubEntity list fields as detail rows
 * owned by the parent. Loading fills them, saving writes or removes them, and removing the parent
 * removes them by pid. Sub rows go through the service bean named on each field, fetched from
 * ContextUtil, and the fields are found by reflection on each call. Queries turn a QueryParam into
 * a QueryWrapper, mapping property names to columns through the table info. The boolean index
 * flags are ignored.
 */
package com.lorlalio.framework.skeleton.template;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.response.Parameter;
import com.lorlalio.framework.core.response.QueryParam;
import com.lorlalio.framework.skeleton.refer.util.ContextUtil;
import com.lorlalio.framework.skeleton.template.annotation.SubEntity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ReflectionUtils;

public class BaseServiceImpl<M extends BaseCrudMapper<T>, T extends BaseEntity> extends ServiceImpl<M, T> implements IBaseService<T> {

    /**
     * The match is exact and case-sensitive, so a row marked "DEL" is saved, not removed.
     */
    private static final String ROW_STATE_DEL = "del";

    @Override
    public T selectById(Serializable id) {
        T entity = getById(id);
        if (entity != null) {
            for (Field field : subEntityFields()) {
                // One query per sub field selects the rows whose pid is the parent's id. A parent
                // with no details gets an empty list, not null.
                ReflectionUtils.setField(field, entity, subService(field).list(new QueryWrapper<BaseEntity>().eq("pid", entity.getId())));
            }
        }
        return entity;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveOrUpdate(T entity, boolean isIndex) {
        // The parent is saved first, so an inserted parent already has its generated id when the
        // children take it as pid.
        boolean result = super.saveOrUpdate(entity);
        for (Field field : subEntityFields()) {
            List<?> subList = (List<?>) ReflectionUtils.getField(field, entity);
            // A null list leaves the stored sub rows untouched. Rows left out of a list also stay
            // stored; only rows marked "del" are removed.
            if (subList == null) {
                continue;
            }
            IBaseService<BaseEntity> service = subService(field);
            for (Object item : subList) {
                BaseEntity sub = (BaseEntity) item;
                if (ROW_STATE_DEL.equals(sub.getRowState())) {
                    // A deleted row that was never saved has no id and is simply dropped.
                    if (sub.getId() != null) {
                        service.removeById(sub.getId());
                    }
                    continue;
                }
                // Each sub class needs a field named pid, declared on it or on a superclass, since
                // findField searches both.
                Field pid = ReflectionUtils.findField(sub.getClass(), "pid");
                ReflectionUtils.makeAccessible(pid);
                ReflectionUtils.setField(pid, sub, entity.getId());
                // This runs inside the @Transactional method, so an exception from any child rolls
                // back the parent's save too.
                service.saveOrUpdate(sub);
            }
        }
        return result;
    }

    @Override
    public boolean saveOrUpdateNoES(T entity) {
        return saveOrUpdate(entity, false);
    }

    @Override
    public boolean saveOrUpdateBatch(Collection<T> entityList, int batchSize, boolean isIndex) {
        // A plain batch save: unlike saveOrUpdate, it writes no @SubEntity lists.
        return super.saveOrUpdateBatch(entityList, batchSize);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeById(Serializable id) {
        // Children are removed before the parent, within the same transaction.
        removeSubEntities(Collections.singletonList(id));
        return super.removeById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeByIds(Collection<?> list) {
        removeSubEntities(list);
        return super.removeByIds(list);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeByIds(Collection<?> list, boolean useFill) {
        removeSubEntities(list);
        return super.removeByIds(list, useFill);
    }

    /**
     * The page the caller set, or all rows when it set none or a pageSize of -1.
     */
    @Override
    public List<T> queryList(QueryParam param) {
        if (param.isPaged()) {
            // The false passed to Page skips the count query, since a list needs no total.
            return page(new Page<>(param.getPageIndex(), param.getPageSize(), false), toWrapper(param)).getRecords();
        }
        return list(toWrapper(param));
    }

    @Override
    public List<T> queryList(QueryParam param, boolean isIndex) {
        return queryList(param);
    }

    @Override
    public IPage<T> queryPage(QueryParam param) {
        // Unlike queryList, this always pages and runs the count query for the total.
        return page(new Page<>(param.getPageIndex(), param.getPageSize()), toWrapper(param));
    }

    @Override
    public IPage<T> queryPage(QueryParam param, boolean isIndex) {
        return queryPage(param);
    }

    /**
     * params ANDed, searchText LIKE any fuzzy field, then the order; properties become columns
     * through the table info.
     */
    protected QueryWrapper<T> toWrapper(QueryParam param) {
        QueryWrapper<T> wrapper = new QueryWrapper<>();
        for (Map.Entry<String, Parameter> entry : param.getParams().entrySet()) {
            Parameter parameter = entry.getValue();
            // Only "eq" is accepted. Any other type fails the whole query with a
            // BusinessException.
            if (!"eq".equals(parameter.getType())) {
                throw new BusinessException("不支持的查询条件类型：" + parameter.getType());
            }
            wrapper.eq(column(entry.getKey()), parameter.getValue());
        }
        if (StringUtils.isNotBlank(param.getSearchText()) && !param.getFuzzyFields().isEmpty()) {
            // The LIKEs are ORed inside one AND group. With params {品类: 钢材} and fuzzy fields 名称
            // and 备注, the condition reads 品类 = ? AND (名称 LIKE ? OR 备注 LIKE ?).
            wrapper.and(w -> param.getFuzzyFields().forEach(f -> w.or().like(column(f), param.getSearchText())));
        }
        // Any direction other than "desc", in any case and including null, sorts ascending. The
        // sort keys follow the map's iteration order.
        param.getOrderMap().forEach((property, direction) -> wrapper.orderBy(true, !"desc".equalsIgnoreCase(direction), column(property)));
        return wrapper;
    }

    private String column(String property) {
        // The table info is looked up on each call. The key property maps to the key column and
        // other properties to their mapped columns; any other name throws.
        TableInfo tableInfo = TableInfoHelper.getTableInfo(getEntityClass());
        if (property.equals(tableInfo.getKeyProperty())) {
            return tableInfo.getKeyColumn();
        }
        for (TableFieldInfo fieldInfo : tableInfo.getFieldList()) {
            if (fieldInfo.getProperty().equals(property)) {
                return fieldInfo.getColumn();
            }
        }
        throw new BusinessException("未知的查询字段：" + property);
    }

    /**
     * Removes the @SubEntity rows whose pid is one of ids.
     */
    private void removeSubEntities(Collection<?> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        for (Field field : subEntityFields()) {
            subService(field).remove(new QueryWrapper<BaseEntity>().in("pid", ids));
        }
    }

    private List<Field> subEntityFields() {
        List<Field> fields = new ArrayList<>();
        // doWithFields also walks superclasses, so inherited @SubEntity fields count. Each field
        // is made accessible here for the later get and set.
        ReflectionUtils.doWithFields(getEntityClass(), field -> {
            ReflectionUtils.makeAccessible(field);
            fields.add(field);
        }, field -> field.isAnnotationPresent(SubEntity.class));
        return fields;
    }

    @SuppressWarnings("unchecked")
    private IBaseService<BaseEntity> subService(Field field) {
        // The bean named by serviceName must be an IBaseService; its element type is not checked,
        // which is why the cast is unchecked.
        return ContextUtil.getBean(field.getAnnotation(SubEntity.class).serviceName(), IBaseService.class);
    }
}
