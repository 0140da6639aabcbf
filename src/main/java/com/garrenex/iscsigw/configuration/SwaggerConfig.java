/*
 * Registers the beans that describe the HTTP API in generated OpenAPI docs. One bean holds the
 * title and description, plus a version read from the springdoc.version property. The other is a
 * model resolver built on the context's ObjectMapper, so schema property names follow that
 * mapper's settings.
 */
package com.garrenex.iscsigw.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.core.jackson.ModelResolver;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class SwaggerConfig {

    private static final Logger log = LoggerFactory.getLogger(SwaggerConfig.class);

    @Bean
    public OpenAPI openAPI(@Value("${springdoc.version}") String appVersion) {

        Info info = new Info()
                .title("iscsi GW API")
                .version(appVersion)
                .description("D1존 NAS iscsi 서비스 제공을 위한 GW API 입니다.");
        return new OpenAPI()
                .components(new Components())
                .info(info);
    }

    @Bean
    public ModelResolver modelResolver(final ObjectMapper mapper) {
        return new ModelResolver(mapper);
    }

}
