/*
 * Carries a smart receiving bill to and from callers: its header fields, the recognition state and
 * image, its material rows and, optionally, its attachments. The row list starts empty rather than
 * null, while the attachment list stays null until it is set.
 */
package com.lorlalio.foundation.ai.smart.vo;

import com.lorlalio.foundation.file.vo.AttachmentVO;
import com.lorlalio.framework.skeleton.template.BaseVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A smart receiving bill with its material rows and, for lists, its attachments. Mirrors
 * SmartReceiveEntity.
 */
public class SmartReceiveVO extends BaseVO {

	private static final long serialVersionUID = 1L;

	private String shipper;

	private String recipient;

	private String carNum;

	/**
	 * The sending date is kept as text, unlike billDate, which is a Date.
	 */
	private String sendDate;

	private String otherInfo;

	private String sayMemo;

	private Integer billState;

	private Date billDate;

	private String billCode;

	private String materialNames;

	private Integer instoreState;

	private String markdownInfo;

	private String imageUrl;

	/**
	 * Takes the values in SmartBillConsts: 0 while recognising, 1 succeeded, 2 failed.
	 */
	private Integer identifyState;

	/**
	 * Starts as an empty list, so a bill with no rows reads as empty rather than null; the setter
	 * can still store null.
	 */
	private List<SmartReceiveDetailVO> smartReceiveDetailList = new ArrayList<>();

	/**
	 * Attachments whose sourceId is this bill; not stored with the bill.
	 */
	private List<AttachmentVO> fileList;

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

	public String getCarNum() {
		return carNum;
	}

	public void setCarNum(String carNum) {
		this.carNum = carNum;
	}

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

	public String getMaterialNames() {
		return materialNames;
	}

	public void setMaterialNames(String materialNames) {
		this.materialNames = materialNames;
	}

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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Integer getIdentifyState() {
		return identifyState;
	}

	public void setIdentifyState(Integer identifyState) {
		this.identifyState = identifyState;
	}

	public List<SmartReceiveDetailVO> getSmartReceiveDetailList() {
		return smartReceiveDetailList;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show here.
	 */
	public void setSmartReceiveDetailList(List<SmartReceiveDetailVO> smartReceiveDetailList) {
		this.smartReceiveDetailList = smartReceiveDetailList;
	}

	public List<AttachmentVO> getFileList() {
		return fileList;
	}

	/**
	 * Keeps the caller's list itself, not a copy; until this is called, getFileList returns null.
	 */
	public void setFileList(List<AttachmentVO> fileList) {
		this.fileList = fileList;
	}
}
