/*
 * Data access for project history records. deleteProjectHistory removes the rows whose historyId
 * equals the given value, using the property-based delete inherited from the base DAO.
 */
package com.dranolor.tablestore.dao;

import com.dranolor.framework.jdbc.dao.BaseDaoImpl;
import com.dranolor.support.algorithm.CollectionsOpt;
import com.dranolor.tablestore.po.ProjectHistory;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class ProjectHistoryDao extends BaseDaoImpl<ProjectHistory, String> {

    @Override
    public Map<String, String> getFilterField() {
        return null;
    }

    public void deleteProjectHistory(String historyId) {
        // Builds a one-entry map from property name to value, so the inherited delete matches only
        // rows with that history id.
        super.deleteObjectsByProperties(CollectionsOpt.createHashMap("historyId", historyId));
    }
}
