/*
 * Looks up backend rows by host name, either exactly or by the part before a '#'.
 */
package com.garrenex.iscsigw.entity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BackendInfoRepository extends JpaRepository<BackendInfo, Long> {
    Optional<BackendInfo> findBackendInfoByHostName(String hostname);

    /**
     * For example, with 'nas1#aggr' strpos gives 5, and substring from 0 for 5 yields 'nas1';
     * limit 1 keeps a single row when both forms match.
     */
    @Query(value = "select * from backend_info where host_name = substring(:hostname, 0, strpos(:hostname, '#')) " +
            "or host_name = :hostname limit 1", nativeQuery = true)
    Optional<BackendInfo> findBackendInfo(@Param("hostname") String hostname);
}
