/*
 * Checks that the generated OpenAPI document lists the volume, initiator and iqn routes under
 * their path templates, and that the Swagger UI page is served.
 */
package com.garrenex.iscsigw;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

class ApiDocsTest extends GatewayTest {

    @Test
    void apiDocsListTheVolumeInitiatorAndIqnRoutes() {
        @SuppressWarnings("unchecked")
        Map<String, ?> paths = (Map<String, ?>) http.getForObject("/v3/api-docs", Map.class).get("paths");

        assertThat(paths.keySet()).contains("/{projectId}/iscsi/volume", "/{projectId}/iscsi/volume/{volumeId}",
                "/{projectId}/iscsi/volume/error/{volumeId}", "/{projectId}/iscsi/initiator",
                "/{projectId}/iscsi/initiator/{ininitiatorId}", "/{projectId}/iscsi/iqn", "/{projectId}/iscsi/iqn/{iqnId}");
        assertThat(http.getForEntity("/swagger-ui/index.html", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
