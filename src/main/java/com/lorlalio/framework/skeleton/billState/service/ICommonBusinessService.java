/*
 * Declares the callbacks a bill's service supplies around each workflow step, each taking the bill
 * id, its state and its bill type code and answering with a CommonResponse of String. Submit,
 * approval, abstain and beforeHasBpmBack/afterHasBpmBack come as before/after pairs.
 * beforeInApprovalBack has no after hook and is the only one that also takes a sign.
 */
package com.lorlalio.framework.skeleton.billState.service;

import com.lorlalio.framework.core.response.CommonResponse;

/**
 * Hooks the platform's workflow engine calls around a bill's submit, approval, rollback and
 * abstain; the bean name is the bill's.
 */
public interface ICommonBusinessService {

    CommonResponse<String> beforeSubmitProcessor(Long billId, Integer state, String billTypeCode);

    CommonResponse<String> afterSubmitProcessor(Long billId, Integer state, String billTypeCode);

    CommonResponse<String> beforeHasBpmBack(Long billId, Integer state, String billTypeCode);

    CommonResponse<String> afterHasBpmBack(Long billId, Integer state, String billTypeCode);

    CommonResponse<String> beforeInApprovalBack(Long billId, Integer state, String billTypeCode, String sign);

    CommonResponse<String> beforeApprovalProcessor(Long billId, Integer state, String billTypeCode);

    CommonResponse<String> afterApprovalProcessor(Long billId, Integer state, String billTypeCode);

    CommonResponse<String> beforeAbstainingProcessor(Long billId, Integer state, String billTypeCode);

    CommonResponse<String> afterAbstainingProcessor(Long billId, Integer state, String billTypeCode);
}
