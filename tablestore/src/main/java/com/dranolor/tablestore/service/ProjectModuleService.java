/*
 * Declares module operations: save, update, delete and read a module, list a project's modules and
 * the tables a module refers to, fork a module into a project for a user, and render a module as
 * create SQL, JSON or an Excel stream for a database type.
 */
package com.dranolor.tablestore.service;

import com.alibaba.fastjson2.JSONObject;
import com.dranolor.framework.model.security.DranolorUserDetails;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.tablestore.po.ProjectModule;
import com.dranolor.tablestore.po.TableStruct;

import java.io.InputStream;
import java.util.List;

public interface ProjectModuleService {
    void saveProjectModule(ProjectModule projectModule);

    void updateProjectModule(ProjectModule projectModule);

    void deleteProjectModule(String moduleId);

    ProjectModule getProjectModule(String moduleId);

    List<ProjectModule> listProjectModules(String projectId);

    List<TableStruct> listModuleTables(String moduleId);

    ProjectModule forkModule(DranolorUserDetails userDetails, String moduleId, String projectId);

    String makeCreateSql(String moduleId, DBType dbType);

    JSONObject exportModule(String moduleId, DBType dbtype);

    InputStream exportModuleAsExcel(String moduleId, DBType dbtype);
}
