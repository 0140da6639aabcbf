/*
 * Looks up initiators by IQN or by id.
 */
package com.garrenex.iscsigw.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface InitiatorRepository extends JpaRepository<Initiator, String> {
    /**
     * Returns a single result, but an IQN may recur across groups, and several matches make Spring
     * Data throw.
     */
    Initiator findByIqn(String iqn);
    Initiator findByInitiatorId(String initiatorId);
}
