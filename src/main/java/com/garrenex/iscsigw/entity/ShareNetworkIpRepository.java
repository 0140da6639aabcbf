/*
 * Spring Data repository for ShareNetworkIp records, with lookups scoped to one parent network.
 */
package com.garrenex.iscsigw.entity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ShareNetworkIpRepository extends JpaRepository<ShareNetworkIp, String> {

    /**
     * Counts on the raw share_network_id column, so callers need only the id string rather than a
     * loaded ShareNetwork; an unknown id yields 0.
     */
    @Query(value = "select count(*) from share_network_ip where share_network_id = :shareNetworkId",nativeQuery = true)
    int countByShareNetworkId(@Param("shareNetworkId") String shareNetworkId);

    List<ShareNetworkIp> findByShareNetwork(ShareNetwork shareNetwork);
}
