/*
 * Base class for every test class here. It starts one Spring Boot context with MockMvc on an
 * in-memory H2 database in MySQL mode and wraps requests in helpers. send adds the sign-in
 * headers, call parses the answer envelope, data asserts code 0 and unwraps it, and createProject
 * and createTable build the rows most tests start from. DB_CLOSE_DELAY=-1 keeps the database for
 * the whole JVM, so rows from one test stay visible to the next. Per-user counts in the tests only
 * hold because each test uses its own user codes.
 */
package com.dranolor.tablestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The one application context of the tests: the store on an in-memory database, called through
 * MockMvc with the sign-in headers.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:tablestore;MODE=MySQL;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
public abstract class StoreTestSupport {
    /**
     * Set up by AutoConfigureMockMvc; requests run through the dispatcher without a server.
     */
    @Autowired
    protected MockMvc mockMvc;

    /** The response of the request, signed in as the user (null: nobody). */
    protected MockHttpServletResponse send(String user, MockHttpServletRequestBuilder request) throws Exception {
        // For null no headers are added at all, which the tests use for anonymous calls.
        if (user != null) {
            request.header("X-User-Code", user).header("X-User-Name", user + "-name");
        }
        return mockMvc.perform(request).andReturn().getResponse();
    }

    /** The JSON answer {"code":…,"message":…,"data":…}. */
    protected JSONObject call(String user, MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(send(user, request).getContentAsString(StandardCharsets.UTF_8));
    }

    protected JSONObject call(String user, MockHttpServletRequestBuilder request, Object body) throws Exception {
        // The body is serialized with fastjson and sent with a JSON content type.
        return call(user, request.contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
    }

    /** The data of a successful answer. */
    protected Object data(JSONObject answer) {
        // The whole answer is the failure message, so a failing call shows its code and message.
        assertEquals(0, answer.getIntValue("code"), answer.toString());
        return answer.get("data");
    }

    protected void assertCode(int code, JSONObject answer) {
        assertEquals(code, answer.getIntValue("code"), answer.toString());
    }

    protected JSONObject createProject(String user, String projectName) throws Exception {
        // industryCategory IT is the value the catalog filter in searchTables tests against.
        return (JSONObject) data(call(user, post("/project"), JSONObject.of("projectName", projectName, "industryCategory", "IT")));
    }

    /** A table T with a key column ID and a column NAME with a comment. */
    protected JSONObject createTable(String user, String projectId, String tableName, String tableType) throws Exception {
        // ID is a 32-long string key, and NAME has no length but carries the comment that the DDL
        // and search tests look for. IX_ plus the table name is a unique index on NAME, and
        // viewSql matters only when the type is a view.
        JSONObject table = JSON.parseObject("{'tableLabelName':'标签','tableComment':'备注','metadataJson':{'columns':["
            + "{'columnName':'ID','fieldLabelName':'编号','fieldType':'string','maxLength':32,'primaryKey':true,'mandatory':true},"
            + "{'columnName':'NAME','fieldLabelName':'名称','fieldType':'string','columnComment':'全称'}],"
            + "'indexes':[{'indexName':'IX_" + tableName + "','unique':true,'columns':['NAME']}],"
            + "'viewSql':'select t.* from T_BASE t'}}");
        // putAll writes the given project, name and type over the template.
        table.putAll(JSONObject.of("projectId", projectId, "tableName", tableName, "tableType", tableType));
        return (JSONObject) data(call(user, post("/table"), table));
    }
}
