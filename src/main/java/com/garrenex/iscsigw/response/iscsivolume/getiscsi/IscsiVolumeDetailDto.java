/*
 * Immutable, builder-created detail view of one volume: identifiers, LUN and path, size, two LIF
 * values, sharing settings, status, attached initiators and creation time.
 */
package com.garrenex.iscsigw.response.iscsivolume.getiscsi;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class IscsiVolumeDetailDto {

    private final String volumeId;

    private final String volumeName;

    private final String vserverId;

    private final String lunId;

    private final String osType;

    private final String path;

    /**
     * Kept as a String, so size units and formatting come from whoever builds it.
     */
    private final String volumeSize;

    private final String lifFirst;

    private final String lifSecond;

    private final String shareType;

    private final String shareNetworkId;

    private final String status;

    private final List<InitiatorDto> initiators;

    private final String useType;

    private final LocalDateTime createdTime;
}
