/*
 * Exercises projects through the HTTP API, each test signed in as its own users so that per-user
 * counts stay within the test. The tests cover create, update and delete with cascade to tables
 * and modules, listing by visibility and membership, user statistics, following and team
 * membership. They also cover forks and the DDL, JSON and excel downloads. The assertions pin the
 * sortScore weights seen here: one follow gives 5 and one project fork gives 10. Access rules show
 * up as answer codes: 403 for users who may not edit, 302 when following lacks a sign-in, 611 for
 * missing input and 604 for unknown ids.
 */
package com.dranolor.tablestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Projects, their lists, followers, teams, forks, DDL and exports.
 */
class ProjectJobsTest extends StoreTestSupport {

    /**
     * Reads a project as p1, whichever test created it; the callers only check fields of the
     * answer.
     */
    private JSONObject project(String projectId) throws Exception {
        return (JSONObject) data(call("p1", get("/project/" + projectId)));
    }

    @Test
    void createChangeAndDeleteProject() throws Exception {
        JSONObject created = createProject("p1", "crud");
        String projectId = created.getString("projectId");
        // The creator is taken from the X-User-Code header sent by send.
        assertEquals("p1", created.getString("creatorCode"));
        // canedit answers with a boolean for the signed-in user.
        assertEquals(true, data(call("p1", get("/project/canedit/" + projectId))));
        // Creating a project requires a sign-in.
        assertCode(403, call(null, post("/project"), JSONObject.of("projectName", "anonymous")));

        // p2 follows first, so the follower count is 1 before the update.
        data(call("p2", post("/project/followed"), JSONObject.of("projectId", projectId)));
        created.put("projectName", "renamed");
        // The update sends followedSum 0, but the read below still shows 1, so the counter is not
        // taken from the update body.
        created.put("followedSum", 0);
        // Neither an anonymous caller nor p2, a follower but not a member, may update.
        assertCode(403, call(null, put("/project"), created));
        assertCode(403, call("p2", put("/project"), created));
        data(call("p1", put("/project"), created));
        assertEquals("renamed", project(projectId).getString("projectName"));
        assertEquals(1, project(projectId).getIntValue("followedSum"));

        // A table and a module give the delete something to cascade to.
        String tableId = createTable("p1", projectId, "T_CRUD", "T").getString("tableId");
        String moduleId = ((JSONObject) data(call("p1", post("/module"), JSONObject.of("projectId", projectId, "moduleName", "crud")))).getString("moduleId");
        assertCode(403, call(null, delete("/project/" + projectId)));
        assertCode(403, call("p2", delete("/project/" + projectId)));
        // Only the creator's delete succeeds; afterwards the project, its table and its module all
        // read back as null data.
        data(call("p1", delete("/project/" + projectId)));
        assertNull(data(call("p1", get("/project/" + projectId))));
        assertNull(data(call("p1", get("/table/" + tableId))));
        assertNull(data(call("p1", get("/module/" + moduleId))));
        // canedit on a deleted project answers false rather than an error code.
        assertEquals(false, data(call("p1", get("/project/canedit/" + projectId))));
    }

    @Test
    void listProjectsOfUsers() throws Exception {
        String own = createProject("l1", "own").getString("projectId");
        JSONObject hidden = createProject("l2", "hidden");
        // Visibility N hides l2's project from other users, and adding l1 as a member lets l1
        // still see it.
        hidden.put("visibility", "N");
        data(call("l2", put("/project"), hidden));
        data(call("l2", post("/project/member"), JSONObject.of("projectId", hidden.getString("projectId"), "projectMember", "l1")));

        // l1 sees its own project and the hidden one it joined, so totalRows is 2 while pageSize 1
        // returns a single row.
        JSONObject page = (JSONObject) data(call("l1", get("/project?pageNo=1&pageSize=1")));
        assertEquals(2, page.getJSONObject("pageDesc").getIntValue("totalRows"));
        assertEquals(1, page.getJSONArray("objList").size());
        // onlyCreated drops the joined project and leaves l1's own.
        page = (JSONObject) data(call("l1", get("/project?onlyCreated=true")));
        assertEquals(1, page.getJSONObject("pageDesc").getIntValue("totalRows"));
        assertEquals(own, page.getJSONArray("objList").getJSONObject(0).getString("projectId"));
        // l3, asking for l1's projects, sees only l1's public project, not the hidden one l1
        // merely joined.
        page = (JSONObject) data(call("l3", get("/project?userCode=l1")));
        assertEquals(JSONArray.of(own), JSONArray.of(page.getJSONArray("objList").getJSONObject(0).getString("projectId")));
        assertEquals(1, page.getJSONObject("pageDesc").getIntValue("totalRows"));
        // With neither a sign-in nor a userCode there is no user to list for, and the answer is
        // 611.
        assertCode(611, call(null, get("/project")));
    }

    @Test
    void userStatistics() throws Exception {
        String projectId = createProject("s1", "stat").getString("projectId");
        createTable("s1", projectId, "T_STAT", "T");
        String other = createProject("s2", "other").getString("projectId");
        // Here the member is sent under projectMembers as a plain string, while manageTeam uses
        // projectMember with an array; both forms are expected to add the user.
        data(call("s2", post("/project/member"), JSONObject.of("projectId", other, "projectMembers", "s1")));
        data(call("s1", post("/project/followed"), JSONObject.of("projectId", other)));
        // s1 created one project and one table, joined one project and follows one.
        assertEquals(JSONObject.of("createdProjects", 1, "joinedProjects", 1, "followedProjects", 1, "createdTables", 1),
            data(call("s1", get("/project/stat"))));
        // Another user's statistics can be read by userCode without a sign-in.
        assertEquals(1, ((JSONObject) data(call(null, get("/project/stat?userCode=s2")))).getIntValue("createdProjects"));
    }

    @Test
    void followAndUnfollow() throws Exception {
        String projectId = createProject("f1", "follow").getString("projectId");
        // Following twice must not count twice: followedSum stays 1.
        data(call("f2", post("/project/followed"), JSONObject.of("projectId", projectId)));
        data(call("f2", post("/project/followed"), JSONObject.of("projectId", projectId)));
        assertEquals(true, data(call("f2", get("/project/followed/" + projectId))));
        assertEquals(1, project(projectId).getIntValue("followedSum"));
        // One follow gives sortScore 5, and unfollowing brings it back to 0.
        assertEquals(5, project(projectId).getIntValue("sortScore"));
        // f2's followed list starts with this project.
        JSONObject followed = (JSONObject) data(call("f2", get("/project/followed")));
        assertEquals(projectId, followed.getJSONArray("objList").getJSONObject(0).getString("projectId"));

        data(call("f2", delete("/project/followed/" + projectId)));
        assertEquals(false, data(call("f2", get("/project/followed/" + projectId))));
        assertEquals(0, project(projectId).getIntValue("sortScore"));
        // Listing follows and following without a sign-in both answer 302.
        assertCode(302, call(null, get("/project/followed")));
        assertCode(302, call(null, post("/project/followed"), JSONObject.of("projectId", projectId)));
        // A body without projectId answers 611.
        assertCode(611, call("f2", post("/project/followed"), new JSONObject()));
    }

    @Test
    void manageTeam() throws Exception {
        String projectId = createProject("m1", "team").getString("projectId");
        // m1 adds two members at once; the member list then has 3 rows, so the creator counts as a
        // member.
        data(call("m1", post("/project/member"), JSONObject.of("projectId", projectId, "projectMember", JSONArray.of("m2", "m3"))));
        assertEquals(3, ((JSONArray) data(call("m1", get("/project/member/" + projectId)))).size());
        // An added member may edit.
        assertEquals(true, data(call("m2", get("/project/canedit/" + projectId))));
        // x9 is on no team, so it may neither add itself nor remove others.
        assertCode(403, call("x9", post("/project/member"), JSONObject.of("projectId", projectId, "projectMember", "x9")));
        assertCode(403, call("x9", delete("/project/delete/" + projectId + "/m2")));
        assertCode(611, call("m1", post("/project/member"), JSONObject.of("projectId", projectId)));
        // Without a sign-in, deleteMembers answers 611 rather than 403.
        assertCode(611, call(null, post("/project/deleteMembers"), JSONObject.of("projectId", projectId, "projectMember", "m2")));

        // A member other than the creator may remove another member, and the removed member loses
        // edit rights.
        data(call("m2", delete("/project/delete/" + projectId + "/m3")));
        assertEquals(false, data(call("m3", get("/project/canedit/" + projectId))));
        // projectMembers takes a comma list here; removing m2 and the creator m1 leaves the list
        // empty.
        data(call("m1", post("/project/deleteMembers"), JSONObject.of("projectId", projectId, "projectMembers", "m2,m1")));
        assertEquals(0, ((JSONArray) data(call("m1", get("/project/member/" + projectId)))).size());
    }

    @Test
    void forkProject() throws Exception {
        String projectId = createProject("k1", "source").getString("projectId");
        String tableId = createTable("k1", projectId, "T_FORK", "T").getString("tableId");
        // The module points at the source table by id.
        data(call("k1", post("/module"), JSON.parseObject("{'projectId':'" + projectId
            + "','moduleName':'mod','moduleDesign':{'tables':[{'info':{'tableId':'" + tableId + "'}}]}}")));

        // k2 forks a project it cannot edit into a new project of its own.
        JSONObject fork = (JSONObject) data(call("k2", post("/project/fork/" + projectId)));
        String forkId = fork.getString("projectId");
        // forkProject records the source project's id.
        assertEquals(projectId, fork.getString("forkProject"));
        assertEquals("k2", fork.getString("creatorCode"));
        assertEquals(true, data(call("k2", get("/project/canedit/" + forkId))));
        JSONObject forkTable = ((JSONObject) data(call("k2", get("/table/list/" + forkId)))).getJSONArray("objList").getJSONObject(0);
        // The table is copied under a new id with the same name.
        assertNotEquals(tableId, forkTable.getString("tableId"));
        assertEquals("T_FORK", forkTable.getString("tableName"));
        JSONObject forkModule = ((JSONArray) data(call("k2", get("/module/list/" + forkId)))).getJSONObject(0);
        // The copied module refers to the copied table, not the source one.
        assertEquals(forkTable.getString("tableId"),
            forkModule.getJSONObject("moduleDesign").getJSONArray("tables").getJSONObject(0).getJSONObject("info").getString("tableId"));
        // Only the source counts the fork, and its sortScore of 10 is the weight of one project
        // fork.
        assertEquals(1, project(projectId).getIntValue("projectForkedTimes"));
        assertEquals(10, project(projectId).getIntValue("sortScore"));
        assertEquals(0, project(forkId).getIntValue("projectForkedTimes"));
    }

    @Test
    void projectDdl() throws Exception {
        String projectId = createProject("d1", "ddl").getString("projectId");
        // The view is created before the table.
        createTable("d1", projectId, "V_DDL", "V");
        createTable("d1", projectId, "T_DDL", "T");
        String sql = (String) data(call("d1", get("/project/sql/" + projectId + "?dbtype=oracle")));
        assertTrue(sql.contains("varchar2(32)"), sql);
        // The SQL still puts the table before the view.
        assertTrue(sql.indexOf("create table T_DDL") < sql.indexOf("create view V_DDL"), sql);
        MockHttpServletResponse file = send("d1", get("/project/ddl/" + projectId));
        // The download's file name comes from the project name "ddl".
        assertTrue(file.getHeader("Content-Disposition").contains("ddl.sql"));
        // Without dbtype the file writes NAME's comment inline, as the default form in
        // TableJobsTest does.
        assertTrue(file.getContentAsString(StandardCharsets.UTF_8).contains("comment '全称'"));
        // An unknown project id answers 604 for both the SQL and its download.
        assertCode(604, call("d1", get("/project/sql/nothing")));
        assertCode(604, call("d1", get("/project/ddl/nothing")));
    }

    @Test
    void exportProject() throws Exception {
        String projectId = createProject("e1", "export").getString("projectId");
        createTable("e1", projectId, "T_EXPORT", "T");
        JSONObject export = JSON.parseObject(send("e1", get("/project/export/" + projectId)).getContentAsByteArray());
        assertEquals("export", export.getJSONObject("projectInfo").getString("projectName"));
        // A project without modules exports an empty modules array.
        assertEquals(0, export.getJSONArray("modules").size());
        // The export fills columnType from fieldType string and maxLength 32.
        assertEquals("varchar(32)", export.getJSONArray("tables").getJSONObject(0).getJSONArray("columns").getJSONObject(0).getString("columnType"));

        byte[] excel = send("e1", get("/project/excel/" + projectId)).getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel))) {
            // Row 0 holds the table name in cell 1, and row 3 starts with NAME, the second column
            // built by createTable.
            assertEquals("T_EXPORT", workbook.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
            assertEquals("NAME", workbook.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
        }
        // The excel download of an unknown id answers 604 as well.
        assertCode(604, call("e1", get("/project/excel/nothing")));
    }
}
