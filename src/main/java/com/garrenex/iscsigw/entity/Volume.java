/*
 * Maps one storage volume row, marked deleted by a flag rather than removed, to the server that
 * hosts it through the volume_server_id column and to an optional Lun. The id and both timestamps
 * are filled in Java when the object is built. updateTime is refreshed on every update, and a
 * VolumeEntityListener is also attached to the entity's lifecycle.
 */
package com.garrenex.iscsigw.entity;

import com.garrenex.iscsigw.listener.VolumeEntityListener;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PreUpdate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity
@EntityListeners(VolumeEntityListener.class)
@Builder
public class Volume {
    /**
     * The key is a random UUID string made in Java rather than by the database, so a new Volume
     * has its id before it is saved.
     */
    @ToString.Include @Builder.Default @Id private final String volumeId = UUID.randomUUID().toString();
    @Builder.Default private final LocalDateTime createTime = LocalDateTime.now();
    @Builder.Default private LocalDateTime updateTime = LocalDateTime.now();

    /**
     * "N" marks a live row; lookups pass this flag to skip deleted volumes, and
     * VolumeServer.getVolumes keeps only volumes with "N".
     */
    @Builder.Default private String deleteYn = "N";

    /**
     * The volume_server_id foreign key lives on this side, so setting this field is what links a
     * volume to its server in the database.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "volume_server_id")
    private VolumeServer volumeServer;

    /**
     * Lun owns the join column, and persisting, merging or removing a Volume is carried through to
     * its Lun.
     */
    @OneToOne(mappedBy = "volume" , cascade = {CascadeType.PERSIST,CascadeType.MERGE,CascadeType.REMOVE})
    private Lun lun;

    private String aggregate;
    private Long size;
    @Column(name = "volume_name")
    private String volumeName;
    private String qosUuid;
    private String ontapUuid;
    private String shareType;
    @Column(name = "share_network_id")
    private String shareNetworkId;
    private String projectId;
    private String status;
    private String useType;

    /**
     * Runs before the update is written, so the new time is stored with it.
     */
    @PreUpdate
    void preUpdate() {
        this.updateTime = LocalDateTime.now();
    }
    public void setVolumeServer(VolumeServer volumeServer) {
        this.volumeServer = volumeServer;
    }

    public void setQosUuid(String qosUuid) {
        this.qosUuid = qosUuid;
    }

    public void setOntapUuid(String ontapUuid) {
        this.ontapUuid = ontapUuid;
    }
}
