/*
 * Stores error logs by string id and finds one by volume id.
 */
package com.garrenex.iscsigw.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ErrorLogRepository extends JpaRepository<ErrorLog, String> {
    ErrorLog findByVolumeId(final String volumeId);
}
