/*
 * Exercises tables and views through the HTTP API. The tests cover create, update, list and delete
 * with duplicate-name checks, and view columns derived from viewSql. They also cover columns
 * parsed from create-table SQL, forks between projects, DDL in default and oracle forms, generated
 * entity source and keyword search. Each test builds its own project through StoreTestSupport, and
 * the columns helper pulls the column array out of any table answer. Answer codes carry the rules:
 * 403 for users who may not edit, 611 for bad or duplicate input.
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

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Table structures, views, create-table statements, forks, DDL, entities and search.
 */
class TableJobsTest extends StoreTestSupport {

    /**
     * Columns of a table answer, read from metadataJson.
     */
    private JSONArray columns(Object table) {
        return ((JSONObject) table).getJSONObject("metadataJson").getJSONArray("columns");
    }

    @Test
    void createChangeListAndDeleteTables() throws Exception {
        String projectId = createProject("t1", "tables").getString("projectId");
        JSONObject table = createTable("t1", projectId, "T_ONE", "T");
        createTable("t1", projectId, "V_ONE", "V");
        JSONObject read = (JSONObject) data(call("t1", get("/table/" + table.getString("tableId"))));
        // The read answer carries tableTypeText, the display text for type T.
        assertEquals("表", read.getString("tableTypeText"));
        // x1 is not on the project and may not add tables to it.
        assertCode(403, call("x1", post("/table"), JSONObject.of("projectId", projectId, "tableName", "T_TWO")));
        // A second T_ONE in the same project answers 611.
        assertCode(611, call("t1", post("/table"), JSONObject.of("projectId", projectId, "tableName", "T_ONE")));

        read.put("tableLabelName", "新标签");
        data(call("t1", put("/table"), read));
        // Renaming onto the existing V_ONE is likewise refused with 611.
        read.put("tableName", "V_ONE");
        assertCode(611, call("t1", put("/table"), read));
        // tableType=T filters out the view and an empty tableName filters nothing, leaving one
        // row.
        JSONObject page = (JSONObject) data(call("t1", get("/table/list/" + projectId + "?pageNo=1&pageSize=10&tableType=T&tableName=")));
        assertEquals(1, page.getJSONObject("pageDesc").getIntValue("totalRows"));
        assertEquals("新标签", page.getJSONArray("objList").getJSONObject(0).getString("tableLabelName"));
        // An update with metadataJson null is still accepted.
        data(call("t1", put("/table").contentType(MediaType.APPLICATION_JSON).content("{\"tableId\":\"" + table.getString("tableId")
            + "\",\"projectId\":\"" + projectId + "\",\"tableName\":\"T_ONE\",\"metadataJson\":null}")));

        data(call("t1", delete("/table/" + table.getString("tableId"))));
        // A deleted table reads back as null data.
        assertNull(data(call("t1", get("/table/" + table.getString("tableId")))));
    }

    @Test
    void viewColumnsFromSql() throws Exception {
        String projectId = createProject("t2", "views").getString("projectId");
        createTable("t2", projectId, "T_BASE", "T");
        // The view reads from T_BASE, created above in the same project with columns ID and NAME.
        JSONObject view = JSON.parseObject("{'tableType':'V','tableName':'V_BASE','projectId':'" + projectId
            + "','metadataJson':{'viewSql':'select b.*, b.NAME as FULL_NAME, COUNT(1) as N from T_BASE b'}}");
        JSONArray columns = columns(data(call("t2", post("/table/updateViewSql"), view)));
        // b.* expands to ID and NAME, then FULL_NAME and N follow, giving four columns.
        assertEquals(4, columns.size());
        assertEquals("ID", columns.getJSONObject(0).getString("columnName"));
        assertEquals("FULL_NAME", columns.getJSONObject(2).getString("columnName"));
        // FULL_NAME copies NAME's label and keeps the source expression b.NAME as its comment.
        assertEquals("名称", columns.getJSONObject(2).getString("fieldLabelName"));
        assertEquals("b.NAME", columns.getJSONObject(2).getString("columnComment"));
        // N comes from COUNT(1) and gets no field type.
        assertNull(columns.getJSONObject(3).getString("fieldType"));
    }

    @Test
    void columnsFromCreateSql() throws Exception {
        // The request names T_OLD with a 32-long string ID, and the createSql replaces both.
        JSONObject table = JSON.parseObject("{'tableName':'T_OLD','metadataJson':{'columns':[{'columnName':'ID','fieldType':'string','maxLength':32}],"
            + "'createSql':\"create table T_SQL (ID int not null primary key comment '主键', AMOUNT decimal(10,2) default 0) comment = '金额表'\"}}");
        JSONObject merged = (JSONObject) data(call("t3", post("/table/updateFromSql"), table));
        // The table name is taken from the SQL.
        assertEquals("T_SQL", merged.getString("tableName"));
        JSONObject id = columns(merged).getJSONObject(0);
        // int maps to integer with length and scale 0. Not null and primary key set mandatory and
        // primaryKey, and the column comment fills both the label and the comment.
        assertEquals(JSON.parseObject("{'columnName':'ID','fieldType':'integer','columnType':'int','maxLength':0,'scale':0,"
            + "'mandatory':true,'primaryKey':true,'fieldLabelName':'主键','columnComment':'主键'}"), id);
        JSONObject amount = columns(merged).getJSONObject(1);
        // decimal(10,2) maps to money with scale 2, and default 0 comes back as the string "0".
        assertEquals("money", amount.getString("fieldType"));
        assertEquals(2, amount.getIntValue("scale"));
        assertEquals("0", amount.getString("defaultValue"));
        // SQL that does not parse, here "tabel", answers 611.
        assertCode(611, call("t3", post("/table/updateFromSql"), JSONObject.of("tableName", "T",
            "metadataJson", JSONObject.of("createSql", "create tabel T"))));
    }

    @Test
    void forkTable() throws Exception {
        String source = createProject("t4", "fork source").getString("projectId");
        String target = createProject("t5", "fork target").getString("projectId");
        String tableId = createTable("t4", source, "T_FORKED", "T").getString("tableId");
        // t5 forks t4's table into its own project.
        JSONObject fork = (JSONObject) data(call("t5", post("/table/fork/" + tableId + "/" + target)));
        assertEquals(target, fork.getString("projectId"));
        assertEquals("t5", fork.getString("creatorCode"));
        assertNotEquals(tableId, fork.getString("tableId"));
        assertEquals("表", fork.getString("tableTypeText"));
        JSONObject sourceProject = (JSONObject) data(call("t4", get("/project/" + source)));
        // One table fork gives the source tableForkedTimes 1 and sortScore 2.
        assertEquals(1, sourceProject.getIntValue("tableForkedTimes"));
        assertEquals(2, sourceProject.getIntValue("sortScore"));
        // t5 cannot edit the source project, and an unknown table id answers 611.
        assertCode(403, call("t5", post("/table/fork/" + tableId + "/" + source)));
        assertCode(611, call("t5", post("/table/fork/nothing/" + target)));
        // Forking without a sign-in answers 403.
        assertCode(403, call(null, post("/table/fork/" + tableId + "/" + target)));
    }

    @Test
    void tableDdlAndEntity() throws Exception {
        String projectId = createProject("t6", "ddl").getString("projectId");
        String tableId = createTable("t6", projectId, "T_DDL", "T").getString("tableId");
        // Without dbtype the SQL comes in the form with inline comments.
        String mysql = (String) data(call("t6", get("/table/sql/" + tableId)));
        // NAME has no maxLength in createTable, so it comes out as varchar(64), and the table
        // comment follows "comment =".
        assertTrue(mysql.contains("NAME varchar(64) comment '全称'") && mysql.contains("comment = '备注'"), mysql);
        // The unique index is emitted as its own statement after the table.
        assertTrue(mysql.contains("create unique index IX_T_DDL on T_DDL (NAME);"), mysql);
        String oracle = (String) data(call("t6", get("/table/sql/" + tableId + "?dbtype=oracle")));
        // The oracle form writes comments as separate comment on statements.
        assertTrue(oracle.contains("ID varchar2(32) not null") && oracle.contains("comment on column T_DDL.NAME is '全称';"), oracle);

        String entity = (String) data(call("t6", get("/table/entity/" + tableId)));
        // T_DDL becomes the class name TDdl.
        assertTrue(entity.contains("public class TDdl implements Serializable"), entity);
        // Lines end with CRLF and members are tab-indented. The key gets @Id, its column name, its
        // label as the Schema title, and a camel-case field.
        assertTrue(entity.contains("@Id\r\n\t@Column(name = \"ID\")\r\n\t@Schema(title = \"编号\")\r\n\tprivate String id;"), entity);
    }

    @Test
    void searchTables() throws Exception {
        JSONObject open = createProject("t7", "open");
        // open moves to industryCategory FIN, while closed stays in IT.
        open.put("industryCategory", "FIN");
        data(call("t7", put("/project"), open));
        JSONObject closed = createProject("t7", "closed");
        // Visibility N keeps closed out of t8's searches, though its creator t7 still finds it.
        closed.put("visibility", "N");
        data(call("t7", put("/project"), closed));
        createTable("t7", open.getString("projectId"), "T_ZEBRA_OPEN", "T");
        createTable("t7", closed.getString("projectId"), "T_ZEBRA_CLOSED", "T");

        // Every space-separated word must match, and the second word hits NAME's column comment.
        // t8 sees only the table of the open project.
        JSONObject found = (JSONObject) data(call("t8", get("/table/search?keywords=zebra 全称")));
        assertEquals(1, found.getJSONObject("pageDesc").getIntValue("totalRows"));
        JSONObject row = found.getJSONArray("objList").getJSONObject(0);
        assertEquals("T_ZEBRA_OPEN", row.getString("tableName"));
        assertEquals("open", row.getString("projectName"));
        // The owner t7 also finds the table in its hidden project.
        assertEquals(2, ((JSONObject) data(call("t7", get("/table/search?keywords=zebra")))).getJSONObject("pageDesc").getIntValue("totalRows"));
        // catalog filters by the project's industryCategory.
        assertEquals(0, ((JSONObject) data(call("t8", get("/table/search?keywords=zebra&catalog=IT")))).getJSONArray("objList").size());
        assertEquals(1, ((JSONObject) data(call("t8", get("/table/search?keywords=zebra&catalog=FIN")))).getJSONArray("objList").size());
        // An extra word that matches nothing empties the result.
        assertEquals(0, ((JSONObject) data(call("t8", get("/table/search?keywords=zebra nothing")))).getJSONArray("objList").size());
        // stat groups the same search by industryCategory with a table count.
        assertEquals(JSONArray.of(JSONObject.of("industryCategory", "FIN", "tableCount", 1)),
            data(call("t8", get("/table/stat?keywords=zebra"))));
    }
}
