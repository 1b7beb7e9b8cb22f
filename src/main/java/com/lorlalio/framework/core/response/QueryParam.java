package com.lorlalio.framework.core.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query of a list or page: params are ANDed, searchText is matched LIKE against any of the
 * fuzzyFields, orderMap sorts (property to asc/desc). A pageSize of -1 means all rows; a list
 * query pages only when its caller set a pageSize.
 */
public class QueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Parameter> params = new HashMap<>();

    private List<String> fuzzyFields = new ArrayList<>();

    private String searchText;

    private String searchObject;

    private Map<String, String> orderMap = new LinkedHashMap<>();

    private int pageIndex = 1;

    private int pageSize = 10;

    private boolean pageSizeSet;

    public static QueryParam getInstance() {
        return new QueryParam();
    }

    public Map<String, Parameter> getParams() {
        return params;
    }

    public void setParams(Map<String, Parameter> params) {
        this.params = params;
    }

    public List<String> getFuzzyFields() {
        return fuzzyFields;
    }

    public void setFuzzyFields(List<String> fuzzyFields) {
        this.fuzzyFields = fuzzyFields;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchObject() {
        return searchObject;
    }

    public void setSearchObject(String searchObject) {
        this.searchObject = searchObject;
    }

    public Map<String, String> getOrderMap() {
        return orderMap;
    }

    public void setOrderMap(Map<String, String> orderMap) {
        this.orderMap = orderMap;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        this.pageSizeSet = true;
    }

    /**
     * Whether the caller set a pageSize above 0.
     */
    public boolean isPaged() {
        return pageSizeSet && pageSize > 0;
    }
}
