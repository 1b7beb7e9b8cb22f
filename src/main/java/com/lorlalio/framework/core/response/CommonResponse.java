/*
 * Generic envelope holding a numeric code, a message and an optional payload. The static factories
 * build the success form with code 0, using "success" unless a message is given. They build the
 * error form with code 1 and no data.
 */
package com.lorlalio.framework.core.response;

import java.io.Serializable;

/**
 * Envelope of every answer: code 0 is success, any other code an error with its msg.
 */
public class CommonResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int SUCCESS_CODE = 0;
    public static final int ERROR_CODE = 1;

    private int code;

    private String msg;

    private T data;

    /**
     * Leaves code at its default 0, so an instance built this way reads as success until setCode
     * changes it.
     */
    public CommonResponse() {
    }

    public CommonResponse(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> CommonResponse<T> success() {
        return new CommonResponse<>(SUCCESS_CODE, "success", null);
    }

    public static <T> CommonResponse<T> success(String msg) {
        return new CommonResponse<>(SUCCESS_CODE, msg, null);
    }

    /**
     * A String argument binds to success(String msg) instead of this overload, so sending a String
     * as data needs success(msg, data).
     */
    public static <T> CommonResponse<T> success(T data) {
        return new CommonResponse<>(SUCCESS_CODE, "success", data);
    }

    public static <T> CommonResponse<T> success(String msg, T data) {
        return new CommonResponse<>(SUCCESS_CODE, msg, data);
    }

    /**
     * Always code 1 with null data; no other error code is produced by these factories.
     */
    public static <T> CommonResponse<T> error(String msg) {
        return new CommonResponse<>(ERROR_CODE, msg, null);
    }

    /**
     * Only code 0 counts; any other value, not just ERROR_CODE, reads as failure.
     */
    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
