package com.dranolor.tablestore.dubbo.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

/**
 * 自动配置 dubbo 客户端，导入 dubbo-store-client.xml
 */
@Configuration
@ImportResource(locations = "classpath:dubbo-store-client.xml")
public class StoreDubboClientConfig {
}
