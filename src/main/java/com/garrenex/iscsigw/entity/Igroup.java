/*
 * JPA entity for an initiator group linked to one LUN and owning its initiators. Its id is a
 * random UUID set at construction. prePersist derives igroupName from that id through
 * PolicyManager, so any name set before the first save is overwritten. Initiators are saved and
 * removed together with the group.
 */
package com.garrenex.iscsigw.entity;

import com.garrenex.iscsigw.component.PolicyManager;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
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

@Getter
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class Igroup {

    /**
     * Primary Key
     */
    @Id
    @Builder.Default
    private final String igroupId = UUID.randomUUID().toString();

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
    private void preUpdate() {
        updateTime = LocalDateTime.now();
    }

    /**
     * Igroup Name
     */
    private String igroupName;

    /**
     * Lazy one-to-one link, held in the lun_id column of the igroup table.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "lun_id")
    private Lun lun;

    /**
     * Cascade covers persist and remove only; Initiator.igroup owns the foreign key, so each added
     * initiator also needs setIgroup(this) or its igroup_id stays null.
     */
    @OneToMany(mappedBy = "igroup", cascade = {CascadeType.PERSIST, CascadeType.REMOVE})
    private List<Initiator> initiators;

    @PrePersist
    private void prePersist() {
        igroupName = PolicyManager.makeIgroupName(this.igroupId);
    }

    /**
     * Creates the list on first use, as for a builder-built group whose initiators is null; it
     * does not set the initiator's back-reference.
     */
    public void addInitiator(Initiator initiator) {
        if (initiators == null) {
            initiators = new LinkedList<>();
        }

        initiators.add(initiator);
    }

}
