/*
 * Repository for ProjectFollower rows keyed by ProjectFollowerId; all of its behaviour comes from
 * BaseDaoImpl.
 */
package com.dranolor.tablestore.dao;

import com.dranolor.framework.jdbc.dao.BaseDaoImpl;
import com.dranolor.tablestore.po.ProjectFollower;
import com.dranolor.tablestore.po.ProjectFollowerId;

import org.springframework.stereotype.Repository;

@Repository
public class ProjectFollowerDao extends BaseDaoImpl<ProjectFollower, ProjectFollowerId> {
}
