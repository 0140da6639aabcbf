package com.garrenex.iscsigw.util;

import com.garrenex.iscsigw.entity.Tier;
import com.garrenex.iscsigw.entity.VolumeServer;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * How far one volume creation got, and what it made on the way, so a failure undoes only that.
 * The _OLD stages belong to the path that reuses a vserver, the _NEW stages to the one that builds
 * a new vserver.
 */
@Getter
@Setter
@Builder
public class StageMemory {

    /**
     * Each path starts at its own NONE stage, so the stage value alone also tells which path a
     * failure came from.
     */
    public enum STAGE {
        NONE_OLD, VSERVER_OLD, VOLUME_OLD, QOS_OLD, NONE_NEW, VSERVER_NEW, VOLUME_NEW
    }

    private STAGE stage;
    private String volumeName;
    private String jobPriorityId;
    private String qosPolicyUuid;
    private String vServerName;
    private Tier tier;
    private VolumeServer volumeServer;
}
