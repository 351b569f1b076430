/*
 * Exercises modules through the HTTP API. Each test builds a fresh project holding one table T_MOD
 * and one view V_MOD, plus a module naming both, and then reads, changes, forks or renders it. The
 * createModule helper chooses between two forms: the view listed first among the module's tables,
 * or the view kept in a separate views list. The DDL test uses the first form to show that the
 * module's SQL puts tables before views while the excel keeps the design order. Unknown module ids
 * are expected to answer 604.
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
 * Modules, their tables, forks, DDL and exports.
 */
class ModuleJobsTest extends StoreTestSupport {

    /** A module of a new project of the user naming a table and a view; viewFirst lists the view first among its tables. */
    private JSONObject createModule(String user, boolean viewFirst) throws Exception {
        // Both entries are created before the module so the design can carry their ids.
        String projectId = createProject(user, "modules").getString("projectId");
        String viewId = createTable(user, projectId, "V_MOD", "V").getString("tableId");
        String tableId = createTable(user, projectId, "T_MOD", "T").getString("tableId");
        // With viewFirst the view's id sits first in 'tables'; otherwise the table alone is in
        // 'tables' and the view goes under 'views', keyed by viewId.
        String design = viewFirst ? "{'tables':[{'info':{'tableId':'" + viewId + "'}},{'info':{'tableId':'" + tableId + "'}}]}"
            : "{'tables':[{'info':{'tableId':'" + tableId + "'}}],'views':[{'info':{'viewId':'" + viewId + "'}}]}";
        return (JSONObject) data(call(user, post("/module"), JSON.parseObject("{'projectId':'" + projectId
            + "','moduleName':'mod','moduleDesign':" + design + "}")));
    }

    /**
     * Renames the module through a full update and checks that the list holds just that module. A
     * deleted module then reads back as null data with code 0.
     */
    @Test
    void createChangeListAndDeleteModules() throws Exception {
        JSONObject module = createModule("o1", false);
        String moduleId = module.getString("moduleId");
        module.put("moduleName", "renamed");
        data(call("o1", put("/module"), module));
        assertEquals("renamed", ((JSONObject) data(call("o1", get("/module/" + moduleId)))).getString("moduleName"));
        JSONArray modules = (JSONArray) data(call("o1", get("/module/list/" + module.getString("projectId"))));
        assertEquals(JSONArray.of(moduleId), JSONArray.of(modules.getJSONObject(0).getString("moduleId")));
        data(call("o1", delete("/module/" + moduleId)));
        assertNull(data(call("o1", get("/module/" + moduleId))));
    }

    @Test
    void moduleTables() throws Exception {
        // The tables endpoint returns both the table listed in 'tables' and the view listed in
        // 'views'.
        JSONArray tables = (JSONArray) data(call("o2", get("/module/tables/" + createModule("o2", false).getString("moduleId"))));
        assertEquals(2, tables.size());
        // One row carries the view's type text and the other the table's.
        assertTrue(tables.toString().contains("\"tableTypeText\":\"视图\"") && tables.toString().contains("\"tableTypeText\":\"表\""));
    }

    @Test
    void forkModule() throws Exception {
        JSONObject module = createModule("o3", false);
        String target = createProject("o4", "module target").getString("projectId");
        // o4 cannot edit the source project, so forking into it is refused.
        assertCode(403, call("o4", post("/module/fork/" + module.getString("moduleId") + "/" + module.getString("projectId"))));

        // Forking into o4's own project gives a new module id in that project.
        JSONObject fork = (JSONObject) data(call("o4", post("/module/fork/" + module.getString("moduleId") + "/" + target)));
        assertEquals(target, fork.getString("projectId"));
        assertNotEquals(module.getString("moduleId"), fork.getString("moduleId"));
        JSONArray tables = (JSONArray) data(call("o4", get("/module/tables/" + fork.getString("moduleId"))));
        assertEquals(2, tables.size());
        // Every copied table belongs to the target project and has o4 as creator.
        for (Object table : tables) {
            assertEquals(target, ((JSONObject) table).getString("projectId"));
            assertEquals("o4", ((JSONObject) table).getString("creatorCode"));
        }
        // The source's tableForkedTimes is 1 after this single module fork, even though two tables
        // were copied.
        assertEquals(1, ((JSONObject) data(call("o3", get("/project/" + module.getString("projectId"))))).getIntValue("tableForkedTimes"));
        // An id that matches no module answers 604.
        assertCode(604, call("o4", post("/module/fork/" + fork.getString("moduleId") + "x/" + target)));
    }

    @Test
    void moduleDdlAndExports() throws Exception {
        // viewFirst puts V_MOD ahead of T_MOD in the design.
        String moduleId = createModule("o5", true).getString("moduleId");
        String sql = (String) data(call("o5", get("/module/sql/" + moduleId + "?dbtype=oracle")));
        // Despite the design order, the SQL creates the table before the view.
        assertTrue(sql.indexOf("create table T_MOD") < sql.indexOf("create view V_MOD as"), sql);
        // The oracle form maps the 32-long string key to varchar2(32).
        assertTrue(sql.contains("varchar2(32)"), sql);
        MockHttpServletResponse ddl = send("o5", get("/module/ddl/" + moduleId));
        // The download's file name comes from the module name "mod".
        assertTrue(ddl.getHeader("Content-Disposition").contains("mod.sql"));
        assertTrue(ddl.getContentAsString(StandardCharsets.UTF_8).contains("create table T_MOD"));

        // The module export carries the project info, the module itself and both table rows.
        JSONObject export = JSON.parseObject(send("o5", get("/module/export/" + moduleId)).getContentAsByteArray());
        assertEquals("modules", export.getJSONObject("projectInfo").getString("projectName"));
        assertEquals(moduleId, export.getJSONArray("modules").getJSONObject(0).getString("moduleId"));
        assertEquals(2, export.getJSONArray("tables").size());

        byte[] excel = send("o5", get("/module/excel/" + moduleId)).getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel))) {
            // The sheet follows the design order: the view's block starts at row 0 and the table's
            // block at row 5.
            assertEquals("V_MOD", workbook.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
            assertEquals("T_MOD", workbook.getSheetAt(0).getRow(5).getCell(1).getStringCellValue());
        }
        // Each download with an unknown id answers 604.
        assertCode(604, call("o5", get("/module/ddl/nothing")));
        assertCode(604, call("o5", get("/module/export/nothing")));
        assertCode(604, call("o5", get("/module/excel/nothing")));
    }
}
