/*
 * Service operations on table and view structures of a project. It guards saves with
 * project-membership and name-uniqueness checks, forks a structure into another project, and
 * rebuilds column lists from SQL text. updateViewSql parses a view's SELECT via
 * QueryUtils.extraFieldAndTable, loads the columns of each source table by name, and rebuilds the
 * view's columns. Existing view column settings win over source columns. Three private helpers
 * locate columns by table alias and column name. updateFromSql merges a parsed CREATE statement
 * into the stored columns. The remaining methods delegate straight to TableStructDao.
 */
package com.dranolor.tablestore.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.dranolor.framework.model.security.DranolorUserDetails;
import com.dranolor.support.algorithm.UuidOpt;
import com.dranolor.support.common.ObjectException;
import com.dranolor.support.database.ddl.GeneralDDLOperations;
import com.dranolor.support.database.metadata.SimpleTableField;
import com.dranolor.support.database.metadata.SimpleTableInfo;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.PageDesc;
import com.dranolor.support.database.utils.QueryUtils;
import com.dranolor.tablestore.dao.ProjectInfoDao;
import com.dranolor.tablestore.dao.ProjectTeamDao;
import com.dranolor.tablestore.dao.TableStructDao;
import com.dranolor.tablestore.po.ProjectInfo;
import com.dranolor.tablestore.po.TableStruct;
import com.dranolor.tablestore.service.TableStructService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("tableStructService")
@Transactional
public class TableStructServiceImpl implements TableStructService {
    @Autowired
    protected TableStructDao tableStructDao;

    @Autowired
    protected ProjectInfoDao projectInfoDao;

    @Autowired
    protected ProjectTeamDao projectTeamDao;

    @Override
    public void saveTableStruct(TableStruct tableStruct) {
        // The creator must already be set on the struct, since membership is checked for its
        // creatorCode in its own project.
        if(!projectTeamDao.checkMember(tableStruct.getProjectId(), tableStruct.getCreatorCode())) {
            throw new ObjectException(403, "用户 " + tableStruct.getCreatorCode() + " 无权操作 "
                +tableStruct.getProjectId()+" 项目。");
        }
        // Names must be unique within a project. A duplicate is rejected with code 611 before
        // anything is written.
        if(tableStructDao.isTableExist(tableStruct.getProjectId(), tableStruct.getTableName())){
            throw new ObjectException(611, "表或者视图 " + tableStruct.getTableName()+ " 已存在。");
        }
        this.tableStructDao.saveNewObject(tableStruct);
    }

    /**
     * Looks up by name first, then by id. If neither is found, the struct is inserted as new.
     */
    @Override
    public void updateTableStruct(TableStruct tableStruct) {
        TableStruct dbStruct = tableStructDao.getTableByName(
          tableStruct.getProjectId(), tableStruct.getTableName());
        if(dbStruct == null) {
            dbStruct = tableStructDao.getObjectById(tableStruct.getTableId());
            if(dbStruct == null) {
                tableStructDao.saveNewObject(tableStruct);
                return;
            }
        }
        // If the name belongs to a struct with another id, the update would take that name. For
        // example, renaming id x to a name held by id y finds y, the ids differ, and 611 is
        // thrown. When only the id matched, the ids are equal and the update proceeds.
        if(!StringUtils.equals(dbStruct.getTableId() , tableStruct.getTableId())){
            throw new ObjectException(611, "表或者视图 " + tableStruct.getTableName()+ " 已存在。");
        }
        this.tableStructDao.updateObject(tableStruct);
    }

    /**
     * A blank alias resolves only when exactly one source table exists, and then yields its
     * columns; otherwise it gives null. Named lookups upper-case the alias to match the keys built
     * in updateViewSql.
     */
    private List<SimpleTableField> findTableColumns(Map<String, List<SimpleTableField>> allTables,
                                                    String tableName){
        if(StringUtils.isBlank(tableName)){
            if(allTables.size()==1)
                return allTables.values().iterator().next();
            else
                return null;
        }
        return allTables.get(tableName.toUpperCase());
    }

    /**
     * When the alias resolves, only that table is searched, with no fallback. Otherwise every
     * source table is scanned and the first match wins; HashMap order decides which table wins
     * when names repeat.
     */
    private SimpleTableField searchTableColumn(Map<String, List<SimpleTableField>> allTables,  String tableName, String columnName ){
        List<SimpleTableField> columns = findTableColumns(allTables, tableName);
        if(columns != null)
            return findTableColumn(columns,columnName);
        else {
            for (List<SimpleTableField> cols : allTables.values()) {
                SimpleTableField column = findTableColumn(cols, columnName);
                if(column!=null){
                    return column;
                }
            }
        }
        return null;
    }

    /**
     * Matching is case-insensitive and returns the first column with that name.
     */
    private SimpleTableField findTableColumn(List<SimpleTableField> columns, String columnName ){
        for(SimpleTableField column: columns){
            if(StringUtils.equalsAnyIgnoreCase(columnName, column.getColumnName())){
                return column;
            }
        }
        return null;
    }
    /**
     * Rebuilds a view's columns from its SQL. Each parsed field is a pair of output name (key) and
     * source text such as "t.col" (value). The table map pairs a table name (key) with its alias
     * (value).
     */
    @Override
    public TableStruct updateViewSql(TableStruct tableStruct) {
        String viewSql = tableStruct.extraViewSql();
        // Current columns are read for MySql so their hand-edited settings can be carried over to
        // matching names.
        List<SimpleTableField> oldColumns = tableStruct.toTableInfo(DBType.MySql).getColumns();

        Pair<List<Pair<String, String>>, Map<String, String>> viewQueryStruct =
            QueryUtils.extraFieldAndTable(viewSql);
        // If the SQL cannot be split into fields and tables, the struct is returned unchanged.
        if(viewQueryStruct == null || viewQueryStruct.getLeft() == null || viewQueryStruct.getRight()==null)
            return tableStruct;
        // columns of the source tables, keyed by their upper-cased alias
        Map<String, List<SimpleTableField>> fromTables = new HashMap<>();
        for(Map.Entry<String,String> table :viewQueryStruct.getRight().entrySet()){
            TableStruct struct = this.tableStructDao.getTableByName(
                tableStruct.getProjectId(), table.getKey());
            // Source tables missing from the project or lacking metadata are skipped, so fields
            // from them keep only a name and comment.
            if(struct ==null || struct.getMetadataJson() ==null)
                continue;
            fromTables.put(table.getValue().toUpperCase(),
                struct.toTableInfo(DBType.MySql).getColumns());
        }

        LinkedHashMap<String, SimpleTableField> newColumns = new LinkedHashMap<>();
        for(Pair<String, String> field : viewQueryStruct.getLeft()){
            String fieldDesc = field.getValue();
            // A dot after position 0 splits the alias from the formula: "t.user_id" gives "t" and
            // "user_id". With no dot, or a leading dot, the alias is blank and the whole text is
            // the formula.
            int n = fieldDesc.indexOf('.');
            String tableName;
            String fieldFormula;
            if(n>0){
                tableName = fieldDesc.substring(0,n).trim();
                fieldFormula = fieldDesc.substring(n+1).trim();
            } else {
                tableName = "";
                fieldFormula = fieldDesc;
            }
            // "*" expands to every column of the aliased table, or of the sole table when no alias
            // is given. Each column is keyed by its source name.
            if("*".equals(fieldFormula)){
                List<SimpleTableField> tableColumns = findTableColumns(fromTables, tableName);
                if(tableColumns!=null && tableColumns.size()>0){
                    for(SimpleTableField tableColumn : tableColumns){
                        SimpleTableField oldViewCol = findTableColumn(oldColumns,tableColumn.getColumnName());
                        SimpleTableField column = new SimpleTableField();
                        if( oldViewCol != null){
                            BeanUtils.copyProperties(oldViewCol, column);
                        }else {
                            BeanUtils.copyProperties(tableColumn, column);
                        }
                        newColumns.put(tableColumn.getColumnName(), column);
                    }
                }
            } else {
                // A named field takes the old view column with the same output name when there is
                // one, else the source column found via the alias and formula. Otherwise it has
                // only a name and a comment.
                SimpleTableField column = new SimpleTableField();
                SimpleTableField oldViewCol = findTableColumn(oldColumns,
                    field.getKey());
                if( oldViewCol != null){
                    BeanUtils.copyProperties(oldViewCol, column);
                } else {
                    SimpleTableField tempCol = searchTableColumn(fromTables, tableName, fieldFormula);
                    if(tempCol!=null) {
                        BeanUtils.copyProperties(tempCol, column);
                    }
                }
                column.setColumnName(field.getKey());
                // The comment records the full source text, for example "t.user_id".
                column.setColumnComment(fieldDesc);
                // The LinkedHashMap keeps SELECT order. A repeated name replaces the earlier value
                // but keeps the earlier position.
                newColumns.put(field.getKey(), column);
            }
        }
        tableStruct.setTableColumns(newColumns.values());
        return tableStruct;
    }

    /**
     * Merges a parsed CREATE statement into the struct. A blank SQL leaves it unchanged, and a
     * blank parsed name keeps the old table name.
     */
    @Override
    public TableStruct updateFromSql(TableStruct tableStruct) {
        String createSql = tableStruct.extraCreateSql();
        if(StringUtils.isBlank(createSql))
            return tableStruct;
        SimpleTableInfo tableInfo = GeneralDDLOperations.parseDDL(createSql);
        if(StringUtils.isNotBlank(tableInfo.getTableName()))
            tableStruct.setTableName(tableInfo.getTableName());

        SimpleTableInfo table = tableStruct.toTableInfo(DBType.MySql);
        // Columns matched by name have their label, comment, types, length, scale, mandatory, key
        // and default overwritten. Unmatched columns are appended, and columns absent from the SQL
        // are kept.
        for(SimpleTableField column : tableInfo.getColumns()) {
            SimpleTableField col = table.findFieldByColumn(column.getColumnName());
            if (col != null) {
                col.setFieldLabelName(column.getFieldLabelName());
                col.setColumnComment(column.getColumnComment());
                col.setFieldType(column.getFieldType());
                col.setColumnType(column.getColumnType());
                col.setMaxLength(column.getMaxLength());
                col.setScale(column.getScale());
                col.setMandatory(column.isMandatory());
                col.setPrimaryKey(column.isPrimaryKey());
                col.setDefaultValue(column.getDefaultValue());
            }else {
                table.addColumn(column);
            }
        }
        tableStruct.setTableColumns(table.getColumns());
        return tableStruct;
    }

    @Override
    public void deleteTableStruct(String tableId) {
        this.tableStructDao.deleteObjectById(tableId);
    }

    @Override
    public TableStruct getTableStruct(String tableId) {
        return this.tableStructDao.getObjectById(tableId);
    }

    /**
     * Copies a structure into projectId, provided the user belongs to that target project. The
     * source project's fork counter is incremented.
     */
    @Override
    public TableStruct forkTable(DranolorUserDetails userDetails,String tableId, String projectId) {
        if(!projectTeamDao.checkMember(projectId, userDetails.getUserCode())){
            throw new ObjectException(403, "用户 " + userDetails.getUserCode() + " 无权操作 "+projectId+" 项目。");
        }
        TableStruct ts = this.tableStructDao.getObjectById(tableId);
        if(ts==null){
            throw new ObjectException(611, "表 " + tableId + " 不存在。");
        }
        ProjectInfo projectInfo = projectInfoDao.getObjectById(ts.getProjectId());
        projectInfo.setTableForkedTimes(projectInfo.getTableForkedTimes()+1);
        projectInfoDao.updateSortScore(projectInfo,0);

        // A fresh id and the forking user as creator let mergeTable store a separate copy in the
        // target project. Its result is returned.
        ts.setTableId(UuidOpt.getUuidAsString22());
        ts.setCreatorCode(userDetails.getUserCode());
        ts.setCreatorName(userDetails.getUserInfo().getUserName());
        return tableStructDao.mergeTable(ts, projectId);
    }

    @Override
    public List<TableStruct> listProjectTables(String projectId, Map<String, Object> filterMap,
                                               PageDesc pageDesc) {
        // The caller's map is modified, and any projectId already in it is overwritten.
        filterMap.put("projectId", projectId );
        return this.tableStructDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public JSONArray statTables(String keyWord, String userCode) {
        return this.tableStructDao.statTables(keyWord, userCode);
    }

    @Override
    public JSONArray searchTables(String keyWord, String industryCategory, String userCode, PageDesc pageDesc) {
        return this.tableStructDao.searchTables(keyWord, industryCategory, userCode, pageDesc);
    }

    /**
     * Returns null when no structure has that id.
     */
    @Override
    public String makeCreateSql(String tableId, DBType dbType) {
        TableStruct ts = this.tableStructDao.getObjectById(tableId);
        if(ts ==null)
            return null;
        return ts.buildCreateTableSql(dbType);
    }

    @Override
    public String createEntity(String tableId) {
        // Returns null for an unknown id; otherwise it returns the entity source built by the
        // struct.
        TableStruct ts = this.tableStructDao.getObjectById(tableId);
        if(ts ==null)
            return null;
        return ts.buildEntityClass();
    }
}
