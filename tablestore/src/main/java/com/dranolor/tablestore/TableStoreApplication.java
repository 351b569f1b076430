/*
 * Starts the Spring Boot service and scans from com.dranolor, so beans in any package under it are
 * picked up.
 */
package com.dranolor.tablestore;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 表结构仓库服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.dranolor")
public class TableStoreApplication {
    public static void main(String[] args) {
        SpringApplication.run(TableStoreApplication.class, args);
    }
}
