/*
 * Spring Data repository for Tier, where derived methods build their queries from their names and
 * single-result ones return null when nothing matches. The native query uses PostgreSQL string
 * functions: for 'host1#pool', strpos gives 6 and substring from 0 for 6 characters keeps 'host1',
 * so a suffix on either side is ignored.
 */
package com.garrenex.iscsigw.entity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TierRepository extends JpaRepository<Tier, String> {
    Tier findByTierId(String tierId);

    List<Tier> findAllByTierName(String tierName);

    List<Tier> findByNeutronSubnetId(String neutronSubnetId);


    List<Tier> findAllByShareNetworkId(String shareNetworkId);

    /**
     * Both addresses must match in their stored order, so a swapped pair is not found.
     */
    Tier findByShareNetworkIdAndIpAddressFirstAndIpAddressSecond(String shareNetworkId, String ipAddressFirst, String ipAddressSecond);

    /**
     * Passing "N" as deleteYn restricts the lookup to live tiers of that user and share network.
     */
    Tier findByBackendHostNameAndIscsiUserAndShareNetworkIdAndDeleteYn(String backendHostName, IscsiUser iscsiUser, String shareNetworkId, String deleteYn);


    Tier findByNeutronSubnetIdAndBackendHostName(String neutronSubnetId, String backendHostName);

    // host names match with or without the part after '#'
    @Query(value = "select * from tier where (backend_host_name = substring(:hostname, 0, strpos(:hostname, '#')) or backend_host_name = :hostname or substring(backend_host_name, 0, strpos(backend_host_name, '#')) = :hostname) and neutron_subnet_id = :subnetid and delete_yn = :deleteyn limit 1", nativeQuery = true)
    Tier findBySubnetAndBackendAndDeleteYn(@Param("subnetid") String subnetId, @Param("hostname") String hostname, @Param("deleteyn") String deleteYn);
}
