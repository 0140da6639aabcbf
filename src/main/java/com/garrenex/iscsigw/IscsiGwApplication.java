/*
 * Boots the Spring application and registers one RestTemplate bean that other beans can inject.
 */
package com.garrenex.iscsigw;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
public class IscsiGwApplication {

    public static void main(String[] args) {
        SpringApplication.run(IscsiGwApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        // The template sends its requests through the Apache HttpClient request factory, not the
        // JDK default.
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory());
    }
}
