package com.dranolor.tablestore.service;

import com.alibaba.fastjson2.JSONObject;

public interface ProjectHistoryService {
    /**
     * Merges an export (projectInfo, tables, modules) into the project and records what was pushed.
     */
    void mergeProject(String projectId, JSONObject projectJson, String userCode);
}
