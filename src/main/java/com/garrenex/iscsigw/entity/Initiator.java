/*
 * JPA entity for one iSCSI initiator, identified by its IQN, belonging to an initiator group. The
 * unique constraint on iqn and igroup_id allows one IQN in several groups, but only once per
 * group. The id and timestamps default at creation, and updateTime refreshes on update.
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
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(uniqueConstraints={@UniqueConstraint(name = "initiatorAndIgroup", columnNames = {"iqn", "igroup_id"})})
public class Initiator {

    /**
     * PK
     */
    @Id
    @Builder.Default
    private final String initiatorId = UUID.randomUUID().toString();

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

    // Owning side of the group relation: igroup_id is written from this field, not from Igroup's
    // list.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "igroup_id")
    private Igroup igroup;

    private String iqn;

    // This is the only mutator, and Igroup.addInitiator does not call it, so callers must set both
    // sides.
    public void setIgroup(final Igroup igroup) {
        this.igroup = igroup;
    }

}
