/*
 * Repository for project team rows keyed by project and member, with a membership test.
 */
package com.dranolor.tablestore.dao;

import com.dranolor.framework.jdbc.dao.BaseDaoImpl;
import com.dranolor.tablestore.po.ProjectTeam;
import com.dranolor.tablestore.po.ProjectTeamId;

import org.springframework.stereotype.Repository;

@Repository
public class ProjectTeamDao extends BaseDaoImpl<ProjectTeam, ProjectTeamId> {

    /**
     * Whether the user is in the project's team.
     */
    public boolean checkMember(String projectId, String userCode) {
        // A user is a member when a row exists under the composite key of project id and user
        // code.
        return getObjectById(new ProjectTeamId(projectId, userCode)) != null;
    }
}
