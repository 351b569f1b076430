/*
 * Boots the whole application on an in-memory H2 database in MySQL mode, with Dubbo on port 20891.
 * As user d1, it creates a project and one table through the REST endpoints with MockMvc. It then
 * starts StoreClientExample in a second JVM on the same port and checks that JVM's standard
 * output. The REST calls must come first, because the child process only reads what the running
 * server already holds.
 */
package com.dranolor.tablestore.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson2.JSON;
import com.dranolor.tablestore.TableStoreApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The server exports the store's services over Dubbo; the client example of tablestore-client,
 * run in a process of its own, prints what the server computed from data made through REST.
 */
@SpringBootTest(classes = TableStoreApplication.class, properties = {
    "spring.datasource.url=jdbc:h2:mem:dubbo;MODE=MySQL;DB_CLOSE_DELAY=-1", "tablestore.dubbo.port=20891"})
@AutoConfigureMockMvc
class StoreDubboTest {
    @Autowired
    private MockMvc mockMvc;

    // Every request carries the X-User-Code header d1. The body is decoded as UTF-8 so the Chinese
    // label comes back intact, and the HTTP status is never checked.
    private String postJson(String url, String body) throws Exception {
        return mockMvc.perform(post(url).header("X-User-Code", "d1").contentType(MediaType.APPLICATION_JSON).content(body))
            .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void clientExampleCallsTheServer() throws Exception {
        // The new project's id is read from the data object of the response; the table request
        // below needs it.
        String projectId = JSON.parseObject(postJson("/project", "{\"projectName\":\"remote\"}"))
            .getJSONObject("data").getString("projectId");
        // Creates table T_REMOTE with the label 远程 and one string column ID; the response is
        // ignored.
        postJson("/table", "{\"projectId\":\"" + projectId + "\",\"tableName\":\"T_REMOTE\",\"tableLabelName\":\"远程\","
            + "\"metadataJson\":{\"columns\":[{\"columnName\":\"ID\",\"fieldType\":\"string\"}]}}");

        // The child runs the same java binary with java.lang, java.math and java.util opened to
        // reflection. Its classpath has the client classes at a path relative to the working
        // directory, so the client module must already be compiled. The port and the user d1 match
        // the server settings and the header above.
        Process client = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.math=ALL-UNNAMED",
            "--add-opens", "java.base/java.util=ALL-UNNAMED", "-Dtablestore.dubbo.port=20891",
            "-cp", "../tablestore-client/target/classes" + File.pathSeparator + System.getProperty("java.class.path"),
            "com.dranolor.tablestore.dubbo.example.StoreClientExample", "d1")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Reading stdout to its end before waitFor keeps the child from blocking on a full pipe.
        String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor(), output);
        // The expected script uses \r\n line breaks and carries the table label as its comment.
        assertTrue(output.contains("\"projectName\":\"remote\"") && output.contains("create table T_REMOTE (\r\n  ID varchar(64)\r\n) comment = '远程';"), output);
    }
}
