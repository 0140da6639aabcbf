package com.garrenex.iscsigw;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The service as it runs against the stand-ins in stubs/ (which must be up) and PostgreSQL, on a
 * fresh schema.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        args = "--spring.config.additional-location=file:stubs/",
        properties = {"spring.jpa.hibernate.ddl-auto=create", "logging.level.com.garrenex.iscsigw=info"})
abstract class GatewayTest {

    @Autowired
    TestRestTemplate http;

    @SuppressWarnings("unchecked")
    ResponseEntity<Map<String, Object>> call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("x-auth-token", "project-token");
        return (ResponseEntity<Map<String, Object>>) (ResponseEntity<?>) http.exchange(path, method, new HttpEntity<>(body, headers), Map.class);
    }
}
