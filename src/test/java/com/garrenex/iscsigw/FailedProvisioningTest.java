/*
 * Drives volume creations that fail on the backend and checks what is left afterwards. The volume
 * ends in error with a readable reason, and the vserver and volume made on the way are gone from
 * the storage. The tier is marked deleted and the reserved addresses are released.
 */
package com.garrenex.iscsigw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garrenex.iscsigw.exception.CommandFailException;
import com.garrenex.iscsigw.util.CommandSender;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

class FailedProvisioningTest extends GatewayTest {

    @Autowired
    CommandSender commandSender;

    @Test
    void shareTypeWithoutDiskTypeEndsInErrorAndUndoesTheNewVserver() throws Exception {
        String project = newProject();
        // The last twelve characters of a project UUID are hex digits, so the name passes the
        // check that refuses dashes.
        String name = "failing_" + project.substring(project.length() - 12);
        String volumeId = createVolume(project, volumeBody(NETWORK_B, name, "nvme", startIp(SUBNET_B)));

        assertThat(awaitCreation(project, volumeId)).containsEntry("status", "error");
        assertThat(message(call(HttpMethod.GET, "/" + project + "/iscsi/volume/error/" + volumeId, null))).isEqualTo("check share type");
        assertThat(call(HttpMethod.GET, "/" + newProject() + "/iscsi/volume/error/" + volumeId, null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        String vserver = jdbc.queryForObject("select s.vserver_name from volume_server s join volume v"
                + " on v.volume_server_id = s.volume_server_id where v.volume_id = ?", String.class, volumeId);
        // A CommandFailException from the vserver lookup shows that the new vserver was removed
        // from the storage.
        assertThatThrownBy(() -> commandSender.getVserverUuid(ONTAP_HOST, vserver)).isInstanceOf(CommandFailException.class);
        // The test takes an IndexOutOfBoundsException from the name lookup as proof that no volume
        // of that name exists on the storage.
        assertThatThrownBy(() -> commandSender.getVolumeUuidWithVolumeName(ONTAP_HOST, name)).isInstanceOf(IndexOutOfBoundsException.class);
        // Exactly one tier row exists for this network, and it is marked deleted.
        assertThat(jdbc.queryForList("select delete_yn from tier where share_network_id = ?", String.class, NETWORK_B)).containsExactly("Y");
        // No share_network_ip rows remain, so the addresses reserved for the LIFs were given back.
        assertThat(jdbc.queryForObject("select count(*) from share_network_ip where share_network_id = ?", Integer.class, NETWORK_B)).isZero();

        // An errored volume refuses initiators, but it can still be deleted, after which its
        // detail is 404.
        assertThat(message(call(HttpMethod.POST, "/" + project + "/iscsi/initiator", Map.of("volume_id", volumeId, "iqn", "iqn.2026-12.com.example:a"))))
                .isEqualTo("volume's status is not available");
        assertThat(call(HttpMethod.DELETE, "/" + project + "/iscsi/volume/" + volumeId, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.GET, "/" + project + "/iscsi/volume/" + volumeId, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    /** A share network of stubs/stub.properties on whose subnet the storage has no ipspace. */
    static final String NETWORK_UNWIRED = "5f0c3e1a-7b2d-4c8e-9a61-0d4b8e2f7c35";

    @Test
    void failedVserverCreationLeavesNoLiveTierToReuse() throws Exception {
        String project = newProject();
        // Creation fails while the vserver is being built, because the storage has no ipspace for
        // this network's subnet.
        String volumeId = createVolume(project, volumeBody(NETWORK_UNWIRED, "unwired_" + project.substring(project.length() - 12), "hdd", "203.0.113.10"));

        assertThat(awaitCreation(project, volumeId)).containsEntry("status", "error");
        assertThat((String) message(call(HttpMethod.GET, "/" + project + "/iscsi/volume/error/" + volumeId, null))).contains("IPspace");
        // The || joins the two flags. The single expected row YY means one tier and one
        // volume_server exist for the network, both marked deleted, so a later creation has
        // nothing live to reuse.
        assertThat(jdbc.queryForList("select t.delete_yn || s.delete_yn from tier t join volume_server s on s.tier_id = t.tier_id"
                + " where t.share_network_id = ?", String.class, NETWORK_UNWIRED)).containsExactly("YY");
    }
}
