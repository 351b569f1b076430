/*
 * Declares the project operations. It can create, update, delete and read projects, list a user's
 * created, joined and followed projects, follow and unfollow, and manage team members. It can also
 * fork a project, export its tables as create SQL, JSON or an Excel stream for a database type,
 * and merge tables into a project.
 */
package com.dranolor.tablestore.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dranolor.framework.model.security.DranolorUserDetails;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.PageDesc;
import com.dranolor.tablestore.po.ProjectFollower;
import com.dranolor.tablestore.po.ProjectInfo;
import com.dranolor.tablestore.po.ProjectTeam;
import com.dranolor.tablestore.po.TableStruct;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ProjectInfoService {
    void createNewProject(ProjectInfo projectInfo);

    void updateProjectInfo(ProjectInfo projectInfo);

    void deleteProjectInfo(String projectId);

    ProjectInfo getProjectInfo(String projectId);

    JSONArray listUserCreateProjects(String userCode, PageDesc pageDesc);

    JSONArray listUserProjects(String userCode, boolean onlyPublic, PageDesc pageDesc);

    JSONArray listFollowerProjects(String userCode, PageDesc pageDesc);

    Map<String, Object> getUserStatInfo(String userCode);

    void addFollowerProject(ProjectFollower follower);

    void deleteFollowerProject(String userCode, String projectId);

    boolean hasFollowedProject(String projectId, String userCode);

    List<ProjectTeam> listProjectMember(String userCode, String projectId);

    boolean checkMember(String projectId, String userCode);

    void addProjectMember(String userCode, String projectId, String memberCode);

    void deleteProjectMember(String userCode, String projectId, String memberCode);

    /**
     * ProjectInfoServiceImpl copies the project, its tables and its modules to new ids owned by
     * the given user.
     */
    ProjectInfo forkProject(DranolorUserDetails userDetails, String projectId);

    String makeCreateSql(String projectId, DBType dbType);

    JSONObject exportProject(String projectId, DBType dbType);

    InputStream exportProjectAsExcel(String projectId, DBType dbType);

    /**
     * ProjectInfoServiceImpl requires the user to be a project member and merges each table by
     * name.
     */
    void mergeProjectTables(String projectId, DranolorUserDetails userDetails, List<TableStruct> tables);
}
