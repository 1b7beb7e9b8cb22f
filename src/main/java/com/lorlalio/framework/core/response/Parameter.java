/*
 * Pairs a condition type string with an untyped value. getEqInstance is a shortcut that fixes the
 * type to "eq".
 */
package com.lorlalio.framework.core.response;

import java.io.Serializable;

/**
 * One condition of a QueryParam: its type ("eq" is the one used) and value.
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    /**
     * Typed as Object, so any value fits and no type check happens here.
     */
    private Object value;

    /**
     * Leaves both fields null, for filling through the setters.
     */
    public Parameter() {
    }

    public Parameter(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static Parameter getEqInstance(Object value) {
        return new Parameter("eq", value);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
