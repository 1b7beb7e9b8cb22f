/*
 * Maps a row of the ejc_bill table: a bill's code and name, an app name, a metadata id, three URL
 * strings and a nodes string, each bound to its column through TableField. The accessors only
 * store and return values. They are declared in a different order from the fields, which has no
 * effect on the mapping.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

@TableName("ejc_bill")
public class BillInfoEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @TableField("code")
    private String code;

    @TableField("bill_name")
    private String billName;

    @TableField("app_name")
    private String appName;

    /**
     * A boxed Long, so it is null until set.
     */
    @TableField("metadata_id")
    private Long metadataId;

    /**
     * This URL and the two below are kept as plain strings, and nothing here checks their form.
     */
    @TableField("before_save_url")
    private String beforeSaveUrl;

    @TableField("new_bill_url")
    private String newBillUrl;

    @TableField("detail_url")
    private String detailUrl;

    /**
     * Nodes are held in one String column, so any structure inside it has to be parsed by the
     * caller.
     */
    @TableField ("nodes")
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

	public Long getMetadataId() {
		return metadataId;
	}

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
