/*
 * JPA entity for a network described by a CIDR that owns the IP addresses recorded against it. Its
 * id is a random UUID string unless one is supplied, and updateTime is refreshed by preUpdate
 * before each update is flushed.
 */
package com.garrenex.iscsigw.entity;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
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
public class ShareNetwork {

    @Id
    @Builder.Default
    private final String shareNetworkId = UUID.randomUUID().toString();
    @Builder.Default
    private final LocalDateTime createTime = LocalDateTime.now();
    @Builder.Default
    private LocalDateTime updateTime = LocalDateTime.now();


    /**
     * Persisting, merging or removing a network cascades to its IP records, while ShareNetworkIp
     * holds the foreign key column.
     */
    @OneToMany(mappedBy = "shareNetwork", cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE})
    private List<ShareNetworkIp> shareNetworkIpList;


    private String cidr;

    @PreUpdate
    void preUpdate() {
        updateTime = LocalDateTime.now();
    }
}
