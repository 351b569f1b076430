/*
 * Service operations on project modules, whose design JSON holds "tables" and "views" arrays; each
 * entry's "info" object carries a "tableId" or "viewId" that points at a stored table structure.
 * listModuleTables gathers those ids and loads the structures. forkModule copies a module into
 * another project, clones each referenced structure under a new id and rewrites the ids inside the
 * design before saving. makeCreateSql and exportModule resolve referenced structures through
 * extraReferenceTables("VT"), and exportModuleAsExcel renders exportModule's JSON into a
 * spreadsheet template. The class-level @Transactional makes each public method run in a Spring
 * transaction.
 */
package com.dranolor.tablestore.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dranolor.framework.model.security.DranolorUserDetails;
import com.dranolor.support.algorithm.CollectionsOpt;
import com.dranolor.support.algorithm.DatetimeOpt;
import com.dranolor.support.algorithm.StringBaseOpt;
import com.dranolor.support.algorithm.UuidOpt;
import com.dranolor.support.common.ObjectException;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.file.FileIOOpt;
import com.dranolor.support.report.ExcelReportUtil;
import com.dranolor.tablestore.dao.ProjectInfoDao;
import com.dranolor.tablestore.dao.ProjectModuleDao;
import com.dranolor.tablestore.dao.ProjectTeamDao;
import com.dranolor.tablestore.dao.TableStructDao;
import com.dranolor.tablestore.po.ProjectInfo;
import com.dranolor.tablestore.po.ProjectModule;
import com.dranolor.tablestore.po.TableStruct;
import com.dranolor.tablestore.service.ProjectModuleService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Because the transaction spans the whole method, forkModule's fork-counter update, table merges
 * and module insert all share one transaction.
 */
@Service("projectModuleService")
@Transactional
public class ProjectModuleServiceImpl implements ProjectModuleService{
    @Autowired
    protected ProjectModuleDao projectModuleDao;

    @Autowired
    protected ProjectInfoDao projectInfoDao;

    @Autowired
    protected TableStructDao tableStructDao;

    @Autowired
    protected ProjectTeamDao projectTeamDao;

    @Override
    public void saveProjectModule(ProjectModule projectModule) {
        this.projectModuleDao.saveNewObject(projectModule);
    }
    @Override
    public void updateProjectModule(ProjectModule projectModule) {
        this.projectModuleDao.updateObject(projectModule);
    }
    @Override
    public void deleteProjectModule(String moduleId) {
        this.projectModuleDao.deleteObjectById(moduleId);
    }
    @Override
    public ProjectModule getProjectModule(String moduleId) {
        return this.projectModuleDao.getObjectById(moduleId);
    }

    @Override
    public List<ProjectModule> listProjectModules(String projectId) {
        // Filters on projectId equality alone, so every module of that project is returned.
        return this.projectModuleDao.listObjectsByProperties(CollectionsOpt.createHashMap(
            "projectId", projectId ));

    }

    @Override
    public List<TableStruct> listModuleTables(String moduleId) {
        // Returns null, not an empty list, when the module or its design is missing, and callers
        // must handle that.
        ProjectModule pm = projectModuleDao.getObjectById(moduleId);
        if(pm == null || pm.getModuleDesign() == null)
            return null;
        // A "tables" value that is not a List is ignored. Entries that are not Maps, or whose
        // "info" is not a JSONObject, are skipped without error.
        Object tables =pm.getModuleDesign().get("tables");
        List<String> tableIds = new ArrayList<>(64);
        if(tables instanceof List){
            for(Object table : (List)tables){
                if (table instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> tableMap = (Map<String, Object>) table;
                    Object tableInfo = tableMap.get("info");
                    if (tableInfo instanceof JSONObject) {
                        String oldTableId = StringBaseOpt.castObjectToString(
                            ((JSONObject) tableInfo).get("tableId"));
                        // Blank ids are dropped so the batch lookup never receives empty keys.
                        if(StringUtils.isNotBlank(oldTableId))
                            tableIds.add(oldTableId);
                    }
                }
            }
        }
        // View ids go into the same list because views are stored as table structures and are
        // loaded by the same DAO call.
        Object views =pm.getModuleDesign().get("views");
        if(views instanceof List){
            for(Object view : (List)views){
                if (view instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> viewMap = (Map<String, Object>) view;
                    Object viewInfo = viewMap.get("info");
                    if (viewInfo instanceof JSONObject) {
                        String oldTableId = StringBaseOpt.castObjectToString(
                            ((JSONObject) viewInfo).get("viewId"));
                        if(StringUtils.isNotBlank(oldTableId))
                            tableIds.add(oldTableId);
                    }
                }
            }
        }
        // An empty id list yields null instead of a DAO call. For example, a design with "tables":
        // [] and no "views" returns null.
        if(tableIds.size()>0)
            return this.tableStructDao.listTablesByIds(tableIds);
        else
            return null;
    }

    /**
     * Clones a module into projectId. Membership is checked against the target project only, so
     * the source module may belong to any project.
     */
    @Override
    public ProjectModule forkModule(DranolorUserDetails userDetails,
                                    String moduleId, String projectId) {
        final String userCode = userDetails.getUserCode();
        final String userName = userDetails.getUserInfo().getUserName();
        if(!projectTeamDao.checkMember(projectId, userCode)){
            throw new ObjectException(403, "用户 " + userCode + " 无权操作 "+projectId+" 项目。");
        }
        ProjectModule pm = projectModuleDao.getObjectById(moduleId);
        if(pm == null){
            throw new ObjectException(604, "模块："+moduleId+" 不存在！");
        }
        // The fork counter is bumped on the module's original project, before pm's project is
        // reassigned below.
        ProjectInfo projectInfo = projectInfoDao.getObjectById(pm.getProjectId());
        projectInfo.setTableForkedTimes(projectInfo.getTableForkedTimes()+1);
        projectInfoDao.updateSortScore(projectInfo,0);

        // Giving pm a fresh 22-character id, the target project and the forking user prepares it
        // to be stored as a new module by saveNewObject at the end.
        pm.setModuleId(UuidOpt.getUuidAsString22());
        pm.setProjectId(projectId);
        pm.setCreatorCode(userCode);

        JSONObject moduleDesign = pm.getModuleDesign();
        if(moduleDesign!=null) {
            Object tables =moduleDesign.get("tables");
            if(tables instanceof List){
                for(Object table : (List)tables){
                    if (table instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> tableMap = (Map<String, Object>) table;
                        Object tableInfo = tableMap.get("info");
                        if (tableInfo instanceof JSONObject) {
                            String oldTableId = StringBaseOpt.castObjectToString(
                                ((JSONObject) tableInfo).get("tableId"));
                            // A new id is generated even when the old structure is not found, so
                            // the forked design never references the source project's tables.
                            String newTableId =UuidOpt.getUuidAsString22();
                            TableStruct ts = tableStructDao.getObjectById(oldTableId);
                            if(ts!=null) {
                                ts.setTableId(newTableId);
                                ts.setCreatorCode(userCode);
                                ts.setCreatorName(userName);
                                // mergeTable stores the cloned structure in the target project.
                                // Its return value is not used here.
                                tableStructDao.mergeTable(ts, projectId);
                            }
                            ((JSONObject) tableInfo).put("tableId",newTableId);
                        }

                    }
                }
            }

            // Views get the same treatment as tables, but their id sits under the "viewId" key.
            Object views =moduleDesign.get("views");
            if(views instanceof List){
                for(Object view : (List)views){
                    if (view instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> viewMap = (Map<String, Object>) view;
                        Object viewInfo = viewMap.get("info");
                        if (viewInfo instanceof JSONObject) {
                            String oldTableId = StringBaseOpt.castObjectToString(
                                ((JSONObject) viewInfo).get("viewId"));
                            String newTableId =UuidOpt.getUuidAsString22();
                            TableStruct ts = tableStructDao.getObjectById(oldTableId);
                            if(ts!=null) {
                                ts.setTableId(newTableId);
                                ts.setCreatorCode(userCode);
                                ts.setCreatorName(userName);
                                tableStructDao.mergeTable(ts, projectId);
                            }
                            ((JSONObject) viewInfo).put("viewId",newTableId);
                        }

                    }
                }
            }
        }

        // The id rewrites were made in place on the JSONObject returned by getModuleDesign, so the
        // saved module carries the new ids.
        this.projectModuleDao.saveNewObject(pm);
        return pm;
    }

    /**
     * Builds one DDL script for every structure the module references. Ids whose structure no
     * longer exists are skipped silently.
     */
    @Override
    public String makeCreateSql(String moduleId, DBType dbType) {
        ProjectModule module = this.projectModuleDao.getObjectById(moduleId);
        List<String> tables = module.extraReferenceTables("VT");
        // The script starts with a banner holding the current datetime. Each structure then adds a
        // banner with its label, its DDL for dbType, and a blank line.
        StringBuilder sqlBuilder = new StringBuilder("/*==========================================*/\r\n" +
            "/* Created on:   ").append(DatetimeOpt.currentDatetime())
            .append("                        */\r\n" +
                "/*==========================================*/\r\n");
        // views are appended after all tables
        StringBuilder viewSqlBuilder = new StringBuilder();
        if (tables != null) {
            for (String ts : tables) {
                TableStruct struct = tableStructDao.getObjectById(ts);
                if (struct != null) {
                    // Structures of type "V" are buffered separately so their DDL lands after
                    // every table's.
                    if("V".equals(struct.getTableType())){
                        viewSqlBuilder.append("/*===  ")
                            .append(struct.getTableLabelName())
                            .append("  =======*/\r\n")
                            .append(struct.buildCreateTableSql(dbType))
                            .append("\r\n\r\n");
                    }else {
                        sqlBuilder.append("/*===  ").append(struct.getTableLabelName())
                            .append("  =======*/\r\n")
                            .append(struct.buildCreateTableSql(dbType))
                            .append("\r\n\r\n");
                    }
                }
            }
        }
        sqlBuilder.append(viewSqlBuilder);
        return sqlBuilder.toString();
    }

    /**
     * Produces a JSON document with "projectInfo", a one-element "modules" array from
     * toModuleJson, and "tables". Returns null when the module is missing.
     */
    @Override
    public JSONObject exportModule(String moduleId, DBType dbtype) {
        ProjectModule module = this.projectModuleDao.getObjectById(moduleId);
        if(module == null)
            return null;
        JSONObject project = new JSONObject();
        project.put("projectInfo", this.projectInfoDao.getObjectById(module.getProjectId()));
        JSONArray jaModules = new JSONArray();
        jaModules.add(module.toModuleJson());
        project.put("modules", jaModules);
        List<String> tables = module.extraReferenceTables("VT");
        // When the module references no structures, the "tables" key is left out entirely rather
        // than set to an empty array.
        if(tables!=null && tables.size()>0) {
            JSONArray jaTables = new JSONArray();
            for (String ts : tables) {
                TableStruct table = this.tableStructDao.getObjectById(ts);
                if (table == null)
                    continue;
                // Column types are remapped to dbtype on the loaded structure before serializing,
                // so the exported JSON reflects the requested database.
                table.mapColumnsType(dbtype);
                jaTables.add(table.toTableJson());
            }
            project.put("tables", jaTables);
        }
        return project;
    }

    /**
     * The export is rendered into an in-memory buffer and handed back as a stream over those
     * bytes. An IOException yields null.
     */
    @Override
    public InputStream exportModuleAsExcel(String moduleId, DBType dbtype) {
        // The template is read from the classpath; try-with-resources closes it after the export,
        // which does not affect the returned byte-backed stream.
        try (InputStream inputStream = ProjectInfoServiceImpl.class.getResourceAsStream(
                "/template/tables.xlsx")) {
            // A null result for an unknown module is passed to the Excel exporter unchanged.
            JSONObject jsonModule = exportModule(moduleId,dbtype);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ExcelReportUtil.exportExcel(inputStream,byteArrayOutputStream,jsonModule);
            return FileIOOpt.castObjectToInputStream(byteArrayOutputStream);
        } catch (IOException e) {
            return null;
        }
    }
}
