/*
 * Repository over TS_PROJECT_INFO built on BaseDaoImpl. Its list methods select projects that a
 * user created, is a team member of, or follows. Each list is ordered by SORT_SCORE descending,
 * paged by a PageDesc and returned as a fastjson JSONArray. It also writes a project's counters
 * and score back in one update, and counts a user's projects and tables in one single-row query.
 */
package com.dranolor.tablestore.dao;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dranolor.framework.jdbc.dao.BaseDaoImpl;
import com.dranolor.support.database.utils.PageDesc;
import com.dranolor.tablestore.po.ProjectInfo;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class ProjectInfoDao extends BaseDaoImpl<ProjectInfo, String> {

    /**
     * Adds viewedTimes to the table views, then writes the counters and the score.
     */
    public void updateSortScore(ProjectInfo projectInfo, int viewedTimes) {
        // The passed object is changed in place before calcSortScore runs, so the score sees the
        // new view count; for example, 10 stored views plus 3 gives 13.
        projectInfo.setTableViewedTimes(projectInfo.getTableViewedTimes() + viewedTimes);
        projectInfo.calcSortScore();
        // All four counters are written from the in-memory object, not only the views, so the
        // object must hold current values for the other three.
        jdbcTemplate.update("update TS_PROJECT_INFO set FOLLOWED_SUM = ?, TABLE_FORKED_TIMES = ?, PROJECT_FORKED_TIMES = ?,"
                + " TABLE_VIEWED_TIMES = ?, SORT_SCORE = ? where PROJECT_ID = ?",
            projectInfo.getFollowedSum(), projectInfo.getTableForkedTimes(), projectInfo.getProjectForkedTimes(),
            projectInfo.getTableViewedTimes(), projectInfo.getSortScore(), projectInfo.getProjectId());
    }

    /**
     * The where text is concatenated into the SQL, so callers must pass fixed text and bind user
     * values through params in placeholder order. JSON.toJSON converts the result list, and the
     * cast relies on it becoming an array.
     */
    private JSONArray listProjects(String where, PageDesc pageDesc, Object... params) {
        return (JSONArray) JSON.toJSON(listObjectsBySql(
            "select * from TS_PROJECT_INFO where " + where + " order by SORT_SCORE desc", pageDesc, params));
    }

    public JSONArray listUserCreateProjects(String userCode, PageDesc pageDesc) {
        return listProjects("CREATOR_CODE = ?", pageDesc, userCode);
    }

    /**
     * The projects the user created or is a member of; only the public ones when asked.
     */
    public JSONArray listUserProjects(String userCode, boolean onlyPublic, PageDesc pageDesc) {
        // Membership is read only from TS_PROJECT_TEAM.
        String where = "PROJECT_ID in (select PROJECT_ID from TS_PROJECT_TEAM where PROJECT_MEMBER = ?)";
        // The bound values follow placeholder order: the user first, then "P" for the VISIBILITY
        // filter.
        return onlyPublic ? listProjects(where + " and VISIBILITY = ?", pageDesc, userCode, "P")
            : listProjects(where, pageDesc, userCode);
    }

    public JSONArray listFollowerProjects(String userCode, PageDesc pageDesc) {
        return listProjects("PROJECT_ID in (select PROJECT_ID from TS_PROJECT_FOLLOWER where PROJECT_FOLLOWER = ?)",
            pageDesc, userCode);
    }

    /**
     * The numbers of projects the user created, joined (a member, not the creator) and follows,
     * and of tables the user created.
     */
    public Map<String, Object> getUserStatInfo(String userCode) {
        // The five placeholders all take userCode. JOINED_PROJECTS leaves out projects whose
        // creator is the user. The select has no FROM, so it yields exactly one row, which is
        // taken as element 0.
        JSONObject stat = listObjectsBySqlAsJson("select"
            + " (select count(*) from TS_PROJECT_INFO where CREATOR_CODE = ?) as CREATED_PROJECTS,"
            + " (select count(*) from TS_PROJECT_TEAM m join TS_PROJECT_INFO p on p.PROJECT_ID = m.PROJECT_ID"
            + " where m.PROJECT_MEMBER = ? and p.CREATOR_CODE <> ?) as JOINED_PROJECTS,"
            + " (select count(*) from TS_PROJECT_FOLLOWER where PROJECT_FOLLOWER = ?) as FOLLOWED_PROJECTS,"
            + " (select count(*) from TS_TABLE_STRUCT where CREATOR_CODE = ?) as CREATED_TABLES",
            null, userCode, userCode, userCode, userCode, userCode).getJSONObject(0);
        // The single row is copied into a plain HashMap before it is returned.
        return new HashMap<>(stat);
    }
}
