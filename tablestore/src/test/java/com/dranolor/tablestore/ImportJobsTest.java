/*
 * Drives both import paths through the HTTP API and checks what ends up in the store. A
 * PowerDesigner file is first uploaded to a range address whose token and size name a temporary
 * file. Its table list is read back, and chosen table codes are then confirmed into a project, so
 * the upload has to come before the confirm. An export of one project is uploaded whole into
 * another and merged there by table name. Results are read back through the list endpoints, and
 * the project history through JdbcTemplate on the same database.
 */
package com.dranolor.tablestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Imports of PowerDesigner files and of earlier JSON exports.
 */
class ImportJobsTest extends StoreTestSupport {
    /**
     * Reads the history table directly, because the test checks rows that no endpoint called here
     * returns.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * First row of the project's table list page; the projects passed in hold a single table, so
     * this is that table.
     */
    private JSONObject tableOf(String user, String projectId) throws Exception {
        return ((JSONObject) data(call(user, get("/table/list/" + projectId)))).getJSONArray("objList").getJSONObject(0);
    }

    /**
     * Uploads sample.pdm and confirms only T_ORDER, then checks the columns mapped from the file,
     * the member check on confirm and the path check on confirm.
     */
    @Test
    void importPdmTables() throws Exception {
        byte[] pdm;
        try (InputStream in = getClass().getResourceAsStream("/sample.pdm")) {
            pdm = in.readAllBytes();
        }
        // The token carries nanoTime, so repeated runs against the one database do not reuse a
        // temporary file name.
        String range = "/project/range?token=pdm" + System.nanoTime() + "&size=" + pdm.length;
        // The temporary name is the query after the first '=', with "&size=" turned into '_'. For
        // example, token pdm123 and 4000 bytes give "pdm123_4000", which both answers must echo.
        String tempFilePath = range.substring(range.indexOf('=') + 1).replace("&size=", "_");
        MockMultipartFile file = new MockMultipartFile("file", "sample.pdm", null, pdm);
        // The same whole file is sent twice, and both answers must match, so a repeated upload
        // neither fails nor changes the listed tables.
        for (int sent = 0; sent < 2; sent++) {
            JSONObject tables = ((JSONObject) data(JSON.parseObject(send("i1", multipart(range).file(file))
                .getContentAsString(StandardCharsets.UTF_8)))).getJSONObject("tables");
            assertEquals(tempFilePath, tables.getString("tempFilePath"));
            assertEquals(JSON.parseArray("[{'tableCode':'T_ORDER','tableName':'订单'},{'tableCode':'T_CUSTOMER','tableName':'客户'}]"),
                tables.getJSONArray("tables"));
        }
        // A GET on the same address reports progress: rangeEnd equal to the file length shows the
        // whole file was taken, and both tables are still listed.
        JSONObject checked = (JSONObject) data(call("i1", get(range)));
        assertEquals(pdm.length, checked.getIntValue("rangeEnd"));
        assertEquals(2, checked.getJSONObject("tables").getJSONArray("tables").size());

        String projectId = createProject("i1", "pdm").getString("projectId");
        JSONObject confirm = JSONObject.of("tempFilePath", tempFilePath, "data", JSONArray.of("T_ORDER"));
        // x2 is not on the project, so its confirm is refused with 403.
        assertCode(403, call("x2", post("/project/confirm/" + projectId), confirm));
        data(call("i1", post("/project/confirm/" + projectId), confirm));
        // Only the one confirmed code of the two listed becomes a table.
        assertEquals(1, ((JSONObject) data(call("i1", get("/table/list/" + projectId)))).getJSONObject("pageDesc").getIntValue("totalRows"));
        JSONObject order = tableOf("i1", projectId);
        assertEquals("T_ORDER", order.getString("tableName"));
        assertEquals("订单", order.getString("tableLabelName"));
        JSONArray columns = order.getJSONObject("metadataJson").getJSONArray("columns");
        // The string key keeps length 32, gets scale 0 and is both mandatory and the primary key.
        assertEquals(JSON.parseObject("{'columnName':'ORDER_ID','fieldLabelName':'订单ID','fieldType':'string','maxLength':32,"
            + "'scale':0,'mandatory':true,'primaryKey':true}"), columns.getJSONObject(0));
        // The second column maps to money with scale 2.
        assertEquals("money", columns.getJSONObject(1).getString("fieldType"));
        assertEquals(2, columns.getJSONObject(1).getIntValue("scale"));
        // A temporary path that climbs out with "../" is refused with 611.
        assertCode(611, call("i1", post("/project/confirm/" + projectId), JSONObject.of("tempFilePath", "../" + tempFilePath)));
    }

    /**
     * Exports a project holding T_IMPORT and a module using it, then imports that export twice
     * into a project that already has an empty T_IMPORT.
     */
    @Test
    void importEarlierExport() throws Exception {
        String source = createProject("i2", "export").getString("projectId");
        String sourceTable = createTable("i2", source, "T_IMPORT", "T").getString("tableId");
        // The module refers to the source table by id, so the import has to rewrite that id.
        data(call("i2", post("/module"), JSON.parseObject("{'projectId':'" + source
            + "','moduleName':'imported','moduleDesign':{'tables':[{'info':{'tableId':'" + sourceTable + "'}}]}}")));
        byte[] export = send("i2", get("/project/export/" + source)).getContentAsByteArray();
        String target = createProject("i3", "import").getString("projectId");
        // Created with no columns, so the column count after import shows what the import merged
        // in.
        JSONObject existing = (JSONObject) data(call("i3", post("/table"), JSONObject.of("projectId", target, "tableName", "T_IMPORT")));

        MockMultipartFile file = new MockMultipartFile("file", "export.json", null, export);
        // Imported twice: the second run must match the existing table and module and add neither
        // again.
        data(call("i3", multipart("/project/imoprt/" + target).file(file)));
        data(call("i3", multipart("/project/imoprt/" + target).file(file)));
        // x3 cannot edit the target project and is refused.
        assertCode(403, call("x3", multipart("/project/imoprt/" + target).file(file)));
        JSONObject merged = tableOf("i3", target);
        // The existing row keeps its id and takes the two columns of the export.
        assertEquals(existing.getString("tableId"), merged.getString("tableId"));
        assertEquals(2, merged.getJSONObject("metadataJson").getJSONArray("columns").size());
        JSONArray modules = (JSONArray) data(call("i3", get("/module/list/" + target)));
        assertEquals(1, modules.size());
        // The imported module now points at the target's table id, not the source's.
        assertEquals(merged.getString("tableId"), modules.getJSONObject(0).getJSONObject("moduleDesign")
            .getJSONArray("tables").getJSONObject(0).getJSONObject("info").getString("tableId"));
        // The test expects exactly two history rows pushed by i3 for the target after these steps.
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from TS_PROJECT_HISTORY where PROJECT_ID = ? and PUSH_USER = ?",
            Integer.class, target, "i3"));

        MockMultipartFile wrong = new MockMultipartFile("file", "wrong.json", null, "{\"tables\":[]}".getBytes(StandardCharsets.UTF_8));
        // JSON without the export's shape is refused with 611.
        assertCode(611, call("i3", multipart("/project/imoprt/" + target).file(wrong)));
        // Without a sign-in the import answers 403.
        assertCode(403, call(null, multipart("/project/imoprt/" + target).file(file)));
    }
}
