/*
 * Describes a bill type: its code, name and owning application, a metadata id, three URLs and a
 * nodes string. Every field is a plain string or id with a getter and setter. The only behaviour
 * beyond storage is the pair of refer annotations on the metadata id accessors, which the
 * framework's serializer acts on.
 */
package com.lorlalio.foundation.ai.vo;

import com.lorlalio.framework.skeleton.refer.annotation.ReferDeserialTransfer;
import com.lorlalio.framework.skeleton.refer.annotation.ReferSerialTransfer;
import com.lorlalio.framework.skeleton.template.BaseVO;

public class BillInfoVO extends BaseVO {

    private static final long serialVersionUID = 1L;


    private String code;

    private String billName;

    private String appName;

    private Long metadataId;

    /**
     * URL kept together with the new-bill and detail URLs; this class only stores it and never
     * calls it.
     */
    private String beforeSaveUrl;

    private String newBillUrl;

    private String detailUrl;

    /**
     * Stored as one string whose layout this class does not parse.
     */
    private String nodes;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getNewBillUrl() {
        return newBillUrl;
    }

    public void setNewBillUrl(String newBillUrl) {
        this.newBillUrl = newBillUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }


    /**
     * Tagged with referCode mdclass so that refer serialization in the framework can treat this id
     * as a reference of that kind. The setter carries the matching deserialization annotation, so
     * the value can be read back the same way.
     */
    @ReferSerialTransfer(referCode = "mdclass")
    public Long getMetadataId() {
        return metadataId;
    }

    @ReferDeserialTransfer
    public void setMetadataId(Long metadataId) {
        this.metadataId = metadataId;
    }

    public String getBeforeSaveUrl() {
        return beforeSaveUrl;
    }

    public void setBeforeSaveUrl(String beforeSaveUrl) {
        this.beforeSaveUrl = beforeSaveUrl;
    }

    public String getNodes() {
        return nodes;
    }

    public void setNodes(String nodes) {
        this.nodes = nodes;
    }
}
