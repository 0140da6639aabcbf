/*
 * JPA entity for a project's iSCSI user, one row per unique projectId, together with the tiers
 * linked to it. The id and timestamps default at creation, and updateTime refreshes before
 * updates. Tiers are read through a getter that hides deleted ones.
 */
package com.garrenex.iscsigw.entity;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Column;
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
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IscsiUser {

    /**
     * Primary Key
     */
    @Id
    @Builder.Default
    private final String iscsiUserId = UUID.randomUUID().toString();

    /**
     * Create Time
     */
    @Builder.Default
    private final LocalDateTime createTime = LocalDateTime.now();

    /**
     * Update Time
     */
    @Builder.Default
    private LocalDateTime updateTime = LocalDateTime.now();

    @PreUpdate
    void preUpdate() {
        updateTime = LocalDateTime.now();
    }

    /**
     * ProjectId
     */
    @Column(unique = true)
    private String projectId;

    /**
     * getTiers()는 단순히 Tier를 가져오는 것이 아니라 DeleteYn = N인 Tier만 필터링하기 위해서 필요함
     */
    @OneToMany(mappedBy = "iscsiUser")
    private List<Tier> tiers;

    /**
     * Builds a new filtered list on each call, so adding to the result does not change the mapped
     * collection.
     */
    public List<Tier> getTiers() {
        if (this.tiers != null) {
            // Keeps tiers whose deleteYn is exactly "N"; a tier with a null deleteYn throws
            // NullPointerException here.
            return this.tiers.stream().filter(t -> t.getDeleteYn().equals("N")).collect(Collectors.toList());
        }
        else {
            // Reached when tiers is unset, for example on a builder-built user.
            return null;
        }
    }

}
