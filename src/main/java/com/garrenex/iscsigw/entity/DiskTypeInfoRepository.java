/*
 * Resolves a disk type mapping from its front-end name.
 */
package com.garrenex.iscsigw.entity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DiskTypeInfoRepository extends JpaRepository<DiskTypeInfo, Long> {
    /**
     * Lowercases both sides, so 'SSD' finds 'ssd'; returns null when nothing matches, and limit 1
     * picks one row if case variants exist.
     */
    @Query(value = "select * from disk_type_info where LOWER(front_disk_type) = LOWER(:frontDiskType) limit 1",
            nativeQuery = true)
    DiskTypeInfo findDiskTypeInfoByFrontDiskType(String frontDiskType);
}
