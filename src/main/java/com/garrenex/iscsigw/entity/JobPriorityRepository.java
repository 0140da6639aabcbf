/*
 * Spring Data repository for JobPriority rows keyed by a String id; queries come from method
 * names, so renaming one changes its query, and single-result finders fail when more than one row
 * matches.
 */
package com.garrenex.iscsigw.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface JobPriorityRepository extends JpaRepository<JobPriority, String> {
    JobPriority findByProjectIdAndShareNetworkIdAndHostName(String projectId, String shareNetworkId,
        String hostName);

    JobPriority findByJobPriorityId(String jobPriorityId);

    @Override
    void delete(JobPriority jobPriority);

    void deleteByVolumeId(String volumeId);

    JobPriority findByVolumeId(String volumeId);

    void deleteByProjectIdAndHostNameAndShareNetworkId(String projectId, String hostName,
        String shareNetworkId);
}
