/*
 * Checks requests that the volume, initiator and iqn routes answer with an error status and
 * message. It also checks the statuses given for a project that has no rows.
 */
package com.garrenex.iscsigw;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Requests the routes refuse before any provisioning, and answers for what does not exist. */
class RefusalsTest extends GatewayTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own empty project.
     */
    private final String project = newProject();

    @Test
    void volumeCreationRefusesMissingFieldsSpecialCharactersAndOtherOsTypes() {
        // Each body differs from a valid one in exactly one field: no end_ip, a dash in the name,
        // or an os_type other than linux.
        Map<String, Object> noEndIp = volumeBody(NETWORK_A, "vol", "hdd", SUBNET_A + "10");
        noEndIp.remove("end_ip");
        Map<String, Object> dashedName = volumeBody(NETWORK_A, "vol-1", "hdd", SUBNET_A + "10");
        Map<String, Object> aix = volumeBody(NETWORK_A, "vol", "hdd", SUBNET_A + "10");
        aix.put("os_type", "aix");

        assertRefused(noEndIp, "check required parameters, null values exist");
        assertRefused(dashedName, "volume name should consist of alphabet or character '_' or number");
        assertRefused(aix, "check OS type parameter");
    }

    /**
     * Every refusal answers 400 and puts its message under response_data.
     */
    private void assertRefused(Map<String, Object> body, String expected) {
        ResponseEntity<Map<String, Object>> response = call(HttpMethod.POST, "/" + project + "/iscsi/volume", body);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(message(response)).isEqualTo(expected);
    }

    @Test
    void unknownProjectsVolumesInitiatorsAndIqns() {
        String volume = "/" + project + "/iscsi/volume/";
        ResponseEntity<Map<String, Object>> list = call(HttpMethod.GET, volume, null);
        assertThat(list.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // Beside response_data, the body carries the status name as response_code.
        assertThat(list.getBody()).containsEntry("response_code", "NOT_FOUND");
        assertThat(call(HttpMethod.GET, volume + "nothing", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.DELETE, volume + "nothing", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // An unknown volume on the error route and an unknown initiator id on delete are answered
        // 400. The other unknown lookups here are answered 404.
        assertThat(call(HttpMethod.GET, volume + "error/nothing", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(call(HttpMethod.GET, "/" + project + "/iscsi/initiator", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.DELETE, "/" + project + "/iscsi/initiator/nothing", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(call(HttpMethod.GET, "/" + project + "/iscsi/iqn", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.DELETE, "/" + project + "/iscsi/iqn/nothing", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // Registering an initiator on a volume that does not exist is answered 404.
        assertThat(call(HttpMethod.POST, "/" + project + "/iscsi/initiator", Map.of("volume_id", "nothing", "iqn", "iqn.x"))
                .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void dummyRouteAnswersHhh() {
        assertThat(http.getForObject("/" + project + "/iscsi/volume/a/a", String.class)).isEqualTo("hhh");
    }
}
