/*
 * Lists a user's projects through the ProjectInfoService bean of a Spring context built from
 * StoreDubboClientConfig, then prints the MySQL create-table script of each listed project. The
 * context lives only inside the try block, so it is closed once the printing ends.
 */
package com.dranolor.tablestore.dubbo.example;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.PageDesc;
import com.dranolor.tablestore.dubbo.config.StoreDubboClientConfig;
import com.dranolor.tablestore.service.ProjectInfoService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 调用示例：通过 dubbo 客户端列出用户的项目，并打印各项目的建表脚本。
 * 参数：用户代码（缺省 u1）。
 */
public class StoreClientExample {
    public static void main(String[] args) {
        String userCode = args.length > 0 ? args[0] : "u1";
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(StoreDubboClientConfig.class)) {
            ProjectInfoService projectInfoService = context.getBean(ProjectInfoService.class);
            // Passing false for onlyPublic keeps private projects in the list, and a fresh
            // PageDesc leaves paging to its defaults.
            JSONArray projects = projectInfoService.listUserProjects(userCode, false, new PageDesc());
            System.out.println("Projects of " + userCode + ": " + projects);
            // Each element is cast to JSONObject and only its projectId key is read; that id is
            // the argument of makeCreateSql.
            for (Object project : projects) {
                String projectId = ((JSONObject) project).getString("projectId");
                System.out.println(projectInfoService.makeCreateSql(projectId, DBType.MySql));
            }
        }
    }
}
