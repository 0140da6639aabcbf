/*
 * Spring Data repository that derives Volume queries from the method names, keyed by the string
 * volumeId. Most lookups take a deleteYn value, so the caller picks live ("N") or deleted rows.
 */
package com.garrenex.iscsigw.entity;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;

public interface VolumeRepository extends JpaRepository<Volume, String> {
    public Volume findByVolumeId(String volumeId);
    public Volume findByVolumeIdAndDeleteYn(String volumeId, String deleteYn);
    /**
     * Locks the matched row for writing until the transaction ends, so it must be called inside a
     * transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    public Volume findLockedByVolumeIdAndDeleteYn(String volumeId, String deleteYn);

    Volume findByVolumeNameAndProjectIdAndDeleteYn(String volumeName,String projectid,String deleteYn);
    List<Volume> findByProjectIdAndDeleteYn(String projectid,String deleteYn);
}
