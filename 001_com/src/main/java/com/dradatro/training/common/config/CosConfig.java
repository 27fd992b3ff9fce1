/*
 * Binds the training.cos properties and builds the COS client bean from the credentials and
 * region, but only when training.storage.type is cos. When an endpoint is set, every request goes
 * to that host over plain HTTP instead of the region's default address. The client is shut down
 * together with the Spring context.
 */
package com.dradatro.training.common.config;

import cn.hutool.core.util.StrUtil;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.endpoint.UserSpecifiedEndpointBuilder;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.region.Region;

import lombok.Data;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 腾讯云 COS 配置
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "training.cos")
public class CosConfig {

    private String secretId;

    private String secretKey;

    private String region;

    private String bucket;

    /**
     * 文件访问地址前缀
     */
    private String baseUrl;

    /**
     * 自定义服务地址（host:port），为空时按地域访问
     */
    private String endpoint;

    @Bean(destroyMethod = "shutdown")
    @ConditionalOnProperty(name = "training.storage.type", havingValue = "cos")
    public COSClient cosClient() {
        ClientConfig clientConfig = new ClientConfig(new Region(region));
        if (StrUtil.isNotBlank(endpoint)) {
            // The same host:port serves as both the general and the service endpoint, so
            // bucket-level and service-level requests all go there.
            clientConfig.setEndpointBuilder(new UserSpecifiedEndpointBuilder(endpoint, endpoint));
            // Only custom endpoints switch to HTTP; without one the client keeps its default
            // protocol.
            clientConfig.setHttpProtocol(HttpProtocol.http);
        }
        return new COSClient(new BasicCOSCredentials(secretId, secretKey), clientConfig);
    }
}
