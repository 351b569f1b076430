/*
 * Repository for table structures. It finds tables by id list or by project and name, merges an
 * incoming table into a project by name, and builds native SQL for key-word search and
 * per-category counts. searchTables and statTables share searchCondition, which writes its
 * placeholder values into the caller's params list. Any clause the caller adds after it must
 * append its own value afterwards, so placeholders and values stay in step.
 */
package com.dranolor.tablestore.dao;

import com.alibaba.fastjson2.JSONArray;
import com.dranolor.framework.jdbc.dao.BaseDaoImpl;
import com.dranolor.support.algorithm.CollectionsOpt;
import com.dranolor.support.database.utils.PageDesc;
import com.dranolor.tablestore.po.TableStruct;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class TableStructDao extends BaseDaoImpl<TableStruct, String> {

    public List<TableStruct> listTablesByIds(List<String> tableIds) {
        return listObjectsByProperties(CollectionsOpt.createHashMap("tableId", tableIds));
    }

    public TableStruct getTableByName(String projectId, String tableName) {
        List<TableStruct> tables = listObjectsByProperties(
            CollectionsOpt.createHashMap("projectId", projectId, "tableName", tableName));
        // When several rows share the project and name, only the first one returned is used.
        return tables.isEmpty() ? null : tables.get(0);
    }

    public boolean isTableExist(String projectId, String tableName) {
        return getTableByName(projectId, tableName) != null;
    }

    /**
     * Puts the table into the project: a table of the same name there is overwritten and keeps
     * its id, else the table is inserted.
     */
    public TableStruct mergeTable(TableStruct tableStruct, String projectId) {
        // The project id is set first, so the lookup and the saved row both use the target
        // project.
        tableStruct.setProjectId(projectId);
        TableStruct dbTable = getTableByName(projectId, tableStruct.getTableName());
        if (dbTable == null) {
            saveNewObject(tableStruct);
        } else {
            // Example: incoming table ORDERS with id a1 meets stored ORDERS with id b7; row b7 is
            // overwritten and the returned object carries b7.
            tableStruct.setTableId(dbTable.getTableId());
            updateObject(tableStruct);
        }
        return tableStruct;
    }

    /**
     * The from and where clauses of a search: tables whose full-text index holds every key word,
     * in public projects or in the user's own.
     */
    private String searchCondition(String keyWords, String userCode, List<Object> params) {
        StringBuilder sql = new StringBuilder(" from TS_TABLE_STRUCT t join TS_PROJECT_INFO p on p.PROJECT_ID = t.PROJECT_ID"
            + " where (p.VISIBILITY = ? or t.PROJECT_ID in (select PROJECT_ID from TS_PROJECT_TEAM where PROJECT_MEMBER = ?))");
        params.add("P");
        params.add(userCode);
        // Key words are split on whitespace, and each adds one case-insensitive like condition, so
        // all of them must match. Null or blank key words add none. Example: "Order Item" gives
        // two conditions with values %order% and %item%.
        for (String keyWord : StringUtils.split(StringUtils.defaultString(keyWords))) {
            sql.append(" and lower(t.FULLTEXT_INDEX) like ?");
            params.add("%" + keyWord.toLowerCase() + "%");
        }
        return sql.toString();
    }

    public JSONArray searchTables(String keyWords, String industryCategory, String userCode, PageDesc pageDesc) {
        List<Object> params = new ArrayList<>();
        String sql = "select t.TABLE_ID, t.PROJECT_ID, t.TABLE_TYPE, t.TABLE_NAME, t.TABLE_LABEL_NAME, t.TABLE_COMMENT,"
            + " t.CREATOR_CODE, t.CREATOR_NAME, p.PROJECT_NAME" + searchCondition(keyWords, userCode, params);
        if (StringUtils.isNotBlank(industryCategory)) {
            sql += " and p.INDUSTRY_CATEGORY = ?";
            params.add(industryCategory);
        }
        return listObjectsBySqlAsJson(sql + " order by p.SORT_SCORE desc", pageDesc, params.toArray());
    }

    /**
     * The search's tables counted by their projects' industry category.
     */
    public JSONArray statTables(String keyWords, String userCode) {
        List<Object> params = new ArrayList<>();
        // No page description is passed, so every category group is returned.
        return listObjectsBySqlAsJson("select p.INDUSTRY_CATEGORY, count(*) as TABLE_COUNT"
            + searchCondition(keyWords, userCode, params) + " group by p.INDUSTRY_CATEGORY", null, params.toArray());
    }
}
