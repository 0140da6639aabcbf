/*
 * JPA entity recording one IP address in use on a ShareNetwork, linked to the network through the
 * share_network_id join column.
 */
package com.garrenex.iscsigw.entity;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
public class ShareNetworkIp {

    @Id
    @Builder.Default
    private final String shareNetworkIpId = UUID.randomUUID().toString();
    @Builder.Default
    private final LocalDateTime createTime = LocalDateTime.now();
    @Builder.Default
    private LocalDateTime updateTime = LocalDateTime.now();

    /**
     * The parent network is fetched lazily, so it is loaded only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "share_network_id")
    private ShareNetwork shareNetwork;

    private String usedIpAddress;


    /**
     * Runs before JPA flushes an update, so updateTime reflects the last modification rather than
     * creation.
     */
    @PreUpdate
    void preUpdate() {
        updateTime = LocalDateTime.now();
    }
}
