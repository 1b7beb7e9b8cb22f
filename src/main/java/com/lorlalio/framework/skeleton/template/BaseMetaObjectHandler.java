/*
 * MyBatis-Plus calls this on insert and on update for the fields that carry a fill strategy.
 */
package com.lorlalio.framework.skeleton.template;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.lorlalio.framework.core.context.InvocationInfoProxy;

import java.util.Date;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.stereotype.Component;

/**
 * Fills the BaseEntity columns left null from the invocation context.
 */
@Component
public class BaseMetaObjectHandler implements MetaObjectHandler {

    @Override
    public void insertFill(MetaObject metaObject) {
        // On insert one Date is shared, so createTime and updateTime of a new row are equal.
        Date now = new Date();
        strictInsertFill(metaObject, "tenantId", Long.class, InvocationInfoProxy.getTenantid());
        strictInsertFill(metaObject, "createUserCode", String.class, InvocationInfoProxy.getUsercode());
        strictInsertFill(metaObject, "createTime", Date.class, now);
        strictInsertFill(metaObject, "updateTime", Date.class, now);
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        // Unlike the strict insert fills, this overwrites any value, so updateTime always moves to
        // the time of the update.
        setFieldValByName("updateTime", new Date(), metaObject);
    }
}
