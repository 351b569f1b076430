/*
 * Applies a pushed project export to an existing project for a team member. Tables are merged
 * first, recording for each the id it had in the export and the id it ends with. Modules are then
 * merged by name, with their designs rewritten through that map. Finally, the whole pushed JSON is
 * saved as a history record, all within one Spring transaction.
 */
package com.dranolor.tablestore.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.dranolor.support.algorithm.CollectionsOpt;
import com.dranolor.support.common.ObjectException;
import com.dranolor.tablestore.dao.ProjectHistoryDao;
import com.dranolor.tablestore.dao.ProjectModuleDao;
import com.dranolor.tablestore.dao.ProjectTeamDao;
import com.dranolor.tablestore.dao.TableStructDao;
import com.dranolor.tablestore.po.ProjectHistory;
import com.dranolor.tablestore.po.ProjectModule;
import com.dranolor.tablestore.po.TableStruct;
import com.dranolor.tablestore.service.ProjectHistoryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("projectHistoryService")
@Transactional
public class ProjectHistoryServiceImpl implements ProjectHistoryService {
    @Autowired
    protected ProjectHistoryDao projectHistoryDao;

    @Autowired
    protected TableStructDao tableStructDao;

    @Autowired
    protected ProjectModuleDao projectModuleDao;

    @Autowired
    protected ProjectTeamDao projectTeamDao;

    /**
     * Tables are merged by name, modules by name with their design pointed at the merged tables.
     */
    @Override
    public void mergeProject(String projectId, JSONObject projectJson, String userCode) {
        // Membership is checked before any write, so a non-member changes nothing.
        if (!projectTeamDao.checkMember(projectId, userCode)) {
            throw new ObjectException(403, "用户 " + userCode + " 无权操作 " + projectId + " 项目。");
        }
        Map<String, String> newTableIds = new HashMap<>();
        // Expects the tables and modules arrays that ProjectInfoServiceImpl.exportProject writes.
        for (JSONObject tableJson : projectJson.getJSONArray("tables").toJavaList(JSONObject.class)) {
            TableStruct table = TableStruct.fromTableJson(tableJson);
            String oldTableId = table.getTableId();
            // Clearing the id lets mergeTable either reuse a same-named table's id or save a new
            // row. Example: exported a1 meeting stored table b7 of the same name maps a1 to b7.
            table.setTableId(null);
            table.setCreatorCode(userCode);
            newTableIds.put(oldTableId, tableStructDao.mergeTable(table, projectId).getTableId());
        }
        for (JSONObject moduleJson : projectJson.getJSONArray("modules").toJavaList(JSONObject.class)) {
            ProjectModule module = moduleJson.toJavaObject(ProjectModule.class);
            List<ProjectModule> dbModules = projectModuleDao.listObjectsByProperties(
                CollectionsOpt.createHashMap("projectId", projectId, "moduleName", module.getModuleName()));
            // A module of the same name in the project keeps its id and is overwritten; otherwise
            // the id is null and a new row is saved.
            module.setModuleId(dbModules.isEmpty() ? null : dbModules.get(0).getModuleId());
            module.setProjectId(projectId);
            module.setCreatorCode(userCode);
            // This works only because all tables were merged above, so the map is complete.
            module.mapReferenceTables(newTableIds);
            if (dbModules.isEmpty()) {
                projectModuleDao.saveNewObject(module);
            } else {
                projectModuleDao.updateObject(module);
            }
        }
        ProjectHistory history = new ProjectHistory();
        history.setProjectId(projectId);
        history.setStructContent(projectJson);
        history.setPushUser(userCode);
        projectHistoryDao.saveNewObject(history);
    }
}
