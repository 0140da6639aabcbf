/*
 * JPA entity for a tier owned by an IscsiUser, tying a backend host to a subnet and share network
 * with a pair of IP addresses and a mask. Deletion is soft: deleteYn starts at "N" and changes
 * only through setDeleteYn, the one setter. Removing a tier cascades to its volume server and
 * nodes, and preUpdate refreshes updateTime on each update.
 */
package com.garrenex.iscsigw.entity;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PreUpdate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity

@Getter

@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Tier {

    @Id
    @Builder.Default
    private final String tierId = UUID.randomUUID().toString();
    @Builder.Default
    private final LocalDateTime createTime = LocalDateTime.now();
    @Builder.Default
    private LocalDateTime updateTime = LocalDateTime.now();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iscsi_user_id")
    private IscsiUser iscsiUser;

    /**
     * Inverse side of the link, since VolumeServer holds the tier column; the field may still
     * reference a soft-deleted server, which the getter hides.
     */
    @OneToOne(mappedBy = "tier", cascade = CascadeType.REMOVE)
    private VolumeServer volumeServer;

    @OneToMany(mappedBy = "tier", cascade = CascadeType.REMOVE)
    private List<Node> nodes;

    private String tierName;

    /**
     * Kept as a plain id string with no JPA relation, so nothing cascades between a tier and its
     * ShareNetwork.
     */
    private String shareNetworkId;


    @Column(name = "neutron_subnet_id")
    private String neutronSubnetId;


    private String ipspaceName;

    @Column(name = "ip_address_first")
    private String ipAddressFirst;

    @Column(name = "ip_address_second")
    private String ipAddressSecond;

    private String subnetMask;

    @Column(name = "backend_host_name")
    private String backendHostName;

    @Builder.Default
    private String deleteYn = "N";

    @PreUpdate
    void preUpdate() {
        updateTime = LocalDateTime.now();
    }

    public void setDeleteYn(String deleteYn) {
        this.deleteYn = deleteYn;
    }

    // only exposes a volume server that is not marked as deleted
    public VolumeServer getVolumeServer(){
        // A server whose deleteYn is anything other than "N" is reported exactly as if there were
        // no server.
        if(volumeServer != null && volumeServer.getDeleteYn().equals("N")){
            return volumeServer;
        }
        return null;
    }
}
