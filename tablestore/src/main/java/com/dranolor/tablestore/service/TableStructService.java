/*
 * Declares table-structure operations: save, update, delete, read and fork tables, update a view
 * or table from SQL, list a project's tables with filters and paging, search and count tables by
 * key words, and render create SQL or entity source.
 */
package com.dranolor.tablestore.service;

import com.alibaba.fastjson2.JSONArray;
import com.dranolor.framework.model.security.DranolorUserDetails;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.PageDesc;
import com.dranolor.tablestore.po.TableStruct;

import java.util.List;
import java.util.Map;

public interface TableStructService {
    void saveTableStruct(TableStruct tableStruct);

    void updateTableStruct(TableStruct tableStruct);

    TableStruct updateViewSql(TableStruct tableStruct);

    TableStruct updateFromSql(TableStruct tableStruct);

    void deleteTableStruct(String tableId);

    TableStruct getTableStruct(String tableId);

    TableStruct forkTable(DranolorUserDetails userDetails, String tableId, String projectId);

    List<TableStruct> listProjectTables(String projectId, Map<String, Object> filterMap, PageDesc pageDesc);

    /**
     * The arguments match TableStructDao.statTables and searchTables, which count and page the
     * same key-word search.
     */
    JSONArray statTables(String keyWord, String userCode);

    JSONArray searchTables(String keyWord, String industryCategory, String userCode, PageDesc pageDesc);

    String makeCreateSql(String tableId, DBType dbType);

    String createEntity(String tableId);
}
