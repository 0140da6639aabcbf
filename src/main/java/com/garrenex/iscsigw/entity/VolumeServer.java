/*
 * Maps a volume server row that hosts volumes and links to one Tier through tier_id. Like Volume,
 * it is soft-deleted through deleteYn. Its id is a random UUID made in Java, and volumeServerName
 * is derived from that id by PolicyManager just before the first insert. addVolume links both
 * sides of the relation in memory. getVolumes hides volumes whose flag is not "N".
 */
package com.garrenex.iscsigw.entity;

import com.garrenex.iscsigw.component.PolicyManager;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PreUpdate;
import javax.persistence.PrePersist;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString(onlyExplicitlyIncluded = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Builder
public class VolumeServer {
    /**
     * The key exists before the insert, which lets prePersist build the server name from it.
     */
    @ToString.Include @Builder.Default @Id @Column(name = "volume_server_id") private final String volumeServerId = UUID.randomUUID().toString();
    @Builder.Default private final LocalDateTime createTime = LocalDateTime.now();
    @Builder.Default private LocalDateTime updateTime = LocalDateTime.now();

    private String vserverId;
    private String vserverName;
    private String volumeServerName;
    private String hostName;
    private String ontapUuid;
    private String shareNetworkId;

    /**
     * Inverse side only: the foreign key is written from Volume.volumeServer, so adding to this
     * list alone does not link a volume in the database.
     */
    @OneToMany(mappedBy="volumeServer")
    private List<Volume> volumes;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tier_id")
    private Tier tier;
    @Builder.Default private String deleteYn = "N";

    @PreUpdate
    void preUpdate() {
        this.updateTime = LocalDateTime.now();
    }

    @PrePersist
    void prePersist() {
        // Overwrites any name set through the builder, so the stored name always follows from the
        // id.
        this.volumeServerName = PolicyManager.makeVserverName(this.volumeServerId);
    }

    public void addVolume(Volume volume)
    {
        // Sets the owning side first, since that is the field the persisted link comes from.
        volume.setVolumeServer(this);

        // The list is null when the server was built without volumes, so it is created on first
        // add.
        if (volumes != null) {
            volumes.add(volume);
        } else {
            volumes = new ArrayList<Volume>();
            volumes.add(volume);
        }
    }

    public void setVserverName(String vserverName) {
        this.vserverName = vserverName;
    }

    public void setOntapUuid(String ontapUuid) {
        this.ontapUuid = ontapUuid;
    }

    public void setDeleteYn(String deleteYn) {
        this.deleteYn = deleteYn;
    }

    // Only volumes that are not marked as deleted
    public List<Volume> getVolumes()
    {
        // Returns a new filtered list, so adding to the result leaves the entity's list unchanged;
        // returns null when no list was ever set.
        if(volumes != null)
            return volumes.stream().filter(t -> t.getDeleteYn().equals("N")).collect(Collectors.toList());
        else
            return null;
    }
}
