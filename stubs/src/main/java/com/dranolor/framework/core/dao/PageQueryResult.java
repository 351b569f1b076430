package com.dranolor.framework.core.dao;

import com.alibaba.fastjson2.JSONArray;
import com.dranolor.support.database.utils.PageDesc;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Replacement (stubs/) of the outside framework's page of results: objList and pageDesc.
 */
@Data
public class PageQueryResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<T> objList;
    private PageDesc pageDesc;

    public static <T> PageQueryResult<T> createResult(List<T> objList, PageDesc pageDesc) {
        PageQueryResult<T> result = new PageQueryResult<>();
        result.setObjList(objList);
        result.setPageDesc(pageDesc);
        return result;
    }

    /**
     * The JSON objects with the texts of the dictionary fields of the classes.
     */
    public static PageQueryResult<Object> createJSONArrayResult(JSONArray objList, PageDesc pageDesc, Class<?>... types) {
        return createResult(DictionaryMapUtils.mapJsonArray(objList, types), pageDesc);
    }
}
