/*
 * Spring repository exposing the base DAO operations for ProjectModule rows keyed by string id.
 */
package com.dranolor.tablestore.dao;

import com.dranolor.framework.jdbc.dao.BaseDaoImpl;
import com.dranolor.tablestore.po.ProjectModule;

import org.springframework.stereotype.Repository;

@Repository
public class ProjectModuleDao extends BaseDaoImpl<ProjectModule, String> {
}
