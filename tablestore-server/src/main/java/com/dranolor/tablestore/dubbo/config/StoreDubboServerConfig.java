package com.dranolor.tablestore.dubbo.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

/**
 * Spring 配置入口
 * 启动时读取该类
 */
@Configuration
@ImportResource({"classpath:dubbo-store-server.xml"})
public class StoreDubboServerConfig {

}
