/*
 * Test methods run in @Order sequence on one shared instance, and each reads fields set by earlier
 * ones, so none can pass alone. Every run uses a fresh project and a random start address, so
 * repeated runs find no earlier names or addresses. Device checks call CommandSender directly. A
 * command expected to fail with "already in" or "not in" proves the route changed the storage, not
 * just the database.
 */
package com.garrenex.iscsigw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garrenex.iscsigw.exception.CommandFailException;
import com.garrenex.iscsigw.util.CommandSender;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Two volumes on one share network, from creation through their initiators to deletion; each
 * step builds on the one before. The device's state is read back through CommandSender.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VolumeLifecycleTest extends GatewayTest {

    /**
     * Four distinct iqns: IQN_1 and IQN_2 go to the second volume, and IQN_3 and IQN_4 go to the
     * first.
     */
    private static final String IQN_1 = "iqn.2026-12.com.example:host1";
    private static final String IQN_2 = "iqn.2026-12.com.example:host2";
    private static final String IQN_3 = "iqn.2026-12.com.example:host3";
    private static final String IQN_4 = "iqn.2026-12.com.example:host4";

    @Autowired
    CommandSender commandSender;

    private final String project = newProject();
    private final String base = "/" + project + "/iscsi/";
    /**
     * The address is drawn once per instance, so both volumes and every assertion use the same
     * start address.
     */
    private final String startIp = startIp(SUBNET_A);
    private final String firstName = "first_" + project.substring(project.length() - 12);
    private final String secondName = "second_" + project.substring(project.length() - 12);
    /**
     * These fields are set by the ordered tests and read by later ones. PER_CLASS keeps them on
     * one instance; with a new instance per method, each method would see null.
     */
    private String first;
    private String second;
    private String vserverId;
    private String vserverName;

    @Test
    @Order(1)
    void firstVolumeBuildsAVserverWithTwoLifsFromTheStartAddress() throws Exception {
        first = createVolume(project, volumeBody(NETWORK_A, firstName, "hdd", startIp));

        // While the first volume is still creating, a create with the same name, a delete and an
        // initiator registration are all refused.
        assertThat(message(call(HttpMethod.POST, base + "volume", volumeBody(NETWORK_A, firstName, "hdd", startIp))))
                .isEqualTo("volume name " + firstName + " already exist");
        assertThat(message(call(HttpMethod.DELETE, base + "volume/" + first, null))).isEqualTo("volume " + first + " being created");
        assertThat(message(call(HttpMethod.POST, base + "initiator", Map.of("volume_id", first, "iqn", IQN_1))))
                .isEqualTo("volume's status is not available");

        Map<String, Object> detail = awaitCreation(project, first);
        // The second LIF takes the next address: a start ending in 57 gives one ending in 58.
        // Starts stop at 199, so the next address is at most 200.
        String next = SUBNET_A + (Integer.parseInt(startIp.substring(SUBNET_A.length())) + 1);
        // The LUN path joins the first LIF, /vol/, the volume name and the LUN id.
        assertThat(detail).containsEntry("status", "available").containsEntry("lif_first", startIp)
                .containsEntry("lif_second", next).containsEntry("os_type", "linux")
                .containsEntry("path", startIp + "/vol/" + firstName + "/" + detail.get("lun_id"));
        vserverId = (String) detail.get("vserver_id");
        // The API returns only the vserver id, so the vserver name used by the storage calls is
        // read from volume_server.
        vserverName = jdbc.queryForObject("select vserver_name from volume_server where volume_server_id = ?", String.class, vserverId);
        assertThat(commandSender.checkSpaceGuaranteeStyleVolume(ONTAP_HOST, vserverName, firstName)).isTrue();
        Map<String, Object> row = jdbc.queryForMap("select ontap_uuid, qos_uuid from volume where volume_id = ?", first);
        // The QoS policy is named after the storage volume uuid plus _qos, and its uuid must equal
        // the one stored on the volume row.
        assertThat(commandSender.getPolicyId(ONTAP_HOST, row.get("ontap_uuid") + "_qos")).isEqualTo(row.get("qos_uuid"));
    }

    @Test
    @Order(2)
    void secondVolumeReusesTheVserverWithTheNextLunId() throws Exception {
        // Same network and start address but a different share type, so the existing vserver is
        // taken over rather than built again.
        second = createVolume(project, volumeBody(NETWORK_A, secondName, "ssd", startIp));

        assertThat(awaitCreation(project, second)).containsEntry("status", "available")
                .containsEntry("vserver_id", vserverId).containsEntry("lif_first", startIp);
        // A lun_and_igroup_mapping of 2 is the second LUN id on the shared vserver; the first
        // volume's LUN holds 1.
        assertThat(jdbc.queryForObject("select lun_and_igroup_mapping from lun where volume_id = ?", Integer.class, second)).isEqualTo(2);
        // There are still two reserved addresses, so the reuse added no LIFs.
        assertThat(jdbc.queryForObject("select count(*) from share_network_ip where share_network_id = ?", Integer.class, NETWORK_A)).isEqualTo(2);
        assertThat(commandSender.checkSpaceGuaranteeStyleVolume(ONTAP_HOST, vserverName, secondName)).isTrue();
    }

    @Test
    @Order(3)
    void listShowsTheProjectsVolumesAndDetailIsTheProjectsOnly() {
        Map<String, Object> list = data(call(HttpMethod.GET, base + "volume", null));

        // records holds the count, and volume_size comes back as the string that was sent.
        assertThat(list).containsEntry("records", 2);
        List<Map<String, Object>> volumes = items(list, "volumes");
        assertThat(volumes).allSatisfy(v -> assertThat(v)
                .containsEntry("status", "available").containsEntry("vserver_id", vserverId).containsEntry("volume_size", "100"));
        // The detail of a volume owned by another project is answered 404.
        assertThat(call(HttpMethod.GET, "/" + newProject() + "/iscsi/volume/" + first, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    @Order(4)
    void initiatorsMakeTheIgroupAndMapTheLun() {
        assertThat(call(HttpMethod.POST, base + "initiator", Map.of("volume_id", second, "iqn", IQN_1)).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.POST, base + "initiator", Map.of("volume_id", second, "iqn", IQN_2)).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Registering IQN_1 again on the same volume is refused with 400 and a message naming the
        // iqn.
        ResponseEntity<Map<String, Object>> again = call(HttpMethod.POST, base + "initiator", Map.of("volume_id", second, "iqn", IQN_1));
        assertThat(again.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(message(again)).isEqualTo("IQN " + IQN_1 + " is already registered");
        // A project that does not own the volume gets 404.
        assertThat(call(HttpMethod.POST, "/" + newProject() + "/iscsi/initiator", Map.of("volume_id", second, "iqn", IQN_3))
                .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        Map<String, Object> lun = lunOf(second);
        // Adding IQN_2 again directly must fail as already present, which proves the route put it
        // in the volume's igroup on the storage.
        assertThatThrownBy(() -> commandSender.addInitiator(ONTAP_HOST, vserverName, (String) lun.get("igroup_name"), IQN_2))
                .isInstanceOf(CommandFailException.class).hasMessageContaining("already in initiator group");
        // Mapping again with LUN id 2 fails as already mapped, so the LUN is mapped to that igroup
        // with id 2.
        assertThatThrownBy(() -> commandSender.lunMapping(ONTAP_HOST, vserverName, (String) lun.get("path"), (String) lun.get("igroup_name"), "2"))
                .isInstanceOf(CommandFailException.class).hasMessageContaining("is already mapped");
    }

    @Test
    @Order(5)
    void initiatorsAreListedShownInTheDetailAndRemoved() {
        // Only the second volume has initiators, so both records name it.
        Map<String, Object> list = data(call(HttpMethod.GET, base + "initiator", null));
        assertThat(list).containsEntry("records", 2);
        List<Map<String, Object>> initiators = items(list, "initiators");
        assertThat(initiators).allSatisfy(i -> assertThat(i).containsEntry("volume_id", second).containsEntry("volume_name", secondName));
        assertThat((List<?>) data(call(HttpMethod.GET, base + "volume/" + second, null)).get("initiators")).hasSize(2);

        // The delete route takes the initiator_id from the list, not the iqn.
        Object id = initiators.stream().filter(i -> i.get("iqn").equals(IQN_1)).findFirst().orElseThrow().get("initiator_id");
        assertThat(call(HttpMethod.DELETE, base + "initiator/" + id, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(data(call(HttpMethod.GET, base + "initiator", null))).containsEntry("records", 1);
        // Removing IQN_1 directly fails as absent, so the route took it off the storage igroup.
        assertThatThrownBy(() -> commandSender.deleteInitiator(ONTAP_HOST, vserverName, (String) lunOf(second).get("igroup_name"), IQN_1))
                .isInstanceOf(CommandFailException.class).hasMessageContaining("is not in initiator group");
    }

    @Test
    @Order(6)
    void iqnRoutesDoTheSameIgroupWork() {
        // An unknown volume and a foreign project both give 404.
        assertThat(call(HttpMethod.POST, base + "iqn", Map.of("volume_id", "nothing", "iqn", IQN_3)).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.POST, "/" + newProject() + "/iscsi/iqn", Map.of("volume_id", first, "iqn", IQN_3))
                .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // The iqn host5 is answered 500. The count shows that the failed attempt left no igroup
        // row for the first volume.
        assertThat(call(HttpMethod.POST, base + "iqn", Map.of("volume_id", first, "iqn", "host5")).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(jdbc.queryForObject("select count(*) from igroup g join lun l on l.lun_id = g.lun_id where l.volume_id = ?", Integer.class, first)).isZero();
        assertThat(call(HttpMethod.POST, base + "iqn", Map.of("volume_id", first, "iqn", IQN_3)).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.POST, base + "iqn", Map.of("volume_id", first, "iqn", IQN_4)).getStatusCode()).isEqualTo(HttpStatus.OK);
        // The same iqn is answered 500 again once the igroup exists.
        assertThat(call(HttpMethod.POST, base + "iqn", Map.of("volume_id", first, "iqn", "host5")).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        Map<String, Object> list = data(call(HttpMethod.GET, base + "iqn", null));
        // There are three records: IQN_2 on the second volume plus IQN_3 and IQN_4 on the first.
        // The iqn list covers every volume of the project.
        assertThat(list).containsEntry("records", 3);
        List<Map<String, Object>> iqns = items(list, "iqns");
        Object id = iqns.stream().filter(i -> i.get("iqn").equals(IQN_3)).findFirst().orElseThrow().get("iqn_id");
        Map<String, Object> lun = lunOf(first);
        // The first volume's LUN is already mapped with id 1.
        assertThatThrownBy(() -> commandSender.lunMapping(ONTAP_HOST, vserverName, (String) lun.get("path"), (String) lun.get("igroup_name"), "1"))
                .isInstanceOf(CommandFailException.class).hasMessageContaining("is already mapped");

        // Deleting by iqn_id from another project is answered 404 and leaves the entry in place
        // for the owner's delete.
        assertThat(call(HttpMethod.DELETE, "/" + newProject() + "/iscsi/iqn/" + id, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.DELETE, base + "iqn/" + id, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(data(call(HttpMethod.GET, base + "iqn", null))).containsEntry("records", 2);
        // After the delete, IQN_3 is gone from the storage igroup while IQN_4 is still in it.
        assertThatThrownBy(() -> commandSender.deleteInitiator(ONTAP_HOST, vserverName, (String) lun.get("igroup_name"), IQN_3))
                .isInstanceOf(CommandFailException.class).hasMessageContaining("is not in initiator group");
        assertThatThrownBy(() -> commandSender.addInitiator(ONTAP_HOST, vserverName, (String) lun.get("igroup_name"), IQN_4))
                .isInstanceOf(CommandFailException.class).hasMessageContaining("already in initiator group");
    }

    @Test
    @Order(7)
    void deletingTheVolumesRemovesTheirIgroupsAndLastlyTheVserver() throws Exception {
        // The igroup name is read before the deletion so that it is at hand for the checks after
        // it.
        String igroup = (String) lunOf(second).get("igroup_name");
        assertThat(call(HttpMethod.DELETE, base + "volume/" + second, null).getStatusCode()).isEqualTo(HttpStatus.OK);

        // The storage no longer finds the volume, and deleting its igroup fails because the igroup
        // is gone.
        assertThatThrownBy(() -> commandSender.getVolumeUuidWithVolumeName(ONTAP_HOST, secondName)).isInstanceOf(IndexOutOfBoundsException.class);
        assertThatThrownBy(() -> commandSender.deleteIgroup(ONTAP_HOST, vserverName, igroup)).isInstanceOf(CommandFailException.class);
        // The vserver stays while the first volume still uses it.
        assertThat(commandSender.getVserverUuid(ONTAP_HOST, vserverName)).isNotBlank();
        assertThat(jdbc.queryForObject("select count(*) from initiator i join igroup g on g.igroup_id = i.igroup_id"
                + " where g.igroup_name = ?", Integer.class, igroup)).isZero();

        // This timestamp is taken before the last delete. None of the three update_time values may
        // be earlier, so the volume, its volume_server and its tier were all updated by this
        // delete.
        LocalDateTime beforeDelete = LocalDateTime.now();
        assertThat(call(HttpMethod.DELETE, base + "volume/" + first, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(jdbc.queryForList("select update_time from volume where volume_id = ? union all select update_time from volume_server"
                + " where volume_server_id = ? union all select t.update_time from tier t join volume_server s on s.tier_id = t.tier_id"
                + " where s.volume_server_id = ?", LocalDateTime.class, first, vserverId, vserverId)).hasSize(3).allMatch(t -> !t.isBefore(beforeDelete));
        // Removing the last volume removes the vserver from the storage.
        assertThatThrownBy(() -> commandSender.getVserverUuid(ONTAP_HOST, vserverName)).isInstanceOf(CommandFailException.class);
        // containsOnly requires every tier row of the network to be marked deleted.
        assertThat(jdbc.queryForList("select delete_yn from tier where share_network_id = ?", String.class, NETWORK_A)).containsOnly("Y");
        assertThat(jdbc.queryForObject("select delete_yn from volume_server where volume_server_id = ?", String.class, vserverId)).isEqualTo("Y");
        // Both reserved addresses are released.
        assertThat(jdbc.queryForObject("select count(*) from share_network_ip where share_network_id = ?", Integer.class, NETWORK_A)).isZero();
        assertThat(data(call(HttpMethod.GET, base + "volume", null))).containsEntry("records", 0);
        // A deleted volume is no longer found by the initiator route.
        assertThat(message(call(HttpMethod.POST, base + "initiator", Map.of("volume_id", first, "iqn", IQN_1)))).isEqualTo("volume not found");
    }

    private Map<String, Object> lunOf(String volumeId) {
        // queryForMap needs exactly one row, so this expects one LUN with one igroup per volume
        // and throws otherwise.
        return jdbc.queryForMap("select l.path, g.igroup_name from lun l join igroup g on g.lun_id = l.lun_id where l.volume_id = ?", volumeId);
    }
}
