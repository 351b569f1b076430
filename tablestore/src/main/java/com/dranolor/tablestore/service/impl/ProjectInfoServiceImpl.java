/*
 * Implements the project service over the project, team, follower, module and table DAOs, with
 * each call in one Spring transaction. Team rows set the access rule: creating a project makes its
 * creator a member, and managing members or merging tables requires the caller to be a member.
 * Follow and fork counts on ProjectInfo change alongside the follower and fork rows and are
 * written through updateSortScore. Forking and exporting both walk the project's tables and
 * modules; forking maps each old table id to a new one so module designs can point at the copies.
 */
package com.dranolor.tablestore.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dranolor.framework.model.security.DranolorUserDetails;
import com.dranolor.support.algorithm.CollectionsOpt;
import com.dranolor.support.algorithm.DatetimeOpt;
import com.dranolor.support.algorithm.UuidOpt;
import com.dranolor.support.common.ObjectException;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.PageDesc;
import com.dranolor.support.file.FileIOOpt;
import com.dranolor.support.report.ExcelReportUtil;
import com.dranolor.tablestore.dao.ProjectFollowerDao;
import com.dranolor.tablestore.dao.ProjectInfoDao;
import com.dranolor.tablestore.dao.ProjectModuleDao;
import com.dranolor.tablestore.dao.ProjectTeamDao;
import com.dranolor.tablestore.dao.TableStructDao;
import com.dranolor.tablestore.po.ProjectFollower;
import com.dranolor.tablestore.po.ProjectFollowerId;
import com.dranolor.tablestore.po.ProjectInfo;
import com.dranolor.tablestore.po.ProjectModule;
import com.dranolor.tablestore.po.ProjectTeam;
import com.dranolor.tablestore.po.ProjectTeamId;
import com.dranolor.tablestore.po.TableStruct;
import com.dranolor.tablestore.service.ProjectInfoService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("projectInfoService")
@Transactional
public class ProjectInfoServiceImpl implements ProjectInfoService {
    @Autowired
    protected ProjectInfoDao projectInfoDao;

    @Autowired
    protected ProjectTeamDao projectTeamDao;

    @Autowired
    protected ProjectFollowerDao projectFollowerDao;

    @Autowired
    protected ProjectModuleDao projectModuleDao;

    @Autowired
    protected TableStructDao tableStructDao;

    @Override
    public void createNewProject(ProjectInfo projectInfo) {
        // The project is saved before the team row is built from its id. The creator's row is what
        // checkProjectMember later looks for.
        projectInfoDao.saveNewObject(projectInfo);
        ProjectTeam creator = new ProjectTeam(projectInfo.getProjectId(), projectInfo.getCreatorCode());
        creator.setMemberName(projectInfo.getCreatorName());
        projectTeamDao.saveNewObject(creator);
    }

    @Override
    public void updateProjectInfo(ProjectInfo projectInfo) {
        // Only name, industry category, description and visibility come from the argument; other
        // stored fields stay. A missing project throws 604.
        ProjectInfo dbProject = fetchProject(projectInfo.getProjectId());
        dbProject.setProjectName(projectInfo.getProjectName());
        dbProject.setIndustryCategory(projectInfo.getIndustryCategory());
        dbProject.setProjectDesc(projectInfo.getProjectDesc());
        dbProject.setVisibility(projectInfo.getVisibility());
        projectInfoDao.updateObject(dbProject);
    }

    @Override
    public void deleteProjectInfo(String projectId) {
        // The project's tables, modules, team and follower rows are removed first, then the
        // project row.
        Map<String, Object> filter = CollectionsOpt.createHashMap("projectId", projectId);
        tableStructDao.deleteObjectsByProperties(filter);
        projectModuleDao.deleteObjectsByProperties(filter);
        projectTeamDao.deleteObjectsByProperties(filter);
        projectFollowerDao.deleteObjectsByProperties(filter);
        projectInfoDao.deleteObjectById(projectId);
    }

    @Override
    public ProjectInfo getProjectInfo(String projectId) {
        return projectInfoDao.getObjectById(projectId);
    }

    /**
     * Shared lookup that turns a missing project into ObjectException 604 instead of null.
     */
    private ProjectInfo fetchProject(String projectId) {
        ProjectInfo projectInfo = projectInfoDao.getObjectById(projectId);
        if (projectInfo == null) {
            throw new ObjectException(604, "项目：" + projectId + " 不存在！");
        }
        return projectInfo;
    }

    /**
     * Gate for member and table changes; a non-member gets ObjectException 403.
     */
    private void checkProjectMember(String projectId, String userCode) {
        if (!projectTeamDao.checkMember(projectId, userCode)) {
            throw new ObjectException(403, "用户 " + userCode + " 无权操作 " + projectId + " 项目。");
        }
    }

    @Override
    public JSONArray listUserCreateProjects(String userCode, PageDesc pageDesc) {
        return projectInfoDao.listUserCreateProjects(userCode, pageDesc);
    }

    @Override
    public JSONArray listUserProjects(String userCode, boolean onlyPublic, PageDesc pageDesc) {
        return projectInfoDao.listUserProjects(userCode, onlyPublic, pageDesc);
    }

    @Override
    public JSONArray listFollowerProjects(String userCode, PageDesc pageDesc) {
        return projectInfoDao.listFollowerProjects(userCode, pageDesc);
    }

    @Override
    public Map<String, Object> getUserStatInfo(String userCode) {
        return projectInfoDao.getUserStatInfo(userCode);
    }

    @Override
    public void addFollowerProject(ProjectFollower follower) {
        ProjectInfo projectInfo = fetchProject(follower.getProjectId());
        // The follow is counted only when no follower row exists yet, so following twice leaves
        // followedSum unchanged.
        if (projectFollowerDao.getObjectById(follower.getPfId()) == null) {
            projectFollowerDao.saveNewObject(follower);
            projectInfo.setFollowedSum(projectInfo.getFollowedSum() + 1);
            projectInfoDao.updateSortScore(projectInfo, 0);
        }
    }

    @Override
    public void deleteFollowerProject(String userCode, String projectId) {
        // The count drops only when a row was actually deleted, so a repeated unfollow does
        // nothing.
        if (projectFollowerDao.deleteObjectById(new ProjectFollowerId(projectId, userCode)) > 0) {
            ProjectInfo projectInfo = fetchProject(projectId);
            projectInfo.setFollowedSum(projectInfo.getFollowedSum() - 1);
            projectInfoDao.updateSortScore(projectInfo, 0);
        }
    }

    @Override
    public boolean hasFollowedProject(String projectId, String userCode) {
        return projectFollowerDao.getObjectById(new ProjectFollowerId(projectId, userCode)) != null;
    }

    @Override
    public List<ProjectTeam> listProjectMember(String userCode, String projectId) {
        // Returns every team row of the project.
        return projectTeamDao.listObjectsByProperties(CollectionsOpt.createHashMap("projectId", projectId));
    }

    @Override
    public boolean checkMember(String projectId, String userCode) {
        return projectTeamDao.checkMember(projectId, userCode);
    }

    @Override
    public void addProjectMember(String userCode, String projectId, String memberCode) {
        // The caller must be a member. An existing memberCode is left as is, so adding the same
        // member twice still saves one row.
        checkProjectMember(projectId, userCode);
        if (!projectTeamDao.checkMember(projectId, memberCode)) {
            projectTeamDao.saveNewObject(new ProjectTeam(projectId, memberCode));
        }
    }

    @Override
    public void deleteProjectMember(String userCode, String projectId, String memberCode) {
        checkProjectMember(projectId, userCode);
        // Any member may remove any member, the caller included.
        projectTeamDao.deleteObjectById(new ProjectTeamId(projectId, memberCode));
    }

    /**
     * A copy of the project for the user, with its tables and modules under new ids.
     */
    @Override
    public ProjectInfo forkProject(DranolorUserDetails userDetails, String projectId) {
        ProjectInfo source = fetchProject(projectId);
        ProjectInfo fork = new ProjectInfo();
        // All properties are copied, then the id is cleared and forkProject records the source id.
        // clearSortScore is applied and the creator is set to the forking user.
        BeanUtils.copyProperties(source, fork);
        fork.setProjectId(null);
        fork.setForkProject(projectId);
        fork.clearSortScore();
        fork.setCreatorCode(userDetails.getUserCode());
        fork.setCreatorName(userDetails.getUserInfo().getUserName());
        // createNewProject saves the fork and adds the forking user to its team, so that user can
        // manage the copy.
        createNewProject(fork);

        Map<String, String> newTableIds = new HashMap<>();
        for (TableStruct table : listProjectTables(projectId)) {
            // Generating the id here puts it in the map before the save, so the old-to-new map is
            // complete before modules are copied. Example: table a1 becomes x9, and a module
            // design entry {"info":{"tableId":"a1"}} is rewritten to x9.
            newTableIds.put(table.getTableId(), UuidOpt.getUuidAsString22());
            table.setTableId(newTableIds.get(table.getTableId()));
            table.setProjectId(fork.getProjectId());
            table.setCreatorCode(fork.getCreatorCode());
            table.setCreatorName(fork.getCreatorName());
            tableStructDao.saveNewObject(table);
        }
        for (ProjectModule module : projectModuleDao.listObjectsByProperties(CollectionsOpt.createHashMap("projectId", projectId))) {
            // Clearing the module id makes each save insert a new module instead of reusing the
            // source's id.
            module.setModuleId(null);
            module.setProjectId(fork.getProjectId());
            module.setCreatorCode(fork.getCreatorCode());
            module.mapReferenceTables(newTableIds);
            projectModuleDao.saveNewObject(module);
        }

        // The source's fork count rises by one per fork.
        source.setProjectForkedTimes(source.getProjectForkedTimes() + 1);
        projectInfoDao.updateSortScore(source, 0);
        return fork;
    }

    private List<TableStruct> listProjectTables(String projectId) {
        return tableStructDao.listObjectsByProperties(CollectionsOpt.createHashMap("projectId", projectId));
    }

    @Override
    public String makeCreateSql(String projectId, DBType dbType) {
        // Called only so that an unknown project throws 604.
        fetchProject(projectId);
        StringBuilder sqlBuilder = new StringBuilder("/*==========================================*/\r\n"
            + "/* Created on:   ").append(DatetimeOpt.currentDatetime())
            .append("                        */\r\n/*==========================================*/\r\n");
        // views are appended after all tables
        StringBuilder viewSqlBuilder = new StringBuilder();
        // Each statement sits under a banner with the table's label and is followed by a blank
        // line, using CRLF line ends throughout.
        for (TableStruct struct : listProjectTables(projectId)) {
            ("V".equals(struct.getTableType()) ? viewSqlBuilder : sqlBuilder)
                .append("/*===  ").append(struct.getTableLabelName()).append("  =======*/\r\n")
                .append(struct.buildCreateTableSql(dbType)).append("\r\n\r\n");
        }
        return sqlBuilder.append(viewSqlBuilder).toString();
    }

    @Override
    public JSONObject exportProject(String projectId, DBType dbType) {
        JSONObject project = new JSONObject();
        // modules and tables are the keys ProjectHistoryServiceImpl.mergeProject reads back; a
        // missing project throws 604.
        project.put("projectInfo", fetchProject(projectId));
        JSONArray modules = new JSONArray();
        for (ProjectModule module : projectModuleDao.listObjectsByProperties(CollectionsOpt.createHashMap("projectId", projectId))) {
            modules.add(module.toModuleJson());
        }
        project.put("modules", modules);
        JSONArray tables = new JSONArray();
        for (TableStruct table : listProjectTables(projectId)) {
            // Column types are mapped to the target dialect on the fetched objects before they are
            // serialised.
            table.mapColumnsType(dbType);
            tables.add(table.toTableJson());
        }
        project.put("tables", tables);
        return project;
    }

    @Override
    public InputStream exportProjectAsExcel(String projectId, DBType dbType) {
        // The template is read from the classpath and closed by try-with-resources once the
        // workbook is written to memory.
        try (InputStream template = ProjectInfoServiceImpl.class.getResourceAsStream("/template/tables.xlsx")) {
            ByteArrayOutputStream excel = new ByteArrayOutputStream();
            ExcelReportUtil.exportExcel(template, excel, exportProject(projectId, dbType));
            return FileIOOpt.castObjectToInputStream(excel);
        } catch (IOException e) {
            // Callers receive null, not an exception, when the template stream fails to read or
            // close.
            return null;
        }
    }

    @Override
    public void mergeProjectTables(String projectId, DranolorUserDetails userDetails, List<TableStruct> tables) {
        // Only members may merge. Each table gets the caller as creator and is merged by name, so
        // same-named tables are overwritten in place and the others are added.
        checkProjectMember(projectId, userDetails.getUserCode());
        for (TableStruct table : tables) {
            table.setCreatorCode(userDetails.getUserCode());
            table.setCreatorName(userDetails.getUserInfo().getUserName());
            tableStructDao.mergeTable(table, projectId);
        }
    }
}
