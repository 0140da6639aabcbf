/*
 * Shared base of the integration tests. It starts the whole application on a random port with a
 * freshly created schema and gives subclasses helpers that build volume bodies, send authenticated
 * calls, unwrap the response_data envelope and wait for asynchronous creation to end. All
 * subclasses share one configuration, so Spring reuses one cached context and its database rows
 * across classes. Each test therefore works in a newly generated project.
 */
package com.garrenex.iscsigw;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The service as it runs against the stand-ins in stubs/ (which must be up) and PostgreSQL, on a
 * fresh schema.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        args = "--spring.config.additional-location=file:stubs/",
        properties = {"spring.jpa.hibernate.ddl-auto=create", "logging.level.com.garrenex.iscsigw=info"})
abstract class GatewayTest {

    /** Share networks of stubs/stub.properties, with their subnets' first three octets. */
    static final String NETWORK_A = "d559636d-7f3e-4d82-8285-23dde62f453e";
    // The subnet prefix keeps its trailing dot so that a last octet can be appended to it.
    static final String SUBNET_A = "192.0.2.";
    static final String NETWORK_B = "9cb99c9b-d409-410c-a814-bb848308f5c3";
    static final String SUBNET_B = "198.51.100.";
    // Backend host value that the tests pass to CommandSender to query the storage directly.
    static final String ONTAP_HOST = "ontap-stub@ontap";

    @Autowired
    TestRestTemplate http;

    @Autowired
    JdbcTemplate jdbc;

    static String newProject() {
        return "project-" + UUID.randomUUID();
    }

    /** A start address that differs from run to run, so stand-ins left up keep no clashing LIFs. */
    static String startIp(String subnet) {
        // The upper bound of nextInt is exclusive, so the last octet runs from 10 to 199. That
        // stays below the end address of 250, and one more still fits the second LIF.
        return subnet + ThreadLocalRandom.current().nextInt(10, 200);
    }

    static Map<String, Object> volumeBody(String network, String name, String shareType, String startIp) {
        // The map is copied into a HashMap because Map.of is immutable and the tests remove or
        // replace fields.
        Map<String, Object> body = new HashMap<>(Map.of("share_network_id", network, "os_type", "linux",
                "share_type", shareType, "size", "100", "volume_name", name, "start_ip", startIp));
        // The end address keeps the start's first three octets and replaces the last with 250. A
        // start ending in 57 gives an end ending in 250.
        body.put("end_ip", startIp.substring(0, startIp.lastIndexOf('.') + 1) + "250");
        return body;
    }

    @SuppressWarnings("unchecked")
    ResponseEntity<Map<String, Object>> call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        // Every call carries the same x-auth-token header.
        headers.set("x-auth-token", "project-token");
        // Passing the raw Map.class yields a ResponseEntity of raw Map, so the cast through the
        // wildcard type reaches the parameterized type.
        return (ResponseEntity<Map<String, Object>>) (ResponseEntity<?>) http.exchange(path, method, new HttpEntity<>(body, headers), Map.class);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(ResponseEntity<Map<String, Object>> response) {
        // Every answer wraps its payload under response_data.
        return (Map<String, Object>) response.getBody().get("response_data");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Map<String, Object> data, String name) {
        return (List<Map<String, Object>>) data.get(name);
    }

    static Object message(ResponseEntity<Map<String, Object>> response) {
        return data(response).get("message");
    }

    String createVolume(String project, Map<String, Object> body) {
        ResponseEntity<Map<String, Object>> response = call(HttpMethod.POST, "/" + project + "/iscsi/volume", body);
        // Creation is asynchronous. The route answers 202 with the volume id, and the volume stays
        // in creating until the background work ends.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
        return (String) data(response).get("volume_id");
    }

    /** The volume's detail once its creation has ended, either way. */
    Map<String, Object> awaitCreation(String project, String volumeId) throws InterruptedException {
        Instant deadline = Instant.now().plus(Duration.ofMinutes(5));
        Map<String, Object> detail = data(call(HttpMethod.GET, "/" + project + "/iscsi/volume/" + volumeId, null));
        // The loop polls every two seconds for up to five minutes. Past the deadline it returns
        // the detail still in creating, so the caller's status assertion fails instead of hanging.
        while ("creating".equals(detail.get("status")) && Instant.now().isBefore(deadline)) {
            Thread.sleep(2000);
            detail = data(call(HttpMethod.GET, "/" + project + "/iscsi/volume/" + volumeId, null));
        }
        return detail;
    }
}
