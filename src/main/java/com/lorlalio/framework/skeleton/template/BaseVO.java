/*
 * A plain serializable bean with the same six fields as BaseEntity and no persistence annotations.
 * Nothing here converts between the two classes.
 */
package com.lorlalio.framework.skeleton.template;

import java.io.Serializable;
import java.util.Date;

/**
 * The fields every VO shares with BaseEntity.
 */
public class BaseVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long tenantId;

    private String createUserCode;

    private Date createTime;

    private Date updateTime;

    /**
     * This is the same row marker as BaseEntity's: "del" is the value BaseServiceImpl acts on once
     * it reaches an entity.
     */
    private String rowState;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getCreateUserCode() {
        return createUserCode;
    }

    public void setCreateUserCode(String createUserCode) {
        this.createUserCode = createUserCode;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getRowState() {
        return rowState;
    }

    public void setRowState(String rowState) {
        this.rowState = rowState;
    }
}
