/*
 * Spring Data repository for ShareNetwork, adding a lookup by id that returns null when absent.
 */
package com.garrenex.iscsigw.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ShareNetworkRepository extends JpaRepository<ShareNetwork, String> {
    ShareNetwork findByShareNetworkId(String shareNetworkId);
}
