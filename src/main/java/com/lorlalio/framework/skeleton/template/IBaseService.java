package com.lorlalio.framework.skeleton.template;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.lorlalio.framework.core.response.QueryParam;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Service base of every entity. The boolean arguments are the platform's search-index switch;
 * this service keeps no search index, so they change nothing.
 */
public interface IBaseService<T> extends IService<T> {

    /**
     * The row with each @SubEntity list loaded, or null.
     */
    T selectById(Serializable id);

    /**
     * Saves the row and its @SubEntity rows: rows marked "del" are removed, the others saved under
     * the row's id as pid.
     */
    boolean saveOrUpdate(T entity, boolean isIndex);

    boolean saveOrUpdateNoES(T entity);

    boolean saveOrUpdateBatch(Collection<T> entityList, int batchSize, boolean isIndex);

    List<T> queryList(QueryParam param);

    List<T> queryList(QueryParam param, boolean isIndex);

    IPage<T> queryPage(QueryParam param);

    IPage<T> queryPage(QueryParam param, boolean isIndex);
}
