/*
 * Maps one row of the ejc_ai_smart_bill table through MyBatis-Plus. The row holds the shipper,
 * recipient, car number, dates, material names and several state codes of a recognised receipt,
 * plus the recognition text and the image URL. Its detail rows travel with it in a list that is
 * not a column and is marked for the smartReceiveDetailService bean. The state fields are plain
 * Integers: nothing here defines their codes. instoreState is the one field changed in bulk, by
 * SmartReceiveServiceImpl.updInStoreState.
 */
package com.lorlalio.foundation.ai.smart.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;
import com.lorlalio.framework.skeleton.template.annotation.SubEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The table name differs from the class name, so renaming the table means changing this annotation
 * too.
 */
@TableName("ejc_ai_smart_bill")
public class SmartReceiveEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	//发货单位
	@TableField(value = "shipper")
	private String shipper;

	//收货单位
	@TableField(value = "recipient")
	private String recipient;
	//车牌
	@TableField(value = "car_num")
	private String carNum;

	//发货日期
	@TableField(value = "send_date")
	private String sendDate;

	//其他信息
	@TableField(value = "other_info")
	private String otherInfo;

	//解析文本内容
	@TableField(value = "say_memo")
	private String sayMemo;

	//解析状态
	@TableField(value = "bill_state")
	private Integer billState;

	//解析时间
	@TableField(value = "bill_date")
	private Date billDate;

	//单号
	@TableField(value = "bill_code")
	private String billCode;

	//材料名称
	@TableField(value = "material_names")
	private String materialNames;

	//入库状态
	@TableField(value = "instore_state")
	private Integer instoreState;

	//识别结果
	@TableField(value = "markdown_info")
	private String markdownInfo;

	//识别图片URL
	@TableField(value = "image_url")
	private String imageUrl;

	//识别状态
	@TableField(value = "identify_state")
	private Integer identifyState;

	/**
	 * exist = false keeps this list out of the generated SQL. It starts as an empty list, so the
	 * getter returns non-null until the setter passes null. The serviceName string equals the bean
	 * name of SmartReceiveDetailServiceImpl.
	 */
	@TableField(exist = false)
	@SubEntity(serviceName = "smartReceiveDetailService")
	private List<SmartReceiveDetailEntity> smartReceiveDetailList = new ArrayList<>();

	public Integer getIdentifyState() {
		return identifyState;
	}

	public void setIdentifyState(Integer identifyState) {
		this.identifyState = identifyState;
	}

	public String getCarNum() {
		return carNum;
	}

	public void setCarNum(String carNum) {
		this.carNum = carNum;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSayMemo() {
		return sayMemo;
	}

	public void setSayMemo(String sayMemo) {
		this.sayMemo = sayMemo;
	}

	public Integer getBillState() {
		return billState;
	}

	public void setBillState(Integer billState) {
		this.billState = billState;
	}

	public Date getBillDate() {
		return billDate;
	}

	public void setBillDate(Date billDate) {
		this.billDate = billDate;
	}

	public String getBillCode() {
		return billCode;
	}

	public void setBillCode(String billCode) {
		this.billCode = billCode;
	}

	public String getShipper() {
		return shipper;
	}

	public void setShipper(String shipper) {
		this.shipper = shipper;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * The send date is stored as text, unlike billDate, so it comes back exactly as written with
	 * no date parsing or checking.
	 */
	public String getSendDate() {
		return sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public String getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}

	public String getMaterialNames() {
		return materialNames;
	}

	public void setMaterialNames(String materialNames) {
		this.materialNames = materialNames;
	}

	/**
	 * The service writes this value for many rows at once. The entity itself gives no meaning to
	 * any particular number.
	 */
	public Integer getInstoreState() {
		return instoreState;
	}

	public void setInstoreState(Integer instoreState) {
		this.instoreState = instoreState;
	}

	public String getMarkdownInfo() {
		return markdownInfo;
	}

	public void setMarkdownInfo(String markdownInfo) {
		this.markdownInfo = markdownInfo;
	}

	public List<SmartReceiveDetailEntity> getSmartReceiveDetailList() {
		return smartReceiveDetailList;
	}

	/**
	 * Replaces the list reference rather than copying it, so a null here undoes the empty-list
	 * default.
	 */
	public void setSmartReceiveDetailList(List<SmartReceiveDetailEntity> smartReceiveDetailList) {
		this.smartReceiveDetailList = smartReceiveDetailList;
	}
}
