/*
 * Spring Data repository for VolumeServer, keyed by volumeServerId. Servers are looked up by id or
 * by host name and share network pair, with or without the deleteYn filter.
 */
package com.garrenex.iscsigw.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VolumeServerRepository extends JpaRepository<VolumeServer, String>  {
    public VolumeServer findByVolumeServerId(String volumeServerId);
    public VolumeServer findByVolumeServerIdAndDeleteYn(String volumeServerId, String deleteYn);
    /**
     * Returns a single server; if a deleted and a live row share this pair, Spring Data raises an
     * error, which the deleteYn form avoids.
     */
    public VolumeServer findByHostNameAndShareNetworkId(String hostName, String shareNetworkId);
    public VolumeServer findByHostNameAndShareNetworkIdAndDeleteYn(String hostName, String shareNetworkId, String deleteYn);
}
